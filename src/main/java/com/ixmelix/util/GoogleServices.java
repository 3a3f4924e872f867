/*
 * Checks whether Google Play services are available, showing the platform's resolution dialog when
 * the user can fix the problem and logging otherwise.
 */
package com.ixmelix.util;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Checks the availability of Google Play services.
 */
public class GoogleServices
{
    private final static String PROJECT_ID_GCM = "YOUR_GCM_PROJECT_ID";
    /**
     * Request code handed to the error dialog; it comes back with that dialog's activity result.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Returns true only for ConnectionResult.SUCCESS; a recoverable error shows the dialog and an
     * unrecoverable one is logged, and both return false.
     */
    private static boolean
    checkPlayServices(Activity ctx) {
        boolean supported = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, ctx, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("GoogleServices", "This device is not supported.");
            }
            supported = false;
        }
        return supported;
    }
}
