package com.ixmelix.hub2.bean.response;

import com.ixmelix.hub2.bean.Hub2Response;

/**
 * sonos_url push: a player found by discovery (serial "none" ends it)
 */
public class Hub2SonosDiscoverAlert extends Hub2Response {
    private String url;
    /**
     * The value "none" marks the end of discovery rather than a player found.
     */
    private String serial;
    private String label;

    public String getUrl() {
        return url;
    }

    public String getSerial() {
        return serial;
    }

    public String getLabel() {
        return label;
    }
}
