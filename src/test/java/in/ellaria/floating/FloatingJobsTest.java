package in.ellaria.floating;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.gcm.GcmReceiver;

import in.ellaria.GcmIntentService;
import in.ellaria.R;
import in.ellaria.activitys.MainActivity;
import in.ellaria.activitys.SettingsActivity;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.activitys.privateMessage.PrivateMessageActivity;
import in.ellaria.database.DatabaseManager;
import in.ellaria.floating.newService.WindowFloatingService;
import in.ellaria.floating.service.ServiceFloatingTap;
import in.ellaria.services.EllariaService;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.UserInstance;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.StandIn;

import static in.ellaria.activitys.privateMessage.ChatJobsTest.call;
import static in.ellaria.activitys.privateMessage.ChatJobsTest.other;
import static in.ellaria.activitys.privateMessage.ChatJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The floating windows: the message window a push opens, the chat head with its quick replies. */
@RunWith(RobolectricTestRunner.class)
public class FloatingJobsTest
{
	private Application app;
	private ServiceController<EllariaService> background;

	@Before
	public void start()
	{
		StandIn.start();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		try
		{
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
		}
		catch (NullPointerException | InterruptedException e)
		{
			// the Facebook SDK's connection takes no null binder; nothing of the app's
		}
		ShadowSettings.setCanDrawOverlays(true);
	}

	@After
	public void stop()
	{
		if (background != null)
			background.destroy();
	}

	@Test
	public void pushesInTheBackgroundOpenTheMessageWindow() throws Exception
	{
		long ann = other("ann_float"), bob = other("bob_float");
		signedIn("cy_float");
		background = Robolectric.buildService(EllariaService.class).create();

		// two messages arrive while the app is in the background
		Intent first = push(ann, "ann_float", "lunch?");
		ServiceController<WindowFloatingService> window = Robolectric.buildService(WindowFloatingService.class, first).create().startCommand(0, 1);
		window.withIntent(push(bob, "bob_float", "call me")).startCommand(0, 2);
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
		window = Robolectric.buildService(WindowFloatingService.class, push(ann, "ann_float", "still there?")).create().startCommand(0, 1);
		shownWindow(window.get()).findViewById(R.id.service_close).performClick();
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		assertTrue(settings.getBooleanExtra("fromOuter", false));
		assertTrue(shownWindows(window.get()).isEmpty());

		// no window for the chat that is open
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		ActionHelper.openPrivateChat(from, "ann_float", ann, -1, 1);
		Robolectric.buildActivity(PrivateMessageActivity.class, shadowOf(from).getNextStartedActivity()).setup();
		pushOnly(ann, "ann_float", "are you here?");
		assertNull(nextWindow());
	}


