// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil, the Play-services
// availability check that GcmRegistration.checkPlayServices needs. Google Play services is not
// rebuilt; this stand-in takes its place, so it is always available: the check answers
// ConnectionResult.SUCCESS, no error is user-resolvable, and the error dialog only says that the
// services are unavailable.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserResolvableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is not available (" + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
