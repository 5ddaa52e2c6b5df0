/*
 * Robolectric tests that drive CameraActivity through its photo shutter, veem shutter, flip and
 * import buttons, and check what reaches SendContentActivity. Before each test, setUp calls
 * device() to seed a user, two cameras and permissions, then loads a 1600x960 JPEG into
 * DeviceCamera.nextJpeg, the static slot that the shadowed takePicture reads. openCamera builds
 * the activity and idles the main looper so the delayed camera open runs. After each click, idle
 * lets the posted save and hand-off work finish before getNextStartedActivity is read.
 * CameraRulesTest and ComicJobsTest also use these static helpers, so changing them changes those
 * tests too.
 */
package in.ellaria.activitys.camera;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import eu.janmuller.android.simplecropimage.CropImage;

import in.ellaria.R;
import in.ellaria.activitys.CameraActivity;
import in.ellaria.activitys.SendContentActivity;
import in.ellaria.utils.UserInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The snapshot camera (CameraActivity): photo, veem, camera switch and gallery import, each handed to SendContentActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraJobsTest.DeviceCamera.class)
public class CameraJobsTest
{
	/** The camera as a device delivers it: takePicture hands the JPEG it was given to the picture callback. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera
	{
		/**
		 * Static so a test can set it before the activity opens the camera; each setUp overwrites
		 * it, and takePicture passes it on as it is.
		 */
		static byte[] nextJpeg;

		/**
		 * Replaces ShadowCamera's takePicture so the activity's JPEG callback gets a real frame.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
		{
			// The Camera API allows a null shutter callback, so one is only called if given; the
			// raw callback is never invoked.
			if (shutter != null)
				shutter.onShutter();
			// Runs synchronously inside takePicture, with null in place of the Camera argument.
			jpeg.onPictureTaken(nextJpeg, null);
		}
	}

	/** A device with a back camera (sensor at 90) and a front one (sensor at 270), and the camera and microphone granted. */
	static void device()
	{
		Application app = RuntimeEnvironment.getApplication();
		// The preferences are committed before UserInstance is rebuilt, so the fresh instance is
		// built after uid and nickName are stored.
		app.getSharedPreferences("Prefs", 0).edit().putString("uid", "5").putString("nickName", "me").commit();
		// Clearing first means getInstance builds a new instance instead of returning one left by
		// an earlier test.
		UserInstance.clearInstance();
		UserInstance.getInstance(app);
		// Robolectric keeps camera info statically, so it is cleared before ids 0 and 1 are
		// registered; tests assert on these ids through getLastOpenedCameraId.
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(1, front);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// CameraRulesTest sets this feature to false to make the activity use the back camera.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		// Clears the paths scanned in earlier tests, since mediaScannerReports and CameraRulesTest
		// read getSavedPaths.
		ShadowMediaScannerConnection.reset();
	}

