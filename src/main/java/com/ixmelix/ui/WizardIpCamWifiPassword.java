/*
 * Asks the user to enter the camera's WiFi password twice. Once the two entries match and are not
 * empty, it forwards the camera, the password and the caller's manual flag to WizardIpCamSaveInfo.
 * A toggle switches both fields between visible and masked input, and onActivityResult closes this
 * page whenever a later page ends the wizard.
 */
package com.ixmelix.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.ixmelix.IxmelixService.Camera;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

public class WizardIpCamWifiPassword extends ChildActivity
{
	private Camera camera = null;
	private EditText wifiPwdField1;
	private EditText wifiPwdField2;
	private AlertDialog msgBox = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.wizard_ipcam_wifipw, true);
		
		// Get camera
		Intent intent = getIntent();
		camera = intent.getParcelableExtra("camera");

		// Password field
		wifiPwdField1 = (EditText)findViewById(R.id.wifiPwd1);
		wifiPwdField2 = (EditText)findViewById(R.id.wifiPwd2);

		// Next button
		Button buttNext = (Button)findViewById(R.id.btnNext);
		buttNext.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String pwd1 = wifiPwdField1.getText().toString();
				String pwd2 = wifiPwdField2.getText().toString();
				// An empty first entry fails even when both entries are empty, and shows the same
				// mismatch message.
				if (pwd1.length() <= 0 || !pwd1.equals(pwd2))
					showMessage("Passwords do not match", "Passwords do not match");
				else
				{
					Intent intent = new Intent(WizardIpCamWifiPassword.this, WizardIpCamSaveInfo.class);
					intent.putExtra("camera", camera);
					intent.putExtra("wifi", true);
					intent.putExtra("wifikey", pwd1);
					// manual is read from this page's own intent and passed on unchanged; it is
					// false when absent.
					intent.putExtra("manual", getIntent().getBooleanExtra("manual", false));
					startActivityForResult(intent, 0);
				}
			}
		});
		
		ToggleButton showPass = (ToggleButton)findViewById(R.id.btnShowPass);
		// Both fields always get the same input type so they stay in step; if setting it throws, a
		// fallback type is tried, and any remaining error is only logged.
		showPass.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
		    
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
				    if (isChecked) {
				    	try {
				    		wifiPwdField1.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				    		wifiPwdField2.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				    	} catch (Exception e) {
				    		wifiPwdField1.setInputType(524288);
				    		wifiPwdField2.setInputType(524288);
				    	}
				    }
				    else
				    {
				    	try {
					    	wifiPwdField1.setInputType(129);
							wifiPwdField2.setInputType(129);
				    	} catch (Exception ex) {
				    		wifiPwdField1.setInputType(524288);
				    		wifiPwdField2.setInputType(524288);
				    	}
				    }
				} catch (Exception e) {
					if (e != null && e.getMessage() != null)
						Log.e("WIFI FIELD", e.getMessage());
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		int wizStatus = ((TheApp)getApplication()).getWizardStatus();
		// resultCode < 0 catches RESULT_OK (-1), which later pages such as the connect page's
		// Cancel return, so this page closes along with them.
		if (wizStatus == WizardStatus.EXIT || wizStatus == WizardStatus.TO_ADD_DEVICE || resultCode < 0)
			finish();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Dismissed on pause so the dialog does not stay attached to a page that is leaving the
		// screen.
		if (msgBox != null && msgBox.isShowing()) msgBox.dismiss();
	}
	
	private void showMessage(String title, String message)
	{
		msgBox = new AlertDialog.Builder(this).create();
		msgBox.setTitle(title);
		msgBox.setMessage(message);
		msgBox.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// OK only closes the dialog, so the user stays on this page to retype.
				try {if (dialog != null && dialog != null) dialog.dismiss();}
				catch (Exception e){}
			}
		});
		msgBox.show();
	}
}
