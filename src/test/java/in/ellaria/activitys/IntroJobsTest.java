/*
 * Robolectric tests of the intro pager, reached as the app starts a signed-in user whose intro is
 * due: MainActivity, then SplashActivity, then IntroActivit. The first test goes through the
 * slides in order (username, hashtags, phone, people) and checks each one against what the server
 * then holds, ending on EllariaActivity with showIntro off. The second checks the username slide's
 * local rules, the server's taken-name check, and that Next is refused while an error shows.
 * fragment, pager and followedOnServer let the tests find slides and read follow state back; the
 * start-up helpers come from StartJobsTest.
 */
package in.ellaria.activitys;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import in.ellaria.R;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.activitys.intro.IntroActivit;
import in.ellaria.activitys.intro.fragments.ChangeUsernameFragment;
import in.ellaria.activitys.intro.fragments.HashtagsFragment;
import in.ellaria.activitys.intro.fragments.PeopleFragment;
import in.ellaria.activitys.intro.fragments.VerifySmsFrafment;
import in.ellaria.model.UserProfile;
import in.ellaria.utils.UserInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static in.ellaria.TestSupport.call;
import static in.ellaria.activitys.StartJobsTest.launchNext;
import static in.ellaria.activitys.StartJobsTest.launcher;
import static in.ellaria.activitys.StartJobsTest.nextStarted;
import static in.ellaria.activitys.StartJobsTest.profileOnServer;
import static in.ellaria.activitys.StartJobsTest.signUpOnServer;
import static in.ellaria.activitys.StartJobsTest.signedIn;
import static in.ellaria.activitys.StartJobsTest.unique;
import static in.ellaria.activitys.StartJobsTest.waitFor;
import static in.ellaria.activitys.postActivity.PostJobsTest.span;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The intro (username, hashtags, phone, people slides), reached from the app's start, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IntroJobsTest
{
	@Before
	public void host()
	{
		// Clears the user singleton so that no user from an earlier test carries over.
		UserInstance.clearInstance();
	}

	@Test
	public void introSavesTheUsernameAndHashtagsFollowsPeopleThenOpensTheMainScreen() throws Exception
	{
		// A second user with a hashtag, so the hashtags slide has a hot tag to offer.
		String[] other = signUpOnServer("suggest");
		// Underscores are removed from the unique name before it is used as a tag.
		String tag = unique("tag").replace("_", "");
		// The trailing space matches the way the hot list shows tags, which the check on the hot
		// view relies on.
		call("hashtags/setUserHashtags.php", "me", other[0], "hashtags", "#" + tag + " ");
		String[] user = signUpOnServer("intro");
		IntroActivit intro = openIntro(user);

		// username slide: prefilled, changed, saved through updateProfile
		View slide = fragment(intro, ChangeUsernameFragment.class).getView();
		EditText name = (EditText) slide.findViewById(R.id.et_user_name);
		// In these arrays, index 0 is the user id and index 1 is the username; the slide starts
		// with the current name.
		assertEquals(user[1], name.getText().toString());
		String newName = unique("new");
		name.setText(newName);
		slide.findViewById(R.id.btn_next).performClick();
		// This waitFor returns whether the condition came true, so the test asserts on it.
		assertTrue(waitFor(() -> newName.equals(profileOnServer(user[0]).getString("user_name"))));
		// A successful save moves the pager to the second slide, index 1.
		assertEquals(1, pager(intro).getCurrentItem());

		// hashtags slide: a tapped hot tag goes into the tags field, Next saves the user's tags
		View tags = fragment(intro, HashtagsFragment.class).getView();
		TextView hot = (TextView) tags.findViewById(R.id.tv_hot_hashtags);
		assertTrue(waitFor(() -> hot.getText().toString().contains("#" + tag + " ")));
		// Clicking the tag's span adds it to the tags field.
		span(hot, "#" + tag).onClick(hot);
		assertTrue(((EditText) tags.findViewById(R.id.et_hashtags)).getText().toString().contains("#" + tag));
		tags.findViewById(R.id.btn_next).performClick();
		assertTrue(waitFor(() -> pager(intro).getCurrentItem() == 2));
		// The server keeps the tag without the trailing space.
		assertEquals("#" + tag, profileOnServer(user[0]).getJSONArray("hashtags").getString(0));

		// phone slide: Next passes it (VerifyJobsTest verifies a number on it)
		fragment(intro, VerifySmsFrafment.class).getView().findViewById(R.id.btn_next).performClick();
		assertTrue(waitFor(() -> pager(intro).getCurrentItem() == 3));

		// people slide: suggested users, follow one, then follow all
		PeopleFragment people = fragment(intro, PeopleFragment.class);
		assertTrue(waitFor(() -> people.users.size() > 0));
		RecyclerView rv = people.recyclerView;
		// Measured and laid out at a fixed 1080 by 1800 so that the RecyclerView creates its child
		// rows; getChildAt(0) needs at least one.
		rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 1080, 1800);
		// The first and the last suggestion are both kept, so the test can check the single follow
		// and the end of follow-all.
		UserProfile first = people.users.get(0);
		UserProfile last = people.users.get(people.users.size() - 1);
		rv.getChildAt(0).findViewById(R.id.search_btn_follow).performClick();
		assertTrue(waitFor(() -> followedOnServer(user[0], first)));

		people.getView().findViewById(R.id.btn_follow_all).performClick();
		// Follow-all starts the main screen and finishes the intro at once; the follow of the last
		// user is confirmed afterwards, by the wait below.
		assertEquals(EllariaActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(intro.isFinishing());
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", 0).getBoolean("showIntro", true));
		assertTrue(waitFor(() -> followedOnServer(user[0], last)));
	}

	@Test
	public void theUsernameSlideChecksTheNameLocallyAndOnTheServer() throws Exception
	{
		String[] taken = signUpOnServer("taken_n");
		String[] user = signUpOnServer("rules");
		IntroActivit intro = openIntro(user);
		View slide = fragment(intro, ChangeUsernameFragment.class).getView();
		EditText name = (EditText) slide.findViewById(R.id.et_user_name);
		TextInputLayout layout = (TextInputLayout) slide.findViewById(R.id.il_user_name);

		name.setText("");
		// Each local rule sets its error as soon as the text changes, with no wait.
		assertEquals("Username must be at least 1 character.", layout.getError().toString());
		name.setText("abcdefghijklmnop");
		assertEquals("Username should not exceed 15 characters.", layout.getError().toString());
		name.setText("no spaces");
		assertEquals("Username contains invalid characters.", layout.getError().toString());

		name.setText(taken[1]);
		// A taken name passes the local rules, so no error shows at first; the server's answer
		// enables it later.
		assertFalse(layout.isErrorEnabled());
		assertTrue(waitFor(() -> layout.isErrorEnabled()));
		assertEquals("This username has already been taken.", layout.getError().toString());

		// Next is refused while an error shows: the slide stays and the name is not sent
		slide.findViewById(R.id.btn_next).performClick();
		// The condition never holds, so the whole wait elapses, giving any save or page change
		// time to happen before the checks.
		waitFor(() -> false);
		assertEquals(0, pager(intro).getCurrentItem());
		// The username on the server is unchanged.
		assertEquals(user[1], profileOnServer(user[0]).getString("user_name"));
	}

	// ----

	/** The app's start for a signed-in user with the intro due: MainActivity, SplashActivity, then the intro. */
	private static IntroActivit openIntro(String[] user) throws Exception
	{
		// Signs the user in with the intro due, before MainActivity runs.
		signedIn(user, true);
		Robolectric.buildActivity(MainActivity.class, launcher()).setup();
		Activity splash = launchNext();
		assertTrue(splash instanceof SplashActivity);
		// The splash starts its next screen asynchronously, so the test waits for a started intent
		// before launching it.
		assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
		return (IntroActivit) launchNext();
	}

	public static <T extends Fragment> T fragment(IntroActivit intro, Class<T> type)
	{
		// Returns the first fragment of the given type among those the support manager holds, and
		// throws if none is shown.
		for (Fragment f : intro.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return type.cast(f);
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	public static ViewPager pager(Activity activity)
	{
		// A depth-first search from the window's decor view returns the first ViewPager in child
		// order, or null.
		return find(activity.getWindow().getDecorView());
	}

	private static ViewPager find(View view)
	{
		if (view instanceof ViewPager)
			return (ViewPager) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				ViewPager found = find(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	private static boolean followedOnServer(String me, UserProfile other) throws Exception
	{
		// Reads the other user's profile as seen by me; its followed_by_me flag tells whether the
		// follow reached the server.
		return new org.json.JSONObject(call("profile/profile.php", "me", me, "profile", String.valueOf(other.getUserID())))
				.getJSONObject("data").getJSONObject("profile").getBoolean("followed_by_me");
	}
}
