package com.ixmelix.util;

/**
 * Base64 as android.util.Base64 does it, flags included (CRLF ends every line, the last one too).
 */
public class Base64 {
	public static String encodeToString(byte[] input, int flags) {
		// The flags go through unchanged, so the android.util.Base64 constants apply.
		return android.util.Base64.encodeToString(input, flags);
	}
}
