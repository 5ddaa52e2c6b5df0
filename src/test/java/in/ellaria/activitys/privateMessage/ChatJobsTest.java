/*
 * Exercises the private chat and its side jobs by driving the app the way it runs. Each test signs
 * up in the app, creates peer accounts and opens PrivateMessageActivity from the intent that
 * ActionHelper.openPrivateChat starts. It then checks up to three places: rows in the chat's
 * RecyclerView, the local IM_TABLE and THREADS2 SQLite tables, and the server's replies or state
 * read by reflection. waitFor advances the main looper's clock and sleeps between checks, so both
 * posted work and background tasks get to run. Media tests answer the media scanner themselves
 * through scanned, and HostMediaStore resolves the resulting content Uris back to file paths.
 */
package in.ellaria.activitys.privateMessage;

import android.app.Activity;
import android.content.ComponentName;
import android.webkit.WebView;
import com.facebook.FacebookActivity;
import org.robolectric.shadows.ShadowDialog;
import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import in.ellaria.activitys.camera.CameraJobsTest;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import in.ellaria.VeemPreviewDialogBox;
import in.ellaria.activitys.profile.NewProfileActivity;
import in.ellaria.activitys.profile.ProfileJobsTest;
import in.ellaria.network.upload.PrivateVeemUploadManager;
import in.ellaria.network.upload.Veem;
import in.ellaria.utils.Utils;
import in.ellaria.utils.AsyncResponse;
import in.ellaria.utils.AsyncTask;
import in.ellaria.im.AsyncBlockUser;
import in.ellaria.im.AsyncForwardMessage;
import in.ellaria.im.AsyncIsBlocked;
import in.ellaria.im.AsyncLike;
import in.ellaria.database.DB_RemoveThreadAndMessages;
import in.ellaria.database.DB_AddMessagesFromServerToDB;
import in.ellaria.floating.newService.WindowFloatingService;
import in.ellaria.network.volleyRequests.GameRequests;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import java.io.File;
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

