package com.ixmelix.hub2.bean.response;

/**
 * One entry of the web service's hub update list: FW is "FW", "PLM" or "BIN", url is
 * "host/path", split into h and u for the up_* command. Field names are the JSON keys.
 */
public class Hub2UpdateConfigItem {
    private String FW;
    private String version;
    private String url;
    private String h;
    private String u;

    public String getFW() {
        return FW;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getH() {
        return h;
    }

    /**
     * h and u are not JSON keys. They are filled by splitting url into host and path for the up_*
     * command, which is why they have setters.
     */
    public void setH(String mH) {
        h = mH;
    }

    public String getU() {
        return u;
    }

    public void setU(String mU) {
        u = mU;
    }
}
