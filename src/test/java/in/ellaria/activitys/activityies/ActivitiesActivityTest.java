package in.ellaria.activitys.activityies;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import in.ellaria.R;
import in.ellaria.utils.UserInstance;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesActivityTest
{
	@Test
	public void newFollowerShowsWithAFollowButton() throws Exception
	{
		String tal = post("credential/signup.php", "type", "1", "username", "tal_act", "key", "tal_act@mail.example", "code", "secret1").getString("user_id");
		String fay = post("credential/signup.php", "type", "1", "username", "fay_act", "key", "fay_act@mail.example", "code", "secret1").getString("user_id");
		post("follow/follow.php", "me", fay, "userId", tal, "follow", "2");

		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("Prefs", 0).edit().putString("uid", tal).putString("nickName", "tal_act").commit();
		UserInstance.clearInstance();
		UserInstance.getInstance(app);

		// opened from the main screen's menu, with no extras
		ActivitiesActivity screen = Robolectric.buildActivity(ActivitiesActivity.class).setup().get();
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.rv_activities);
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return list.getAdapter().getItemCount() == 1;
			}
		});

		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		View row = list.findViewHolderForAdapterPosition(0).itemView;
		assertTrue(((TextView) row.findViewById(R.id.tv_content)).getText().toString().contains("started following you"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.btn_follow).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.progress_bar).getVisibility());
	}

	private static JSONObject post(String path, String... params) throws Exception
	{
		FormEncodingBuilder form = new FormEncodingBuilder();
		for (int i = 0; i < params.length; i += 2)
			form.add(params[i], params[i + 1]);
		Request request = new Request.Builder().url("https://app.api.example/deploy/2.7/cmd/" + path).post(form.build()).build();
		return new JSONObject(new OkHttpClient().newCall(request).execute().body().string()).getJSONObject("data");
	}

	private static void waitFor(Callable<Boolean> done) throws Exception
	{
		// the network runs in real time; its answers come to the main looper
		for (int i = 0; i < 200 && !done.call(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue("timed out", done.call());
	}
}
