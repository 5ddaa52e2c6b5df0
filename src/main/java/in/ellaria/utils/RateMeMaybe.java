/*
 * Decides on each launch whether to show a rate-the-app dialog, keeping its counters in a settings
 * file of its own. The caller sets texts and minimums, then calls run() once per launch. run()
 * skips when prompts are stopped or no store is found; otherwise it counts the launch, saves the
 * counters and calls showDialog when the minimums hold. showDialog stamps the prompt time and
 * resets the launch counter before building the dialog, whose buttons call dontShowAgain and
 * openPlayStore. A stored prompt time of 0 means never prompted and selects the initial minimums.
 */
package in.ellaria.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

/**
 * Asks the user, now and then, to rate the app in the Play Store. Each run() counts a launch; the
 * dialog shows once the app has been launched at least minLaunchesUntilInitialPrompt times over at
 * least minDaysUntilInitialPrompt days, and after a "Later" again once
 * minLaunchesUntilNextPrompt more launches and minDaysUntilNextPrompt more days have passed.
 * "Rate" opens the store entry and "never" (the negative button, shown only when it has a label)
 * stop the prompts for good.
 */
public class RateMeMaybe {

    private static final String PREF_NAME = "rate_me_maybe";
    private static final String PREF_DONT_SHOW_AGAIN = "dont_show_again";
    private static final String PREF_TOTAL_LAUNCH_COUNT = "total_launch_count";
    private static final String PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH = "time_of_absolute_first_launch";
    private static final String PREF_LAUNCHES_SINCE_LAST_PROMPT = "launches_since_last_prompt";
    private static final String PREF_TIME_OF_LAST_PROMPT = "time_of_last_prompt";

    /**
     * A long, so an int count of days times DAY_MS is computed in long; e.g. 30 days is
     * 2,592,000,000 ms, more than an int holds.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final FragmentActivity mActivity;
    private final SharedPreferences mPreferences;

    private String mDialogMessage;
    private String mDialogTitle;
    private String mPositiveBtn = "Rate it";
    private String mNeutralBtn = "Not now";
    private String mNegativeBtn = "Never";

    /**
     * All minimums default to 0, so without setPromptMinimums the first run() that passes the
     * store check shows the dialog at once.
     */
    private int mMinLaunchesUntilInitialPrompt = 0;
    private int mMinDaysUntilInitialPrompt = 0;
    private int mMinLaunchesUntilNextPrompt = 0;
    private int mMinDaysUntilNextPrompt = 0;
    private boolean mRunWithoutPlayStore = false;

