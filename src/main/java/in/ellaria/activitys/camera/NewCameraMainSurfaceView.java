/*
 * Full-screen camera preview that configures the legacy android.hardware.Camera it is handed and
 * streams it onto its own surface. The SurfaceHolder callbacks drive the lifecycle. surfaceCreated
 * runs setupCamera to pick sizes, formats, flash and focus, then starts the preview and, where
 * supported, face detection. surfaceChanged stops and restarts the preview, and surfaceDestroyed
 * releases the camera. Preview state goes to the owning NewCameraActivity through
 * setCameraPreviewRuning, and detected faces go to its mFaceView.
 */
package in.ellaria.activitys.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import in.ellaria.utils.FbEvents;
import in.ellaria.utils.Utils;

import java.io.IOException;
import java.util.List;

@SuppressLint("ViewConstructor")
public class NewCameraMainSurfaceView extends SurfaceView implements android.view.SurfaceHolder.Callback, Camera.FaceDetectionListener {
    private static final String TAG = "CameraSurfaceView";
    private SurfaceHolder mHolder;
    private Camera mCamera;

    /**
     * Lower bound that determineBestSize applies to a picture size's height, not its width.
     */
    private final static int PICTURE_SIZE_MIN_WIDTH = 612;
    private final static int PREVIEW_SIZE_MAX_WIDTH = 1440;

    private int mScreenWidth;
    private int mScreenHeight;
    private double aspectRatioHigh;
    private int cameraId = 0;

    private NewCameraActivity cameraActivity = null;

    public NewCameraMainSurfaceView(Context mContext, NewCameraActivity cameraActivity, Camera mCam, int mWidth, int mHeight, int cameraId) {
        super(mContext);
        this.cameraActivity = cameraActivity;
        mCamera = mCam;
        mScreenHeight = mHeight;
        mScreenWidth = mWidth;
        this.cameraId = cameraId;
        // Screen width over height, matched against each camera size's height over width; e.g. a
        // 1080x1920 screen gives 0.5625, equal to 1080/1920 for a 1920x1080 camera size.
        aspectRatioHigh = (double) mScreenWidth / (double) mScreenHeight;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        // Registering here makes the surface callbacks below fire once the view's surface exists.
        mHolder.addCallback(this);
    }

