/*
 * Carries the hub's general-info reply as read-only strings that Gson fills by field name; status
 * and ser come from Hub2Response.
 */
package com.ixmelix.hub2.bean.response;

import com.ixmelix.hub2.bean.Hub2Response;

/**
 * g_gen reply: firmware, PLM and bin versions, city and hub name
 */
public class Hub2GeneralInfoResponse extends Hub2Response {
    /**
     * Each field stays null when the reply lacks its key.
     */
    private String firm;
    private String plm;
    private String bin;
    private String city;
    private String name;

    public String getFirm() {
        return firm;
    }

    public String getPlm() {
        return plm;
    }

    public String getBin() {
        return bin;
    }

    public String getCity() {
        return city;
    }

    public String getName() {
        return name;
    }
}
