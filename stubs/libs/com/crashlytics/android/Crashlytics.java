// Stand-in for com.crashlytics.android.Crashlytics (crash reporting, which is not rebuilt): a Fabric
// kit that keeps the user identifier and name it is given and reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static String sUserIdentifier;
    private static String sUserName;

    public static void setUserIdentifier(String identifier) {
        sUserIdentifier = identifier;
    }

    public static void setUserName(String name) {
        sUserName = name;
    }
}
