// Stand-in for Amazon Device Messaging's ADMMessageReceiver: hands each ADM broadcast (registration
// or message) to the app's ADMMessageHandlerBase service.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
	public static final String REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
	public static final String RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";

	private final Class<? extends ADMMessageHandlerBase> handler;

	public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClass(context, handler));
	}
}
