package com.ixmelix.nest.API;

/**
 * A Nest access token and its lifetime in seconds, as the token endpoint gives them.
 */
public class AccessToken {
	private final String token;
	/**
	 * Seconds of lifetime from when the token was issued, not an absolute time.
	 */
	private final long expiresIn;

	public AccessToken(String token, long expiresIn) {
		this.token = token;
		this.expiresIn = expiresIn;
	}

	public String getToken() { return token; }

	public long getExpiresIn() { return expiresIn; }
}
