/*
 * Shows live video from the camera whose WiFi password was just saved, so the user can confirm it
 * still streams before going on to the connect page. High-definition cameras use
 * HDVideoStreamManager and others use VideoStreamManager. onPause stops whichever one was created
 * and onResume restarts it. Next passes the camera on to WizardIpCamWifiConnect.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Camera;
import com.ixmelix.TheApp;
import com.ixmelix.camera.HDVideoStreamManager;
import com.ixmelix.camera.VideoStreamManager;
import com.ixmelix.ixmelix3.R;

public class WizardIpCamWifiPasswordSaved extends ChildActivity
{
	private Camera camera = null;
	public HDVideoStreamManager hdVideoStreamManager;
	private VideoStreamManager streamManager = null;
	private boolean paused = false;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The frame is the display width capped at 540 px, with a 4:3 height: a 480 px display
		// gives 480x360, and a 1080 px one gives 540x405.
		int width = 540;
		super.onCreate(savedInstanceState, R.layout.wizard_ipcam_wifipw_saved, true);
		// Get camera
		Intent intent = getIntent();
		camera = intent.getParcelableExtra("camera");
		
		// Display video, at most 540 pixels wide
		Display display = getWindowManager().getDefaultDisplay();
		if (display.getWidth() <= 540)
			width = display.getWidth();
		int height = (int)(width * .75f);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		FrameLayout webcamFrame = (FrameLayout)findViewById(R.id.webcamFrame);
		webcamFrame.setLayoutParams(params);
		
		//Play stream according to camera type
		if (camera != null && camera.isHighDef()) {
			// Start Camera
			hdVideoStreamManager = new HDVideoStreamManager(this, Account.getInstance().getHouse(null), camera);
			hdVideoStreamManager.startStream();
		}
		else {
			// Start Camera
			streamManager = new VideoStreamManager(this, Account.getInstance().getHouse(null), camera);
			streamManager.startCamera(camera);
		}

		// Next Button
		Button buttNext = (Button)findViewById(R.id.btnNext);
		buttNext.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(WizardIpCamWifiPasswordSaved.this, WizardIpCamWifiConnect.class);
				intent.putExtra("camera", camera);
				startActivityForResult(intent, 0);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		int wizStatus = ((TheApp)getApplication()).getWizardStatus();
		// Closes when a later page ends the wizard or returns RESULT_OK, which is -1 and so
		// negative.
		if (wizStatus == WizardStatus.EXIT || wizStatus == WizardStatus.TO_ADD_DEVICE || resultCode < 0)
			finish();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// paused keeps the first onResume after onCreate from starting a second stream; restarts
		// happen only after onPause has stopped one.
		if (paused && camera != null) {
			if (!camera.isHighDef()) {
				// Restart camera
				if (streamManager != null)
					streamManager.startCamera(camera);
			}
			else {
				if (hdVideoStreamManager != null)
					hdVideoStreamManager.startStream();
			}
		}
		paused = false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		paused = true;
		if (camera != null) {
			// The type test matches onCreate, so only the manager that was created is stopped; the
			// null checks cover the other one.
			if (!camera.isHighDef()) {
				// Stop camera
				if (streamManager != null)
					streamManager.stopCamera();
			}
			else {
				if (hdVideoStreamManager != null)
					hdVideoStreamManager.stopStream(false);
			}
		}
	}
}
