/*
 * Checks ZoomableActivity both ways: with an imageLink extra it stays open, sets a controller on
 * its ZoomableDraweeView and finishes from the close view. Without the extra it finishes during
 * setup.
 */
package in.ellaria.activitys;

import android.content.Intent;

import in.ellaria.R;
import in.ellaria.customviews.ZoomableDraweeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZoomableActivityTest
{
	@Test
	public void profilePhotoOpensZoomableAndNoLinkClosesIt()
	{
		// as NewProfileActivity opens it from the header photo
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZoomableActivity.class);
		intent.putExtra("imageLink", "https://app.api.example/deploy/2.7/cmd/profile/mypic.php?profile=8");
		ZoomableActivity zoom = Robolectric.buildActivity(ZoomableActivity.class, intent).setup().get();
		assertFalse(zoom.isFinishing());
		// A controller on the view shows the link was taken up; the image itself isn't waited for.
		assertNotNull(((ZoomableDraweeView) zoom.findViewById(R.id.zoomable_image)).getController());

		zoom.findViewById(R.id.zoomable_close).performClick();
		assertTrue(zoom.isFinishing());

		// No imageLink extra at all: the activity finishes itself before the test touches it.
		ZoomableActivity empty = Robolectric.buildActivity(ZoomableActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ZoomableActivity.class)).setup().get();
		assertTrue(empty.isFinishing());
	}
}
