package com.ixmelix;

public class VideoSourceFactory {
	/**
	 * This encapsulates the details of the creating the VideoSource. Currently its 
	 * just a sham and only returns null.
	 * @param url
	 * @param username
	 * @param password
	 * @return
	 * @throws CommException
	 */
	public static VideoSource getSource(String url, String username, String password) throws CommException {
		VideoSource source = null;
		// source is always null here, so this method always returns null.
		if(source instanceof VideoSource) {
			return source;
		} else {
			return null;
		}
		
	}
}