	@Test
	public void aReceivedStickerShowsTheChatHeadWhoseQuickReplyAnswersIt() throws Exception
	{
		long ann = other("ann_head");
		signedIn("dan_head");

		// the head for ann's sticker, stored with the message id the server gave it
		Intent sticker = head(ann, "ann_head", "_sticker_Cat3").putExtra("msgServerID", 501L).putExtra("addToDB", true);
		ServiceController<ServiceFloatingTap> head = Robolectric.buildService(ServiceFloatingTap.class, sticker).create().startCommand(0, 1);
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE SERVER_MESSAGE_ID=501 AND SOURCE_ID=" + ann + " AND INCOMING_MESSAGE=1") == 1);
		// ann's next push counts on the head
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("userId", "" + ann).putExtra("userName", "ann_head").putExtra("message", "x");
		Robolectric.buildIntentService(GcmIntentService.class, push).handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		View headView = shown(head.get(), R.id.service_sticker_imageView);
		assertEquals("2", text(headView, R.id.service_message_counter));

		// a tap opens the quick replies for that sticker, playing its sound; the first answers ann
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		headView.performClick();
		View replies = shown(head.get(), R.id.response_image1);
		waitFor(() -> "_sticker_Cat8".equals(replies.findViewById(R.id.response_image1).getTag()));
		replies.findViewById(R.id.response_image1).performClick();
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + ann).contains("_sticker_Cat8"));

		// opening ann's chat closes the head
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		ActionHelper.openPrivateChat(from, "ann_head", ann, -1, 1);
		Robolectric.buildActivity(PrivateMessageActivity.class, shadowOf(from).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(head.get()).isStoppedBySelf());
	}

	@Test
	public void aBloggerCardShowsTheChatHeadWhoseAutoReplyAnswersIt() throws Exception
	{
		long eva = other("eva_blog");
		signedIn("fay_blog");
		String card = "{\"isBlogger\":true,\"text\":\"new post\",\"photo\":\"img.example/p.jpg\",\"auto_replies\":[{\"name\":\"_sticker_okay\",\"action\":1}]}";
		Intent intent = head(eva, "eva_blog", card).putExtra("isBlogger", true).putExtra("msgServerID", 77L);
		ServiceController<ServiceFloatingTap> head = Robolectric.buildService(ServiceFloatingTap.class, intent).create().startCommand(0, 1);
		// a phone on silent plays nothing when the card opens
		((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);

		shown(head.get(), R.id.service_sticker_imageView).performClick();
		View replies = shown(head.get(), R.id.response_image1);
		assertEquals("new post", text(replies, R.id.response_textView));
		replies.findViewById(R.id.response_image1).performClick();
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + eva).contains("_sticker_okay"));
	}


	@Test
	public void theWindowKeepsOneEntryASenderRefreshesARoomAndStartsAGame() throws Exception
	{
		long ann = other("ann_rules"), gus = other("gus_rules");
		long me = signedIn("hal_rules");
		String room = call("chats/openChatRoom.php", "me", "" + me, "name", "Book club").replaceAll(".*\"room_id\":\"([0-9]+)\".*", "$1");

		// a second message from the same user keeps the first
		ServiceController<WindowFloatingService> window = Robolectric.buildService(WindowFloatingService.class, window(ann, "ann_rules", "hi", 1)).create().startCommand(0, 1);
		window.withIntent(window(ann, "ann_rules", "hi again", 1)).startCommand(0, 2);
		View root = shownWindow(window.get());
		assertEquals("hi", text(root, R.id.service_message));
		assertEquals("1/1", text(root, R.id.service_message_counter));

		// a room's entry takes the room's newest message every 15 s
		window.withIntent(window(Long.parseLong(room), "Book club", "welcome", 2)).startCommand(0, 3);
		root.findViewById(R.id.ivNext).performClick();
		call("sendPrivateMessage.php", "me", "" + gus, "targetUserId", room, "message", "chapter 3?");
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(15));
		waitFor(() -> {
			Intent refreshed = nextWindow();
			if (refreshed != null)
				window.withIntent(refreshed).startCommand(0, 4);
			return "chapter 3?".equals(text(root, R.id.service_message));
		});
		assertEquals("Book club", text(root, R.id.service_user_name));

		// a game invite's button starts the game in the inviter's chat
		window.withIntent(window(gus, "gus_rules", "Lets play Trivia", 4)).startCommand(0, 5);
		assertEquals("1/3", text(root, R.id.service_message_counter));
		root.findViewById(R.id.ivNext).performClick();
		root.findViewById(R.id.ivNext).performClick();
		assertEquals("Play", text(root, R.id.btn_take_me));
		root.findViewById(R.id.btn_take_me).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(gus, open.getLongExtra("fromUserId", -1));
		assertEquals(1, open.getIntExtra("roomType", -1));
		assertTrue(open.getBooleanExtra("startGame", false));
	}

	// ---- helpers

	/** The start of the message window, as its starters give it. */
	private static Intent window(long from, String name, String message, int roomType)
	{
		return new Intent().putExtra("userId", from).putExtra("userName", name).putExtra("message", message).putExtra("roomType", roomType);
	}

	/** The start of the chat head for a message from that user, as the background service gives it. */
	private static Intent head(long from, String name, String content)
	{
		return new Intent().putExtra("fromUserId", from).putExtra("myUsername", name).putExtra("content", content);
	}

	/** The one window on screen holding that view. */
	private static View shown(Service service, int id)
	{
		WindowManager windows = (WindowManager) service.getSystemService(Application.WINDOW_SERVICE);
		List<View> shown = new ArrayList<>();
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews())
			if (view.findViewById(id) != null)
				shown.add(view);
		assertEquals(1, shown.size());
		return shown.get(0);
	}

	private int count(String sql)
	{
		try (android.database.Cursor c = DatabaseManager.getInstance(app).getReadableDatabase().rawQuery(sql, null))
		{
			return c.getCount();
		}
	}

	/**
	 * A message push as it reaches the phone: the receiver hands it to GcmIntentService, whose
	 * OUTER_OPEN the background service answers. Returns the window it starts.
	 */
	private Intent push(long from, String name, String text) throws Exception
	{
		pushOnly(from, name, text);
		Intent window = nextWindow();
		assertEquals(from, window.getLongExtra("userId", -1));
		return window;
	}

	private void pushOnly(long from, String name, String text) throws Exception
	{
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("userId", String.valueOf(from));
		push.putExtra("userName", name);
		push.putExtra("message", text);
		push.putExtra("roomType", "1");
		new GcmReceiver().onReceive(app, push);
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null)
			if (push.getAction().equals(started.getAction()))
				break;
		Robolectric.buildIntentService(GcmIntentService.class, started).handleIntent();
		for (int i = 0; i < 10; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
		}
	}

	private Intent nextWindow()
	{
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null)
			if (started.getComponent() != null && WindowFloatingService.class.getName().equals(started.getComponent().getClassName()))
				return started;
		return null;
	}

	/** A user made by the stand-in's sign-up, stored as signed in the way LoginActivity stores one. */
	private long signedIn(String name) throws Exception
	{
		long id = other(name);
		prefs().edit().putString("uid", String.valueOf(id)).putString("username", name).putString("email", name + "@mail.example").putString("type", "1").commit();
		UserInstance.clearInstance();
		return id;
	}

	private SharedPreferences prefs()
	{
		return app.getSharedPreferences("Prefs", 0);
	}

	/** The message windows on screen (not the activities' windows). */
	private static List<View> shownWindows(Service service)
	{
		WindowManager windows = (WindowManager) service.getSystemService(Application.WINDOW_SERVICE);
		List<View> shown = new ArrayList<>();
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews())
			if (view.findViewById(R.id.service_message) != null)
				shown.add(view);
		return shown;
	}

	private static View shownWindow(Service service)
	{
		List<View> views = shownWindows(service);
		assertEquals(1, views.size());
		return views.get(0);
	}

	private static String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
