/*
 * Feeds GcmIntentService two push intents through handleIntent and checks what each one causes. A
 * "message" push broadcasts a request to load that sender's messages and an outer-open broadcast
 * with sender and text, and sets new_message_notification in "Prefs". An "activity" push posts a
 * notification and sets activity_notification, and cancelNotification removes that notification
 * again.
 */
package in.ellaria;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest
{
	@Test
	public void messagePushAsksForTheMessagesAndActivityPushNotifies()
	{
		Application app = RuntimeEnvironment.getApplication();

		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("type", "message");
		// The id goes in as the string "77", but both broadcasts must carry it as the long 77.
		push.putExtra("userId", "77");
		push.putExtra("userName", "dana");
		push.putExtra("message", "hey");
		push.putExtra("roomType", "1");
		// handleIntent runs the service's work on the test thread, so its effects can be checked
		// right after without waiting.
		Robolectric.buildIntentService(GcmIntentService.class, push).handleIntent();

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent load = find(sent, ApplicationProperties.BROADCAST_LOAD_MESSAGES_FROM_SERVER);
		assertEquals(77L, load.getLongExtra("userId", -1));
		Intent outer = find(sent, ApplicationProperties.BROADCAST_OUTER_OPEN);
		assertEquals(77L, outer.getLongExtra("outerSenderId", -1));
		assertEquals("hey", outer.getStringExtra("outerMessage"));
		assertTrue(app.getSharedPreferences("Prefs", 0).getBoolean("new_message_notification", false));

		Intent activityPush = new Intent("com.google.android.c2dm.intent.RECEIVE");
		activityPush.putExtra("type", "activity");
		activityPush.putExtra("message", "dana liked your post");
		Robolectric.buildIntentService(GcmIntentService.class, activityPush).handleIntent();

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// After both pushes the manager holds exactly one notification.
		assertEquals(1, shadowOf(notifications).size());
		assertTrue(app.getSharedPreferences("Prefs", 0).getBoolean("activity_notification", false));
		GcmIntentService.cancelNotification(app, GcmIntentService.ACTIVITY_NOTIFICATION_ID);
		assertEquals(0, shadowOf(notifications).size());
	}

	/**
	 * Returns the first broadcast with that action. A missing one fails with its action named, not
	 * with a later null pointer.
	 */
	private static Intent find(List<Intent> intents, String action)
	{
		for (Intent intent : intents)
		{
			if (action.equals(intent.getAction()))
				return intent;
		}
		throw new AssertionError("no broadcast " + action);
	}
}
