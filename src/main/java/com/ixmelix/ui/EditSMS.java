package com.ixmelix.ui;

import android.os.Bundle;
import android.text.InputType;

import com.ixmelix.IxmelixService.Alert;
import com.ixmelix.ixmelix3.R;

/**
 * Edits the phone numbers an alert is texted to: "sms" in, result 8 with "result" out. An empty
 * field means no text messages.
 */
public class EditSMS extends EditDeviceName {

	public EditSMS() {
		resultCode = 8;
		inExtra = "sms";
		outExtra = "result";
		title = R.string.editSMS;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		valueField.setInputType(InputType.TYPE_CLASS_PHONE);
	}

	@Override
	protected String validate(String value) {
		String number = Alert.validateSMSRecipientsWithError(value, true);
		return number == null ? null : String.format(getString(R.string.invalidSMS), number.trim());
	}
}
