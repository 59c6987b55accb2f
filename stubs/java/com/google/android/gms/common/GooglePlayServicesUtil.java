// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (availability check).
package com.google.android.gms.common;

import android.content.Context;

/**
 * Tells whether Google Play services can be used. Here they are missing unless a test says
 * otherwise with setAvailability.
 */
public class GooglePlayServicesUtil {

    private static int availability = ConnectionResult.SERVICE_MISSING;
    private static int lastErrorShown = -1;

    /** For tests: the code isGooglePlayServicesAvailable answers from now on. */
    public static void setAvailability(int resultCode) {
        availability = resultCode;
    }

    /** For tests: the error code last shown to the user, -1 when none. */
    public static int getLastErrorShown() {
        return lastErrorShown;
    }

    /**
     * Ignores the context and answers the preset code; Play services inspects the installed
     * services app.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED
                || errorCode == ConnectionResult.SERVICE_INVALID;
    }

    /** Would tell the user how to get Play services; here it remembers the code. */
    public static void showErrorNotification(int errorCode, Context context) {
        lastErrorShown = errorCode;
    }
}
