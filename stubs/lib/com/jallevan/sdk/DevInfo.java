// Stand-in for the IP-camera SDK helper's DevInfo: a camera on the LAN (address, web port, P2P uid).
package com.jallevan.sdk;

public class DevInfo {
	public String ip;
	public String uid;
	public int webPort;
}
