// Stand-in for io.fabric.sdk.android.Fabric (Fabric crash reporting, which is not rebuilt).
// with() keeps the context and the kits it is given and sends nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric singleton;

    private final Context mContext;
    private final Kit[] mKits;

    private Fabric(Context context, Kit[] kits) {
        mContext = context.getApplicationContext();
        mKits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        singleton = new Fabric(context, kits);
        return singleton;
    }
}
