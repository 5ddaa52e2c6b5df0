package in.ellaria.activitys;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import in.ellaria.ApplicationProperties;
import in.ellaria.activitys.intro.IntroActivit;
import in.ellaria.model.UserExtendedProfile;
import in.ellaria.utils.UserInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest
{
	@Test
	public void introOpensOnceTheProfileIsLoaded()
	{
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("Prefs", 0).edit().putString("uid", "5").putString("nickName", "me").commit();
		UserInstance.clearInstance();
		UserInstance.getInstance(app);

		// MainActivity starts it while the intro is due
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());

		// what AsyncGetNewProfile does for the own profile: fill UserInstance, then broadcast
		UserInstance.getInstance().setUserDetailedProfile(new UserExtendedProfile(5, 0, "me", "Me", "", "", "", "", "0", 0,
				false, false, false, false, false, null));
		Intent loaded = new Intent(ApplicationProperties.BROADCAST_PROFILE_LOADED);
		loaded.putExtra("haveHashtags", false);
		app.sendBroadcast(loaded);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(IntroActivit.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
