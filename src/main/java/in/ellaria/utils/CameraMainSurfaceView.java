/*
 * Drives a live camera preview for CameraActivity, choosing preview and picture sizes that match
 * the screen's shape. It reports to the activity through setCameraPreviewRuning whether the
 * preview is running. surfaceCreated runs setupCamera and starts the preview, surfaceChanged stops
 * it and restarts it on the current surface, and surfaceDestroyed stops and releases the camera.
 * Preview sizes must also have a height no greater than the screen width. The picture size is
 * chosen after the preview size and compared against it.
 */
package in.ellaria.utils;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import in.ellaria.activitys.CameraActivity;

import java.io.IOException;
import java.util.List;

public class CameraMainSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private final static String TAG = "CameraSurfaceView";

    private SurfaceHolder mHolder;
    /**
     * Owned by this view once passed in: it is released and set to null in surfaceDestroyed.
     */
    private Camera mCamera;

    private Size bestPreviewSize;

    private int cameraId = 0;
    private static final int PREVIEW_SIZE_MAX_WIDTH = 1440;
    private static final int PICTURE_SIZE_MIN_WIDTH = 612;
    private int mScreenWidth, mScreenHeight;
    private double aspectRatioHigh;

    /**
     * May be null; each status report checks for null first, so the view also works without an
     * activity.
     */
    private CameraActivity cameraActivity = null;

    public CameraMainSurfaceView(Context mContext, CameraActivity cameraActivity, Camera camera, int screenWidth, int screenHeight, int cameraId) {
        super(mContext);
        this.cameraActivity = cameraActivity;
        mCamera = camera;

        mScreenHeight = screenHeight;
        mScreenWidth = screenWidth;
        this.cameraId = cameraId;
        // Compared with each camera size's height over width, so a portrait 720x1280 screen
        // (0.5625) matches landscape 1280x720 sizes.
        aspectRatioHigh = ((double) (screenWidth) / screenHeight);

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Utils.Log("SdkPreview", "surfaceCreated");
        try {
            // A null camera, for instance after surfaceDestroyed released it, skips setup and
            // throws NullPointerException on the next call. That lands in the catch, which reports
            // the preview as not running.
            setupCamera();
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            if (cameraActivity != null)
                cameraActivity.setCameraPreviewRuning(true);
        } catch (IOException | RuntimeException e) {
            if (cameraActivity != null)
                cameraActivity.setCameraPreviewRuning(false);
            e.printStackTrace();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Utils.Log("SdkPreview", "surfaceDestroyed");
        // Clears the preview callback and stops the preview before release, then nulls mCamera so
        // later calls see no camera. After this a new surface cannot restart the preview through
        // this view.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Utils.Log("SdkPreview", "surfaceChanged");
        if (mHolder.getSurface() == null) {
            return;
        }

        // The activity is told the preview stopped before the restart is tried; failures while
        // stopping are ignored so the restart still runs.
        try {
            mCamera.stopPreview();
            if (cameraActivity != null)
                cameraActivity.setCameraPreviewRuning(false);
        } catch (Exception e) {
        }
        // On success the activity is told the preview is running again; on failure it is told
        // false and the error is logged.
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
            if (cameraActivity != null)
                cameraActivity.setCameraPreviewRuning(true);
        } catch (Exception e) {
            if (cameraActivity != null)
                cameraActivity.setCameraPreviewRuning(false);
            Utils.Log(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    public void setupCamera() {
        if (mCamera != null) {
            Parameters parameters = mCamera.getParameters();

            Log.i(TAG, "my screen width=" + mScreenWidth + " height=" + mScreenHeight + " aspect ratio=" + aspectRatioHigh);

            // The preview size comes first because the picture search reads bestPreviewSize.width.
            bestPreviewSize = determineBestPreviewSize(parameters);
            Size bestPictureSize = determineBestPictureSize(parameters);

            parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
            parameters.setPictureSize(bestPictureSize.width, bestPictureSize.height);

            parameters.setPictureFormat(ImageFormat.JPEG);

            List<Integer> supportedPreviewFormats = parameters.getSupportedPreviewFormats();
            if (supportedPreviewFormats.contains(ImageFormat.YV12))
                parameters.setPreviewFormat(ImageFormat.YV12);

            // getSupportedFlashModes returns null on cameras with no flash, hence the check before
            // contains.
            if (cameraId == 0 && parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(Parameters.FLASH_MODE_AUTO))
                parameters.setFlashMode(Parameters.FLASH_MODE_AUTO);

            List<String> listFocusModes = parameters.getSupportedFocusModes();
            if (listFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

            // Continuous-picture focus, available from API 14, overrides the auto focus set above
            // for camera 0 when the camera supports it.
            if (Build.VERSION.SDK_INT >= 14)
                if (cameraId == 0)
                    if (listFocusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                        parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

            // All choices take effect together in this one call.
            mCamera.setParameters(parameters);
        }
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
     * Keeps sizes whose height/width is within 0.05 (pictures) or 0.02 (previews) of
     * aspectRatioHigh. Previews keep the widest match whose height fits within mScreenWidth.
     * Pictures need a height of at least widthThreshold and replace the current choice whenever
     * their width is at least bestPreviewSize.width, so the last qualifying size in list order
     * wins.
     */
    protected Size determineBestSize(List<Size> sizes, int widthThreshold, boolean forPictures) {
        Size bestSize = null;

        if (forPictures) {
            for (Size currentSize : sizes) {
                boolean isDesiredRatio = (currentSize.height / (double) currentSize.width - aspectRatioHigh) <= 0.05;
                isDesiredRatio = isDesiredRatio && ((currentSize.height / (double) currentSize.width - aspectRatioHigh) >= -0.05);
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
                // On a 1080x1920 screen, 1920x1080 passes (1080 ≤ 1080) and beats 1280x720 by
                // width, while 2560x1440 is excluded.
                boolean isInBounds = currentSize.height <= mScreenWidth;
                if (isDesiredRatio && isInBounds && isBetterSize) {
                    bestSize = currentSize;
                }
            }
        }

        // Fall back to the first supported size when none matches
        if (bestSize == null) {
            // With no match, the first listed size is used; an empty list throws
            // IndexOutOfBoundsException.
            bestSize = sizes.get(0);
            Log.i(TAG, "bestSize size: width=" + bestSize.width + " height=" + bestSize.height);
            bestSize = sizes.get(0);
        } else {
            Log.i(TAG, "bestSize size2: width=" + bestSize.width + " height=" + bestSize.height);
        }

        return (bestSize);
    }
}
