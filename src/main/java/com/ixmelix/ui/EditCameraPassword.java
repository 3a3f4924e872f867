package com.ixmelix.ui;

import android.os.Bundle;
import android.text.InputType;

/**
 * Edits the camera's password; CameraActivity reads it from "password" under result code 12.
 */
public class EditCameraPassword extends EditCameraName {

	public EditCameraPassword() {
		resultCode = 12;
		extraName = "password";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		valueField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}
}