	/** A landscape sensor frame, red in its top-left quarter and blue elsewhere. */
	static byte[] sensorJpeg(int w, int h)
	{
		Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.BLUE);
		// With 1600x960 the red block spans x 0..799 and y 0..479; integer halving leaves a middle
		// column blue when the width is odd.
		for (int x = 0; x < w / 2; x++)
			for (int y = 0; y < h / 2; y++)
				frame.setPixel(x, y, Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// At quality 95 JPEG still blurs the colours a little, which is why pixel checks elsewhere
		// use thresholds.
		frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/**
	 * Advances in 50 ms steps rather than one jump, so delayed tasks that post further delayed
	 * work are run in turn; ms is rounded up to a multiple of 50, e.g. idle(120) advances 150 ms.
	 */
	static void idle(long ms)
	{
		for (long t = 0; t < ms; t += 50)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** The microphone reports a new buffer n times, as the audio driver does every 120 ms. */
	static void microphoneDelivers(Object activityWithRecorder, int n)
	{
		// Reaches private fields by name, so renaming extAudioRecorder or audioRecorder breaks
		// this helper.
		Object recorder = ReflectionHelpers.getField(activityWithRecorder, "extAudioRecorder");
		AudioRecord record = ReflectionHelpers.getField(recorder, "audioRecorder");
		for (int i = 0; i < n; i++)
		{
			// Calls AudioRecord's static native-event entry with a weak reference to the record,
			// the path the framework uses to reach the record's position listener.
			ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
					ReflectionHelpers.ClassParameter.from(Object.class, new WeakReference<>(record)),
					ReflectionHelpers.ClassParameter.from(int.class, 3), // NATIVE_EVENT_NEW_POS
					ReflectionHelpers.ClassParameter.from(int.class, 0),
					ReflectionHelpers.ClassParameter.from(int.class, 0),
					ReflectionHelpers.ClassParameter.from(Object.class, null));
			// Idles after each event so the work posted for one buffer runs before the next
			// arrives.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The media scanner reports every file it was asked to scan back to the listener. */
	static void mediaScannerReports(android.media.MediaScannerConnection.OnScanCompletedListener listener)
	{
		// Every saved path gets the same content URI.
		for (String path : ShadowMediaScannerConnection.getSavedPaths())
			listener.onScanCompleted(path, Uri.parse("content://media/external/file/1"));
		// Lets the work posted by the scan callbacks, such as starting the next screen, run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static CameraActivity openCamera()
	{
		// setup() runs create, start and resume, so the delay before the camera opens starts here.
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
		idle(200); // the camera opens 150 ms after the first resume
		return camera;
	}

	@Before
	public void setUp()
	{
		device();
		DeviceCamera.nextJpeg = sensorJpeg(1600, 960);
	}

	@Test
	public void aPhotoIsSavedAt612x1024AndHandedToSendContent()
	{
		CameraActivity camera = openCamera();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId()); // the front camera is preferred

		camera.findViewById(R.id.camera_shoot_button2).performClick();
		// Gives the capture, save and start posted after the click time to run before the started
		// intent is read.
		idle(300);

		Intent send = shadowOf(camera).getNextStartedActivity();
		assertEquals(SendContentActivity.class.getName(), send.getComponent().getClassName());
		assertTrue(send.getBooleanExtra("isImage", false));
		File photo = new File(send.getStringExtra("image_path"));
		// The file name ties the saved photo to the id extra.
		assertEquals(send.getStringExtra("id") + ".jpg", photo.getName());
		Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
		// The 1600x960 landscape frame comes out in portrait, 612 wide by 1024 high.
		assertEquals(612, saved.getWidth());
		assertEquals(1024, saved.getHeight());
		assertTrue(camera.isFinishing());
	}

	@Test
	public void aVeemRecordsFourSecondsOfWavAndHandsOnPhotoAndAudio() throws IOException
	{
		CameraActivity camera = openCamera();

		camera.findViewById(R.id.camera_shoot_button).performClick();
		idle(250);
		microphoneDelivers(camera, 34); // 34 x 120 ms
		idle(4200);
		assertEquals(null, shadowOf(camera).getNextStartedActivity()); // waits for the scanner
		// The activity itself is passed as the scan listener, so it must implement
		// OnScanCompletedListener.
		mediaScannerReports(camera);

		Intent send = shadowOf(camera).getNextStartedActivity();
		assertEquals(SendContentActivity.class.getName(), send.getComponent().getClassName());
		assertTrue(send.getBooleanExtra("isVeem", false));
		String id = send.getStringExtra("id");
		assertEquals(id + ".jpg", new File(send.getStringExtra("image_path")).getName());
		File wav = new File(send.getStringExtra("audio_path"));
		assertEquals(id + ".wav", wav.getName());
		assertTrue(wav.length() > 4 * 44100 * 2); // over 4 s of 16-bit mono at 44.1 kHz
		// 512000 bytes is the upper limit; CameraRulesTest shows that 50 buffers exceed it and the
		// recording is then dropped.
		assertTrue(wav.length() <= 512000);
	}

	@Test
	public void switchingOpensTheOtherCameraAndReleasesTheFirst()
	{
		CameraActivity camera = openCamera();
		// Keeps the front Camera object so its release can be checked after the flip.
		Camera front = ReflectionHelpers.getField(camera, "mCamera");

		camera.findViewById(R.id.camera_flip).performClick();
		idle(500);

		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(front).isReleased());
		Camera back = ReflectionHelpers.getField(camera, "mCamera");
		// The back camera is a new Camera instance, not the released one reused.
		assertNotEquals(front, back);
		// the dark layer of the swap is gone again
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.camera_recording_shadow).getVisibility());
	}

