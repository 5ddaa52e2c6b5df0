package in.ellaria.activitys;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import in.ellaria.R;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.activitys.ellariaActivity.fragments.MainFeedFragment;
import in.ellaria.adapters.CreateContentPagerAdapter;
import in.ellaria.services.EllariaService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static in.ellaria.TestSupport.call;
import static in.ellaria.TestSupport.other;
import static in.ellaria.TestSupport.signUp;
import static in.ellaria.TestSupport.waitFor;
import static in.ellaria.activitys.postActivity.PostJobsTest.colour;
import static in.ellaria.activitys.postActivity.PostJobsTest.span;
import static in.ellaria.activitys.profile.ProfileJobsTest.row;
import static in.ellaria.activitys.profile.ProfileJobsTest.settleStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sending content (SendContentActivity) from the feed header and from another app, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SendContentJobsTest
{
	@Before
	public void settle()
	{
		settleStart();
	}

	@Test
	public void aStatusAStickerAndAnAnswerFromTheFeedHeaderReachTheServerAndTheFollowers() throws Exception
	{
		String me = signUp("sue_send");
		long fan = other("fan_of_sue");
		long asker = other("asker_of_sue");
		call("follow/follow.php", "me", "" + fan, "userId", me, "follow", "2");
		call("ask/ask.php", "me", "" + asker, "message", "Which kite is best?");
		EllariaActivity main = start();

		// the header asks the open question of the status prompt (grey, each word a tap into the composer)
		TextView header = waitForView(main, R.id.header_tip);
		waitFor(() -> header.getText().toString().startsWith("Which kite is best?"));
		assertEquals(ContextCompat.getColor(main, R.color.grey_text), colour(header, "kite"));

		// STATUS: a plain post to the followers
		send(main, find(main, "STATUS"), "flying today");
		assertEquals("Post  sent to followers", ShadowToast.getTextOfLatestToast());
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + fan).contains("flying today"));

		// a sticker of the header's pager
		View sticker = find(main, 0);
		sticker.performClick();
		Intent stickerIntent = next(main, SendContentActivity.class);
		String name = stickerIntent.getStringExtra("sticker_name");
		SendContentActivity stickerScreen = Robolectric.buildActivity(SendContentActivity.class, stickerIntent).setup().get();
		stickerScreen.findViewById(R.id.send_button).performClick();
		assertTrue(stickerScreen.isFinishing());
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + fan).contains(name));

		// the question: the answer goes to the asker and, quoted, to the followers
		span(header, "kite").onClick(header);
		Intent answerIntent = next(main, SendContentActivity.class);
		assertEquals("Which kite is best?", answerIntent.getStringExtra("quote"));
		SendContentActivity answer = Robolectric.buildActivity(SendContentActivity.class, answerIntent).setup().get();
		assertEquals("Which kite is best?", ((TextView) answer.findViewById(R.id.tv_quote)).getText().toString());
		((EditText) answer.findViewById(R.id.send_content_editext)).setText("the red one");
		answer.findViewById(R.id.send_button).performClick();
		long askId = answerIntent.getLongExtra("askId", -1);
		waitFor(() -> call("ask/getAnswersForStatus.php", "me", "" + asker, "ask_id", "" + askId).contains("the red one"));
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + fan).contains("\\\"Which kite is best?\\\" the red one"));
	}

	@Test
	public void textSharedFromAnotherAppGoesToTheOnePersonPicked() throws Exception
	{
		signUp("sue_share");
		long pal = other("pal_of_sue");
		Application app = RuntimeEnvironment.getApplication();
		Intent share = new Intent(app, EllariaActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "look at this kite");
		bindService(app);
		EllariaActivity main = Robolectric.buildActivity(EllariaActivity.class, share).setup().get();
		Intent compose = null;
		for (int i = 0; i < 50 && compose == null; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			compose = shadowOf(main).getNextStartedActivity();
			if (compose != null && !SendContentActivity.class.getName().equals(compose.getComponent().getClassName()))
				compose = null;
		}
		SendContentActivity send = Robolectric.buildActivity(SendContentActivity.class, compose).setup().get();
		assertEquals("look at this kite", ((EditText) send.findViewById(R.id.send_content_editext)).getText().toString());
		EditText to = (EditText) send.findViewById(R.id.toolbar_search_textfield);
		assertEquals(View.VISIBLE, to.getVisibility());
		to.setText("pal_of");
		RecyclerView people = (RecyclerView) send.findViewById(R.id.rv);
		waitFor(() -> people.getAdapter().getItemCount() == 2); // the border row, then the server's match
		row(people, 1).performClick();
		assertEquals("Post  sent to @pal_of_sue", ShadowToast.getTextOfLatestToast());
		assertTrue(send.isFinishing());
		waitFor(() -> call("messaging/receiveMessages.php", "me", "" + pal).contains("look at this kite"));
	}

	@Test
	public void theStickerPagesComeRoundToTheLastStickerToo() throws Exception
	{
		signUp("sue_stickers");
		EllariaActivity main = start();
		CreateContentPagerAdapter stickers = ((MainFeedFragment) main.mSectionsPagerAdapter.getItem(0)).feedFragmentAdapter.createContentPagerAdapter;
		waitFor(() -> stickers.getCount() > 1);
		FrameLayout pages = new FrameLayout(main);
		Set<Object> shown = new HashSet<>();
		for (int i = 0; i < 4; i++)
		{
			View page = (View) stickers.instantiateItem(pages, 1);
			for (int id : new int[]{R.id.sticker_1, R.id.sticker_2, R.id.sticker_3, R.id.sticker_4, R.id.sticker_5})
				shown.add(page.findViewById(id).getTag());
		}
		assertEquals(12, shown.size()); // all the composer's stickers, the last (index 11) among them
		assertTrue(shown.contains(11));
	}

	// ---- helpers, also used by the ask tests

	/** Starts the main screen as MainActivity does, with EllariaService bound. */
	public static EllariaActivity start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		bindService(app);
		EllariaActivity main = Robolectric.buildActivity(EllariaActivity.class, new Intent(app, EllariaActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return main;
	}

	private static void bindService(Application app)
	{
		Intent bind = new Intent(app, EllariaService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, EllariaService.class),
				Robolectric.setupService(EllariaService.class).onBind(bind));
	}

	public static <T extends View> T waitForView(EllariaActivity main, int id) throws Exception
	{
		waitFor(() -> main.findViewById(id) != null);
		return main.findViewById(id);
	}

	/** A view of the main screen by its tag. */
	public static View find(EllariaActivity main, Object tag) throws Exception
	{
		waitFor(() -> main.getWindow().getDecorView().findViewWithTag(tag) != null);
		return main.getWindow().getDecorView().findViewWithTag(tag);
	}

	/** The next activity the main screen started of the given class. */
	public static Intent next(EllariaActivity main, Class<?> activity)
	{
		Intent next;
		do
			next = shadowOf(main).getNextStartedActivity();
		while (next != null && !activity.getName().equals(next.getComponent().getClassName()));
		assertTrue("not started: " + activity.getName(), next != null);
		return next;
	}

	/** Opens the composer from a header button, writes the text and sends it. */
	public static SendContentActivity send(EllariaActivity main, View button, String text)
	{
		button.performClick();
		SendContentActivity send = Robolectric.buildActivity(SendContentActivity.class, next(main, SendContentActivity.class)).setup().get();
		((EditText) send.findViewById(R.id.send_content_editext)).setText(text);
		send.findViewById(R.id.send_button).performClick();
		return send;
	}
}
