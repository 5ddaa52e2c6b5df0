/*
 * Robolectric test of ExploreActivity in its followers mode. It makes one user follow another on
 * the server, then opens the screen directly from an intent carrying show_subscribers, the
 * followed user's id and a followers count. It waits for the grid's first card to show the
 * follower, taps it to get ProfileDialogFragment, and checks that the dialog's chat icon starts
 * MainActivity for a chat with that follower. The row helpers come from ProfileJobsTest.
 */
package in.ellaria.activitys;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import in.ellaria.R;
import in.ellaria.fragments.ProfileDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static in.ellaria.TestSupport.*;
import static in.ellaria.activitys.profile.ProfileJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The explore grid: a user's followers (AsyncGetSubscribers), each opening in the profile dialog. */
@RunWith(RobolectricTestRunner.class)
public class ExploreJobsTest
{
	@Before
	public void settle()
	{
		// Shared start-up settling, run before each test.
		settleStart();
	}

	@Test
	public void exploreListsAUsersFollowersAndOpensOneInTheProfileDialog() throws Exception
	{
		signUp("quinn_explore");
		long rex = other("rex_explore"), sue = other("sue_explore");
		// Gives the follower a name and a line, so the card and the dialog have text to check; the
		// line shows in the card's person_age view.
		call("profile/updateProfile.php", "me", "" + sue, "name", "Sue Explore", "line", "sails");
		call("follow/follow.php", "me", "" + sue, "userId", "" + rex, "follow", "2");

		// declared in the manifest; nothing in the app starts it in this mode, so from its own intent
		ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class, new Intent(RuntimeEnvironment.getApplication(), ExploreActivity.class)
				.putExtra("show_subscribers", true).putExtra("userID", rex).putExtra("followersCount", 1)).setup().get();
		// The cards load asynchronously, so the wait covers both the grid and its first row's
		// text.
		waitFor(() -> cards(explore) != null && "sue_explore".equals(rowText(cards(explore), 0, R.id.person_name)));
		assertEquals("sails", rowText(cards(explore), 0, R.id.person_age));

		row(cards(explore), 0).findViewById(R.id.cv).performClick();
		// The dialog is added under the empty tag, so it is looked up by "".
		waitFor(() -> explore.getSupportFragmentManager().findFragmentByTag("") instanceof ProfileDialogFragment);
		ProfileDialogFragment dialog = (ProfileDialogFragment) explore.getSupportFragmentManager().findFragmentByTag("");
		waitFor(() -> dialog.getView() != null && ((TextView) dialog.getView().findViewById(R.id.profile_line_tv)).getText().toString().equals("sails"));

		// its chat icon goes through MainActivity to the chat with that user
		dialog.getView().findViewById(R.id.profile_chat).performClick();
		Intent main = shadowOf(explore).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("openChatRoom", false));
		// The chat opens with the follower whose card was tapped, not with the user whose
		// followers are listed.
		assertEquals(sue, main.getLongExtra("fromUserId", -1));
	}

	private static RecyclerView cards(ExploreActivity explore)
	{
		return (RecyclerView) explore.findViewById(R.id.rv);
	}
}
