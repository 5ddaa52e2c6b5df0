/*
 * Robolectric tests that sign in user 5 through shared preferences and then check the chat screen
 * against its local database. The first test writes a batch of peer messages on the serial
 * database executor, opens the chat through the app's own helper, and reads the adapter's list as
 * the history window widens and sends fail or succeed. The second writes one room message twice
 * and counts the rows it leaves. The third broadcasts another chat's message and checks which
 * service start follows. Database work runs off the main thread, so each test polls with waitFor
 * before asserting.
 */
package in.ellaria.activitys.privateMessage;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import in.ellaria.R;
import in.ellaria.database.DB_AddMessagesFromServerToDB;
import in.ellaria.database.DatabaseManager;
import in.ellaria.database.Status;
import in.ellaria.floating.newService.WindowFloatingService;
import in.ellaria.model.PrivateMessage;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static in.ellaria.TestSupport.idle;
import static in.ellaria.activitys.privateMessage.ChatJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the chat jobs rest on: view types and status bits, the history window, delivery, the live receiver. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest
{
	private Application app;

	@Before
	public void signIn()
	{
		app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so uid "5" is already stored when UserInstance is rebuilt
		// two lines down.
		app.getSharedPreferences("Prefs", 0).edit().putString("uid", "5").putString("nickName", "me").commit();
		// Clearing first makes getInstance rebuild the signed-in user from the preferences just
		// written, not keep one from an earlier test.
		UserInstance.clearInstance();
		UserInstance.getInstance(app);
	}

	@Test
	public void theHistoryIsTheNewestWindowOldestFirstWithDateRowsAndEachSendAnswerFindsItsOwnRow() throws Exception
	{
		// seventeen messages from the peer, two minutes apart
		ArrayList<PrivateMessage> batch = new ArrayList<>();
		// Ids 1001 to 1017 from peer 70 to user 5, at minutes 10+2*i: i=1 gives 10:12:00 and i=17
		// gives 10:44:00. Each gap of two minutes is over a minute, so every message gets its own
		// date row.
		for (int i = 1; i <= 17; i++)
			batch.add(new PrivateMessage(1000L + i, 70L, 5L, "gwen", 1, 0, false, "m" + i, "2026-01-01 10:" + (10 + 2 * i) + ":00", -1L, 70L, "gwen", "Gwen", 1));
		// The write runs off the main thread, so the next line polls until all 17 rows are stored.
		new DB_AddMessagesFromServerToDB(app, batch, true).executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR);
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE SOURCE_ID=70") == 17);

		ActivityController<PrivateMessageActivity> controller = openChat(70L, "gwen");
		PrivateMessageAdapter adapter = fragment(controller.get()).getMessagesAdapter();
		// A window of 15 out of 17 rows keeps m3 through m17 and drops m1 and m2.
		waitFor(() -> adapter.getMessagesCounter() == 15);
		// the newest 15, oldest first, a date row before the first and before each row sent more
		// than a minute after the one before it
		assertEquals(Arrays.asList("date", "m3", "date", "m4"), shown(adapter).subList(0, 4));
		assertEquals("m17", last(adapter).getContent());
		// Source 70 is the peer, not user 5, so the row is incoming.
		assertEquals(PrivateMessageAdapter.TYPE_INCOMING_MESSAGE, last(adapter).getVIEW_TYPE());

		// tapping "load history" widens the window by 20
		controller.get().findViewById(R.id.chat_load_history).performClick();
		// Widening by 20 covers all 17 rows, so m1 and m2 now lead the list.
		waitFor(() -> adapter.getMessagesCounter() == 17);
		assertEquals(Arrays.asList("date", "m1", "date", "m2"), shown(adapter).subList(0, 4));

		// an own row still being sent, then a new text whose send fails (this user is unknown to the
		// server): every own row has server id 1, and the answer marks only its own row
		adapter.addMessageToTable(new PrivateMessage(1L, 5L, 70L, "me", 1, Status.SENDING.flag, false, "pending", "2026-01-01 11:00:00", -1), false);
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE CONTENT='pending'") == 1);
		// Pulls the newly stored row into the list so it becomes the last one shown.
		adapter.loadNewMessage(false);
		waitFor(() -> "pending".equals(last(adapter).getContent()));
		assertEquals(PrivateMessageAdapter.TYPE_OUTGOING_MESSAGE, last(adapter).getVIEW_TYPE());
		fragment(controller.get()).sendUserMessage("lost");
		// Waits until the failed answer has cleared the sending flag on "lost", then checks that
		// it is not marked sent.
		waitFor(() -> "lost".equals(last(adapter).getContent()) && !Status.isOnSendingProcess(last(adapter).getStatus()));
		assertFalse(Status.isMessageSent(last(adapter).getStatus()));
		// "pending" shares server id 1 with "lost" but keeps its sending flag, so the failure
		// reached only the row it belonged to.
		PrivateMessage pending = adapter.getImArrayList().get(adapter.getItemCount() - 2);
		assertEquals("pending", pending.getContent());
		assertTrue(Status.isOnSendingProcess(pending.getStatus()));
		// a later answer for "lost" carries its row as read before a reload: a copy, not the row shown
		PrivateMessage answer = new PrivateMessage(last(adapter));
		answer.setStatus(Status.SENT.flag);
		adapter.messageSendResponse(true, answer);
		assertTrue(Status.isMessageSent(last(adapter).getStatus()));
		assertFalse(Status.isMessageSent(pending.getStatus()));
	}

	@Test
	public void aRoomMessageDeliveredTwiceIsStoredOnce() throws Exception
	{
		// a room's message: from the room (source), written by a member (original user)
		PrivateMessage fromRoom = new PrivateMessage(41L, 900L, 5L, "the_room", 1, 0, false, "hi all", "2026-01-01 10:00:00", -1L, 77L, "member", "Member", 2);
		ArrayList<PrivateMessage> batch = new ArrayList<>(Arrays.asList(fromRoom));
		new DB_AddMessagesFromServerToDB(app, batch, true).executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR);
		new DB_AddMessagesFromServerToDB(app, batch, true).executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR);
		// This only proves the first write landed. The sleep and idle give the second write time
		// to finish before the counts.
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE CONTENT='hi all'") >= 1);
		Thread.sleep(500);
		idle();
		// One row stored under the member's id as incoming, not two.
		assertEquals(1, count("SELECT * FROM IM_TABLE WHERE CONTENT='hi all' AND SOURCE_ID=77 AND INCOMING_MESSAGE=1"));
		// Exactly one thread row exists for the room.
		assertEquals(1, count("SELECT * FROM THREADS2 WHERE SOURCE_ID=900 AND TYPE=2"));
	}

	@Test
	public void anotherChatsMessagePopsUpWhileThisChatIsOpenAlsoAfterPauseAndResume() throws Exception
	{
		ActivityController<PrivateMessageActivity> controller = openChat(71L, "hana");
		// Pausing and resuming before the broadcast checks that the live receiver still works
		// afterwards and answers only once.
		controller.pause().resume();
		idle();

		Intent outer = new Intent("in.ellaria.OUTER_OPEN").putExtra("outerSenderId", 72L).putExtra("outerUserName", "ivan")
				.putExtra("outerMessage", "ping").putExtra("outerRoomType", 1);
		app.sendBroadcast(outer);
		idle();
		// The broadcast for sender 72, who is not the open chat's peer, starts the floating window
		// service for that sender.
		Intent window = shadowOf(app).getNextStartedService();
		assertEquals(WindowFloatingService.class.getName(), window.getComponent().getClassName());
		assertEquals(72L, window.getLongExtra("userId", -1));
		// delivered once
		assertNull(shadowOf(app).getNextStartedService());

		// the open chat's own sender pops nothing up
		app.sendBroadcast(outer.putExtra("outerSenderId", 71L));
		idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	// ---- helpers

	private ActivityController<PrivateMessageActivity> openChat(long peer, String name) throws Exception
	{
		// A plain activity launches the chat, so the intent comes from ActionHelper exactly as the
		// app builds it.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		ActionHelper.openPrivateChat(from, name, peer, -1, 1);
		ActivityController<PrivateMessageActivity> controller = Robolectric.buildActivity(PrivateMessageActivity.class, shadowOf(from).getNextStartedActivity()).setup();
		// Runs work that the activity's setup posted to the main looper before callers read its
		// views.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static PrivateMessageFragment fragment(PrivateMessageActivity chat)
	{
		return (PrivateMessageFragment) chat.getSupportFragmentManager().findFragmentById(R.id.fragments_container);
	}

	private static List<String> shown(PrivateMessageAdapter adapter)
	{
		List<String> shown = new ArrayList<>();
		for (PrivateMessage m : adapter.getImArrayList())
			shown.add(m.getVIEW_TYPE() == PrivateMessageAdapter.TYPE_DATE ? "date" : m.getContent());
		return shown;
	}

	private static PrivateMessage last(PrivateMessageAdapter adapter)
	{
		// An empty list yields an empty PrivateMessage, so waitFor conditions that read getContent
		// or getStatus do not throw before the first rows load.
		return adapter.getImArrayList().isEmpty() ? new PrivateMessage(0) : adapter.getImArrayList().get(adapter.getImArrayList().size() - 1);
	}

	private int count(String sql)
	{
		// Returns the number of rows the query matches. The cursor is closed on return.
		try (Cursor c = DatabaseManager.getInstance(app).getReadableDatabase().rawQuery(sql, null))
		{
			return c.getCount();
		}
	}
}