import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import static in.ellaria.TestSupport.*;
import static in.ellaria.activitys.postActivity.PostJobsTest.span;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat jobs between a user signed up through the app and another user of the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest
{
	/**
	 * Set before each test and used for database access, permissions, services and files.
	 */
	private Application app;

	@Before
	public void handShake() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		handShakeDone();
	}

	@Test
	public void openingAChatShowsItsHistoryAndThePeer() throws Exception
	{
		String me = signUpInApp("ada_chat");
		long ben = other("ben_chat");
		call("sendPrivateMessage.php", "me", "" + ben, "targetUserId", me, "message", "see you at noon");
		EllariaApplication.getInstance().receiveMessagesFromServer();
		// The message must be stored locally before the chat opens, so the history loads it.
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE CONTENT='see you at noon'") == 1);

		PrivateMessageActivity chat = openChat(ben, "ben_chat").get();
		RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat_listView);
		waitFor(() -> "see you at noon".equals(lastText(list)));
		assertEquals("ben_chat", ((TextView) chat.findViewById(R.id.toolbar_subtitle)).getText().toString());
		assertNotNull(((com.facebook.drawee.view.SimpleDraweeView) chat.findViewById(R.id.toolbar_profile_photo)).getController());
		// confirmed on arrival: the server gives it no more
		assertEquals("[]", call("messaging/receiveMessages.php", "me", me).replaceAll(".*\"messages\":(\\[[^]]*]).*", "$1"));

		// a message arriving while the chat is open shows at once
		call("sendPrivateMessage.php", "me", "" + ben, "targetUserId", me, "message", "running late");
		// Pulls again while the chat is open, so the new row has to be added to the live list.
		EllariaApplication.getInstance().receiveMessagesFromServer();
		waitFor(() -> "running late".equals(lastText(list)));
	}

	@Test
	public void aSentTextIsStoredMarkedSentAndReachesThePeer() throws Exception
	{
		signUpInApp("cal_send");
		long dee = other("dee_send");
		PrivateMessageActivity chat = openChat(dee, "dee_send").get();
		RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat_listView);

		((TextView) chat.findViewById(R.id.edit_comment)).setText("first");
		chat.findViewById(R.id.btn_send).performClick();
		((TextView) chat.findViewById(R.id.edit_comment)).setText("second");
		chat.findViewById(R.id.btn_send).performClick();

		// Waits on the second send, then checks the first, so the server must hold both messages.
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + dee).contains("\"second\""));
		assertTrue(call("messaging/receiveMessages.php", "me", "" + dee).contains("\"first\""));
		// Counts outgoing rows with the lowest status bit set. A count of 2 means both rows were
		// updated.
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE CONTENT IN ('first', 'second') AND INCOMING_MESSAGE=0 AND (STATUS & 1)=1") == 2);
		// each row on screen takes its own send's answer
		PrivateMessageAdapter adapter = (PrivateMessageAdapter) list.getAdapter();
		waitFor(() -> {
			int sent = 0;
			for (PrivateMessage m : adapter.getImArrayList())
				if (m.getVIEW_TYPE() == PrivateMessageAdapter.TYPE_OUTGOING_MESSAGE && Status.isMessageSent(m.getStatus()))
					sent++;
			// Two only if both rows were updated, not one row twice.
			return sent == 2;
		});
		assertEquals("second", lastText(list));
	}

	/**
	 * The test runs with native graphics, so the saved JPEG decodes to real pixels for the size
	 * and colour checks at the end.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aStickerAPhotoAndAVeemReachThePeerWhoOpensThem() throws Exception
	{
		String me = signUpInApp("eve_media");
		long fay = other("fay_media");
		PrivateMessageActivity chat = openChat(fay, "fay_media").get();
		PrivateMessageFragment fragment = fragment(chat);
		// Registers HostMediaStore under the media authority, so the content Uris built in scanned
		// resolve.
		Robolectric.setupContentProvider(HostMediaStore.class, "media");

		// the sticker panel's call
		fragment.getMessagesAdapter().sendUserMessage("_sticker_cat", 2, true, Status.STICKER.flag | Status.SENDING.flag);
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + fay).contains("\"_sticker_cat\""));

		// a photo from the gallery picker
		File picked = new File(app.getCacheDir(), "picked.jpg");
		writeJpeg(picked);
		// Feeds the picker result straight to the fragment instead of going through a real
		// gallery.
		fragment.onActivityResult(ActionHelper.PICK_IMAGE_FROM_GALLERY, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The picture upload manager is the listener that receives the scan result.
		scanned(EllariaApplication.getInstance().getPictureUploadManager());
		// The photo reaches the peer as message_type 4.
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + fay).contains("\"message_type\":4"));

		// a veem as the in-chat camera hands it over: its picture, its 4 s of voice, then the message
		String veemId = "veem" + me;
		// The id is derived from the user id. The picture and voice files sit in the app's image
		// and audio directories under that id.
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
		// The temp upload, the photo, the audio and then the message are run in this order,
		// mirroring the camera's hand-over.
		veems.uploadToTemp();
		veems.uploadPhoto();
		veems.uploadAudio();
		EllariaApplication.getInstance().sendUserMessage(veemId, 2, true, Status.SENDING.flag, "fay_media", fay, false);
		scanned(veems);
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + fay).contains("\"" + veemId + "\""));
		// Three rows: the sticker, the photo (TYPE 4) and the veem, each with the lowest status
		// bit set.
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE (CONTENT IN ('_sticker_cat', '" + veemId + "') OR TYPE=4) AND INCOMING_MESSAGE=0 AND (STATUS & 1)=1") == 3);
		// Closes this chat so a fresh one is opened for the incoming veem.
		chat.finish();

		// a veem the peer sends back (not on this device) arrives in the chat and opens in the preview
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getString(R.string.app_name) + File.separator + veemId + ".jpg");
		// Passes when no copy exists or the old one is deleted, so a non-zero length later can
		// only come from this save.
		assertTrue(!saved.exists() || saved.delete());
		call("insertPrivatePhoto.php", "me", "" + fay, "targetUserId", me, "name", veemId, "isSticker", "0");
		EllariaApplication.getInstance().receiveMessagesFromServer();
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE INCOMING_MESSAGE=1 AND CONTENT='" + veemId + "'") == 1);
		// the host's media player knows the clip, streamed or cached
		ShadowMediaPlayer.MediaInfo clip = new ShadowMediaPlayer.MediaInfo(4100, 0);
		// The same 4100 ms clip is registered for the streamed URL and for the cached .mp3 path,
		// so playback works whichever source the player is given.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://app.chatservice.example/deploy/2.7/cmd/audio.php?f=" + veemId + "&uid=" + me), clip);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Utils.getAudioStorgeDir(app) + File.separator + veemId + ".mp3"), clip);
		PrivateMessageActivity again = openChat(fay, "fay_media").get();
		RecyclerView list = (RecyclerView) again.findViewById(R.id.chat_listView);
		// At least the three sent rows plus the one incoming.
		waitFor(() -> list.getAdapter().getItemCount() >= 4);
		int last = list.getAdapter().getItemCount() - 1;
		PrivateMessage veemRow = ((PrivateMessageAdapter) list.getAdapter()).getImArrayList().get(last);
		assertEquals(veemId, veemRow.getContent());
		assertEquals(PrivateMessageAdapter.TYPE_INCOMING_MESSAGE, veemRow.getVIEW_TYPE());
		// Tapping the picture should both start playback and show the preview dialog, which is
		// found by the empty tag.
		row(list, last).findViewById(R.id.im_img).performClick();
		idle();
		assertTrue(EllariaApplication.getInstance().getMediaPlayer().isPlaying());
		assertTrue(again.getSupportFragmentManager().findFragmentByTag("") instanceof VeemPreviewDialogBox);
		// The server serves the picture and the audio under the veem id.
		assertEquals(200, status("photo.php?n=" + veemId + "&uid=" + me));
		assertEquals(200, status("audio.php?f=" + veemId + "&uid=" + me));

		// its save writes the picture to the device's pictures
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		((VeemPreviewDialogBox) again.getSupportFragmentManager().findFragmentByTag("")).getView().findViewById(R.id.veem_preview_save).performClick();
		// The save runs in the background, so the test waits until the file has content.
		waitFor(() -> saved.length() > 0);
		Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
		assertEquals(64, picture.getWidth());
		// writeJpeg painted it red. JPEG is lossy, so only a high red channel is required, and the
		// pixel's hex value is the failure message.
		assertTrue(Integer.toHexString(picture.getPixel(32, 32)), Color.red(picture.getPixel(32, 32)) > 200);
	}

	@Test
	public void messageActionsCopyDeleteResendAndReport() throws Exception
	{
		signUpInApp("gil_actions");
		long hal = other("hal_actions");
		// Uses the signed-in id held by UserInstance rather than a return value.
		call("sendPrivateMessage.php", "me", "" + hal, "targetUserId", UserInstance.getInstance().getmUserId(), "message", "copy me");
		EllariaApplication.getInstance().receiveMessagesFromServer();
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE CONTENT='copy me'") == 1);
		// the next account made is the one this chat is with: until then every send to it fails
		long ivy = other("ivy_placeholder") + 1;
		PrivateMessageActivity chat = openChat(ivy, "ivy_actions").get();
		PrivateMessageFragment fragment = fragment(chat);
		((TextView) chat.findViewById(R.id.edit_comment)).setText("are you there");
		chat.findViewById(R.id.btn_send).performClick();
		// Waits until the send settles with neither of the bits in 5 set, which this test treats
		// as failed.
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE CONTENT='are you there' AND (STATUS & 5)=0") == 1);
		// Confirms that the account created next received exactly the id used above.
		assertEquals(ivy, other("ivy_actions"));

		RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat_listView);
		// The failed message is the last row and keeps that position for every action below, until
		// it is deleted.
		int failed = list.getAdapter().getItemCount() - 1;
		// The long click registers the row for the context menu. The menu choice is then handed
		// straight to the fragment.
		assertTrue(row(list, failed).performLongClick());
		fragment.onContextItemSelected(new RoboMenuItem(R.id.pm_send_message));
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + ivy).contains("\"are you there\""));
		// After the resend, the same row is marked sent.
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE CONTENT='are you there' AND (STATUS & 1)=1") == 1);

		assertTrue(row(list, failed).performLongClick());
		fragment.onContextItemSelected(new RoboMenuItem(R.id.pm_copy));
		assertEquals("are you there", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

		assertTrue(row(list, failed).performLongClick());
		fragment.onContextItemSelected(new RoboMenuItem(R.id.pm_delete));
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE CONTENT='are you there'") == 0);
	}

	@Test
	public void theOptionsMenuAndATappedNameOpenProfiles() throws Exception
	{
		String me = signUpInApp("jon_menu");
		long kim = other("kim_menu");
		// Creates the mentioned user so the tapped name resolves to a real profile.
		other("lou_menu");
		call("sendPrivateMessage.php", "me", "" + kim, "targetUserId", me, "message", "ask @lou_menu");
		EllariaApplication.getInstance().receiveMessagesFromServer();
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE CONTENT='ask @lou_menu'") == 1);
		PrivateMessageActivity chat = openChat(kim, "kim_menu").get();

		// Calls the handler directly with a stand-alone menu item.
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.menu_pm_open_profile));
		Intent profile = shadowOf(chat).getNextStartedActivity();
		assertEquals(NewProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(kim, profile.getLongExtra("userID", -1));
		assertEquals("kim_menu", profile.getStringExtra("userName"));

		// a name tapped in a message opens that user's profile, looked up by the tapped text
		RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat_listView);
		waitFor(() -> "ask @lou_menu".equals(lastText(list)));
		TextView text = (TextView) row(list, list.getAdapter().getItemCount() - 1).findViewById(R.id.im_message);
		span(text, "@lou_menu").onClick(text);
		// Resets to the profile tests' start state before the profile screen opens.
		ProfileJobsTest.settleStart();
		NewProfileActivity lou = ProfileJobsTest.open(nextStarted(NewProfileActivity.class)).get();
		// The profile was looked up by the tapped text, including the @.
		waitFor(() -> "@lou_menu".equals(ProfileJobsTest.text(lou, R.id.tv_username)));
	}

	@Test
	public void sharingTheChatOnFacebookHandsItsLinkToTheSdksDialog() throws Exception
	{
		signUpInApp("lia_share");
		long max = other("max_share");
		PrivateMessageActivity chat = openChat(max, "max_share").get();
		// INTERNET is a normal permission: a device grants it at install, the SDK's dialog checks it
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);

		// Uses the real item from the toolbar's menu rather than a stand-alone one.
		chat.onOptionsItemSelected(((android.support.v7.widget.Toolbar) chat.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_pm_fb_share));
		Intent toFacebook = shadowOf(chat).getNextStartedActivity();
		assertEquals(FacebookActivity.class.getName(), toFacebook.getComponent().getClassName());

		// without the Facebook app the SDK shows its feed dialog, a web page, with the chat's link
		ActivityController<FacebookActivity> started = Robolectric.buildActivity(FacebookActivity.class, toFacebook);
		// The caller is set on the shadow before setup, so the activity has a calling activity
		// once it starts.
		shadowOf(started.get()).setCallingActivity(new ComponentName(chat, PrivateMessageActivity.class));
		FacebookActivity facebook = started.setup().get();
		// Reads the dialog's private webView field by reflection to get the page it loaded.
		WebView page = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "webView");
		Uri shown = Uri.parse(shadowOf(page).getLastLoadedUrl());
		assertEquals("/v2.7/dialog/feed", shown.getPath());
		// The shared link carries the peer's id.
		assertEquals("chatapp.example/mychat?id=" + max, shown.getQueryParameter("link"));

		// the page (Facebook's own, not rebuilt) answers with the post made; the SDK hands it back
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success?post_id=1_2");
		assertTrue(facebook.isFinishing());
		// Finishing with RESULT_OK shows the SDK reported the post back to the caller.
		assertEquals(Activity.RESULT_OK, shadowOf(facebook).getResultCode());
	}

	@Test
	public void introducingThePeerFromTheMenuSendsItsCardToMyFollowers() throws Exception
	{
		String me = signUpInApp("wes_intro");
		long xan = other("xan_intro"), fan = other("yul_intro");
		// The fan follows this user, so it is among the followers the card goes to.
		call("follow/follow.php", "me", "" + fan, "userId", me, "follow", "2");
		PrivateMessageActivity chat = openChat(xan, "xan_intro").get();

		chat.onOptionsItemSelected(((android.support.v7.widget.Toolbar) chat.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_pm_promote));
		// The toast names the introduced peer with an @.
		assertEquals("You introduced @xan_intro to your followers", ShadowToast.getTextOfLatestToast());
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + fan).contains("@wes_intro introduces @xan_intro"));
	}

	@Test
	@Config(shadows = CameraJobsTest.DeviceCamera.class)
	public void aVeemTakenWithTheInChatCameraReachesThePeer() throws Exception
	{
		String me = signUpInApp("zed_cam");
		long amy = other("amy_cam");
		// a device with a back camera, the camera, microphone and storage granted
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// Declares a camera feature, and the next line grants the permissions, so the in-chat
		// camera path is allowed to run.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File shot = new File(app.getCacheDir(), "shot.jpg");
		writeJpeg(shot);
		// The camera shadow hands back these bytes as the next picture taken.
		ReflectionHelpers.setStaticField(CameraJobsTest.DeviceCamera.class, "nextJpeg", Files.readAllBytes(shot.toPath()));
		Robolectric.setupContentProvider(HostMediaStore.class, "media");
		PrivateMessageActivity chat = openChat(amy, "amy_cam").get();
		RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat_listView);

		chat.findViewById(R.id.btn_camera).performClick();
		// The camera button adds a camera row at the end of the list, and its take-picture button
		// is pressed.
		row(list, list.getAdapter().getItemCount() - 1).findViewById(R.id.im_camera_take_picture).performClick();
		// the picture: the chat hands it to the veem uploads, which scan it again for S3
		scanned(fragment(chat));
		// The veem upload manager scans the picture again, so a second round of scan answers is
		// needed.
		scanned(EllariaApplication.getInstance().getPrivateVeemUploadManager());
		// four seconds of voice, then its file
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
		// The voice file is scanned once the recording ends.
		scanned(fragment(chat));

		PrivateMessageAdapter adapter = fragment(chat).getMessagesAdapter();
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE TYPE=2 AND INCOMING_MESSAGE=0 AND (STATUS & 1)=1") == 1);
		// Once the veem is sent, the last row's content is its generated id.
		String veemId = adapter.getImArrayList().get(adapter.getItemCount() - 1).getContent();
		assertTrue(call("messaging/receiveMessages.php", "me", "" + amy).contains("\"" + veemId + "\""));
		assertEquals(200, status("photo.php?n=" + veemId + "&uid=" + me));
		assertEquals(200, status("audio.php?f=" + veemId + "&uid=" + me));
	}

	@Test
	public void aGameInvitePopsUpAndTheGameStartsAndEndsThroughGameRequests() throws Exception
	{
		String me = signUpInApp("lia_game");
		long mo = other("mo_game");
		// the other player, as manager, starts a game with this user: the invite comes as type 20
		String session = call("games/startGame.php", "me", "" + mo, "userB", me, "isManager", "1", "gameId", "7", "gameName", "Trivia")
				.replaceAll(".*\"session_id\":([0-9]+).*", "$1");
		// Receiving the pending messages brings the type 20 invite, which opens the floating
		// window service.
		EllariaApplication.getInstance().receiveMessagesFromServer();
		// An array holds the result, because the lambda can only capture final variables.
		Intent[] popup = new Intent[1];
		waitFor(() -> {
			// Drains every started service and keeps the last WindowFloatingService intent.
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
				if (WindowFloatingService.class.getName().equals(started.getComponent().getClassName()))
					popup[0] = started;
			return popup[0] != null;
		});
		assertEquals(mo, popup[0].getLongExtra("userId", -1));
		assertEquals(4, popup[0].getIntExtra("roomType", -1));
		assertEquals("Lets play Trivia", popup[0].getStringExtra("message"));
		// not stored as a chat message
		assertEquals(0, count("SELECT * FROM IM_TABLE WHERE TYPE=20"));

		// this user joins the game (its session, no second one) and ends it from the chat
		PrivateMessageActivity chat = openChat(mo, "mo_game").get();
		new GameRequests(chat, false).startGameRequest("" + mo, "0", "7", "Trivia");
		// Waits for the server to record this user's game start.
		waitFor(() -> recorded("game_start", Long.parseLong(me)) != null);
		// Joining must reuse the manager's session, so the manager still has exactly one game.
		assertEquals(1, games(mo).size());
		new GameRequests(chat, false).endGameRequest("" + mo, session);
		// Once ended, the game's end field is no longer null.
		waitFor(() -> games(mo).stream().anyMatch(ended -> ended != null));
	}

	@Test
	public void aCardAReportAScreenshotAndAChatCommand() throws Exception
	{
		String me = signUpInApp("ole_extras");
		long pat = other("pat_extras"), quinn = other("quinn_extras");
		// a card: the peer introduces someone to its followers, this user among them
		call("follow/follow.php", "me", me, "userId", "" + pat, "follow", "2");
		// The card comes from the peer introducing a third account to its followers. The next call
		// adds a plain text message.
		call("promoteProfile.php", "me", "" + pat, "targetUserId", "" + quinn);
		call("sendPrivateMessage.php", "me", "" + pat, "targetUserId", me, "message", "rude words");
		EllariaApplication.getInstance().receiveMessagesFromServer();
		// Two rows: the card (TYPE 3) and the text.
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE TYPE=3 OR CONTENT='rude words'") == 2);

		PrivateMessageActivity chat = openChat(pat, "pat_extras").get();
		PrivateMessageFragment fragment = fragment(chat);
		RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat_listView);
		waitFor(() -> list.getAdapter().getItemCount() >= 3);
		// -1 stays if no row matches. If several rows match, the last one wins.
		int card = -1, text = -1;
		for (int i = 0; i < list.getAdapter().getItemCount(); i++)
		{
			PrivateMessage m = fragment.getMessagesAdapter().getImArrayList().get(i);
			card = m.getType() == 3 ? i : card;
			text = "rude words".equals(m.getContent()) ? i : text;
		}
		assertEquals("@pat_extras introduces @quinn_extras", ((TextView) row(list, card).findViewById(R.id.im_message)).getText().toString().trim());

		// report the text: the server hears of it
		assertTrue(row(list, text).performLongClick());
		fragment.onContextItemSelected(new RoboMenuItem(R.id.pm_report));
		// The report's log entry must mention the peer's id.
		waitFor(() -> notes("report_message").contains(String.valueOf(pat)));

		// a shareable screenshot, after the one-time notice
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
		chat.findViewById(R.id.btn_screenshot).performClick();
		idle();
		// Accepts the one-time notice dialog that comes before the screenshot.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Intent share = null;
		// Polls up to 20 steps of 200 ms (4 s of clock), draining started activities each step and
		// keeping any chooser seen.
		for (int i = 0; i < 20 && share == null; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			for (Intent next; (next = shadowOf(chat).getNextStartedActivity()) != null; )
				share = Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : share;
		}
		assertNotNull(share);
		// The chooser wraps an ACTION_SEND intent.
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// a chat command opens its screen instead of being sent
		((TextView) chat.findViewById(R.id.edit_comment)).setText("/team search");
		chat.findViewById(R.id.btn_send).performClick();
		// The command starts SearchActivity instead of adding a message.
		assertEquals(in.ellaria.activitys.search.SearchActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void likeForwardBlockAndDeleteTheThread() throws Exception
	{
		String me = signUpInApp("rex_thread");
		long sue = other("sue_thread");
		call("follow/follow.php", "me", me, "userId", "" + sue, "follow", "2");
		call("sendPrivateMessage.php", "me", "" + sue, "targetUserId", "300", "message", "my public post");
		EllariaApplication.getInstance().receiveMessagesFromServer();
		// Waits for the post's row with the bit 8 set that this test relies on. stored then reads
		// that row.
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE CONTENT='my public post' AND (STATUS & 8)=8") == 1);
		PrivateMessage post = stored("my public post");

		// like and forward the post
		new AsyncLike(post, app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(post.getGenericMessageID()), "true");
		// The server counts the like.
		waitFor(() -> call("getPublicMessagesInfo.php", "me", me, "postsIds", "[\"" + post.getGenericMessageID() + "\"]").contains("\"count_likes\":1"));
		// The row also gains bit 16 locally.
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE CONTENT='my public post' AND (STATUS & 16)=16") == 1);
		new AsyncForwardMessage(post, app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// The forward appears among this user's own posts, marked as a forward.
		waitFor(() -> call("messaging/readUserPublicPosts.php", "me", me, "sourceUserId", me).contains("\"is_forward\":true"));

		// block, then unblock
		Boolean[] blocked = new Boolean[1];
		// Both callbacks store the success flag, so either one unblocks the wait below.
		AsyncResponse answer = new AsyncResponse()
		{
			@Override
			public void processFinish(boolean isSuccess)
			{
				blocked[0] = isSuccess;
			}

			@Override
			public void processFinish(boolean isSuccess, android.os.Bundle bundle)
			{
				blocked[0] = isSuccess;
			}
		};
		new AsyncBlockUser().execute(me, "" + sue, "1");
		// "1" blocks and "0" unblocks, as the server's replies confirm.
		waitFor(() -> call("isBlocked.php", "me", me, "blockedUserId", "" + sue).contains("\"yes\""));
		new AsyncIsBlocked(answer).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, me, "" + sue);
		waitFor(() -> Boolean.TRUE.equals(blocked[0]));
		new AsyncBlockUser().execute(me, "" + sue, "0");
		waitFor(() -> call("isBlocked.php", "me", me, "blockedUserId", "" + sue).contains("\"no\""));

		// delete the thread with its messages
		int thread = count("SELECT * FROM THREADS2 WHERE SOURCE_ID=" + sue) == 1 ? threadOf(sue) : -1;
		boolean[] deleted = new boolean[1];
		// The callback sets the flag once the removal finishes.
		new DB_RemoveThreadAndMessages(app, thread, source -> deleted[0] = true).execute(sue);
		waitFor(() -> deleted[0]);
		assertEquals(0, count("SELECT * FROM IM_TABLE WHERE THREAD_ID=" + thread));
		assertEquals(0, count("SELECT * FROM THREADS2 WHERE SOURCE_ID=" + sue));
	}

	@Test
	public void tappingACardWithAFollowButtonFollowsAndOpensAThread() throws Exception
	{
		String me = signUpInApp("tom_card");
		long uma = other("uma_card"), vic = other("vic_card");
		// a card as receiveMessages brings it: a follow button for vic
		String card = "{\"text\":\"Meet @vic_card\",\"followed_user_name\":\"vic_card\",\"followed_user_id\":\"" + vic
				+ "\",\"auto_replies\":[{\"name\":\"Follow\",\"action\":5,\"url\":\"\"}]}";
		// A hand-made incoming row, stored through the same path that server messages take.
		ArrayList<PrivateMessage> arrived = new ArrayList<>();
		arrived.add(new PrivateMessage(9001L, uma, Long.parseLong(me), "uma_card", 3, 0, false, card, "2026-01-01 10:00:00", -1L, uma, "uma_card", "", 1));
		// Runs on the serial database executor, the same one the app uses for database writes.
		new DB_AddMessagesFromServerToDB(app, arrived, true).executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR);
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE TYPE=3 AND SOURCE_ID=" + uma) == 1);

		PrivateMessageActivity chat = openChat(uma, "uma_card").get();
		RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat_listView);
		// The list shows exactly two rows, and the card is taken at position 1.
		waitFor(() -> list.getAdapter().getItemCount() == 2);
		row(list, 1).findViewById(R.id.im_message_parent).performClick();
		// Tapping the card makes this user follow vic on the server, opens a thread with vic, and
		// removes the card row.
		waitFor(() -> follows(Long.parseLong(me), vic));
		waitFor(() -> count("SELECT * FROM THREADS2 WHERE SOURCE_ID=" + vic) == 1);
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE TYPE=3 AND SOURCE_ID=" + uma) == 0);
	}

	// ---- helpers

	private ActivityController<PrivateMessageActivity> openChat(long peer, String name) throws Exception
	{
		// A throwaway activity serves as the launcher. Its started intent carries exactly the
		// extras the app passes to the chat.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		ActionHelper.openPrivateChat(from, name, peer, -1, 1);
		Intent intent = shadowOf(from).getNextStartedActivity();
		ActivityController<PrivateMessageActivity> controller = Robolectric.buildActivity(PrivateMessageActivity.class, intent).setup();
		// Lets work posted during setup run before callers inspect the chat.
		idle();
		return controller;
	}

	private static PrivateMessageFragment fragment(PrivateMessageActivity chat)
	{
		// Returns null if no fragment is attached in the container.
		return (PrivateMessageFragment) chat.getSupportFragmentManager().findFragmentById(R.id.fragments_container);
	}

	/** The host's media scanner: answers the app's scan of each saved file with its content Uri (scans made meanwhile wait). */
	private static void scanned(MediaScannerConnection.OnScanCompletedListener listener) throws Exception
	{
		// Waits until at least one scan is requested, copies the paths, then resets so later scans
		// are collected for the next call.
		waitFor(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
		List<String> paths = new ArrayList<>(ShadowMediaScannerConnection.getSavedPaths());
		ShadowMediaScannerConnection.reset();
		for (String path : paths)
			listener.onScanCompleted(path, Uri.parse("content://media/external/images/media?path=" + Uri.encode(path)));
	}

	/** The device's media store, as far as the scanned Uri goes: the file path of each scanned picture. */
	public static class HostMediaStore extends DeviceProvider
	{
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// Ignores projection, selection and order, and always returns one row.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[] {uri.getQueryParameter("path")});
			return cursor;
		}

		@Override
		public String getType(Uri uri)
		{
			return "image/jpeg";
		}
	}

	private static void writeJpeg(File file) throws Exception
	{
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// A 64 by 64 red square at quality 90. Later checks rely on that size and colour.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private static int status(String pathAndQuery) throws Exception
	{
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://app.chatservice.example/deploy/2.7/cmd/" + pathAndQuery).openConnection();
		// Returns only the HTTP status, and the body is never read.
		return c.getResponseCode();
	}

	/** When each game the stand-in keeps with this manager ended (null while it runs). */
	private static List<Object> games(long manager) throws Exception
	{
		Object state = standInState();
		List<Object> ended = new ArrayList<>();
		// Reads while holding the state object's own lock, so it is consistent with any writer
		// that locks the same object.
		synchronized (state)
		{
			for (Object game : ((Map<?, ?>) read(state, state.getClass(), "games")).values())
				if ((long) read(game, game.getClass(), "manager") == manager)
					ended.add(read(game, game.getClass(), "ended"));
		}
		// One entry per game of this manager, in the map's order.
		return ended;
	}

	/** The log of calls the stand-in only takes note of (reports and the like), as text. */
	private static String notes(String what) throws Exception
	{
		Object state = standInState();
		synchronized (state)
		{
			StringBuilder found = new StringBuilder();
			for (Object entry : (List<?>) read(state, state.getClass(), "log"))
				if (what.equals(((Map<?, ?>) entry).get("what")))
					found.append(entry);
			// Concatenates every matching entry's text. It is empty if none match.
			return found.toString();
		}
	}

	/** A stored row as the feed's loader reads it. */
	private PrivateMessage stored(String content)
	{
		try (Cursor c = DatabaseManager.getInstance(app).getReadableDatabase().rawQuery(
				"SELECT ID, SERVER_MESSAGE_ID, SOURCE_ID, USER_NAME, TYPE, STATUS, DATE_SENT, THREAD_ID, GENERIC_MESSAGE_ID, LIKES FROM IM_TABLE WHERE CONTENT=?", new String[] {content}))
		{
			// Expects at least one row with that content. With several, the first is used.
			c.moveToFirst();
			return new PrivateMessage(c.getLong(1), c.getLong(2), 0, c.getString(3), c.getInt(4), c.getInt(5), false, content, c.getString(6),
					c.getInt(0), c.getInt(7), true, c.getLong(8), c.getInt(9), -1, 1, c.getString(3));
		}
	}

	private int threadOf(long source)
	{
		// Callers check that exactly one thread exists first.
		try (Cursor c = DatabaseManager.getInstance(app).getReadableDatabase().rawQuery("SELECT ID FROM THREADS2 WHERE SOURCE_ID=" + source, null))
		{
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	private static boolean follows(long follower, long target) throws Exception
	{
		Object state = standInState();
		synchronized (state)
		{
			Object mine = ((Map<?, ?>) read(state, state.getClass(), "follows")).get(follower);
			// A follower with no entry follows nobody.
			return mine != null && ((java.util.Set<?>) mine).contains(target);
		}
	}

	private static View row(RecyclerView list, int position)
	{
		// Lays the list out 1080 wide and up to 20000 tall, so holders exist for the rows asked
		// for.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 1080, 20000);
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		// Null when the position has no laid-out holder.
		return holder == null ? null : holder.itemView;
	}

	private static String lastText(RecyclerView list)
	{
		int n = list.getAdapter().getItemCount();
		View row = n == 0 ? null : row(list, n - 1);
		TextView view = row == null ? null : (TextView) row.findViewById(R.id.im_message);
		// An empty list or a row without a message view gives "".
		return view == null ? "" : view.getText().toString().trim();
	}

	private int count(String sql)
	{
		SQLiteDatabase db = DatabaseManager.getInstance(app).getReadableDatabase();
		try (Cursor c = db.rawQuery(sql, null))
		{
			// Returns the number of matching rows, not a column value.
			return c.getCount();
		}
	}

	/** Waits with the clock moving half a second a step. */
	public static void waitFor(Callable<Boolean> done) throws Exception
	{
		// Up to 150 steps, each moving the looper clock 500 ms and sleeping 100 ms of real time.
		// That is at most 75 s of clock.
		for (int i = 0; i < 150 && !done.call(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(100);
		}
		// The condition is evaluated once more, so a condition met on the final step still passes.
		assertTrue("timed out", done.call());
	}
}
