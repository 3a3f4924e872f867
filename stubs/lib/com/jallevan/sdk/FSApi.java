// Stand-in for the IP-camera SDK helper's FSApi: the cameras on the LAN come from the camera SDK
// stand-in's discovery; no connection statuses are queued (the native status queue can't be had).
package com.jallevan.sdk;

import com.fos.sdk.FosDiscovery_Node;
import com.fos.sdk.FosSdkJNI;

public class FSApi {
	private static MyStatusListener statusListener;

	public static void setStatusListener(MyStatusListener listener) {
		statusListener = listener;
	}

	/**
	 * Returns the next status of the given slot, or -1 when there is none.
	 */
	public static int getStatusId(int id) {
		return -1;
	}

	public static DevInfo[] getDevList() {
		FosDiscovery_Node[] nodes = new FosDiscovery_Node[100];
		Integer count = new Integer(0);
		FosSdkJNI.Discovery2(nodes, nodes.length, count, 2);
		DevInfo[] devices = new DevInfo[count];
		for (int i = 0; i < count; i++) {
			devices[i] = new DevInfo();
			devices[i].ip = nodes[i].ip;
			devices[i].uid = nodes[i].uid;
			devices[i].webPort = nodes[i].port;
		}
		return devices;
	}
}
