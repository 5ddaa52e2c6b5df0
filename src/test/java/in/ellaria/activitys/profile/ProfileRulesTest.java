/*
 * Drives the profile screen (NewProfileActivity) through the shared test helpers and checks how
 * its opening intent's extras pick the user and the starting tab. It also checks what its lists
 * show: which posts the posts tab leaves out, how a reused post row clears its images, and how the
 * followers and following tabs page. Each test first builds data through the helpers' server
 * calls, then opens the screen and waits on the pager's tab lists, because rows arrive
 * asynchronously.
 */
package in.ellaria.activitys.profile;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import in.ellaria.R;
import in.ellaria.utils.ActionHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static in.ellaria.TestSupport.*;
import static in.ellaria.activitys.profile.ProfileJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The rules the profile screen rests on: how its openers' extras are read, and its lists' pages. */
@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest
{
	/**
	 * Runs before every test, so each test starts from the state that the shared settleStart
	 * leaves.
	 */
	@Before
	public void settle()
	{
		settleStart();
	}

	@Test
	public void aProfileOpenedByNameFillsItsTabsForThatUser() throws Exception
	{
		// The signed-in user's id, as a string, is needed below as the follower in the follow
		// call.
		String me = signUp("ivy_name");
		long jon = other("jon_name");
		// The message is sent with jon's id as `me`, so it shows up as jon's post on tab 1.
		call("sendPrivateMessage.php", "me", "" + jon, "targetUserId", "300", "message", "named post");
		// Made as the signed-in user toward jon, so ivy_name is the first row of jon's tab 2.
		call("follow/follow.php", "me", me, "userId", "" + jon, "follow", "2");

		// as a mention in a post opens it (PostAdapter)
		NewProfileActivity profile = open(new Intent(RuntimeEnvironment.getApplication(), NewProfileActivity.class)
				.putExtra("userID", -2L).putExtra("userName", "jon_name")).get();
		// The id extra is -2, so the header can only show @jon_name if the screen resolved the
		// user from the userName extra.
		waitFor(() -> text(profile, R.id.tv_username).equals("@jon_name"));
		ViewPager pager = (ViewPager) profile.findViewById(R.id.viewpager);
		pager.setCurrentItem(1);
		// Waits, rather than checks once, because the tab fills its rows after a server reply.
		waitFor(() -> "named post".equals(rowText(page(pager, 1), 0, R.id.im_message)));
		pager.setCurrentItem(2);
		waitFor(() -> "ivy_name".equals(rowText(page(pager, 2), 0, R.id.follower_username)));
	}

	@Test
	public void thePostsExtraOpensThePostsTab() throws Exception
	{
		signUp("kim_posts");
		long lou = other("lou_posts");
		// This first profile only serves as the Activity that ActionHelper starts the next screen
		// from.
		NewProfileActivity first = open(new Intent(RuntimeEnvironment.getApplication(), NewProfileActivity.class)
				.putExtra("userID", lou).putExtra("userName", "lou_posts")).get();

		// as a post's author line opens it (PostActivity)
		ActionHelper.openProfileWithPostsTab(first, lou, "lou_posts");
		// The helper's startActivity is recorded by the shadow rather than run, so the recorded
		// intent is opened by hand to see which tab its extras select.
		NewProfileActivity profile = open(shadowOf(first).getNextStartedActivity()).get();
		assertEquals(1, ((ViewPager) profile.findViewById(R.id.viewpager)).getCurrentItem());
	}

	@Test
	public void aJsonPostIsLeftOutOfThePostsTab() throws Exception
	{
		signUp("pia_json");
		long rex = other("rex_json");
		call("sendPrivateMessage.php", "me", "" + rex, "targetUserId", "300", "message", "plain words");
		// a newer post of the JSON type, which the server can list but the tab doesn't show
		Object state = standInState();
		Object card = newStandIn("Post");
		// newGenericId is private, so reflection is used to take an id from the same sequence that
		// ordinary posts use, which makes the card the newest post.
		Method newId = state.getClass().getDeclaredMethod("newGenericId");
		newId.setAccessible(true);
		long generic = (Long) newId.invoke(state);
		set(card, "generic", generic);
		set(card, "author", rex);
		set(card, "type", 3);
		set(card, "content", "{\"text\":\"a card\"}");
		((Map<Long, Object>) read(state, state.getClass(), "posts")).put(generic, card);

		// If the card were shown it would be row 0, since it is newer; so finding "plain words" at
		// row 0 shows that it was skipped.
		ViewPager pager = postsTab(rex, "rex_json");
		waitFor(() -> "plain words".equals(rowText(page(pager, 1), 0, R.id.im_message)));
	}

	@Test
	public void aStickerPostShowsNoneOfTheImagesItsRowLastShowed() throws Exception
	{
		signUp("pia_sticker");
		long rex = other("rex_sticker");
		// The older post is a photo, so it will sit at adapter position 1.
		call("insertPrivatePhoto.php", "me", "" + rex, "targetUserId", "300", "name", "beach", "isSticker", "false");
		// The newer post carries the sticker flag, so it will sit at position 0.
		call("publishCastedVeem.php", "me", "" + rex, "targetUserId", "300", "name", "_sticker_Cat3", "isSticker", "1");
		ViewPager pager = postsTab(rex, "rex_sticker");
		// A one-slot array lets the lambda store the list it found, since lambdas can only capture
		// effectively final locals.
		RecyclerView[] list = new RecyclerView[1];
		waitFor(() -> (list[0] = page(pager, 1)) != null && list[0].getAdapter().getItemCount() >= 2);

		// one row shows the photo (the older post), then the sticker
		RecyclerView.Adapter posts = list[0].getAdapter();
		// A single holder is built outside the list's recycling, so both binds below reuse the
		// same views, as a recycled row would.
		RecyclerView.ViewHolder row = posts.createViewHolder(list[0], 0);
		// Binding the photo first leaves im_img visible; the sticker bind that follows must undo
		// that.
		posts.bindViewHolder(row, 1);
		assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.im_img).getVisibility());
		posts.bindViewHolder(row, 0);
		assertEquals(View.GONE, row.itemView.findViewById(R.id.im_img).getVisibility());
		assertEquals(View.GONE, row.itemView.findViewById(R.id.im_img_player).getVisibility());
	}

	/** A user's profile, opened by id and turned to its posts tab. */
	private static ViewPager postsTab(long userId, String userName) throws Exception
	{
		// Opened with a real id, unlike the first test, so no lookup by name is involved.
		NewProfileActivity profile = open(new Intent(RuntimeEnvironment.getApplication(), NewProfileActivity.class)
				.putExtra("userID", userId).putExtra("userName", userName)).get();
		ViewPager pager = (ViewPager) profile.findViewById(R.id.viewpager);
		// Index 1 is the posts tab in these tests; the caller waits on page(pager, 1) for rows.
		pager.setCurrentItem(1);
		return pager;
	}

	/**
	 * Twenty-three other users each follow ned, and ned follows each of them back, so both lists
	 * hold the same 23 names.
	 */
	@Test
	public void followersAndFollowingLoadMorePagesWithoutSkippingAnyone() throws Exception
	{
		signUp("max_pages");
		long ned = other("ned_pages");
		for (int i = 0; i < 23; i++)
		{
			long fan = other("fan" + i + "_pages");
			call("follow/follow.php", "me", "" + fan, "userId", "" + ned, "follow", "2");
			call("follow/follow.php", "me", "" + ned, "userId", "" + fan, "follow", "2");
		}
		NewProfileActivity profile = open(new Intent(RuntimeEnvironment.getApplication(), NewProfileActivity.class)
				.putExtra("userID", ned).putExtra("userName", "ned_pages")).get();
		ViewPager pager = (ViewPager) profile.findViewById(R.id.viewpager);
		// Tabs 2 and 3 are checked in turn, with the same wait on each.
		for (int tab = 2; tab <= 3; tab++)
		{
			// The loop variable changes, so a final copy is captured for the lambda.
			final int t = tab;
			pager.setCurrentItem(t);
			// laying the list out shows its end, which asks for the next page
			waitFor(() -> page(pager, t) != null && names(pager, t).size() == 23 && page(pager, t).getAdapter().getItemCount() == 23);
		}
	}

	/**
	 * Collects the usernames of the tab's current rows into a set, so repeated users count only
	 * once.
	 */
	private static Set<String> names(ViewPager pager, int tab)
	{
		Set<String> names = new HashSet<>();
		// Reads the page and its adapter again on every pass, so each row is read from the list
		// that is current at that moment.
		for (int i = 0; i < page(pager, tab).getAdapter().getItemCount(); i++)
			names.add(rowText(page(pager, tab), i, R.id.follower_username));
		return names;
	}
}
