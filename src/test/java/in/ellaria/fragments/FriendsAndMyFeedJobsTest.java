/*
 * Robolectric tests that drive the main screen's friends grid (tab 3) and own-post feed (tab 2)
 * from start to finish. Each test signs up a user, makes server calls that send or post as other
 * users, starts EllariaActivity, and selects a tab. It then polls the page's RecyclerView and the
 * local tables THREADS2 and IM_TABLE with waitFor, because loading, storing and refreshing finish
 * asynchronously. The helpers find a tile by the name it shows, so the assertions check the order
 * of positions rather than fixed row contents.
 */
package in.ellaria.fragments;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import in.ellaria.EllariaApplication;
import in.ellaria.R;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.activitys.privateMessage.PrivateMessageActivity;
import in.ellaria.activitys.profile.NewProfileActivity;
import in.ellaria.activitys.search.SearchActivity;
import in.ellaria.database.DatabaseManager;
import in.ellaria.database.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static in.ellaria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * FriendsListFragment (the grid of chat threads) and MyFeedFragment (my own posts): the main screen's
 * "Friends" and "Me" pages, opened by their tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsAndMyFeedJobsTest
{
	private Application app;

	@Before
	public void setUp()
	{
		// Re-read before each test so that the database queries in the helpers go to this test's
		// application.
		app = RuntimeEnvironment.getApplication();
	}

	// ---- the friends grid

	@Test
	public void gridListsTheThreadsNewestFirstAndATapOpensTheChat() throws Exception
	{
		String me = signUpInApp("amy_grid");
		long hal = other("hal_grid"), ivy = other("ivy_grid");
		// The messages are sent before the main screen starts, so they arrive with its first load.
		// hal's message gets the earlier second.
		chats(me, hal, ivy);
		EllariaActivity main = startWithThreads(hal, ivy).get();
		RecyclerView grid = grid(page(main, 3));

		// Waits until hal's tile sits past the first two positions, which means the threads have
		// been loaded.
		waitFor(() -> tile(grid, "hal_grid") > 1);
		// Newest first: ivy wrote a second later, so with ivy at position 2, hal is at 3.
		assertEquals(tile(grid, "ivy_grid") + 1, tile(grid, "hal_grid"));
		// The counter shows the single unread message that ivy sent.
		assertEquals("1", shownText(grid, tile(grid, "ivy_grid"), R.id.friendlist_messages_counter));

		shownRow(grid, tile(grid, "ivy_grid")).findViewById(R.id.click_area).performClick();
		Intent chat = nextStarted(PrivateMessageActivity.class);
		assertEquals(ivy, chat.getLongExtra("userID", -1));
		// The chat intent carries the local THREADS2 row id as well as the user id.
		assertEquals(threadId(ivy), chat.getIntExtra("threadID", -1));
	}

	@Test
	public void aStarredThreadComesFirstAndLosesItsStarAgain() throws Exception
	{
		String me = signUpInApp("bea_star");
		long hal = other("hal_star"), ivy = other("ivy_star");
		chats(me, hal, ivy);
		RecyclerView grid = grid(page(startWithThreads(hal, ivy).get(), 3));
		// Position 3 here means that hal, the older thread, sits below ivy before any star is set.
		waitFor(() -> tile(grid, "hal_star") == 3);

		// FAVORITE is a bit field. Saving it first lets the test check that only bit 2 changes.
		// For example, 1 becomes 3 when starred and goes back to 1 when unstarred.
		int before = favorite(hal);

		// the star is set at once; the database follows, and the grid, reloaded from it, puts the thread first
		star(grid, "hal_star").performClick();
		// The star's full opacity is set on the click itself, before the database write and the
		// reload.
		assertEquals(1.0f, star(grid, "hal_star").getAlpha(), 0);
		waitFor(() -> tile(grid, "hal_star") == 2 && tile(grid, "ivy_star") == 3);
		assertEquals(before | 2, favorite(hal));
		assertEquals(1.0f, star(grid, "hal_star").getAlpha(), 0);

		// unstarred, the favourite bit alone is cleared
		star(grid, "hal_star").performClick();
		// 0.6 is the alpha of an unstarred star, with a small tolerance for float rounding.
		assertEquals(0.6f, star(grid, "hal_star").getAlpha(), 0.001);
		waitFor(() -> tile(grid, "ivy_star") == 2 && tile(grid, "hal_star") == 3);
		assertEquals(before & ~2, favorite(hal));
	}

	@Test
	public void aLongPressDeletesTheThreadAndItsMessages() throws Exception
	{
		String me = signUpInApp("cal_delete");
		long hal = other("hal_delete"), ivy = other("ivy_delete");
		chats(me, hal, ivy);
		RecyclerView grid = grid(page(startWithThreads(hal, ivy).get(), 3));
		waitFor(() -> tile(grid, "hal_delete") > 1);
		int thread = threadId(hal);

		// The long press must be consumed (return true) for the confirmation dialog to appear.
		assertTrue(shownRow(grid, tile(grid, "hal_delete")).findViewById(R.id.click_area).performLongClick());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The tile disappears from the grid right after the idle.
		assertEquals(-1, tile(grid, "hal_delete"));
		// The THREADS2 row and its IM_TABLE messages are removed later, so both are polled
		// together.
		waitFor(() -> threadId(hal) == -1 && count("SELECT * FROM IM_TABLE WHERE THREAD_ID=" + thread) == 0);
	}

	@Test
	public void aSearchKeepsTheMatchingThreadsThenThePeopleTheServerFinds() throws Exception
	{
		String me = signUpInApp("dot_search");
		long hal = other("hal_search"), ivy = other("ivy_search");
		other("ivy_search_too");
		chats(me, hal, ivy);
		EllariaActivity main = startWithThreads(hal, ivy).get();
		RecyclerView grid = grid(page(main, 3));
		// the people the server suggests (all not yet followed) are in
		waitFor(() -> tile(grid, "ivy_search_too") > 3);

		app.sendBroadcast(new Intent("in.ellaria.PERFORM_SEARCH").putExtra("keyWord", "ivy_search"));
		// The search broadcast drops the thread that doesn't match. The matching thread stays at
		// position 2, and the server's match follows at position 4.
		waitFor(() -> tile(grid, "hal_search") == -1 && tile(grid, "ivy_search_too") == 4);
		assertEquals(2, tile(grid, "ivy_search"));
		// Rows for people found by the server hide the star, because there is no thread to
		// favourite.
		assertEquals(View.GONE, shownRow(grid, 4).findViewById(R.id.friendlist_favorite).getVisibility());
	}

	@Test
	public void exploreOpensTheSearchWithTheUsersOfMyThreads() throws Exception
	{
		String me = signUpInApp("eve_explore");
		long hal = other("hal_explore"), ivy = other("ivy_explore");
		chats(me, hal, ivy);
		EllariaActivity main = startWithThreads(hal, ivy).get();
		RecyclerView grid = grid(page(main, 3));
		waitFor(() -> tile(grid, "hal_explore") > 1);

		app.sendBroadcast(new Intent("in.ellaria.OPEN_EXPLORE_ACTIVITY"));
		idle();
		Intent explore = nextStarted(SearchActivity.class);
		// The users extra lists the thread users' ids as strings.
		assertTrue(explore.getStringArrayListExtra("users").contains("" + hal));
		assertTrue(explore.getStringArrayListExtra("users").contains("" + ivy));

		// the Plus tile does the same
		shownRow(grid, 0).findViewById(R.id.click_area).performClick();
		// Tapping the tile at position 0 sends exactly the two thread users, with no duplicates
		// and no suggestions.
		assertEquals(2, nextStarted(SearchActivity.class).getStringArrayListExtra("users").size());
	}

	@Test
	public void tappingASuggestedPersonFollowsThemAndTheirThreadJoinsTheGrid() throws Exception
	{
		String me = signUpInApp("fay_follow");
		long kai = other("kai_suggested");
		EllariaActivity main = startMainScreen().get();
		RecyclerView grid = grid(page(main, 3));
		// kai has no thread yet, so his tile is a suggestion beyond position 2, with the star
		// hidden.
		waitFor(() -> tile(grid, "kai_suggested") > 2);
		assertEquals(View.GONE, star(grid, "kai_suggested").getVisibility());

		shownRow(grid, tile(grid, "kai_suggested")).findViewById(R.id.click_area).performClick();
		assertEquals(kai, nextStarted(PrivateMessageActivity.class).getLongExtra("userID", -1));
		// the chat room added to the database (MESSAGE_ADDED_TO_DB) brings it in as a thread, with its star
		waitFor(() -> tile(grid, "kai_suggested") == 2);
		// Once kai's thread exists in the database, his tile moves up to position 2 and shows the
		// star like any thread.
		assertEquals(View.VISIBLE, star(grid, "kai_suggested").getVisibility());
		waitFor(() -> call("follow/getFollowingList.php", "me", me, "userId", me).contains("kai_suggested"));
	}

	@Test
	public void aChatReceivedWhileTheGridIsShownJoinsItWithItsUnreadMark() throws Exception
	{
		String me = signUpInApp("gus_receive");
		long jon = other("jon_receive");
		EllariaActivity main = startMainScreen().get();
		RecyclerView grid = grid(page(main, 3));
		// Waits for the first two positions to fill, so that position 2 can later be tied to jon.
		waitFor(() -> grid.getAdapter().getItemCount() >= 2);

		call("sendPrivateMessage.php", "me", "" + jon, "targetUserId", me, "message", "are you there?");
		// the main screen checks for new messages every 60 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// After the 60 s check, jon's thread takes the first thread position.
		waitFor(() -> tile(grid, "jon_receive") == 2);
		// Exactly one unread message is counted for jon's thread.
		assertEquals("1", shownText(grid, 2, R.id.friendlist_messages_counter));
	}

	// ---- my feed

	@Test
	public void myFeedListsMyPostsNewestFirstAndOpensMyProfile() throws Exception
	{
		String me = signUpInApp("gil_posts");
		post("first light");
		// The two posts get different seconds, so their order in the feed is defined.
		nextSecond();
		post("second wind");
		EllariaActivity main = startMainScreen().get();
		RecyclerView feed = (RecyclerView) page(main, 2).getView().findViewById(R.id.rv);

		// Position 0 of the feed holds the profile row. Posts start at 1, newest first.
		waitFor(() -> "second wind".equals(shownText(feed, 1, R.id.im_message)));
		assertEquals("first light", shownText(feed, 2, R.id.im_message));

		shownRow(feed, 0).findViewById(R.id.edit_profile).performClick();
		assertEquals(Long.parseLong(me), nextStarted(NewProfileActivity.class).getLongExtra("userID", -1));
	}

	@Test
	public void aPostMadeWhileMyFeedIsShownJoinsItAndItsLikeReachesTheServer() throws Exception
	{
		String me = signUpInApp("hana_like");
		EllariaActivity main = startMainScreen().get();
		RecyclerView feed = (RecyclerView) page(main, 2).getView().findViewById(R.id.rv);

		post("kites at noon");
		waitFor(() -> call("messaging/readUserPublicPosts.php", "me", me, "sourceUserId", me).contains("kites at noon"));
		// the post's public id comes back with the next check for messages, 60 s on (NEW_MESSAGES_ARRIVED)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// The like button only becomes visible once the post has a public id, so this wait also
		// covers that.
		waitFor(() -> "kites at noon".equals(shownText(feed, 1, R.id.im_message)) && shownRow(feed, 1).findViewById(R.id.like).getVisibility() == View.VISIBLE);
		// The lazy .*? captures the first generic_message_id in the response. For example,
		// ..."generic_message_id":42,... gives "42".
		String post = call("messaging/readUserPublicPosts.php", "me", me, "sourceUserId", me).replaceAll(".*?\"generic_message_id\":([0-9]+).*", "$1");

		shownRow(feed, 1).findViewById(R.id.like_parent).performClick();
		// The id is sent as a one-element JSON string array, such as ["42"]. The like counts once
		// the server reports one like.
		waitFor(() -> call("getPublicMessagesInfo.php", "me", me, "postsIds", "[\"" + post + "\"]").contains("\"count_likes\":1"));
	}

	// ---- helpers

	/** hal writes to me, then (a second later, so the threads' dates differ) ivy does. */
	private static void chats(String me, long hal, long ivy) throws Exception
	{
		call("sendPrivateMessage.php", "me", "" + hal, "targetUserId", me, "message", "hello from hal");
		// Makes hal's and ivy's threads differ in second-resolution dates, and so fixes their
		// order in the grid.
		nextSecond();
		call("sendPrivateMessage.php", "me", "" + ivy, "targetUserId", me, "message", "hello from ivy");
	}

	private static void nextSecond() throws InterruptedException
	{
		// Busy-waits in 20 ms sleeps until the epoch second changes. For example, a start at
		// second 1000 returns once 1001 begins.
		long now = System.currentTimeMillis() / 1000;
		while (System.currentTimeMillis() / 1000 == now)
			Thread.sleep(20);
	}

	/** A status posted to my followers, as the composer's send button posts it (SendContentActivity.sendTextMessage). */
	private void post(String text) throws Exception
	{
		EllariaApplication.getInstance().sendUserMessage(text, 1, true, Status.SENDING.flag, "EllariaCast", 300, false);
		// Waits until the composer's send has stored exactly one local row with that content.
		waitFor(() -> count("SELECT * FROM IM_TABLE WHERE CONTENT='" + text + "'") == 1);
	}

	/** The main screen's page at that tab, its tab tapped. */
	private static Fragment page(EllariaActivity main, int tab) throws InterruptedException
	{
		((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).select();
		// Selecting the tab alone doesn't finish the page change, so the idle lets it complete
		// before the fragment is read.
		idle();
		return main.mSectionsPagerAdapter.getItem(tab);
	}

	private static RecyclerView grid(Fragment friends)
	{
		return (RecyclerView) friends.getView().findViewById(R.id.rv);
	}

	/** The position of the tile showing this name, or -1 (the fixed tiles keep a recycled name, hidden). */
	private static int tile(RecyclerView grid, String name)
	{
		// Scans every adapter position. The name must also be visible, since fixed tiles can keep
		// a hidden name from a recycled row.
		for (int i = 0; i < grid.getAdapter().getItemCount(); i++)
			if (name.equals(shownText(grid, i, R.id.friendlist_user_name)) && shownRow(grid, i).findViewById(R.id.friendlist_user_name).getVisibility() == View.VISIBLE)
				return i;
		// -1 means no visible tile shows that name, for example a thread that was deleted or
		// filtered out.
		return -1;
	}

	private static View star(RecyclerView grid, String name)
	{
		return shownRow(grid, tile(grid, name)).findViewById(R.id.friendlist_favorite);
	}

	private int threadId(long sourceId)
	{
		// The query reads only the first row for that source. The value is -1 until the thread has
		// been stored.
		try (Cursor c = DatabaseManager.getInstance(app).getReadableDatabase().rawQuery("SELECT ID FROM THREADS2 WHERE SOURCE_ID=" + sourceId, null))
		{
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
	}

	private int favorite(long sourceId)
	{
		try (Cursor c = DatabaseManager.getInstance(app).getReadableDatabase().rawQuery("SELECT FAVORITE FROM THREADS2 WHERE SOURCE_ID=" + sourceId, null))
		{
			// -1 here means there is no thread row, not a value of the bit field.
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
	}

	private int count(String sql)
	{
		try (Cursor c = DatabaseManager.getInstance(app).getReadableDatabase().rawQuery(sql, null))
		{
			// Counts the rows the query returns, so 0 means nothing matched.
			return c.getCount();
		}
	}

	/**
	 * Starts the main screen and waits until it has stored the two chats it received (told to its drawer)
	 * and restored my following list (MESSAGE_ADDED_TO_DB, which sets the grid back to all threads).
	 */
	private ActivityController<EllariaActivity> startWithThreads(long hal, long ivy) throws Exception
	{
		ActivityController<EllariaActivity> controller = startMainScreen();
		// All four conditions must hold together. The broadcast check looks through every
		// broadcast sent since the application started, not just those sent after this call.
		waitFor(() -> threadId(hal) != -1 && threadId(ivy) != -1 && controller.get().pms.size() == 2
				&& shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "in.ellaria.MESSAGE_ADDED_TO_DB".equals(i.getAction())));
		return controller;
	}

}