    /**
     * Callback for SurfaceHolder. Called when the View is first created.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

        Utils.Log("SdkPreview", "surfaceCreated");
        // If mCamera is null, setupCamera does nothing and setPreviewDisplay throws a
        // NullPointerException, which the RuntimeException catch turns into a not-running preview.
        try {
            // Parameters are applied before startPreview so the chosen preview size and format are
            // in effect when streaming begins.
            setupCamera();

            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.setFaceDetectionListener(this);
            mCamera.startPreview();

            // Zero means the hardware reports no face detection; the count is also sent as an
            // analytics event.
            int _cameraMaxFaceNum = mCamera.getParameters().getMaxNumDetectedFaces();

            FbEvents.comicMaxFaceNum("" + _cameraMaxFaceNum);

            if (_cameraMaxFaceNum == 0) {
                Utils.Log(TAG, "Face detection not avaliable");
            } else {
                String faceNum = Integer.toString(_cameraMaxFaceNum);
                Utils.Log(TAG, "Max faces: " + faceNum);
            }

            // Face detection starts only after the preview is running and only when at least one
            // face is supported.
            if(_cameraMaxFaceNum > 0)
                mCamera.startFaceDetection();

            if (cameraActivity != null)
                cameraActivity.setCameraPreviewRuning(true);

        } catch (IOException | RuntimeException exception) {
            if (cameraActivity != null)
                cameraActivity.setCameraPreviewRuning(false);
            exception.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Utils.Log("SdkPreview", "surfaceDestroyed");
        // Surface will be destroyed when we return, so stop the preview.
        if (mCamera != null) {
            // The camera is released and the reference dropped, so this view cannot restart the
            // preview afterwards; a later surfaceChanged fails inside its try blocks and reports
            // not running.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Callback for SurfaceHolder. Called when a structural change (format or
     * size) has been made to the surface.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {

        Utils.Log("SdkPreview", "surfaceChanged");

        // If your preview can change or rotate, take care of those events
        // here.
        // Make sure to stop the preview before resizing or reformatting it.
        if (mHolder.getSurface() == null) {
            // Without a surface there is nothing to attach the preview to, so the current state is
            // left as is.
            return;
        }

        // stop preview before making changes
        try {
            // Stopping can throw when no preview is running; that failure is swallowed, and the
            // running flag is cleared only when the stop succeeded.
            mCamera.stopPreview();
            if (cameraActivity != null)
                cameraActivity.setCameraPreviewRuning(false);
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }

        // start preview with new settings
        try {
            // Sizes are not recomputed here; the surface is rebound and the preview restarted with
            // the parameters from setupCamera.
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();

            // stopPreview ends face detection, so it is started again here when the camera
            // supports it.
            if (mCamera.getParameters().getMaxNumDetectedFaces() > 0)
                mCamera.startFaceDetection();

            if (cameraActivity != null)
                cameraActivity.setCameraPreviewRuning(true);
        } catch (Exception e) {
            if (cameraActivity != null)
                cameraActivity.setCameraPreviewRuning(false);
            Utils.Log(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    private Camera.Size bestPreviewSize;

    public void setupCamera() {

        // With no camera every step is skipped and no parameters are applied.
        if (mCamera != null) {
            Camera.Parameters mParameters = mCamera.getParameters();

            Log.i(TAG, "my screen width=" + mScreenWidth + " height=" + mScreenHeight + " aspect ratio=" + aspectRatioHigh);

            // preview size
            bestPreviewSize = determineBestPreviewSize(mParameters);
            // Must follow determineBestPreviewSize, because the picture branch of
            // determineBestSize compares candidates against bestPreviewSize.width.
            Camera.Size bestPictureSize = determineBestPictureSize(mParameters);

            mParameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
            mParameters.setPictureSize(bestPictureSize.width, bestPictureSize.height);
            mParameters.setPictureFormat(ImageFormat.JPEG);

            List<Integer> supportedPreviewFormats = mParameters.getSupportedPreviewFormats();

            // YV12 is set only when listed; otherwise the camera's default preview format stays.
            if (supportedPreviewFormats.contains(ImageFormat.YV12)) {
                mParameters.setPreviewFormat(ImageFormat.YV12);
            }

            // flash setup
            List<String> flashModes = mParameters.getSupportedFlashModes();
            // Auto flash applies only to camera id 0 and only when the mode list exists and
            // contains it, since the supported flash list can be null.
            if (cameraId == 0 && flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            }

            // focus mode setting
            List<String> focusModes = mParameters.getSupportedFocusModes();
            Utils.Log("focusModes", focusModes.toString());
            // When the continuous-picture branch below also matches, it replaces this auto mode
            // because it is set later.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // continuous picture
                if (cameraId == 0 && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
            }

            // None of the changes above reach the camera until this single setParameters call.
            mCamera.setParameters(mParameters);
            mCamera.setFaceDetectionListener(this);
        }
    }

    private Camera.Size determineBestPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        return determineBestSize(previewSizes, PREVIEW_SIZE_MAX_WIDTH, false);
    }

    private Camera.Size determineBestPictureSize(Camera.Parameters parameters) {
        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        return determineBestSize(pictureSizes, PICTURE_SIZE_MIN_WIDTH, true);
    }

    /**
     * Returns one entry of sizes, falling back to the first entry when no candidate passes the
     * filters, so the list must be non-empty.
     */
    protected Camera.Size determineBestSize(List<Camera.Size> sizes, int minWidth, boolean isPictureSize) {
        Camera.Size bestSize = null;

        if (isPictureSize) {
            for (Camera.Size currentSize : sizes) {
                // Picture sizes need a ratio within 0.05 of aspectRatioHigh and a height of at
                // least minWidth. The first qualifying size is always taken, and a later one
                // replaces it when its width is at least bestPreviewSize.width, so the last such
                // size in list order wins.
                boolean isDesiredRatio = ((double) currentSize.height / currentSize.width - aspectRatioHigh) <= 0.05 && ((double) currentSize.height / currentSize.width - aspectRatioHigh) >= -0.05;
                boolean isBetterSize = ((bestSize == null) || currentSize.width >= bestPreviewSize.width);
                boolean isDesiredWidth = currentSize.height >= minWidth;
                if (isDesiredRatio && isDesiredWidth && isBetterSize) {
                    bestSize = currentSize;
                }
            }
        } else {
            for (Camera.Size currentSize : sizes) {
                // Preview sizes need a ratio within 0.02, a height no larger than mScreenWidth,
                // and a strictly greater width than the current best, so the widest match wins and
                // ties keep the earlier one. minWidth is not consulted here. On a 1080x1920
                // screen, 1920x1080 passes (0.5625, height 1080) while 2560x1440 fails on height.
                boolean isDesiredRatio = ((double) currentSize.height / currentSize.width - aspectRatioHigh) <= 0.02 && ((double) currentSize.height / currentSize.width - aspectRatioHigh) >= -0.02;
                boolean isBetterSize = ((bestSize == null) || currentSize.width > bestSize.width);
                boolean isDesiredWidth = currentSize.height <= mScreenWidth;
                if (isDesiredRatio && isDesiredWidth && isBetterSize) {
                    bestSize = currentSize;
                }
            }
        }

        // No size passed the filters, so the first supported size is used regardless of its ratio.
        if (bestSize == null) {
            bestSize = sizes.get(0);
            Log.i(TAG, "bestSize size: width=" + bestSize.width + " height=" + bestSize.height);
            bestSize = sizes.get(0);
        } else {
            Log.i(TAG, "bestSize size2: width=" + bestSize.width + " height=" + bestSize.height);
        }

        return bestSize;
    }

    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        // The analytics event fires only for the first callback that has at least one face, across
        // launches, because the flag is persisted in settings.
        if(!Utils.readBooleanFromSettings("is_face_detected", false) && faces.length > 0) {
            FbEvents.eventWithoutParams("CAMERA_FIRST_FACE_DETECTION");
            Utils.saveBooleanToSettings("is_face_detected", true);
        }

        // Every callback is forwarded, including ones with no faces; this path needs a non-null
        // cameraActivity.
        cameraActivity.mFaceView.setFaces(faces);
    }


}
