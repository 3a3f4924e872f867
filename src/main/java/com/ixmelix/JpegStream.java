/*
 * Holds the stream URL, credentials and frame listener given to init, and stopStreaming drops the
 * listener and clears the volatile active flag.
 */
package com.ixmelix;

public class JpegStream implements VideoSource {

	private String url;
	private String user;
	private String pass;
	private volatile boolean active = false;

	private VideoSourceListener frameListener = null;

	@Override
	public void init(String url, String username, String password, VideoSourceListener frameListener) {
		this.url = url;
		this.user = username;
		this.pass = password;
		this.frameListener = frameListener;
	}

	@Override
	public void stopStreaming() {
		frameListener = null;
		active = false;
	}
}
