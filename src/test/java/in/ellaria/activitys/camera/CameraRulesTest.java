/*
 * Robolectric checks of the rules behind the camera jobs, reusing the device setup, shadow camera
 * and idle helper from CameraJobsTest and the comic camera helpers from ComicJobsTest. shoot
 * presses the photo shutter and decodes the JPEG handed to SendContentActivity, red sorts a pixel
 * despite JPEG noise, and tint reads a colour back out of a bubble drawable's colour filter. The
 * orientation test runs with native graphics so the decoded pixels hold real colours.
 */
package in.ellaria.activitys.camera;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;

import in.ellaria.R;
import in.ellaria.activitys.CameraActivity;
import in.ellaria.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static in.ellaria.activitys.camera.CameraJobsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the camera jobs rest on: how a shot is turned and scaled, the WAV size limit, and the comic camera's controls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraJobsTest.DeviceCamera.class)
public class CameraRulesTest
{
	@Before
	public void setUp()
	{
		CameraJobsTest.device();
		CameraJobsTest.DeviceCamera.nextJpeg = CameraJobsTest.sensorJpeg(1600, 960); // red top-left quarter
	}

	private static Bitmap shoot(CameraActivity camera) throws IOException
	{
		camera.findViewById(R.id.camera_shoot_button2).performClick();
		idle(300);
		Intent send = shadowOf(camera).getNextStartedActivity();
		// Reads the saved file's bytes and decodes them, giving the photo exactly as it was handed
		// on.
		byte[] jpeg = Files.readAllBytes(new File(send.getStringExtra("image_path")).toPath());
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	private static boolean red(int pixel)
	{
		// JPEG blur shifts pure red, so any red above 200 with blue below 60 counts as red.
		return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aShotIsTurnedUprightAndScaledTo612x1024() throws IOException
	{
		// front camera (sensor at 270): turned 270 and mirrored like the preview
		Bitmap front = shoot(CameraJobsTest.openCamera());
		assertEquals(612, front.getWidth());
		assertEquals(1024, front.getHeight());
		// Points are the centres of the four quarters (153 and 459 across, 256 and 768 down); the
		// sensor's top-left red ends up bottom-right after turning 270 and mirroring.
		assertTrue(red(front.getPixel(459, 768)));
		assertFalse(red(front.getPixel(153, 256)));
		assertFalse(red(front.getPixel(459, 256)));

		// back camera (sensor at 90), on a device with no front one: turned 90
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
		// A new activity, opened after the front feature is turned off, so it takes camera 0.
		Bitmap back = shoot(CameraJobsTest.openCamera());
		assertEquals(612, back.getWidth());
		assertEquals(1024, back.getHeight());
		// Turned 90 without a mirror, the red top-left quarter of the sensor moves to the
		// top-right.
		assertTrue(red(back.getPixel(459, 256)));
		assertFalse(red(back.getPixel(153, 256)));
		assertFalse(red(back.getPixel(459, 768)));
	}

	@Test
	public void aVeemRecordingOverTheWavLimitIsDroppedAndTheCameraCloses()
	{
		CameraActivity camera = CameraJobsTest.openCamera();
		camera.findViewById(R.id.camera_shoot_button).performClick();
		idle(250);
		CameraJobsTest.microphoneDelivers(camera, 50); // 6 s worth: over 512000 bytes
		idle(4200);

		assertTrue(camera.isFinishing());
		assertNull(shadowOf(camera).getNextStartedActivity());
		// No WAV file remains in the audio storage dir.
		File[] wavs = Utils.getAudioStorgeDir(camera).listFiles((dir, name) -> name.endsWith(".wav"));
		assertEquals(0, wavs.length);
		for (String scanned : ShadowMediaScannerConnection.getSavedPaths())
			assertFalse(scanned.endsWith(".wav"));
	}

	@Test
	public void onTheBackCameraTheFlashCyclesAndATapOutsideTheBubbleFocuses()
	{
		// the back camera lists flash and focus modes and takes a focus area
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		// Sets the back camera's supported modes and metering area before the comic camera opens
		// it.
		Camera back = Camera.open(0);
		Camera.Parameters parameters = back.getParameters();
		shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF);
		shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		shadowOf(parameters).setMaxNumMeteringAreas(1);
		back.setParameters(parameters);
		back.release();

		NewCameraActivity comic = ComicJobsTest.openComicCamera();
		assertEquals(View.GONE, comic.btnFlash.getVisibility()); // none on the front camera
		comic.btnSwitchCam.performClick();
		idle(500);
		// The switched camera needs the surface callback again before the flash button shows.
		ComicJobsTest.surfaceCreated(comic);
		assertEquals(View.VISIBLE, comic.btnFlash.getVisibility());

		// The flash cycles AUTO, ON, OFF and back to AUTO, in the same order as the supported list
		// set above.
		assertEquals(Camera.Parameters.FLASH_MODE_AUTO, comic.camera.getParameters().getFlashMode());
		comic.btnFlash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_ON, comic.camera.getParameters().getFlashMode());
		comic.btnFlash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, comic.camera.getParameters().getFlashMode());
		comic.btnFlash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_AUTO, comic.camera.getParameters().getFlashMode());

		// no face: the bubble stands in the top band; a tap lower down focuses there
		ComicJobsTest.screenDraws(comic.mFaceView);
		// A tap at 60% of the height lies below the bubble's band, so it is not a bubble tap and
		// requests focus there.
		ComicJobsTest.tap(comic.mFaceView, comic.mFaceView.getWidth() / 2f, comic.mFaceView.getHeight() * 0.6f);
		assertTrue(shadowOf(comic.camera).hasRequestedAutoFocus());
	}

	/**
	 * Takes entries 0, 6 and 12, the diagonal red, green and blue scales of the 4x5 colour matrix,
	 * as the tint; e.g. scales 1.0, 0.5 and 0 give rgb(255,128,0). The drawable must carry a
	 * ColorMatrixColorFilter.
	 */
	private static int tint(android.graphics.drawable.Drawable art)
	{
		android.graphics.ColorMatrix m = new android.graphics.ColorMatrix();
		((android.graphics.ColorMatrixColorFilter) art.getColorFilter()).getColorMatrix(m);
		float[] a = m.getArray();
		return Color.rgb(Math.round(a[0] * 255), Math.round(a[6] * 255), Math.round(a[12] * 255));
	}

	@Test
	public void swipingUpCyclesTheBubbleColour()
	{
		NewCameraActivity comic = ComicJobsTest.openComicCamera();
		java.util.List<Integer> colours = comic.mFaceView.bubble1.getColorsForFilter();
		View screen = comic.cameraParent;

		// An upward swipe down the middle, from 70% to 30% of the height.
		ComicJobsTest.swipe(screen, screen.getWidth() / 2f, screen.getHeight() * 0.7f, screen.getWidth() / 2f, screen.getHeight() * 0.3f);
		// Alpha is masked off because tint rebuilds only RGB; one swipe moves from colour 0 to
		// colour 1.
		assertEquals(colours.get(1) & 0xffffff, tint(comic.mFaceView.bubble1.getDrawable()) & 0xffffff);
		ComicJobsTest.swipe(screen, screen.getWidth() / 2f, screen.getHeight() * 0.7f, screen.getWidth() / 2f, screen.getHeight() * 0.3f);
		assertEquals(colours.get(2) & 0xffffff, tint(comic.mFaceView.bubble1.getDrawable()) & 0xffffff);
	}
}
