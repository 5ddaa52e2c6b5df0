package in.ellaria;

import android.graphics.Bitmap;

import com.facebook.imagepipeline.nativecode.Bitmaps;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * The host's part of Fresco 0.9's bitmap helpers (robolectric.properties names it): a device loads
 * their native library (shipped for Android's ABIs only), which copies a decoded bitmap's pixels
 * into the bitmap a postprocessor is given. Here the pixels go through a Java buffer.
 */
@Implements(Bitmaps.class)
public class DeviceBitmaps
{
	/** Loads no library. */
	@Implementation
	protected static void __staticInitializer__()
	{
	}

	/** Bitmaps.copyBitmap has checked that both have the same size and configuration. */
	@Implementation
	protected static void nativeCopyBitmap(Bitmap dest, int destStride, Bitmap src, int srcStride, int rows)
	{
		ByteBuffer pixels = ByteBuffer.allocate(src.getByteCount());
		src.copyPixelsToBuffer(pixels);
		pixels.rewind();
		dest.copyPixelsFromBuffer(pixels);
	}
}
