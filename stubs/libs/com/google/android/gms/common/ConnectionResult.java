// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services, which is not
// rebuilt): the outcome of a GoogleApiClient connection or of the availability check. The
// stand-in never offers a resolution: a failed connection here means that the device has no
// Google account (see GoogleApiClient), which no resolution screen of this stand-in can fix.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int mStatusCode;

    public ConnectionResult(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (!hasResolution())
            throw new IntentSender.SendIntentException("no resolution for status " + mStatusCode);
    }

    @Override
    public String toString() {
        String name = mStatusCode == SUCCESS ? "SUCCESS" : mStatusCode == SIGN_IN_REQUIRED ? "SIGN_IN_REQUIRED" : "UNKNOWN";
        return "ConnectionResult{statusCode=" + name + "(" + mStatusCode + "), resolution=null}";
    }
}
