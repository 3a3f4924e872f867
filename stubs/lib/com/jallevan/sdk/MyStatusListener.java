// Stand-in for the IP-camera SDK helper's MyStatusListener: hands each connection status to a
// Handler as a message whose `what` is the id given at construction and whose arg1 is the status.
package com.jallevan.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class MyStatusListener {
	private final int what;
	private final Handler handler;

	public MyStatusListener(Context context, int what, Handler handler) {
		this.what = what;
		this.handler = handler;
	}

	public void OnStatusCbk(int statusId, int handle, int param1, int param2, int param3) {
		Message msg = handler.obtainMessage(what);
		msg.arg1 = statusId;
		msg.arg2 = handle;
		handler.sendMessage(msg);
	}
}
