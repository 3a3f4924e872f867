// Stand-in for Amazon Maps' AmazonMapsRuntimeUtil: there is no Amazon Maps runtime here.
package com.amazon.geo.mapsv2.util;

import android.content.Context;

public class AmazonMapsRuntimeUtil {
	/**
	 * 0 when the runtime is available; 1 (service missing) here.
	 */
	public static int isAmazonMapsRuntimeAvailable(Context context) {
		return 1;
	}
}
