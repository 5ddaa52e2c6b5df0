package in.ellaria.network;

import android.content.SharedPreferences;
import android.os.Looper;

import in.ellaria.activitys.LoginActivity;
import in.ellaria.activitys.SplashActivity;
import in.ellaria.network.volleyRequests.LoginRequests;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing up and signing in by email, through LoginRequests and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginRequestsTest
{
	@Before
	public void startServer()
	{
		StandIn.start();
	}

	@Test
	public void signUpThenSignInGiveTheSameAccount() throws InterruptedException
	{
		LoginActivity signUp = Robolectric.buildActivity(LoginActivity.class).setup().get();
		new LoginRequests(signUp, signUp).signUp("erin_login", "erin@mail.example", null, null, "secret1", "1", null);
		String uid = waitForUid(signUp);
		assertTrue(uid, uid.matches("[0-9]{2,}"));
		assertEquals(SplashActivity.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());

		prefs(signUp).edit().remove("uid").commit();
		LoginActivity signIn = Robolectric.buildActivity(LoginActivity.class).setup().get();
		new LoginRequests(signIn, signIn).signIn("erin@mail.example", "secret1", "1");
		assertEquals(uid, waitForUid(signIn));
	}

	@Test
	public void aWrongPasswordIsRefused() throws InterruptedException
	{
		LoginActivity signUp = Robolectric.buildActivity(LoginActivity.class).setup().get();
		new LoginRequests(signUp, signUp).signUp("finn_login", "finn@mail.example", null, null, "secret2", "1", null);
		waitForUid(signUp);
		prefs(signUp).edit().remove("uid").commit();

		LoginActivity signIn = Robolectric.buildActivity(LoginActivity.class).setup().get();
		new LoginRequests(signIn, signIn).signIn("finn@mail.example", "wrong", "1");
		for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++)
			idle();
		assertEquals("The email or password you’ve entered is incorrect.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, prefs(signIn).getString("uid", null));
	}

	private static SharedPreferences prefs(LoginActivity activity)
	{
		return activity.getSharedPreferences("Prefs", 0);
	}

	/** Runs the main looper until the answer has saved a user id (Volley answers on the main thread). */
	private static String waitForUid(LoginActivity activity) throws InterruptedException
	{
		for (int i = 0; i < 200 && prefs(activity).getString("uid", null) == null; i++)
			idle();
		String uid = prefs(activity).getString("uid", null);
		assertNotNull("no user id after the server's answer", uid);
		return uid;
	}

	private static void idle() throws InterruptedException
	{
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(50);
	}
}
