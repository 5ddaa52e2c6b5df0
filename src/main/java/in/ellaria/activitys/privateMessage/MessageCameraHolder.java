/*
 * Wraps the camera widgets of one camera row in the private message list and drives them through
 * the fragment. The constructor looks up the views once. setupCamera sizes them from the adapter's
 * screen width, stacks them with bringToFront and wires the shutter button and swipe gestures.
 * startCameraPreview resets the row for a new shot and hands the preview and progress views to the
 * fragment before opening the camera. Both static methods reach the widgets through
 * pvh.messageCameraHolder, which MessageViewHolder sets only for view type 2.
 */
package in.ellaria.activitys.privateMessage;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import in.ellaria.R;
import in.ellaria.utils.OnSwipeTouchListener;

public class MessageCameraHolder {
	
	public View parentView;
	public LinearLayout cameraFooter;
	public RelativeLayout cameraBg;
	public FrameLayout previewLayout;
	public ImageView photoTakenPreview;
	public ImageButton takePictureButton;
	public ImageView progressBar;
	
	
	public MessageCameraHolder(View parentView) {
		this.parentView = parentView;
		previewLayout = (FrameLayout) parentView.findViewById(R.id.im_camera_preview);
		photoTakenPreview= (ImageView) parentView.findViewById(R.id.im_camera_imageview);
		cameraFooter = (LinearLayout) parentView.findViewById(R.id.chat_camera_footer);
		cameraBg = (RelativeLayout) parentView.findViewById(R.id.im_camera_bg);
		progressBar = (ImageView) parentView.findViewById(R.id.im_camera_progressBar);
		takePictureButton = (ImageButton) parentView.findViewById(R.id.im_camera_take_picture);
	}
	
	
	public static void setupCamera(final MessageViewHolder pvh, final PrivateMessageAdapter adapter){
		RelativeLayout.LayoutParams picFrameParams = (RelativeLayout.LayoutParams) pvh.messageCameraHolder.previewLayout.getLayoutParams();
		// The preview is a 3:4 portrait frame, 810 x 1080 on a 1080 px wide screen, and the photo
		// preview below is a square of the same width (810 x 810). width and height are final
		// because the swipe handlers reuse them to reopen the camera at this size.
		final int width = (int) (adapter.mScreenWidth*0.75);
		final int height = adapter.mScreenWidth;

		picFrameParams.width = width;
		picFrameParams.height = height;
		pvh.messageCameraHolder.previewLayout.setLayoutParams(picFrameParams);
		pvh.messageCameraHolder.previewLayout.setBackgroundColor(Color.BLACK);
		pvh.messageCameraHolder.previewLayout.bringToFront();
		
		RelativeLayout.LayoutParams photoPreviewParams = (RelativeLayout.LayoutParams) pvh.messageCameraHolder.photoTakenPreview.getLayoutParams();
		photoPreviewParams.width = width;
		photoPreviewParams.height = width;
		pvh.messageCameraHolder.photoTakenPreview.setLayoutParams(photoPreviewParams);
		pvh.messageCameraHolder.photoTakenPreview.setVisibility(View.GONE);

		
		RelativeLayout.LayoutParams footerParams = (RelativeLayout.LayoutParams) pvh.messageCameraHolder.cameraFooter.getLayoutParams();
		// The footer gets a quarter of the screen width, 270 px on a 1080 px screen.
		footerParams.height = (int) (adapter.mScreenWidth*0.25);
		pvh.messageCameraHolder.cameraFooter.setLayoutParams(footerParams);
		pvh.messageCameraHolder.cameraFooter.bringToFront();
		
		RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) pvh.messageCameraHolder.cameraBg.getLayoutParams();
		// Passing 0 as the anchor removes the parent-left and parent-right alignment, so the
		// background takes the fixed width set below: 842 px for 1080, since 1080 * 0.78 = 842.4
		// is truncated.
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		relativeParams.topMargin = 20;
		relativeParams.leftMargin = 0;
		relativeParams.rightMargin = 0;
		relativeParams.width = (int) (adapter.mScreenWidth*0.78);
		pvh.messageCameraHolder.cameraBg.setLayoutParams(relativeParams);
		pvh.messageCameraHolder.cameraBg.bringToFront();
		
