/*
 * Robolectric tests of the app's A/B test client, ABTest, run against the test server. The first
 * test asks for an int variant through a callback, which Answer records, then expects a second ask
 * to be answered from the kept variant, and reads back the result it reports as the server
 * recorded it for the user. The second checks that a test the server does not run gives the
 * fallback value along with an error. The third opens the main screen twice from the launcher and
 * counts requests, so the start-tab test is shown to be fetched once and reported once.
 */
package in.ellaria.ab;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;

import in.ellaria.ApplicationProperties;
import in.ellaria.activitys.MainActivity;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static in.ellaria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A/B tests: the variant fetched from the server stand-in, kept, and the result sent. */
@RunWith(RobolectricTestRunner.class)
public class ABTestJobsTest
{
	/**
	 * Passed as the test name; the server records it as the result's action, which the first test
	 * checks at its end.
	 */
	private static final String START_TAB = "START_APP_TAB_VER_4340";

	private Application app;

	@Before
	public void setUp()
	{
		// A fresh application for each test, taken from Robolectric's runtime.
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void aVariantIsFetchedKeptAndItsResultSent() throws Exception
	{
		// signUp gives the id as a string; it is parsed so it can key the later recorded(...)
		// lookups.
		long me = Long.parseLong(signUp("abe_ab"));
		final Answer first = new Answer();
		// The value 7 is the fallback, as the second test shows; the callback can come later, so
		// the test waits until result is set.
		ABTest.with(app).TestWithInt(START_TAB, 7, true, first);
		waitFor(() -> first.result != null);
		assertTrue(first.successful);
		assertNull(first.error);
		int variant = first.result;
		// The server hands out only variant 0 or 1 for this test.
		assertTrue(variant == 0 || variant == 1);

		// asked again, the kept variant answers at once, before any request could
		Answer again = new Answer();
		// No wait here: the assertion runs straight after the call, so the callback must already
		// have fired from the kept variant.
		ABTest.with(app).TestWithInt(START_TAB, 7, true, again);
		assertEquals(Integer.valueOf(variant), again.result);

		// Reported as converted, so the recorded row carries "1" in its converted field.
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
		// An unknown name: the answer is the fallback 7, with a non-null error.
		ABTest.with(app).TestWithInt("NO_SUCH_TEST", 7, false, answer);
		waitFor(() -> answer.result != null);
		assertEquals(Integer.valueOf(7), answer.result);
		assertNotNull(answer.error);
	}

	@Test
	public void theMainScreenStartsTheStartTabTestOnceAndLeavingItReportsIt() throws Exception
	{
		long me = Long.parseLong(signUp("ali_tab"));
		// Turns the intro off so that the launcher path goes on to EllariaActivity, which the loop
		// then builds.
		prefs().edit().putBoolean("showIntro", false).commit();
		// Counts the requests made from here until close().
		RequestLog requests = new RequestLog();
		// from the launcher to the main screen and back, twice; the system tells the app its screens are hidden
		for (int i = 0; i < 2; i++)
		{
			Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(app, MainActivity.class.getName())).setup();
			bindEllariaService();
			ActivityController<EllariaActivity> main = Robolectric.buildActivity(EllariaActivity.class, nextStarted(EllariaActivity.class)).setup();
			// The activated flag in prefs marks that the start-tab test has begun.
			waitFor(() -> prefs().getBoolean(ApplicationProperties.AB_IS_ACTIVATED_TAB, false));
			// Two back presses and a full teardown leave the screen without a conversion, so the
			// result is expected with converted "0".
			main.get().onBackPressed();
			main.get().onBackPressed();
			main.pause().stop().destroy();
			// Tells the app its screens are hidden, as the system does when the user leaves.
			app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		}
		waitFor(() -> recorded("ab_result", me) != null);
		requests.close();
		// Two runs but one request and one result: the second run uses what the first run kept.
		assertEquals(1, requests.count("ABTestRequest.php"));
		assertEquals(1, requests.count("ABTestResult.php"));
		// The reported result must match the variant kept under AB_START_TAB; the -1 default would
		// fail this check.
		assertEquals(String.valueOf(prefs().getInt(ApplicationProperties.AB_START_TAB, -1)), recorded("ab_result", me).get("result"));
		assertEquals("0", recorded("ab_result", me).get("converted"));
	}

	// ---- helpers

	private static class Answer implements ABTestCallback.IntegerResult
	{
		/**
		 * Written by result() when the callback fires.
		 */
		boolean successful;
		Error error;
		/**
		 * An Integer so that null means no answer yet, which is what the waits poll for.
		 */
		Integer result;

		@Override
		public void result(boolean isSuccessful, Error e, int value)
		{
			successful = isSuccessful;
			error = e;
			result = value;
		}
	}
}
