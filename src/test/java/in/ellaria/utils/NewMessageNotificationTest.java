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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A private message received from the server stand-in goes through the app's task queues
 * (receive, then the database) and, back on the main looper, raises the message notification
 * that opens its chat; with notifications turned off in Settings it raises none.
 */
@RunWith(RobolectricTestRunner.class)
public class NewMessageNotificationTest
{
	private static final String CMD = "https://api.example/deploy/2.7/cmd/";

	@Test
	public void privateMessageNotifiesWithItsChatUnlessSettingsTurnedNotificationsOff() throws Exception
	{
		standin.StandIn.start();
		EllariaApplication app = (EllariaApplication) RuntimeEnvironment.getApplication();
		// no Play services here: the Facebook SDK's advertising-id lookup must find no service
		shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String tag = UUID.randomUUID().toString().substring(0, 8);
		long me = signUp("me" + tag);
		long dana = signUp("dana" + tag);
		app.getSharedPreferences("Prefs", 0).edit().putString("uid", String.valueOf(me)).putString("nickName", "me" + tag).commit();
		UserInstance.clearInstance();
		UserInstance.getInstance(app);

		post("sendPrivateMessage.php", "me", dana, "targetUserId", me, "message", "are you up?", "client_msg_id", 1);
		app.receiveMessagesFromServer();
		waitForArrivals(app, 1);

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
		waitForArrivals(app, 2);

		assertNull(shadowOf(notifications).getNotification(119));
	}

	/**
	 * Until DB_AddMessagesFromServerToDB has announced count arrivals from its onPostExecute.
	 */
	private static void waitForArrivals(EllariaApplication app, int count) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 20000;
		while (arrivals(app) < count && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, arrivals(app));
	}

	private static int arrivals(EllariaApplication app)
	{
		int n = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			if ("in.ellaria.NEW_MESSAGES_ARRIVED".equals(intent.getAction()))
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
