/*
 * Walks phone verification through the real screens against the server. It starts from the
 * settings reached through the main screen's drawer and from the intro's phone slide. It also
 * covers wrong numbers and codes, and leaving the screen while a request is out. The @Before step
 * signs up a fresh user, writes its uid and profile into Prefs, and sets the SIM country to
 * Germany. The code to type is read from the server with SmsJobsTest.phoneCode, and each test
 * checks the screens, toasts and saved verify flags that follow.
 */
package in.ellaria.sms.verify;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import in.ellaria.R;
import in.ellaria.activitys.MainActivity;
import in.ellaria.activitys.SettingsActivity;
import in.ellaria.activitys.SmsJobsTest;
import in.ellaria.activitys.SplashActivity;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.activitys.intro.IntroActivit;
import in.ellaria.activitys.intro.fragments.ChangeUsernameFragment;
import in.ellaria.activitys.intro.fragments.HashtagsFragment;
import in.ellaria.activitys.intro.fragments.VerifySmsFrafment;
import in.ellaria.services.EllariaService;
import in.ellaria.utils.UserInstance;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static in.ellaria.TestSupport.standInUser;
import static in.ellaria.activitys.IntroJobsTest.fragment;
import static in.ellaria.activitys.IntroJobsTest.pager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Phone verification from the settings, with the code the server stand-in made. */
@RunWith(RobolectricTestRunner.class)
public class VerifyJobsTest
{
	private Application app;
	/**
	 * The server's user id for this run's sign-up, used to read the code issued for it.
	 */
	private String uid;

