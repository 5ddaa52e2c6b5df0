package in.ellaria.ab;

import android.app.Application;
import android.os.Looper;

import in.ellaria.utils.UserInstance;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A/B tests: the variant fetched from the server stand-in, kept, and the result sent. */
@RunWith(RobolectricTestRunner.class)
public class ABTestJobsTest
{
	private static final String START_TAB = "START_APP_TAB_VER_4340";

	private Application app;

	@Before
	public void startServer()
	{
		StandIn.start();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
	}

	@Test
	public void aVariantIsFetchedKeptAndItsResultSent() throws Exception
	{
		long me = signUp("abe_ab");
		final Answer first = new Answer();
		ABTest.with(app).TestWithInt(START_TAB, 7, true, first);
		waitFor(() -> first.result != null);
		assertTrue(first.successful);
		assertNull(first.error);
		int variant = first.result;
		assertTrue(variant == 0 || variant == 1);

		// asked again, the kept variant answers at once, before any request could
		Answer again = new Answer();
		ABTest.with(app).TestWithInt(START_TAB, 7, true, again);
		assertEquals(Integer.valueOf(variant), again.result);

		ABTest.with(app).trackTestResult(START_TAB, String.valueOf(variant), true);
		waitFor(() -> recorded("ab_result", me) != null);
		Map<String, String> sent = recorded("ab_result", me);
		assertEquals(START_TAB, sent.get("action"));
		assertEquals(String.valueOf(variant), sent.get("result"));
		assertEquals("1", sent.get("converted"));
	}

	@Test
	public void aTestTheServerDoesNotRunGivesTheFallback() throws Exception
	{
		signUp("ada_ab");
		Answer answer = new Answer();
		ABTest.with(app).TestWithInt("NO_SUCH_TEST", 7, false, answer);
		waitFor(() -> answer.result != null);
		assertEquals(Integer.valueOf(7), answer.result);
		assertNotNull(answer.error);
	}

	// ---- helpers

	private static class Answer implements ABTestCallback.IntegerResult
	{
		boolean successful;
		Error error;
		Integer result;

		@Override
		public void result(boolean isSuccessful, Error e, int value)
		{
			successful = isSuccessful;
			error = e;
			result = value;
		}
	}

	/** A user made by the stand-in's sign-up, stored as signed in the way LoginActivity stores one. */
	private long signUp(String name) throws Exception
	{
		String form = "version=2.7&device=and&type=1&username=" + name + "&key=" + name + "%40mail.example&code=secret1";
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.example/deploy/2.7/cmd/credential/signup.php").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream())
		{
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		long id = Long.parseLong(answer.replaceAll(".*\"user_id\":\"([0-9]+)\".*", "$1"));
		app.getSharedPreferences("Prefs", 0).edit().putString("uid", String.valueOf(id)).putString("type", "1").commit();
		UserInstance.clearInstance();
		return id;
	}

	/** The last call of that kind from that user the server stand-in noted, or null. */
	private static Map<String, String> recorded(String what, long me) throws Exception
	{
		Class<?> standIn = Class.forName("standin.StandIn", true, ClassLoader.getSystemClassLoader());
		Object state = read(read(null, standIn, "running"), standIn, "state");
		synchronized (state)
		{
			Map<String, String> found = null;
			for (Object o : (List<?>) read(state, state.getClass(), "log"))
			{
				@SuppressWarnings("unchecked")
				Map<String, String> entry = (Map<String, String>) o;
				if (what.equals(entry.get("what")) && String.valueOf(me).equals(entry.get("userId")))
					found = new HashMap<>(entry);
			}
			return found;
		}
	}

	private static Object read(Object owner, Class<?> type, String name) throws Exception
	{
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static void waitFor(Callable<Boolean> done) throws Exception
	{
		for (int i = 0; i < 200 && !done.call(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue("timed out", done.call());
	}
}
