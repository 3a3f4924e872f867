// Stand-in for Amazon Device Messaging's ADM client: startRegister gives the app a registration id
// derived from its package, keeps it (getRegistrationId returns it from then on) and delivers it,
// like the ADM service, as a com.amazon.device.messaging.intent.REGISTRATION broadcast to the app's
// ADMMessageReceiver.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
	private final Context context;

	public ADM(Context context) {
		this.context = context;
	}

	/**
	 * Null until the app has registered.
	 */
	public String getRegistrationId() {
		return prefs().getString("registration_id", null);
	}

	public void startRegister() {
		// Fixed by package name here; the real ADM service issues it.
		String id = "adm-" + UUID.nameUUIDFromBytes(context.getPackageName().getBytes());
		prefs().edit().putString("registration_id", id).commit();
		Intent intent = new Intent(ADMMessageReceiver.REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("registration_id", id);
		context.sendBroadcast(intent);
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
	}
}
