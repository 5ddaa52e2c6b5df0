/*
 * Describes one creator background as a drawable resource, a colour resource, a raw RGB colour or
 * an image file path. It shows the background in an ImageView or renders it as a SIZE-by-SIZE
 * bitmap. The constructor and its type argument decide which fields matter, and getBitmap,
 * intoImageView and saveToBundle all switch on that type. saveToBundle and fromBundle use the same
 * keys, "type", "resourceID", "path" and "color", so a background survives activity recreation.
 */
package in.ellaria.creator;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import in.ellaria.R;

public class Background {
    public static final int TYPE_DRAWABLE = 0;
    public static final int TYPE_COLOR_XML = 1;
    public static final int TYPE_URL = 2;
    public static final int TYPE_PATH = 3;
    public static final int TYPE_COLOR_RGB = 4;

    /**
     * Width and height in pixels of every bitmap getBitmap builds or scales, and of
     * drawableToBitmap's output.
     */
    public static final int SIZE = 1024;

    /**
     * Defaults to 0, which is TYPE_DRAWABLE, whenever a constructor does not set it.
     */
    private int type;

    private Resources resources;
    private int resourceId;

    private String path;

    private int color;

    public Background(int resID, Resources resources, int type) {
        // A type other than TYPE_DRAWABLE or TYPE_COLOR_XML leaves type at its default 0, which is
        // TYPE_DRAWABLE.
        if (type == TYPE_DRAWABLE) this.type = TYPE_DRAWABLE;
        if (type == TYPE_COLOR_XML) this.type = TYPE_COLOR_XML;

        this.resourceId = resID;

        this.resources = resources;
    }

    public Background(int color, int type) {
        // Any type but TYPE_COLOR_RGB leaves type at 0 (TYPE_DRAWABLE) with no resources set.
        if (type == TYPE_COLOR_RGB) this.type = TYPE_COLOR_RGB;

        this.color = color;
    }

    public Background(String path) {
        this.path = path;

        type = TYPE_PATH;
    }

    public int getType() {
        return type;
    }

    public void intoImageView(ImageView imageView) {
        // TYPE_URL has no case, so such a background leaves the view unchanged. The colour kinds
        // paint the view's background and set a transparent image so that an image left from
        // earlier does not cover the colour.
        switch (type) {
            case TYPE_DRAWABLE:
                imageView.setImageBitmap(getBitmap());
                break;
            case TYPE_PATH:
                imageView.setImageURI(Uri.parse(path));
                break;
            case TYPE_COLOR_RGB:
                imageView.setBackgroundColor(color);
                imageView.setImageResource(R.drawable.z_transparent);
                break;
            case TYPE_COLOR_XML:
                imageView.setBackgroundResource(resourceId);
                imageView.setImageResource(R.drawable.z_transparent);
        }

    }

    public Bitmap getBitmap() {
        Bitmap mIcon1 = null;

        // TYPE_URL has no case and returns null.
        switch (type) {
            case TYPE_DRAWABLE:
                Drawable drawable = resources.getDrawable(resourceId);
                mIcon1 = drawableToBitmap(drawable);
                break;
            case TYPE_PATH:
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inScaled = true;
                opt.inMutable = true;

                // The decoded file is stretched to SIZE by SIZE without keeping its aspect ratio,
                // so a 2048x1024 photo is squeezed to 1024x1024. A file that fails to decode gives
                // null.
                Bitmap original = BitmapFactory.decodeFile(path, opt);

                if (original != null) {
                    mIcon1 = Bitmap.createScaledBitmap(original, SIZE, SIZE, false);
                }
                break;
            case TYPE_COLOR_RGB:
                mIcon1 = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
                // Colour kinds return a SIZE-square bitmap filled with that one colour.
                mIcon1.eraseColor(color);
                break;
            case TYPE_COLOR_XML:
                mIcon1 = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
                mIcon1.eraseColor(resources.getColor(resourceId));
                break;
        }

        return mIcon1;
    }

    public void saveToBundle(Bundle outState) {
        outState.putInt("type", type);

        switch (type) {
            case TYPE_DRAWABLE:
            case TYPE_COLOR_XML:
                outState.putInt("resourceID", resourceId);
                break;
            case TYPE_PATH:
                outState.putString("path", path);
                break;
            case TYPE_COLOR_RGB:
                outState.putInt("color", color);
                break;
        }
    }

    /**
     * A null bundle, or a stored type with no case such as TYPE_URL, gives the fallback colour
     * background. A bundle without "type" reads 0, so it rebuilds a TYPE_DRAWABLE from
     * "resourceID".
     */
    public static Background fromBundle(Bundle savedInstanceState, Resources resources) {
        if (savedInstanceState != null) {

            int type = savedInstanceState.getInt("type");

            switch (type) {
                case TYPE_DRAWABLE:
                case TYPE_COLOR_XML:
                    return new Background(savedInstanceState.getInt("resourceID"), resources, type);
                case TYPE_PATH:
                    return new Background(savedInstanceState.getString("path"));
                case TYPE_COLOR_RGB:
                    return new Background(savedInstanceState.getInt("color"), type);
            }
        }

        // The fallback is a fixed opaque RGB colour background.
        return new Background(0xFFFF0000, TYPE_COLOR_RGB);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // The drawable is stretched to fill SIZE by SIZE, whatever its own intrinsic size.
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
}
