/*
 * Drives the post screen through one user's session. Another account posts publicly through the
 * server calls, and the post id is cut out of the JSON reply. PostActivity is then opened with
 * that id, and the test clicks through like, unlike, follow, forward, reply, the link and the
 * poster's name. Each click is checked at once on screen and, where it reaches the server, by
 * polling the server's record. span and colour find the single ClickableSpan over a word and the
 * colour it paints, and ChatJobsTest reuses span.
 */
package in.ellaria.activitys.postActivity;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.TextPaint;
import android.view.View;
import android.widget.TextView;

import in.ellaria.R;
import in.ellaria.activitys.privateMessage.PrivateMessageActivity;
import in.ellaria.activitys.profile.NewProfileActivity;

import com.thefinestartist.finestwebview.FinestWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;

import static in.ellaria.TestSupport.call;
import static in.ellaria.TestSupport.idle;
import static in.ellaria.TestSupport.other;
import static in.ellaria.TestSupport.signUp;
import static in.ellaria.TestSupport.waitFor;
import static in.ellaria.activitys.profile.ProfileJobsTest.settleStart;
import static in.ellaria.activitys.profile.ProfileJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A public post on its own screen (PostActivity), against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PostJobsTest
{
	/**
	 * The text holds a link, a mention and a hashtag, so one post exercises each kind of span.
	 */
	private static final String CONTENT = "kites at http://kites.example today @pat_post #kites";

	@Before
	public void settle()
	{
		// Runs before each test, so every test starts from the same state as the profile tests.
		settleStart();
	}

	@Test
	public void aPostShowsItsTextAndLetsOneLikeUnlikeFollowForwardReplyAndOpenItsLink() throws Exception
	{
		String me = signUp("pat_post");
		long bob = other("bob_poster");
		call("sendPrivateMessage.php", "me", "" + bob, "targetUserId", "300", "message", CONTENT);
		// The greedy leading .* makes the last generic_message_id in the reply win, and the
		// optional quotes accept the id as a number or a string. For example,
		// {"generic_message_id":"42"} gives 42. If the key is absent the whole reply is left, and
		// parseLong throws.
		long postId = Long.parseLong(call("messaging/readUserPublicPosts.php", "me", "" + bob, "sourceUserId", "" + bob)
				.replaceAll(".*\"generic_message_id\":\"?([0-9]+).*", "$1"));

		// as the feed, a profile's posts and the activities list open it
		Intent open = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class).putExtra("messageId", postId);
		PostActivity post = Robolectric.buildActivity(PostActivity.class, open).setup().get();
		// The content loads asynchronously, so the asserts below wait until the feed item is
		// shown.
		waitFor(() -> post.findViewById(R.id.feed_item).getVisibility() == View.VISIBLE);
		// The shown text carries one trailing space after the content.
		assertEquals(CONTENT + " ", post.tvMessage.getText().toString());
		assertEquals(CONTENT, ((Toolbar) post.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(Color.BLUE, colour(post.tvMessage, "http://kites.example"));
		assertEquals(Color.parseColor("#15c096"), colour(post.tvMessage, "#kites"));
		assertEquals("", text(post, R.id.likes_counter));

		// like, then unlike: the count moves at once and the server keeps it
		post.findViewById(R.id.like).performClick();
		// Checked before any waiting, so the counter must change locally before the server
		// answers.
		assertEquals("1", text(post, R.id.likes_counter));
		waitFor(() -> read(me, postId).contains("\"likes_count\":1"));
		// like_parent also toggles the like, here taking it back off.
		post.findViewById(R.id.like_parent).performClick();
		assertEquals("0", text(post, R.id.likes_counter));
		waitFor(() -> read(me, postId).contains("\"likes_count\":0"));

		// follow the poster
		assertEquals(View.VISIBLE, post.actionFollow.getVisibility());
		post.actionFollow.performClick();
		assertEquals(View.GONE, post.actionFollow.getVisibility());
		waitFor(() -> read(me, postId).contains("\"show_follow_button\":false"));

		// forward ("share") puts it among the signed-in user's posts
		post.findViewById(R.id.forward).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The forward is seen as a post of the signed-in user containing the start of the text.
		waitFor(() -> call("messaging/readUserPublicPosts.php", "me", me, "sourceUserId", me).contains("kites at"));

		// reply opens the chat with the poster, quoting the text
		post.findViewById(R.id.reply).performClick();
		// getNextStartedActivity removes the intent it returns, so each call yields the next
		// activity started.
		Intent reply = shadowOf(post).getNextStartedActivity();
		assertEquals(PrivateMessageActivity.class.getName(), reply.getComponent().getClassName());
		assertEquals(bob, reply.getLongExtra("userID", -1));
		assertEquals(CONTENT, reply.getStringExtra("quote"));

		// the link opens in the web view through the redirect page; the name opens the poster's posts
		span(post.tvMessage, "http://kites.example").onClick(post.tvMessage);
		// Lets queued main-looper work run before the started intent is read.
		idle();
		Intent web = shadowOf(post).getNextStartedActivity();
		assertEquals(FinestWebViewActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("finestwebview.url").startsWith("http://web.example/redirect/?url=" + URLEncoder.encode("http://kites.example", "utf-8")));
		post.findViewById(R.id.im_username).performClick();
		Intent profile = shadowOf(post).getNextStartedActivity();
		assertEquals(NewProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(bob, profile.getLongExtra("userID", -1));
		assertTrue(profile.getBooleanExtra("posts", false));
	}

	@Test
	public void withoutAMessageIdThePostScreenCloses()
	{
		PostActivity post = Robolectric.buildActivity(PostActivity.class).setup().get();
		// With no messageId extra, setup already leaves the activity finishing.
		assertTrue(post.isFinishing());
	}

	private static String read(String me, long postId) throws Exception
	{
		// Spaces are stripped so the contains checks match whatever spacing the JSON uses.
		return call("messaging/readUserPublicPosts.php", "me", me, "messageId", "" + postId).replace(" ", "");
	}

	/** The clickable span over the given word of a view's text. */
	public static ClickableSpan span(TextView view, String word)
	{
		Spanned s = (Spanned) view.getText();
		// Uses the first occurrence of the word.
		int at = s.toString().indexOf(word);
		ClickableSpan[] spans = s.getSpans(at, at + word.length(), ClickableSpan.class);
		// Fails unless exactly one clickable span covers the word.
		assertEquals(1, spans.length);
		return spans[0];
	}

	/** The colour the span over the given word draws it in. */
	public static int colour(TextView view, String word)
	{
		// A fresh paint receives only what the span's updateDrawState writes, so its colour is the
		// span's.
		TextPaint paint = new TextPaint();
		span(view, word).updateDrawState(paint);
		return paint.getColor();
	}
}
