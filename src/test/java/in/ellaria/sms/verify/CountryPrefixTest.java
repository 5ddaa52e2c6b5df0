/*
 * Sets the SIM country to Israel and opens SmsVerifyActivity in update mode. It checks that the
 * country spinner starts on Israel with +972 shown, and that choosing Germany then changes the
 * prefix to +49. The @Before step signs in a user, so the activity has one when it starts.
 */
package in.ellaria.sms.verify;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Spinner;
import android.widget.TextView;

import in.ellaria.R;
import in.ellaria.utils.UserInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Phone verification picks the device's country and shows its dialling prefix (CountryList, CountryAdapter). */
@RunWith(RobolectricTestRunner.class)
public class CountryPrefixTest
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
	public void theSimCountryIsPreselectedAndAnotherPickChangesThePrefix()
	{
		Application app = RuntimeEnvironment.getApplication();
		// The ISO code is given in lowercase, and the screen must still map it to Israel.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("il");

		SmsVerifyActivity verify = Robolectric.buildActivity(SmsVerifyActivity.class,
				new Intent(app, SmsVerifyActivity.class).putExtra("updateVerify", true)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		Spinner countries = (Spinner) verify.findViewById(R.id.spinnerCountry);
		TextView prefix = (TextView) verify.findViewById(R.id.tvCountryCode);
		assertEquals("Israel", countries.getSelectedItem().toString());
		assertEquals("+972", prefix.getText().toString());

		countries.setSelection(position(countries, "Germany"));
		// The prefix follows the new selection only after the looper runs the spinner's selection
		// callback.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("+49", prefix.getText().toString());
	}

	/**
	 * Finds an entry by its toString, matching the spinner's display text. If none matches, it
	 * throws an AssertionError naming the country, so a renamed list entry fails clearly.
	 */
	private static int position(Spinner spinner, String country)
	{
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			if (spinner.getAdapter().getItem(i).toString().equals(country))
				return i;
		throw new AssertionError(country + " is not listed");
	}
}
