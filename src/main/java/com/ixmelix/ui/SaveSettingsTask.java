package com.ixmelix.ui;

import android.app.ProgressDialog;

import com.ixmelix.IxmelixService.SaveWebDataItemTask;
import com.ixmelix.TheApp;

/**
 * Saves items to the cloud behind a progress dialog for the settings screens, keeps the settings
 * locally, then runs onSaved; a failure is shown to the user instead.
 */
class SaveSettingsTask extends SaveWebDataItemTask {

	private final ChildActivity activity;
	private final String message;
	private ProgressDialog progressDlg = null;

	SaveSettingsTask(ChildActivity activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	protected void onPreExecute() {
		progressDlg = new ProgressDialog(activity);
		progressDlg.setCancelable(false);
		progressDlg.setMessage(message);
		progressDlg.show();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			progressDlg.dismiss();
		} catch (Exception e) {
		}
		TheApp.getInstance().saveSettingsToLocal();
		if (result != null)
			activity.showMessage(result);
		else
			onSaved();
	}

	/**
	 * Runs on the UI thread once every item is saved.
	 */
	protected void onSaved() {
	}
}
