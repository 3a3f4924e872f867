/*
 * Reads the required "camera" extra, shows its name and address, and starts the chosen next step
 * for a result. Both next steps get the same camera object. When a later step returns, the screen
 * checks the shared wizard status and the result code to decide whether to close. That lets the
 * whole camera wizard unwind in one go.
 */
package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixmelix.IxmelixService.Camera;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

/**
 * Shows the camera the search found ("camera") and asks how it is to be connected: by Wi-Fi goes
 * on to WizardIpCamWifiPassword, on its cable straight to WizardIpCamSaveInfo without Wi-Fi.
 */
public class WizardIpCamFound extends ChildActivity
{
	private Camera camera = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.wizard_ipcam_found, true);

		camera = getIntent().getParcelableExtra("camera");

		((TextView)findViewById(R.id.cameraName)).setText(camera.cameraName);
		((TextView)findViewById(R.id.cameraAddress)).setText(camera.url.replace("http://", "") + ":" + camera.port);

		Button buttWifi = (Button)findViewById(R.id.btnWifi);
		buttWifi.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(WizardIpCamFound.this, WizardIpCamWifiPassword.class);
				intent.putExtra("camera", camera);
				startActivityForResult(intent, 0);
			}
		});

		Button buttWired = (Button)findViewById(R.id.btnWired);
		buttWired.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(WizardIpCamFound.this, WizardIpCamSaveInfo.class);
				intent.putExtra("camera", camera);
				// Only the cable path sets "wifi" to false; the Wi-Fi path leaves it to
				// WizardIpCamWifiPassword.
				intent.putExtra("wifi", false);
				startActivityForResult(intent, 0);
			}
		});

		Button buttCancel = (Button)findViewById(R.id.btnCancel);
		buttCancel.setOnClickListener(new View.OnClickListener()
		{
			// Setting TO_ADD_DEVICE before finishing is what lets the screens below, which check
			// it in onActivityResult, close as well.
			public void onClick(View v)
			{
				((TheApp)getApplication()).setWizardStatus(WizardStatus.TO_ADD_DEVICE);
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		int wizStatus = ((TheApp)getApplication()).getWizardStatus();
		// RESULT_OK is -1, so a step that ends with RESULT_OK also closes this screen.
		// RESULT_CANCELED (0) or the retry code 1 leave it open.
		if (wizStatus == WizardStatus.EXIT || wizStatus == WizardStatus.TO_ADD_DEVICE || resultCode < 0)
			finish();
	}
}
