/*
 * Launch router that reads stored credentials from the "Prefs" preferences and sends users with no
 * stored uid to LoginActivity. Otherwise it loads the credentials into the UserInstance singleton,
 * makes sure GCM registration exists, and starts the next screen before finishing itself. The next
 * screen depends on intent extras, checked in order: a crash restart, a chat request with a
 * non-zero "fromUserId", a take-picture request, and finally the intro or EllariaActivity
 * depending on the "showIntro" setting. Every signed-in path also starts an AsyncGetNewProfile
 * request for the uid.
 */
package in.ellaria.activitys;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import in.ellaria.R;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.network.asyncTaskRequests.AsyncGetNewProfile;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.FbEvents;
import in.ellaria.utils.GcmRegistration;
import in.ellaria.utils.MixpanelEllaria;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.util.Date;

/**
 * Entry activity that routes to login, the intro or the main screen.
 */
public class MainActivity extends Activity {

    /**
     * Default for missing preference strings; a uid equal to it means no stored sign-in.
     */
    private static final String NO_TOKEN = "NO_TOKEN";

    /**
     * Tag used on log messages.
     */
    private static final String TAG = "MainActivity";

    /**
     * Instance of GcmRegistration class.
     */
    private GcmRegistration gcmRegistration;

    private MainActivity mActivity;
    private String username = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);

        mActivity = this;

        /**
         * get the singleton instance
         */
        UserInstance.getInstance(getApplicationContext());

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = getSharedPreferences("Prefs", 0);
        String uid = settings.getString("uid", NO_TOKEN);
        String nick_name = settings.getString("nickName", "Veemer");
        String email = settings.getString("email", NO_TOKEN);
        String link_type = settings.getString("type", NO_TOKEN);
        String birthday = settings.getString("birthday", NO_TOKEN);
        String gender = settings.getString("gender", NO_TOKEN);
        boolean tokenSent = settings.getBoolean("tokenSent", false);
        boolean firstRun = settings.getBoolean("firstRun", true);
        gcmRegistration = new GcmRegistration(this);

        // The start time is written on every launch, and apply() saves it asynchronously.
        SharedPreferences.Editor ed = settings.edit();
        ed.putLong("appStartTime", new Date().getTime());
        ed.apply();

        // The flag is cleared right away so the first-run analytics events fire on one launch
        // only.
        if (firstRun) {
            ed.putBoolean("firstRun", false);
            ed.apply();
            FbEvents.eventWithoutParams("APP_FIRST_START");
            MixpanelEllaria.with(this).appFirstRun();
        }

        /**
         * Check device for Play Services APK.
         */
        if (!gcmRegistration.checkPlayServices()) {
            // Missing Play Services only shows a toast and a log line; startup continues either
            // way.
            Toast.makeText(getApplicationContext(), "Please update Google Play Services to use Ellaria", Toast.LENGTH_LONG).show();
            Log.i(TAG, "No valid Google Play Services APK found.");
        }

        // A uid of "-1" counts as signed out, the same as no stored uid.
        if (uid.equals(MainActivity.NO_TOKEN) || uid.equals("-1")) {
            /**
             * Perform the Sign Up
             */
            performSignUp();
        } else {
            /**
             * Save the Credentials in the UserInstance singleton class
             */
            UserInstance.getInstance(getApplicationContext()).saveCredentials(uid, nick_name, email, link_type, birthday, gender);

            // The friend count defaults to 0 when it was never stored.
            int fbFriendsCount = settings.getInt("fbFriendsCount", 0);
            UserInstance.getInstance().setFbFriendsCount(fbFriendsCount);

            /**
             * Initialize the GCM object to register Gcm key
             */
            gcmRegistration.setGcm(GoogleCloudMessaging.getInstance(this));
            // Loads any stored registration id for this device; registration runs in the
            // background when the token was never sent or the id is empty.
            gcmRegistration.setRegid(gcmRegistration.getRegistrationId(mActivity));

            /**
             * Register in the background if the token was not sent or no registration id is stored
             */
            if (!tokenSent || gcmRegistration.getRegid().isEmpty())
                gcmRegistration.registerInBackground();

            // Crash restarts skip the intro and go straight to EllariaActivity.
            if (getIntent().getBooleanExtra("fromCrash", false)) {
                startEllariaActivity();
                new AsyncGetNewProfile(this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uid);
                finish();
            } else if (getIntent().getLongExtra("fromUserId", 0) != 0) {
                // Chat request, such as one from openChatRoom. A non-zero "fromUserId" is
                // forwarded as "userId" and "myUsername" as "userName", "roomType" defaults to -1,
                // and the game extras are passed through. An id of 0 falls to the later branches.
                Intent intent = new Intent(mActivity, EllariaActivity.class);
                // CLEAR_TOP reuses an existing EllariaActivity and removes activities above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                long userId = getIntent().getLongExtra("fromUserId", 0);
                String userName = getIntent().getStringExtra("myUsername");
                int roomType = getIntent().getExtras().getInt("roomType", -1);
                intent.putExtra("openChatRoom", true);
                intent.putExtra("userId", userId);
                intent.putExtra("roomType", roomType);
                intent.putExtra("userName", userName);
                intent.putExtra("startGame", getIntent().getBooleanExtra("startGame", false));
                intent.putExtra("game", getIntent().getSerializableExtra("game"));
                // Replacing the intent drops the routing extras, so later reads of getIntent()
                // here do not see them again.
                setIntent(new Intent());
                startActivity(intent);
                new AsyncGetNewProfile(this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uid);
                finish();
            } else if (getIntent().getBooleanExtra("openTakePicture", false)) {
                Intent intent = new Intent(mActivity, EllariaActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("openTakePicture", true);
                setIntent(new Intent());
                startActivity(intent);
                new AsyncGetNewProfile(this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uid);
                finish();
            } else {
                // The intro shows until the "showIntro" setting reads false; its default is true.
                if (Utils.readBooleanFromSettings(this, "showIntro", true))
                    startIntroActivity();
                else startEllariaActivity();

                new AsyncGetNewProfile(this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uid);
                finish();
            }
        }
    }

    /**
     * Start the LoginActivity to sign in or sign up
     */
    private void performSignUp() {
        // Finishing removes this router from the back stack, so pressing back from login does not
        // return here.
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest intent when this activity is reused.
        setIntent(intent);
    }

    /**
     * Function to launch the EllariaActivity
     */
    public void startEllariaActivity() {
        Intent intent = new Intent(this, EllariaActivity.class);
        startActivity(intent);
    }

    /**
     * Function to launch the intro (SplashActivity)
     */
    public void startIntroActivity() {
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        // Play Services is rechecked on each resume.
        super.onResume();
        // Check device for Play Services APK.
        gcmRegistration.checkPlayServices();
    }

    /**
     * Getter for username
     */
    public String getUsername() {
        return username;
    }

    /**
     * Setter of the username
     */
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    protected void onDestroy() {
        // Flush results to Mixpanel
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, getResources().getString(R.string.mixpanel_token));
        // The Mixpanel instance is looked up by the token string resource, and flushing sends
        // queued events before the activity goes away.
        mixpanel.flush();

        super.onDestroy();
    }
}
