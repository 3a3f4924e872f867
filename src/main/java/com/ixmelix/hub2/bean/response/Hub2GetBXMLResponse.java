package com.ixmelix.hub2.bean.response;

import com.ixmelix.hub2.bean.Hub2Response;

/**
 * g_b reply: id, the entry address "AA.BB.CC.GG", and val, its flags in hex
 */
public class Hub2GetBXMLResponse extends Hub2Response {
    private String id;
    /**
     * Hex text, left unparsed here; decode it where the flags are read.
     */
    private String val;

    public String getId() {
        return id;
    }

    public String getVal() {
        return val;
    }
}
