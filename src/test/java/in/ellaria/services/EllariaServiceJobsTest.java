/*
 * Drives EllariaService under Robolectric and checks its timed work against the requests it sends
 * and the broadcasts and services it starts. Each test builds the service; stop destroys it and
 * closes the RequestLog. The looper's clock moves only through idleFor, so pings and message
 * checks can be counted at exact gaps. A location fix resolved through DeviceGeocoder must land in
 * the saved country and city. Keep-alive pings must space out with the install's age, and the
 * message check must run one minute after start and then every five hours. A push must fetch
 * messages and open the floating window unless that conversation is already open.
 */
package in.ellaria.services;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;

import in.ellaria.GcmIntentService;
import in.ellaria.floating.newService.WindowFloatingService;
import in.ellaria.utils.UserInstance;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static in.ellaria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background service the main screen starts: location, keep-alive pings, the message check, its receivers. */
@RunWith(RobolectricTestRunner.class)
public class EllariaServiceJobsTest
{
	/**
	 * In milliseconds: MINUTE is 60,000, HOUR is 3,600,000 and DAY is 86,400,000.
	 */
	private static final long MINUTE = 60 * 1000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

	private Application app;
	private RequestLog requests;
	private ServiceController<EllariaService> service;

	@Before
	public void recordRequests()
	{
		app = RuntimeEnvironment.getApplication();
		requests = new RequestLog();
	}

	@After
	public void stop()
	{
		// A test that fails before building the service leaves it null; pingsFrom destroys its own
		// service and sets the field to null, so it is not destroyed twice.
		if (service != null)
			service.destroy();
		requests.close();
	}

	@Test
	@Config(shadows = DeviceGeocoder.class)
	public void theLocationGivesCountryAndCity() throws Exception
	{
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		android.location.LocationManager locations = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
		service = Robolectric.buildService(EllariaService.class).create().startCommand(0, 1);

		Location lyon = new Location(android.location.LocationManager.NETWORK_PROVIDER);
		lyon.setLatitude(45.76);
		lyon.setLongitude(4.84);
		lyon.setTime(System.currentTimeMillis());
		// The fix goes in through the location manager. DeviceGeocoder turns any coordinates into
		// Lyon, FR, so the city and country checked below come from the geocoder and not from the
		// numbers.
		shadowOf(locations).simulateLocation(lyon);

		// The city is waited for and the country is then read directly, so both must be written by
		// the time the city appears.
		waitFor(() -> "Lyon".equals(prefs().getString("city", null)));
		assertEquals("FR", prefs().getString("country_code", null));
		assertEquals("FR", UserInstance.getInstance().getCountryCode());
	}

	@Test
	public void keepAlivePingsTellTheServerTheUserIsAround() throws Exception
	{
		long me = Long.parseLong(signUp("kai_alive"));
		service = Robolectric.buildService(EllariaService.class).create();
		// Passes once the server's lastAlive value for this user is positive.
		waitFor(() -> (Long) standInUser(me, "lastAlive") > 0);
	}

	@Test
	public void keepAlivePingsComeLessOftenAsTheInstallAges() throws Exception
	{
		signUp("ivy_alive");
		// on the first day: a ping a minute
		pingsFrom(0, MINUTE);
		// after an hour: one an hour
		pingsFrom(System.currentTimeMillis() - 2 * HOUR, HOUR);
		// after a day: one a day
		pingsFrom(System.currentTimeMillis() - 2 * DAY, DAY);
	}

