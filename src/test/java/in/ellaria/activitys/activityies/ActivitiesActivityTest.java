package in.ellaria.activitys.activityies;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import in.ellaria.R;
import in.ellaria.model.Activity;
import in.ellaria.utils.UserInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesActivityTest
{
	@Test
	public void listShowsEachResultAndKeepsItsRowsWhenAResultIsMissing()
	{
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("Prefs", 0).edit().putString("uid", "5").putString("nickName", "me").commit();
		UserInstance.clearInstance();
		UserInstance.getInstance(app);

		// opened from the main screen's menu, with no extras
		ActivitiesActivity screen = Robolectric.buildActivity(ActivitiesActivity.class).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.progress_bar).getVisibility());

		List<Activity> fromServer = new ArrayList<>();
		fromServer.add(new Activity("dana", "Dana", "2026-01-01 10:00:00", "dana liked your post", "none", "", 8, 5, 3, 2));
		fromServer.add(new Activity("omer", "Omer", "2026-01-01 09:00:00", "omer started following you", "show_follow_button", "", 9, 5, 0, 5));
		// as UserProfileRequests delivers it: the cached list first, then the server's
		screen.serverResult(Collections.singletonList(fromServer.get(0)));
		screen.serverResult(fromServer);
		screen.serverResult(null);
		shadowOf(Looper.getMainLooper()).idle();

		RecyclerView list = (RecyclerView) screen.findViewById(R.id.rv_activities);
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		assertEquals(2, list.getAdapter().getItemCount());
		TextView first = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_content);
		assertEquals("dana liked your post", first.getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.progress_bar).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.tv_empty).getVisibility());
	}
}