    public RateMeMaybe(FragmentActivity activity) {
        mActivity = activity;
        mPreferences = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setPromptMinimums(int minLaunchesUntilInitialPrompt, int minDaysUntilInitialPrompt,
                                  int minLaunchesUntilNextPrompt, int minDaysUntilNextPrompt) {
        mMinLaunchesUntilInitialPrompt = minLaunchesUntilInitialPrompt;
        mMinDaysUntilInitialPrompt = minDaysUntilInitialPrompt;
        mMinLaunchesUntilNextPrompt = minLaunchesUntilNextPrompt;
        mMinDaysUntilNextPrompt = minDaysUntilNextPrompt;
    }

    /**
     * With true the prompt is counted and shown even on a device without the Play Store app; the
     * rate button then opens the store's web page.
     */
    public void setRunWithoutPlayStore(boolean runWithoutPlayStore) {
        mRunWithoutPlayStore = runWithoutPlayStore;
    }

    public void setDialogMessage(String message) {
        mDialogMessage = message;
    }

    public void setDialogTitle(String title) {
        mDialogTitle = title;
    }

    public void setPositiveBtn(String positiveBtn) {
        mPositiveBtn = positiveBtn;
    }

    /**
     * null leaves the "never" button out.
     */
    public void setNegativeBtn(String negativeBtn) {
        mNegativeBtn = negativeBtn;
    }

    public void setNeutralBtn(String neutralBtn) {
        mNeutralBtn = neutralBtn;
    }

    /**
     * Counts this launch and shows the dialog when the minimums are met.
     */
    public void run() {
        // Once prompts are stopped, launches are no longer counted either.
        if (mPreferences.getBoolean(PREF_DONT_SHOW_AGAIN, false)) {
            return;
        }
        // Launches skipped here are not counted, so the minimums see only launches on a device
        // with the store, or with setRunWithoutPlayStore(true).
        if (!isPlayStoreInstalled() && !mRunWithoutPlayStore) {
            return;
        }

        long now = System.currentTimeMillis();
        int totalLaunchCount = mPreferences.getInt(PREF_TOTAL_LAUNCH_COUNT, 0) + 1;
        long timeOfAbsoluteFirstLaunch = mPreferences.getLong(PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH, 0);
        // 0 means no first launch stored yet; this launch becomes the fixed start for the initial
        // days count and is not moved afterwards.
        if (timeOfAbsoluteFirstLaunch == 0) {
            timeOfAbsoluteFirstLaunch = now;
        }
        int launchesSinceLastPrompt = mPreferences.getInt(PREF_LAUNCHES_SINCE_LAST_PROMPT, 0) + 1;
        long timeOfLastPrompt = mPreferences.getLong(PREF_TIME_OF_LAST_PROMPT, 0);

        // Saved on every counted launch, whether or not the dialog shows.
        mPreferences.edit()
                .putInt(PREF_TOTAL_LAUNCH_COUNT, totalLaunchCount)
                .putLong(PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH, timeOfAbsoluteFirstLaunch)
                .putInt(PREF_LAUNCHES_SINCE_LAST_PROMPT, launchesSinceLastPrompt)
                .apply();

        boolean show;
        // Example with setPromptMinimums(5, 3, 10, 7): before any prompt the dialog needs a 5th
        // launch at least 3 days after the first; after one it needs 10 launches and 7 days since
        // it was shown. Both parts must hold.
        if (timeOfLastPrompt == 0) {
            show = totalLaunchCount >= mMinLaunchesUntilInitialPrompt
                    && now - timeOfAbsoluteFirstLaunch >= mMinDaysUntilInitialPrompt * DAY_MS;
        } else {
            show = launchesSinceLastPrompt >= mMinLaunchesUntilNextPrompt
                    && now - timeOfLastPrompt >= mMinDaysUntilNextPrompt * DAY_MS;
        }
        if (show) {
            showDialog(now);
        }
    }

    private void showDialog(long now) {
        // Written after run()'s edit, so this 0 replaces the counter run() just saved; the time is
        // stamped even if the user taps no button.
        mPreferences.edit()
                .putLong(PREF_TIME_OF_LAST_PROMPT, now)
                .putInt(PREF_LAUNCHES_SINCE_LAST_PROMPT, 0)
                .apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mDialogTitle);
        builder.setMessage(mDialogMessage);
        // Back or a tap outside dismisses without stopping prompts, the same as the neutral
        // button.
        builder.setCancelable(true);
        builder.setPositiveButton(mPositiveBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dontShowAgain();
                openPlayStore();
            }
        });
        // A null listener just closes the dialog; the time stamped above makes the next-prompt
        // minimums apply.
        builder.setNeutralButton(mNeutralBtn, null);
        if (mNegativeBtn != null) {
            builder.setNegativeButton(mNegativeBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dontShowAgain();
                }
            });
        }
        builder.show();
    }

    private void dontShowAgain() {
        mPreferences.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).apply();
    }

    private void openPlayStore() {
        String packageName = mActivity.getPackageName();
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private boolean isPlayStoreInstalled() {
        try {
            // Throws NameNotFoundException when the Play Store package is absent; the returned
            // info itself is not needed.
            mActivity.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
