/*
 * Drives the chat's sticker panel end to end under Robolectric, checking what reaches the server
 * and the local IM_TABLE. Before each test a new user signs up and gets a peer. The first test
 * covers the category strip and its cache, thumbnail downloads, a tap that sends a sticker, and a
 * long press that streams and caches its sound. The second deletes a downloaded thumbnail and
 * checks that paging away and back fetches it again. The third checks the auto-replies offered
 * after an incoming sticker. Work runs on background executors and the main looper, so the tests
 * advance the looper with pass and poll results with waitFor.
 */
package in.ellaria.stickers;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;

import in.ellaria.EllariaApplication;
import in.ellaria.R;
import in.ellaria.activitys.LoginActivity;
import in.ellaria.activitys.privateMessage.PrivateMessageActivity;
import in.ellaria.activitys.privateMessage.PrivateMessageAdapter;
import in.ellaria.activitys.privateMessage.PrivateMessageFragment;
import in.ellaria.customviews.HorizontalView;
import in.ellaria.database.DatabaseManager;
import in.ellaria.database.Status;
import in.ellaria.model.PrivateMessage;
import in.ellaria.network.volleyRequests.LoginRequests;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.CacheXmlJsonManager;
import in.ellaria.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import static in.ellaria.TestSupport.call;
import static in.ellaria.TestSupport.idle;
import static in.ellaria.TestSupport.other;
import static in.ellaria.activitys.privateMessage.ChatJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sticker panel and the sticker auto-replies in a chat, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StickerJobsTest
{
	private Application app;
	/**
	 * The signed-up user's id as saved under "uid" in the "Prefs" preferences; it keys the sticker
	 * cache and goes into the sound URL.
	 */
	private String me;
	/**
	 * The peer's user id from TestSupport.other; chats are opened with it and the server's
	 * receiveMessages query is made as it.
	 */
	private long peer;

	@Before
	public void signedUpWithAPeer() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// The last five digits of System.nanoTime make repeated runs unlikely to sign up the same
		// name; the peer's name is built from it.
		String name = "stk" + System.nanoTime() % 100000;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		new LoginRequests(login, login).signUp(name, name + "@mail.example", null, null, "secret1", "1", null);
		// The sign-up answers asynchronously, and "uid" appears in the preferences only once it
		// succeeds, so reading it earlier would give null.
		waitFor(() -> app.getSharedPreferences("Prefs", 0).getString("uid", null) != null);
		me = app.getSharedPreferences("Prefs", 0).getString("uid", null);
		peer = other(name + "_peer");
	}

	@Test
	public void thePanelShowsTheCategoriesSendsATappedStickerAndPlaysALongPressedOne() throws Exception
	{
		// the categories come from getStickers.php and are cached; category 0 is the composer's
		StickersFragment panel = openPanel();
		// The strip's five entries match the five pages openPanel waited for.
		HorizontalView strip = (HorizontalView) panel.getView().findViewById(R.id.categories_strip);
		assertEquals(5, strip.getAdapter().getCount());
		StickersFragment.CategoryForStrip cats = ((CategoriesStripAdapter) strip.getAdapter()).getCategoryForStrips().get(0);
		assertEquals("Cats", cats.categoryName);
		assertEquals("_sticker_Cat3", cats.imageName);
		// The category list was fetched, so its cache file (keyed by the user and "stickers_v3")
		// and the last-update time exist; StickerRulesTest relies on that time for the one-hour
		// rule.
		assertTrue(new CacheXmlJsonManager(me, "stickers_v3", app).isCacheFileExists());
		assertTrue(Utils.readLongFromSettings(app, "stickers_last_update", 0) > 0);

		// the first page's thumbnails are downloaded
		ChatStickersFragmentChild page = (ChatStickersFragmentChild) child(panel, ChatStickersFragmentChild.class);
		ChatStickersAdapter stickers = (ChatStickersAdapter) page.getStickersGridView().getAdapter();
		// The first category's page holds eight stickers.
		assertEquals(8, stickers.getCount());
		// Each sticker's thumbnail is cached as its content plus "_small.png"; the poll passes
		// only once every one on the page is on disk.
		waitFor(() -> {
			for (int i = 0; i < stickers.getCount(); i++)
				if (!new File(Utils.getStickersCacheDir(app), stickers.getStickersArrayList().get(i).getContent() + "_small.png").exists())
					return false;
			return true;
		});

		// a tap sends the sticker
		GridView grid = page.getStickersGridView();
		// Robolectric lays nothing out by itself, and the grid creates its item views only on
		// layout, so without these two calls getChildAt(0) would return null.
		grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST));
		grid.layout(0, 0, 1080, 1200);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// 700 ms of looper time lets the click's posted work start the send.
		pass(700);
		// The peer's receive answer holds the sticker name in quotes once the server has the
		// message.
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + peer).contains("\"_sticker_Cat3\""));
		// Exactly one outgoing row with both the STICKER and SENT flags proves the send updated
		// its row rather than adding a second one.
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE CONTENT='_sticker_Cat3' AND INCOMING_MESSAGE=0 AND STATUS=" + (Status.STICKER.flag | Status.SENT.flag)) == 1);

		// a long press plays its sound, streamed and then cached
		String sound = "https://app.sampleapi.example/deploy/2.7/cmd/audio.php?f=_sticker_Cat8&uid=" + me;
		// ShadowMediaPlayer plays only data sources registered beforehand, so the URL must match
		// the app's request exactly; 1500 is the duration in ms and 0 the preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(1500, 0));
		// The long press on item 1 must report the event as consumed.
		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 0));
		pass(100);
		assertTrue(EllariaApplication.getInstance().getMediaPlayer().isPlaying());
		// The streamed sound is cached as the sticker name plus ".mp3"; the wait is for that file
		// to grow past 44 bytes.
		waitFor(() -> new File(Utils.getAudioStorgeDir(app), "_sticker_Cat8.mp3").length() > 44);
	}

	@Test
	public void aPageLeftAndComeBackToDownloadsTheThumbnailsItStillLacks() throws Exception
	{
		StickersFragment panel = openPanel();
		ChatStickersFragmentChild page = (ChatStickersFragmentChild) child(panel, ChatStickersFragmentChild.class);
		ChatStickersAdapter stickers = (ChatStickersAdapter) page.getStickersGridView().getAdapter();
		// The expected thumbnail files are fixed up front so the later checks and the deletion
		// refer to the same paths.
		File[] thumbnails = new File[stickers.getCount()];
		for (int i = 0; i < thumbnails.length; i++)
			thumbnails[i] = new File(Utils.getStickersCacheDir(app), stickers.getStickersArrayList().get(i).getContent() + "_small.png");
		// all of them are in once the page's progress bar is hidden again
		View progress = page.getView().findViewById(R.id.categories_progresss);
		// The page hides its progress bar when its load finishes; both conditions are awaited so
		// none of the downloads is still running.
		waitFor(() -> progress.getVisibility() == View.INVISIBLE && java.util.Arrays.stream(thumbnails).allMatch(File::exists));

		// one is lost, as when the page is left before it arrives (not the first, which the strip shows)
		assertTrue(thumbnails[1].delete());
		ViewPager pager = (ViewPager) panel.getView().findViewById(R.id.pager);
		// Paging to the second category and back, each with 500 ms of looper time, makes the first
		// page load again and find the missing thumbnail.
		pager.setCurrentItem(1);
		pass(500);
		pager.setCurrentItem(0);
		pass(500);
		waitFor(thumbnails[1]::exists);
	}

	@Test
	public void aReceivedStickerIsAnsweredWithATappedAutoReply() throws Exception
	{
		// The peer sends the user a sticker, flagged with isSticker, straight to the server.
		call("insertPrivatePhoto.php", "me", "" + peer, "targetUserId", me, "name", "_sticker_Cat3", "isSticker", "1");
		// The receive is triggered directly instead of waiting for a push.
		EllariaApplication.getInstance().receiveMessagesFromServer();
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE INCOMING_MESSAGE=1 AND CONTENT='_sticker_Cat3'") == 1);

		// the chat shows the sticker last, so the panel offers the replies getStickerResponsds.php gives for it
		PrivateMessageActivity chat = openChat();
		PrivateMessageFragment fragment = (PrivateMessageFragment) chat.getSupportFragmentManager().findFragmentById(R.id.fragments_container);
		RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat_listView);
		// Rows bind only after layout; the 20000-pixel height lets every row of the short chat be
		// laid out at once.
		waitFor(() -> list.getAdapter().getItemCount() >= 1);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 1080, 20000);
		StickersFragment panel = (StickersFragment) fragment.getChildFragmentManager().findFragmentById(R.id.stickers_container);
		// Because the last message in the chat is a received sticker, the panel is set to offer
		// replies before it is even opened.
		assertTrue(panel.isShowAutoReplay());
		chat.findViewById(R.id.btn_stickers).performClick();
		pass(500);
		// A one-element array, because the lambda cannot assign a local variable.
		Fragment[] replies = new Fragment[1];
		// Polls until the reply fragment has a view and its third slot carries the last reply's
		// tag; the other two slots are checked after that.
		waitFor(() -> (replies[0] = child(panel, AutoReplyFragmentChild.class)) != null
				&& "_sticker_Cat12".equals(replies[0].getView().findViewById(R.id.auto_reply_3).getTag()));
		View first = replies[0].getView().findViewById(R.id.auto_reply_1);
		assertEquals("_sticker_Cat8", first.getTag());
		assertEquals("_sticker_Cat10", replies[0].getView().findViewById(R.id.auto_reply_2).getTag());

		// a tap sends the reply; until the server has it, the row shows as on its way, not sent
		CountDownLatch sendQueue = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try
			{
				sendQueue.await();
			}
			catch (InterruptedException e)
			{
				// An interrupt is rethrown unchecked, since the Runnable cannot throw
				// InterruptedException.
				throw new RuntimeException(e);
			}
		});
		first.performClick();
		pass(600);
		PrivateMessageAdapter adapter = (PrivateMessageAdapter) list.getAdapter();
		PrivateMessage[] reply = new PrivateMessage[1];
		// The reply is found by content in the adapter's list, because its position in the chat is
		// not fixed.
		waitFor(() -> {
			for (PrivateMessage m : adapter.getImArrayList())
				if ("_sticker_Cat8".equals(m.getContent()))
					reply[0] = m;
			return reply[0] != null;
		});
		assertFalse(Status.isMessageSent(reply[0].getStatus()));
		assertTrue(Status.isOnSendingProcess(reply[0].getStatus()));
		// Once a reply has been chosen, the panel stops offering replies.
		assertFalse(panel.isShowAutoReplay());
		// Releasing the latch lets the queued send run; the reply then reaches the server and its
		// row gains the SENT flag.
		sendQueue.countDown();
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + peer).contains("\"_sticker_Cat8\""));
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE CONTENT='_sticker_Cat8' AND INCOMING_MESSAGE=0 AND STATUS=" + (Status.STICKER.flag | Status.SENT.flag)) == 1);
	}

	// ---- helpers

	private PrivateMessageActivity openChat() throws Exception
	{
		// A plain activity stands in as the launcher; the intent that openPrivateChat starts is
		// captured and used to build the chat, so the chat gets the same extras.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		ActionHelper.openPrivateChat(from, "peer", peer, -1, 1);
		Intent intent = shadowOf(from).getNextStartedActivity();
		PrivateMessageActivity chat = Robolectric.buildActivity(PrivateMessageActivity.class, intent).setup().get();
		idle();
		return chat;
	}

	/** Opens a chat with the peer, then its sticker panel, and waits for the panel's five categories. */
	private StickersFragment openPanel() throws Exception
	{
		PrivateMessageActivity chat = openChat();
		PrivateMessageFragment fragment = (PrivateMessageFragment) chat.getSupportFragmentManager().findFragmentById(R.id.fragments_container);
		chat.findViewById(R.id.btn_stickers).performClick();
		pass(500);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.stickers_container).getVisibility());
		StickersFragment panel = (StickersFragment) fragment.getChildFragmentManager().findFragmentById(R.id.stickers_container);
		waitFor(() -> panel.getmChatStickersViewPagerAdapter().getCount() == 5);
		return panel;
	}

	/**
	 * Returns the first child fragment of the given type whose view exists, or null; callers poll
	 * on it because pages are created asynchronously.
	 */
	private static Fragment child(StickersFragment panel, Class<? extends Fragment> type)
	{
		for (Fragment f : panel.getChildFragmentManager().getFragments())
			if (type.isInstance(f) && f.getView() != null)
				return f;
		return null;
	}

	/**
	 * Advances the main looper in 100 ms steps, rounding ms up to a multiple of 100 (150 gives two
	 * steps, so 200 ms), then sleeps 20 ms of real time for background threads.
	 */
	private static void pass(long ms) throws Exception
	{
		for (long t = 0; t < ms; t += 100)
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		Thread.sleep(20);
	}

	/**
	 * Returns the number of rows the raw query yields on the app database; try-with-resources
	 * closes the cursor.
	 */
	private int count(String sql)
	{
		try (Cursor c = DatabaseManager.getInstance(app).getReadableDatabase().rawQuery(sql, null))
		{
			return c.getCount();
		}
	}
}
