package in.ellaria.floating;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import in.ellaria.GcmIntentService;
import in.ellaria.R;
import in.ellaria.activitys.MainActivity;
import in.ellaria.activitys.SettingsActivity;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.activitys.privateMessage.PrivateMessageActivity;
import in.ellaria.floating.newService.WindowFloatingService;
import in.ellaria.floating.service.ServiceFloatingTap;
import in.ellaria.services.EllariaService;
import in.ellaria.utils.ActionHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static in.ellaria.TestSupport.bindEllariaService;
import static in.ellaria.TestSupport.call;
import static in.ellaria.TestSupport.newStandIn;
import static in.ellaria.TestSupport.nextStarted;
import static in.ellaria.TestSupport.other;
import static in.ellaria.TestSupport.prefs;
import static in.ellaria.TestSupport.recorded;
import static in.ellaria.TestSupport.set;
import static in.ellaria.TestSupport.standInState;
import static in.ellaria.TestSupport.signUp;
import static in.ellaria.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The floating windows as the app opens them, with its background service running: the message
 * window for a push, a game invite's window, the chat head for a blogger's card with its replies.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingJobsTest
{
	private static final String CARD = "{\"isBlogger\":true,\"text\":\"new post\",\"photo\":\"img.example/p.jpg\",\"auto_replies\":[{\"name\":\"_sticker_okay\",\"action\":1}]}";

	private Application app;
	private ServiceController<EllariaService> background;
	/** How many of the services the app started the test has looked at. */
	private int seen;

	@Before
	public void start() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		ShadowSettings.setCanDrawOverlays(true);
	}

	@After
	public void stop()
	{
		background.destroy();
	}

	@Test
	public void pushesInTheBackgroundOpenTheMessageWindow() throws Exception
	{
		long ann = other("ann_float"), bob = other("bob_float");
		signedIn("cy_float");

		// two messages arrive while the app is in the background
		ServiceController<WindowFloatingService> window = open(push(ann, "ann_float", "lunch?", 1));
		window.withIntent(push(bob, "bob_float", "call me", 1)).startCommand(0, 2);
		View root = shownWindow(window.get());
		assertEquals("ann_float", text(root, R.id.service_user_name));
		assertEquals("lunch?", text(root, R.id.service_message));
		assertEquals("1/2", text(root, R.id.service_message_counter));

		// next and previous
		root.findViewById(R.id.ivNext).performClick();
		assertEquals("bob_float", text(root, R.id.service_user_name));
		assertEquals("call me", text(root, R.id.service_message));
		assertEquals("2/2", text(root, R.id.service_message_counter));
		root.findViewById(R.id.ivPrev).performClick();
		root.findViewById(R.id.ivNext).performClick();

		// reply opens bob's chat through the start screen
		root.findViewById(R.id.btn_take_me).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(shadowOf(window.get()).isStoppedBySelf());
		assertTrue(shownWindows(window.get()).isEmpty());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		Intent home = shadowOf(main).getNextStartedActivity();
		assertEquals(EllariaActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(bob, home.getLongExtra("userId", -1));
		assertEquals("bob_float", home.getStringExtra("userName"));
		assertEquals(1, home.getIntExtra("roomType", -1));

		// close leads to the setting that turns the window off
		window = open(push(ann, "ann_float", "still there?", 1));
		shownWindow(window.get()).findViewById(R.id.service_close).performClick();
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		assertTrue(settings.getBooleanExtra("fromOuter", false));
		assertTrue(shownWindows(window.get()).isEmpty());

		// no window for the chat that is open
		openChat(ann, "ann_float");
		assertNull(push(ann, "ann_float", "are you here?", 1));
	}

	@Test
	public void theWindowKeepsOneEntryASenderAndRefreshesARoom() throws Exception
	{
		long ann = other("ann_rules"), gus = other("gus_rules");
		long me = signedIn("hal_rules");
		long room = Long.parseLong(call("chats/openChatRoom.php", "me", "" + me, "name", "Book club").replaceAll(".*\"room_id\":\"([0-9]+)\".*", "$1"));

		// a second message from the same user keeps the first
		ServiceController<WindowFloatingService> window = open(push(ann, "ann_rules", "hi", 1));
		window.withIntent(push(ann, "ann_rules", "hi again", 1)).startCommand(0, 2);
		View root = shownWindow(window.get());
		assertEquals("hi", text(root, R.id.service_message));
		assertEquals("1/1", text(root, R.id.service_message_counter));

		// a room's entry takes the room's newest message every 15 s
		window.withIntent(push(room, "Book club", "welcome", 2)).startCommand(0, 3);
		root.findViewById(R.id.ivNext).performClick();
		call("sendPrivateMessage.php", "me", "" + gus, "targetUserId", "" + room, "message", "chapter 3?");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		waitFor(() -> {
			Intent refreshed = next(WindowFloatingService.class);
			if (refreshed != null)
				window.withIntent(refreshed).startCommand(0, 4);
			return "chapter 3?".equals(text(root, R.id.service_message));
		});
		assertEquals("Book club", text(root, R.id.service_user_name));
		assertEquals("2/2", text(root, R.id.service_message_counter));
	}

	@Test
	public void aGameInviteOpensTheWindowWhosePlayStartsTheGameInTheChat() throws Exception
	{
		long gus = other("gus_game");
		long me = signedIn("ida_game");
		String session = call("games/startGame.php", "me", "" + gus, "userB", "" + me, "isManager", "1", "gameId", "7", "gameName", "Trivia")
				.replaceAll(".*\"session_id\":\"?([0-9]+).*", "$1");

		// the background service's check, a minute after it starts, finds the invite
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		ServiceController<WindowFloatingService> window = open(started(WindowFloatingService.class));
		View root = shownWindow(window.get());
		assertEquals("Lets play Trivia", text(root, R.id.service_message));
		assertEquals("Play", text(root, R.id.btn_take_me));

		root.findViewById(R.id.btn_take_me).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(gus, open.getLongExtra("fromUserId", -1));
		assertEquals(1, open.getIntExtra("roomType", -1));
		assertTrue(open.getBooleanExtra("startGame", false));

		// through the start and the main screen to gus's chat, which joins gus's game
		Robolectric.buildActivity(MainActivity.class, open).setup();
		bindEllariaService();
		Robolectric.buildActivity(EllariaActivity.class, nextStarted(EllariaActivity.class)).setup();
		Robolectric.buildActivity(PrivateMessageActivity.class, nextStarted(PrivateMessageActivity.class)).setup();
		waitFor(() -> recorded("game_start", me) != null);
		assertEquals(session, recorded("game_start", me).get("session_id"));
		assertEquals("Trivia", recorded("game_start", me).get("gameName"));
	}

	@Test
	public void aBloggerCardShowsTheChatHeadWhoseAutoReplyAnswersIt() throws Exception
	{
		long eva = other("eva_blog");
		long me = signedIn("fay_blog");
		cardFromServer(eva, me, CARD);
		push(eva, "eva_blog", "new post", 1);
		ServiceController<ServiceFloatingTap> head = open(started(ServiceFloatingTap.class));

		shown(head.get(), R.id.service_sticker_imageView).performClick();
		View replies = shown(head.get(), R.id.response_image1);
		assertEquals("new post", text(replies, R.id.response_textView));
		replies.findViewById(R.id.response_image1).performClick();
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + eva).contains("_sticker_okay"));
		waitFor(() -> shadowOf(head.get()).isStoppedBySelf());
	}

	@Test
	public void aBloggerCardWithoutAPhotoStillShowsTheChatHead() throws Exception
	{
		long eva = other("eva_plain");
		long me = signedIn("hal_plain");
		cardFromServer(eva, me, CARD.replace("\"photo\":\"img.example/p.jpg\",", ""));
		push(eva, "eva_plain", "new post", 1);
		ServiceController<ServiceFloatingTap> head = open(started(ServiceFloatingTap.class));

		shown(head.get(), R.id.service_sticker_imageView).performClick();
		assertEquals("new post", text(shown(head.get(), R.id.response_image1), R.id.response_textView));
	}

	@Test
	public void theChatHeadFollowsTheQuickResponseSettingCountsPushesAndClosesWithTheChat() throws Exception
	{
		long eva = other("eva_head");
		long me = signedIn("gil_head");

		// with quick response off a card opens nothing
		prefs().edit().putBoolean("quickResponse", false).commit();
		cardFromServer(eva, me, CARD);
		assertNull(push(eva, "eva_head", "new post", 1));
		waitFor(() -> {
			for (Intent sent : new ArrayList<>(shadowOf(app).getBroadcastIntents()))
				if ("in.ellaria.NEW_MESSAGES_ARRIVED".equals(sent.getAction()))
					return true;
			return false;
		});
		assertNull(next(ServiceFloatingTap.class));

		// with it on, the head shows and counts eva's next push
		prefs().edit().putBoolean("quickResponse", true).commit();
		cardFromServer(eva, me, CARD);
		push(eva, "eva_head", "new post", 1);
		ServiceController<ServiceFloatingTap> head = open(started(ServiceFloatingTap.class));
		push(eva, "eva_head", "x", 1);
		assertEquals("2", text(shown(head.get(), R.id.service_sticker_imageView), R.id.service_message_counter));

		// opening eva's chat closes the head
		openChat(eva, "eva_head");
		assertTrue(shadowOf(head.get()).isStoppedBySelf());
	}

	// ---- helpers

	/**
	 * A message push as the system delivers it: a broadcast to the app's push receiver, which hands
	 * it to GcmIntentService, whose broadcasts the background service answers. Gives the message
	 * window the app starts for it, if any.
	 */
	private Intent push(long from, String name, String text, int roomType) throws Exception
	{
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		push.putExtra("userId", String.valueOf(from)).putExtra("userName", name).putExtra("message", text).putExtra("roomType", String.valueOf(roomType));
		int before = shadowOf(app).getAllStartedServices().size();
		app.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		Intent handed = null;
		for (Intent started : shadowOf(app).getAllStartedServices().subList(before, shadowOf(app).getAllStartedServices().size()))
			if (push.getAction().equals(started.getAction()))
				handed = started;
		assertNotNull("the push reached no receiver", handed);
		ResolveInfo service = app.getPackageManager().resolveService(handed, 0);
		assertEquals(GcmIntentService.class.getName(), service.serviceInfo.name);
		Robolectric.buildIntentService(GcmIntentService.class, handed).handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		return next(WindowFloatingService.class);
	}

	/** A blogger's card as the server holds it for a user: a type-3 message whose JSON says isBlogger (no request of the app makes one). */
	private static void cardFromServer(long from, long to, String json) throws Exception
	{
		Object state = standInState();
		Object card = newStandIn("Msg");
		for (String field : new String[] {"source", "original"})
			set(card, field, from);
		for (String field : new String[] {"target", "recipient"})
			set(card, field, to);
		set(card, "type", 3);
		set(card, "content", json);
		java.lang.reflect.Method deliver = state.getClass().getDeclaredMethod("deliver", card.getClass());
		deliver.setAccessible(true);
		synchronized (state)
		{
			deliver.invoke(state, card);
		}
	}

	/** The next service of that kind the app started since the last look, or null. */
	private Intent next(Class<? extends Service> type)
	{
		List<Intent> started = shadowOf(app).getAllStartedServices();
		while (seen < started.size())
		{
			Intent intent = started.get(seen++);
			if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName()))
				return intent;
		}
		return null;
	}

	/** Waits for the app to start a service of that kind (after its requests answer). */
	private Intent started(Class<? extends Service> type) throws Exception
	{
		Intent[] found = new Intent[1];
		waitFor(() -> found[0] != null || (found[0] = next(type)) != null);
		return found[0];
	}

	/** The host's part in a start the app asked for: the service, created and given the app's intent. */
	private static <T extends Service> ServiceController<T> open(Intent intent) throws Exception
	{
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	/** Opens the private chat with that user, as the app's screens do. */
	private static void openChat(long user, String name)
	{
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		ActionHelper.openPrivateChat(from, name, user, -1, 1);
		Robolectric.buildActivity(PrivateMessageActivity.class, shadowOf(from).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A signed-in user with the app in the background: the background service its main screen starts is running. */
	private long signedIn(String name) throws Exception
	{
		long id = Long.parseLong(signUp(name));
		background = Robolectric.buildService(EllariaService.class).create();
		return id;
	}

	/** The one window on screen holding that view. */
	private static View shown(Service service, int id)
	{
		List<View> shown = windowsWith(service, id);
		assertEquals(1, shown.size());
		return shown.get(0);
	}

	/** The message windows on screen (not the activities' windows). */
	private static List<View> shownWindows(Service service)
	{
		return windowsWith(service, R.id.service_message);
	}

	private static View shownWindow(Service service)
	{
		return shown(service, R.id.service_message);
	}

	private static List<View> windowsWith(Service service, int id)
	{
		WindowManager windows = (WindowManager) service.getSystemService(Application.WINDOW_SERVICE);
		List<View> shown = new ArrayList<>();
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews())
			if (view.findViewById(id) != null)
				shown.add(view);
		return shown;
	}

	private static String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
