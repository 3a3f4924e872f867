package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

import com.ixmelix.ItemType;
/**
 * Add-device step for any other Ixmelix device (devtype 0). The link screen links whichever device
 * joins the hub; with the device's ID typed in, it also puts that device into linking mode itself.
 * After linking, the link screen opens the device editor.
 */
public class WizardAddIxmelix extends ChildActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wizard_add_ixmelix, true);
		setTitle(getString(R.string.setupIxmelix));

		final EditText idField = (EditText) findViewById(R.id.deviceIdField);
		Button buttNext = (Button) findViewById(R.id.btnNext);
		buttNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((TheApp) getApplication()).setWizardStatus(WizardStatus.NONE);

				Intent intent = new Intent(WizardAddIxmelix.this, WizardAddDeviceLink.class);
				intent.putExtra("devtype", ItemType.DEFAULT_DEVICE);
				// Whitespace alone counts as no ID. Then no "iid" is sent, and the link screen
				// links whichever device joins the hub.
				String deviceID = idField.getText().toString().trim();
				if (deviceID.length() > 0)
					intent.putExtra("iid", deviceID);
				// The request code is not checked. What to do next is read from the wizard status,
				// not from the result code.
				startActivityForResult(intent, 0);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 1: the device was added (the editor ends the wizard); 4: linking was cancelled, back to
		// the device list.
		int wizStatus = ((TheApp) getApplication()).getWizardStatus();
		if (wizStatus == WizardStatus.EXIT || wizStatus == WizardStatus.TO_ADD_DEVICE)
			finish();
	}
}
