package com.ixmelix;

/**
 * One hub as the web service describes it (NetLinc) or as ConnectionTest tries it.
 */
public class HubInfo {
	/**
	 * houseID, the ports and isHub2 stay 0 and false until filled in.
	 */
	public int houseID;
	public String ixmelixID;
	public String local_ip;
	public int local_port;
	public String remote_ip;
	public int remote_port;
	public String macAddress;
	public boolean isHub2;
	// optional in the web service reply; empty like the House fields they are copied to
	public String firmware = "";
	public String gateway = "";
	public String plm = "";
	public String mask = "";
}
