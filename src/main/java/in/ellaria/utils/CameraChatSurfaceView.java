/*
 * Shows a live preview from an already-opened Camera and tunes the camera's parameters to the
 * shape of the screen. When the surface is created, setupCamera picks a preview size and then a
 * picture size through determineBestSize. It then sets JPEG capture, YV12 preview where supported,
 * and flash and focus modes, and starts the preview. surfaceChanged stops the preview and restarts
 * it on the current surface. The camera is supplied by the caller and is never released here.
 */
package in.ellaria.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

public class CameraChatSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private final static String TAG = "CameraSurfaceView";

    private SurfaceHolder mHolder;
    private Camera mCamera;

    /**
     * Set by setupCamera before the picture size is chosen; the picture branch of
     * determineBestSize reads its width, so the preview size must be resolved first.
     */
    private Size bestPreviewSize;
    /**
     * Camera index from the caller; auto flash and continuous-picture focus are applied only when
     * it is 0.
     */
    private int cameraId = 0;

    private static final int PREVIEW_SIZE_MAX_WIDTH = 800;
    /**
     * Minimum height, in pixels, a picture size needs in determineBestSize: 1280x720 qualifies
     * (720 ≥ 612), 800x600 does not.
     */
    private static final int PICTURE_SIZE_MIN_WIDTH = 612;
    private int mScreenWidth, mScreenHeight;
    /**
     * Screen width divided by height, compared against each camera size's height divided by width.
     * A portrait 1080x1920 screen gives 0.5625, which a 1280x720 camera size matches exactly. A
     * zero screen height makes it infinite or NaN, so no size passes the ratio test and the first
     * supported size is used.
     */
    private double aspectRatioHigh;

    public CameraChatSurfaceView(Context context, Camera camera, int screenWidth, int screenHeight, int cameraId) {
        super(context);
        mCamera = camera;

        mScreenHeight = screenHeight;
        mScreenWidth = screenWidth;
        this.cameraId = cameraId;
        aspectRatioHigh = ((double) (screenWidth) / screenHeight);

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Utils.Log("SdkPreview", "surfaceCreated");
        try {
            // Setup must come before setPreviewDisplay and startPreview so sizes and formats are
            // in place when the preview starts. A null camera skips setup and then throws
            // NullPointerException on the next line, which the RuntimeException handler only
            // prints.
            setupCamera();
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs; nothing here stops the preview or touches the camera.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        Utils.Log("SdkPreview", "surfaceDestroyed");
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Utils.Log("SdkPreview", "surfaceChanged");
        // Without a surface there is nothing to attach the preview to, so the restart is skipped.
        if (mHolder.getSurface() == null) {
            return;
        }

        // The preview is stopped before the display is reattached; any exception from stopping is
        // ignored so the restart below still runs.
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
        }

        // A failed restart is only logged and leaves the preview stopped.
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (Exception e) {
            Utils.Log(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    @SuppressLint({ "InlinedApi", "NewApi" })
    public void setupCamera() {
        if (mCamera != null) {
            Parameters parameters = mCamera.getParameters();

            Log.i(TAG, "my screen width=" + mScreenWidth + " height=" + mScreenHeight + " aspect ratio=" + (double) mScreenWidth / mScreenHeight);

            // Order matters: the preview size is stored in bestPreviewSize before the picture
            // search, which compares candidates against its width.
            bestPreviewSize = determineBestPreviewSize(parameters);
            Size bestPictureSize = determineBestPictureSize(parameters);

            parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
            parameters.setPictureSize(bestPictureSize.width, bestPictureSize.height);

            parameters.setPictureFormat(ImageFormat.JPEG);

            List<Integer> supportedPreviewFormats = parameters.getSupportedPreviewFormats();

            // YV12 is requested only when listed; otherwise the camera's default preview format
            // stays.
            if (supportedPreviewFormats.contains(ImageFormat.YV12))
                parameters.setPreviewFormat(ImageFormat.YV12);

            // The null check is needed because getSupportedFlashModes returns null on cameras
            // without flash.
            if (cameraId == 0 && parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(Parameters.FLASH_MODE_AUTO))
                parameters.setFlashMode(Parameters.FLASH_MODE_AUTO);

            List<String> listFocusModes = parameters.getSupportedFocusModes();
            if (listFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

            // Auto focus is set above as a baseline, then replaced by continuous-picture focus for
            // camera 0 on API 14 and later, where that mode exists, if the camera lists it.
            if (Build.VERSION.SDK_INT >= 14)
                if (cameraId == 0)
                    if (listFocusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                        parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

            // None of the choices above reach the camera until this single setParameters call.
            mCamera.setParameters(parameters);
        }
    }

    /**
     * Reads the current parameters, changes only the flash mode and writes them back. Needs a
     * non-null camera and a mode the camera accepts, or the platform call throws.
     */
    public void setFlashMode(String flashType) {
        Parameters parameters = mCamera.getParameters();
        parameters.setFlashMode(flashType);
        mCamera.setParameters(parameters);
    }

    private Size determineBestPreviewSize(Camera.Parameters parameters) {
        List<Size> sizes = parameters.getSupportedPreviewSizes();
        return determineBestSize(sizes, PREVIEW_SIZE_MAX_WIDTH, false);
    }

    private Size determineBestPictureSize(Camera.Parameters parameters) {
        List<Size> sizes = parameters.getSupportedPictureSizes();
        return determineBestSize(sizes, PICTURE_SIZE_MIN_WIDTH, true);
    }

    /**
     * Keeps sizes whose height/width is within ±0.05 (pictures) or ±0.02 (previews) of
     * aspectRatioHigh. Previews take the widest match. Pictures also need a height of at least
     * widthThreshold. A later picture match replaces the current one when its width is at least
     * bestPreviewSize.width, so the last such size in list order wins.
     */
    protected Size determineBestSize(List<Size> sizes, int widthThreshold, boolean forPictures) {
        Size bestSize = null;

        if (forPictures) {
            for (Size currentSize : sizes) {
                boolean isDesiredRatio = (currentSize.height / (double) currentSize.width - aspectRatioHigh) <= 0.05;
                isDesiredRatio = isDesiredRatio && ((currentSize.height / (double) currentSize.width - aspectRatioHigh) >= -0.05);
                // bestPreviewSize must already be set, because it is dereferenced as soon as a
                // second matching picture size appears.
                boolean isBetterSize = (bestSize == null) || currentSize.width >= bestPreviewSize.width;
                boolean isInBounds = currentSize.height >= widthThreshold;
                if (isDesiredRatio && isInBounds && isBetterSize) {
                    bestSize = currentSize;
                }
            }
        } else {
            for (Size currentSize : sizes) {
                boolean isDesiredRatio = (currentSize.height / (double) currentSize.width - aspectRatioHigh) <= 0.02;
                isDesiredRatio = isDesiredRatio && ((currentSize.height / (double) currentSize.width - aspectRatioHigh) >= -0.02);
                boolean isBetterSize = (bestSize == null) || currentSize.width > bestSize.width;
                boolean isInBounds = true;
                if (isDesiredRatio && isInBounds && isBetterSize) {
                    bestSize = currentSize;
                }
            }
        }

        // Fall back to the first supported size when none matches
        if (bestSize == null) {
            // With no match, the first listed size is used whatever its shape; an empty list
            // throws IndexOutOfBoundsException here.
            bestSize = sizes.get(0);
            Log.i(TAG, "bestSize size: width=" + bestSize.width + " height=" + bestSize.height);
            bestSize = sizes.get(0);
        } else {
            Log.i(TAG, "bestSize size: width=" + bestSize.width + " height=" + bestSize.height);
        }
        return (bestSize);
    }
}
