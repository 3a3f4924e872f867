package com.ixmelix.ui;

import android.os.Bundle;
import android.text.InputType;

import com.ixmelix.camera.CameraUtil;

/**
 * Changes the HTTP port of the camera given by "hubiid" and "cameraID", on the camera first and
 * then in the cloud.
 */
public class EditCameraPort extends EditCameraIP {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		valueField.setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	@Override
	protected String getHeader() {
		return "Camera port";
	}

	@Override
	protected String getValue() {
		return String.valueOf(camera.port);
	}

	@Override
	protected boolean setValue(String value) {
		int port = Integer.parseInt(value);
		if (!CameraUtil.setCameraPort(camera, port))
			return false;
		camera.port = port;
		return true;
	}
}
