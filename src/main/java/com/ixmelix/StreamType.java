/*
 * Stream formats: HTML, single JPEG image, or Motion JPEG.
 */
package com.ixmelix;

public enum StreamType
{
	Html,
	Jpeg,
	Mjpeg
}
