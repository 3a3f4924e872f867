// Stand-in for Amazon Device Messaging's ADMMessageHandlerBase: the app's service that gets its
// registration id (onRegistered) and its messages (onMessage) from ADMMessageReceiver.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {
	protected ADMMessageHandlerBase(String className) {
		super(className);
	}

	protected abstract void onRegistered(String registrationId);

	protected abstract void onUnregistered(String registrationId);

	protected abstract void onRegistrationError(String errorId);

	protected abstract void onMessage(Intent intent);

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (ADMMessageReceiver.REGISTRATION.equals(intent.getAction())) {
			onRegistered(intent.getStringExtra("registration_id"));
		} else {
			// Unlike ADM, unregistrations and errors also come here.
			onMessage(intent);
		}
	}
}
