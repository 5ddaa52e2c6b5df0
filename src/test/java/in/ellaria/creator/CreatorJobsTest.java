/*
 * Walks the creator screen (CreatorActivity) end to end, starting from the main screen's STUDIO
 * button. It picks pictures from the gallery and the camera through the crop screen, styles the
 * text, saves a square JPEG with the text drawn on it, records and plays a voice, and hands
 * everything to SendContentActivity. HostMediaStore answers the media provider calls that the
 * camera path makes. The click and idle helpers advance the main looper after each action, and the
 * steps depend on that order: saving happens on the first Next and sending on the second. The
 * second test skips the voice, so the content goes out as an image instead.
 */
package in.ellaria.creator;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.flask.colorpicker.ColorPickerView;

import eu.janmuller.android.simplecropimage.CropImage;
import in.ellaria.TestSupport.DeviceProvider;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.R;
import in.ellaria.activitys.SendContentActivity;
import in.ellaria.adapters.CreateContentSubPagerAdapter;
import in.ellaria.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;

import static in.ellaria.TestSupport.signUpInApp;
import static in.ellaria.activitys.privateMessage.ChatJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The studio: a text sticker made over a background, saved, voiced and handed to SendContentActivity. */
@RunWith(RobolectricTestRunner.class)
public class CreatorJobsTest
{
	/**
	 * Set in signedUp before each test and used for the files, the resources and the shadow
	 * application.
	 */
	private Application app;

