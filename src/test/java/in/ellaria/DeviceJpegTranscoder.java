package in.ellaria;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.facebook.imagepipeline.nativecode.JpegTranscoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The host's part of Fresco 0.9's JPEG transcoder (robolectric.properties names it): a device loads
 * its native library (shipped for Android's ABIs only), which scales and turns a fetched JPEG before
 * it is decoded, when the request asks for a smaller size. Here the platform's decoder and encoder do it.
 */
@Implements(JpegTranscoder.class)
public class DeviceJpegTranscoder
{
	/** Loads no library. */
	@Implementation
	protected static void __staticInitializer__()
	{
	}

	/** The picture scaled by scaleNumerator / 8 and turned clockwise by rotationAngle, as a JPEG of that quality. */
	@Implementation
	protected static void nativeTranscodeJpeg(InputStream in, OutputStream out, int rotationAngle, int scaleNumerator, int quality) throws IOException
	{
		Bitmap source = BitmapFactory.decodeStream(in);
		if (source == null)
			throw new IOException("not a picture");
		Matrix transform = new Matrix();
		transform.setScale(scaleNumerator / (float) JpegTranscoder.SCALE_DENOMINATOR, scaleNumerator / (float) JpegTranscoder.SCALE_DENOMINATOR);
		transform.postRotate(rotationAngle);
		Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), transform, true).compress(Bitmap.CompressFormat.JPEG, quality, out);
	}
}
