// Stand-in for the IP-camera SDK helper's ActivtyUtil: shows a short message.
package com.jallevan.sdk;

import android.content.Context;
import android.widget.Toast;

public class ActivtyUtil {
	public static void openToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