	@Before
	public void signedUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Registered under the media authority, so the creator's scan and type calls reach
		// HostMediaStore.
		Robolectric.setupContentProvider(HostMediaStore.class, "media");
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The name's suffix is nanoTime mod 100000, so it has at most five digits.
		signUpInApp("studio" + System.nanoTime() % 100000);
	}

	@Test
	public void aTextOverAPictureIsSavedVoicedAndSentAsAVeem() throws Exception
	{
		CreatorActivity creator = openStudio();
		EditText text = (EditText) creator.findViewById(R.id.z_editText);
		ImageView background = (ImageView) creator.findViewById(R.id.z_imageView);
		text.setText("hello there");

		// a gallery picture, then a camera picture, each through the crop
		File picked = jpeg(new File(app.getCacheDir(), "picked.jpg"), 800, 600, Color.BLUE);
		// The click is expected to start the gallery picker for a result; the recorded intent is
		// read and answered by hand.
		click(creator, R.id.z_image_from_gallery);
		Intent pick = shadowOf(creator).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(creator).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// crop finishes the crop screen and returns its output path; an 800 x 600 source still
		// comes back as a 1024 x 1024 square.
		Bitmap gallery = BitmapFactory.decodeFile(crop(creator));
		assertEquals(1024, gallery.getWidth());
		assertEquals(1024, gallery.getHeight());

		click(creator, R.id.z_image_from_camera);
		Intent capture = shadowOf(creator).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The output Uri comes from HostMediaStore's scan_file answer and carries the file path as
		// its path query, so the picture is written where the creator will look.
		jpeg(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getQueryParameter("path")), 640, 480, Color.GREEN);
		// A camera app returns no data on success; the creator must read the file it named in
		// EXTRA_OUTPUT.
		shadowOf(creator).receiveResult(capture, Activity.RESULT_OK, null);
		Bitmap camera = BitmapFactory.decodeFile(crop(creator));
		assertEquals(1024, camera.getWidth());
		assertEquals(1024, camera.getHeight());

		// the patterns come after the colours; the colour button leaves the picture for the list
		click(creator, R.id.z_color_change_bg);
		int first = ((ColorDrawable) background.getBackground()).getColor();
		// The first press sets the background to entry 1 of the colours array, not entry 0.
		assertEquals(app.getResources().getIntArray(R.array.colors)[1], first);

		// typeface, size, case and colour
		click(creator, R.id.z_text4);
		assertEquals(((Button) creator.findViewById(R.id.z_text4)).getTypeface(), text.getTypeface());
		// Compared with a second button as well, so the test fails if all the buttons share one
		// typeface.
		assertNotEquals(((Button) creator.findViewById(R.id.z_text1)).getTypeface(), text.getTypeface());
		float size = text.getTextSize();
		click(creator, R.id.z_button_small_text);
		// Compared with the size read before the click, rather than with a fixed value.
		assertTrue(text.getTextSize() < size);
		click(creator, R.id.z_capitalize);
		assertEquals("HELLO THERE", text.getText().toString());
		click(creator, R.id.z_uncaplitalize);
		assertEquals("hello there", text.getText().toString());
		click(creator, R.id.z_colorParams);
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		ColorPickerView wheel = find(picker.getWindow().getDecorView(), ColorPickerView.class);
		long now = SystemClock.uptimeMillis();
		// A touch at 95% of the wheel's width and half its height lands away from the white
		// centre, so the selected colour changes.
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, wheel.getWidth() * 0.95f, wheel.getHeight() / 2f, 0));
		// The colour is read before OK is pressed, so the assert below shows that OK copies the
		// picker's choice to the text.
		int chosen = wheel.getSelectedColor();
		assertNotEquals(Color.WHITE, chosen);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's work is posted, so the looper runs before the text colour is
		// checked.
		idle(100);
		assertEquals(chosen, text.getCurrentTextColor());

		// next: the square image is saved with the text burnt in at the bottom
		click(creator, R.id.z_button_next_actionbar);
		// Ten looper steps of 100 ms give the save time to write the image.
		idle(1000);
		// The crop and camera steps leave their own JPEGs in the same folder, so those two name
		// prefixes are filtered out to leave only the saved sticker.
		File[] saved = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES),
				app.getString(R.string.app_name)).listFiles((dir, name) -> name.endsWith(".jpg") && !name.startsWith("cropImage") && !name.startsWith("fromcam"));
		assertEquals(1, saved.length);
		Bitmap sticker = BitmapFactory.decodeFile(saved[0].getPath());
		// Saved at 612 x 612, whatever the 1024 crop size was.
		assertEquals(612, sticker.getWidth());
		assertEquals(612, sticker.getHeight());
		// A pixel near the top, in the middle, keeps the background colour chosen above.
		assertTrue(near(first, sticker.getPixel(300, 20)));
		// Scans rows 450 to 611 in full until one pixel differs from the background by 24 or more
		// in any channel, which shows that the text was drawn at the bottom.
		boolean textDrawn = false;
		for (int x = 0; x < 612 && !textDrawn; x++)
			for (int y = 450; y < 612 && !textDrawn; y++)
				textDrawn = !near(first, sticker.getPixel(x, y));
		assertTrue(textDrawn);

		// the voice: 4.3 s recorded into a WAV, played by tapping the picture
		click(creator, R.id.z_revoice_button_start);
		// Sixty 100 ms looper steps run the recording through to its end, which shows the retake
		// button.
		idle(6000);
		VoiceRecordFragment voice = (VoiceRecordFragment) creator.getSupportFragmentManager().findFragmentByTag("VoiceRecordFragment");
		assertEquals(View.VISIBLE, creator.findViewById(R.id.z_retake_voice).getVisibility());
		// The WAV is named after the saved image, with .wav in place of .jpg, in the app's audio
		// folder.
		String wav = new File(Utils.getAudioStorgeDir(app), saved[0].getName().replace(".jpg", ".wav")).getPath();
		// The media shadow can only prepare a source it knows, so this path is registered with a
		// duration of 4300 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav), new ShadowMediaPlayer.MediaInfo(4300, 0));
		click(creator, R.id.camera_returned_image);
		// mPlayer is private, so it is read by reflection to see that tapping the picture started
		// playback.
		Field player = VoiceRecordFragment.class.getDeclaredField("mPlayer");
		player.setAccessible(true);
		assertTrue(((MediaPlayer) player.get(voice)).isPlaying());

		// The second Next sends what the first one saved.
		click(creator, R.id.z_button_next_actionbar);
		Intent send = shadowOf(creator).getNextStartedActivity();
		assertEquals(SendContentActivity.class.getName(), send.getComponent().getClassName());
		assertTrue(send.getBooleanExtra("isVeem", false));
		// The id extra is the file name without its .jpg ending.
		assertEquals(saved[0].getName(), send.getStringExtra("id") + ".jpg");
		assertEquals(saved[0].getAbsolutePath(), send.getStringExtra("image_path"));
		assertEquals(wav, send.getStringExtra("audio_path"));
		byte[] riff = new byte[4];
		try (RandomAccessFile in = new RandomAccessFile(wav, "r"))
		{
			in.readFully(riff);
			assertEquals("RIFF", new String(riff, "US-ASCII"));
			// A canonical WAV header is 44 bytes, so the file must hold audio data beyond it and
			// must not exceed 512000 bytes.
			assertTrue(in.length() > 44 && in.length() <= 512000);
		}
		// The creator finishes once it has handed off to SendContentActivity.
		assertTrue(creator.isFinishing());
	}

	@Test
	public void withoutAVoiceTheStickerGoesAsAnImage() throws Exception
	{
		CreatorActivity creator = openStudio();
		((EditText) creator.findViewById(R.id.z_editText)).setText("just a picture");
		// The first Next saves the image; the 1000 ms idle lets the save finish before the second
		// Next sends.
		click(creator, R.id.z_button_next_actionbar);
		idle(1000);
		click(creator, R.id.z_button_next_actionbar);
		Intent send = shadowOf(creator).getNextStartedActivity();
		assertEquals(SendContentActivity.class.getName(), send.getComponent().getClassName());
		assertTrue(send.getBooleanExtra("isImage", false));
		// With no recording the intent carries no audio path, and isImage replaces isVeem.
		assertFalse(send.hasExtra("audio_path"));
		assertTrue(new File(send.getStringExtra("image_path")).exists());
	}

	// ---- helpers

	/** The device's media store as far as the platform goes when it hands a file Uri to the camera app (targets below 30). */
	public static class HostMediaStore extends DeviceProvider
	{
		/**
		 * Answers only scan_file with a Uri whose path query holds the Uri-encoded argument; any
		 * other method gets an empty Bundle.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras)
		{
			Bundle out = new Bundle();
			if ("scan_file".equals(method))
				out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media?path=" + Uri.encode(arg)));
			return out;
		}

		@Override
		public String getType(Uri uri)
		{
			// Every Uri is reported as a JPEG.
			return "image/jpeg";
		}
	}

	/** The main screen's STUDIO button, as the create-content pager shows it. */
	private CreatorActivity openStudio() throws Exception
	{
		// Only built, not set up, because it serves as the context and launcher for the pager page
		// and is never shown.
		EllariaActivity main = Robolectric.buildActivity(EllariaActivity.class).get();
		// The adapter is given a width of 1080 and a new pager; page 1 is the one holding the view
		// tagged STUDIO.
		CreateContentSubPagerAdapter buttons = new CreateContentSubPagerAdapter(main, 1080, new ViewPager(main), null);
		View page = (View) buttons.instantiateItem(new FrameLayout(main), 1);
		page.findViewWithTag("STUDIO").performClick();
		Intent studio = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(CreatorActivity.class.getName(), studio.getComponent().getClassName());
		// visible() attaches the window, so the views get real sizes before the test clicks and
		// touches them.
		CreatorActivity creator = Robolectric.buildActivity(CreatorActivity.class, studio).setup().visible().get();
		idle(100);
		return creator;
	}

	/** The crop stand-in as the creator starts it; Save; its result back to the creator. Returns the cropped file. */
	private String crop(CreatorActivity creator) throws Exception
	{
		Intent intent = shadowOf(creator).getNextStartedActivityForResult().intent;
		assertEquals(CropImage.class.getName(), intent.getComponent().getClassName());
		CropImage crop = Robolectric.buildActivity(CropImage.class, intent).setup().get();
		// Finds the first Button in the crop screen's view tree whose text is exactly "Save".
		Button save = find(crop.getWindow().getDecorView(), Button.class, "Save");
		save.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		// The crop's own result intent is passed to the creator with the same request intent, so
		// the creator goes through its normal result path.
		shadowOf(creator).receiveResult(intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
		idle(100);
		// The cropped file's path is read from the image-path extra of that result intent.
		return shadowOf(crop).getResultIntent().getStringExtra("image-path");
	}

	private static void click(Activity activity, int id) throws Exception
	{
		// performClick returns true only when a click listener is set, so a button without one
		// fails here.
		assertTrue(activity.findViewById(id).performClick());
		idle(100);
	}

	private static void idle(long ms) throws Exception
	{
		// Steps the main looper in 100 ms slices, rounding up: 1000 gives 10 slices, 150 gives 2;
		// the closing 20 ms sleep gives work on other threads a moment to run.
		for (long t = 0; t < ms; t += 100)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(20);
	}

	private static boolean near(int a, int b)
	{
		// Each of red, green and blue must differ by less than 24; alpha is ignored.
		return Math.abs(Color.red(a) - Color.red(b)) < 24 && Math.abs(Color.green(a) - Color.green(b)) < 24 && Math.abs(Color.blue(a) - Color.blue(b)) < 24;
	}

	private static File jpeg(File file, int w, int h, int color) throws Exception
	{
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A solid colour fill, compressed at quality 90, is enough for the crop and decode steps
		// to work with.
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	private static <T extends View> T find(View root, Class<T> type)
	{
		return find(root, type, null);
	}

	private static <T extends View> T find(View root, Class<T> type, String text)
	{
		// Depth-first, parent before children, and the first match wins; a text is matched by
		// casting to Button, so text is given only when looking for Buttons.
		if (type.isInstance(root) && (text == null || text.equals(((Button) root).getText().toString())))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				T found = find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		return null;
	}
}
