/*
 * Carries the hub's network reply as read-only strings that Gson fills by field name, with no
 * parsing of the addresses.
 */
package com.ixmelix.hub2.bean.response;

import com.ixmelix.hub2.bean.Hub2Response;

/**
 * g_net reply: MAC, address, gateway, subnet mask and DHCP ("1" when on)
 */
public class Hub2NetworkInfoResponse extends Hub2Response {
    /**
     * Any field is null when the hub omits its key.
     */
    private String mac;
    private String ip;
    private String gate;
    private String sub;
    private String dhcp;

    public String getMac() {
        return mac;
    }

    public String getIp() {
        return ip;
    }

    public String getGate() {
        return gate;
    }

    public String getSub() {
        return sub;
    }

    public String getDhcp() {
        return dhcp;
    }
}
