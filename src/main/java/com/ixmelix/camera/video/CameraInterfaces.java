/*
 * Two callback interfaces: one takes up, down, left, right and stop commands; the other reports
 * whether the camera is flipped or mirrored.
 */
package com.ixmelix.camera.video;

public class CameraInterfaces {

	public interface CameraControlerListener {
		public void ptzUp();

		public void ptzDown();

		public void ptzLeft();

		public void ptzRight();

		public void ptzStop();
	}

	public interface CameraPropertiesListener {
		public boolean isCameraFlipped();

		public boolean isCameraMirrored();
	}

}
