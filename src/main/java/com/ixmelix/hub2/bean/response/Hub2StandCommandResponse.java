package com.ixmelix.hub2.bean.response;

import com.ixmelix.hub2.bean.Hub2Response;

/**
 * sn_sx / sn_ex / sn_exw reply: device id, message flags, cmd1 and r, the rest of the device's
 * answer in hex.
 */
public class Hub2StandCommandResponse extends Hub2Response {
    private String id;
    private String flg;
    private String cmd1;
    private String r;

    public String getId() {
        return id;
    }

    public String getFlg() {
        return flg;
    }

    public String getCmd1() {
        return cmd1;
    }

    public String getR() {
        return r;
    }

    /**
     * This is the only setter, so r can be replaced after Gson has filled the other fields.
     */
    public void setR(String mR) {
        r = mR;
    }
}
