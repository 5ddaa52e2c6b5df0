/*
 * Checks the timing and content rules behind the sticker panel without any UI. AsyncStickers
 * serves categories from the "stickers_v3" cache while the last-update time is under an hour old
 * and refetches after that. AsyncStickerResponsds does the same for the reply map over two hours.
 * StickersResponse ignores maps with fewer than ten keys and answers unknown keys with an okay
 * sticker plus two picks. Every test runs as a fixed user written into the preferences before
 * UserInstance is rebuilt.
 */
package in.ellaria.stickers;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import in.ellaria.EllariaApplication;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.CacheXmlJsonManager;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static in.ellaria.activitys.privateMessage.ChatJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The rules the sticker panel and the auto-replies rest on: how long their caches serve, and which replies are offered. */
@RunWith(RobolectricTestRunner.class)
public class StickerRulesTest
{
	/**
	 * A fixed user id; both cache files are keyed by it.
	 */
	private static final String USER = "7";
	private Application app;

	@Before
	public void signedIn()
	{
		app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the UserInstance built just after reads this uid and
		// nickname.
		app.getSharedPreferences("Prefs", 0).edit().putString("uid", USER).putString("nickName", "me").commit();
		UserInstance.clearInstance();
		UserInstance.getInstance(app);
	}

	@Test
	public void theCategoriesComeFromTheCacheForAnHourThenFromTheServer() throws Exception
	{
		// Seeds the category cache with a single category named "Cached", so a cache hit shows up
		// as that name.
		new CacheXmlJsonManager(USER, "stickers_v3", app).saveCacheToSdCard("{\"success\":true,\"data\":{\"stickers\":[{\"id\":0,\"name\":\"Cached\",\"stickers\":[]}]}}");

		// Fifty-nine minutes old is inside the hour, so the cached category is served.
		Utils.saveLongToSettings(app, "stickers_last_update", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(59));
		assertEquals("Cached", loadCategories());

		// At sixty-one minutes the server's list is used, six categories with "Girl" first; the
		// cache file is rewritten and the timestamp is set to now.
		Utils.saveLongToSettings(app, "stickers_last_update", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(61));
		assertEquals("Girl", loadCategories());
		assertEquals(6, EllariaApplication.getInstance().getEllariaStickersArray().size());
		assertTrue(new CacheXmlJsonManager(USER, "stickers_v3", app).loadCacheFileFromSdCard().contains("\"Girl\""));
		assertTrue(Utils.readLongFromSettings(app, "stickers_last_update", 0) > System.currentTimeMillis() - 60000);
	}

	@Test
	public void theRepliesComeFromTheCacheForTwoHoursThenFromTheServer() throws Exception
	{
		// Ten keys, _sticker_k0 to _sticker_k9, each mapped to "_sticker_cached"; ten is the
		// fewest StickersResponse accepts as data.
		StringBuilder responds = new StringBuilder("{\"success\":true,\"data\":{\"responds\":{");
		for (int i = 0; i < 10; i++)
			responds.append(i == 0 ? "" : ",").append("\"_sticker_k").append(i).append("\":[\"_sticker_cached\"]");
		new CacheXmlJsonManager(USER, "sticker_responsds", app).saveCacheToSdCard(responds.append("}}}").toString());

		// At 119 minutes the cached map is still inside the two hours; at 121 the server's map
		// replaces it.
		Utils.saveLongToSettings(app, "stickers_responsds_last_update", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(119));
		assertEquals(Arrays.asList("_sticker_cached"), loadReplies("_sticker_k1"));

		Utils.saveLongToSettings(app, "stickers_responsds_last_update", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(121));
		assertEquals(Arrays.asList("_sticker_Cat8", "_sticker_Cat10", "_sticker_Cat12"), loadReplies("_sticker_Cat3"));
	}

	@Test
	public void aKnownStickerGetsItsRepliesAndAnythingElseOkayAndTwoPicks()
	{
		// "_sticker_a" plus eight empty keys makes nine, one short of the ten needed.
		StringBuilder map = new StringBuilder("{\"_sticker_a\":[\"_sticker_b\",\"_sticker_c\",\"_sticker_d\"]");
		for (int i = 0; i < 8; i++)
			map.append(",\"_sticker_x").append(i).append("\":[]");
		StickersResponse.getInstance().setData(map.append("}").toString());
		assertFalse(StickersResponse.getInstance().hasData());   // fewer than 10 keys count as none

		// Inserting at index 1, just after the opening brace, adds a tenth key.
		StickersResponse.getInstance().setData(map.insert(1, "\"_sticker_y\":[],").toString());
		assertTrue(StickersResponse.getInstance().hasData());
		assertEquals(Arrays.asList("_sticker_b", "_sticker_c", "_sticker_d"), StickersResponse.getInstance().getAnswers("_sticker_a"));

		// a veem (or a sticker the map lacks): okay, then two picks from the built-in pool
		ArrayList<String> forVeem = StickersResponse.getInstance().getAnswers("_veem");
		assertEquals(3, forVeem.size());
		assertEquals("_sticker_okay", forVeem.get(0));
		assertTrue(forVeem.get(1).startsWith("_sticker_") && forVeem.get(2).startsWith("_sticker_"));
		// The two picks come after okay and differ from it.
		assertNotEquals("_sticker_okay", forVeem.get(1));
	}

	// ---- helpers

	/** AsyncStickers as the chat panel runs it; the name of the first category it publishes. */
	private String loadCategories() throws Exception
	{
		// Emptying the published list first lets the wait tell a new result from an old one.
		EllariaApplication.getInstance().setEllariaStickersArray(new ArrayList<>());
		// No adapter is passed, so only the published list and the cache show the result.
		new AsyncStickers(new Handler(Looper.getMainLooper()), app, (StickersFragment.ChatStickersViewPagerAdapter) null)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, USER, "1", "1");
		// Waits for the task to finish and publish at least one category.
		waitFor(() -> !AsyncStickers.isRuning && !EllariaApplication.getInstance().getEllariaStickersArray().isEmpty());
		return EllariaApplication.getInstance().getEllariaStickersArray().get(0).getName();
	}

	/** AsyncStickerResponsds as StickersResponse runs it; the replies then kept for the key. */
	private ArrayList<String> loadReplies(String key) throws Exception
	{
		boolean[] done = new boolean[1];
		// The callback sets the flag; an array is used because the lambda cannot assign a local
		// variable.
		new AsyncStickerResponsds(app, isDone -> done[0] = true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, USER);
		waitFor(() -> done[0]);
		return StickersResponse.getInstance().getAnswers(key);
	}
}
