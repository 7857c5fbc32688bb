/*
 * Stand-in for Google Play services' availability check. No Play services exist here, so it
 * always answers SERVICE_MISSING, and there is no store to offer them from, so no dialog.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // Always null, unlike Play services, which gives an install dialog for SERVICE_MISSING.
        return null;
    }
}
