package in.ellaria.activitys;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.TextView;

import in.ellaria.TestSupport.DeviceProvider;
import in.ellaria.R;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.model.SmsCategory;
import in.ellaria.sms.SmsCategoryFragment;
import in.ellaria.utils.UserInstance;
import in.ellaria.sms.suggest.SmsSuggestionActivity;
import in.ellaria.sms.verify.SmsVerifyActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

import static in.ellaria.TestSupport.bindEllariaService;
import static in.ellaria.TestSupport.call;
import static in.ellaria.TestSupport.read;
import static in.ellaria.TestSupport.waitFor;
import static in.ellaria.activitys.StartJobsTest.launcher;
import static in.ellaria.activitys.StartJobsTest.signUpOnServer;
import static in.ellaria.activitys.StartJobsTest.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The secret SMS, from the app's start, with the device's contacts, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SmsJobsTest
{
	private Application app;
	private String[] user;

	@Before
	public void signedInWithContacts() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		user = null;
		// the device's contacts provider, filled as the contacts app would
		Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY);
		contact("Alice Mary Smith", "+49 151 1234567");
		contact("Bob", "0170 7654321");
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
	}

	@Test
	public void aSecretSmsGoesFromTheMainScreenToAContactFoundBySearch() throws Exception
	{
		SmsActivity sms = openFromMainScreen();
		TextView title = (TextView) sms.findViewById(R.id.sms_title);
		waitFor(() -> "You have 3 free messages".equals(title.getText().toString()));

		ViewPager pager = (ViewPager) sms.findViewById(R.id.pager);
		pickMessage(pager, 1);
		assertEquals(2, pager.getCurrentItem());

		// the search field filters the device's contacts
		RecyclerView contacts = list(pager, 2, R.id.rv_sms_contacts);
		assertEquals(2, contacts.getAdapter().getItemCount());
		((EditText) sms.findViewById(R.id.search_editext)).setText("ali");
		idle();
		assertEquals(1, contacts.getAdapter().getItemCount());
		row(contacts, 0).performClick();
		idle();
		assertEquals(3, pager.getCurrentItem());
		assertEquals("Alice Mary, You are the best friend anyone could have.", chosen(pager).getText().toString());

		send(sms, "Alice Mary Smith");
		assertEquals("Anonymous SMS sent successfully.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, pager.getCurrentItem());
		assertEquals(1, sentSms(user[0]));
		assertEquals(1, app.getSharedPreferences("Prefs", 0).getInt("sendedSmsCounter", 0));
		// the next visit shows the count the server now holds
		sms.finish();
		SmsActivity again = visit();
		waitFor(() -> "You have 2 free messages".equals(((TextView) again.findViewById(R.id.sms_title)).getText().toString()));
	}

	@Test
	public void threeFreeMessagesAreSentThenTheServerSaysWhyNoMore() throws Exception
	{
		SmsActivity sms = openFromMainScreen();
		ViewPager pager = (ViewPager) sms.findViewById(R.id.pager);
		EditText search = (EditText) sms.findViewById(R.id.search_editext);
		pickMessage(pager, 2);
		search.setText("bob");
		idle();
		row(list(pager, 2, R.id.rv_sms_contacts), 0).performClick();
		idle();
		// the first three sends use the three free messages, each counted as sent; the contact stays chosen
		for (int sent = 1; sent <= 4; sent++)
		{
			if (sent > 1)
				pickMessage(pager, 2);
			assertEquals(3, pager.getCurrentItem());
			assertEquals("Bob, Your secret admirer has a secret admirer.", chosen(pager).getText().toString());
			send(sms, "Bob");
			assertEquals(Math.min(sent, 3), sentSms(user[0]));
			assertEquals(Math.min(sent, 3), app.getSharedPreferences("Prefs", 0).getInt("sendedSmsCounter", 0));
		}
		// the fourth: the screen still counts on the quota it loaded, the server's ok gives its reason in the dialog
		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals("No free messages left", ((TextView) notice.findViewById(R.id.tv_dialog_msg)).getText().toString());
		notice.findViewById(R.id.btn_dialog_verify).performClick();
		idle();
		// OK goes back to the contacts, with the search cleared
		assertEquals(2, pager.getCurrentItem());
		assertEquals("", search.getText().toString());

		// the next visit hears that no free message is left, and sends nothing
		sms.finish();
		SmsActivity again = visit();
		waitFor(() -> "No free messages left".equals(((TextView) again.findViewById(R.id.sms_title)).getText().toString()));
		ViewPager pager2 = (ViewPager) again.findViewById(R.id.pager);
		pickMessage(pager2, 1);
		row(list(pager2, 2, R.id.rv_sms_contacts), 0).performClick();
		idle();
		again.findViewById(R.id.send_button).performClick();
		assertEquals("No SMS left", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(3, sentSms(user[0]));
	}

	/** Send, then the answer on the screen: the sending dialog goes once it is there. */
	private static void send(SmsActivity sms, String name) throws Exception
	{
		sms.findViewById(R.id.send_button).performClick();
		ProgressDialog sending = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Sending your message to " + name, shadowOf(sending).getMessage().toString());
		waitFor(() -> !sending.isShowing());
	}

	@Test
	public void theVerifyOfferShowsOnEveryFifthVisitUntilDeclinedForGood() throws Exception
	{
		openFromMainScreen().finish();
		// from a fresh install the third visit offers verification, then every fifth one
		assertNull(offer());
		visit().finish();
		assertNull(offer());
		SmsActivity third = visit();
		Dialog offer = offer();
		assertNotNull(offer);
		offer.findViewById(R.id.btn_dialog_verify).performClick();
		assertEquals(SmsVerifyActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
		third.finish();
		for (int visit = 4; visit <= 7; visit++)
		{
			visit().finish();
			assertNull(offer());
		}
		visit();
		offer = offer();
		// "don't show again" ends the offers
		((CheckBox) offer.findViewById(R.id.checkBox_dialog)).setChecked(true);
		assertEquals(View.VISIBLE, offer.findViewById(R.id.tv_dialog_check_msg).getVisibility());
		offer.findViewById(R.id.btn_dialog_cancel).performClick();
		for (int visit = 9; visit <= 13; visit++)
		{
			visit().finish();
			assertNull(offer());
		}
	}

	@Test
	public void aSuggestionIsSentThenLikedAndUnlikedInTheHotAndNewLists() throws Exception
	{
		// the discover category, kept without messages, leads to the suggestions
		SmsActivity sms = openFromMainScreen();
		ViewPager pager = (ViewPager) sms.findViewById(R.id.pager);
		View crush = row(list(pager, 0, R.id.rv_sms_categories), 0).findViewById(R.id.tv_sms_category);
		assertEquals("Crush", ((TextView) crush).getText().toString());
		SmsCategory kept = (SmsCategory) ((List<?>) read(page(pager, 0), SmsCategoryFragment.class, "smsCategories")).get(0);
		assertTrue(kept.isDiscover());
		assertEquals(Collections.emptyList(), kept.getMessages());
		crush.performClick();
		SmsSuggestionActivity suggestions = Robolectric.buildActivity(SmsSuggestionActivity.class,
				shadowOf(sms).getNextStartedActivity()).setup().get();
		idle();
		ViewPager tabs = (ViewPager) suggestions.findViewById(R.id.viewpager);
		tabs.setCurrentItem(2);
		idle();

		String text = "Meet me at the library, " + user[1];
		View suggest = page(tabs, 2).getView();
		((EditText) suggest.findViewById(R.id.et_suggest_msg)).setText(text);
		suggest.findViewById(R.id.btn_send_suggest).performClick();
		waitFor(() -> "Message submitted successfully.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", ((EditText) suggest.findViewById(R.id.et_suggest_msg)).getText().toString());
		// the list under the field loads again with it
		waitFor(() -> suggestion(tabs, 2, text) != null);

		// the New list shows it after a pull to refresh; a tap on the heart likes it
		refresh(tabs, 1);
		waitFor(() -> suggestion(tabs, 1, text) != null);
		suggestion(tabs, 1, text).findViewById(R.id.like_parent).performClick();
		idle();
		assertEquals("1", likes(suggestion(tabs, 1, text)));
		waitFor(() -> likesOnServer(text) == 1);

		// the Hot list, refreshed, holds the like the server kept; a second tap takes it back
		refresh(tabs, 0);
		waitFor(() -> suggestion(tabs, 0, text) != null && "1".equals(likes(suggestion(tabs, 0, text))));
		suggestion(tabs, 0, text).findViewById(R.id.iv_suggest_like).performClick();
		idle();
		assertEquals("0", likes(suggestion(tabs, 0, text)));
		waitFor(() -> likesOnServer(text) == 0);
		refresh(tabs, 1);
		waitFor(() -> suggestion(tabs, 1, text) != null && "0".equals(likes(suggestion(tabs, 1, text))));
	}

	/** The likes the stand-in holds for a suggested text, as its list answers anyone. */
	private int likesOnServer(String text) throws Exception
	{
		JSONArray texts = new JSONObject(call("sms/getDiscoverContent.php", "me", user[0])).getJSONObject("data").getJSONArray("texts");
		for (int i = 0; i < texts.length(); i++)
			if (text.equals(texts.getJSONObject(i).getString("text")))
				return texts.getJSONObject(i).getInt("likes_count");
		return -1;
	}

	/** The row of a suggestion in one of the three tabs' lists, or null. */
	private static View suggestion(ViewPager tabs, int tab, String text)
	{
		RecyclerView list = (RecyclerView) page(tabs, tab).getView().findViewById(R.id.rv_suggest);
		list.measure(0, 0);
		list.layout(0, 0, 1080, 100000);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			if (text.equals(((TextView) row.findViewById(R.id.tv_msg_suggest_item)).getText().toString()))
				return row;
		}
		return null;
	}

	private static String likes(View row)
	{
		return ((TextView) row.findViewById(R.id.tv_suggest_likes_counter)).getText().toString();
	}

	/** A pull on the list: the spinner shows and SwipeRefreshLayout tells its listener, as at the gesture's end. */
	private static void refresh(ViewPager tabs, int tab) throws Exception
	{
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) page(tabs, tab).getView().findViewById(R.id.swiperefresh);
		swipe.setRefreshing(true);
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		idle();
	}

	// ---- the way there: the app's start, the main screen's drawer, its SMS button

	private SmsActivity openFromMainScreen() throws Exception
	{
		if (user == null)
		{
			user = signUpOnServer("sms");
			signedIn(user, false);
			// the signed-in user, not one an earlier start left in memory
			UserInstance.clearInstance();
		}
		Robolectric.buildActivity(MainActivity.class, launcher()).setup();
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(EllariaActivity.class.getName(), main.getComponent().getClassName());
		bindEllariaService();
		ActivityController<EllariaActivity> controller = Robolectric.buildActivity(EllariaActivity.class, main).setup();
		EllariaActivity ellaria = controller.get();
		idle();
		View header = ((NavigationView) ellaria.findViewById(R.id.nav_view)).getHeaderView(0);
		header.findViewById(R.id.btn_sms).performClick();
		Intent next;
		do
			next = shadowOf(app).getNextStartedActivity();
		while (next != null && !SmsActivity.class.getName().equals(next.getComponent().getClassName()));
		assertNotNull("the SMS button opened no SmsActivity", next);
		// the main screen stays behind; it has no more part here
		controller.pause().stop().destroy();
		return open(next);
	}

	/** A later visit to the SMS screen, opened as the drawer's button opens it. */
	private SmsActivity visit() throws Exception
	{
		ShadowDialog.reset();
		return open(new Intent(app, SmsActivity.class));
	}

	private SmsActivity open(Intent intent) throws Exception
	{
		SmsActivity sms = Robolectric.buildActivity(SmsActivity.class, intent).setup().get();
		View overlay = sms.findViewById(R.id.progress_view);
		// the overlay stays until both the categories and the permission have loaded
		waitFor(() -> overlay.getVisibility() == View.GONE);
		return sms;
	}

	/** The texts a user sent, as the stand-in recorded them (StandIn.sentSmsCount, read where it keeps them). */
	public static int sentSms(String userId) throws Exception
	{
		return (Integer) standIn("sentSmsOf", userId);
	}

	/** The phone code the stand-in made for a user (StandIn.phoneCode, read where it keeps it). */
	public static String phoneCode(String userId) throws Exception
	{
		return (String) standIn("phoneCodeOf", userId);
	}

	private static Object standIn(String method, String userId) throws Exception
	{
		Method read = Class.forName(StandIn.class.getName(), true, ClassLoader.getSystemClassLoader())
				.getDeclaredMethod(method, String.class);
		read.setAccessible(true);
		return read.invoke(null, userId);
	}

	/** The verify offer, if the SMS screen shows one. */
	private static Dialog offer()
	{
		Dialog latest = ShadowDialog.getLatestDialog();
		return latest != null && latest.isShowing() && latest.findViewById(R.id.checkBox_dialog) != null
				&& latest.findViewById(R.id.checkBox_dialog).getVisibility() == View.VISIBLE ? latest : null;
	}

	private void contact(String name, String number)
	{
		ContentValues row = new ContentValues();
		row.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
		row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
		app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row);
	}

	/** A tap on a category, then on its first message. */
	private static void pickMessage(ViewPager pager, int category)
	{
		row(list(pager, 0, R.id.rv_sms_categories), category).findViewById(R.id.tv_sms_category).performClick();
		idle();
		row(list(pager, 1, R.id.rv_sms_messages), 0).findViewById(R.id.tv_sms_message).performClick();
		idle();
	}

	private static EditText chosen(ViewPager pager)
	{
		return (EditText) page(pager, 3).getView().findViewById(R.id.et_chosen_message);
	}

	private static RecyclerView list(ViewPager pager, int position, int id)
	{
		return (RecyclerView) page(pager, position).getView().findViewById(id);
	}

	private static Fragment page(ViewPager pager, int position)
	{
		return (Fragment) pager.getAdapter().instantiateItem(pager, position);
	}

	private static View row(RecyclerView list, int position)
	{
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The phone rows of the device's contacts provider (display name and number), sorted as asked. */
	public static class DeviceContacts extends DeviceProvider
	{
		private final List<String[]> rows = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			List<String[]> sorted = new ArrayList<>(rows);
			Collections.sort(sorted, (a, b) -> a[0].compareToIgnoreCase(b[0]));
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] row : sorted)
			{
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++)
					values[i] = ContactsContract.CommonDataKinds.Phone.NUMBER.equals(projection[i]) ? row[1] : row[0];
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			rows.add(new String[]{values.getAsString(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME),
					values.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER)});
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}

		@Override
		public String getType(Uri uri)
		{
			return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
		}
	}
}
