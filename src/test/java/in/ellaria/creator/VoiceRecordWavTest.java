package in.ellaria.creator;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import in.ellaria.R;
import in.ellaria.activitys.SendContentActivity;
import in.ellaria.network.upload.Veem;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The studio's voice step records through ExtAudioRecorder into a WAV file the veem upload sends as wav=1. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecordWavTest
{
	@Before
	public void signedIn()
	{
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("Prefs", 0).edit().putString("uid", "5").putString("nickName", "me").commit();
		UserInstance.clearInstance();
		UserInstance.getInstance(app);
	}

	@Test
	public void theRecordingIsAWavWhoseHeaderMatchesItsLength() throws IOException
	{
		Application app = RuntimeEnvironment.getApplication();
		File image = new File(Utils.getImageStorgeDir(app), "voicewav.jpg");
		try (FileOutputStream out = new FileOutputStream(image))
		{
			Bitmap.createBitmap(612, 612, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}

		CreatorActivity creator = Robolectric.buildActivity(CreatorActivity.class).setup().get();
		Veem veem = new Veem();
		veem.setFileID("voicewav");
		veem.setImagePath(image.getPath());
		creator.onTextConfirmed(veem); // as the editor's "next" hands over its picture
		shadowOf(Looper.getMainLooper()).idle();

		creator.findViewById(R.id.z_revoice_button_start).performClick();
		for (int i = 0; i < 60; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		creator.findViewById(R.id.z_button_next_actionbar).performClick();

		Intent send = shadowOf(creator).getNextStartedActivity();
		assertEquals(SendContentActivity.class.getName(), send.getComponent().getClassName());
		File wav = new File(send.getStringExtra("audio_path"));
		assertTrue(wav.getName().endsWith(".wav"));

		byte[] header = new byte[44];
		try (RandomAccessFile in = new RandomAccessFile(wav, "r"))
		{
			in.readFully(header);
		}
		ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(header, 0, 4, "US-ASCII"));
		assertEquals(wav.length() - 8, h.getInt(4));
		assertEquals("WAVEfmt ", new String(header, 8, 8, "US-ASCII"));
		assertEquals(1, h.getShort(20));             // PCM
		assertEquals(1, h.getShort(22));             // mono
		assertEquals(44100, h.getInt(24));
		assertEquals(44100 * 2, h.getInt(28));       // bytes a second: 4.3 s stay under the 512000-byte cap
		assertEquals(16, h.getShort(34));
		assertEquals("data", new String(header, 36, 4, "US-ASCII"));
		assertEquals(wav.length() - 44, h.getInt(40));
	}
}
