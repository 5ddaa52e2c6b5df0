/*
 * Saves a feed cache for user 42 and checks that it exists and that loading it joins its lines
 * without line breaks. It then asks for the same cache name for user 43 in the background and
 * expects failure with null, which shows the cache is kept per user.
 */
package in.ellaria.utils;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CacheXmlJsonManagerTest
{
	@Test
	public void savedFeedLoadsBackForItsUserOnly() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		CacheXmlJsonManager feed = new CacheXmlJsonManager("42", "feed", app);
		assertFalse(feed.isCacheFileExists());

		feed.saveCacheToSdCard("<posts>\n<post id=\"7\"/>\n</posts>");
		assertTrue(feed.isCacheFileExists());
		// lines come back joined
		assertEquals("<posts><post id=\"7\"/></posts>", feed.loadCacheFileFromSdCard());

		// got[0] stays null until the callback runs; the result flag is stored as text.
		final String[] got = new String[2];
		new CacheXmlJsonManager("43", "feed", app).loadInBackgroundIfExists(new CacheXmlJsonManager.onResult()
		{
			@Override
			public void result(boolean isSuccess, String xml)
			{
				got[0] = String.valueOf(isSuccess);
				got[1] = xml;
			}
		});
		// Polls up to 100 times, 20 ms apart, idling the main looper each time so a result posted
		// there is delivered.
		for (int i = 0; i < 100 && got[0] == null; i++)
		{
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("false", got[0]);
		assertNull(got[1]);
	}
}
