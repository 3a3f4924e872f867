/*
 * Plain holders for one video image or audio frame with its data, length, time and tick, and no
 * behaviour.
 */
package com.ixmelix.camera.video;

public class AVDataClass
{
	public static class IMAGE
	{
		public byte[] pData;
		public int uiDataLen;
		public int iTime;
		public int uiTick;
	}
	
	public static class AUDIO
	{
		public byte[] pData;
		public int  uiDataLen;
		public char  ucFormat;
		public int  iTime;
		public int  uiSeq;
		public int  uiTick;
	}
}
