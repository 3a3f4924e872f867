/*
 * Deletes each given web item in turn on a background thread with percent progress. It returns
 * null on success or the first failure's message.
 */
package com.ixmelix.IxmelixService;

import android.os.AsyncTask;

public class DeleteTask extends AsyncTask<WebDataItem, Integer, String> {
	@Override
	protected String doInBackground(WebDataItem... params) {
		try {
			publishProgress(0);
			int count = params.length;
			int index = 0;
			for (WebDataItem item : params) {
				item.delete();
				publishProgress(++index * 100 / count);
			}
			return null;
		} catch (Exception ex) {
			return ex.getMessage() != null ? ex.getMessage() : ex.toString();
		}			
	}
}
