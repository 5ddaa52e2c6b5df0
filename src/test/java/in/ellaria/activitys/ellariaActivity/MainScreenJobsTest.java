/*
 * Tests of the main screen, EllariaActivity. They cover its tabs and drawer, feed rows and their
 * actions, sharing, the photo preview, the online tab, the chat threads in the drawer, recreation,
 * back presses, exit and crash restarts, tips and the rate prompt. Each test signs up through the
 * app and sets up server data with call before startMainScreen, so the data is there for the
 * screen's first loads. The helpers feedRow, position and tip find views by the text they show,
 * and feedRow waits until the row exists.
 */
package in.ellaria.activitys.ellariaActivity;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import in.ellaria.R;
import in.ellaria.VeemPreviewDialogBox;
import in.ellaria.activitys.MainActivity;
import in.ellaria.activitys.postActivity.PostActivity;
import in.ellaria.activitys.activityies.ActivitiesActivity;
import in.ellaria.activitys.ellariaActivity.fragments.MainFeedFragment;
import in.ellaria.activitys.privateMessage.PrivateMessageActivity;
import in.ellaria.activitys.profile.NewProfileActivity;
import in.ellaria.database.DB_SetFavoriteThread;
import in.ellaria.database.DatabaseManager;
import in.ellaria.database.ThreadStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

