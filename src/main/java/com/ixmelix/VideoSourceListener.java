package com.ixmelix;

import android.graphics.Bitmap;

/**
 * Callback for frames and fatal errors from a VideoSource.
 */
public interface VideoSourceListener {
	/**
	 * When a new frame is received this method 
	 * will be called with the bitmap
	 * @param map
	 */
	public void onNewFrame(Bitmap map);
	
	/**
	 * An unrecoverable error has occured during streaming
	 * @param e
	 */
	public void onError(CommException e);
}
