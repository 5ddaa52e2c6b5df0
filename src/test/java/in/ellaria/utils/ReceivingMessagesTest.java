package in.ellaria.utils;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import in.ellaria.EllariaApplication;
import in.ellaria.R;
import in.ellaria.activitys.MainActivity;
import in.ellaria.activitys.SettingsActivity;
import in.ellaria.database.DatabaseCallbacks;
import in.ellaria.im.AsyncReceiveMessages;
import in.ellaria.model.PrivateMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messages from the server stand-in coming in through the app's task queues: the receive, then
 * the database, each handing its result back on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivingMessagesTest
{
	private static final String CMD = "https://api.example/deploy/2.7/cmd/";

	private EllariaApplication app;

	private String tag;

	private long me;

	private long dana;

	/**
	 * A private message raises the message notification that opens its chat; with notifications
	 * turned off in Settings it raises none.
	 */
	@Test
	public void privateMessageNotifiesWithItsChatUnlessSettingsTurnedNotificationsOff() throws Exception
	{
		signInWithAFriend();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		post("sendPrivateMessage.php", "me", dana, "targetUserId", me, "message", "are you up?", "client_msg_id", 1);
		app.receiveMessagesFromServer();
		waitForBroadcasts(app, "in.ellaria.NEW_MESSAGES_ARRIVED", 1);

		Notification notification = shadowOf(notifications).getNotification(119);
		assertEquals("are you up?", shadowOf(notification).getContentText().toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(dana, open.getLongExtra("fromUserId", -1));
		assertTrue(open.getStringExtra("myUsername").contains("dana" + tag));

		notifications.cancelAll();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.btn_notifications_settings).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.notifications_check_box)).setChecked(false);
		dialog.findViewById(R.id.notifications_save).performClick();

		post("sendPrivateMessage.php", "me", dana, "targetUserId", me, "message", "hello?", "client_msg_id", 2);
		app.receiveMessagesFromServer();
		waitForBroadcasts(app, "in.ellaria.NEW_MESSAGES_ARRIVED", 2);

		assertNull(shadowOf(notifications).getNotification(119));
	}

	/**
	 * The receive hands the messages to its callback on the main thread, not the worker's.
	 */
	@Test
	public void receivedMessagesComeBackOnTheMainThread() throws Exception
	{
		signInWithAFriend();
		post("sendPrivateMessage.php", "me", dana, "targetUserId", me, "message", "ping", "client_msg_id", 1);

		final List<String> got = new ArrayList<>();
		final Thread[] callbackThread = new Thread[1];
		AsyncReceiveMessages receive = new AsyncReceiveMessages();
		receive.dataBaseCallbacks = new DatabaseCallbacks()
		{
			@Override
			public void newMessagesArrived(boolean isSuccess, ArrayList<PrivateMessage> privateMessages)
			{
				callbackThread[0] = Thread.currentThread();
				for (PrivateMessage message : privateMessages)
					got.add(message.getContent());
			}

			@Override
			public void loadMessagesDone(boolean isSuccess, ArrayList<PrivateMessage> privateMessages, int counter)
			{
			}

			@Override
			public void addMessageToDBDone(boolean isSuccess, PrivateMessage privateMessage, boolean exists)
			{
			}

			@Override
			public void messageSendResponse(boolean isSuccess, PrivateMessage privateMessage)
			{
			}
		};
		receive.executeOnExecutor(AsyncTask.RECEIVE_MESSAGES_SERIAL_EXECUTOR, String.valueOf(me));

		long deadline = System.currentTimeMillis() + 20000;
		while (callbackThread[0] == null && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(50);
			idleMainLooper();
		}
		assertEquals(Looper.getMainLooper().getThread(), callbackThread[0]);
		assertEquals(Collections.singletonList("ping"), got);
	}

	/**
	 * Two new users on the server stand-in; the app signed in as the first ("me"), with the
	 * handshake done, as the receive needs its country.
	 */
	private void signInWithAFriend() throws Exception
	{
		standin.StandIn.start();
		app = (EllariaApplication) RuntimeEnvironment.getApplication();
		// no Play services here: later advertising-id lookups of the Facebook SDK find no service
		shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		tag = UUID.randomUUID().toString().substring(0, 8);
		me = signUp("me" + tag);
		dana = signUp("dana" + tag);
		app.getSharedPreferences("Prefs", 0).edit().putString("uid", String.valueOf(me)).putString("nickName", "me" + tag).commit();
		UserInstance.clearInstance();
		UserInstance.getInstance(app);

		// the handshake at app start ran before the stand-in did
		app.performHandShake();
		waitForBroadcasts(app, "in.ellaria.HAND_SHAKE_FINISHED", 1);
	}

	/**
	 * Until the app has sent count (or more) broadcasts of this action (from the onPostExecute of
	 * AsyncHandShake or DB_AddMessagesFromServerToDB).
	 */
	private static void waitForBroadcasts(EllariaApplication app, String action, int count) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 20000;
		while (broadcasts(app, action) < count && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(50);
			idleMainLooper();
		}
		assertTrue(broadcasts(app, action) >= count);
	}

	/**
	 * Runs what is due on the main looper. The Facebook SDK's advertising-id lookup started at app
	 * start, before the test could say there is no such service, gets a null binder from the host
	 * and throws from its callback: that one is skipped.
	 */
	private static void idleMainLooper()
	{
		try
		{
			shadowOf(Looper.getMainLooper()).idle();
		}
		catch (NullPointerException e)
		{
			for (StackTraceElement frame : e.getStackTrace())
			{
				if (frame.getClassName().startsWith("com.facebook.internal.AttributionIdentifiers"))
				{
					idleMainLooper();
					return;
				}
			}
			throw e;
		}
	}

	private static int broadcasts(EllariaApplication app, String action)
	{
		int n = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			if (action.equals(intent.getAction()))
				n++;
		}
		return n;
	}

	private static long signUp(String username) throws Exception
	{
		String body = post("credential/signup.php", "username", username, "key", username + "@mail.example", "code", "secret1", "type", 1);
		return Long.parseLong(new JSONObject(body).getJSONObject("data").getString("user_id"));
	}

	private static String post(String path, Object... params) throws Exception
	{
		FormEncodingBuilder form = new FormEncodingBuilder().add("version", "2.7").add("device", "and");
		for (int i = 0; i < params.length; i += 2)
			form.add(String.valueOf(params[i]), String.valueOf(params[i + 1]));
		return new OkHttpClient().newCall(new Request.Builder().url(CMD + path).post(form.build()).build()).execute().body().string();
	}
}
