/*
 * Holds one Hub2UpdateConfigItem each for firm, bin and plm, and each stays null until set. Unlike
 * the other response beans in this package, it does not extend Hub2Response.
 */
package com.ixmelix.hub2.bean.response;

/***
 * firm, bin, plm of update config object response
 */
public class Hub2UpdateConfigResponse {

    private Hub2UpdateConfigItem firm;
    private Hub2UpdateConfigItem bin;
    private Hub2UpdateConfigItem plm;

    public Hub2UpdateConfigItem getFirm() {
        return firm;
    }

    public void setFirm(Hub2UpdateConfigItem mFirm) {
        firm = mFirm;
    }

    public Hub2UpdateConfigItem getBin() {
        return bin;
    }

    public void setBin(Hub2UpdateConfigItem mBin) {
        bin = mBin;
    }

    public Hub2UpdateConfigItem getPlm() {
        return plm;
    }

    public void setPlm(Hub2UpdateConfigItem mPlm) {
        plm = mPlm;
    }
}
