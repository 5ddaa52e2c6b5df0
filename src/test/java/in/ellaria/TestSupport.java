package in.ellaria;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import in.ellaria.utils.UserInstance;

import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: calls to the server stand-in as an app sends them, its users, and waiting on the app. */
public final class TestSupport
{
	private TestSupport()
	{
	}

	/** A call to the server stand-in, as the app would send it. */
	public static String call(String path, String... params) throws Exception
	{
		StringBuilder form = new StringBuilder("version=2.7&device=and");
		for (int i = 0; i < params.length; i += 2)
			form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.example/deploy/2.7/cmd/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream())
		{
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Another user, made through the stand-in's own sign-up call, as that user's app would. */
	public static long other(String username) throws Exception
	{
		String answer = call("credential/signup.php", "type", "1", "username", username, "key", username + "@mail.example", "code", "secret");
		return Long.parseLong(answer.replaceAll(".*\"user_id\":\"([0-9]+)\".*", "$1"));
	}

	/**
	 * A user made by the stand-in's sign-up, stored as signed in the way LoginActivity stores one
	 * (the sign-up screen itself: LoginJobsTest).
	 */
	public static String signUp(String name) throws Exception
	{
		String uid = String.valueOf(other(name));
		prefs().edit().putString("uid", uid).putString("nickName", name)
				.putString("email", name + "@mail.example").putString("type", "1").commit();
		UserInstance.clearInstance();
		UserInstance.getInstance(RuntimeEnvironment.getApplication());
		return uid;
	}

	public static SharedPreferences prefs()
	{
		Application app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences("Prefs", 0);
	}

	/** Runs the main looper until done, waiting up to 30 s of real time for the app's threads and the server. */
	public static void waitFor(Callable<Boolean> done) throws Exception
	{
		for (int i = 0; i < 300 && !done.call(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		assertTrue("timed out", done.call());
	}

	/** Lets started requests finish: runs the main looper for a while in real time. */
	public static void settle() throws InterruptedException
	{
		for (int i = 0; i < 20; i++)
			idle();
	}

	public static void idle() throws InterruptedException
	{
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(50);
	}

	/** A field of a user as the stand-in keeps it (its one instance lives in the system class loader). */
	public static Object standInUser(long id, String field) throws Exception
	{
		Object state = standInState();
		synchronized (state)
		{
			Object user = ((Map<?, ?>) read(state, state.getClass(), "users")).get(id);
			return read(user, user.getClass(), field);
		}
	}

	/** The last call of that kind from that user the stand-in noted, or null. */
	public static Map<String, String> recorded(String what, long me) throws Exception
	{
		Object state = standInState();
		synchronized (state)
		{
			Map<String, String> found = null;
			for (Object o : (List<?>) read(state, state.getClass(), "log"))
			{
				@SuppressWarnings("unchecked")
				Map<String, String> entry = (Map<String, String>) o;
				String who = entry.containsKey("me") ? entry.get("me") : entry.get("userId");
				if (what.equals(entry.get("what")) && String.valueOf(me).equals(who))
					found = new HashMap<>(entry);
			}
			return found;
		}
	}

	private static Object standInState() throws Exception
	{
		Class<?> standIn = Class.forName("standin.StandIn", true, ClassLoader.getSystemClassLoader());
		return read(read(null, standIn, "running"), standIn, "state");
	}

	private static Object read(Object owner, Class<?> type, String name) throws Exception
	{
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
