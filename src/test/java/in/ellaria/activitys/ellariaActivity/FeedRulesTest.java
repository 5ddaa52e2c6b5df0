package in.ellaria.activitys.ellariaActivity;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import in.ellaria.R;
import in.ellaria.activitys.LoginActivity;
import in.ellaria.activitys.ellariaActivity.feedAdapter.FeedFragmentAdapter;
import in.ellaria.activitys.ellariaActivity.fragments.MainFeedFragment;
import in.ellaria.database.DatabaseManager;
import in.ellaria.database.Status;
import in.ellaria.model.PrivateMessage;
import in.ellaria.model.UserThread;
import in.ellaria.network.volleyRequests.LoginRequests;
import in.ellaria.services.EllariaService;
import in.ellaria.utils.UserInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the public feed rests on: no repeated posts, and paging through what is stored. */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest
{
	private Application app;

	@Before
	public void startServer() throws Exception
	{
		StandIn.start();
		app = RuntimeEnvironment.getApplication();
		// each test is a fresh start of the app: no singleton kept from the one before
		Field db = DatabaseManager.class.getDeclaredField("instance");
		db.setAccessible(true);
		db.set(null, null);
		UserInstance.clearInstance();
		// the Facebook SDK asks Play services for the advertising id on each resume; there is none here
		shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		// a bind asked for while the application started, before the line above, answers with no binder
		try
		{
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
		}
		catch (NullPointerException | InterruptedException e)
		{
			// the Facebook SDK's connection takes no null binder; nothing of the app's
		}
	}

	@Test
	public void aPostRepeatedByServerIdOrTextIsShownOnce() throws Exception
	{
		signUp("vic_rules");
		FeedFragmentAdapter feed = feed(start());

		ArrayList<UserThread> stored = new ArrayList<>();
		stored.add(post(21, "the same words"));
		stored.add(post(22, "the same words "));
		stored.add(post(21, "another text"));
		stored.add(post(24, "a third text"));
		feed.updateDataSource(stored);

		// the header, then each post once
		assertEquals(3, feed.getItemCount());
		assertEquals("the same words", feed.userList.get(1).getLastMessage().getContent());
		assertEquals("a third text", feed.userList.get(2).getLastMessage().getContent());
	}

	// ---- helpers

	private static UserThread post(long serverId, String text)
	{
		PrivateMessage message = new PrivateMessage(serverId, 77L, 300L, "dana", 1, Status.IS_PUBLIC.flag, false, text,
				"2026-01-01 10:00:00", (int) serverId, 4, true, serverId + 500, 0, 0L, 1, "Dana");
		message.setIsIncomingMessage(true);
		return new UserThread(77L, "dana", 4, 0, "2026-01-01 10:00:00", false, 1, message, 0);
	}

	private static FeedFragmentAdapter feed(EllariaActivity main)
	{
		return ((MainFeedFragment) main.mSectionsPagerAdapter.getItem(0)).feedFragmentAdapter;
	}

	private String signUp(String name) throws Exception
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		new LoginRequests(login, login).signUp(name, name + "@mail.example", null, null, "secret1", "1", null);
		waitFor(() -> app.getSharedPreferences("Prefs", 0).getString("uid", null) != null);
		String uid = app.getSharedPreferences("Prefs", 0).getString("uid", null);
		assertNotNull(uid);
		return uid;
	}

	/** Starts the main screen the way MainActivity does; the host binds EllariaService. */
	private EllariaActivity start()
	{
		Intent bind = new Intent(app, EllariaService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, EllariaService.class),
				Robolectric.setupService(EllariaService.class).onBind(bind));
		EllariaActivity main = Robolectric.buildActivity(EllariaActivity.class, new Intent(app, EllariaActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// the first check for new messages runs 2 s after the resume
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return main;
	}

	private static long other(String username) throws Exception
	{
		String answer = call("credential/signup.php", "type", "1", "username", username, "key", username + "@mail.example", "code", "secret");
		return Long.parseLong(answer.replaceAll(".*\"user_id\":\"([0-9]+)\".*", "$1"));
	}

	private static String call(String path, String... params) throws Exception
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

	private static void waitFor(Callable<Boolean> done) throws Exception
	{
		// background work (the network, the database) runs in real time; its answers come to the main
		// looper, whose clock moves on too (the empty feed reloads every 300 ms)
		for (int i = 0; i < 300 && !done.call(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		assertTrue("timed out", done.call());
	}
}
