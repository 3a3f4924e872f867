/*
 * Registers the app with Google Cloud Messaging and sends upstream messages, keeping the
 * registration ID and the last error message for callers to read. RegisterGCM does the blocking
 * registration and lazily creates the GoogleCloudMessaging instance that taskSendNotification
 * later uses, so registration has to run before any send. Both nested AsyncTasks do their network
 * work in doInBackground and report through CompletionListener.
 */
package com.ixmelix.IxmelixService;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixmelix.ErrorCode;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class GCM {

    private static final String PROJECT_ID_GCM = "YOUR_GCM_SENDER_ID";
    
    private taskRegisterGCM taskRegister = null;

    GoogleCloudMessaging gcm = null;

    private String regID = "";
    private String errorMsg = "";
    private ErrorCode errorCode = ErrorCode.None;

    
    /**
     * Supplies a new message ID for each send (1, then 2, and so on), and stays distinct even when
     * sends overlap.
     */
    AtomicInteger msgId = new AtomicInteger();

    public GCM()
    {
    }
    
    private void registerInBackground() 
    {
    	taskRegister = new taskRegisterGCM();
    	taskRegister.execute(null, null, null);
    }
    
    
    public interface CompletionListener {
        public void onCompletion(String result);
        public void onCompletionFailure (ErrorCode errorCode);
    }
    
	// ******************************************************************************************************
	// register
	// ******************************************************************************************************
	private class taskRegisterGCM extends AsyncTask<Void, Void, String> {
		Context ctx = null;

		private CompletionListener listener = null;

		void taskRegisterGCM (Context ctx, CompletionListener listener)
		{
			this.ctx = ctx;
			this.listener = listener;
		}

		@Override
		protected void onPostExecute(String msg) {
		}

		@Override
		protected String doInBackground(Void... params) 
		{
			String msg = "";

			// Writes the outer GCM errorCode field, and onCompletion still receives regID whether
			// or not registration succeeded.
			errorCode = RegisterGCM(ctx);
			if (listener != null)
			{
				listener.onCompletion(regID);
			}

			return msg;
		}

		private void sendRegistrationIdToBackend() {
		}
	}    
    
    
	/**
	 * Blocks on the network, so it belongs on a worker thread. An IOException yields
	 * InvalidRequest and keeps its message for GetLastErrorMsg, while regID keeps its earlier
	 * value.
	 */
	public ErrorCode RegisterGCM(Context ctx)
	{
		ErrorCode errorCode = ErrorCode.None;

		try {
			if (gcm == null) {
				gcm = GoogleCloudMessaging.getInstance(ctx);
			}

			regID = gcm.register(PROJECT_ID_GCM);
		} catch (IOException ex) {
			errorCode = ErrorCode.InvalidRequest;
			errorMsg = ex.getMessage();

		}
		return errorCode;
	}

	private class taskSendNotification extends AsyncTask<Void, Void, String> {
		private CompletionListener listener = null;

		@Override
		protected void onPostExecute(String result) {
			if (listener != null)
				listener.onCompletion(result);
		}

		@Override
		protected String doInBackground(Void... params) {
			String msg = "";
			try {
				Bundle data = new Bundle();
				data.putString("my_message", "Hello World");
				data.putString("my_action", "com.ixmelix.testgcm.ECHO_NOW");
				String id = Integer.toString(msgId.incrementAndGet());

				// Upstream messages go to the sender ID at gcm.googleapis.com, and a failure
				// becomes an "Error :" result string instead of an exception.
				gcm.send(PROJECT_ID_GCM + "@gcm.googleapis.com", id, data);
				msg = "Sent message";
			} catch (IOException ex) {
				msg = "Error :" + ex.getMessage();
			}
			return msg;
		}
	}

	public String GetLastErrorMsg ()
	{
		return errorMsg;
	}

	public String GetRegistrationId()
	{
		return regID;
	}
}
