package com.ixmelix.hub2.bean.response;

import com.ixmelix.hub2.bean.Hub2Response;

/**
 * l_b / e_u reply: tn, the entry count in hex, and p, the packed 14-character entries
 */
public class Hub2ListBXMLResponse extends Hub2Response {
    private String tn;
    /**
     * Each entry takes 14 characters, so with tn "02" this holds 28.
     */
    private String p;

    public String getTn() {
        return tn;
    }

    public String getP() {
        return p;
    }
}
