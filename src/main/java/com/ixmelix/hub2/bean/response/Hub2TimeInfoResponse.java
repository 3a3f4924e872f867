package com.ixmelix.hub2.bean.response;

import com.ixmelix.hub2.bean.Hub2Response;

/**
 * g_time reply: hub time, DST flag ("1" when observed), DST start and end ("M/D") and UTC offset
 */
public class Hub2TimeInfoResponse extends Hub2Response {
    private String time;
    /**
     * These stay strings: dst is "1" when observed, and dststart and dstend give month and day as
     * "M/D".
     */
    private String dst;
    private String dststart;
    private String dstend;
    private String offset;

    public String getTime() {
        return time;
    }

    public String getDst() {
        return dst;
    }

    public String getDststart() {
        return dststart;
    }

    public String getDstend() {
        return dstend;
    }

    public String getOffset() {
        return offset;
    }
}
