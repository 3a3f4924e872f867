package com.ixmelix.ui;

import android.os.Bundle;
import android.text.InputType;

import com.ixmelix.ixmelix3.R;
import com.ixmelix.util.CommonUtils;

/**
 * Edits the e-mail addresses an alert goes to: "email" in, result 7 with "result" out.
 */
public class EditEmail extends EditDeviceName {

	public EditEmail() {
		resultCode = 7;
		inExtra = "email";
		outExtra = "result";
		title = R.string.editEmail;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		valueField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	}

	@Override
	protected String validate(String value) {
		String email = findInvalidEmail(value);
		return email == null ? null : String.format(getString(R.string.invalidEmail), email);
	}

	/**
	 * The first of the comma-separated addresses that is not well formed, or null when all are;
	 * an empty list counts as one empty address, so it is refused.
	 */
	static String findInvalidEmail(String emails) {
		for (String email : emails.split(","))
			if (!CommonUtils.isEmailFormatValid(email))
				return email.trim();
		return null;
	}
}
