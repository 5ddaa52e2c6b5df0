/*
 * Runs a full-screen capture screen that takes either a plain photo or, in shootVeem mode, a photo
 * followed by a short audio recording, then hands the saved files to SendContentActivity. One
 * Camera is opened and released around the activity lifecycle and whenever the user switches
 * cameras. takePicture decodes the JPEG, rotates it (and mirrors it for the front camera) and
 * scales it, and onPictureTaken writes it to the image storage directory. A gallery image can
 * stand in for the camera frame: it is copied, cropped through CropImage, and then used as the
 * captured picture. Shared flags (isBusy, imageLoaded, readyToTakePicture, isCameraPreviewRuning)
 * gate each step, and onScanCompleted ends the recording flow once the audio file has been
 * scanned.
 */
package in.ellaria.activitys;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

import eu.janmuller.android.simplecropimage.CropImage;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.utils.CameraMainSurfaceView;
import in.ellaria.utils.CameraOrientationListener;
import in.ellaria.utils.ExtAudioRecorder;
import in.ellaria.utils.OnSwipeTouchListener;
import in.ellaria.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Implements both click and media-scan listeners, so button presses and scan completions for the
 * saved JPEG and WAV files both come back to this instance.
 */
public class CameraActivity extends BaseActivity implements View.OnClickListener,
		MediaScannerConnection.OnScanCompletedListener {


	private ImageView flipCameraButton;

	/**
	 * These values are passed straight to Camera.open as camera ids; switching toggles between 0
	 * and 1.
	 */
	public static int	CAMERA_FACING_BACK	= 0;
	public static int	CAMERA_FACING_FRONT	= 1;

	private Camera	mCamera					= null;
	private int		cameraId				= 0;

	/**
	 * Stays true until the first onPostResume, so the first onResume leaves camera setup to
	 * onPostResume.
	 */
	private boolean	firstLoad;
	/**
	 * Set while a camera switch or capture is in progress; shootVeem, shootPhoto and switchCameras
	 * do nothing while it is true.
	 */
	private boolean	isBusy;
	private boolean	isCameraPreviewRuning;

	private ExtAudioRecorder	extAudioRecorder;

	private boolean isVeem;

	private String	mVeemID;

	private CameraMainSurfaceView	cameraSurfaceView;
	private FrameLayout	cameraPreviewLayout;
	private FrameLayout	cameraRecordingShadow;

	private RelativeLayout	cameraParent;

	private ImageView cameraShootButton;
	private ImageView cameraShootButton2;
	private Button	cameraImprotButton;
	private Button	cameraCancelButton;

	private ImageView	pictureTakenPreview;
	private ImageView	pictureVisibleFrame;
	private View topShadow;
	private View bottomShadow;

	private boolean	takePictureMode;
	/**
	 * Set when the picture frame is shown; takePicture only removes the frame and does nothing
	 * else while this is false.
	 */
	private boolean	readyToTakePicture;
	/**
	 * True while an imported, cropped image replaces the live camera frame; takePicture then skips
	 * the camera and uses the stored bitmap.
	 */
	private boolean	imageLoaded;

	private int		mScreenWidth;
	private int		mScreenHeight;
	
	private String	mPhotoPath	= null;
	private String	mAudioPath	= null;
	private Handler	mHandler;
	private Bitmap bitmap;

	/**
	 * Pixel offset from the top of the screen; it stays 0 unless assigned, and its ratio to
	 * mScreenHeight places the shadows and the crop offset in takePicture.
	 */
	private int sizeFromTop;

	private CameraOrientationListener		orientationListener;

	private TextView tipText;
	private TextView tipTitle;
	
	private AnimationDrawable	animationDrawable;

	
	public static final String TAG = "CameraActivity";
	public static final int REQUEST_CODE_CROP_IMAGE = 111;
	public static final int PICK_FROM_FILE = 112;
	
	/**
	 * Saved JPEGs use quality 75. Camera shots are scaled to 612 wide by 1024 tall, and imported
	 * images to 612 by 612.
	 */
	private static final int PICTURE_LOW_QUALITY = 75;
	private static final int PICTURE_LOW_RESULOTION = 612;
	private static final int PICTURE_HIGH_QUALITY = 75;
	private static final int PICTURE_HIGH_RESULOTION = 1024;

	/**
	 * Last path reported by the media scanner.
	 */
	private String mPath;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		
		setContentView(R.layout.activity_camera);
		firstLoad = true;

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);


		// Besides checking for a camera, checkCameraHardware picks the starting camera id,
		// preferring the front one.
		if (!checkCameraHardware()) {
			finish();
		}

		mHandler = new Handler();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;

		cameraParent = (RelativeLayout) findViewById(R.id.camera_parent);

		cameraPreviewLayout = (FrameLayout) findViewById(R.id.camera_preview);

		cameraRecordingShadow = (FrameLayout) findViewById(R.id.camera_recording_shadow);

		cameraShootButton = (ImageView) findViewById(R.id.camera_shoot_button);
		cameraShootButton2 = (ImageView) findViewById(R.id.camera_shoot_button2);
		

		
		tipText = (TextView) findViewById(R.id.tip_text);
		tipTitle = (TextView) findViewById(R.id.tip_title);

		flipCameraButton = (ImageView) findViewById(R.id.camera_flip);

		pictureTakenPreview = (ImageView) findViewById(R.id.camera_CropImageView);

		pictureVisibleFrame = (ImageView) findViewById(R.id.camera_picture_frame);

		// The picture frame covers the whole screen.
		RelativeLayout.LayoutParams pictureParams = (RelativeLayout.LayoutParams) pictureVisibleFrame.getLayoutParams();
		pictureParams.width = mScreenWidth;
		pictureParams.height = mScreenHeight;
		
		cameraImprotButton = (Button) findViewById(R.id.camera_import_button);

		cameraCancelButton = (Button) findViewById(R.id.camera_cancel_button);

		topShadow = findViewById(R.id.top_shadow);
		bottomShadow = findViewById(R.id.bottom_shadow);
		
		//Top shadow
		FrameLayout.LayoutParams topLayout = (FrameLayout.LayoutParams) topShadow.getLayoutParams();
		// With sizeFromTop at 0 on a 1080x1920 screen, the top shadow gets a bottom margin of 1920
		// and the bottom shadow a top margin of 1080, the height of a square as wide as the
		// screen.
		topLayout.topMargin = 0;
		topLayout.bottomMargin = mScreenHeight - sizeFromTop;
		topShadow.setLayoutParams(topLayout);
		
		//bottom shadow
		FrameLayout.LayoutParams bottomLayout = (FrameLayout.LayoutParams) bottomShadow.getLayoutParams();
		bottomLayout.topMargin = mScreenWidth + sizeFromTop;
		bottomLayout.bottomMargin = 0;
		bottomShadow.setLayoutParams(bottomLayout);

		
		RelativeLayout.LayoutParams importParams = (RelativeLayout.LayoutParams) cameraImprotButton
				.getLayoutParams();
		cameraImprotButton.setLayoutParams(importParams);
		cameraImprotButton.setTypeface(ApplicationProperties.fontRobotoLight);

		RelativeLayout.LayoutParams recordParams = (RelativeLayout.LayoutParams) cameraShootButton
				.getLayoutParams();
		cameraShootButton.setLayoutParams(recordParams);

		cameraCancelButton.setTypeface(ApplicationProperties.fontRobotoLight);

		// The record animation is installed as the shoot button's background and held at its first
		// frame until recording starts.
		cameraShootButton.setBackgroundResource(R.drawable.record_anim_set);

		animationDrawable = (AnimationDrawable) cameraShootButton
				.getBackground();
		animationDrawable.stop();
		animationDrawable.selectDrawable(0);

		showTipBeforeRecording();

		// For a 1920-pixel-high screen this gives topOverlayHeight 960 and swipeThreshold 384.
		int topOverlayHeight;
		int swipeThreshold;
		if (mScreenHeight < 1000) {
			topOverlayHeight = mScreenHeight / 2;
			swipeThreshold = mScreenHeight / 5;
		} else {
			topOverlayHeight = mScreenHeight / 2;
			swipeThreshold = mScreenHeight / 5;
		}
		cameraParent.setOnTouchListener(new OnSwipeTouchListener(this,
				topOverlayHeight, swipeThreshold) {

			@Override
			public void onSwipeRight() {
				switchCameras();
			}

			@Override
			public void onSwipeLeft() {
				switchCameras();
			}

			@Override
			public void onSwipeBottom() {

			}

			@Override
			public void onSwipeTop() {

			}

			@Override
			public void singleTap() {

			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch goes straight to the listener's gestureDetector, which calls the
				// swipe callbacks above.
				return gestureDetector.onTouchEvent(event);
			}
		});

		{

			cameraShootButton.setOnClickListener(this);
			cameraShootButton2.setOnClickListener(this);
			cameraImprotButton.setOnClickListener(this);
			cameraCancelButton.setOnClickListener(this);
			flipCameraButton.setOnClickListener(this);
		}
	}	

	@Override
	protected void onResume() {
		super.onResume();
		// On first launch, setup is left to onPostResume. With an imported image, the forced mode
		// re-shows it. Otherwise the camera released in onPause is reopened when the preview is
		// not running.
		if (firstLoad) {
		} else if (imageLoaded) {
			setupTakePictureMode(true);

		} else {
			if (!isCameraPreviewRuning)
				openCamera(false);
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (firstLoad) {
			// A photoPath extra goes straight to the cropper. setIntent replaces the intent so the
			// extra is no longer found on it.
			if (getIntent().getStringExtra("photoPath") != null) {
				loadImageCroper(getIntent().getStringExtra("photoPath"));
				setIntent(new Intent());
			} else {
				// Without an extra, camera setup runs 150 ms later rather than during the resume
				// call.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						setupTakePictureMode(false);
					}
				}, 150);
			}
			firstLoad = false;

		}
	}



	@Override
	protected void onPause() {
		super.onPause();
		// The camera is released on every pause; onResume or setupTakePictureMode open it again.
		if (mCamera != null) {
			releaseCamera();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored.
		if (resultCode == RESULT_OK) {
			Uri mImageCaptureUri = null;
			switch (requestCode) {
			case REQUEST_CODE_CROP_IMAGE:
				// The cropped file is decoded into bitmap, shown, and marked as imageLoaded. The
				// temporary crop file is then deleted, since the bitmap now holds the picture.
				String path = data.getStringExtra("image-path");
				if (path != null) {
					bitmap = BitmapFactory.decodeFile(path);
					pictureTakenPreview.setImageBitmap(bitmap);
					pictureTakenPreview.setVisibility(View.VISIBLE);
					pictureTakenPreview.bringToFront();
					imageLoaded = true;
					File f = new File(path);
					if (f.exists()) {
						f.delete();
					}
				}
				break;
			case PICK_FROM_FILE:
				// A picked content URI is turned into a file path by Utils.getPath and sent to the
				// cropper; a null URI does nothing.
				mImageCaptureUri = data.getData();
				String filePath;
				if (mImageCaptureUri != null) {
					filePath = Utils.getPath(this, mImageCaptureUri);
					loadImageCroper(filePath);
				}

				break;
			default:
				break;
			}

		}
	}


	@Override
	public void onClick(View v) {
		// camera_shoot_button starts the photo-plus-recording flow, and camera_shoot_button2 takes
		// a photo only.
		switch (v.getId()) {
		case R.id.camera_shoot_button:
			shootVeem(v);
			break;
		case R.id.camera_shoot_button2:
			shootPhoto(v);
			break;
		case R.id.camera_import_button:
			openDeviceImageGallery();
			break;
		case R.id.camera_cancel_button:
			setResult(RESULT_CANCELED);
			finish();
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			break;

		case R.id.camera_flip:
			switchCameras();

			break;
		default:
			break;
		}
	}

	public void setupTakePictureMode(boolean force) {
		// Runs only once per mode switch unless force is set; force is used to restore an imported
		// image after a resume.
		if (!isTakePictureMode() || force) {

			setTakePictureMode(true);

			cameraRecordingShadow.setVisibility(View.INVISIBLE);

			// Opens the camera if needed, then starts the preview when it is not running. A
			// RuntimeException from startPreview leaves the flag false so a later call can try
			// again.
			if (mCamera == null) {
				openCamera(false);				
			}

			if (mCamera != null && !isCameraPreviewRuning) {
				try {
					mCamera.startPreview();
					isCameraPreviewRuning = true;
				} catch (RuntimeException e) {
					isCameraPreviewRuning = false;
				}
			}
			// initRecordAnimation sets animationDrawable to null after recording, so here it is
			// rebuilt from record_anim_set and reset to frame 0.
			if (animationDrawable != null) {
				animationDrawable.stop();
				animationDrawable.selectDrawable(0);
			} else {
				cameraShootButton.setBackgroundResource(R.drawable.record_anim_set);
				animationDrawable = (AnimationDrawable) cameraShootButton.getBackground();
				animationDrawable.stop();
				animationDrawable.selectDrawable(0);
			}

			pictureVisibleFrame.setVisibility(View.VISIBLE);
			pictureVisibleFrame.bringToFront();
			readyToTakePicture = true;
			bottomShadow.bringToFront();
			topShadow.bringToFront();
			topShadow.setVisibility(View.VISIBLE);
			// Only the top shadow is shown in this mode; the bottom one is hidden.
			bottomShadow.setVisibility(View.GONE);

			// When forced, the stored imported bitmap is laid back over the preview and the import
			// button is hidden.
			if (force) {
				pictureTakenPreview.setImageBitmap(bitmap);
				pictureTakenPreview.bringToFront();
				pictureTakenPreview.setVisibility(View.VISIBLE);
				hideViewAnimated(cameraImprotButton); 
			}

		}
	}

	private void openCamera(boolean isSwitching) {
		// Opens a camera only when none is held or isSwitching is true. switchCameras releases
		// first and passes false, so this check still lets the new camera open.
		final Camera camera = mCamera;

		try {
			if (camera == null || isSwitching) {
				Utils.Log(TAG,
						"onResume, num of cameras="
								+ Camera.getNumberOfCameras());
		
				// On a single-camera device, id 0 is used whatever cameraId says.
				if (Camera.getNumberOfCameras() > 1) {
					mCamera = Camera.open(getCameraId());
				} else {
					mCamera = Camera.open(0);
				}

				cameraSurfaceView = new CameraMainSurfaceView(this, this,
						mCamera, getScreenWidthPx(), displayMetrics.heightPixels, getCameraId());
				
				cameraSurfaceView.setVisibility(View.INVISIBLE);

				orientationListener = new CameraOrientationListener(this);

				// determineDisplayOrientation calls setDisplayOrientation on mCamera, so it must
				// run after Camera.open has assigned it.
				determineDisplayOrientation();

				cameraPreviewLayout.addView(cameraSurfaceView);

				isCameraPreviewRuning = true;

				cameraSurfaceView.setVisibility(View.VISIBLE);

				cameraPreviewLayout.setVisibility(View.VISIBLE);

			}
		} catch (Exception exception) {
			Log.e(TAG, "Can't open camera with id " + getCameraId(), exception);
			isCameraPreviewRuning = false;
			finish();
		}
	}

	private void releaseCamera() {
		// Stops the preview, removes the surface view, then releases the camera. mCamera is set to
		// null even when this throws, so the next openCamera tries a fresh open.
		if (mCamera != null) {

			try {
				isCameraPreviewRuning = false;
				mCamera.stopPreview();

				if (cameraPreviewLayout != null) {
					cameraPreviewLayout.setVisibility(View.INVISIBLE);
					cameraPreviewLayout.removeView(cameraSurfaceView);					
				}
				cameraSurfaceView = null;
				
				Log.i(TAG, "releasing camera");
				mCamera.release();
				mCamera = null;
			} catch (RuntimeException e) {
				mCamera = null;			
			}
		}
	}

	
	private void switchCameras() {
		// Ignored while busy or while the shoot button is hidden. isBusy stays set for the whole
		// 350 ms fade so repeated swipes cannot start overlapping switches.
		if (!isBusy() &&  cameraShootButton.getVisibility() != View.INVISIBLE) {
			if (Camera.getNumberOfCameras() < 2) {
				Log.i(TAG, "Camera.getNumberOfCameras() < 2");
			} else {
				setBusy(true);

				YoYo.with(Techniques.FadeIn).duration(350).withListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
						// A nearly opaque black overlay covers the preview while the camera is
						// swapped.
						cameraRecordingShadow.setVisibility(View.VISIBLE);
						cameraRecordingShadow.setBackgroundColor(Color.parseColor("#ef000000")); 
						cameraRecordingShadow.bringToFront();
					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// Orientation is remembered before the swap. The id toggles 0↔1, and the
						// old camera must be released first because openCamera(false) only opens
						// when mCamera is null.
						orientationListener.rememberOrientation();
						setCameraId((getCameraId() == 0) ? 1 : 0);
						releaseCamera();
						openCamera(false);
						cameraRecordingShadow.setVisibility(View.INVISIBLE);
						setBusy(false);
						bottomShadow.bringToFront();
						topShadow.bringToFront();
						topShadow.setVisibility(View.VISIBLE);
						bottomShadow.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				}).playOn(cameraRecordingShadow);
				
			}

		}

	}

	public int getCameraId() {
		return cameraId;
	}

	/**
	 * The flip icon shows the camera you would switch to: with the front camera active it shows
	 * backcamera.
	 */
	public void setCameraId(int cameraId) {
		this.cameraId = cameraId;
		if (cameraId == CAMERA_FACING_FRONT) {
			if (flipCameraButton != null){
				flipCameraButton.setImageResource(R.drawable.backcamera);
			}
		}else{
			if (flipCameraButton != null)
			flipCameraButton.setImageResource(R.drawable.frontcamera);
		}

	}


	/**
	 * A front-camera feature selects id 1; otherwise a back camera selects id 0. With neither, the
	 * method returns false.
	 */
	public boolean checkCameraHardware() {
		boolean result = true;
		if (getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			setCameraId(CAMERA_FACING_FRONT);
		} else if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
			setCameraId(CAMERA_FACING_BACK);
		} else {
			result = false;
		}

		return result;
	}

	public void setCameraPreviewRuning(boolean b) {
		isCameraPreviewRuning = b;
	}

	private int displayOrientation;
	private int layoutOrientation;

	/**
	 * Computes the preview rotation from the camera's mounting angle and the screen rotation in
	 * degrees. Both are stored for use when the captured picture is rotated.
	 */
	public void determineDisplayOrientation() {
		try {

			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(getCameraId(), cameraInfo);

			// Clockwise rotation needed to align the window display to the
			// natural position
			int rotation = getWindowManager().getDefaultDisplay().getRotation();
			int degrees = 0;
			switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			}
			// Compute the clockwise rotation needed to align the displayed
			// image with the natural
			// orientation of the screen
			int displayOrientation;
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// Front example: sensor orientation 270 with ROTATION_90 (90°) gives (270+90)%360
				// = 0, and mirroring gives (360-0)%360 = 0.
				displayOrientation = (cameraInfo.orientation + degrees) % 360;

				// compensate the mirror

				displayOrientation = (360 - displayOrientation) % 360;

			} else {
				// back-facing
				displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;

			}

			// The local variable shadows the field, so the result is copied into the field
			// explicitly; takePicture reads both fields.
			this.displayOrientation = displayOrientation;
			this.layoutOrientation = degrees;
			mCamera.setDisplayOrientation(displayOrientation);
		} catch (RuntimeException e) {
			e.printStackTrace();

		}
	}

	public void drawPictureFrame() {
			// For test users the frame is not drawn and readyToTakePicture keeps its previous
			// value.
			if (!Utils.isTestUser()) {
				
				pictureVisibleFrame.setVisibility(View.VISIBLE);
				pictureVisibleFrame.bringToFront();
				readyToTakePicture = true;
			}
	}

	public void removePictureFrame() {

		pictureVisibleFrame.setVisibility(View.INVISIBLE);
		readyToTakePicture = false;
	}

	public void shootVeem(View view) {
		// The 200 ms delay lets the frame appear before the capture starts; this flow records
		// audio after the photo.
		if (!isBusy) {
			drawPictureFrame();
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					takePicture(null, true);
				}
			}, 200);
		}
	}

	public void shootPhoto(View view) {
		// Same as shootVeem, but the picture is saved and sent without a recording.
		if (!isBusy) {
			drawPictureFrame();
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					takePicture(null, false);
				}
			}, 200);
		}
	}

	private Camera.ShutterCallback shutterCallback;

	/**
	 * Remembers the mode, then captures from the camera or reuses the imported bitmap. Both paths
	 * end in pictureTakenAnimation, which saves the file.
	 */
	public void takePicture(View view, boolean isVeem) {

		this.isVeem = isVeem;

		// && binds tighter than ||, so capture is abandoned when the frame is not ready, or when
		// there is neither a running preview nor an imported image.
		if (!readyToTakePicture || !isCameraPreviewRuning && !imageLoaded) {
			removePictureFrame();
		} else {
			setBusy(true);
			try {
				final Camera.PictureCallback pictureTaken = new Camera.PictureCallback() {

					@Override
					public void onPictureTaken(byte[] data, Camera camera) {
						hideViewAnimated(cameraImprotButton);
						hideViewAnimated(cameraCancelButton);

						

						// If the camera data cannot be decoded, the activity finishes.
						bitmap = BitmapFactory.decodeByteArray(data, 0,
								data.length);

						if (bitmap == null) {
							onException();
						} else {
							int rotation = 0;

							// Determine the correct rotation
							Matrix m2 = null;
							// The front camera gets a fixed 270° rotation plus a horizontal
							// mirror, built from a matrix that scales x by -1.
							if (getCameraId() == CAMERA_FACING_FRONT) {
								rotation = 270;

								float[] mirrorY = {-1, 0, 0, 0, 1, 0, 0, 0, 1};
								// Create a new matrix from the specified values
								m2 = new Matrix();
								m2.setValues(mirrorY);
							} else {

								// For the back camera, displayOrientation 90 with
								// layoutOrientation 0 gives a rotation of 90.
								rotation = (displayOrientation + layoutOrientation) % 360;
							}

							if (rotation != 0) {
								Bitmap oldBitmap = bitmap;

								Matrix m = new Matrix();

								if (m2 != null) {
									// postConcat followed by preRotate makes the matrix rotate
									// pixels first and mirror them afterwards.
									m.postConcat(m2);
									m.preRotate(rotation);

									Log.w(TAG, "roateting taken picture");
									Log.i(TAG, "bitmap width:"+bitmap.getWidth()+" height:" + bitmap.getHeight() + " abheight:");
									
									float ratio;
									float sizeFromTop2=0;
									
									
									// sizeFromTop scales from screen pixels to bitmap pixels; with
									// sizeFromTop at 0 the offset stays 0.
									if(sizeFromTop>0){
										ratio = sizeFromTop/(float)mScreenHeight; 
										sizeFromTop2 = bitmap.getHeight() * ratio;
									}
									

										if (bitmap.getWidth()  - (int) sizeFromTop2 < bitmap.getHeight() ) {
										} 


										try {
											Utils.Log(TAG, "*********try : h" + bitmap.getHeight() + " w " + bitmap.getWidth());
										    bitmap = Bitmap.createBitmap(bitmap, 0,  0, bitmap.getWidth(), bitmap.getHeight(), m, true);											
										} catch (IllegalArgumentException e) {
												bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),  m, true);
										}
									 
								} else {

									m.preRotate(rotation);

									Log.w(TAG, "roateting taken picture" + rotation);
									Log.i(TAG, "bitmap width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());
									Log.w(TAG, "sizeFromTop "+ sizeFromTop);
									
									float ratio;
									float sizeFromTop2=0;
									
									// Example: sizeFromTop 192 on a 1920 screen gives a ratio of
									// 0.1, so a 1200-wide bitmap gets an offset of 120. With a
									// height of 1600, 1200-120 < 1600 resets the offset to 0.
									if(sizeFromTop>0){
										ratio = sizeFromTop/(float)mScreenHeight; 
										sizeFromTop2 = bitmap.getWidth() * ratio;
									}
									
									if (bitmap.getWidth()  - (int) sizeFromTop2 < bitmap.getHeight()) {
										sizeFromTop2 = 0;
									} 
									
									
									try {									
										
										 // A landscape bitmap is rotated whole. A portrait bitmap
										 // is first cut to a width×width square from the top
										 // (1200x1600 becomes 1200x1200) and then rotated.
										 if(bitmap.getHeight() < bitmap.getWidth()){
											 Utils.Log(TAG, "if**********************************");
											 //landscape
											 bitmap = Bitmap.createBitmap(bitmap,  (int) sizeFromTop2, 0,  bitmap.getWidth(), bitmap.getHeight(), null, true);
											 bitmap = Bitmap.createBitmap(bitmap,  0,  0,  bitmap.getWidth(), bitmap.getHeight(), m, true);
										 }else {
											 Utils.Log(TAG, "else**********************************");
											 //portrait
											 bitmap = Bitmap.createBitmap(bitmap,  (int) sizeFromTop2, 0,  bitmap.getWidth(), bitmap.getWidth(), null, true);
											 bitmap = Bitmap.createBitmap(bitmap,  0,  0,  bitmap.getWidth(), bitmap.getWidth(), m, true);
										 }	
									} catch (IllegalArgumentException  | java.lang.OutOfMemoryError e) {
										e.printStackTrace();
								   }
									
								}
								
								// The old bitmap is recycled only when a new object was created,
								// so the one still in use is never recycled.
								if (bitmap != oldBitmap)
									oldBitmap.recycle();
								
							}
							
							try {
								
								// Always scaled to 612x1024 regardless of the source aspect ratio;
								// a failure here finishes the activity.
								bitmap = Bitmap.createScaledBitmap(bitmap, PICTURE_LOW_RESULOTION, PICTURE_HIGH_RESULOTION, true);
							} catch (Exception e) {
								e.printStackTrace();
								onException();
								return;
							}
							
							pictureVisibleFrame.setVisibility(View.INVISIBLE);
							
							pictureTakenPreview.setVisibility(View.VISIBLE);
							pictureTakenPreview.setImageBitmap(bitmap);
							pictureTakenPreview.bringToFront();
							pictureTakenAnimation(bitmap);
							
						}

					}
				};
				
				shutterCallback = new Camera.ShutterCallback() {

					@Override
					public void onShutter() {
						// The frame background flashes by running its transition forward and then
						// back, 350 ms each.
						TransitionDrawable transition = (TransitionDrawable) pictureVisibleFrame
								.getBackground();
						transition.startTransition(350);
						transition.reverseTransition(350);
					}
				};

				
				// With an imported image the camera is not used: the bitmap is scaled to 612x612,
				// the shutter sound plays, and saving starts at once.
				if (!imageLoaded) {
					mCamera.takePicture(shutterCallback,null, pictureTaken);
				} else {
					// an imported picture is used instead of the camera
					bitmap = Bitmap.createScaledBitmap(bitmap, PICTURE_LOW_RESULOTION, PICTURE_LOW_RESULOTION, true);
					Utils.playShutter();
					pictureTakenAnimation(bitmap);
				}

			} catch (RuntimeException e) {

				pictureVisibleFrame.setVisibility(View.INVISIBLE);
				setBusy(false);
			}

		}
	}
	
	
	public void pictureTakenAnimation(final Bitmap bitmap) {
		
		// A half-transparent black overlay fades in, and saving then runs in the same call.
		YoYo.with(Techniques.FadeIn).duration(500).playOn(cameraRecordingShadow);
		cameraRecordingShadow.setVisibility(View.VISIBLE);
		cameraRecordingShadow.setBackgroundColor(Color.parseColor("#80000000")); 
		cameraRecordingShadow.bringToFront();
		
		onPictureTaken(bitmap);
	}

	private void onPictureTaken(final Bitmap bitmap) {
		pictureVisibleFrame.setVisibility(View.INVISIBLE);
		// The same generated name is used for the JPEG and the WAV file and is passed on as the
		// id, linking the two.
		mVeemID = Utils.generateImageName();
		Log.w(TAG,"copying taken picture");

		FileOutputStream myOut = null;
		File mediaFile = new File(Utils.getImageStorgeDir(this).getPath() + File.separator + mVeemID + ".jpg");
		mPhotoPath = mediaFile.getPath();
		try {
		    myOut = new FileOutputStream(mediaFile);
		    // The JPEG is written at quality 75. The stream is closed in finally on every path,
		    // and a failure finishes the activity before anything is scanned.
		    bitmap.compress(Bitmap.CompressFormat.JPEG, PICTURE_LOW_QUALITY, myOut);
		} catch (NullPointerException e) {
		    e.printStackTrace();
		    onException();
			Log.w(TAG, "IOException during saving bitmap", e);
			return;
		
		} catch (FileNotFoundException e) {
			onException();
			e.printStackTrace();
			return;
		} finally {
		    if (myOut != null)
				try {
					myOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		
		// The scan reports back through onScanCompleted; for this picture it only records the
		// scanned path.
		MediaScannerConnection.scanFile(this, new String[] { mediaFile.toString() }, new String[] {"image/jpeg" }, this);
		Log.w(TAG,"copying taken audio");
		Log.i(TAG,"mPhotoPath=" + mPhotoPath);
		// Only the field is cleared; the bitmap parameter remains in use until the method returns.
		this.bitmap = null;
		// Recording mode: audio is written next to the photo's id and stopped after 4100 ms. The
		// button animation is reset at 4300 ms, after recording has ended.
		if (isVeem) {
			mAudioPath =  Utils.getAudioStorgeDir(this).getPath() +	File.separator	+ mVeemID + ".wav";
			Log.i(TAG,"mFileName=" + mAudioPath);			
			initRecordAnimation();
			showTipDuringRecording();
			startRecording();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					stopRecording();
				}
			}, 4100);
		} else {
			// Photo-only mode goes straight to SendContentActivity without waiting for the scan.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(CameraActivity.this, SendContentActivity.class);
					intent.putExtra("isImage", true);
					intent.putExtra("id", mVeemID);
					intent.putExtra("image_path", mPhotoPath);
					startActivity(intent);	
					finish();
					
					overridePendingTransition(R.anim.fast_fade_in, R.anim.abc_fade_out);
				}
			});
			
		}
		
	}


	@SuppressWarnings("deprecation")
	public void initRecordAnimation() {
		// Runs on the button's UI queue and plays the record animation once from frame 0.
		cameraShootButton.post(new Runnable() {
			@Override
			public void run() {
				cameraShootButton.setImageResource(android.R.color.transparent);
				cameraShootButton.setVisibility(View.VISIBLE);
				cameraShootButton.setAlpha(1.0f);
				cameraShootButton.bringToFront();

				if (animationDrawable == null) {
					animationDrawable = (AnimationDrawable) cameraShootButton
							.getBackground();
				}
				animationDrawable.selectDrawable(0);


				
				animationDrawable.setOneShot(true);
				animationDrawable.start();

			}
		});
		// Runs 200 ms after stopRecording. It stops and drops the animation and puts a static
		// background on the button. The camera is reopened if an imported image was used;
		// otherwise the preview is marked stopped. imageLoaded is then cleared.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				animationDrawable.stop();
				animationDrawable.selectDrawable(0);
				animationDrawable = null;

				cameraShootButton.setBackgroundResource(R.drawable.record0);

				if (!imageLoaded)
					isCameraPreviewRuning = false;
				else
					openCamera(false);

				imageLoaded = false;
				


			}
		}, 4300);
	}

	private void startRecording() {		
		// The recorder is reset, given its output file, prepared, and then started, in that order.
		extAudioRecorder = ExtAudioRecorder.getInstanse(true);
		extAudioRecorder.reset();
		extAudioRecorder.setOutputFile(mAudioPath);
		extAudioRecorder.prepare();
		extAudioRecorder.start();
	}

	private void stopRecording() {
		// The recorder is stopped before release so the file is complete when its size is checked.
		extAudioRecorder.stop();
		extAudioRecorder.release();
		
		File audioFile = new File(mAudioPath);
		long length = audioFile.length();

		// recordings larger than this are treated as failed
		if (length > 512000L) {
			Utils.Log(TAG,"####: Recording Failed, file size:" + length +	"####");
			audioFile.delete();
			onException();
		} else {
			MediaScannerConnection.scanFile(this, new String[] {audioFile.toString() }, null, this);
		}


	}
		

	@Override
	public void onScanCompleted(String path, Uri uri) {
		mPath = path;
		Log.i(TAG, "uri=" + uri + " path=" + path);
		if (mPath.contains("Pictures")) {
			mPhotoPath = path;
		} else {
			mAudioPath = path;

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(CameraActivity.this,	
							SendContentActivity.class);
					intent.putExtra("isVeem", true);
					intent.putExtra("id", mVeemID);
					intent.putExtra("image_path", mPhotoPath);
					intent.putExtra("audio_path", mAudioPath);
					startActivity(intent);	
					finish();
					overridePendingTransition(R.anim.fast_fade_in, R.anim.abc_fade_out);
				}
			});
			

		}
	}


	public void openDeviceImageGallery() {
		// The import button works as a toggle: with an image loaded it discards it and returns to
		// the live camera.
		if (imageLoaded) {

			pictureTakenPreview.setImageResource(0);

			pictureTakenPreview.setVisibility(View.INVISIBLE);
			bitmap = null;
			imageLoaded = false;

			openCamera(false);
		} else {
			// Opens a chooser for any image; the result comes back to onActivityResult as
			// PICK_FROM_FILE.
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
		}
	}

	public void loadImageCroper(String filePath) {
		try {
			Intent intent;
			// The picked file is copied to a fixed cropImage.jpg, overwriting any earlier copy. If
			// the copy fails, nothing happens. Otherwise CropImage asks for a square 1024x1024
			// crop.
			File mediaFile = new File(Utils.getImageStorgeDir(this).getPath() + File.separator	+ "cropImage.jpg");
			File selectedImage = new File(filePath);
			if (Utils.copy(selectedImage, mediaFile)) {
				intent = new Intent(this, CropImage.class);
				intent.putExtra("image-path", mediaFile.getPath());
				intent.putExtra("scale", true);
				intent.putExtra("aspectX", 3);
				intent.putExtra("aspectY", 3);
				intent.putExtra("outputX", 1024);
				intent.putExtra("outputY", 1024);
				startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
			}
		} catch (RuntimeException e) {}		
	}

	private void showViewAnimated(final View view) {
		// Only fades in a view that is not already visible; it becomes visible and enabled when
		// the fade starts.
		if (view.getVisibility() != View.VISIBLE) {
			YoYo.with(Techniques.FadeIn).duration(400).withListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
					view.setVisibility(View.VISIBLE);
					view.bringToFront();
					view.setEnabled(true);
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			}).playOn(view);
		}
	}

	public void hideViewAnimated(final View view) {
		// Only fades out a visible view. It is made invisible and disabled when the fade ends, so
		// a hidden button no longer takes clicks.
		if (view.getVisibility() != View.INVISIBLE && view.getVisibility() != View.GONE) {
			YoYo.with(Techniques.FadeOut).duration(400).withListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
					view.bringToFront();
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					view.setVisibility(View.INVISIBLE);
					view.setEnabled(false);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			}).playOn(view);
		}
	}
	/**
	 * Shows the step-3 tip before shooting; showTipDuringRecording replaces it with step 4 while
	 * recording.
	 */
	private void showTipBeforeRecording() {
		tipTitle.setText(getString(R.string.tip_step3));
		tipText.setText(getString(R.string.tip_step3_txt));
		tipTitle.bringToFront();
		tipText.bringToFront();
	}
	
	private void showTipDuringRecording() {
		tipTitle.setText(getString(R.string.tip_step4));
		tipText.setText(getString(R.string.tip_step4_txt));
		tipTitle.bringToFront();
		tipText.bringToFront();
	}

	public boolean isTakePictureMode() {
		return takePictureMode;
	}

	public void setTakePictureMode(boolean takePictureMode) {
		this.takePictureMode = takePictureMode;
	}

	public boolean isBusy() {
		return isBusy;
	}

	public void setBusy(boolean isBusy) {
		this.isBusy = isBusy;
	}

	/**
	 * Every failure path ends the activity here without setting a result.
	 */
	private void onException() {
		finish();
	}

}
