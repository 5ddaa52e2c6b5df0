package in.ellaria.utils;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;

import in.ellaria.EllariaApplication;
import in.ellaria.GcmIntentService;
import in.ellaria.R;
import in.ellaria.activitys.MainActivity;
import in.ellaria.activitys.SettingsActivity;
import in.ellaria.database.DatabaseCallbacks;
import in.ellaria.database.DatabaseManager;
import in.ellaria.im.AsyncReceiveMessages;
import in.ellaria.model.PrivateMessage;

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

import static in.ellaria.TestSupport.*;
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
		call("sendPrivateMessage.php", "me", "" + dana, "targetUserId", "" + me, "message", "are you up?", "client_msg_id", "1");
		app.receiveMessagesFromServer();
		waitFor(() -> broadcasts(app, "in.ellaria.NEW_MESSAGES_ARRIVED") >= 1);

		Notification notification = shadowOf(notifications).getNotification(GcmIntentService.MESSAGES_NOTIFICATION_ID);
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

		call("sendPrivateMessage.php", "me", "" + dana, "targetUserId", "" + me, "message", "hello?", "client_msg_id", "2");
		app.receiveMessagesFromServer();
		waitFor(() -> broadcasts(app, "in.ellaria.NEW_MESSAGES_ARRIVED") >= 2);

		assertNull(shadowOf(notifications).getNotification(GcmIntentService.MESSAGES_NOTIFICATION_ID));
	}

	/**
	 * The receive hands the messages to its callback on the main thread, not the worker's.
	 */
	@Test
	public void receivedMessagesComeBackOnTheMainThread() throws Exception
	{
		signInWithAFriend();
		call("sendPrivateMessage.php", "me", "" + dana, "targetUserId", "" + me, "message", "ping", "client_msg_id", "1");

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

		waitFor(() -> callbackThread[0] != null);
		assertEquals(Looper.getMainLooper().getThread(), callbackThread[0]);
		assertEquals(Collections.singletonList("ping"), got);
	}

	/**
	 * A sender's name with a quote in it is stored in the chat list as it is spelt.
	 */
	@Test
	public void aSendersNameIsStoredAsItIsSpelt() throws Exception
	{
		signInWithAFriend();
		long neil = other("neil" + tag);
		call("editProfile.php", "userId", "" + neil, "name", "O'Neil");
		call("sendPrivateMessage.php", "me", "" + neil, "targetUserId", "" + me, "message", "hi", "client_msg_id", "1");
		app.receiveMessagesFromServer();
		waitFor(() -> broadcasts(app, "in.ellaria.NEW_MESSAGES_ARRIVED") >= 1);

		try (Cursor c = DatabaseManager.getInstance(app).getReadableDatabase().rawQuery("SELECT USER_NAME FROM THREADS2 WHERE SOURCE_ID=" + neil, null))
		{
			assertTrue(c.moveToFirst());
			assertEquals("O'Neil", c.getString(0));
		}
	}

	/**
	 * Two new users on the server stand-in; the app signed in as the first ("me"), with the
	 * handshake done, as the receive needs its country.
	 */
	private void signInWithAFriend() throws Exception
	{
		app = (EllariaApplication) RuntimeEnvironment.getApplication();
		tag = UUID.randomUUID().toString().substring(0, 8);
		me = Long.parseLong(signUp("me" + tag));
		dana = other("dana" + tag);
		// the receive sends the country that the handshake at the app's start gives
		waitFor(() -> broadcasts(app, "in.ellaria.HAND_SHAKE_FINISHED") >= 1);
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
}
