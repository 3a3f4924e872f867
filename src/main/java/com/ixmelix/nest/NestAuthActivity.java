/*
 * Sits between the caller and NestSignInActivity: onCreate sends that screen the authorization URL
 * and redirect, and onActivityResult takes the code it returns. The token request then runs on a
 * new worker thread so the UI thread is not blocked.
 */
package com.ixmelix.nest;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.ixmelix.nest.API.AccessToken;

import java.util.UUID;

/**
 * The sign-in screen AuthManager.launchAuthFlow starts: it opens Nest's authorization page, then
 * trades the code that page hands back for an access token on a background thread, and returns the
 * token (or RESULT_CANCELED) to the screen that launched the flow.
 */
public class NestAuthActivity extends Activity {
	private static final int REQUEST_SIGN_IN = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("Signing in to Nest...");
		setContentView(text);

		// Only on first creation, so a screen rebuilt after rotation or restore doesn't open a
		// second sign-in page.
		if (savedInstanceState == null) {
			Intent intent = new Intent(this, NestSignInActivity.class);
			intent.putExtra("url", String.format(AuthManager.AUTHORIZE_URL,
					Uri.encode(getIntent().getStringExtra(AuthManager.EXTRA_CLIENT_ID)), UUID.randomUUID().toString()));
			intent.putExtra("redirect", getIntent().getStringExtra(AuthManager.EXTRA_REDIRECT_URL));
			startActivityForResult(intent, REQUEST_SIGN_IN);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled sign-in, a null Intent or no "code" extra all end the flow as cancelled.
		final String code = (resultCode == RESULT_OK && data != null) ? data.getStringExtra("code") : null;
		if (code == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		new Thread(new Runnable() {
			public void run() {
				AccessToken token = null;
				try {
					token = AuthManager.requestToken(getIntent().getStringExtra(AuthManager.EXTRA_CLIENT_ID),
							getIntent().getStringExtra(AuthManager.EXTRA_CLIENT_SECRET), code);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final AccessToken result = token;
				// setResult and finish run back on the UI thread; a thrown exception leaves token
				// null, so the caller sees RESULT_CANCELED.
				runOnUiThread(new Runnable() {
					public void run() {
						if (result != null)
							setResult(RESULT_OK, AuthManager.toIntent(result));
						else
							setResult(RESULT_CANCELED);
						finish();
					}
				});
			}
		}).start();
	}
}
