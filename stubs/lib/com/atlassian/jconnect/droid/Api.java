// Stand-in for the JIRA Mobile Connect feedback SDK: there is no feedback service here; feedback is
// offered as a plain text to send through whatever app the device has for it.
package com.atlassian.jconnect.droid;

import android.content.Context;
import android.content.Intent;

public class Api {
	public static void init(Context context) {
	}

	public static Intent createFeedbackIntent(Context context, String userName) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback from " + userName);
		return intent;
	}
}
