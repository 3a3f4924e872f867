// Stand-in for the IP-camera SDK's ProductAllInfo: whether the camera model supports P2P, filled by
// FosSdkJNI.GetProductAllInfo.
package com.fos.sdk;

public class ProductAllInfo {
	public int p2pFlag;
}
