// Stand-in for Nest's authorization page (the sign-in page at the "url" extra, which the real flow
// shows in a browser view): the Nest email and password typed here are posted to that URL as the
// page's form does; the authorization server answers with a redirect to the app's redirect URL
// ("redirect" extra) carrying the authorization code, which goes back in the "code" extra
// (RESULT_OK). A refused sign-in shows a message; Back cancels.
package com.ixmelix.nest;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NestSignInActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText email = new EditText(this);
		email.setHint("Nest email");
		final EditText password = new EditText(this);
		password.setHint("Password");
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		final TextView message = new TextView(this);
		Button signIn = new Button(this);
		signIn.setText("Sign in");
		signIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String form = "email=" + Uri.encode(email.getText().toString())
						+ "&password=" + Uri.encode(password.getText().toString());
				new Thread(new Runnable() {
					public void run() {
						final String code = signIn(form);
						runOnUiThread(new Runnable() {
							public void run() {
								if (code == null) {
									message.setText("Sign-in failed. Check your email and password.");
								} else {
									setResult(RESULT_OK, new Intent().putExtra("code", code));
									finish();
								}
							}
						});
					}
				}).start();
			}
		});
		layout.addView(email);
		layout.addView(password);
		layout.addView(signIn);
		layout.addView(message);
		setContentView(layout);
	}

	private String signIn(String form) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(getIntent().getStringExtra("url")).openConnection();
			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			conn.getResponseCode();
			String location = conn.getHeaderField("Location");
			conn.disconnect();
			if (location != null && location.startsWith(getIntent().getStringExtra("redirect")))
				return Uri.parse(location).getQueryParameter("code");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
