/*
 * Exercises SettingsActivity and the calls around it for a signed-in user. Each test checks the
 * intents the buttons start, the preferences the dialogs write, or what reached the server as seen
 * through RequestLog, recorded() and standInUser(). A fresh RequestLog is opened before each test
 * and closed after it, so request counts cover only that test.
 */
package in.ellaria.activitys;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import in.ellaria.ApplicationProperties;
import in.ellaria.EllariaApplication;
import in.ellaria.R;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.network.asyncTaskRequests.AsyncTrackUrlScript;
import in.ellaria.services.EllariaService;
import in.ellaria.sms.verify.SmsVerifyActivity;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static in.ellaria.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, privacy and the small calls around them, for a signed-in user against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest
{
	private Application app;
	/**
	 * Opened per test in recordRequests and closed in stopRecording; count() reads from it.
	 */
	private RequestLog requests;

	@Before
	public void recordRequests()
	{
		app = RuntimeEnvironment.getApplication();
		requests = new RequestLog();
	}

	@After
	public void stopRecording()
	{
		requests.close();
	}

	/**
	 * Checks the version label and the intent each of four buttons starts, all in one activity.
	 */
	@Test
	public void settingsShowTheVersionAndOpenTheirPages() throws Exception
	{
		signUp("sue_settings");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("2.7", ((Button) settings.findViewById(R.id.btn_settings_version)).getText().toString());

		settings.findViewById(R.id.btn_settings_feedback).performClick();
		// Feedback goes through a chooser, so the mail intent and its address are read from the
		// wrapped EXTRA_INTENT.
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		settings.findViewById(R.id.btn_settings_terms).performClick();
		Intent terms = shadowOf(settings).getNextStartedActivity();
		assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
		// The default of true makes the assertion fail when the extra is missing, not only when it
		// is true.
		assertFalse(terms.getBooleanExtra("fromSignup", true));

		settings.findViewById(R.id.btn_settings_privacy).performClick();
		assertEquals(PrivacyActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		settings.findViewById(R.id.btn_settings_verify_phone).performClick();
		Intent verify = shadowOf(settings).getNextStartedActivity();
		assertEquals(SmsVerifyActivity.class.getName(), verify.getComponent().getClassName());
		// A first verification carries no updateVerify extra at all.
		assertFalse(verify.hasExtra("updateVerify"));
	}

	@Test
	public void aVerifiedNumberIsOfferedAsAnUpdate() throws Exception
	{
		signUp("val_settings");
		// commit() writes synchronously, so the activity created next already sees the flag.
		prefs().edit().putBoolean("verify_number_in_server", true).commit();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Button verify = (Button) settings.findViewById(R.id.btn_settings_verify_phone);
		assertEquals(settings.getString(R.string.update_number_verification), verify.getText().toString());
		verify.performClick();
		// The default of false means the extra must be both present and true.
		assertTrue(shadowOf(settings).getNextStartedActivity().getBooleanExtra("updateVerify", false));
	}

	@Test
	public void notificationChoicesAreSaved() throws Exception
	{
		signUp("nora_settings");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.btn_notifications_settings).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The master switch starts checked for a fresh sign-up.
		assertTrue(((CheckBox) dialog.findViewById(R.id.notifications_check_box)).isChecked());
		((CheckBox) dialog.findViewById(R.id.notifications_messages_cb)).setChecked(false);
		dialog.findViewById(R.id.notifications_save).performClick();

		assertFalse(dialog.isShowing());
		assertTrue(prefs().getBoolean("notifications", false));
		// Only the messages box was unchecked; the keys on either side must still read true.
		assertFalse(prefs().getBoolean("messagesAlert", true));
		assertTrue(prefs().getBoolean("quickResponse", false));

		// the floating window's settings link opens the same dialog straight away, as saved
		Intent fromOuter = new Intent(app, SettingsActivity.class).putExtra("fromOuter", true);
		// With fromOuter set, the dialog opens during setup, and no click is needed.
		Robolectric.buildActivity(SettingsActivity.class, fromOuter).setup();
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again.isShowing());
		assertFalse(((CheckBox) again.findViewById(R.id.notifications_messages_cb)).isChecked());
	}

	@Test
	public void thePaidPostRequestReachesTheServer() throws Exception
	{
		// signUp returns the new user's id as a decimal string.
		long me = Long.parseLong(signUp("pat_settings"));
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.btn_settings_join_paid_to_post).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.notifications_save).performClick();
		assertEquals("Your request has been submitted.", ShadowToast.getTextOfLatestToast());
		// The request is polled for because it is sent in the background after the toast.
		waitFor(() -> recorded("pay_for_post", me) != null);
	}

	@Test
	public void logOutGoesOfflineClearsTheSettingsAndReturnsToLogin() throws Exception
	{
		long me = Long.parseLong(signUp("leo_settings"));
		ActionHelper.setOnline();
		// Going online first makes the later offline check meaningful.
		waitFor(() -> (Boolean) standInUser(me, "online"));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.btn_settings_logout).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the logout work posted to the main looper finish before the preferences are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(prefs().getString("uid", null));
		assertTrue(settings.isFinishing());
		Intent exit = shadowOf(settings).getNextStartedActivity();
		assertEquals(EllariaActivity.class.getName(), exit.getComponent().getClassName());
		assertTrue(exit.getBooleanExtra("EXIT", false));
		waitFor(() -> !(Boolean) standInUser(me, "online"));

		// the main screen's exit path: it wipes the data and restarts the app, which asks for a login
		bindEllariaService();
		EllariaActivity main = Robolectric.buildActivity(EllariaActivity.class, exit).setup().get();
		Intent restart = nextStarted(MainActivity.class);
		assertTrue(main.isFinishing());
		Robolectric.buildActivity(MainActivity.class, restart).setup();
		// With the uid removed, the restarted MainActivity must route to login; nextStarted fails
		// otherwise.
		nextStarted(LoginActivity.class);
	}

	@Test
	public void aSignedOutUserSendsNoPresence() throws Exception
	{
		prefs().edit().remove("uid").commit();
		UserInstance.clearInstance();
		ActionHelper.setOnline();
		ActionHelper.setOffline();
		// With no uid and no user instance, neither presence call may send anything; settle()
		// drains pending work before counting.
		settle();
		assertEquals(0, requests.count("online/setOnline.php"));
	}

	@Test
	public void privacyShowsTheBundledPage() throws Exception
	{
		PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
		WebView page = (WebView) privacy.findViewById(R.id.privacy_webview);
		assertEquals("file:///android_asset/html/PrivacyPolicy.html", shadowOf(page).getLastLoadedUrl());
		// read() returns -1 on an empty stream, so this proves the bundled asset exists and has
		// content.
		assertTrue(app.getAssets().open("html/PrivacyPolicy.html").read() >= 0);
	}

	@Test
	public void settingsAreBackedUpToTheServer() throws Exception
	{
		long me = Long.parseLong(signUp("bea_settings"));
		// A boolean and an int are changed before the backup; the server keeps every value as a
		// string.
		prefs().edit().putBoolean("notifications", false).putInt("OpenSmsCategoryCounter", 4).commit();
		new ApplicationProperties().backupSettings();
		waitFor(() -> "false".equals(((Map<?, ?>) standInUser(me, "settings")).get("notifications")));
		Map<?, ?> kept = (Map<?, ?>) standInUser(me, "settings");
		assertEquals("4", kept.get("OpenSmsCategoryCounter"));
		// An untouched key is backed up too, at its default value.
		assertEquals("true", kept.get("messagesAlert"));
	}

	@Test
	public void theReferrerAndOpenedLinksAreReported() throws Exception
	{
		long me = Long.parseLong(signUp("rae_settings"));
		// what an install referrer leaves; the following list, fetched after sign-in, reports it
		prefs().edit().putBoolean("referrer", true).putString("utm_source", "newsletter").putString("utm_campaign", "spring")
				.putBoolean("after_intro", true).putBoolean("addedFbFriends", true).commit();
		// Passing false restores the lists; the referrer report rides on that request.
		EllariaApplication.getInstance().restoreFriendsListAndFBFriends(false);
		waitFor(() -> "newsletter".equals(((Map<?, ?>) standInUser(me, "referrer")).get("source")));
		assertEquals("spring", ((Map<?, ?>) standInUser(me, "referrer")).get("campaign"));

		// a link opened from a post, as PostActivity and the message lists report it
		new AsyncTrackUrlScript().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "12", "http://web.example/a");
		waitFor(() -> recorded("openurl", me) != null);
		assertEquals("http://web.example/a", recorded("openurl", me).get("url"));
		assertEquals("12", recorded("openurl", me).get("messageId"));
	}
}
