package in.ellaria.activitys.ellariaActivity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import in.ellaria.R;
import in.ellaria.activitys.ellariaActivity.feedAdapter.FeedFragmentAdapter;
import in.ellaria.activitys.ellariaActivity.fragments.MainFeedFragment;
import in.ellaria.database.Status;
import in.ellaria.model.PrivateMessage;
import in.ellaria.model.UserThread;
import in.ellaria.utils.AsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static in.ellaria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the public feed rests on: no repeated posts, and paging through what is stored. */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest
{
	private Application app;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void aPostRepeatedByServerIdOrTextIsShownOnce() throws Exception
	{
		signUpInApp("vic_rules");
		FeedFragmentAdapter feed = feed(startMainScreen().get());

		ArrayList<UserThread> stored = new ArrayList<>();
		stored.add(post(21, "the same words"));
		stored.add(post(22, "the same words "));
		stored.add(post(21, "another text"));
		stored.add(post(24, "a third text"));
		feed.updateDataSource(stored);

		// the header, then each post once
		assertEquals(3, feed.getItemCount());
		assertEquals("the same words", feed.userList.get(1).getLastMessage().getContent());
		assertEquals("a third text", feed.userList.get(2).getLastMessage().getContent());
	}

	@Test
	public void loadMoreAtTheEndAppendsTheNextStoredPostsEachOnce() throws Exception
	{
		String me = signUpInApp("wes_rules");
		long poster = other("xia_rules");
		call("follow/follow.php", "me", me, "userId", "" + poster, "follow", "2");
		for (int i = 0; i < 220; i++)
			call("sendPrivateMessage.php", "me", "" + poster, "targetUserId", "300", "message", "post number " + i);
		EllariaActivity main = startMainScreen().get();
		FeedFragmentAdapter feed = feed(main);
		// all received and stored (then confirmed), and every reload the start queued has reached the list
		waitFor(() -> call("messaging/receiveMessages.php", "me", me).contains("\"messages\":[]"));
		feedAtRest(feed);
		ArrayList<UserThread> shown = new ArrayList<>(feed.userList);
		int before = shown.size();

		// scrolled to the end: a loading row, then a page read from the database (nothing is asked of
		// the server) with a limit of five rows more than shown, plus the 50 every feed load adds
		RecyclerView list = (RecyclerView) ((MainFeedFragment) main.mSectionsPagerAdapter.getItem(0)).rootView.findViewById(R.id.rv);
		list.scrollToPosition(before - 1);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 1080, 20000);
		assertTrue(feed.isLoading);
		assertNull(feed.userList.get(before));
		feedAtRest(feed);
		assertEquals(1 + Math.min(220, before + 55), feed.getItemCount());

		// the rows shown before stay first, in their order, and the page follows them: each post once
		HashSet<String> texts = new HashSet<>();
		for (int i = 1; i < feed.getItemCount(); i++)
		{
			String text = feed.userList.get(i).getLastMessage().getContent();
			if (i < before)
				assertEquals(shown.get(i).getLastMessage().getContent(), text);
			assertTrue("shown twice: " + text, texts.add(text));
		}
	}

	// ---- helpers

	private static UserThread post(long serverId, String text)
	{
		PrivateMessage message = new PrivateMessage(serverId, 77L, 300L, "dana", 1, Status.IS_PUBLIC.flag, false, text,
				"2026-01-01 10:00:00", (int) serverId, 4, true, serverId + 500, 0, 0L, 1, "Dana");
		message.setIsIncomingMessage(true);
		return new UserThread(77L, "dana", 4, 0, "2026-01-01 10:00:00", false, 1, message, 0);
	}

	private static FeedFragmentAdapter feed(EllariaActivity main)
	{
		return ((MainFeedFragment) main.mSectionsPagerAdapter.getItem(0)).feedFragmentAdapter;
	}

	/**
	 * Lets the feed's pending reloads run (its delayed posts on the main looper, then the database
	 * loads they queue, one at a time) until the list holds still with nothing loading.
	 */
	private static void feedAtRest(FeedFragmentAdapter feed) throws Exception
	{
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
		int count;
		do
		{
			assertTrue("the feed did not settle", System.nanoTime() < deadline);
			count = feed.getItemCount();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			CountDownLatch loaded = new CountDownLatch(1);
			AsyncTask.DB_SERIAL_EXECUTOR.execute(loaded::countDown);
			assertTrue(loaded.await(30, TimeUnit.SECONDS));
			shadowOf(Looper.getMainLooper()).idle();
		}
		while (count != feed.getItemCount() || feed.isLoading || feed.userList.contains(null));
	}
}
