package com.ixmelix.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {
	/**
	 * Closes the stream if there is one, ignoring a failure to close.
	 */
	public static void safeClose(Closeable closeable) {
		// Null is skipped, so this can be called for a stream that was never opened.
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
}