	@Test
	public void anImportedPictureIsCroppedAndSentAsA612SquarePhoto() throws IOException
	{
		CameraActivity camera = openCamera();
		// The picked gallery file, an 800x600 landscape frame in the cache dir, so a file Uri can
		// point to it.
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
		try (FileOutputStream out = new FileOutputStream(picked))
		{
			out.write(sensorJpeg(800, 600));
		}

		camera.findViewById(R.id.camera_import_button).performClick(); // android:onClick="onClick"
		// The activity starts a chooser for a result; the GET_CONTENT request is nested in its
		// EXTRA_INTENT.
		Intent chooser = shadowOf(camera).getNextStartedActivityForResult().intent;
		Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		// Answers the chooser request with the file Uri as data, as the gallery would.
		shadowOf(camera).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		Intent crop = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		// The crop intent is run as a real CropImage activity, so its result code and data come
		// from its own Save button.
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		// the crop screen: the picture above a row of Cancel and Save
		ViewGroup screen = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) screen.getChildAt(1)).getChildAt(1).performClick();
		// Delivers the cropper's result to the camera under the crop request.
		shadowOf(camera).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

		camera.findViewById(R.id.camera_shoot_button2).performClick();
		idle(300);

		Intent send = shadowOf(camera).getNextStartedActivity();
		assertEquals(SendContentActivity.class.getName(), send.getComponent().getClassName());
		assertTrue(send.getBooleanExtra("isImage", false));
		Bitmap saved = BitmapFactory.decodeFile(send.getStringExtra("image_path"));
		assertEquals(612, saved.getWidth());
		// A 612 square, unlike the 612x1024 camera shot, shows that the cropped import is what was
		// sent.
		assertEquals(612, saved.getHeight());
	}

	@Test
	public void aCancelledCropLeavesTheCameraToTakeThePhoto() throws IOException
	{
		// Keeps the controller so the camera can be paused and resumed around the crop screen.
		ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
		idle(200);
		CameraActivity camera = controller.get();
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
		try (FileOutputStream out = new FileOutputStream(picked))
		{
			out.write(sensorJpeg(800, 600));
		}
		camera.findViewById(R.id.camera_import_button).performClick();
		Intent chooser = shadowOf(camera).getNextStartedActivityForResult().intent;
		shadowOf(camera).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		// the crop screen covers the camera; its Cancel brings the camera back
		Intent crop = shadowOf(camera).getNextStartedActivityForResult().intent;
		// Pauses the camera as the crop screen covering it would; resume follows once the crop
		// result is back.
		controller.pause();
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		ViewGroup screen = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) screen.getChildAt(1)).getChildAt(0).performClick();
		shadowOf(camera).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		// Resumes only after the cancelled result is delivered, matching the real order.
		controller.resume();

		camera.findViewById(R.id.camera_shoot_button2).performClick();
		idle(300);
		// the camera's photo, as a shot without an import
		Bitmap saved = BitmapFactory.decodeFile(shadowOf(camera).getNextStartedActivity().getStringExtra("image_path"));
		// A height of 1024 marks a camera shot; an import would have been 612.
		assertEquals(1024, saved.getHeight());
	}
}
