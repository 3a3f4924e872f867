package com.ixmelix.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog IxmelixCommonAsyncTask shows with its message while its job runs.
 */
public class IxmelixAsyncProgressDialog extends ProgressDialog {

	public IxmelixAsyncProgressDialog(Context context, String message) {
		super(context);
		setMessage(message);
		// Back does not close it; it stays up until dissmissDialog.
		setCancelable(false);
	}

	public void showDialog() {
		show();
	}

	public void dissmissDialog() {
		dismiss();
	}
}
