/*
 * Adds one string field, buff, to Hub2Response; it stays null until setBuff assigns it.
 */
package com.ixmelix.hub2.bean.response;

import com.ixmelix.hub2.bean.Hub2Response;

/**
 * g_buff system buffer status response
 */
public class Hub2BuffStatusResponse extends Hub2Response {
    private String buff;

    public String getBuff() {
        return buff;
    }

    public void setBuff(String mBuff) {
        buff = mBuff;
    }
}
