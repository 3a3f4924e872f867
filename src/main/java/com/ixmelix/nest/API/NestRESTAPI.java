/*
 * Keeps one lazily created NestRESTAPI instance, declares listener interfaces for authentication
 * and completion results, and saves an access token and its expiry into two separate preference
 * stores.
 */
package com.ixmelix.nest.API;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixmelix.PreferenceMgr;
import com.jallevan.sdk.UtilLog;

public class NestRESTAPI {

	private static final String LOG_TAG = "NestRESTAPI";

	private static NestRESTAPI sNestRestApiManager = null;

	/**
	 * Creates the instance on the first call; every later call returns that same object.
	 */
	public static NestRESTAPI getInstance() {
		if (sNestRestApiManager == null) {
			sNestRestApiManager = new NestRESTAPI();
		}
		return sNestRestApiManager;
	}

	public void authenticate(AccessToken mAccessTokenInstance,
			AuthenticationListener registrationCompletion) {
		UtilLog.d(LOG_TAG,
				"authenticating with token");
	}

	public interface AuthenticationListener {

		public void onAuthenticationSuccess();

		public void onAuthenticationFailure(int code);

	}

	public interface CompletionListener {

		public void onComplete();

		public void onError(int code);

	}
	
	public void storeToken(AccessToken mAccessTokenInstance, Context context) {
		//Token goes to encrypted preferences, its expiration to plain ones
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences encrypt_prefs = PreferenceMgr
				.getDefaultSharedPreferences(context, true);
		SharedPreferences.Editor editor = preferences.edit();
		SharedPreferences.Editor encrypt_editor = encrypt_prefs.edit();
		encrypt_editor.putString("nest_tok",
				mAccessTokenInstance.getToken());
		editor.putLong("nest_tok_expiration",
				mAccessTokenInstance.getExpiresIn());
		// Each store is committed synchronously on its own, the expiry store first and then the
		// token store, so the two writes are not one atomic step.
		editor.commit();
		encrypt_editor.commit();
	}

}
