package in.ellaria.activitys.privateMessage;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import in.ellaria.VeemPreviewDialogBox;
import in.ellaria.activitys.profile.NewProfileActivity;
import in.ellaria.network.upload.PrivateVeemUploadManager;
import in.ellaria.network.upload.Veem;
import in.ellaria.utils.Utils;
import in.ellaria.floating.newService.WindowFloatingService;
import in.ellaria.network.volleyRequests.GameRequests;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.io.FileOutputStream;
import java.nio.file.Files;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import in.ellaria.EllariaApplication;
import in.ellaria.R;
import in.ellaria.database.DatabaseManager;
import in.ellaria.database.Status;
import in.ellaria.model.HandShake;
import in.ellaria.model.PrivateMessage;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.UserInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandIn;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat jobs between a user signed up through the app and another user of the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest
{
	private Application app;

	@Before
	public void startServer() throws Exception
	{
		StandIn.start();
		app = RuntimeEnvironment.getApplication();
		// the Facebook SDK asks Play services for the advertising id on each resume; there is none here
		shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		try
		{
			Thread.sleep(300);
			idle();
		}
		catch (NullPointerException | InterruptedException e)
		{
			// the Facebook SDK's connection takes no null binder; nothing of the app's
		}
		// the country and the S3 keys the receive and upload calls send come with the handshake
		EllariaApplication.getInstance().performHandShake();
		waitFor(() -> HandShake.getInstance().getCountryIso() != null);
	}

	@Test
	public void openingAChatShowsItsHistoryAndThePeer() throws Exception
	{
		String me = signUp("ada_chat");
		long ben = other("ben_chat");
		call("sendPrivateMessage.php", "me", "" + ben, "targetUserId", me, "message", "see you at noon");
		EllariaApplication.getInstance().receiveMessagesFromServer();
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE CONTENT='see you at noon'") == 1);

		PrivateMessageActivity chat = openChat(ben, "ben_chat").get();
		RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat_listView);
		waitFor(() -> "see you at noon".equals(lastText(list)));
		assertEquals("ben_chat", ((TextView) chat.findViewById(R.id.toolbar_subtitle)).getText().toString());
		assertNotNull(((com.facebook.drawee.view.SimpleDraweeView) chat.findViewById(R.id.toolbar_profile_photo)).getController());
		// confirmed on arrival: the server gives it no more
		assertEquals("[]", call("messaging/receiveMessages.php", "me", me).replaceAll(".*\"messages\":(\\[[^]]*]).*", "$1"));
	}

	@Test
	public void aSentTextIsStoredMarkedSentAndReachesThePeer() throws Exception
	{
		signUp("cal_send");
		long dee = other("dee_send");
		PrivateMessageActivity chat = openChat(dee, "dee_send").get();
		RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat_listView);

		((TextView) chat.findViewById(R.id.edit_comment)).setText("first");
		chat.findViewById(R.id.btn_send).performClick();
		((TextView) chat.findViewById(R.id.edit_comment)).setText("second");
		chat.findViewById(R.id.btn_send).performClick();

		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + dee).contains("\"second\""));
		assertTrue(call("messaging/receiveMessages.php", "me", "" + dee).contains("\"first\""));
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE CONTENT IN ('first', 'second') AND INCOMING_MESSAGE=0 AND (STATUS & 1)=1") == 2);
		// each row on screen takes its own send's answer
		PrivateMessageAdapter adapter = (PrivateMessageAdapter) list.getAdapter();
		waitFor(() -> {
			int sent = 0;
			for (PrivateMessage m : adapter.getImArrayList())
				if (m.getVIEW_TYPE() == PrivateMessageAdapter.TYPE_OUTGOING_MESSAGE && Status.isMessageSent(m.getStatus()))
					sent++;
			return sent == 2;
		});
		assertEquals("second", lastText(list));
	}

	@Test
	public void aStickerAPhotoAndAVeemReachThePeerWhoOpensThem() throws Exception
	{
		String me = signUp("eve_media");
		long fay = other("fay_media");
		PrivateMessageActivity chat = openChat(fay, "fay_media").get();
		PrivateMessageFragment fragment = fragment(chat);
		Robolectric.setupContentProvider(HostMediaStore.class, "media");

		// the sticker panel's call
		fragment.getMessagesAdapter().sendUserMessage("_sticker_cat", 2, true, Status.STICKER.flag | Status.SENDING.flag);
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + fay).contains("\"_sticker_cat\""));

		// a photo from the gallery picker
		File picked = new File(app.getCacheDir(), "picked.jpg");
		writeJpeg(picked);
		fragment.onActivityResult(2020, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		scanned(EllariaApplication.getInstance().getPictureUploadManager());
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + fay).contains("\"message_type\":4"));

		// a veem as the in-chat camera hands it over: its picture, its 4 s of voice, then the message
		String veemId = "veem" + me;
		File image = new File(Utils.getImageStorgeDir(chat), veemId + ".jpg"), voice = new File(Utils.getAudioStorgeDir(chat), veemId + ".wav");
		writeJpeg(image);
		Files.write(voice.toPath(), new byte[2048]);
		Veem veem = new Veem();
		veem.setmParentActivity(chat);
		veem.setFileID(veemId);
		veem.setImagePath(image.getPath());
		veem.setAudioPath(voice.getPath());
		veem.setDateTaken(new java.util.Date());
		PrivateVeemUploadManager veems = EllariaApplication.getInstance().getPrivateVeemUploadManager();
		veems.setVeem(veem);
		veems.uploadToTemp();
		veems.uploadPhoto();
		veems.uploadAudio();
		EllariaApplication.getInstance().sendUserMessage(veemId, 2, true, Status.SENDING.flag, "fay_media", fay, false);
		scanned(veems);
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + fay).contains("\"" + veemId + "\""));
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE (CONTENT IN ('_sticker_cat', '" + veemId + "') OR TYPE=4) AND INCOMING_MESSAGE=0 AND (STATUS & 1)=1") == 3);
		chat.finish();

		// a veem the peer sends back arrives in the chat and opens in the preview
		call("insertPrivatePhoto.php", "me", "" + fay, "targetUserId", me, "name", veemId, "isSticker", "0");
		EllariaApplication.getInstance().receiveMessagesFromServer();
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE INCOMING_MESSAGE=1 AND CONTENT='" + veemId + "'") == 1);
		// the host's media player knows the clip, streamed or cached
		ShadowMediaPlayer.MediaInfo clip = new ShadowMediaPlayer.MediaInfo(4100, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://app.chatservice.example/deploy/2.7/cmd/audio.php?f=" + veemId + "&uid=" + me), clip);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Utils.getAudioStorgeDir(app) + File.separator + veemId + ".mp3"), clip);
		PrivateMessageActivity again = openChat(fay, "fay_media").get();
		RecyclerView list = (RecyclerView) again.findViewById(R.id.chat_listView);
		waitFor(() -> list.getAdapter().getItemCount() >= 4);
		int last = list.getAdapter().getItemCount() - 1;
		PrivateMessage veemRow = ((PrivateMessageAdapter) list.getAdapter()).getImArrayList().get(last);
		assertEquals(veemId, veemRow.getContent());
		assertEquals(PrivateMessageAdapter.TYPE_INCOMING_MESSAGE, veemRow.getVIEW_TYPE());
		row(list, last).findViewById(R.id.im_img).performClick();
		idle();
		assertTrue(EllariaApplication.getInstance().getMediaPlayer().isPlaying());
		assertTrue(again.getSupportFragmentManager().findFragmentByTag("") instanceof VeemPreviewDialogBox);
		assertEquals(200, status("photo.php?n=" + veemId + "&uid=" + me));
		assertEquals(200, status("audio.php?f=" + veemId + "&uid=" + me));
	}

	@Test
	public void messageActionsCopyDeleteResendAndReport() throws Exception
	{
		signUp("gil_actions");
		long hal = other("hal_actions");
		call("sendPrivateMessage.php", "me", "" + hal, "targetUserId", UserInstance.getInstance().getmUserId(), "message", "copy me");
		EllariaApplication.getInstance().receiveMessagesFromServer();
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE CONTENT='copy me'") == 1);
		// the next account made is the one this chat is with: until then every send to it fails
		long ivy = other("ivy_placeholder") + 1;
		PrivateMessageActivity chat = openChat(ivy, "ivy_actions").get();
		PrivateMessageFragment fragment = fragment(chat);
		((TextView) chat.findViewById(R.id.edit_comment)).setText("are you there");
		chat.findViewById(R.id.btn_send).performClick();
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE CONTENT='are you there' AND (STATUS & 5)=0") == 1);
		assertEquals(ivy, other("ivy_actions"));

		RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat_listView);
		int failed = list.getAdapter().getItemCount() - 1;
		assertTrue(row(list, failed).performLongClick());
		fragment.onContextItemSelected(new RoboMenuItem(R.id.pm_send_message));
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + ivy).contains("\"are you there\""));
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE CONTENT='are you there' AND (STATUS & 1)=1") == 1);

		assertTrue(row(list, failed).performLongClick());
		fragment.onContextItemSelected(new RoboMenuItem(R.id.pm_copy));
		assertEquals("are you there", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

		assertTrue(row(list, failed).performLongClick());
		fragment.onContextItemSelected(new RoboMenuItem(R.id.pm_delete));
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE CONTENT='are you there'") == 0);
	}

	@Test
	public void theOptionsMenuOpensThePeersProfile() throws Exception
	{
		signUp("jon_menu");
		long kim = other("kim_menu");
		PrivateMessageActivity chat = openChat(kim, "kim_menu").get();

		chat.onOptionsItemSelected(new RoboMenuItem(R.id.menu_pm_open_profile));
		Intent profile = shadowOf(chat).getNextStartedActivity();
		assertEquals(NewProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(kim, profile.getLongExtra("userID", -1));
		assertEquals("kim_menu", profile.getStringExtra("userName"));
	}

	@Test
	public void aGameInvitePopsUpAndTheGameStartsAndEndsThroughGameRequests() throws Exception
	{
		String me = signUp("lia_game");
		long mo = other("mo_game");
		// the other player, as manager, starts a game with this user: the invite comes as type 20
		String session = call("games/startGame.php", "me", "" + mo, "userB", me, "isManager", "1", "gameId", "7", "gameName", "Trivia")
				.replaceAll(".*\"session_id\":([0-9]+).*", "$1");
		EllariaApplication.getInstance().receiveMessagesFromServer();
		Intent[] popup = new Intent[1];
		waitFor(() -> (popup[0] = shadowOf(app).getNextStartedService()) != null);
		assertEquals(WindowFloatingService.class.getName(), popup[0].getComponent().getClassName());
		assertEquals(mo, popup[0].getLongExtra("userId", -1));
		assertEquals(4, popup[0].getIntExtra("roomType", -1));
		assertEquals("Lets play Trivia", popup[0].getStringExtra("message"));
		// not stored as a chat message
		assertEquals(0, count("SELECT * FROM IM_TABLE WHERE TYPE=20"));

		// this user joins and ends the game from the chat
		PrivateMessageActivity chat = openChat(mo, "mo_game").get();
		new GameRequests(chat, false).startGameRequest("" + mo, "0", "7", "Trivia");
		waitFor(() -> games(mo).size() == 2);
		new GameRequests(chat, false).endGameRequest("" + mo, session);
		waitFor(() -> games(mo).stream().anyMatch(ended -> ended != null));
	}

	// ---- helpers

	private ActivityController<PrivateMessageActivity> openChat(long peer, String name) throws Exception
	{
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		ActionHelper.openPrivateChat(from, name, peer, -1, 1);
		Intent intent = shadowOf(from).getNextStartedActivity();
		ActivityController<PrivateMessageActivity> controller = Robolectric.buildActivity(PrivateMessageActivity.class, intent).setup();
		idle();
		return controller;
	}

	private static PrivateMessageFragment fragment(PrivateMessageActivity chat)
	{
		return (PrivateMessageFragment) chat.getSupportFragmentManager().findFragmentById(R.id.fragments_container);
	}

	/** The host's media scanner: answers the app's scan of each saved file with its content Uri. */
	private static void scanned(MediaScannerConnection.OnScanCompletedListener listener) throws Exception
	{
		waitFor(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
		for (String path : ShadowMediaScannerConnection.getSavedPaths())
			if (path.endsWith(".jpg"))
				listener.onScanCompleted(path, Uri.parse("content://media/external/images/media?path=" + Uri.encode(path)));
		ShadowMediaScannerConnection.reset();
	}

	/** The device's media store, as far as the scanned Uri goes: the file path of each scanned picture. */
	public static class HostMediaStore extends ContentProvider
	{
		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[] {uri.getQueryParameter("path")});
			return cursor;
		}

		@Override
		public String getType(Uri uri)
		{
			return "image/jpeg";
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

	private static void writeJpeg(File file) throws Exception
	{
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private static int status(String pathAndQuery) throws Exception
	{
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://app.chatservice.example/deploy/2.7/cmd/" + pathAndQuery).openConnection();
		return c.getResponseCode();
	}

	/** When each game the stand-in keeps with this manager ended (null while it runs). */
	private static List<Object> games(long manager) throws Exception
	{
		Class<?> standIn = Class.forName("standin.StandIn", true, ClassLoader.getSystemClassLoader());
		Object state = read(read(null, standIn, "running"), standIn, "state");
		List<Object> ended = new ArrayList<>();
		synchronized (state)
		{
			for (Object game : ((Map<?, ?>) read(state, state.getClass(), "games")).values())
				if ((long) read(game, game.getClass(), "manager") == manager)
					ended.add(read(game, game.getClass(), "ended"));
		}
		return ended;
	}

	private static Object read(Object owner, Class<?> type, String name) throws Exception
	{
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static View row(RecyclerView list, int position)
	{
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 1080, 20000);
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		return holder == null ? null : holder.itemView;
	}

	private static String lastText(RecyclerView list)
	{
		int n = list.getAdapter().getItemCount();
		View row = n == 0 ? null : row(list, n - 1);
		TextView view = row == null ? null : (TextView) row.findViewById(R.id.im_message);
		return view == null ? "" : view.getText().toString().trim();
	}

	private void dump()
	{
		SQLiteDatabase db = DatabaseManager.getInstance(app).getReadableDatabase();
		try (Cursor c = db.rawQuery("SELECT ID, TYPE, STATUS, CONTENT, INCOMING_MESSAGE FROM IM_TABLE", null))
		{
			while (c.moveToNext())
				System.err.println("DBG row " + c.getInt(0) + " t" + c.getInt(1) + " s" + c.getInt(2) + " " + c.getString(3) + " in" + c.getInt(4));
		}
	}

	private int count(String sql)
	{
		SQLiteDatabase db = DatabaseManager.getInstance(app).getReadableDatabase();
		try (Cursor c = db.rawQuery(sql, null))
		{
			return c.getCount();
		}
	}

	/** Another user, made through the stand-in's own sign-up call, as that user's app would. */
	public static long other(String username) throws Exception
	{
		String answer = call("credential/signup.php", "type", "1", "username", username, "key", username + "@mail.example", "code", "secret");
		return Long.parseLong(answer.replaceAll(".*\"user_id\":\"([0-9]+)\".*", "$1"));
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

	public static void waitFor(Callable<Boolean> done) throws Exception
	{
		for (int i = 0; i < 150 && !done.call(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(100);
		}
		assertTrue("timed out", done.call());
	}

	/**
	 * A user made by the stand-in's sign-up, stored as signed in the way LoginActivity stores one
	 * (LoginRequests can't run here yet: Volley 1.0.19 needs org.apache.http, which the test class path lacks).
	 */
	private String signUp(String name) throws Exception
	{
		String uid = String.valueOf(other(name));
		app.getSharedPreferences("Prefs", 0).edit().putString("uid", uid).putString("nickName", name)
				.putString("email", name + "@mail.example").putString("type", "1").commit();
		UserInstance.clearInstance();
		UserInstance.getInstance(app);
		return uid;
	}

	public static void idle() throws InterruptedException
	{
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(50);
	}
}
