/*
 * Drives the content composer (SendContentActivity) end to end under Robolectric and checks the
 * results on the server that TestSupport.call queries. Each test signs up a user, opens the
 * composer from the feed header, from a share intent or from a camera-style intent built by
 * shot(), and then taps Send or picks a recipient. It then polls with waitFor until the message,
 * the upload or the local STATUS row shows up. Robolectric records media scans without completing
 * them, so scanned() hands the recorded paths back to the composer and to the upload managers. The
 * S3 outage switch is static state outside the test's class loader, so it is cleared after every
 * test.
 */
package in.ellaria.activitys;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import in.ellaria.EllariaApplication;
import in.ellaria.R;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.activitys.ellariaActivity.fragments.MainFeedFragment;
import in.ellaria.activitys.privateMessage.ChatJobsTest;
import in.ellaria.activitys.privateMessage.PrivateMessageActivity;
import in.ellaria.activitys.privateMessage.PrivateMessageFragment;
import in.ellaria.adapters.CreateContentPagerAdapter;
import in.ellaria.database.DatabaseManager;
import in.ellaria.database.Status;
import in.ellaria.network.upload.PictureUploadManager;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.Utils;
import in.ellaria.services.EllariaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import static in.ellaria.TestSupport.bindEllariaService;
import static in.ellaria.TestSupport.call;
import static in.ellaria.TestSupport.nextStarted;
import static in.ellaria.TestSupport.other;
import static in.ellaria.TestSupport.signUp;
import static in.ellaria.TestSupport.waitFor;
import static in.ellaria.activitys.postActivity.PostJobsTest.colour;
import static in.ellaria.activitys.postActivity.PostJobsTest.span;
import static in.ellaria.activitys.profile.ProfileJobsTest.row;
import static in.ellaria.activitys.profile.ProfileJobsTest.settleStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sending content (SendContentActivity) from the feed header and from another app, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SendContentJobsTest
{
	@Before
	public void settle()
	{
		// Shared start-of-test setup, borrowed from the profile tests, runs before each case.
		settleStart();
	}

	@After
	public void s3Up() throws Exception
	{
		// Clearing the flag after every test, including the one that sets it, keeps a failed
		// assertion from leaving later tests with S3 down.
		s3Down(false);
	}

	/**
	 * Covers three header entry points in turn: an empty status and a plain status, a pager
	 * sticker, and then the answer to a pending question.
	 */
	@Test
	public void aStatusAStickerAndAnAnswerFromTheFeedHeaderReachTheServerAndTheFollowers() throws Exception
	{
		String me = signUp("sue_send");
		long fan = other("fan_of_sue");
		long asker = other("asker_of_sue");
		// The follow and the question are both set up before start(), so the header has the
		// question to show and each later post is expected in the fan's messages.
		call("follow/follow.php", "me", "" + fan, "userId", me, "follow", "2");
		call("ask/ask.php", "me", "" + asker, "message", "Which kite is best?");
		EllariaActivity main = start();

		// the header asks the open question of the status prompt (grey, each word a tap into the composer)
		// (the header's page is built again when the prompt arrives: look it up each time)
		waitFor(() -> main.findViewById(R.id.header_tip) != null
				&& ((TextView) main.findViewById(R.id.header_tip)).getText().toString().startsWith("Which kite is best?"));
		// Read only after the wait, because the header page is rebuilt; the same view is later
		// tested for colour and tapped through span().
		TextView header = (TextView) main.findViewById(R.id.header_tip);
		assertEquals(ContextCompat.getColor(main, R.color.grey_text), colour(header, "kite"));

		// STATUS: an empty post is refused and Share works again; then a plain post to the followers
		SendContentActivity empty = send(main, find(main, "STATUS"), "");
		assertEquals("Write something first", ShadowToast.getTextOfLatestToast());
		// Share must be enabled again after the refusal, or the user could not retry from the same
		// screen.
		assertTrue(empty.findViewById(R.id.send_button).isEnabled());
		send(main, find(main, "STATUS"), "flying today");
		// The expected text contains a double space, and the assertion compares it character for
		// character.
		assertEquals("Post  sent to followers", ShadowToast.getTextOfLatestToast());
		// Delivery is asynchronous, so the fan's messages are polled until the text appears rather
		// than checked once.
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + fan).contains("flying today"));

		// a sticker of the header's pager
		View sticker = find(main, 0);
		sticker.performClick();
		Intent stickerIntent = nextStarted(SendContentActivity.class);
		String name = stickerIntent.getStringExtra("sticker_name");
		// Robolectric only records started activities, so the captured intent is replayed into a
		// new composer built by hand.
		SendContentActivity stickerScreen = Robolectric.buildActivity(SendContentActivity.class, stickerIntent).setup().get();
		stickerScreen.findViewById(R.id.send_button).performClick();
		// A sticker needs no text: one tap sends it and closes the screen.
		assertTrue(stickerScreen.isFinishing());
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + fan).contains(name));

		// the question: the answer goes to the asker and, quoted, to the followers
		span(header, "kite").onClick(header);
		Intent answerIntent = nextStarted(SendContentActivity.class);
		assertEquals("Which kite is best?", answerIntent.getStringExtra("quote"));
		SendContentActivity answer = Robolectric.buildActivity(SendContentActivity.class, answerIntent).setup().get();
		assertEquals("Which kite is best?", ((TextView) answer.findViewById(R.id.tv_quote)).getText().toString());
		((EditText) answer.findViewById(R.id.send_content_editext)).setText("the red one");
		answer.findViewById(R.id.send_button).performClick();
		// Read from the same intent that opened the composer; it keys the lookup of the asker's
		// answers.
		long askId = answerIntent.getLongExtra("askId", -1);
		waitFor(() -> call("ask/getAnswersForStatus.php", "me", "" + asker, "ask_id", "" + askId).contains("the red one"));
		// The escaped quotes match the quote as it appears inside the JSON text returned for the
		// fan, with the answer following after a space.
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + fan).contains("\\\"Which kite is best?\\\" the red one"));
	}

	/**
	 * Feeds a plain-text share to the main screen, which must forward it to the composer; the
	 * composer then shows the To field and sends to the one person picked.
	 */
	@Test
	public void textSharedFromAnotherAppGoesToTheOnePersonPicked() throws Exception
	{
		signUp("sue_share");
		long pal = other("pal_of_sue");
		Application app = RuntimeEnvironment.getApplication();
		Intent share = new Intent(app, EllariaActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "look at this kite");
		bindEllariaService();
		EllariaActivity main = Robolectric.buildActivity(EllariaActivity.class, share).setup().get();
		Intent compose = null;
		// Polls at most 50 times with 200 ms of main-looper time each, so 10 seconds in all. Any
		// other activity that is started is skipped until the composer appears.
		for (int i = 0; i < 50 && compose == null; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			compose = shadowOf(main).getNextStartedActivity();
			if (compose != null && !SendContentActivity.class.getName().equals(compose.getComponent().getClassName()))
				compose = null;
		}
		SendContentActivity send = Robolectric.buildActivity(SendContentActivity.class, compose).setup().get();
		assertEquals("look at this kite", ((EditText) send.findViewById(R.id.send_content_editext)).getText().toString());
		EditText to = (EditText) send.findViewById(R.id.toolbar_search_textfield);
		// The recipient field must be visible, or pick() could not type the name into it.
		assertEquals(View.VISIBLE, to.getVisibility());
		// Picking the row sends at once, so no Send tap follows.
		pick(send, "pal_of_sue");
		assertEquals("Post  sent to @pal_of_sue", ShadowToast.getTextOfLatestToast());
		assertTrue(send.isFinishing());
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + pal).contains("look at this kite"));
	}

	/**
	 * Instantiates position 1 four times at five slots per page, which gives 20 tag reads. The set
	 * must reach exactly 12 distinct tags, so successive calls must cycle through the stickers, up
	 * to index 11, rather than repeat the same five.
	 */
	@Test
	public void theStickerPagesComeRoundToTheLastStickerToo() throws Exception
	{
		signUp("sue_stickers");
		EllariaActivity main = start();
		// Reaches through public fields of the first feed fragment to its sticker adapter.
		CreateContentPagerAdapter stickers = ((MainFeedFragment) main.mSectionsPagerAdapter.getItem(0)).feedFragmentAdapter.createContentPagerAdapter;
		// A count above one is the sign that the stickers have loaded.
		waitFor(() -> stickers.getCount() > 1);
		// Pages are inflated into a throwaway container that is never attached to the window.
		FrameLayout pages = new FrameLayout(main);
		Set<Object> shown = new HashSet<>();
		for (int i = 0; i < 4; i++)
		{
			View page = (View) stickers.instantiateItem(pages, 1);
			for (int id : new int[]{R.id.sticker_1, R.id.sticker_2, R.id.sticker_3, R.id.sticker_4, R.id.sticker_5})
				shown.add(page.findViewById(id).getTag());
		}
		assertEquals(12, shown.size()); // all the composer's stickers, the last (index 11) among them
		assertTrue(shown.contains(11));
	}

	/**
	 * Opens the composer straight from a camera-style intent and completes its pending scans. It
	 * then checks the feed message, the SENT bit of the local row and that the server serves the
	 * photo.
	 */
	@Test
	public void aCameraPhotoGoesUpAndToTheFollowersFeed() throws Exception
	{
		String me = signUp("sue_photo");
		long fan = other("fan_of_photo");
		call("follow/follow.php", "me", "" + fan, "userId", me, "follow", "2");
		SendContentActivity send = Robolectric.buildActivity(SendContentActivity.class, shot("sue_pier", false)).setup().get();
		// The composer and the upload manager each need their own completion. Because scanned()
		// resets the recorded list, the second call completes only the scans queued after the
		// first.
		scanned(send);
		scanned(EllariaApplication.getInstance().getPictureUploadManager());
		send.findViewById(R.id.send_button).performClick();
		assertEquals("Photo sent to followers", ShadowToast.getTextOfLatestToast());
		// The quotes around the id make it match as a JSON string value, not as part of a longer
		// word.
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + fan).contains("\"sue_pier\""));
		assertTrue(call("messaging/receiveMessages.php", "me", "" + fan).contains("\"message_type\":4"));
		// STATUS is a bit set; only the SENT bit is tested, so other bits may be set as well.
		waitFor(() -> (status("sue_pier") & Status.SENT.flag) != 0);
		// A 200 response shows the server now serves the uploaded picture for this user.
		assertEquals(200, served("photo.php?n=sue_pier&uid=" + me));
	}

	@Test
	public void aCameraVeemGoesUpWithItsVoiceAndToTheFollowersFeed() throws Exception
	{
		String me = signUp("sue_veem");
		long fan = other("fan_of_veem");
		call("follow/follow.php", "me", "" + fan, "userId", me, "follow", "2");
		SendContentActivity send = Robolectric.buildActivity(SendContentActivity.class, shot("sue_kite", true)).setup().get();
		scanned(send); // the picture and the voice
		// A veem's upload goes through the private veem upload manager, not the picture manager.
		scanned(EllariaApplication.getInstance().getPrivateVeemUploadManager());
		send.findViewById(R.id.send_button).performClick();
		assertEquals("Veem  sent to followers", ShadowToast.getTextOfLatestToast());
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + fan).contains("\"sue_kite\""));
		assertTrue(call("messaging/receiveMessages.php", "me", "" + fan).contains("\"message_type\":2"));
		waitFor(() -> (status("sue_kite") & Status.SENT.flag) != 0);
		assertEquals(200, served("photo.php?n=sue_kite&uid=" + me));
		// The voice has its own endpoint, keyed by the same id as the picture.
		assertEquals(200, served("audio.php?f=sue_kite&uid=" + me));
	}

	@Test
	public void aPhotoSharedFromAnotherAppGoesToTheOnePersonPicked() throws Exception
	{
		signUp("sue_pick");
		long pal = other("mate_pick");
		// With fromAnotherApp set, this test sends through pick() and never taps Send.
		SendContentActivity send = Robolectric.buildActivity(SendContentActivity.class, shot("sue_boat", false).putExtra("fromAnotherApp", true)).setup().get();
		scanned(send);
		scanned(EllariaApplication.getInstance().getPictureUploadManager());
		pick(send, "mate_pick");
		assertEquals("Photo sent to @mate_pick", ShadowToast.getTextOfLatestToast());
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + pal).contains("\"sue_boat\""));
		assertTrue(call("messaging/receiveMessages.php", "me", "" + pal).contains("\"message_type\":4"));
		waitFor(() -> (status("sue_boat") & Status.SENT.flag) != 0);
	}

	@Test
	public void whenS3IsDownThePhotoIsTriedFourTimesMarkedUnsentAndSentAgainFromTheChat() throws Exception
	{
		signUp("sue_fail");
		long pal = other("mate_fail");
		// Set before the composer opens, so every upload try fails.
		s3Down(true);
		SendContentActivity send = Robolectric.buildActivity(SendContentActivity.class, shot("sue_raft", false).putExtra("fromAnotherApp", true)).setup().get();
		scanned(send);
		pick(send, "mate_fail");
		// -1 means there is no outgoing row yet; waiting for it makes the counting loop below
		// start from a stored message.
		waitFor(() -> status("sue_raft") != -1);
		PictureUploadManager uploads = EllariaApplication.getInstance().getPictureUploadManager();
		// each try scans the picture again; the fourth failure marks the row and ends the tries
		int[] tries = {0};
		// Each poll completes the pending scans and counts the rounds that had any; the loop ends
		// once STATUS reads 0.
		waitFor(() ->
		{
			if (scanned(uploads))
				tries[0]++;
			return status("sue_raft") == 0;
		});
		// Exactly four rounds of scans must have happened, so an extra retry or a missing one
		// fails here.
		assertEquals(4, tries[0]);
		// Nothing may have reached the pal while the uploads were failing.
		assertFalse(call("messaging/receiveMessages.php", "me", "" + pal).contains("sue_raft"));

		// S3 is back: the chat with the pal, opened later, loads the unsent row, and "Send again" sends it
		s3Down(false);
		// A bare activity is enough to launch the chat; the intent it starts is replayed into
		// PrivateMessageActivity.
		Activity threads = Robolectric.buildActivity(Activity.class).setup().get();
		ActionHelper.openPrivateChat(threads, "mate_fail", pal, -1, 1);
		PrivateMessageActivity chat = Robolectric.buildActivity(PrivateMessageActivity.class, shadowOf(threads).getNextStartedActivity()).setup().get();
		RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat_listView);
		// Waits for the last row to be laid out and not just counted, because the long press below
		// needs a real view.
		waitFor(() -> list.getAdapter().getItemCount() > 0 && row(list, list.getAdapter().getItemCount() - 1) != null);
		assertTrue(row(list, list.getAdapter().getItemCount() - 1).performLongClick());
		((PrivateMessageFragment) chat.getSupportFragmentManager().findFragmentById(R.id.fragments_container))
				.onContextItemSelected(new RoboMenuItem(R.id.pm_send_veem));
		// Sending again starts a new scan of the picture, whose path must be recorded before
		// scanned() can complete it.
		waitFor(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
		scanned(uploads);
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + pal).contains("\"sue_raft\""));
		waitFor(() -> (status("sue_raft") & Status.SENT.flag) != 0);
	}

	/** A shot as CameraActivity saves it (<id>.jpg, a veem's voice <id>.wav) and the extras it hands on to this screen. */
	private static Intent shot(String id, boolean veem) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// Registers the media provider under the media authority that the Uris from scanned()
		// point to.
		Robolectric.setupContentProvider(ChatJobsTest.HostMediaStore.class, "media");
		// Clears scans recorded by earlier tests, so scanned() replays only this shot's files.
		ShadowMediaScannerConnection.reset();
		File picture = new File(Utils.getImageStorgeDir(app), id + ".jpg");
		// A solid blue frame saved as JPEG at quality 90 gives the composer a real image file to
		// work with.
		Bitmap frame = Bitmap.createBitmap(612, 1024, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(picture))
		{
			frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Intent intent = new Intent(app, SendContentActivity.class).putExtra("id", id).putExtra("image_path", picture.getPath());
		// Photos get isImage; veems get isVeem and a voice file path instead.
		if (!veem)
			return intent.putExtra("isImage", true);
		File voice = new File(Utils.getAudioStorgeDir(app), id + ".wav");
		Files.write(voice.toPath(), new byte[2048]);
		return intent.putExtra("isVeem", true).putExtra("audio_path", voice.getPath());
	}

	/** The device's media scanner: answers every scan asked for so far with the file's content Uri (false if none was). */
	private static boolean scanned(MediaScannerConnection.OnScanCompletedListener listener)
	{
		// The paths are copied before reset(), which clears the shadow's list.
		List<String> paths = new ArrayList<>(ShadowMediaScannerConnection.getSavedPaths());
		ShadowMediaScannerConnection.reset();
		for (String path : paths)
			listener.onScanCompleted(path, Uri.parse("content://media/external/images/media?path=" + Uri.encode(path)));
		// False tells the retry loop that no scan was pending in that poll.
		return !paths.isEmpty();
	}

	/** Types the name in the "To:" field and taps its row once the list shows it. */
	private static void pick(SendContentActivity send, String name) throws Exception
	{
		((EditText) send.findViewById(R.id.toolbar_search_textfield)).setText(name);
		RecyclerView people = (RecyclerView) send.findViewById(R.id.rv);
		View[] match = new View[1];
		// Rows are bound as the search results arrive, so the whole list is rescanned on each
		// poll; the last matching row wins.
		waitFor(() ->
		{
			for (int i = 0; i < people.getAdapter().getItemCount(); i++)
			{
				TextView shown = row(people, i) == null ? null : (TextView) row(people, i).findViewById(R.id.friendlist_user_name);
				if (shown != null && shown.getText().toString().equals(name))
					match[0] = row(people, i);
			}
			return match[0] != null;
		});
		match[0].performClick();
	}

	/** The status of the outgoing row with that content, or -1. */
	private static int status(String content)
	{
		// Searches only outgoing rows (INCOMING_MESSAGE=0) and reads the first match; an empty
		// cursor gives -1, and try-with-resources closes the cursor.
		try (Cursor c = DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("SELECT STATUS FROM IM_TABLE WHERE CONTENT=? AND INCOMING_MESSAGE=0", new String[] {content}))
		{
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
	}

	private static int served(String pathAndQuery) throws Exception
	{
		// Opens the endpoint under the app's fixed command base and returns only the HTTP status
		// code.
		return ((HttpsURLConnection) new URL("https://app.photoshare.example/deploy/2.7/cmd/" + pathAndQuery).openConnection()).getResponseCode();
	}

	/** The stand-in's switch for an S3 outage (its one instance lives in the system class loader). */
	private static void s3Down(boolean down) throws Exception
	{
		// A class looked up through the test's own loader would be a separate copy with its own
		// static field, so the system loader is named explicitly.
		Field f = Class.forName("standin.Media", true, ClassLoader.getSystemClassLoader()).getDeclaredField("s3Down");
		f.setAccessible(true);
		// The target is null because the field is static.
		f.set(null, down);
	}

	// ---- helpers, also used by the ask tests

	/** Starts the main screen as MainActivity does, with EllariaService bound. */
	public static EllariaActivity start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		bindEllariaService();
		EllariaActivity main = Robolectric.buildActivity(EllariaActivity.class, new Intent(app, EllariaActivity.class)).setup().get();
		// Two seconds of looper time let startup work queued on the main thread run before the
		// tests look for views.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return main;
	}

	/**
	 * Waits until a view with the id exists; the generic return type lets callers assign it
	 * without a cast.
	 */
	public static <T extends View> T waitForView(EllariaActivity main, int id) throws Exception
	{
		waitFor(() -> main.findViewById(id) != null);
		return main.findViewById(id);
	}

	/** A view of the main screen by its tag. */
	public static View find(EllariaActivity main, Object tag) throws Exception
	{
		// Searches the whole decor view, so a tag in any fragment of the main screen matches; the
		// first view with an equal tag is returned.
		waitFor(() -> main.getWindow().getDecorView().findViewWithTag(tag) != null);
		return main.getWindow().getDecorView().findViewWithTag(tag);
	}

	/** Opens the composer from a header button, writes the text and sends it. */
	public static SendContentActivity send(EllariaActivity main, View button, String text)
	{
		button.performClick();
		// nextStarted takes the composer intent that the click started; returning the activity
		// lets callers check toasts and the Send button's state.
		SendContentActivity send = Robolectric.buildActivity(SendContentActivity.class, nextStarted(SendContentActivity.class)).setup().get();
		((EditText) send.findViewById(R.id.send_content_editext)).setText(text);
		send.findViewById(R.id.send_button).performClick();
		return send;
	}
}
