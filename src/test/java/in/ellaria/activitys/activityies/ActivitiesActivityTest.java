/*
 * Tests the activities list of a signed-in user against follows made on the server. A new follower
 * shows as one row with a follow button and opens their profile. A follower followed back gets a
 * SAY HI button that sends "Hi" and then turns into CHAT. signUp gives the signed-in user's id as
 * a string and other gives a second account's id as a long, so the calls build strings from the
 * longs.
 */
package in.ellaria.activitys.activityies;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import in.ellaria.R;
import in.ellaria.activitys.privateMessage.PrivateMessageActivity;
import in.ellaria.activitys.profile.NewProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static in.ellaria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesActivityTest
{
	@Test
	public void newFollowerShowsWithAFollowButtonAndOpensTheirProfile() throws Exception
	{
		String tal = signUp("tal_act");
		long fay = other("fay_act");
		// fay is "me" and tal the userId here, so the follow comes from fay and the row appears in
		// tal's list.
		call("follow/follow.php", "me", "" + fay, "userId", tal, "follow", "2");

		// opened from the main screen's menu, with no extras
		ActivitiesActivity screen = Robolectric.buildActivity(ActivitiesActivity.class).setup().get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.rv_activities);
		// Waits for exactly one row, the follow just made.
		waitFor(() -> list.getAdapter().getItemCount() == 1);

		View row = row(list);
		assertTrue(((TextView) row.findViewById(R.id.tv_content)).getText().toString().contains("started following you"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.btn_follow).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.progress_bar).getVisibility());
		row.findViewById(R.id.rl_activity).performClick();
		assertEquals(NewProfileActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	/** A follower the user follows back gets SAY HI: "Hi" reaches that user, and then the button opens the chat. */
	@Test
	public void aFollowerFollowedBackGetsSayHiThenTheChat() throws Exception
	{
		String tal = signUp("tal_hi");
		long fay = other("fay_hi");
		// Follows both ways, tal first, so the row for fay's follow belongs to someone tal already
		// follows.
		call("follow/follow.php", "me", tal, "userId", "" + fay, "follow", "2");
		call("follow/follow.php", "me", "" + fay, "userId", tal, "follow", "2");

		ActivitiesActivity screen = Robolectric.buildActivity(ActivitiesActivity.class).setup().get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.rv_activities);
		waitFor(() -> list.getAdapter().getItemCount() == 1);
		Button action = (Button) row(list).findViewById(R.id.btn_action);
		assertEquals("SAY HI", action.getText().toString());
		action.performClick();
		// The label changes at once on click; the message arrives later, which the next wait
		// checks in fay's inbox.
		assertEquals("CHAT", action.getText().toString());
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + fay).contains("\"Hi\""));

		((Button) row(list).findViewById(R.id.btn_action)).performClick();
		assertEquals(PrivateMessageActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Measures and lays the list out at 1080 by 1920 so the first row gets bound;
	 * findViewHolderForAdapterPosition gives null for a list not laid out.
	 */
	private static View row(RecyclerView list)
	{
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		return list.findViewHolderForAdapterPosition(0).itemView;
	}
}
