package com.ixmelix;

/**
 * A failed exchange with the hub or a web service, carrying the ErrorCode callers compare against.
 */
public class CommException extends Exception {
	private static final long serialVersionUID = 1L;

	private ErrorCode error;

	public CommException(String message, ErrorCode error) {
		super(message);
		this.error = error;
	}

	/**
	 * Compare the result with ErrorCode constants by identity.
	 */
	public ErrorCode getError() {
		return error;
	}
}
