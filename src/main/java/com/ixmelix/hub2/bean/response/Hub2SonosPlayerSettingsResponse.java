/*
 * Extends Hub2Response with four numbered player slots, 0 to 3, each holding a mac, a url and a
 * port as strings. The accessors drop the field's underscore, so mac_0 is read by getMac0 and
 * written by setMac0, and slot 3 uses the same pattern. Every value stays null until its setter is
 * called.
 */
package com.ixmelix.hub2.bean.response;

import com.ixmelix.hub2.bean.Hub2Response;

public class Hub2SonosPlayerSettingsResponse extends Hub2Response {
    private String mac_0;
    private String mac_1;
    private String mac_2;
    private String mac_3;
    private String url_0;
    private String url_1;
    private String url_2;
    private String url_3;
    /**
     * Ports are kept as plain strings; nothing here parses them or checks their range.
     */
    private String port_0;
    private String port_1;
    private String port_2;
    private String port_3;

    public String getMac0(){return mac_0;}

    public void setMac0(String mac) {mac_0 = mac;}

    public String getMac1(){return mac_1;}

    public void setMac1(String mac) {mac_1 = mac;}

    public String getMac2(){return mac_2;}

    public void setMac2(String mac) {mac_2 = mac;}

    public String getMac3(){return mac_3;}

    public void setMac3(String mac) {mac_3 = mac;}

    public String getUrl0(){return url_0;}

    public void setUrl0(String url) {url_0 = url;}
    public String getUrl1(){return url_1;}

    public void setUrl1(String url) {url_1 = url;}
    public String getUrl2(){return url_2;}

    public void setUrl2(String url) {url_2 = url;}
    public String getUrl3(){return url_3;}

    public void setUrl3(String url) {url_3 = url;}
    public String getPort0(){return port_0;}

    public void setPort0(String port) {port_0 = port;}
    public String getPort1(){return port_1;}

    public void setPort1(String port) {port_1 = port;}
    public String getPort2(){return port_2;}

    public void setPort2(String port) {port_2 = port;}
    public String getPort3(){return port_3;}

    public void setPort3(String port) {port_3 = port;}
}
