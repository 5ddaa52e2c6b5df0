/*
 * Tests the app's start in Robolectric: the manifest's application class, MainActivity's routing
 * by stored sign-in and intent extras, and the intro and camera screens that follow, with accounts
 * made on the server through TestSupport.call. The static helpers below are shared with the other
 * job tests. signUpOnServer makes an account and signedIn writes it to the "Prefs" preferences as
 * a sign-in would. launcher builds the home-screen intent, and nextStarted and launchNext take the
 * started-activity queue in order. Each test signs up under its own generated name, so tests don't
 * share an account.
 */
package in.ellaria.activitys;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import in.ellaria.EllariaApplication;
import in.ellaria.TestSupport;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.activitys.intro.IntroActivit;
import in.ellaria.model.HandShake;
import in.ellaria.utils.UserInstance;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static in.ellaria.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: EllariaApplication from the manifest, MainActivity's routing, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest
{
	@Before
	public void host()
	{
		// Clears UserInstance before each test, so a profile held from an earlier test in the same
		// process isn't read as this test's user.
		UserInstance.clearInstance();
	}

	@Test
	public void aNewUserIsSentToTheLoginScreen() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof EllariaApplication);

		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
		// With no stored uid, MainActivity starts the login screen and finishes itself during
		// setup.
		assertTrue(main.isFinishing());
		Activity login = launchNext();
		assertTrue(login instanceof LoginActivity);
		assertTrue(login.findViewById(in.ellaria.R.id.login_btn_mail).isShown());

		// the application's handshake was answered by the stand-in
		assertTrue(waitFor(() -> "ellaria-media".equals(HandShake.getInstance().getBucketName())));
	}

	@Test
	public void aSignedInUserWithTheIntroDueGetsTheIntroWithTheirProfile() throws Exception
	{
		String[] user = signUpOnServer("intro_due");
		// introDue true stores showIntro, and with it this user goes through the splash screen to
		// the intro rather than to the main screen.
		signedIn(user, true);

		Robolectric.buildActivity(MainActivity.class, launcher()).setup();
		Activity splash = launchNext();
		assertTrue(splash instanceof SplashActivity);
		// peek, not get, so the intent stays queued for the nextStarted call on the next line to
		// consume; the splash screen starts it only after its own loading, hence the wait.
		assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
		assertEquals(IntroActivit.class.getName(), nextStarted().getComponent().getClassName());
		// The profile loaded during the splash carries the username chosen at sign-up, user[1].
		assertEquals(user[1], UserInstance.getInstance().getUserDetailedProfile().getUserName());
	}

	@Test
	public void mainActivityRoutesASignedInUserByTheExtrasItIsGiven() throws Exception
	{
		String[] user = signUpOnServer("routes");
		signedIn(user, false);

		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
		Intent next = nextStarted();
		assertEquals(EllariaActivity.class.getName(), next.getComponent().getClassName());
		// A plain launch goes to the main screen without the chat room flag.
		assertFalse(next.getBooleanExtra("openChatRoom", false));
		assertTrue(main.isFinishing());

		// a notification or a floating chat opens one chat room
		Intent fromChat = launcher().putExtra("fromUserId", 42L).putExtra("myUsername", "bob").putExtra("roomType", 2);
		// The chat extras are renamed on the way: fromUserId becomes userId and myUsername becomes
		// userName, while roomType passes as is, and CLEAR_TOP is set on the intent.
		Robolectric.buildActivity(MainActivity.class, fromChat).setup();
		next = nextStarted();
		assertEquals(EllariaActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("openChatRoom", false));
		assertEquals(42L, next.getLongExtra("userId", 0));
		assertEquals(2, next.getIntExtra("roomType", -1));
		assertEquals("bob", next.getStringExtra("userName"));
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// after a crash the main screen opens straight away
		MainActivity afterCrash = Robolectric.buildActivity(MainActivity.class, launcher().putExtra("fromCrash", true)).setup().get();
		assertEquals(EllariaActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(afterCrash.isFinishing());

		// the user id "-1" counts as signed out
		RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", 0).edit().putString("uid", "-1").commit();
		// With "-1" written over the signed-in uid, this launch goes to login, and the assertNull
		// after it shows nothing else was started.
		Robolectric.buildActivity(MainActivity.class, launcher()).setup();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertNull(nextStarted());
	}

	@Test
	public void openTakePictureOpensTheSnapshotCameraOverTheMainScreenOnce() throws Exception
	{
		signedIn(signUpOnServer("snap"), false);
		// Granted first, so no permission request stands between the main screen and the camera.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		Robolectric.buildActivity(MainActivity.class, launcher().putExtra("openTakePicture", true)).setup();
		Intent home = nextStarted();
		assertTrue(home.getBooleanExtra("openTakePicture", false));
		TestSupport.bindEllariaService();
		ActivityController<EllariaActivity> main = Robolectric.buildActivity(EllariaActivity.class, home).setup();
		assertEquals(CameraActivity.class.getName(), nextStarted().getComponent().getClassName());
		// A pause and resume of the main screen must not open the camera a second time, so the
		// queue stays empty.
		main.pause().resume();
		assertNull(nextStarted());
	}

	// ---- the host's part, shared by the job tests

	static Intent launcher()
	{
		// Matches a home-screen tap: ACTION_MAIN with CATEGORY_LAUNCHER, aimed explicitly at
		// MainActivity so Robolectric can build it with this intent; callers add their extras to
		// it.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		return intent;
	}

	static Intent nextStarted()
	{
		// Takes and removes the oldest intent the application started, so each call moves on by
		// one and returns null once none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Launches the activity the app started last, as the device would. */
	static Activity launchNext() throws ClassNotFoundException
	{
		Intent intent = nextStarted();
		// The class comes from the intent's component; an empty queue gives a null intent and
		// fails here with a NullPointerException.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main looper until the condition holds (Volley and the app's tasks answer on it). */
	static boolean waitFor(Callable<Boolean> condition) throws Exception
	{
		// Up to 200 rounds of idling the main looper, checking, then sleeping 50 ms, so a
		// condition gets roughly ten seconds of real time. On timeout it returns false rather than
		// failing, which is why callers here wrap it in assertTrue.
		for (int i = 0; i < 200; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** The stored sign-in of a user, as a sign-in leaves it. */
	static void signedIn(String[] user, boolean introDue)
	{
		// Writes uid, nickName, email, type "1" and showIntro with commit, which stores them
		// synchronously before the next activity reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", 0).edit()
				.putString("uid", user[0]).putString("nickName", user[1]).putString("email", user[2]).putString("type", "1")
				.putBoolean("showIntro", introDue).commit();
	}

	/** A new email account made through the stand-in's signup.php: {id, username, email, password}. */
	static String[] signUpOnServer(String prefix) throws Exception
	{
		String name = unique(prefix);
		String email = name + "@example.com";
		// The email goes as "key" and the password "password1" as "code"; the answer's
		// data.user_id becomes element 0 of the returned array.
		JSONObject answer = new JSONObject(call("credential/signup.php", "username", name, "key", email, "code", "password1", "type", "1"));
		return new String[] {answer.getJSONObject("data").getString("user_id"), name, email, "password1"};
	}

	static String unique(String prefix)
	{
		// nanoTime modulo 1000000 in base 36 gives at most four characters: 123456 becomes "2n9c",
		// so prefix "snap" yields "snap_2n9c".
		return prefix + "_" + Long.toString(System.nanoTime() % 1000000, 36);
	}

	/** The stand-in's profile of a user, as profile.php gives it. */
	static JSONObject profileOnServer(String id) throws Exception
	{
		// "me" and "profile" are the same id, so this is the user's own profile as the server
		// holds it.
		return new JSONObject(call("profile/profile.php", "me", id, "profile", id)).getJSONObject("data").getJSONObject("profile");
	}
}
