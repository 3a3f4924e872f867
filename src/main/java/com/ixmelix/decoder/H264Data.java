/*
 * Plain holder for a frame buffer with its valid length, tick and picture size.
 */
package com.ixmelix.decoder;

public class H264Data {
	public byte[] pData;
	public int dataLen;
	public int frameTick;
	public int width;
	public int height;
	public int reserved1;
	public int reserved2;
	public int reserved3;
	public int reserved5;
	public int reserved6;
}
