/*
 * Checks TermsActivity opened from signup: with the fromSignup extra the agree button shows.
 * Tapping it stores ApplicationProperties.TERMS_VERSION under "termsVersion" in "Prefs" and
 * finishes with RESULT_OK.
 */
package in.ellaria.activitys;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest
{
	@Test
	public void agreeingDuringSignupStoresTheTermsVersionAndReturnsOk()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TermsActivity.class);
		// The signup flow's extra; the visibility check below is made with it set.
		intent.putExtra("fromSignup", true);
		TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, intent).setup().get();

		View agree = terms.findViewById(R.id.btn_terms_agree);
		assertEquals(View.VISIBLE, agree.getVisibility());
		agree.performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
		assertTrue(terms.isFinishing());
		// Read back with null as the default, so a missing key fails the comparison.
		assertEquals(ApplicationProperties.TERMS_VERSION,
				RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", 0).getString("termsVersion", null));
	}
}
