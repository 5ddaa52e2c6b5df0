/*
 * Signs a user up over HTTP with OkHttp, stores the user in the "Prefs" preferences as signed in,
 * and launches MainActivity. It then expects the launch to obtain a push registration id and set
 * "tokenSent" once the server has taken the token.
 */
package in.ellaria.utils;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import in.ellaria.activitys.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GcmRegistrationTest
{
	@Test
	public void launchRegistersForPushOnceAndTheServerTakesTheToken() throws Exception
	{
		FormEncodingBuilder form = new FormEncodingBuilder().add("type", "1").add("username", "gil_push")
				.add("key", "gil_push@mail.example").add("code", "secret1");
		Request signUp = new Request.Builder().url("https://app.api.example/deploy/2.7/cmd/credential/signup.php").post(form.build()).build();
		// The sign-up is a blocking call on the test thread; the new id is read from the "data"
		// object of the JSON reply.
		String uid = new JSONObject(new OkHttpClient().newCall(signUp).execute().body().string()).getJSONObject("data").getString("user_id");

		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("Prefs", 0);
		prefs.edit().putString("uid", uid).putString("nickName", "gil_push").putBoolean("showIntro", true).commit();
		// Precondition: the token is not yet marked as sent, so any later true comes from this
		// launch.
		assertFalse(prefs.getBoolean("tokenSent", false));

		// the launcher: a signed-in user whose token the server does not have yet
		Robolectric.buildActivity(MainActivity.class).setup();
		// Up to 200 rounds of idling the main looper and sleeping 50 ms, about ten seconds,
		// stopping as soon as the flag is set.
		for (int i = 0; i < 200 && !prefs.getBoolean("tokenSent", false); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}

		assertTrue(prefs.getBoolean("tokenSent", false));
		assertFalse(prefs.getString("registration_id", "").isEmpty());
	}
}
