// Stand-in for the IP-camera SDK's FrameData: one video frame (ARGB_8888 pixels) or audio buffer
// that FosSdkJNI fills.
package com.fos.sdk;

public class FrameData {
	public byte[] data;
	public int len;
	public int picWidth;
	public int picHeight;
}
