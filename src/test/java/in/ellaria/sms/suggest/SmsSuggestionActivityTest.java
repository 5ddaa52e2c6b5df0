/*
 * Signs in a user, opens SmsSuggestionActivity, and checks that its tab bar holds Hot, New and
 * Suggest in that order. On the Suggest tab, sending with nothing typed must add exactly one view
 * to the coordinator layout (the snackbar) and leave the send button enabled.
 */
package in.ellaria.sms.suggest;

import android.app.Application;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.ViewGroup;

import in.ellaria.R;
import in.ellaria.utils.UserInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsSuggestionActivityTest
{
	@Test
	public void suggestionsScreenHostsHotNewAndSuggestTabs()
	{
		Application app = RuntimeEnvironment.getApplication();
		// uid and nickName are written and UserInstance is rebuilt before the activity is built,
		// so the screen starts with a signed-in user.
		app.getSharedPreferences("Prefs", 0).edit().putString("uid", "5").putString("nickName", "me").commit();
		UserInstance.clearInstance();
		UserInstance.getInstance(app);

		// opened from the SMS screen's discover category
		SmsSuggestionActivity suggestions = Robolectric.buildActivity(SmsSuggestionActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		TabLayout tabs = (TabLayout) suggestions.findViewById(R.id.tabs);
		assertEquals(3, tabs.getTabCount());
		assertEquals("Hot", tabs.getTabAt(0).getText().toString());
		assertEquals("New", tabs.getTabAt(1).getText().toString());
		assertEquals("Suggest", tabs.getTabAt(2).getText().toString());

		// a too-short suggestion is refused on the Suggest tab through the activity's showError
		tabs.getTabAt(2).select();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup screen = (ViewGroup) suggestions.findViewById(R.id.coordinatorLayout);
		// The child count before the click is the baseline; a snackbar attached to the coordinator
		// layout raises it by exactly one.
		int before = screen.getChildCount();
		suggestions.findViewById(R.id.btn_send_suggest).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the error shows as a snackbar on the screen, and the field can be used again
		assertEquals(before + 1, screen.getChildCount());
		assertTrue(suggestions.findViewById(R.id.btn_send_suggest).isEnabled());
	}
}
