package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Alert;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.ixmelix3.R;

/**
 * Edits who one alert of a device goes to: its e-mail addresses, text message numbers and push
 * notification. "iid" names the device, "onAlert" picks its on or off alert (the states EditAlerts
 * shows on its two toggles) and "name" is the title. Save stores the alert in the cloud.
 */
public class EditAlert extends ChildActivity {

	private Alert alert = null;
	private EditText emailField;
	private EditText smsField;
	private CheckBox pnsCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.edit_alert, true);

		Intent intent = getIntent();
		setTitle(intent.getStringExtra("name"));
		Device device = Account.getInstance().getHouse(null).getDevice(intent.getStringExtra("iid"));
		if (device != null)
			alert = device.getAlertFromState(getAlertState(device, intent.getBooleanExtra("onAlert", true)));
		// The alert exists once it has been turned on in EditAlerts.
		if (alert == null) {
			Toast.makeText(this, R.string.noAlert, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		emailField = (EditText)findViewById(R.id.emailField);
		smsField = (EditText)findViewById(R.id.smsField);
		pnsCheck = (CheckBox)findViewById(R.id.pnsCheck);
		emailField.setText(alert.getEmailAddresses());
		smsField.setText(alert.getSmsNumbers());
		pnsCheck.setChecked(alert.pnsEnabled);
	}

	/**
	 * The state of the device's on or off alert: a leak sensor's on alert is wet (1102) and its off
	 * alert dry (1101), a smoke bridge's are smoke (1101) and CO (1102), any other device's 1101
	 * and 1301.
	 */
	private static String getAlertState(Device device, boolean onAlert) {
		if (device.devCat == 0x10 && device.subCat == 8)
			return onAlert ? "1102" : "1101";
		if (device.devCat == 0x10 && device.subCat == 10)
			return onAlert ? "1101" : "1102";
		return onAlert ? "1101" : "1301";
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.save, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuItemSave) {
			save();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void save() {
		String emails = emailField.getText().toString().trim();
		String numbers = smsField.getText().toString().trim();
		String email = EditEmail.findInvalidEmail(emails);
		if (email != null) {
			showMessage(String.format(getString(R.string.invalidEmail), email));
			return;
		}
		String number = Alert.validateSMSRecipientsWithError(numbers, true);
		if (number != null) {
			showMessage(String.format(getString(R.string.invalidSMS), number.trim()));
			return;
		}

		alert.notifyList.clear();
		alert.addRecipients(emails);
		if (numbers.length() > 0)
			alert.addRecipients(numbers);
		alert.pnsEnabled = pnsCheck.isChecked();

		new SaveSettingsTask(this, getString(R.string.updatingAlert)) {
			@Override
			protected void onSaved() {
				setResult(RESULT_OK);
				finish();
			}
		}.execute(alert);
	}
}
