package com.ixmelix;

/**
 * Interface used for video streaming. Instances are obtained 
 * through VideoSourceFactory.getSource()
 *
 */
public interface VideoSource {
	/**
	 * Starts loading frames from the given source; new frames and 
	 * errors are reported to the listener.
	 */
	public void init(String uri, String username, String password, VideoSourceListener listener);
	
	
	/**
	 * Unregisters from listener and stops streaming any more data 
	 */
	public void stopStreaming();
}
