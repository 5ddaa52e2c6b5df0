package in.ellaria.network;

import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import in.ellaria.ApplicationProperties;
import in.ellaria.utils.Utils;

/**
 * Fresco loads into a SimpleDraweeView, decoded at the given size (ResizeOptions) to save memory.
 * Each load replaces the view's controller, passing the old one on so Fresco can reuse it.
 */
public class ImageLoadHelper {

    private static final int BLUR_RADIUS = 12;

    /**
     * A null link throws NullPointerException (from Uri.parse); some callers catch it to fall back
     * to another URL.
     */
    public static void loadLinkImageWithResize(SimpleDraweeView view, String link, int width, int height) {
        loadUriImageWithResize(view, Uri.parse(link), width, height);
    }

    /**
     * http(s), file:// and res:///<id> Uris.
     */
    public static void loadUriImageWithResize(SimpleDraweeView view, Uri uri, int width, int height) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(width, height))
                .build();
        setRequest(view, request);
    }

    /**
     * The user's profile photo: the link stored for the id, else the HQ profile photo URL.
     */
    public static void loadIdImageWithResize(SimpleDraweeView view, String userId, int width, int height) {
        loadLinkImageWithResize(view, Utils.readPhotoLink(userId, ApplicationProperties.ProfilePhotoUrlHQ + userId), width, height);
    }

    /**
     * The image resized and blurred, as a backdrop.
     */
    public static void loadBlurBigImage(SimpleDraweeView view, Uri uri, int width, int height) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(width, height))
                .setPostprocessor(new BlurPostprocessor())
                .build();
        setRequest(view, request);
    }

    private static void setRequest(SimpleDraweeView view, ImageRequest request) {
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setOldController(view.getController())
                .setImageRequest(request)
                .build();
        view.setController(controller);
    }

    /**
     * A box blur, run horizontally then vertically, three times over, on the decoded bitmap.
     */
    private static class BlurPostprocessor extends BasePostprocessor {

        @Override
        public String getName() {
            return "BlurPostprocessor";
        }

        @Override
        public void process(Bitmap bitmap) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            int[] buffer = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            for (int pass = 0; pass < 3; pass++) {
                blur(pixels, buffer, w, h, BLUR_RADIUS);
                blur(buffer, pixels, h, w, BLUR_RADIUS);
            }
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        }

        /**
         * Blurs each row of in (w by h) and writes it transposed into out (h by w), so two calls
         * blur both ways and give the original layout back.
         */
        private static void blur(int[] in, int[] out, int w, int h, int radius) {
            int window = radius * 2 + 1;
            for (int y = 0; y < h; y++) {
                int row = y * w;
                int a = 0, r = 0, g = 0, b = 0;
                for (int i = -radius; i <= radius; i++) {
                    int p = in[row + clamp(i, w)];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                }
                for (int x = 0; x < w; x++) {
                    out[x * h + y] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                    int pOut = in[row + clamp(x - radius, w)];
                    int pIn = in[row + clamp(x + radius + 1, w)];
                    a += (pIn >>> 24) - (pOut >>> 24);
                    r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                    g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                    b += (pIn & 0xff) - (pOut & 0xff);
                }
            }
        }

        private static int clamp(int i, int size) {
            return i < 0 ? 0 : (i >= size ? size - 1 : i);
        }
    }
}
