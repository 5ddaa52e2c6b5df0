/*
 * Checks how DeepLinkActivity handles links and other intents. The manifest filter resolves a
 * browsable profile link to it. A numeric id starts NewProfileActivity with that id, a non-numeric
 * id starts MainActivity, and a link to another host starts nothing. The activity finishes in
 * every case.
 */
package in.ellaria;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import in.ellaria.activitys.MainActivity;
import in.ellaria.activitys.profile.NewProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Links opened from outside the app, through the manifest's filter and DeepLinkActivity. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkJobsTest
{
	private Application app;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void aProfileLinkOpensThatProfile()
	{
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://profile.ellaria.example/u/4321"));
		link.addCategory(Intent.CATEGORY_BROWSABLE);
		// If the manifest filter does not match, resolveActivity gives null and the next line
		// fails with a NullPointerException rather than a plain mismatch.
		ResolveInfo handler = app.getPackageManager().resolveActivity(link, 0);
		assertEquals(DeepLinkActivity.class.getName(), handler.activityInfo.name);

		DeepLinkActivity deepLink = open(link);
		Intent next = shadowOf(deepLink).getNextStartedActivity();
		assertEquals(NewProfileActivity.class.getName(), next.getComponent().getClassName());
		// The -1 default makes a missing extra fail: the 4321 from the path /u/4321 must arrive as
		// a long.
		assertEquals(4321L, next.getLongExtra("userID", -1));
		assertTrue(deepLink.isFinishing());
	}

	@Test
	public void aProfileLinkWithABadIdOpensTheApp()
	{
		// "nobody" is not a number, so no profile id can be read from it.
		DeepLinkActivity deepLink = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://profile.ellaria.example/u/nobody")));
		assertEquals(MainActivity.class.getName(), shadowOf(deepLink).getNextStartedActivity().getComponent().getClassName());
		assertTrue(deepLink.isFinishing());
	}

	@Test
	public void anyOtherIntentLeavesNoEmptyScreen()
	{
		DeepLinkActivity otherHost = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://web.example/u/4321")));
		// Null means nothing was started at all, not even MainActivity.
		assertNull(shadowOf(otherHost).getNextStartedActivity());
		assertTrue(otherHost.isFinishing());

		DeepLinkActivity notAView = open(new Intent(Intent.ACTION_MAIN));
		assertTrue(notAView.isFinishing());
	}

	private DeepLinkActivity open(Intent intent)
	{
		// An explicit class makes the activity run even for intents its filter would not match,
		// such as ACTION_MAIN below.
		intent.setClass(app, DeepLinkActivity.class);
		// setup runs create, start and resume, so the activity has already handled its intent when
		// this returns.
		return Robolectric.buildActivity(DeepLinkActivity.class, intent).setup().get();
	}
}
