package com.ixmelix.camera.video;

import android.graphics.Bitmap;

/**
 * A connection to one IP camera: it is connected and disconnected, its video and audio are started
 * and stopped, and its frames are taken one at a time. Pan and tilt go through
 * mCameraControlListener and the camera's mirror and flip state is read through
 * mCameraPropertiesListener; either stays null when the camera offers none.
 */
public abstract class CameraClient {
	/**
	 * Both listeners are public fields that start null. A subclass sets one only when its camera
	 * has the matching feature, so null means the feature is absent.
	 */
	public CameraInterfaces.CameraControlerListener mCameraControlListener = null;
	public CameraInterfaces.CameraPropertiesListener mCameraPropertiesListener = null;

	public abstract void connect();

	public abstract void disconnect();

	public abstract void startVideo();

	public abstract void stopVideo();

	public abstract void startAudio();

	public abstract void stopAudio();

	/**
	 * Returns the next frame received, or null when none is waiting.
	 */
	public abstract Bitmap getNextFrame();

	public abstract boolean isConnected();
}
