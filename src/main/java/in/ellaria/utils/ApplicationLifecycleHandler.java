/*
 * Tracks when the whole app leaves and returns to the foreground and updates presence to match.
 * onTrimMemory with TRIM_MEMORY_UI_HIDDEN, sent when all of the app's UI is hidden, sets the
 * background flag, may record a start-tab A/B result and calls ActionHelper.setOffline. The next
 * onActivityResumed sees the flag, logs APP_START, clears it and calls ActionHelper.setOnline.
 * Both halves fire only if the instance is registered as both activity lifecycle and component
 * callbacks.
 */
package in.ellaria.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import in.ellaria.EllariaApplication;
import in.ellaria.ab.ABTest;

public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks,
		ComponentCallbacks2
{

	private static final String TAG = ApplicationLifecycleHandler.class.getSimpleName();

	/**
	 * This is used to indicate that app is in background.
	 */
	private boolean isInBackground = false;

	/**
	 * @return The flag to check whether app is in background or foreground.
	 */
	public boolean isAppInForeground()
	{
		return !isInBackground;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{

	}

	@Override
	public void onActivityStarted(Activity activity)
	{

	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		// The flag starts false, so the first resume after launch neither logs nor calls
		// setOnline; only the first resume after UI_HIDDEN does.
		if (isInBackground)
		{
			Utils.Log(TAG, "app went to foreground");
			AppEventsLogger logger = AppEventsLogger.newLogger(EllariaApplication.getAppContext());
			Bundle bundle = new Bundle();
			bundle.putString("TYPE", "MAIN");
			logger.logEvent("APP_START", bundle);
			isInBackground = false;
			ActionHelper.setOnline();
		}
	}

	@Override
	public void onActivityPaused(Activity activity)
	{

	}

	@Override
	public void onActivityStopped(Activity activity)
	{

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{

	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{

	}

	@Override
	public void onLowMemory()
	{

	}

	@Override
	public void onTrimMemory(int i)
	{
		// Exact match: other trim levels leave the flag and presence unchanged.
		if (i == TRIM_MEMORY_UI_HIDDEN)
		{
			Utils.Log(TAG, "app went to background");
			isInBackground = true;
			// user go to background close app in ab 4340
			if (Utils.readBooleanFromSettings(
					EllariaApplication.getInstance().getApplicationContext(),
					"is_activated_tab_ab", false)
					&& !Utils.readBooleanFromSettings(
					EllariaApplication.getInstance().getApplicationContext(),
					"start_tab_sent_result", false))
			{
				// Reached only while the tab test is active and no result was sent;
				// start_tab_sent_result, set below, makes the FALSE report happen at most once.
				Utils.saveBooleanToSettings(
						EllariaApplication.getInstance().getApplicationContext(),
						"start_tab_close_app", true);

				boolean sent = Utils.readBooleanFromSettings(
						EllariaApplication.getInstance().getApplicationContext(),
						"start_tab_send_pm", false);
				if (!sent)
				{
					FbEvents.abResult(
							"AB_START_TAB_RESULT", "FALSE");
					Utils.saveBooleanToSettings(
							EllariaApplication.getInstance().getApplicationContext(),
							"start_tab_sent_result", true);
					// The stored start_tab value, default 0, is sent as text: 2 becomes "2".
					int result = Utils.readIntegerFromSettings(
							EllariaApplication.getInstance().getApplicationContext(),
							"start_tab", 0);
					ABTest.with()
							.trackTestResult(
									"START_APP_TAB_VER_4340",
									String.valueOf(result), false);
				}
			}

			// Runs on every UI_HIDDEN, whether or not the test block ran.
			ActionHelper.setOffline();
		}
	}
}
