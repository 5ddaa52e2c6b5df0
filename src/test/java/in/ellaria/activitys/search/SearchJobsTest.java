package in.ellaria.activitys.search;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;

import in.ellaria.R;
import in.ellaria.activitys.privateMessage.PrivateMessageActivity;
import in.ellaria.activitys.profile.NewProfileActivity;
import in.ellaria.activitys.profile.ProfileJobsTest;
import in.ellaria.activitys.search.fragments.ChatRoomSearchFragment;
import in.ellaria.database.DatabaseManager;
import in.ellaria.model.UserProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static in.ellaria.TestSupport.call;
import static in.ellaria.TestSupport.other;
import static in.ellaria.TestSupport.signUp;
import static in.ellaria.TestSupport.waitFor;
import static in.ellaria.activitys.profile.ProfileJobsTest.row;
import static in.ellaria.activitys.profile.ProfileJobsTest.rowText;
import static in.ellaria.activitys.profile.ProfileJobsTest.settleStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search (SearchActivity and its tabs) for a user signed up through the app, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest
{
	@Before
	public void settle()
	{
		settleStart();
	}

	@Test
	public void aQuerySearchFindsPeopleSuggestsOthersSaysHiOpensChatAndProfileAndAutocompletesThreads() throws Exception
	{
		signUp("sam_seek");
		long kite = other("kite_seeker");
		call("profile/updateProfile.php", "me", "" + kite, "name", "Kite Seeker", "line", "flies kites");

		// the `query` extra (a hashtag tap on a profile) searches people after 200 ms
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("query", "kite_see");
		SearchActivity search = open(intent);
		RecyclerView people = search.peopleSearchFragment.recyclerView;
		waitFor(() -> "kite_seeker".equals(rowText(people, 0, R.id.search_username)));
		assertEquals(1, search.peopleSearchFragment.users.size());
		assertEquals("flies kites", rowText(people, 0, R.id.search_status));

		// the Suggested tab offers people not yet followed
		waitFor(() -> names(search.featuredSearchFragment.users).contains("|kite_seeker|"));

		// SAY HI sends "Hi" through the app's message path; the button then reads CHAT and opens the chat
		Button chat = (Button) row(people, 0).findViewById(R.id.search_btn_chat);
		assertEquals("SAY HI", chat.getText().toString());
		chat.performClick();
		// the list's next frame rebinds the row from the database: the "Hi" is stored (on its own thread) first
		for (int i = 0; i < 300 && !DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).isLastMessageOld30Minutes("" + kite); i++)
			Thread.sleep(20);
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + kite).contains("Hi"));
		Button chatAfter = (Button) row(people, 0).findViewById(R.id.search_btn_chat);
		assertEquals("CHAT", chatAfter.getText().toString());
		chatAfter.performClick();
		Intent chatIntent = shadowOf(search).getNextStartedActivity();
		assertEquals(PrivateMessageActivity.class.getName(), chatIntent.getComponent().getClassName());
		assertEquals(kite, chatIntent.getLongExtra("userID", -1));

		// the row opens the profile; the avatar's popup follows, after which Suggested leaves them out
		row(people, 0).findViewById(R.id.rl_user_search).performClick();
		Intent profile = shadowOf(search).getNextStartedActivity();
		assertEquals(NewProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(kite, profile.getLongExtra("userID", -1));
		row(people, 0).findViewById(R.id.search_image).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_follow).performClick();
		waitFor(() -> !call("search/search_match.php", "me", signedIn()).contains("kite_seeker"));

		// a new search screen completes the field from the user's own threads (the "Hi" made one)
		SearchActivity again = open(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
		again.searchEditext.setText("kite");
		waitFor(() -> again.imageAdapter.getCount() == 1);
		ListAdapter drop = again.imageAdapter;
		View option = drop.getView(0, null, new android.widget.FrameLayout(again));
		option.performClick();
		Intent fromDrop = shadowOf(again).getNextStartedActivity();
		assertEquals(NewProfileActivity.class.getName(), fromDrop.getComponent().getClassName());
		assertEquals(kite, fromDrop.getLongExtra("userID", -1));
	}

	@Test
	public void aSearchWithNoMatchClearsTheFoundPeopleAndStopsTheSpinner() throws Exception
	{
		signUp("una_none");
		other("kite_lone");
		SearchActivity search = open(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("query", "kite_lon"));
		RecyclerView people = search.peopleSearchFragment.recyclerView;
		waitFor(() -> "kite_lone".equals(rowText(people, 0, R.id.search_username)));

		search.searchEditext.setText("nobody_by_this_name");
		search.findViewById(R.id.toolbar_search).performClick();
		assertEquals(View.VISIBLE, search.findViewById(R.id.progress_view).getVisibility());
		waitFor(() -> search.findViewById(R.id.progress_view).getVisibility() != View.VISIBLE);
		assertEquals(0, people.getAdapter().getItemCount());
	}

	@Test
	public void theChatRoomTabListsTheServersRoomsAndARowOpensTheRoom() throws Exception
	{
		signUp("ria_rooms");
		long owner = other("rob_rooms");
		// the call ChatRoomActivity makes for a new room (ChatRoomRequests.openChatRoom)
		String made = call("chats/openChatRoom.php", "me", "" + owner, "name", "Kite Club", "line", "we fly kites", "isAnonymous", "0");
		long room = Long.parseLong(made.replaceAll(".*\"room_id\":\"([0-9]+)\".*", "$1"));

		// the search screen as the main screen's menu starts it, its third tab tapped
		SearchActivity search = open(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
		TabLayout.Tab tab = ((TabLayout) search.findViewById(R.id.tabs)).getTabAt(2);
		assertEquals("Chat Rooms", tab.getText().toString());
		tab.select();
		ChatRoomSearchFragment rooms = (ChatRoomSearchFragment) search.tabsPagerAdapter.getItem(2);
		waitFor(() -> "Kite Club".equals(rowText(rooms.recyclerView, 0, R.id.search_username)));
		assertEquals(1, rooms.users.size());
		assertEquals("we fly kites", rowText(rooms.recyclerView, 0, R.id.search_status));

		// the row opens the room's profile by the room's id, marked as a chat room
		row(rooms.recyclerView, 0).findViewById(R.id.rl_user_search).performClick();
		Intent opened = shadowOf(search).getNextStartedActivity();
		assertEquals(NewProfileActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(room, opened.getLongExtra("userID", -1));
		assertEquals("Kite Club", opened.getStringExtra("userName"));
		assertTrue(opened.getBooleanExtra("isChat", false));

		// the room's MESSAGE opens the room's thread
		NewProfileActivity profile = ProfileJobsTest.open(opened).get();
		waitFor(() -> profile.findViewById(R.id.btn_message).isEnabled());
		profile.findViewById(R.id.btn_message).performClick();
		Intent chat = shadowOf(profile).getNextStartedActivity();
		assertEquals(PrivateMessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(room, chat.getLongExtra("userID", -1));
		assertEquals(2, chat.getIntExtra("threadType", -1));
	}

	/** The search screen, laid out at a phone's size, so its pager has made both tabs. */
	private static SearchActivity open(Intent intent) throws Exception
	{
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		View decor = search.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 1080, 1920);
		waitFor(() -> search.featuredSearchFragment.recyclerView != null && search.peopleSearchFragment.recyclerView != null);
		return search;
	}

	private static String signedIn()
	{
		return in.ellaria.TestSupport.prefs().getString("uid", "");
	}

	private static String names(List<UserProfile> users)
	{
		StringBuilder b = new StringBuilder("|");
		if (users != null)
			for (UserProfile u : users)
				if (u != null)
					b.append(u.getUserName()).append('|');
		return b.toString();
	}
}
