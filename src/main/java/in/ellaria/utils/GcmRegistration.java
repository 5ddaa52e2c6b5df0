/*
 * Gets a GCM push registration id for the device and hands it to the server. registerInBackground
 * checks neither Play services nor the stored id, so callers use checkPlayServices and
 * getRegistrationId first and register only when the id is "". The background task calls
 * gcm.register on a pool thread, saves the id and version code to the "Prefs" settings through
 * storeRegistrationId, and posts it with sendRegistrationIdToBackend. Back on the main thread it
 * sets "tokenSent" only when the post succeeded. The gcm and regid fields are shared between the
 * caller's setters and that task, which fills them in.
 */
package in.ellaria.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.ApplicationProperties;
import in.ellaria.EllariaApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Push registration: checks for Google Play services, registers with GCM in the background, keeps
 * the registration id (per app version) in the settings and sends it to the server. Once the
 * server has it, the "tokenSent" setting is true.
 */
public class GcmRegistration {

    private static final String TAG = "GcmRegistration";

    private static final String SENDER_ID = "123456789012";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code for Google's error dialog, so the activity can tell its result apart in
     * onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String REGISTER_TOKEN_URL = ApplicationProperties.SERVER_URL + "gcm/setToken.php";

    private Activity mActivity;
    private GoogleCloudMessaging gcm;
    /**
     * setRegid maps null to ""; registerInBackground replaces the value with whatever gcm.register
     * returns.
     */
    private String regid = "";

    public GcmRegistration(Activity activity) {
        mActivity = activity;
    }

    /**
     * True when Google Play services is there. Otherwise it shows Google's dialog when the user
     * can fix it, and returns false.
     */
    public boolean checkPlayServices() {
        // Any code but SUCCESS returns false; only user-fixable codes get the dialog, the rest are
        // just logged.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserResolvableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, mActivity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Utils.Log(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    public void setGcm(GoogleCloudMessaging gcm) {
        this.gcm = gcm;
    }

    /**
     * The stored registration id, or "" when there is none or it was stored by another app
     * version (a new version must register again).
     */
    public String getRegistrationId(Context context) {
        // Same settings file that storeRegistrationId writes, so the id saved there is the one
        // read here.
        SharedPreferences prefs = context.getSharedPreferences(ApplicationProperties.PREFS_NAME, Context.MODE_PRIVATE);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Utils.Log(TAG, "Registration not found.");
            return "";
        }
        // A missing version reads as Integer.MIN_VALUE and so counts as changed; e.g. an id stored
        // under version code 12 is dropped once the app reports 13.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        if (registeredVersion != EllariaApplication.getInstance().getVersionCode()) {
            Utils.Log(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    public void setRegid(String regid) {
        this.regid = regid != null ? regid : "";
    }

    public String getRegid() {
        return regid;
    }

    /**
     * Registers with GCM off the main thread, stores the id and sends it to the server.
     */
    public void registerInBackground() {
        final Context context = mActivity.getApplicationContext();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // A GoogleCloudMessaging given through setGcm is used as is; otherwise one is
                    // fetched here and kept in the field for later calls.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register(SENDER_ID);
                    Utils.Log(TAG, "Device registered, registration ID=" + regid);
                    // Stored before the server post, so the id stays cached even when the post
                    // fails or no user is signed in; only "tokenSent" records the server side.
                    storeRegistrationId(context, regid);
                    return sendRegistrationIdToBackend(regid);
                } catch (IOException e) {
                    Utils.Log(TAG, "Error :" + e.getMessage());
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean sent) {
                // Runs on the main thread; false never clears an earlier "tokenSent".
                if (sent) {
                    SharedPreferences.Editor editor = context.getSharedPreferences(ApplicationProperties.PREFS_NAME, Context.MODE_PRIVATE).edit();
                    editor.putBoolean("tokenSent", true);
                    editor.apply();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void storeRegistrationId(Context context, String regId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(ApplicationProperties.PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, EllariaApplication.getInstance().getVersionCode());
        editor.apply();
    }

    /**
     * Posts the id for the signed-in user. True when the server answers success with result "ok".
     */
    private boolean sendRegistrationIdToBackend(String regId) throws IOException {
        // Without a signed-in user nothing is sent and the result is false.
        String userId = UserInstance.getInstance().getmUserId();
        if (userId == null)
            return false;

        OkHttpClient client = Utils.getDefaultClient();
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("version", EllariaApplication.getInstance().getVersion());
        builder.add("device", "and");
        builder.add("me", userId);
        builder.add("token", regId);

        Request request = new Request.Builder()
                .url(REGISTER_TOKEN_URL)
                .post(builder.build())
                .build();
        Response response = client.newCall(request).execute();
        // The body is closed before throwing so the connection is released; the IOException
        // reaches doInBackground's catch.
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("Unexpected code " + response);
        }

        String resultString = response.body().string();
        Utils.Log(TAG, resultString);
        try {
            JSONObject json = new JSONObject(resultString);
            // Only an answer shaped like {"success":true,"data":{"result":"ok"}} gives true; a
            // missing key, success false, another result or text that isn't JSON gives false.
            if (json.has("success") && json.getBoolean("success") && json.has("data")) {
                JSONObject data = json.getJSONObject("data");
                return data.has("result") && data.getString("result").equals("ok");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
