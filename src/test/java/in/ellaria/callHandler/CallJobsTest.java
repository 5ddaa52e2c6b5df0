/*
 * Feeds phone-state and outgoing-call broadcasts straight into new CallReceiver instances and
 * checks each WindowFloatingService intent that one of them starts. The intent carries the
 * caller's display name, which comes from a contacts provider registered by the test, and a
 * message that depends on the sequence of call states. The test then runs the service with the
 * ringing intent and checks the single window view it adds, including that a second start command
 * updates that view in place. The call states must arrive in the order shown, because later
 * broadcasts carry no number and rely on earlier ones.
 */
package in.ellaria.callHandler;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import in.ellaria.TestSupport.DeviceProvider;
import in.ellaria.R;
import in.ellaria.floating.newService.WindowFloatingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calls, delivered as the system's phone-state broadcasts, open the floating window with the contact's name. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest
{
	/**
	 * The only two numbers HostContacts knows; a lookup of any other number gets an empty cursor.
	 */
	private static final String ZOE = "+33472000001", YANN = "+33472000002";

	/**
	 * Set at the start of the test and used by the state and deliver helpers that follow.
	 */
	private Application app;

	@Test
	public void eachCallStateOpensTheWindowWithTheContactsName()
	{
		app = RuntimeEnvironment.getApplication();
		// Registered under the contacts authority, so the receiver's name lookup reaches
		// HostContacts instead of an empty contacts store.
		Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
		// the manifest routes both call broadcasts to the app's receiver
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)));
		// Both checks read the manifest, so they fail if either intent filter is removed, even
		// though the test otherwise calls the receiver directly.
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)));

		// Zoe calls and the call is answered, then ended
		Intent ring = state(TelephonyManager.EXTRA_STATE_RINGING, ZOE);
		// The ringing intent is kept, because it is used again below to start the service itself.
		assertCall(ring, "Zoe Martin", "Incoming call from: " + ZOE);
		// This broadcast has no number, and deliver makes a new receiver, so the name and number
		// must come from state that the receiver keeps beyond one instance.
		assertCall(state(TelephonyManager.EXTRA_STATE_OFFHOOK, null), "Zoe Martin", "Incoming call from: " + ZOE + " answered");
		assertCall(state(TelephonyManager.EXTRA_STATE_IDLE, null), "Zoe Martin", "Incoming call from: " + ZOE + " ended");
		// Yann's call rings out
		state(TelephonyManager.EXTRA_STATE_RINGING, YANN);
		// Ringing followed directly by idle, with no off-hook in between, gives the missed-call
		// message for the number that rang last.
		assertCall(state(TelephonyManager.EXTRA_STATE_IDLE, null), "Yann Petit", "Missed cal from: " + YANN);
		// this user calls Zoe back
		deliver(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, ZOE));
		// The number comes from the outgoing-call broadcast just before, so the receiver's
		// outgoing message uses it.
		assertCall(state(TelephonyManager.EXTRA_STATE_OFFHOOK, null), "Zoe Martin", "Outgoing call to: " + ZOE + " started");
		assertCall(state(TelephonyManager.EXTRA_STATE_IDLE, null), "Zoe Martin", "Outgoing call to: " + ZOE + " ended");

		// the window shows the caller, and the call's later states in place
		ShadowSettings.setCanDrawOverlays(true);
		// Overlay permission is granted first; startCommand is given start id 1 here and 2 below.
		ServiceController<WindowFloatingService> window = Robolectric.buildService(WindowFloatingService.class, ring).create().startCommand(0, 1);
		// The service must have added exactly one view to its window manager; that view is the
		// root checked below.
		View root = shownWindow(window.get());
		assertEquals("Zoe Martin", text(root, R.id.service_user_name));
		assertEquals("Incoming call from: " + ZOE, text(root, R.id.service_message));
		assertEquals("REPLY", text(root, R.id.btn_take_me));
		// The same ringing intent with a changed message stands in for a later state reaching a
		// running service.
		window.withIntent(new Intent(ring).putExtra("message", "Incoming call from: " + ZOE + " answered")).startCommand(0, 2);
		assertEquals("Incoming call from: " + ZOE + " answered", text(root, R.id.service_message));
		// The counter shows 1/1 after the update, so the second command updated the one shown call
		// rather than adding another.
		assertEquals("1/1", text(root, R.id.service_message_counter));
	}

	/** A PHONE_STATE broadcast as the system sends it; returns the window it started. */
	private Intent state(String state, String number)
	{
		// EXTRA_STATE is always set; the incoming number is added only when one is given, as for
		// the ringing state.
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
		if (number != null)
			intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		deliver(intent);
		// Takes the next started-service intent from the shadow's queue, so calling this after
		// every broadcast keeps each broadcast paired with the intent it caused.
		return shadowOf(app).getNextStartedService();
	}

	/** The system makes a new instance of a manifest receiver for each broadcast. */
	private void deliver(Intent intent)
	{
		// A new receiver for each call means any state between broadcasts has to live outside the
		// instance.
		new CallReceiver().onReceive(app, intent);
	}

	private static void assertCall(Intent window, String name, String message)
	{
		assertEquals(WindowFloatingService.class.getName(), window.getComponent().getClassName());
		assertEquals(name, window.getStringExtra("userName"));
		assertEquals(message, window.getStringExtra("message"));
		// The roomType extra must equal the service's call type, which marks the intent as a call
		// window.
		assertEquals(WindowFloatingService.CALL_HANLER, window.getIntExtra("roomType", -1));
	}

	private static View shownWindow(android.app.Service service)
	{
		WindowManager windows = (WindowManager) service.getSystemService(Application.WINDOW_SERVICE);
		java.util.List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
		assertEquals(1, views.size());
		return views.get(0);
	}

	private static String text(View root, int id)
	{
		// Throws if the id is missing or the view is not a TextView, which fails the test.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The device's contacts, as far as the phone lookup goes: two known numbers. */
	public static class HostContacts extends DeviceProvider
	{
		/**
		 * Answers each query with one string column, whatever the projection asks for; the number
		 * to match is the last path segment of the lookup Uri.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// Built on the caller's projection, so the single value in each row sits in the
			// projection's first column.
			MatrixCursor cursor = new MatrixCursor(projection);
			String number = uri.getLastPathSegment();
			if (ZOE.equals(number))
				cursor.addRow(new Object[] {"Zoe Martin"});
			else if (YANN.equals(number))
				cursor.addRow(new Object[] {"Yann Petit"});
			return cursor;
		}
	}
}
