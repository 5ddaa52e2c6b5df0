// Stand-in for com.flurry.android.FlurryAgent, the old static Flurry analytics API
// (init(Context,String), setLogEnabled, setLocation, ...) that the served Flurry 12 no longer has.
// It records what it is given (the key, the profile attributes, the location and every logged
// event with its parameters) and sends nothing. With logging enabled it also writes each event
// to the Android log under the tag "FlurryAgent".
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static Context sContext;
    private static String sApiKey;
    private static boolean sLogEnabled = true;
    private static int sAge = -1;
    private static byte sGender = -1;
    private static String sUserId;
    private static String sVersionName;
    private static float sLatitude;
    private static float sLongitude;
    private static boolean sHasLocation;
    private static final List<Event> sEvents = Collections.synchronizedList(new ArrayList<Event>());

    /** One logged event: its name and a copy of its parameters (empty when none were given). */
    private static final class Event {
        final String name;
        final Map<String, String> params;
        final long time;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
            this.time = System.currentTimeMillis();
        }
    }

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
        sContext = context.getApplicationContext();
        sApiKey = apiKey;
        if (sLogEnabled)
            Log.i(TAG, "init with key " + apiKey);
    }

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void setLocation(float latitude, float longitude) {
        sLatitude = latitude;
        sLongitude = longitude;
        sHasLocation = true;
    }

    public static void setAge(int age) {
        sAge = age;
    }

    public static void setGender(byte gender) {
        sGender = gender;
    }

    public static void setUserId(String userId) {
        sUserId = userId;
    }

    public static void setVersionName(String versionName) {
        sVersionName = versionName;
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Event event = new Event(eventId, parameters);
        sEvents.add(event);
        if (sLogEnabled)
            Log.d(TAG, "event " + eventId + " " + event.params);
    }
}
