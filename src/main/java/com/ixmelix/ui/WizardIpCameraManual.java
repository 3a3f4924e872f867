/*
 * Reads four form fields on Next and checks the address and port. It builds a Camera from them and
 * starts WizardIpCamWifiPassword for a result. It closes under the same status and result rules as
 * WizardIpCamFound.
 */
package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Camera;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

/**
 * Takes a camera the search did not find: its IP address, port, user name and password are typed
 * in, and the wizard goes on to WizardIpCamWifiPassword with "manual" set. An empty address or a
 * port that is not a number is refused.
 */
public class WizardIpCameraManual extends ChildActivity
{
	/**
	 * Read only when Next is tapped; nothing is checked while typing.
	 */
	private EditText addressField;
	private EditText portField;
	private EditText userField;
	private EditText passwordField;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.wizard_ipcam_manual, true);

		addressField = (EditText)findViewById(R.id.addressField);
		portField = (EditText)findViewById(R.id.portField);
		userField = (EditText)findViewById(R.id.userField);
		passwordField = (EditText)findViewById(R.id.passwordField);

		Button buttNext = (Button)findViewById(R.id.btnNext);
		buttNext.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Only the address and port are trimmed; the user name and password are kept
				// exactly as typed.
				String address = addressField.getText().toString().trim();
				int port;
				try {
					port = Integer.parseInt(portField.getText().toString().trim());
				} catch (NumberFormatException e) {
					// Empty or non-numeric text becomes -1 and is refused. A typed negative such
					// as "-5" parses and is refused too. "0" or "8080" pass.
					port = -1;
				}
				if (address.length() == 0 || port < 0)
				{
					showMessage("Please enter the camera's IP address and port.");
					return;
				}

				// Built for the house getHouse(null) returns, with the fixed name "Anonymous" and
				// icon 25.
				Camera camera = new Camera(Account.getInstance().getHouse(null));
				camera.cameraName = "Anonymous";
				camera.icon = 25;
				camera.url = "http://" + address;
				camera.ip = address;
				camera.port = port;
				camera.username = userField.getText().toString();
				camera.password = passwordField.getText().toString();

				Intent intent = new Intent(WizardIpCameraManual.this, WizardIpCamWifiPassword.class);
				intent.putExtra("camera", camera);
				// Marks the camera as typed in rather than found, for the next step.
				intent.putExtra("manual", true);
				startActivityForResult(intent, 0);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		int wizStatus = ((TheApp)getApplication()).getWizardStatus();
		// Closes on status EXIT or TO_ADD_DEVICE, or on a negative result such as RESULT_OK (-1).
		if (wizStatus == WizardStatus.EXIT || wizStatus == WizardStatus.TO_ADD_DEVICE || resultCode < 0)
			finish();
	}
}
