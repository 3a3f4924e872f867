/*
 * Holds the Nest client registration as immutable values built in steps: each Builder setter
 * returns the builder for chaining, and build() copies its current fields into a new
 * ClientMetadata.
 */
package com.ixmelix.nest;

/**
 * The app's registration with Nest: client id and secret, and the redirect URL the authorization
 * page sends its code to.
 */
public class ClientMetadata {
	private final String clientID;
	private final String clientSecret;
	private final String redirectURL;

	/**
	 * Private, so instances come only through Builder; later changes to the builder don't affect
	 * an object already built.
	 */
	private ClientMetadata(Builder builder) {
		clientID = builder.clientID;
		clientSecret = builder.clientSecret;
		redirectURL = builder.redirectURL;
	}

	public String getClientID() { return clientID; }

	public String getClientSecret() { return clientSecret; }

	public String getRedirectURL() { return redirectURL; }

	public static class Builder {
		private String clientID;
		private String clientSecret;
		private String redirectURL;

		public Builder setClientID(String clientID) {
			this.clientID = clientID;
			return this;
		}

		public Builder setClientSecret(String clientSecret) {
			this.clientSecret = clientSecret;
			return this;
		}

		public Builder setRedirectURL(String redirectURL) {
			this.redirectURL = redirectURL;
			return this;
		}

		public ClientMetadata build() {
			return new ClientMetadata(this);
		}
	}
}
