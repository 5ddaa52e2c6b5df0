/*
 * Robolectric tests of the profile screens, backed by server scripts. Each test signs up a user,
 * sets up other users through call(...) to those scripts, and then opens NewProfileActivity,
 * FollowersActivity or the older ProfileActivity. It drives them with clicks and menu items and
 * checks views, started intents and later server answers. The choreographer is paused before each
 * test, and the view helpers return "" or null until pages and rows exist, so waitFor can poll
 * them safely.
 */
package in.ellaria.activitys.profile;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import in.ellaria.R;
import in.ellaria.activitys.FollowersActivity;
import in.ellaria.activitys.ProfileActivity;
import in.ellaria.activitys.ZoomableActivity;
import in.ellaria.activitys.privateMessage.PrivateMessageActivity;
import in.ellaria.activitys.search.SearchActivity;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.UserInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import static in.ellaria.TestSupport.*;
import static in.ellaria.activitys.postActivity.PostJobsTest.span;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile jobs of a user signed up through the app, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest
{
	@Before
	public void settle()
	{
		settleStart();
	}

	@Test
	public void aProfileOpenedByIdShowsPhotoNamesCountsAndTabs() throws Exception
	{
		// me is the signed-in user's id as a string, and other returns each further user's id as a
		// long.
		String me = signUp("amy_view");
		long bob = other("bob_view");
		call("profile/updateProfile.php", "me", "" + bob, "name", "Bob Viewer", "line", "likes kites");
		call("hashtags/setUserHashtags.php", "me", "" + bob, "hashtags", "#Kites #wind");
		call("follow/follow.php", "me", me, "userId", "" + bob, "follow", "2");
		call("follow/follow.php", "me", "" + bob, "userId", me, "follow", "2");
		// bob sends this text to target 300, and the Posts tab is expected to show it below.
		call("sendPrivateMessage.php", "me", "" + bob, "targetUserId", "300", "message", "kites at dawn");

		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		ActionHelper.openProfile(from, bob, "bob_view");
		NewProfileActivity profile = open(shadowOf(from).getNextStartedActivity()).get();
		// The profile loads asynchronously, so the test waits for the username before reading the
		// other views.
		waitFor(() -> text(profile, R.id.tv_username).equals("@bob_view"));
		assertEquals("Bob Viewer", ((CollapsingToolbarLayout) profile.findViewById(R.id.profile_collapsing_app_bar)).getTitle().toString());
		// One follower and one following come from the two follow calls above, and the button
		// shows FOLLOWING because me follows bob.
		assertEquals("1", text(profile, R.id.tv_followers));
		assertEquals("1", text(profile, R.id.tv_following));
		assertEquals("FOLLOWING", text(profile, R.id.btn_follow));

		// the tabs: About shows the line, Posts the post, Followers the signed-in user (Following: ProfileRulesTest)
		ViewPager pager = (ViewPager) profile.findViewById(R.id.viewpager);
		// Four tabs: About, Posts, Followers and Following.
		assertEquals(4, pager.getAdapter().getCount());
		waitFor(() -> text(pager, R.id.tv_description).equals("likes kites"));
		// a tag of About tapped: a search for it (which trims the tapped text)
		TextView tags = (TextView) pager.findViewById(R.id.tv_hashtags);
		// "#Kites #wind" comes back lowercased, each tag followed by a space: "#kites #wind ".
		assertEquals("#kites #wind ", tags.getText().toString());
		// span from PostJobsTest finds the clickable span over "#kites", and its click starts the
		// search.
		span(tags, "#kites").onClick(tags);
		assertEquals("#kites", nextStarted(SearchActivity.class).getStringExtra("query").trim());
		pager.setCurrentItem(1);
		waitFor(() -> "kites at dawn".equals(rowText(page(pager, 1), 0, R.id.im_message)));
		profile.findViewById(R.id.tv_followers).performClick();
		// Tapping the followers count switches the pager to tab 2, and the following title
		// switches it to tab 3.
		assertEquals(2, pager.getCurrentItem());
		waitFor(() -> "amy_view".equals(rowText(page(pager, 2), 0, R.id.follower_username)));
		profile.findViewById(R.id.title_following).performClick();
		assertEquals(3, pager.getCurrentItem());

		profile.findViewById(R.id.header_small_photo).performClick();
		Intent zoom = shadowOf(profile).getNextStartedActivity();
		assertEquals(ZoomableActivity.class.getName(), zoom.getComponent().getClassName());
		// The zoom link ends with the viewed user's id, here profile=<bob>.
		assertTrue(zoom.getStringExtra("imageLink").endsWith("profile=" + bob));
	}

	@Test
	public void followBlockPromoteAndChatFromAProfile() throws Exception
	{
		String me = signUp("cai_follow");
		long dan = other("dan_follow"), eve = other("eve_follow");
		// eve follows cai, so later cai has a follower to introduce dan to.
		call("follow/follow.php", "me", "" + eve, "userId", me, "follow", "2");
		NewProfileActivity profile = open(new Intent(RuntimeEnvironment.getApplication(), NewProfileActivity.class)
				.putExtra("userID", dan).putExtra("userName", "dan_follow")).get();
		// The follow button stays disabled until the follow state has loaded.
		waitFor(() -> profile.findViewById(R.id.btn_follow).isEnabled());
		assertEquals("FOLLOW", text(profile, R.id.btn_follow));

		profile.findViewById(R.id.btn_follow).performClick();
		// The label flips right after the click. The server's followers list catches up later,
		// hence the waitFor.
		assertEquals("FOLLOWING", text(profile, R.id.btn_follow));
		// Matching the quoted name avoids a hit on a longer name that contains it.
		waitFor(() -> call("follow/getFollowersList.php", "me", me, "userId", "" + dan).contains("\"cai_follow\""));
		profile.findViewById(R.id.btn_follow).performClick();
		assertEquals("FOLLOW", text(profile, R.id.btn_follow));
		waitFor(() -> !call("follow/getFollowersList.php", "me", me, "userId", "" + dan).contains("\"cai_follow\""));

		profile.onOptionsItemSelected(new RoboMenuItem(R.id.profile_menu_block));
		// Block and unblock go through the menu handler directly. isBlocked.php then reports "yes"
		// or "no".
		waitFor(() -> call("isBlocked.php", "me", me, "blockedUserId", "" + dan).contains("\"yes\""));
		profile.onOptionsItemSelected(new RoboMenuItem(R.id.profile_menu_unblock));
		waitFor(() -> call("isBlocked.php", "me", me, "blockedUserId", "" + dan).contains("\"no\""));

		// dan has no followers: his followers tab offers to introduce him to mine
		ViewPager pager = (ViewPager) profile.findViewById(R.id.viewpager);
		pager.setCurrentItem(2);
		// The action button is looked up in the list's parent, and it becomes visible only because
		// dan has no followers.
		waitFor(() -> page(pager, 2) != null && ((View) page(pager, 2).getParent()).findViewById(R.id.btn_action).getVisibility() == View.VISIBLE);
		((View) page(pager, 2).getParent()).findViewById(R.id.btn_action).performClick();
		// Clicking it sends cai's follower eve a message introducing dan.
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + eve).contains("introduces @dan_follow"));

		profile.findViewById(R.id.btn_message).performClick();
		Intent chat = shadowOf(profile).getNextStartedActivity();
		assertEquals(PrivateMessageActivity.class.getName(), chat.getComponent().getClassName());
		// The chat opens with dan's id and username as its extras.
		assertEquals(dan, chat.getLongExtra("userID", -1));
		assertEquals("dan_follow", chat.getStringExtra("userName"));
	}

	@Test
	public void theFollowersGridOpensTheOlderProfileWhichFollowsAndOpensChat() throws Exception
	{
		String me = signUp("fay_grid");
		long gil = other("gil_grid"), hal = other("hal_grid");
		call("profile/updateProfile.php", "me", "" + hal, "name", "Hal Grid", "line", "on the grid");
		call("follow/follow.php", "me", "" + hal, "userId", "" + gil, "follow", "2");
		// gil and hal follow each other, so gil's followers grid holds exactly hal.
		call("follow/follow.php", "me", "" + gil, "userId", "" + hal, "follow", "2");

		// as ProfileActivity's followers count and ChatRoomActivity open it
		FollowersActivity grid = Robolectric.buildActivity(FollowersActivity.class, new Intent(RuntimeEnvironment.getApplication(), FollowersActivity.class)
				.putExtra("show_subscribers", true).putExtra("userID", gil).putExtra("followersCount", 1)).setup().get();
		RecyclerView cards = (RecyclerView) grid.findViewById(R.id.rv);
		waitFor(() -> "hal_grid".equals(rowText(cards, 0, R.id.person_name)));
		// The subtitle reads "1 Followers" for a count of 1.
		assertEquals("1 Followers", text(grid, R.id.toolbar_subtitle));
		row(cards, 0).findViewById(R.id.cv).performClick();
		Intent opened = shadowOf(grid).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), opened.getComponent().getClassName());
		// A card click opens the older ProfileActivity with the card's user id.
		assertEquals(hal, opened.getLongExtra("userID", -1));

		ProfileActivity old = Robolectric.buildActivity(ProfileActivity.class, opened).setup().get();
		waitFor(() -> text(old, R.id.profile_line_tv).equals("on the grid"));
		// The subtitle repeats the userName extra of the intent that opened it.
		assertEquals(opened.getStringExtra("userName"), text(old, R.id.toolbar_subtitle));
		// The older screen labels the button "Follow", unlike the newer one's "FOLLOW".
		assertEquals("Follow", text(old, R.id.profile_follow_button));
		old.findViewById(R.id.profile_follow_button).performClick();
		waitFor(() -> call("follow/getFollowersList.php", "me", me, "userId", "" + hal).contains("\"fay_grid\""));

		old.findViewById(R.id.profile_followers).performClick();
		Intent followers = shadowOf(old).getNextStartedActivity();
		assertEquals(FollowersActivity.class.getName(), followers.getComponent().getClassName());
		assertEquals(hal, followers.getLongExtra("userID", -1));
		// The followers count opens the grid for hal, again in followers mode.
		assertTrue(followers.getBooleanExtra("show_subscribers", false));

		old.onOptionsItemSelected(new RoboMenuItem(R.id.profile_menu_open_chat));
		Intent chat = shadowOf(old).getNextStartedActivity();
		assertEquals(PrivateMessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(hal, chat.getLongExtra("userID", -1));
	}

	// ---- helpers, also used by the edit-profile and explore tests

	/**
	 * Frames come only as the clock moves: a profile of another user asks for a new menu on each
	 * app bar offset, which each layout reports, so frames that move the clock themselves never end.
	 */
	public static void settleStart()
	{
		ShadowChoreographer.setPaused(true);
	}

	public static ActivityController<NewProfileActivity> open(Intent intent) throws InterruptedException
	{
		// setup takes the activity through its start, and idle then lets posted work run before
		// views are read.
		ActivityController<NewProfileActivity> controller = Robolectric.buildActivity(NewProfileActivity.class, intent).setup();
		idle();
		return controller;
	}

	public static String text(Activity activity, int id)
	{
		// The cast fails if the id names a view that is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A view of the pager's pages (the current ones), by id. */
	public static String text(ViewPager pager, int id)
	{
		// findViewById searches only the pages the pager currently holds. It gives "" when the
		// view is absent, so waitFor can call equals on the result before the page loads.
		View view = pager.findViewById(id);
		return view == null ? "" : ((TextView) view).getText().toString();
	}

	/** The list of a profile tab, once its page exists. */
	public static RecyclerView page(ViewPager pager, int tab)
	{
		android.support.v4.app.Fragment f = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
		// Returns null while the tab's fragment has no view yet, so callers poll until it has one.
		return f.getView() == null ? null : (RecyclerView) f.getView().findViewById(R.id.recycleView);
	}

	/** The row at that position of a list that may not exist yet (shownRow), or null. */
	public static View row(RecyclerView list, int position)
	{
		// Null passes through, so a page that is not built yet simply reads as no row.
		return list == null ? null : shownRow(list, position);
	}

	public static String rowText(RecyclerView list, int position, int id)
	{
		// "" stands in for a missing list, and the text is trimmed so padded row text still
		// compares equal.
		return list == null ? "" : shownText(list, position, id).trim();
	}
}