	/** Starts the service with that install date (0: none yet) and checks the gap to the second ping. */
	private void pingsFrom(long launched, long gap) throws Exception
	{
		// requests is cleared so that pings from a service started in an earlier call are not
		// counted.
		prefs().edit().putLong("isAliveLunchDate", launched).commit();
		requests.clear();
		service = Robolectric.buildService(EllariaService.class).create();
		waitFor(() -> requests.count("last_alive.php") == 1);
		// Moving the clock to one second short of the gap must bring no second ping, and the next
		// second must bring one. For HOUR, after 3,599,000 ms the count is still 1, and by
		// 3,600,000 ms it is 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(gap - 1000));
		settle();
		assertEquals(1, requests.count("last_alive.php"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		waitFor(() -> requests.count("last_alive.php") == 2);
		service.destroy();
		service = null;
	}

	@Test
	public void messagesAreFetchedAMinuteAfterTheStartThenEveryFiveHours() throws Exception
	{
		long other = other("olga_check");
		long me = Long.parseLong(signUp("max_check"));
		// an old install pings once a day, so the hours below pass quietly
		prefs().edit().putLong("isAliveLunchDate", System.currentTimeMillis() - 2 * DAY).commit();
		call("sendPrivateMessage.php", "me", "" + other, "targetUserId", "" + me, "client_msg_id", "1", "message", "are you there?");
		service = Robolectric.buildService(EllariaService.class).create();
		settle();
		// Nothing is fetched right after creation; the first check waits for the clock to move.
		assertEquals(0, requests.count("messaging/receiveMessages.php"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MINUTE));
		// A minute on, the fetch finds the message from other, and the broadcast names that
		// sender.
		Intent arrived = waitForBroadcast("in.ellaria.NEW_MESSAGES_ARRIVED");
		assertEquals(other, arrived.getLongExtra("userId", -1));

		// The same one-second bracket as in pingsFrom: there is still one fetch at five hours
		// minus a second, and a second fetch at five hours.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5 * HOUR - 1000));
		settle();
		assertEquals(1, requests.count("messaging/receiveMessages.php"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		waitFor(() -> requests.count("messaging/receiveMessages.php") == 2);
	}

	@Test
	public void aPushFetchesTheMessagesAndOpensTheFloatingWindow() throws Exception
	{
		long other = other("pia_push");
		long me = Long.parseLong(signUp("paul_push"));
		prefs().edit().putLong("isAliveLunchDate", System.currentTimeMillis() - 2 * DAY).commit();
		service = Robolectric.buildService(EllariaService.class).create();
		settle();
		// The message is on the server before the push arrives, so the fetch the push starts has
		// something to find.
		call("sendPrivateMessage.php", "me", "" + other, "targetUserId", "" + me, "client_msg_id", "1", "message", "quick question");

		// The sender id goes into the push as a string, while the broadcast and window intents are
		// read back with getLongExtra.
		Robolectric.buildIntentService(GcmIntentService.class, push(other, "pia_push", "quick question")).handleIntent();
		Intent arrived = waitForBroadcast("in.ellaria.NEW_MESSAGES_ARRIVED");
		assertEquals(other, arrived.getLongExtra("userId", -1));
		// nextService drains started-service intents until it finds a WindowFloatingService one;
		// any others it passes over are dropped.
		Intent window = nextService(WindowFloatingService.class);
		assertNotNull("no floating window", window);
		assertEquals(other, window.getLongExtra("userId", -1));
		assertEquals("quick question", window.getStringExtra("message"));
		assertEquals("pia_push", window.getStringExtra("userName"));

		// no window for the conversation that is open already
		prefs().edit().putLong("currentOpen", other).commit();
		// The first window's intent was consumed above, so a null here means this push started no
		// new window.
		Robolectric.buildIntentService(GcmIntentService.class, push(other, "pia_push", "again")).handleIntent();
		settle();
		assertNull(nextService(WindowFloatingService.class));
	}

	// ---- helpers

	/** The device's geocoder, which the host lacks: every place here is in Lyon. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder
	{
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
		{
			Address address = new Address(Locale.ENGLISH);
			address.setLatitude(latitude);
			address.setLongitude(longitude);
			address.setCountryCode("FR");
			address.setLocality("Lyon");
			return Collections.singletonList(address);
		}
	}

	private Intent push(long from, String name, String text)
	{
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("userId", String.valueOf(from));
		push.putExtra("userName", name);
		push.putExtra("message", text);
		push.putExtra("roomType", "1");
		return push;
	}

	private Intent nextService(Class<?> type)
	{
		Intent next;
		// Returns null once the queue is empty.
		while ((next = shadowOf(app).getNextStartedService()) != null)
			if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName()))
				return next;
		return null;
	}

	private Intent waitForBroadcast(String action) throws Exception
	{
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			// Walks a copy of the recorded broadcasts and keeps the last match, so when several
			// share the action, the newest in the list wins.
			for (Intent i : new ArrayList<>(shadowOf(app).getBroadcastIntents()))
				if (action.equals(i.getAction()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	/** Waits with the clock still: the pings and checks above are counted against it. */
	private static void waitFor(Callable<Boolean> done) throws Exception
	{
		// Runs up to 200 rounds of idle plus a 50 ms sleep, about ten seconds, then makes a final
		// check that fails with "timed out".
		for (int i = 0; i < 200 && !done.call(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue("timed out", done.call());
	}
}
