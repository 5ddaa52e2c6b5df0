package in.ellaria.activitys.camera;

import android.graphics.Matrix;

/**
 * Camera helpers.
 */
public class Util {

    /**
     * Sets matrix to map camera face coordinates, which run from (-1000, -1000) at the top left
     * to (1000, 1000) at the bottom right of the sensor image, onto a view of viewWidth x
     * viewHeight pixels showing the preview turned by displayOrientation degrees (and mirrored
     * for a front camera).
     */
    public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation,
                                     int viewWidth, int viewHeight) {
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }
}
