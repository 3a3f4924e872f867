/*
 * Runs one caller-supplied job that returns a string on a background thread, then passes its
 * result to a callback on the UI thread, with an optional progress dialog around the run. Callers
 * use execute(IDoInBack, IUiCallback), which stores both callbacks before starting. The dialog
 * exists only when dialogMsg is non-null, and onPostExecute dismisses it before the callback runs.
 */
package com.ixmelix.util;

import android.content.Context;
import android.os.AsyncTask;

public class IxmelixCommonAsyncTask extends AsyncTask<Void, Integer, String> {

	public boolean isdissmissdialog = true;
	public IxmelixAsyncProgressDialog dialog;
	public String dialogMsg;
	public Context context;

	public IxmelixCommonAsyncTask(Context con, String dialogMsg) {
		context = con;
		this.dialogMsg = dialogMsg;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (dialogMsg != null) {
			dialog = new IxmelixAsyncProgressDialog(context, dialogMsg);
			dialog.showDialog();
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		String ret = null;
		// With no job set the result stays null, and the UI callback still receives that null.
		if (_doInBack != null) {
			ret = _doInBack.doInBack();
		}
		return ret;
	}

	@Override
	protected void onPostExecute(String ret) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dissmissDialog();
		}
		if (_uiCallback != null) {
			_uiCallback.uiCallback(ret);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {

	}

	public void execute(IDoInBack doInBack, IUiCallback icallback) {
		_doInBack = doInBack;
		_uiCallback = icallback;
		execute(new Void[] {});
	}

	public interface IUiCallback {
		void uiCallback(String result);
	}

	public interface IDoInBack {
		String doInBack();
	}

	private IDoInBack _doInBack;
	private IUiCallback _uiCallback;
}