		pvh.messageCameraHolder.takePictureButton.bringToFront();
		pvh.messageCameraHolder.takePictureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button is disabled right after the fragment is asked for a picture, so
				// further taps request nothing until startCameraPreview enables it again.
				adapter.privateMessageFragment.takePicture(pvh.messageCameraHolder.photoTakenPreview);
				pvh.messageCameraHolder.takePictureButton.setEnabled(false);
			}
			
		});
		
		int swipeMinDistance = adapter.mScreenWidth / 4;

		// a horizontal swipe on the preview switches between front and back camera
		pvh.messageCameraHolder.previewLayout.setOnTouchListener(new OnSwipeTouchListener(adapter.mContext, 0, swipeMinDistance){
			// Both swipe directions do the same thing: switch the fragment's camera, release the
			// current one, give the fragment the preview layout again and reopen the camera with
			// true as the first argument at the original size. The progress view is then raised
			// above the new preview.
			public void onSwipeRight(){
				adapter.privateMessageFragment.switchCameras();
				adapter.privateMessageFragment.releaseCamera();
				adapter.privateMessageFragment.setCameraPreviewLayout(pvh.messageCameraHolder.previewLayout);
				adapter.privateMessageFragment.openCamera( true, pvh.messageCameraHolder.previewLayout, width, height);
				pvh.messageCameraHolder.progressBar.bringToFront();
			}
			public void onSwipeLeft(){
				adapter.privateMessageFragment.switchCameras();
				adapter.privateMessageFragment.releaseCamera();
				adapter.privateMessageFragment.setCameraPreviewLayout(pvh.messageCameraHolder.previewLayout);
				adapter.privateMessageFragment.openCamera(true, pvh.messageCameraHolder.previewLayout, width, height);
				pvh.messageCameraHolder.progressBar.bringToFront();
			}
			public void singleTap(){
				
			}
			public void doNotScroll(){
				
			}
			// Each event goes to the inherited gestureDetector, and its result is returned, so the
			// touch counts as consumed only when the detector handles it.
			public boolean onTouch(View v, MotionEvent event){
				return gestureDetector.onTouchEvent(event);
			}

		});
		
	}
	
	/**
	 * Resets the row for a new capture by clearing and hiding the last photo, raising the layers
	 * in the same order as setupCamera and re-enabling the shutter. The fragment must get the
	 * progress view and the preview layout before openCamera, which is called here with false
	 * rather than the true used after a swipe.
	 */
	public static void startCameraPreview(MessageViewHolder pvh, PrivateMessageAdapter adapter){
		int width = (int) (adapter.mScreenWidth*0.75);
		int height = adapter.mScreenWidth;
		
		pvh.messageCameraHolder.photoTakenPreview.setImageResource(0);
		pvh.messageCameraHolder.photoTakenPreview.setVisibility(View.GONE);

		pvh.messageCameraHolder.previewLayout.setVisibility(View.VISIBLE);
		pvh.messageCameraHolder.previewLayout.bringToFront();
		pvh.messageCameraHolder.cameraFooter.bringToFront();
		pvh.messageCameraHolder.cameraBg.bringToFront();
		pvh.messageCameraHolder.takePictureButton.bringToFront();

		pvh.messageCameraHolder.takePictureButton.setEnabled(true);
		pvh.messageCameraHolder.progressBar.setVisibility(View.GONE);

		adapter.privateMessageFragment.setRecordingProgressBar(pvh.messageCameraHolder.progressBar);
		adapter.privateMessageFragment.setCameraPreviewLayout(pvh.messageCameraHolder.previewLayout);

	
		adapter.privateMessageFragment.openCamera(false, pvh.messageCameraHolder.previewLayout, width, height);
	}

}
