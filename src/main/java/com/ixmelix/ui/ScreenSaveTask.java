package com.ixmelix.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * Saves what a screen edits in the background behind a progress dialog; the screen then closes,
 * or stays open and tells the user it could not be saved.
 */
abstract class ScreenSaveTask extends AsyncTask<Void, Void, Boolean> {

	private final ChildActivity screen;
	private final String progress;
	private final String failure;
	private ProgressDialog progressDlg = null;

	ScreenSaveTask(ChildActivity screen, String progress, String failure) {
		this.screen = screen;
		this.progress = progress;
		this.failure = failure;
	}

	/** Runs in the background; false, or an exception, when it could not save. */
	protected abstract boolean save() throws Exception;

	/**
	 * The dialog is indeterminate, and onPostExecute dismisses it on success and on failure alike.
	 */
	protected void onPreExecute() {
		progressDlg = ProgressDialog.show(screen, null, progress, true);
	}

	/**
	 * An exception counts the same as false: the screen stays open and shows the failure message.
	 */
	protected Boolean doInBackground(Void... params) {
		try {
			return save();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	protected void onPostExecute(Boolean saved) {
		progressDlg.dismiss();
		if (saved)
			screen.finish();
		else
			screen.showMessage(failure);
	}
}