import static in.ellaria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the main screen, signed in through the app's own sign-up against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest
{
	/**
	 * The application, used to reach the database file, its path and shared preferences.
	 */
	private Application app;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void mainScreenShowsTabsDrawerAndOpensActivities() throws Exception
	{
		signUpInApp("mia_main");
		EllariaActivity main = startMainScreen().get();

		TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
		// The four tabs must appear in this order: Feed, Online, Me, Friends.
		assertEquals(4, tabs.getTabCount());
		assertEquals("Feed", tabs.getTabAt(0).getText().toString());
		assertEquals("Online", tabs.getTabAt(1).getText().toString());
		assertEquals("Me", tabs.getTabAt(2).getText().toString());
		assertEquals("Friends", tabs.getTabAt(3).getText().toString());

		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		// Six steps of 100 ms each, 600 ms in all. Each step runs the looper's frames, then
		// computeScroll, which advances the drawer's slide one step until it is fully open.
		for (int i = 0; i < 6; i++)
		{
			// the slide runs frame by frame
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			drawer.computeScroll();
		}
		assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));

		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_activities));
		// The activities menu item must start ActivitiesActivity.
		nextStarted(ActivitiesActivity.class);
	}

	@Test
	public void feedShowsAFollowedUsersPostAndItsActionsReachTheServer() throws Exception
	{
		String me = signUpInApp("nora_feed");
		long dan = other("dan_feed");
		call("follow/follow.php", "me", me, "userId", "" + dan, "follow", "2");
		// The followed account posts before the main screen starts, so the post is waiting for the
		// screen's first receive.
		call("sendPrivateMessage.php", "me", "" + dan, "targetUserId", "300", "message", "sunny on the pier");
		EllariaActivity main = startMainScreen().get();

		feedRow(main, "sunny on the pier");
		// received on resume, stored, shown, and confirmed: the server gives it no more
		waitFor(() -> "[]".equals(call("messaging/receiveMessages.php", "me", me).replaceAll(".*\"messages\":(\\[[^]]*]).*", "$1")));
		// The lazy prefix takes the first generic_message_id. In …"generic_message_id":57,… the
		// capture is "57".
		long post = Long.parseLong(call("messaging/readUserPublicPosts.php", "me", me, "sourceUserId", "" + dan).replaceAll(".*?\"generic_message_id\":([0-9]+).*", "$1"));

		// the row as shown now: the feed may have bound it anew meanwhile
		feedRow(main, "sunny on the pier").findViewById(R.id.like_parent).performClick();
		// One tap must raise the post's like count on the server to exactly 1.
		waitFor(() -> call("getPublicMessagesInfo.php", "me", me, "postsIds", "[\"" + post + "\"]").contains("\"count_likes\":1"));

		feedRow(main, "sunny on the pier").findViewById(R.id.reply_parent).performClick();
		Intent chat = nextStarted(PrivateMessageActivity.class);
		assertEquals(dan, chat.getLongExtra("userID", -1));
		// Replying opens the chat with the poster, and the post's text is passed as the quote.
		assertEquals("sunny on the pier", chat.getStringExtra("quote"));

		feedRow(main, "sunny on the pier").findViewById(R.id.im_message).performClick();
		assertEquals(post, nextStarted(PostActivity.class).getLongExtra("messageId", -1));

		feedRow(main, "sunny on the pier").findViewById(R.id.im_user_image).performClick();
		assertEquals(dan, nextStarted(NewProfileActivity.class).getLongExtra("userID", -1));

		// the star makes the poster's thread a favourite
		feedRow(main, "sunny on the pier").findViewById(R.id.feed_favorite).performClick();
		waitFor(() -> {
			// The cursor is closed on each poll by try-with-resources. The thread row is matched
			// by the poster's id as SOURCE_ID.
			try (Cursor c = DatabaseManager.getInstance(app).getReadableDatabase().rawQuery("SELECT FAVORITE FROM THREADS2 WHERE SOURCE_ID=?", new String[]{"" + dan}))
			{
				return c.moveToFirst() && ThreadStatus.isFavorite(c.getInt(0));
			}
		});
	}

	@Test
	public void forwardingAPostSharesItWithMyFollowers() throws Exception
	{
		String me = signUpInApp("kim_forward");
		long lou = other("lou_forward"), fan = other("max_forward");
		call("follow/follow.php", "me", me, "userId", "" + lou, "follow", "2");
		// The follow goes the other way here: the second account follows the signed-in user, so
		// that account is the one that receives the share.
		call("follow/follow.php", "me", "" + fan, "userId", me, "follow", "2");
		call("sendPrivateMessage.php", "me", "" + lou, "targetUserId", "300", "message", "worth sharing");
		EllariaActivity main = startMainScreen().get();

		feedRow(main, "worth sharing").findViewById(R.id.forward_parent).performClick();
		// Idling lets the confirmation dialog show before its positive button is pressed.
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// my follower gets it as my share of lou's post
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + fan).contains("\"is_forward\":true"));
	}

	@Test
	public void aSharedPostOpensItsAuthorFromTheAvatarAndTheSharerFromTheSharedLabel() throws Exception
	{
		String me = signUpInApp("ned_shared");
		long kim = other("kim_shared"), lou = other("lou_shared");
		call("follow/follow.php", "me", me, "userId", "" + kim, "follow", "2");
		call("sendPrivateMessage.php", "me", "" + lou, "targetUserId", "300", "message", "passed along");
		String post = call("messaging/readUserPublicPosts.php", "me", "" + kim, "sourceUserId", "" + lou).replaceAll(".*?\"generic_message_id\":([0-9]+).*", "$1");
		// The second account shares the third account's post. The signed-in user follows only the
		// sharer, so the post reaches the feed as a share.
		call("messaging/forwardMessage.php", "me", "" + kim, "messageId", post);
		EllariaActivity main = startMainScreen().get();

		feedRow(main, "passed along").findViewById(R.id.im_user_image).performClick();
		// On a shared post, the avatar leads to the author, and the shared-by name on the next
		// line leads to the sharer.
		assertEquals(lou, nextStarted(NewProfileActivity.class).getLongExtra("userID", -1));
		feedRow(main, "passed along").findViewById(R.id.im_forward_username).performClick();
		assertEquals(kim, nextStarted(NewProfileActivity.class).getLongExtra("userID", -1));
	}

	@Test
	public void aPhotoPostOpensItsPreview() throws Exception
	{
		String me = signUpInApp("olga_photo");
		long eli = other("eli_photo");
		call("follow/follow.php", "me", me, "userId", "" + eli, "follow", "2");
		call("insertPrivatePhoto.php", "me", "" + eli, "targetUserId", "300", "name", "pier_photo", "isSticker", "false");
		EllariaActivity main = startMainScreen().get();
		// the host's part: the preview's voice is a playable stream
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://app.sampleapi.example/deploy/2.7/cmd/audio.php?f=pier_photo&uid=" + me),
				new ShadowMediaPlayer.MediaInfo(1000, 0));

		// With null text, feedRow returns the first row that contains an image view.
		View row = feedRow(main, null);
		row.findViewById(R.id.im_img).performClick();
		idle();
		// The preview is looked up by the empty tag it is added under, and it must be a
		// VeemPreviewDialogBox.
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag(""));
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("") instanceof VeemPreviewDialogBox);
	}

	@Test
	public void onlineTabListsFriendsThenSuggestionsAndSaysHi() throws Exception
	{
		String me = signUpInApp("pia_online");
		long friend = other("fay_online"), stranger = other("gus_online");
		call("follow/follow.php", "me", me, "userId", "" + friend, "follow", "2");
		call("online/setOnline.php", "me", "" + friend, "online", "1");
		call("online/setOnline.php", "me", "" + stranger, "online", "1");
		EllariaActivity main = startMainScreen().get();

		main.viewPager.setCurrentItem(1);
		RecyclerView list = (RecyclerView) main.findViewById(R.id.recycleView);
		// The followed friend should be at row 0 and the "suggested" label at row 1, so the other
		// online user must appear after position 1.
		waitFor(() -> position(list, "gus_online") > 1);
		assertEquals("fay_online", shownText(list, 0, R.id.tv_username));
		assertEquals("suggested", shownText(list, 1, R.id.tv_text));

		// The row's action button sends a greeting, which the other account must receive with the
		// signed-in user as source.
		shownRow(list, position(list, "gus_online")).findViewById(R.id.btn_action).performClick();
		String hi = "\"source_user_id\":" + me;
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + stranger).contains(hi));

		shownRow(list, 0).findViewById(R.id.online_user_item).performClick();
		assertEquals(friend, nextStarted(PrivateMessageActivity.class).getLongExtra("userID", -1));
	}

	@Test
	public void drawerShowsReceivedChatsWithUnreadMarksAndFavourites() throws Exception
	{
		String me = signUpInApp("rae_drawer");
		long hal = other("hal_drawer");
		call("sendPrivateMessage.php", "me", "" + hal, "targetUserId", me, "message", "lunch today?");
		ActivityController<EllariaActivity> controller = startMainScreen();
		EllariaActivity main = controller.get();

		RecyclerView drawer = (RecyclerView) main.findViewById(R.id.recycler_view);
		waitFor(() -> drawer.getAdapter().getItemCount() == 1);
		assertEquals("hal_drawer", shownText(drawer, 0, R.id.tv_thread_name));
		// One unread message from the other account shows as a counter of "1".
		assertEquals("1", shownText(drawer, 0, R.id.tv_thread_counter));

		// a thread made a favourite keeps its star in the drawer
		int thread = main.pms.get(0).getThreadID();
		// The favourite is written on the pool executor. Pausing and resuming then makes the
		// screen reload its thread list, so the star is read back from the database.
		new DB_SetFavoriteThread(main, true, thread, 0).executeOnExecutor(in.ellaria.utils.AsyncTask.THREAD_POOL_EXECUTOR);
		idle();
		controller.pause().resume();
		waitFor(() -> main.pms.get(0).isFavorite());
		assertEquals(View.VISIBLE, shownRow(drawer, 0).findViewById(R.id.im_thread_favorite).getVisibility());

		shownRow(drawer, 0).performClick();
		Intent chat = nextStarted(PrivateMessageActivity.class);
		assertEquals(hal, chat.getLongExtra("userID", -1));
		// Tapping the thread opens its chat with both the sender's id and the thread id.
		assertEquals(thread, chat.getIntExtra("threadID", -1));
	}

	@Test
	public void afterTheScreenIsRecreatedTheEmptyFeedStillLeadsToOnline() throws Exception
	{
		signUpInApp("zed_turn");
		ActivityController<EllariaActivity> controller = startMainScreen();
		controller.recreate();
		idle();
		EllariaActivity main = controller.get();

		MainFeedFragment feed = (MainFeedFragment) main.mSectionsPagerAdapter.getItem(0);
		// The feed is empty after the screen is recreated, so its action button must show and move
		// the pager to the Online tab, index 1.
		assertEquals(View.VISIBLE, feed.btnAction.getVisibility());
		feed.btnAction.performClick();
		assertEquals(1, main.viewPager.getCurrentItem());
	}

	@Test
	public void backGoesToTheFeedThenExitsOnTheSecondPress() throws Exception
	{
		signUpInApp("sam_back");
		EllariaActivity main = startMainScreen().get();

		main.viewPager.setCurrentItem(1);
		// The first press on the Online tab only goes back to the Feed tab. On the Feed tab, the
		// first press keeps the screen open and the second one finishes it.
		main.onBackPressed();
		assertEquals(0, main.viewPager.getCurrentItem());
		main.onBackPressed();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void exitFromSettingsWipesTheDatabaseAndRestarts() throws Exception
	{
		signUpInApp("tia_exit");
		ActivityController<EllariaActivity> controller = startMainScreen();
		// The database file exists after the main screen has started.
		assertTrue(app.getDatabasePath("IMDataBase").exists());

		Intent exit = new Intent(app, EllariaActivity.class).putExtra("EXIT", true).putExtra("finishApplication", true);
		// The new intent is delivered between pause and resume, the order in which the platform
		// gives a running activity a new intent.
		controller.pause().newIntent(exit).resume();
		idle();
		assertTrue(controller.get().isFinishing());
		nextStarted(MainActivity.class);
	}

	@Test
	public void aRecordedCrashRestartsFromMainActivity() throws Exception
	{
		signUpInApp("uma_crash");
		ActivityController<EllariaActivity> controller = startMainScreen();
		// commit() writes the flag at once, so it is set before resume reads it.
		prefs().edit().putBoolean("app_has_crashed", true).commit();

		controller.pause().resume();
		nextStarted(MainActivity.class);
		// The default given to getBoolean is true, so a false result proves the flag was written
		// as false and not simply missing.
		assertFalse(prefs().getBoolean("app_has_crashed", true));
	}

	@Test
	public void theFeedTipShowsOnTheFirstStartThenTheReplyTipOnTheFirstScroll() throws Exception
	{
		String me = signUpInApp("ida_tips");
		long joe = other("joe_tips");
		call("follow/follow.php", "me", me, "userId", "" + joe, "follow", "2");
		call("sendPrivateMessage.php", "me", "" + joe, "targetUserId", "300", "message", "tip of the day");
		EllariaActivity main = startMainScreen().get();

		// over the Feed tab until tapped; tapped, it is marked as seen
		View feedTip = tip(main, "See posts in the past 24 hours from people you follow.");
		assertEquals("Welcome to your feed!", ((TextView) feedTip.findViewById(R.id.tv_tip_title)).getText().toString());
		feedTip.performClick();
		// One second of looper time lets the tapped tip go away before the test checks that it is
		// gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(null, tip(main, "See posts in the past 24 hours from people you follow."));
		// The default of false means a true result can only come from the tip being marked as
		// seen.
		assertTrue(prefs().getBoolean("feed_tip", false));

		// then the feed's first scroll that comes to rest shows the reply tip on a post, marked as seen at once
		RecyclerView feed = (RecyclerView) ((MainFeedFragment) main.mSectionsPagerAdapter.getItem(0)).rootView.findViewById(R.id.rv);
		feedRow(main, "tip of the day");
		// feedRow scrolls the feed to the row it reads: back to the top, as a first start shows it
		feed.scrollToPosition(0);
		// A small smooth scroll gives the feed a first scroll that comes to rest, which is when
		// the reply tip is expected to appear.
		feed.smoothScrollBy(0, 10);
		waitFor(() -> tip(main, "Tap to reply and quote.") != null);
		assertTrue(prefs().getBoolean("reply_tip", false));
	}

	@Test
	public void theRatePromptShowsOnTheSixthStartThreeDaysOnAndRatingOpensTheStore() throws Exception
	{
		signUpInApp("lia_rate");
		// each start of the main screen counts
		for (int i = 0; i < 5; i++)
			Robolectric.buildActivity(EllariaActivity.class).create().destroy();
		// Five starts with no wait show no prompt.
		assertEquals(null, ShadowDialog.getLatestDialog());

		// three days on (the prompt reads the wall clock, which the host does not move): the first
		// start as the prompt recorded it, three days earlier
		android.content.SharedPreferences rate = app.getSharedPreferences("rate_me_maybe", 0);
		long first = rate.getLong("time_of_absolute_first_launch", 0);
		// Three days is 259,200,000 ms; it is subtracted from the recorded first launch, so the
		// next start is the sixth start, three days later.
		rate.edit().putLong("time_of_absolute_first_launch", first - Duration.ofDays(3).toMillis()).commit();
		EllariaActivity main = startMainScreen().get();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("You really seem to like this app, It would be great if you took a moment to rate it.",
				((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
		assertEquals("Later", prompt.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		// The prompt shows only a positive button and "Later"; the negative button is hidden.
		assertEquals(View.GONE, prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = shadowOf(main).getNextStartedActivity();
		// Other activities may be started first, so started intents are skipped until the first
		// ACTION_VIEW one.
		while (store != null && !Intent.ACTION_VIEW.equals(store.getAction()))
			store = shadowOf(main).getNextStartedActivity();
		assertEquals("market://details?id=in.ellaria", store.getDataString());
		// Rating also sets the flag that stops the prompt from showing again.
		assertTrue(rate.getBoolean("dont_show_again", false));
	}

	// ---- helpers

	/** The first feed row showing this text (the first photo post's row when null), laid out so it can be tapped. */
	private View feedRow(EllariaActivity main, String text) throws Exception
	{
		RecyclerView feed = (RecyclerView) ((MainFeedFragment) main.mSectionsPagerAdapter.getItem(0)).rootView.findViewById(R.id.rv);
		// A one-element array lets the lambda passed to waitFor record the row it found.
		final View[] found = new View[1];
		waitFor(() -> {
			// The scan starts at index 1 and so skips the first position. It stops at the first
			// match, and returns nothing until shownRow can supply a matching row.
			for (int i = 1; i < feed.getAdapter().getItemCount() && found[0] == null; i++)
			{
				View row = shownRow(feed, i);
				if (row != null && (text == null ? row.findViewById(R.id.im_img) != null : text.equals(shownText(feed, i, R.id.im_message))))
					found[0] = row;
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static int position(RecyclerView list, String userName)
	{
		// -1 if no row's username equals userName.
		for (int i = 0; i < list.getAdapter().getItemCount(); i++)
			if (shownText(list, i, R.id.tv_username).equals(userName))
				return i;
		return -1;
	}

	/** The tooltip showing this text over the main screen, or null. */
	private static View tip(EllariaActivity main, String text)
	{
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches any view whose text contains the given text, ignoring case.
		// Only a tip's content view counts, and its parent, the whole tip, is returned.
		main.findViewById(R.id.drawer_layout).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found)
			if (view.getId() == R.id.tv_tip_content)
				return (View) view.getParent();
		return null;
	}
}
