package com.ixmelix.hub2.bean.response;

import com.ixmelix.hub2.bean.Hub2Response;

/**
 * g_ls reply: id of the device that last joined the hub
 */
public class Hub2LinkstatusEntity extends Hub2Response {
    /**
     * Gson leaves this null when the reply has no id key.
     */
    private String id;

    public String getId() {
        return id;
    }
}