	@Before
	public void signedIn() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
		// nanoTime modulo 1,000,000 written in base 36 is at most four characters, so each run
		// signs up under a new name; for example, 46,656 gives the suffix 1000.
		String name = "verify_" + Long.toString(System.nanoTime() % 1000000, 36);
		JSONObject answer = new JSONObject(server("credential/signup.php", "username", name, "key", name + "@example.com",
				"code", "password1", "type", "1"));
		uid = answer.getJSONObject("data").getString("user_id");
		// showIntro false keeps the intro out of the settings path; the intro test turns it back
		// on itself.
		prefs().edit().putString("uid", uid).putString("nickName", name).putString("email", name + "@example.com")
				.putString("type", "1").putBoolean("showIntro", false).commit();
		// Cleared after the prefs are written, so no earlier instance outlives them.
		UserInstance.clearInstance();
	}

	@Test
	public void aNumberIsVerifiedFromTheSettingsWithTheTextedCode() throws Exception
	{
		// the app's start, the main screen's drawer, its settings, "verify phone number"
		Robolectric.buildActivity(MainActivity.class, launcher()).setup();
		// MainActivity hands off by starting an activity; that intent is what opens
		// EllariaActivity below.
		Intent main = shadowOf(app).getNextStartedActivity();
		// Any bind to EllariaService is answered with the binder of a service Robolectric sets up,
		// so the binding connects.
		Intent bind = new Intent(app, EllariaService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, EllariaService.class),
				Robolectric.setupService(EllariaService.class).onBind(bind));
		ActivityController<EllariaActivity> controller = Robolectric.buildActivity(EllariaActivity.class, main).setup();
		idle();
		((NavigationView) controller.get().findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.iv_settings).performClick();
		// The main screen is taken down after the settings icon in the drawer header has been
		// clicked, which leaves the SettingsActivity intent in the queue.
		controller.pause().stop().destroy();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next(SettingsActivity.class)).setup().get();
		settings.findViewById(R.id.btn_settings_verify_phone).performClick();
		SmsVerifyActivity verify = Robolectric.buildActivity(SmsVerifyActivity.class, next(SmsVerifyActivity.class)).setup().get();
		idle();

		// the device's country is preselected
		assertEquals("Germany", ((Spinner) verify.findViewById(R.id.spinnerCountry)).getSelectedItem().toString());
		assertEquals("+49", ((TextView) verify.findViewById(R.id.tvCountryCode)).getText().toString());
		((EditText) verify.findViewById(R.id.etNumber)).setText("1511234567");
		verify.findViewById(R.id.button).performClick();
		EditText code = (EditText) verify.findViewById(R.id.etCode);
		// Waits until the server holds a code for the user and the progress dialog has closed; the
		// latest dialog is the one the send opened.
		assertTrue(waitFor(() -> SmsJobsTest.phoneCode(uid) != null && !ShadowDialog.getLatestDialog().isShowing()));
		assertEquals(View.VISIBLE, code.getVisibility());
		assertEquals(View.GONE, verify.findViewById(R.id.llNum).getVisibility());

		// Typing the code is enough. There is no further click, and the screen finishes on its own
		// once the check passes.
		code.setText(SmsJobsTest.phoneCode(uid));
		assertTrue(waitFor(verify::isFinishing));
		Intent home = shadowOf(verify).getNextStartedActivity();
		assertEquals(EllariaActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("openTip", false));
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// setUserPhoneNumber's answer marks the number as verified on the server
		assertTrue(waitFor(() -> prefs().getBoolean("verify_number_in_server", false)));
		assertTrue(prefs().getBoolean("verify_number", false));
		assertEquals("1511234567", prefs().getString("verify_sms_number", null));
		// then the main screen, whose settings now offer an update
		Robolectric.buildActivity(EllariaActivity.class, home).setup().pause().stop().destroy();
		SettingsActivity later = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		later.findViewById(R.id.btn_settings_verify_phone).performClick();
		assertTrue(shadowOf(later).getNextStartedActivity().getBooleanExtra("updateVerify", false));
	}

	@Test
	public void theIntroSlideVerifiesTheNumberAndMovesToTheNextSlide() throws Exception
	{
		// the app's start with the intro due; the name kept and the hashtags added later lead to the phone slide
		prefs().edit().putBoolean("showIntro", true).commit();
		// The launcher intent goes to MainActivity, then the SplashActivity it started is run; the
		// splash's own start of the next screen is waited for because it does not come at once.
		Robolectric.buildActivity(MainActivity.class, launcher()).setup();
		Robolectric.buildActivity(SplashActivity.class, next(SplashActivity.class)).setup();
		assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
		IntroActivit intro = Robolectric.buildActivity(IntroActivit.class, next(IntroActivit.class)).setup().get();
		// Clicking next on the username and hashtags slides, with nothing changed, moves the pager
		// to index 2, the phone slide.
		fragment(intro, ChangeUsernameFragment.class).getView().findViewById(R.id.btn_next).performClick();
		fragment(intro, HashtagsFragment.class).getView().findViewById(R.id.btn_next).performClick();
		assertTrue(waitFor(() -> pager(intro).getCurrentItem() == 2));
		View view = fragment(intro, VerifySmsFrafment.class).getView();
		Spinner country = (Spinner) view.findViewById(R.id.spinnerCountry);
		EditText field = (EditText) view.findViewById(R.id.et_number);

		// the slide does not preselect the device's country (SmsVerifyActivity does): the user picks it
		for (int i = 0; i < country.getCount(); i++)
			if ("Germany".equals(country.getItemAtPosition(i).toString()))
				country.setSelection(i);
		// Lets the selection callback run so the prefix updates.
		idle();
		assertEquals("+49", ((TextView) view.findViewById(R.id.tvCountryCode)).getText().toString());
		field.setText("1511234567");
		view.findViewById(R.id.button).performClick();
		assertTrue(waitFor(() -> SmsJobsTest.phoneCode(uid) != null && !ShadowDialog.getLatestDialog().isShowing()));
		// After sending, the button hides and the number field is emptied so it can take the code.
		assertEquals(View.GONE, view.findViewById(R.id.button).getVisibility());
		assertEquals("", field.getText().toString());

		// the same field now takes the code: a wrong one is told and cleared, the texted one verifies
		String sent = SmsJobsTest.phoneCode(uid);
		// One more than the sent code, wrapped to four digits: 0420 gives 0421 and 9999 gives
		// 0000, so it never equals a four-digit code.
		field.setText(String.format("%04d", (Integer.parseInt(sent) + 1) % 10000));
		// A wrong code disables the field while it is checked; the wait ends when the field is
		// enabled again and empty.
		assertTrue(waitFor(() -> field.isEnabled() && field.length() == 0));
		assertEquals("Invalid pin code", ShadowToast.getTextOfLatestToast());
		field.setText(sent);
		assertTrue(waitFor(() -> prefs().getBoolean("verify_number_in_server", false)));
		assertEquals("1511234567", prefs().getString("verify_sms_number", null));
		// The server stores the number with its country prefix: +49 and 1511234567 make
		// +491511234567.
		assertEquals("+491511234567", standInUser(Long.parseLong(uid), "phone"));
		// and the intro has moved on to the people slide
		assertEquals(3, pager(intro).getCurrentItem());
	}

	@Test
	public void wrongNumbersAndCodesAreToldAndTheFifthWrongCodeEndsTheCode() throws Exception
	{
		// No updateVerify extra is passed here, unlike in CountryPrefixTest.
		SmsVerifyActivity verify = Robolectric.buildActivity(SmsVerifyActivity.class, new Intent(app, SmsVerifyActivity.class)).setup().get();
		EditText number = (EditText) verify.findViewById(R.id.etNumber);
		EditText code = (EditText) verify.findViewById(R.id.etCode);
		View numberRow = verify.findViewById(R.id.llNum);

		// Three digits must be refused with a toast while the number row stays visible.
		number.setText("123");
		verify.findViewById(R.id.button).performClick();
		assertTrue(waitFor(() -> numberRow.getVisibility() == View.VISIBLE));
		assertEquals("The number you entered is invalid.", ShadowToast.getTextOfLatestToast());

		number.setText("1511234567");
		verify.findViewById(R.id.button).performClick();
		assertTrue(waitFor(() -> SmsJobsTest.phoneCode(uid) != null && code.getVisibility() == View.VISIBLE));
		String wrong = String.format("%04d", (Integer.parseInt(SmsJobsTest.phoneCode(uid)) + 1) % 10000);
		// Each of four wrong codes disables the field as soon as it is typed, before the answer
		// arrives; each is then refused while the code field stays up.
		for (int attempt = 1; attempt <= 4; attempt++)
		{
			code.setText(wrong);
			assertFalse(code.isEnabled());
			assertTrue(waitFor(code::isEnabled));
			assertEquals("Invalid pin code", ShadowToast.getTextOfLatestToast());
			assertEquals(View.VISIBLE, code.getVisibility());
		}
		// The fifth wrong code sends the screen back to the number row.
		code.setText(wrong);
		assertTrue(waitFor(() -> numberRow.getVisibility() == View.VISIBLE));
		assertEquals("You enter invalid code more that 5 times, please try again", ShadowToast.getTextOfLatestToast());
		// validate_delete has withdrawn the code
		assertTrue(waitFor(() -> SmsJobsTest.phoneCode(uid) == null));

		// a new code that the server no longer holds when it is typed counts as expired
		verify.findViewById(R.id.button).performClick();
		// The button sends the number still in etNumber again, so a new code is issued.
		assertTrue(waitFor(() -> SmsJobsTest.phoneCode(uid) != null && code.getVisibility() == View.VISIBLE));
		String sent = SmsJobsTest.phoneCode(uid);
		// Deleting the code on the server before it is typed means the check finds no code.
		server("phone_numbers/validate_delete.php", "me", uid);
		code.setText(sent);
		assertTrue(waitFor(() -> numberRow.getVisibility() == View.VISIBLE));
		assertEquals("The code you entered expired", ShadowToast.getTextOfLatestToast());
		assertEquals("", code.getText().toString());
		assertFalse(prefs().getBoolean("verify_number_in_server", false));
	}

	@Test
	public void backLeadsToTheMainScreenAndALateAnswerFindsTheScreenGone() throws Exception
	{
		ActivityController<SmsVerifyActivity> controller = Robolectric.buildActivity(SmsVerifyActivity.class,
				new Intent(app, SmsVerifyActivity.class)).setup();
		SmsVerifyActivity verify = controller.get();
		((EditText) verify.findViewById(R.id.etNumber)).setText("1511234567");
		verify.findViewById(R.id.button).performClick();
		// The progress dialog opened by the send is still up when back is pressed.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		verify.onBackPressed();
		Intent home = shadowOf(verify).getNextStartedActivity();
		assertEquals(EllariaActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("openTip", false));
		// The activity is destroyed while validate_number is still out; the test passes if the
		// late answer lands without error and the dialog ends up closed.
		controller.pause().stop().destroy();
		// validate_number answers after the screen has gone
		assertTrue(waitFor(() -> SmsJobsTest.phoneCode(uid) != null));
		assertTrue(waitFor(() -> !progress.isShowing()));
	}

	// ---- helpers

	private SharedPreferences prefs()
	{
		// Mode 0 is Context.MODE_PRIVATE; this is the same Prefs file the @Before step writes.
		return app.getSharedPreferences("Prefs", 0);
	}

	private Intent launcher()
	{
		// An ACTION_MAIN, CATEGORY_LAUNCHER intent aimed at MainActivity, like the one a launcher
		// tap produces.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName(app, MainActivity.class.getName());
		return intent;
	}

	private Intent next(Class<?> activity)
	{
		// Drains started activities until it finds one of the given class. Those skipped are
		// dropped from the queue, and if none is found the test fails with the class name.
		Intent next;
		do
			next = shadowOf(app).getNextStartedActivity();
		while (next != null && !activity.getName().equals(next.getComponent().getClassName()));
		assertNotNull(activity.getSimpleName() + " was not started", next);
		return next;
	}

	private static boolean waitFor(Callable<Boolean> condition) throws Exception
	{
		// Runs up to 200 rounds of about 50 ms each, roughly ten seconds. It returns false instead
		// of failing, so callers wrap it in assertTrue.
		for (int i = 0; i < 200; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	private static void idle() throws InterruptedException
	{
		// Moves the main looper's clock 100 ms so delayed posts run, then sleeps 50 ms to give
		// background threads time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(50);
	}

	/** A POST to the server stand-in, as the app sends them; gives the answer's body. */
	private static String server(String path, String... params) throws Exception
	{
		// Names are appended as given and values are URL-encoded in UTF-8, so (me, 42) gives
		// version=1&device=and&me=42. An odd number of params throws on the missing value.
		StringBuilder body = new StringBuilder("version=1&device=and");
		for (int i = 0; i < params.length; i += 2)
			body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.example/deploy/2.7/cmd/" + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream())
		{
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// The \A delimiter makes the whole body one token; an empty body gives an empty string.
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A"))
		{
			return s.hasNext() ? s.next() : "";
		}
	}
}
