// Stand-in for com.google.android.gms.gcm.GcmReceiver (Google Cloud Messaging push, which is not
// rebuilt): the receiver the push service's broadcasts (com.google.android.c2dm.intent.RECEIVE)
// reach. It hands each one on, extras and all, to the app's service that filters that action.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setComponent(null);
        service.setPackage(context.getPackageName());
        context.startService(service);
    }
}
