// Stand-in for Google Play services' GooglePlayServicesUtil: reports the services as available and gives a plain error dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

/**
 * Availability check. The services the app uses are provided by this stand-in, so they are always
 * there.
 */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * @return always {@link ConnectionResult#SUCCESS}
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Returns a plain dialog that names the error code; the request code is not used.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        Dialog dialog = new Dialog(activity);
        dialog.setTitle("Google Play services are not available (error " + errorCode + ")");
        return dialog;
    }
}
