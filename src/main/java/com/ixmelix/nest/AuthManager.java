package com.ixmelix.nest;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ixmelix.nest.API.AccessToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the user in to Nest (OAuth): launchAuthFlow opens the authorization page, the code it hands
 * back is traded for an access token, and the token reaches the caller's onActivityResult in the
 * result Intent.
 */
public class AuthManager {
	/**
	 * Package-private so NestAuthActivity can fill in the client id and a random state.
	 */
	static final String AUTHORIZE_URL = "https://home.nest.com/login/oauth2?client_id=%s&state=%s";
	/**
	 * Every value goes in the query string, each passed through Uri.encode by requestToken. The
	 * POST body stays empty.
	 */
	private static final String TOKEN_URL = "https://api.home.nest.com/oauth2/access_token?client_id=%s&code=%s&client_secret=%s&grant_type=authorization_code";

	static final String EXTRA_CLIENT_ID = "client_id";
	static final String EXTRA_CLIENT_SECRET = "client_secret";
	static final String EXTRA_REDIRECT_URL = "redirect_url";
	private static final String EXTRA_TOKEN = "access_token";
	private static final String EXTRA_EXPIRES_IN = "expires_in";

	public static void launchAuthFlow(Activity activity, int requestCode, ClientMetadata metadata) {
		Intent intent = new Intent(activity, NestAuthActivity.class);
		intent.putExtra(EXTRA_CLIENT_ID, metadata.getClientID());
		intent.putExtra(EXTRA_CLIENT_SECRET, metadata.getClientSecret());
		intent.putExtra(EXTRA_REDIRECT_URL, metadata.getRedirectURL());
		activity.startActivityForResult(intent, requestCode);
	}

	public static boolean hasAccessToken(Intent data) {
		// False for a null Intent, which is what a cancelled sign-in returns.
		return data != null && data.getStringExtra(EXTRA_TOKEN) != null;
	}

	public static AccessToken getAccessToken(Intent data) {
		// Call only after hasAccessToken; a missing expiry reads as 0.
		return new AccessToken(data.getStringExtra(EXTRA_TOKEN), data.getLongExtra(EXTRA_EXPIRES_IN, 0));
	}

	static Intent toIntent(AccessToken token) {
		return new Intent().putExtra(EXTRA_TOKEN, token.getToken()).putExtra(EXTRA_EXPIRES_IN, token.getExpiresIn());
	}

	/**
	 * Trades an authorization code for an access token at Nest's token endpoint (network: call it
	 * off the UI thread). Returns null when Nest refuses the code.
	 */
	static AccessToken requestToken(String clientID, String clientSecret, String code) throws IOException, JSONException {
		URL url = new URL(String.format(TOKEN_URL, Uri.encode(clientID), Uri.encode(code), Uri.encode(clientSecret)));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(15000);
			conn.setDoOutput(true);
			conn.addRequestProperty("Accept", "application/json");
			// Closing the output stream unwritten sends the POST with an empty body.
			conn.getOutputStream().close();
			// Any status other than 200 counts as a refused code, and the error body is not read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder response = new StringBuilder();
			String line;
			while ((line = rd.readLine()) != null)
				response.append(line);
			rd.close();

			JSONObject json = new JSONObject(response.toString());
			// getString and getLong throw JSONException when either key is missing.
			return new AccessToken(json.getString("access_token"), json.getLong("expires_in"));
		} finally {
			// Runs on every path, including the early null return and exceptions.
			conn.disconnect();
		}
	}
}
