/*
 * Robolectric tests of the comic camera and the two screens that follow it. setUp reuses
 * CameraJobsTest.device and its 1600x960 sensor frame and adds a speech recognizer.
 * openComicCamera builds NewCameraActivity, keeps its controller in a static field for later pause
 * and resume, and fires the preview surface callbacks that the fake holder does not fire on its
 * own. The touch, draw, face and swipe helpers feed input straight to views or to the camera's
 * face listener, then idle the main looper so posted work runs. comicPng and comicIntent build a
 * 612x1024 yellow PNG and the extras that the share and edit screens are started with.
 */
package in.ellaria.activitys.camera;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.ActivityManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import in.ellaria.R;
import in.ellaria.activitys.SendContentActivity;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.activitys.camera.bubble.newBubbles.BubbleHeart;

import jp.co.cyberagent.android.gpuimage.GPUImageToonFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import static in.ellaria.TestSupport.bindEllariaService;
import static in.ellaria.TestSupport.nextStarted;
import static in.ellaria.TestSupport.signUpInApp;
import static in.ellaria.activitys.camera.CameraJobsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The comic camera (NewCameraActivity), sharing a comic (ComicShareActivity) and editing it with filters (ComicShareEditActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraJobsTest.DeviceCamera.class)
public class ComicJobsTest
{
	/** A device with a speech recognizer that lists its languages when asked, as Google's does. */
	static void speechRecognizer()
	{
		Application app = RuntimeEnvironment.getApplication();
		ResolveInfo voice = new ResolveInfo();
		voice.activityInfo = new ActivityInfo();
		voice.activityInfo.packageName = "com.example.voice";
		voice.activityInfo.name = "com.example.voice.Recognize";
		// Makes a recognizer activity resolvable, so speech recognition shows as available.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), voice);
		// Answers the ordered language-details broadcast by filling its result extras with three
		// language tags.
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// getResultExtras(true) creates an empty bundle when none is set, so the put below
				// never hits null.
				Bundle languages = getResultExtras(true);
				languages.putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES,
						new ArrayList<>(Arrays.asList("en-US", "he-IL", "ru-RU")));
				setResultExtras(languages);
			}
		}, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS), Context.RECEIVER_EXPORTED);
	}

	/** The comic camera open on the front camera, its preview surface created by the window. */
	static NewCameraActivity openComicCamera()
	{
		// Stored statically so a test can pause and resume this same activity; each call
		// overwrites it.
		controller = Robolectric.buildActivity(NewCameraActivity.class).setup();
		idle(200);
		surfaceCreated(controller.get());
		return controller.get();
	}

	static ActivityController<NewCameraActivity> controller;

	/**
	 * Calls surfaceCreated on each registered holder callback, as the window would; it has to be
	 * called again after a pause and resume or a camera switch.
	 */
	static void surfaceCreated(NewCameraActivity comic)
	{
		SurfaceView surface = comic.cameraSurfaceView;
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (android.view.SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
	}

	/** The face-detection callback of the open camera reports these faces (driver coordinates, -1000..1000). */
	static void cameraSeesFaces(NewCameraActivity comic, Rect... rects)
	{
		// Reads the listener that the activity registered on the camera, by field name.
		Camera.FaceDetectionListener listener = ReflectionHelpers.getField(comic.camera, "mFaceListener");
		Camera.Face[] faces = new Camera.Face[rects.length];
		for (int i = 0; i < rects.length; i++)
		{
			faces[i] = new Camera.Face();
			// In driver coordinates, Rect(-250,-250,250,250) is a centred face that covers a
			// quarter of each axis.
			faces[i].rect = rects[i];
			// 100 is the top of Camera.Face's score range of 1 to 100.
			faces[i].score = 100;
		}
		listener.onFaceDetection(faces, comic.camera);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen draws the overlay once. */
	static void screenDraws(View view)
	{
		// Draws into an off-screen bitmap of the view's size; the view must already be laid out,
		// since createBitmap rejects a zero width or height.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	static void tap(View view, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		// Down and up at one point, 30 ms apart, both timed from the same uptime.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void swipe(View view, float x1, float y1, float x2, float y2)
	{
		// A midpoint move and an end move give the view a direction before the up event, 50 ms
		// after the down.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x2, y2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2, y2, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static File comicPng() throws IOException
	{
		// Saved as comic1.png in the app's image storage dir, matching the id comic1 set in
		// comicIntent.
		File png = new File(in.ellaria.utils.Utils.getImageStorgeDir(RuntimeEnvironment.getApplication()), "comic1.png");
		Bitmap b = Bitmap.createBitmap(612, 1024, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.YELLOW);
		try (FileOutputStream out = new FileOutputStream(png))
		{
			// PNG is lossless, so the pixels stay exactly yellow.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png;
	}

	static Intent comicIntent(Class<?> screen, File png)
	{
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("isImage", true)
				.putExtra("id", "comic1").putExtra("image_path", png.getPath());
	}

	@Before
	public void setUp()
	{
		CameraJobsTest.device();
		speechRecognizer();
		CameraJobsTest.DeviceCamera.nextJpeg = CameraJobsTest.sensorJpeg(1600, 960);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aComicIsShotWithABubbleOverTheFaceAndHandedToTheShareScreen() throws IOException
	{
		NewCameraActivity comic = openComicCamera();

		// the wheel: tap "Heart" (the fifth item), which also starts falling hearts
		View heart = comic.picker.getChildAt(4);
		// Taps the centre of the fifth child, in the picker's own coordinates.
		tap(comic.picker, heart.getLeft() + heart.getWidth() / 2f, heart.getTop() + heart.getHeight() / 2f);
		assertTrue(comic.mFaceView.bubble1 instanceof BubbleHeart);
		assertNotNull(comic.mFaceView.effect);

		// the speech language: Hebrew, kept over a pause and resume
		comic.findViewById(R.id.btn_settings).performClick();
		idle(250);
		PopupMenu languages = ReflectionHelpers.getField(comic, "popup");
		// Triggers the language item by its menu id, as a tap on it would.
		languages.getMenu().performIdentifierAction(3, 0);
		// A pause and resume drops the preview surface, so surfaceCreated is sent again.
		controller.pause().resume();
		idle(100);
		surfaceCreated(comic);

		// a face straight ahead; the bubble is placed above it when the screen draws
		cameraSeesFaces(comic, new Rect(-250, -250, 250, 250));
		// The bubble is placed only when the overlay draws, so the drawing comes before its rect
		// is read.
		screenDraws(comic.mFaceView);
		// Copied so later moves of the bubble do not change the coordinates used below.
		Rect bubble = new Rect(comic.mFaceView.bubble1.getRect());
		assertEquals(FaceOverlayView.MODE_AUTO, comic.mFaceView.bubble1.getMode());
		assertTrue(bubble.centerY() < comic.mFaceView.getHeight() / 2);

		// typed text goes into bubble one
		comic.findViewById(R.id.btn_keyboard).performClick();
		((EditText) comic.findViewById(R.id.et_bubble_one)).setText("typed");
		// setText alone updates postText1; no submit step is needed.
		assertEquals("typed", comic.postText1);

		// tapping the bubble listens, in Hebrew, and the words replace the text
		tap(comic.mFaceView, bubble.centerX(), bubble.centerY());
		idle(100);
		SpeechRecognizer recognizer = comic.speechRecognizer;
		assertEquals("he", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		Bundle heard = new Bundle();
		// Two candidates; the first, "shalom world", is the one expected in the text.
		heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("shalom world", "shalom")));
		shadowOf(recognizer).triggerOnResults(heard);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("shalom world", comic.postText1);
		assertEquals("shalom world", ((EditText) comic.findViewById(R.id.et_bubble_one)).getText().toString());

		// the shutter: focus, shoot, merge the overlay, save a PNG and hand it on
		comic.findViewById(R.id.camera_shoot_button2).performClick();
		// The shutter waits for focus, so the autofocus callback is invoked by hand.
		shadowOf(comic.camera).invokeAutoFocusCallback(true, comic.camera);
		idle(300);

		Intent share = shadowOf(comic).getNextStartedActivity();
		assertEquals(ComicShareActivity.class.getName(), share.getComponent().getClassName());
		assertTrue(share.getBooleanExtra("isImage", false));
		File png = new File(share.getStringExtra("image_path"));
		assertEquals(share.getStringExtra("id") + ".png", png.getName());
		byte[] bytes = java.nio.file.Files.readAllBytes(png.toPath());
		Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		assertEquals(612, saved.getWidth());
		assertEquals(1024, saved.getHeight());
		// the bubble, drawn over the photo where it stood on the screen
		int x = bubble.centerX() * 612 / comic.mFaceView.getWidth();
		int y = bubble.centerY() * 1024 / comic.mFaceView.getHeight();
		int pixel = saved.getPixel(x, y);
		// Neither pure red nor pure blue, so something other than the sensor frame was drawn
		// there.
		assertNotEquals(Color.RED, pixel);
		assertNotEquals(Color.BLUE, pixel);
		// the photo itself still shows under the effect layer (blue where the sensor saw blue)
		int photo = saved.getPixel(150, 1000);
		// The hex pixel is the failure message; this point falls where the sensor saw blue.
		assertTrue(Integer.toHexString(photo), Color.blue(photo) > 200 && Color.red(photo) < 60);
		assertTrue(comic.isFinishing());
	}

	@Test
	public void aCameraSwitchOpensTheOtherCameraAndLiftsTheShade()
	{
		NewCameraActivity comic = openComicCamera();

		comic.findViewById(R.id.btn_switch).performClick();
		idle(500);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// The dark cover shown during the switch must not still be visible.
		assertNotEquals(View.VISIBLE, comic.cameraRecordingShadow.getVisibility());
	}

	@Test
	public void aComicIsSharedToEllariaOrAnotherApp() throws Exception
	{
		// a user signed in through the app's start
		signUpInApp("cal_comic");
		bindEllariaService();
		File png = comicPng();
		Application app = RuntimeEnvironment.getApplication();
		// With checkActivities on, starting an intent nothing resolves fails, so the chooser
		// screen is registered below.
		shadowOf(app).checkActivities(true);
		ComponentName chooserScreen = new ComponentName("android", "com.android.internal.app.ChooserActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooserScreen);
		IntentFilter chooses = new IntentFilter(Intent.ACTION_CHOOSER);
		chooses.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooserScreen, chooses);
		ComicShareActivity share = Robolectric.buildActivity(ComicShareActivity.class, comicIntent(ComicShareActivity.class, png)).setup().get();
		// 1700 ms passes before the share buttons are checked for visibility.
		idle(1700);
		assertEquals(View.VISIBLE, share.findViewById(R.id.ll_share_buttons).getVisibility());

		share.findViewById(R.id.btn_first).performClick();
		Intent toEllaria = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, toEllaria.getAction());
		assertEquals("image/*", toEllaria.getType());
		assertEquals(Uri.fromFile(png), toEllaria.getParcelableExtra(Intent.EXTRA_STREAM));
		// The SEND image intent resolves to EllariaActivity, the app's own share entry.
		ResolveInfo target = share.getPackageManager().resolveActivity(toEllaria, 0);
		assertEquals(EllariaActivity.class.getName(), target.activityInfo.name);
		// the app's share entry hands the comic to the composer
		Robolectric.buildActivity(EllariaActivity.class, toEllaria).setup();
		idle(200);
		Intent compose = nextStarted(SendContentActivity.class);
		assertTrue(compose.getBooleanExtra("isImage", false));
		assertTrue(new File(compose.getStringExtra("image_path")).length() > 0);

		share.findViewById(R.id.btn_second).performClick(); // Instagram is not installed here
		// The expected text, double space included, must match the toast exactly.
		assertEquals("Instagram  isn't installed. Choose another app.", ShadowToast.getTextOfLatestToast());
		// When the target app is missing, a chooser wrapping a SEND of the same file is started
		// instead.
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(png), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void swipingTheEditorChangesTheFilter() throws IOException
	{
		File png = comicPng();
		ConfigurationInfo gles2 = new ConfigurationInfo();
		// 0x20000 is OpenGL ES 2.0, which GPUImageView needs in order to render.
		gles2.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
		ComicShareEditActivity edit = Robolectric.buildActivity(ComicShareEditActivity.class, comicIntent(ComicShareEditActivity.class, png)).setup().get();
		idle(100);
		GPUImageView view = (GPUImageView) edit.findViewById(R.id.image_preview);

		// A right-to-left swipe at 70% of the height moves to the next filter.
		swipe(view, view.getWidth() * 0.9f, view.getHeight() * 0.7f, view.getWidth() * 0.1f, view.getHeight() * 0.7f);
		assertTrue(view.getFilter() instanceof GPUImageToonFilter);
		// Swiping changes the filter without closing the editor.
		assertTrue(!edit.isFinishing());
		assertEquals("Swipe left or right to change filter", ShadowToast.getTextOfLatestToast());
	}
}
