// Stand-in for Google Play services' GoogleCloudMessaging (GCM push): registration gives a token
// derived from the app's package and the sender ids; upstream messages have nowhere to go here and
// are dropped.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		// No network call; equal package and sender ids give equal tokens.
		String source = context.getPackageName() + ":" + Arrays.toString(senderIds);
		return "gcm-" + UUID.nameUUIDFromBytes(source.getBytes("UTF-8"));
	}

	/**
	 * The message_type extra of a received message; a plain message ("gcm") has none.
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? "gcm" : type;
	}

	public void send(String to, String msgId, Bundle data) throws IOException {
	}
}
