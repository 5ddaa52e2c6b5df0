/*
 * Stores three incoming messages from one peer (a text, a sticker and a photo row named veem plus
 * the tag) and one own text, then reloads the conversation from the local database. It checks
 * which bubble side each row takes and whether it counts as a sticker. The peer's messages are
 * posted to the server first. The signed-in user is then switched to the receiver, so
 * receiveMessagesFromServer fetches them, and load polls DB_LoadIUserMessages until all four rows
 * are present.
 */
package in.ellaria.model;

import android.os.Looper;

import in.ellaria.EllariaApplication;
import in.ellaria.database.DB_LoadIUserMessages;
import in.ellaria.database.DatabaseCallbacks;
import in.ellaria.database.Status;
import in.ellaria.utils.UserInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static in.ellaria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messages as the app stores and reloads them: received from the server stand-in, sent by the
 * user, then read back by DB_LoadIUserMessages as the chat screen does.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateMessageRulesTest
{
	@Test
	public void storedMessagesTakeTheirBubbleSideAndStickerRuleFromTheRow() throws Exception
	{
		EllariaApplication app = (EllariaApplication) RuntimeEnvironment.getApplication();
		handShakeDone();
		// Eight characters of a random UUID keep the user names and the photo name unique on each
		// run, so messages from earlier runs cannot be mistaken for these.
		String tag = UUID.randomUUID().toString().substring(0, 8);
		long me = other("me" + tag);
		long dana = other("dana" + tag);
		// In all three calls dana is the sender (me) and me is the target; the sticker and the
		// photo rows differ only in name and isSticker.
		call("sendPrivateMessage.php", "me", "" + dana, "targetUserId", "" + me, "message", "hello there", "client_msg_id", "1");
		call("insertPrivatePhoto.php", "me", "" + dana, "targetUserId", "" + me, "name", "_sticker_okay", "isSticker", "1");
		call("insertPrivatePhoto.php", "me", "" + dana, "targetUserId", "" + me, "name", "veem" + tag, "isSticker", "0");

		// The user is switched to me only after dana's messages are on the server; clearing
		// UserInstance before getInstance means the next instance is made after uid and nickName
		// are written.
		app.getSharedPreferences("Prefs", 0).edit().putString("uid", String.valueOf(me)).putString("nickName", "me" + tag).commit();
		UserInstance.clearInstance();
		UserInstance.getInstance(app);
		app.receiveMessagesFromServer();
		app.sendUserMessage("on my way", 1, true, 0, "dana" + tag, dana, false);

		final Map<String, PrivateMessage> rows = new HashMap<>();
		// Four rows are expected: three from dana and one sent by me. Because rows is keyed by
		// content, each message needs distinct text to be counted.
		waitFor(() -> load(app, dana, rows).size() == 4);

		PrivateMessage text = rows.get("hello there");
		PrivateMessage sticker = rows.get("_sticker_okay");
		PrivateMessage veem = rows.get("veem" + tag);
		PrivateMessage mine = rows.get("on my way");
		// incoming rows go in the peer's bubble, own rows in mine
		assertEquals(1, text.getVIEW_TYPE());
		assertEquals(1, sticker.getVIEW_TYPE());
		assertEquals(0, mine.getVIEW_TYPE());
		// the server sends stickers without the STICKER bit: the content tells them from veems
		assertEquals(0, sticker.getStatus() & Status.STICKER.flag);
		assertEquals(2, sticker.getType());
		assertTrue(sticker.isSticker());
		assertEquals(2, veem.getType());
		assertFalse(veem.isSticker());
		assertFalse(text.isSticker());
	}

	/**
	 * Fills rows with the latest stored conversation with peer, keyed by message content, and
	 * returns the same map so waitFor can check its size after each pass.
	 */
	private static Map<String, PrivateMessage> load(EllariaApplication app, long peer, final Map<String, PrivateMessage> rows)
	{
		// Cleared first, so each poll shows only what this load found and not rows left from an
		// earlier pass.
		rows.clear();
		// Runnable::run as the executor runs the load on the calling thread instead of a
		// background pool.
		new DB_LoadIUserMessages(app, false, new DatabaseCallbacks()
		{
			@Override
			public void loadMessagesDone(boolean isSuccess, ArrayList<PrivateMessage> privateMessages, int counter)
			{
				for (PrivateMessage m : privateMessages)
					rows.put(m.getContent(), m);
			}

			@Override
			public void addMessageToDBDone(boolean isSuccess, PrivateMessage privateMessage, boolean exists)
			{
			}

			@Override
			public void newMessagesArrived(boolean isSuccess, ArrayList<PrivateMessage> privateMessages)
			{
			}

			@Override
			public void messageSendResponse(boolean isSuccess, PrivateMessage privateMessage)
			{
			}
		}, 1).executeOnExecutor(Runnable::run, String.valueOf(peer), "15", "-1");
		// Lets whatever the task posted to the main looper run before rows is returned; if
		// loadMessagesDone has not run by then, the map stays empty and waitFor tries again.
		shadowOf(Looper.getMainLooper()).idle();
		return rows;
	}
}
