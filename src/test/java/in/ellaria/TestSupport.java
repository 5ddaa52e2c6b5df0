package in.ellaria;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import in.ellaria.ab.ABTest;
import in.ellaria.activitys.LoginActivity;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.database.DatabaseManager;
import in.ellaria.model.HandShake;
import in.ellaria.network.VolleySingelton;
import in.ellaria.network.volleyRequests.LoginRequests;
import in.ellaria.services.EllariaService;
import in.ellaria.utils.UserInstance;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: calls to the server stand-in as an app sends them, its users, and waiting on the app. */
public final class TestSupport
{
	private TestSupport()
	{
	}

	/**
	 * What a new process of the app starts without: no singleton kept from the test before, nor its
	 * request queue. A request whose answer was still on its way when that test ended never finishes,
	 * and Volley holds every later request for the same address behind it.
	 */
	public static void freshStart() throws Exception
	{
		Field db = DatabaseManager.class.getDeclaredField("instance");
		db.setAccessible(true);
		db.set(null, null);
		UserInstance.clearInstance();
		Field volley = VolleySingelton.class.getDeclaredField("mInstance");
		volley.setAccessible(true);
		if (volley.get(null) != null)
			((VolleySingelton) volley.get(null)).getRequestQueue().stop();
		volley.set(null, null);
		Field ab = ABTest.class.getDeclaredField("instance");
		ab.setAccessible(true);
		ab.set(null, null);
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

	/** Signs up through LoginActivity and LoginRequests, as a new user does. */
	public static String signUpInApp(String name) throws Exception
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		new LoginRequests(login, login).signUp(name, name + "@mail.example", null, null, "secret1", "1", null);
		waitFor(() -> prefs().getString("uid", null) != null);
		return prefs().getString("uid", null);
	}

	public static SharedPreferences prefs()
	{
		Application app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences("Prefs", 0);
	}

	/** The host's part of a bind to EllariaService: the bind reaches the service's own binder. */
	public static void bindEllariaService()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, EllariaService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, EllariaService.class),
				Robolectric.setupService(EllariaService.class).onBind(bind));
	}

	/** Starts the main screen as MainActivity does, bound to its EllariaService; its first check for new messages runs 2 s after the resume. */
	public static ActivityController<EllariaActivity> startMainScreen() throws InterruptedException
	{
		bindEllariaService();
		ActivityController<EllariaActivity> controller = Robolectric.buildActivity(EllariaActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EllariaActivity.class)).setup();
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return controller;
	}

	/** The next activity of that kind the app started, past the others it started before it. */
	public static Intent nextStarted(Class<?> activity)
	{
		Intent next;
		do
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (next != null && (next.getComponent() == null || !activity.getName().equals(next.getComponent().getClassName())));
		assertNotNull("not started: " + activity.getName(), next);
		return next;
	}

	/**
	 * Waits for the handshake the app sends as it starts: receiving and uploading send the country
	 * and the S3 keys that come with it.
	 */
	public static void handShakeDone() throws Exception
	{
		waitFor(() -> HandShake.getInstance().getCountryIso() != null);
	}

	/** The row at that position of a list, scrolled to as a user would and laid out, or null. */
	public static View shownRow(RecyclerView list, int position)
	{
		list.scrollToPosition(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 1080, 20000);
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		return holder == null ? null : holder.itemView;
	}

	/** The text of a view in that row (shownRow), or "". */
	public static String shownText(RecyclerView list, int position, int id)
	{
		View row = shownRow(list, position);
		TextView view = row == null ? null : (TextView) row.findViewById(id);
		return view == null ? "" : view.getText().toString();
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

	/** The stand-in's state (see State), to be read under its lock. */
	public static Object standInState() throws Exception
	{
		Class<?> standIn = Class.forName("standin.StandIn", true, ClassLoader.getSystemClassLoader());
		return read(read(null, standIn, "running"), standIn, "state");
	}

	public static Object read(Object owner, Class<?> type, String name) throws Exception
	{
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** A new object of one of the stand-in's record classes (State.Msg, State.Post, ...), to fill with set. */
	public static Object newStandIn(String stateClass) throws Exception
	{
		Constructor<?> make = Class.forName("standin.State$" + stateClass, true, ClassLoader.getSystemClassLoader()).getDeclaredConstructor();
		make.setAccessible(true);
		return make.newInstance();
	}

	public static void set(Object owner, String name, Object value) throws Exception
	{
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}

	/** A provider of the device that this host lacks: it answers nothing but what a subclass gives. */
	public abstract static class DeviceProvider extends ContentProvider
	{
		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			return null;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	/**
	 * The requests the app sends while this log is the default CookieHandler, which its HTTP clients
	 * ask once a request.
	 */
	public static final class RequestLog extends CookieHandler
	{
		private final CookieHandler before = CookieHandler.getDefault();
		private final List<String> paths = Collections.synchronizedList(new ArrayList<String>());

		public RequestLog()
		{
			CookieHandler.setDefault(this);
		}

		@Override
		public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers)
		{
			paths.add(uri.getPath());
			return Collections.emptyMap();
		}

		@Override
		public void put(URI uri, Map<String, List<String>> headers)
		{
		}

		/** How many requests for that command of the server were sent. */
		public int count(String path)
		{
			int n = 0;
			synchronized (paths)
			{
				for (String p : paths)
					if (p.endsWith("/cmd/" + path))
						n++;
			}
			return n;
		}

		public void clear()
		{
			paths.clear();
		}

		/** Puts back the handler there was before. */
		public void close()
		{
			CookieHandler.setDefault(before);
		}
	}
}
