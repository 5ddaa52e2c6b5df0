package in.ellaria.model;

import android.os.Looper;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import in.ellaria.EllariaApplication;
import in.ellaria.database.DB_LoadIUserMessages;
import in.ellaria.database.DatabaseCallbacks;
import in.ellaria.database.Status;
import in.ellaria.utils.UserInstance;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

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
	private static final String CMD = "https://api.example/deploy/2.7/cmd/";

	@Test
	public void storedMessagesTakeTheirBubbleSideAndStickerRuleFromTheRow() throws Exception
	{
		EllariaApplication app = (EllariaApplication) RuntimeEnvironment.getApplication();
		standin.StandIn.start();
		// as at the app's start: receiving sends the country the handshake gives
		app.performHandShake();
		waitUntilTrue(() -> HandShake.getInstance().getCountryIso() != null);
		String tag = UUID.randomUUID().toString().substring(0, 8);
		long me = signUp("me" + tag);
		long dana = signUp("dana" + tag);
		post("sendPrivateMessage.php", "me", dana, "targetUserId", me, "message", "hello there", "client_msg_id", 1);
		post("insertPrivatePhoto.php", "me", dana, "targetUserId", me, "name", "_sticker_okay", "isSticker", 1);
		post("insertPrivatePhoto.php", "me", dana, "targetUserId", me, "name", "veem" + tag, "isSticker", 0);

		app.getSharedPreferences("Prefs", 0).edit().putString("uid", String.valueOf(me)).putString("nickName", "me" + tag).commit();
		UserInstance.clearInstance();
		UserInstance.getInstance(app);
		app.receiveMessagesFromServer();
		app.sendUserMessage("on my way", 1, true, 0, "dana" + tag, dana, false);

		final Map<String, PrivateMessage> rows = new HashMap<>();
		waitUntilTrue(() -> load(app, dana, rows).size() == 4);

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

	private static Map<String, PrivateMessage> load(EllariaApplication app, long peer, final Map<String, PrivateMessage> rows)
	{
		rows.clear();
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
		shadowOf(Looper.getMainLooper()).idle();
		return rows;
	}

	private static void waitUntilTrue(Callable<Boolean> done) throws Exception
	{
		for (int i = 0; i < 300 && !done.call(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue("timed out", done.call());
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
