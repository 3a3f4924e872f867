package com.ixmelix.hub2.bean.response;

import com.ixmelix.hub2.bean.Hub2Response;

/**
 * alert push: c, the device id followed by the alert code and status
 */
public class Hub2AlertCommandResponse extends Hub2Response {
    /**
     * Device id, alert code and status all arrive packed in this one string.
     */
    private String c;

    public String getC() {
        return c;
    }
}
