package com.ixmelix.hub2.bean;

/**
 * A hub2 reply or push as Gson reads it from the PubNub message; field names are the wire keys.
 * Replies carry the ser of the command they answer; an empty instance stands for no reply.
 */
public class Hub2Response {

	private String cmd;
	private String ser;
	private String uuid;
	private String status;
	private String msgid;

	public String getCmd() {
		return cmd;
	}

	public String getSer() {
		return ser;
	}

	/**
	 * This is the only setter, so a ser can be given to an instance that Gson did not fill.
	 */
	public void setSer(String ser) {
		this.ser = ser;
	}

	public String getUuid() {
		return uuid;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * True only when the hub answered with status "OK".
	 */
	public boolean isSuccessed() {
		// The literal comes first, so a null status gives false, not an exception. "ok" in any
		// case counts.
		return "OK".equalsIgnoreCase(status);
	}
}
