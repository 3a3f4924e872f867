package com.ixmelix.ui;

/**
 * Edits the camera's user name; CameraActivity reads it from "name" under result code 11.
 */
public class EditCameraUserName extends EditCameraName {

	public EditCameraUserName() {
		resultCode = 11;
	}
}
