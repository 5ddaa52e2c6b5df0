/*
 * A single Robolectric test for opening a private chat. ActionHelper builds the launch intent for
 * peer 77, and the activity started from it shows the peer's name and hosts the chat fragment.
 * While the chat is on screen, the "currentOpen" preference holds the peer id, and pausing sets it
 * to -1.
 */
package in.ellaria.activitys.privateMessage;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import in.ellaria.R;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.UserInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrivateMessageActivityTest
{
	private Application app;

	@Before
	public void signIn()
	{
		app = RuntimeEnvironment.getApplication();
		// User 5 is stored with commit before UserInstance is cleared and rebuilt, so the chat
		// opens for this user.
		app.getSharedPreferences("Prefs", 0).edit().putString("uid", "5").putString("nickName", "me").commit();
		UserInstance.clearInstance();
		UserInstance.getInstance(app);
	}

	@Test
	public void openPrivateChatShowsThePeerAndMarksTheChatOpenWhileOnScreen()
	{
		// The intent is taken from a plain activity's started activities, which checks
		// ActionHelper's target class as well as its extras.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		ActionHelper.openPrivateChat(from, "dana", 77L, -1, 1);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(PrivateMessageActivity.class.getName(), intent.getComponent().getClassName());

		ActivityController<PrivateMessageActivity> controller = Robolectric.buildActivity(PrivateMessageActivity.class, intent).setup();
		// Lets work posted during setup run before the toolbar and fragment are read.
		shadowOf(Looper.getMainLooper()).idle();
		PrivateMessageActivity chat = controller.get();

		assertEquals("dana", ((TextView) chat.findViewById(R.id.toolbar_subtitle)).getText().toString());
		assertNotNull(chat.getSupportFragmentManager().findFragmentById(R.id.fragments_container));
		assertNotNull(chat.getCoordinatorLayout());
		// EllariaService opens no floating window for the chat on screen
		assertEquals(77L, app.getSharedPreferences("Prefs", 0).getLong("currentOpen", 0));

		// Leaving the screen resets the marker to -1, so messages from this peer are no longer
		// treated as the open chat.
		controller.pause();
		assertEquals(-1L, app.getSharedPreferences("Prefs", 0).getLong("currentOpen", 0));
	}
}
