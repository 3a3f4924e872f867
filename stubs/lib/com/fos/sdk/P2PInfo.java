// Stand-in for the IP-camera SDK's P2PInfo: the camera's P2P uid, filled by FosSdkJNI.GetP2PInfo.
package com.fos.sdk;

public class P2PInfo {
	public String uid;
}
