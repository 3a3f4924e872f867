// Stand-in for the IP-camera SDK's FosDiscovery_Node: one camera found by FosSdkJNI.Discovery2
// (type 0 is an HD camera).
package com.fos.sdk;

public class FosDiscovery_Node {
	public String ip;
	public String name;
	public String mac;
	public String uid;
	public int port;
	public int mediaPort;
	public int type;
}
