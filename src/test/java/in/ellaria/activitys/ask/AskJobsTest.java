/*
 * Tests the ask feature end to end: asking from the main screen's composer, and another user's
 * status prompt carrying the question. It covers the answers listed in AnswerActivity, reporting
 * the question shown in the feed header, and the error paths of asking and of loading answers.
 * Helpers from other job tests start the main screen and open the composer. The helpers here reach
 * into private fields by reflection to drive the header's popup menu and SwipeRefreshLayout, and
 * hook Volley's request queue to see which requests were made or to fail one.
 */
package in.ellaria.activitys.ask;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import in.ellaria.EllariaApplication;
import in.ellaria.R;
import in.ellaria.activitys.SendContentActivity;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.activitys.ellariaActivity.fragments.MainFeedFragment;
import in.ellaria.activitys.profile.NewProfileActivity;
import in.ellaria.adapters.CreateContentPagerAdapter;
import in.ellaria.network.VolleySingelton;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static in.ellaria.TestSupport.call;
import static in.ellaria.TestSupport.other;
import static in.ellaria.TestSupport.signUp;
import static in.ellaria.TestSupport.waitFor;
import static in.ellaria.activitys.SendContentJobsTest.find;
import static in.ellaria.activitys.SendContentJobsTest.send;
import static in.ellaria.activitys.SendContentJobsTest.start;
import static in.ellaria.activitys.SendContentJobsTest.waitForView;
import static in.ellaria.activitys.postActivity.PostJobsTest.span;
import static in.ellaria.activitys.profile.ProfileJobsTest.row;
import static in.ellaria.activitys.profile.ProfileJobsTest.rowText;
import static in.ellaria.activitys.profile.ProfileJobsTest.settleStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Asking, answering, the answers to one's question and reporting one, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AskJobsTest
{
	@Before
	public void settle()
	{
		settleStart();
	}

	@Test
	public void aQuestionAskedFromTheHeaderIsSubmittedPromptedToOthersAndItsAnswersShown() throws Exception
	{
		String me = signUp("ava_ask");
		long bea = other("bea_answers");
		EllariaActivity main = start();

		// ASK: the composer in ask mode submits for review
		SendContentActivity ask = send(main, find(main, "ASK"), "Is it windy?");
		assertEquals("SUBMIT", ((TextView) ask.findViewById(R.id.send_button)).getText().toString());
		// The submit shows a ProgressDialog first; the wait ends once the latest dialog is
		// something else, the server's answer.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		android.app.AlertDialog submitted = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Post has been submitted to Ellaria Team for review.", ((TextView) submitted.findViewById(android.R.id.message)).getText().toString());
		assertTrue(submitted.isShowing());

		// another user's status prompt is now the question; they answer it
		String prompt = call("feed/getStatusText.php", "me", "" + bea);
		assertTrue(prompt, prompt.contains("Is it windy?"));
		// Pulls the ask id out of the prompt's JSON: for text with "ask_id":"57" the pattern keeps
		// 57, quoted or not. The greedy leading .* means the last ask_id in the text is the one
		// taken.
		long askId = Long.parseLong(prompt.replaceAll(".*\"ask_id\":\"?([0-9]+).*", "$1"));
		// bea answers on the server, naming the question by ask_id and repeating its text.
		call("ask/answer.php", "me", "" + bea, "ask_id", "" + askId, "message", "Very", "myUsername", "bea_answers", "ask", "Is it windy?");

		// the answers to one's status (as the activities list opens them), with refresh
		Intent answers = new Intent(RuntimeEnvironment.getApplication(), AnswerActivity.class).putExtra("askId", askId);
		AnswerActivity screen = Robolectric.buildActivity(AnswerActivity.class, answers).setup().get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.rv);
		waitFor(() -> "Very".equals(rowText(list, 0, R.id.tv_answer)));
		assertEquals("Is it windy?", ((TextView) screen.findViewById(R.id.tv_quote)).getText().toString());
		SwipeRefreshLayout refresh = (SwipeRefreshLayout) screen.findViewById(R.id.swiperefresh);
		// The first load has ended, so the spinner is off before the pull.
		assertFalse(refresh.isRefreshing());
		long cy = other("cy_answers");
		// This second answer comes after the first load, so only the pull below can bring it into
		// the list, as row 1.
		call("ask/answer.php", "me", "" + cy, "ask_id", "" + askId, "message", "Not at all", "myUsername", "cy_answers", "ask", "Is it windy?");
		pull(refresh);
		waitFor(() -> "Not at all".equals(rowText(list, 1, R.id.tv_answer)));
		assertFalse(refresh.isRefreshing());
		// Tapping an answer opens the answerer's profile, with their id under userID.
		row(list, 1).performClick();
		Intent profile = shadowOf(screen).getNextStartedActivity();
		assertEquals(NewProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(cy, profile.getLongExtra("userID", -1));
	}

	@Test
	public void reportingTheHeaderQuestionDropsItFromThePromptAndWithoutAQuestionNothingIsReported() throws Exception
	{
		signUp("ava_report");
		long asker = other("asker_reported");
		// The question, with a link, goes in before the main screen starts, so the header shows it
		// as its prompt.
		call("ask/ask.php", "me", "" + asker, "message", "Tabs or spaces? see http://tabs.example");
		EllariaActivity main = start();
		TextView header = waitForView(main, R.id.header_tip);
		waitFor(() -> header.getText().toString().startsWith("Tabs or spaces?"));

		// a link in the prompt opens when links are on, and its click is counted for the question
		List<String> sent = requests();
		span(header, "http://tabs.example").onClick(header);
		waitFor(() -> sent.toString().contains("ask/pingLinkClicked.php"));
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals("com.thefinestartist.finestwebview.FinestWebViewActivity", web.getComponent().getClassName());

		// Report, from the icon beside it
		report(main);
		waitFor(() -> sent.toString().contains("ask/report_ask.php"));
		// the new prompt rebuilds the header
		waitFor(() -> !((TextView) main.findViewById(R.id.header_tip)).getText().toString().startsWith("Tabs or spaces?"));

		// (reporting any other open question too) until the prompt has none (ask id -1): then the report dialog sends nothing
		for (int i = 0; i < 20 && !((TextView) main.findViewById(R.id.header_tip)).getText().toString().startsWith("What's new"); i++)
		{
			// Each round reports whatever question the header shows and waits for the text to
			// change. It runs at most 20 rounds and stops once the prompt starts with "What's
			// new".
			String before = ((TextView) main.findViewById(R.id.header_tip)).getText().toString();
			report(main);
			waitFor(() -> !((TextView) main.findViewById(R.id.header_tip)).getText().toString().equals(before));
		}
		// Only requests from this last report count.
		sent.clear();
		report(main);
		// Real time passes so any request the dialog started would have finished and been listed
		// before the assertion.
		android.os.SystemClock.sleep(1000);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(sent.toString(), sent.toString().contains("ask/report_ask.php"));
	}

	@Test
	public void anAskErrorLetsTheUserEditAndTheAnswersSpinnerStopsOnANetworkError() throws Exception
	{
		signUp("ava_errors");
		EllariaActivity main = start();

		// the server refuses an empty question: the dialog goes and SUBMIT works again
		SendContentActivity ask = send(main, find(main, "ASK"), "");
		// The empty question still goes to the server, and the ProgressDialog must close on its
		// refusal.
		ProgressDialog submitting = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> !submitting.isShowing());
		assertTrue(ask.findViewById(R.id.send_button).isEnabled());
		assertFalse(ask.isFinishing());

		// the answers list, when its request fails
		Intent answers = new Intent(RuntimeEnvironment.getApplication(), AnswerActivity.class).putExtra("askId", 12345L);
		AnswerActivity screen = Robolectric.buildActivity(AnswerActivity.class, answers).setup().get();
		SwipeRefreshLayout refresh = (SwipeRefreshLayout) screen.findViewById(R.id.swiperefresh);
		// The spinner shows while the answers request is pending.
		assertTrue(refresh.isRefreshing());
		// The request is failed by hand, so the spinner must stop through the error path alone.
		failPending("getAnswersForStatus.php");
		assertFalse(refresh.isRefreshing());
	}

	/** The header's sponsored icon, its menu's Report, then the dialog's Report button. */
	private static void report(EllariaActivity main) throws Exception
	{
		// The header's adapter is reached through the main screen's first page, the main feed
		// fragment, by fields rather than views.
		CreateContentPagerAdapter header = ((MainFeedFragment) main.mSectionsPagerAdapter.getItem(0)).feedFragmentAdapter.createContentPagerAdapter;
		main.findViewById(R.id.sponsored_icon).performClick();
		waitFor(() -> field(header, "popup") != null);
		// The menu isn't tapped through views; its click listener is called directly with the
		// first item, Report.
		PopupMenu popup = (PopupMenu) field(header, "popup");
		((PopupMenu.OnMenuItemClickListener) field(popup, "mMenuItemClickListener")).onMenuItemClick(popup.getMenu().getItem(0));
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.notifications_save).performClick();
		// The dialog's button closes the dialog whether or not a report is sent.
		assertFalse(dialog.isShowing());
		// Clearing popup makes the next report's wait see a new menu rather than this one.
		setField(header, "popup", null);
	}

	/** The paths of the app's Volley requests from now on, as each finishes. */
	private static List<String> requests()
	{
		// Synchronized, since Volley may call finished listeners from its dispatcher threads while
		// the test reads the list.
		List<String> paths = java.util.Collections.synchronizedList(new ArrayList<>());
		VolleySingelton.getInstance(EllariaApplication.getAppContext()).getRequestQueue()
				.addRequestFinishedListener(r -> paths.add(r.getUrl()));
		return paths;
	}

	/** Fails the app's pending Volley request to the given path as a lost connection does. */
	private static void failPending(String path)
	{
		List<Request<?>> found = new ArrayList<>();
		// cancelAll with a filter both cancels every request whose URL ends with the path and
		// collects them; cancelling keeps a real answer from being delivered later.
		VolleySingelton.getInstance(EllariaApplication.getAppContext()).getRequestQueue().cancelAll(r -> {
			boolean match = r.getUrl().endsWith(path);
			if (match)
				found.add(r);
			return match;
		});
		// Exactly one such request must be pending.
		assertEquals(1, found.size());
		// deliverError hands a NoConnectionError straight to the request's error listener, as a
		// lost connection would.
		found.get(0).deliverError(new NoConnectionError());
	}

	private static void pull(SwipeRefreshLayout refresh) throws Exception
	{
		// Turns the spinner on first, as the gesture does, so a later isRefreshing of false shows
		// the screen turned it off.
		refresh.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) field(refresh, "mListener")).onRefresh();
	}

	private static Object field(Object owner, String name) throws Exception
	{
		// Walks up the class chain, since mListener or popup may be declared on a superclass of
		// the runtime class. It throws NoSuchFieldException only when no class declares the name.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			}
			catch (NoSuchFieldException e)
			{
				// look in the superclass
			}
		throw new NoSuchFieldException(name);
	}

	private static void setField(Object owner, String name, Object value) throws Exception
	{
		// Unlike field, this looks only at the object's own class.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}
}
