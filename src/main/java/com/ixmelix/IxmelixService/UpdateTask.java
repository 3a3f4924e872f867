/*
 * Deprecated background task that calls update() on each given item in order, reports percent
 * progress, and returns the first exception's message, or null on success.
 */
package com.ixmelix.IxmelixService;

import android.os.AsyncTask;

@Deprecated
public class UpdateTask extends AsyncTask<WebDataItem, Integer, String> {
	@Override
	protected String doInBackground(WebDataItem... items) {
		String errorMessage = null;
		
		try {
			publishProgress(0);
			final int count = items.length;
			for (int x = 0; x < count; x++) {
				final WebDataItem item = items[x];
				item.update();
				// With 4 items this reports 25, 50, 75 and 100.
				publishProgress(((x + 1) * 100) / count);
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
			errorMessage = ex.getMessage();
		}
		
		return errorMessage;
	}
}
