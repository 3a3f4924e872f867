// Stand-in for the Crashlytics crash-reporting SDK: no reports leave the device; what would be
// reported goes to the log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
	private static final String TAG = "Crashlytics";

	public static void start(Context context) {
	}

	public static void setString(String key, String value) {
		Log.d(TAG, key + "=" + value);
	}

	public static void logException(Throwable throwable) {
		Log.w(TAG, throwable);
	}
}
