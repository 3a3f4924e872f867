/*
 * Wraps a native H.264 decoder. The static block loads the native library the first time the class
 * is used, and the native methods set up decoding onto a Surface, feed packets to it and release
 * it.
 */
package com.ixmelix.decoder;

import android.view.Surface;

public class H264Decoder {
	public static class CameraStreamInfo {
		public int streamType = 0;
		public int iResolution;
		public int GOP;
		public int bitRate;
		public int frameRate;
		public boolean isVBR;
	}

	public enum CameraResolution {
		RESOLUTION_720P, RESOLUTION_VGA640_480, RESOLUTION_QVGA320_240, RESOLUTION_VGA640_360, RESOLUTION_QVGA320_180, RESOLUTION_UNKNOWN
	};

	public native boolean initDecoder(CameraStreamInfo info, Surface surface);

	public native boolean unInitDecoder();

	public native int receivePacket(byte[] pData, byte[] newByte, int[] pInfo);

	public native int getVersion();

	static {
		try {
			System.loadLibrary("H264Decoder");
		} catch (UnsatisfiedLinkError ule) {
			System.out.println("loadLibrary(H264Decoder)," + ule.getMessage());
		}
	}
}
