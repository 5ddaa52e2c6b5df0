package in.ellaria.activitys.search;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import in.ellaria.EllariaApplication;
import in.ellaria.activitys.profile.LoadingViewHolder;
import in.ellaria.activitys.search.fragments.PeopleSearchFragment;
import in.ellaria.adapters.BaseLoadMoreAdapter;
import in.ellaria.model.UserProfile;
import in.ellaria.network.VolleySingelton;
import in.ellaria.utils.UserInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The people tab's paged list (PeopleSearchAdapter on BaseLoadMoreAdapter): the loading row and the load-more trigger. */
@RunWith(RobolectricTestRunner.class)
public class PeopleSearchLoadMoreTest
{
	@Before
	public void signedIn()
	{
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("Prefs", 0).edit().putString("uid", "5").putString("nickName", "me").commit();
		UserInstance.clearInstance();
		UserInstance.getInstance(app);
	}

	@Test
	public void theLastRowLoadsAndNearingTheEndAsksForMoreOnceUntilThePageArrives()
	{
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// the tab's own opening search would replace the rows below
		VolleySingelton.getInstance(EllariaApplication.getAppContext()).cancelPendingRequests("searchPeopleRequest");
		shadowOf(Looper.getMainLooper()).idle();

		PeopleSearchFragment people = search.peopleSearchFragment;
		RecyclerView list = people.recyclerView;
		BaseLoadMoreAdapter adapter = (BaseLoadMoreAdapter) list.getAdapter();
		final int[] asked = {0};
		adapter.setOnLoadMoreListener(() -> asked[0]++);

		people.users.clear();
		people.users.addAll(page(1, 30));
		people.users.add(null); // a null entry is the loading row, as the paged lists add it while a page loads
		adapter.notifyDataSetChanged();
		layout(list);
		assertEquals(0, asked[0]);

		scrollTo(list, 30);
		RecyclerView.ViewHolder last = list.findViewHolderForAdapterPosition(30);
		assertTrue(last instanceof LoadingViewHolder);
		assertTrue(((LoadingViewHolder) last).progressBar.isIndeterminate());
		assertEquals(View.VISIBLE, ((LoadingViewHolder) last).progressBar.getVisibility());
		assertEquals(1, asked[0]);

		// still waiting for that page: no second request
		scrollTo(list, 0);
		scrollTo(list, 30);
		assertEquals(1, asked[0]);

		// the page arrives through the tab (which calls setLoaded); the end of the list asks again
		people.newUsers(page(100, 30));
		layout(list);
		scrollTo(list, 29);
		assertEquals(2, asked[0]);
	}

	private static List<UserProfile> page(long firstId, int count)
	{
		List<UserProfile> users = new ArrayList<>();
		for (long id = firstId; id < firstId + count; id++)
			users.add(new UserProfile(id, false, "user" + id, "line " + id, "", "User " + id, "0"));
		return users;
	}

	private static void scrollTo(RecyclerView list, int position)
	{
		list.scrollToPosition(position);
		layout(list);
	}

	/** Lays the list out at 480 x 800 after the queued work has run (which may lay it out at the window's size). */
	private static void layout(RecyclerView list)
	{
		shadowOf(Looper.getMainLooper()).idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}
}
