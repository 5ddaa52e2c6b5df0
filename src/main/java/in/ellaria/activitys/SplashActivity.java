/*
 * Keeps the splash visible until the signed-in user's profile is loaded, then starts the intro
 * once and finishes. onResume starts an AsyncGetNewProfile load whenever the device is online and
 * the intro has not opened yet. The receiver registered in onCreate calls openIntro when the
 * profile-loaded broadcast arrives. openIntro goes ahead only if UserInstance now holds a detailed
 * profile, and the introOpened flag blocks both a second start and any further loads. onDestroy
 * unregisters the receiver and cancels a pending load.
 */
package in.ellaria.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.intro.IntroActivit;
import in.ellaria.network.asyncTaskRequests.AsyncGetNewProfile;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

/**
 * Shown while the intro is due. It loads the signed-in user's profile (the intro slides read it
 * from UserInstance) and opens the intro once the PROFILE_LOADED broadcast arrives.
 */
public class SplashActivity extends BaseActivity {

    private static final String TAG = "SplashActivity";

    private BroadcastReceiver receiver;
    private TextView tvStatus;
    private boolean introOpened;
    private AsyncGetNewProfile loadProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Gets UserInstance with the application context before the no-argument getInstance()
        // calls in onResume and openIntro.
        UserInstance.getInstance(getApplicationContext());
        tvStatus = (TextView) findViewById(R.id.tv_splash_status);
        tvStatus.setTypeface(ApplicationProperties.fontRobotoLight);
        ((TextView) findViewById(R.id.tv_splash_title)).setTypeface(ApplicationProperties.fontRobotoMedium);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ApplicationProperties.BROADCAST_PROFILE_LOADED.equals(intent.getAction())) {
                    Utils.Log(TAG, "profile loaded, haveHashtags " + intent.getBooleanExtra("haveHashtags", false));
                    openIntro();
                }
            }
        };
        // Only broadcasts from senders holding BROADCAST_PERMISSION reach this receiver.
        registerReceiver(receiver, new IntentFilter(ApplicationProperties.BROADCAST_PROFILE_LOADED), ApplicationProperties.BROADCAST_PERMISSION, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (introOpened)
            return;
        // Each return to the screen tries again, so a load that failed offline is repeated.
        if (Utils.isOnline(this)) {
            tvStatus.setText(R.string.screens_splash_loading);
            // The previous load is cancelled before its reference is replaced; otherwise onDestroy
            // could no longer reach it to cancel it.
            if (loadProfile != null)
                loadProfile.cancel(true);
            loadProfile = new AsyncGetNewProfile(this, true);
            loadProfile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, UserInstance.getInstance().getmUserId());
        } else {
            tvStatus.setText(R.string.screens_splash_offline);
        }
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it lets the load still be cancelled and super.onDestroy still run.
        try {
            unregisterReceiver(receiver);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (loadProfile != null)
            loadProfile.cancel(true);
        super.onDestroy();
    }

    private void openIntro() {
        // A profile-loaded broadcast with no stored profile leaves the splash up, waiting for
        // another broadcast or the load started by the next onResume.
        if (introOpened || UserInstance.getInstance().getUserDetailedProfile() == null)
            return;
        introOpened = true;
        Intent intent = new Intent(this, IntroActivit.class);
        startActivity(intent);
        finish();
    }
}
