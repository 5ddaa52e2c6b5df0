/*
 * Holds the views of one row in the private message list and loads photo and sticker messages into
 * them with Fresco. The constructor looks up a different set of views for each view type and
 * registers the fragment as context-menu listener on message rows. setPhoto and setSticker read
 * the message at a position from the adapter's list and build image requests from its content
 * string. They prefer a file in local storage and fall back to a remote URL carrying that content
 * and the current user id. Only holders built for view type 1 or the default type have the image
 * views these methods use.
 */
package in.ellaria.activitys.privateMessage;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import in.ellaria.R;
import in.ellaria.customviews.MaxWidthRelativeLayout;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.File;

public class MessageViewHolder extends RecyclerView.ViewHolder {

	public MaxWidthRelativeLayout messageParent;
	public MessageCameraHolder messageCameraHolder;
	public SimpleDraweeView userImage;
	public SimpleDraweeView veemImg;
	public SimpleDraweeView stickerImg;
	public TextView message;
	public TextView date;
	public View cameraView;
	public SimpleDraweeView status;	
	PrivateMessageFragment privateMessageFragment;
	/**
	 * Read from the fragment once, at construction, and never refreshed afterwards.
	 */
	private PrivateMessageAdapter adapter;
	public MessageViewHolder(View convertView, int viewType, PrivateMessageFragment privateMessageFragment) {
		super(convertView);
		
		this.privateMessageFragment = privateMessageFragment;
		this.adapter = this.privateMessageFragment.getMessagesAdapter();

		// Fields that a view type does not look up stay null. Type 2 sets only cameraView and
		// messageCameraHolder, type 3 only date, and type 1 differs from the default case only in
		// skipping the status view.
		switch (viewType) {
		default:
			message = (TextView) convertView.findViewById(R.id.im_message);
			veemImg = (SimpleDraweeView) convertView.findViewById(R.id.im_img);
			stickerImg= (SimpleDraweeView) convertView.findViewById(R.id.im_sticker);
			userImage = (SimpleDraweeView) convertView.findViewById(R.id.im_user_image);
			status = (SimpleDraweeView) convertView.findViewById(R.id.im_status);
			messageParent = (MaxWidthRelativeLayout) convertView.findViewById(R.id.im_message_parent); 
			// With these listeners a long press on the row or on either image can open a context
			// menu built by the fragment.
			convertView.setOnCreateContextMenuListener(this.privateMessageFragment);
			veemImg.setOnCreateContextMenuListener(this.privateMessageFragment);
			stickerImg.setOnCreateContextMenuListener(this.privateMessageFragment);
			break;
		case 1:
			message = (TextView) convertView.findViewById(R.id.im_message);
			veemImg = (SimpleDraweeView) convertView.findViewById(R.id.im_img);
			stickerImg= (SimpleDraweeView) convertView.findViewById(R.id.im_sticker);
			userImage = (SimpleDraweeView) convertView.findViewById(R.id.im_user_image);
			messageParent = (MaxWidthRelativeLayout) convertView.findViewById(R.id.im_message_parent);
			convertView.setOnCreateContextMenuListener(this.privateMessageFragment);
			veemImg.setOnCreateContextMenuListener(this.privateMessageFragment);
			stickerImg.setOnCreateContextMenuListener(this.privateMessageFragment);
			break;
		case 2:
			cameraView = convertView.findViewById(R.id.im_camera_layout);
			messageCameraHolder = new MessageCameraHolder(cameraView);
			break;
		case 3:
			date = (TextView) convertView.findViewById(R.id.im_date);
		}
	}

	public void setPhoto(final int position){
		
		// Both visibilities are set on every bind because a recycled holder may last have shown a
		// sticker.
		veemImg.setVisibility(View.VISIBLE);
		stickerImg.setVisibility(View.GONE);
		
		File mediaFile = new File(Utils.getImageStorgeDir(adapter.mContext).getPath()
				+ File.separator + adapter.messagesArrayList.get(position).getContent() + ".jpg");

		// Photos are requested as a square of 40% of the screen width, 432 x 432 on a 1080 px
		// screen.
		int photoWidth = (int) (adapter.mScreenWidth*0.4);
		if(mediaFile.exists()){
			
			final Uri imageUri = Uri.fromFile(mediaFile);
		    final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(imageUri).setResizeOptions(new ResizeOptions(photoWidth, photoWidth)).build();
		    // Passing the view's current controller as the old one lets Fresco reuse it when this
		    // holder is rebound.
		    final PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(veemImg.getController()).build();
		    veemImg.setController(controller);
			
		}else{
			// With no local copy, the photo is fetched over HTTPS with the message content as the
			// n parameter and the current user id as uid.
			String url = "https://app.chatapi.example/deploy/2.7/cmd/photo.php?n=" + adapter.messagesArrayList.get(position).getContent() + 
					"&uid="+ UserInstance.getInstance().getmUserId();
			final Uri imageUri = Uri.parse(url);
		    final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(imageUri).setResizeOptions(new ResizeOptions(photoWidth, photoWidth)).build();
		    final PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(veemImg.getController()).build();
		    veemImg.setController(controller);
		    

		}
		
	}
	public void setSticker(final int position){
		
		veemImg.setVisibility(View.GONE);
		stickerImg.setVisibility(View.VISIBLE);
		// Stickers are looked up locally as PNG under the content name, while photos use .jpg.
		File mediaFile = new File(Utils.getImageStorgeDir(adapter.mContext).getPath()
				+ File.separator + adapter.messagesArrayList.get(position).getContent() + ".png");
		
		// Resizing applies only while 40% of the screen width is under 500 px. At 1080 px that is
		// 432, so stickerWidth is 432. At 1440 px it is 576, so stickerWidth becomes -1.
		boolean limitStickerSize = (int) (adapter.mScreenWidth*0.4) < 500;
		
		// -1 means the sticker is loaded without resizing
		int stickerWidth = limitStickerSize ? (int) (adapter.mScreenWidth*0.4) : -1;

		
		if(mediaFile.exists()){
			final Uri imageUri = Uri.fromFile(mediaFile);
			ImageRequest request;
			if(stickerWidth > -1){
				request = ImageRequestBuilder.newBuilderWithSource(imageUri).setResizeOptions(new ResizeOptions(stickerWidth, stickerWidth)).build();
			}else{
				request = ImageRequestBuilder.newBuilderWithSource(imageUri).build();
			}
			
		    final PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(stickerImg.getController()).build();
		    stickerImg.setController(controller);
			
		}else{
			String url = "https://app.chatapi.example/deploy/2.7/cmd/photo.php?n=" + adapter.messagesArrayList.get(position).getContent() + 
					"&uid="+ UserInstance.getInstance().getmUserId();
			// The small version is looked for in the stickers cache directory as the content name
			// plus _small.png, not in the image storage directory checked above.
			String smallImageUrl = adapter.messagesArrayList.get(position).getContent() + "_small.png";
			
			File mediaFile2 = new File(Utils.getStickersCacheDir(adapter.mContext).getPath()
					+ File.separator + smallImageUrl);
			final Uri imageUri = Uri.parse(url);
			File mediaFileTest = new File(Utils.getStickersCacheDir(adapter.mContext).getPath()
					+ File.separator + smallImageUrl);
			
			if(mediaFileTest.exists()){
				// show the cached small sticker while the full one loads
				Uri smallImageUri = Uri.fromFile(mediaFile2);
				// A new hierarchy without a progress-bar drawable replaces the view's current one.
				// No other branch resets it, so it stays on this view for later binds.
				final GenericDraweeHierarchy hierarchy =
					    new GenericDraweeHierarchyBuilder(adapter.activity.getResources())
					        .setProgressBarImage(null)
					        .build();
				stickerImg.setHierarchy(hierarchy);
				
				DraweeController controller;
				// Only the full request gets the resize option; the small cached image is
				// requested at its own size.
				if(stickerWidth > -1){
					controller = Fresco.newDraweeControllerBuilder()
							.setLowResImageRequest( ImageRequestBuilder.newBuilderWithSource(smallImageUri).build() )
							.setImageRequest(ImageRequestBuilder.newBuilderWithSource(imageUri).setResizeOptions(new ResizeOptions(stickerWidth, stickerWidth)).build())
							.setOldController(stickerImg.getController())
							.build(); 
				}else{
					controller = Fresco.newDraweeControllerBuilder()
							.setLowResImageRequest( ImageRequestBuilder.newBuilderWithSource(smallImageUri).build() )
							.setImageRequest(ImageRequestBuilder.newBuilderWithSource(imageUri).build())
							.setOldController(stickerImg.getController())
							.build();
				}
				 
				stickerImg.setController(controller);
				
			}else{
				// Without a cached small version the remote sticker loads on its own, sized as in
				// the local file case.
				ImageRequest request;
				if(stickerWidth > -1){
					request = ImageRequestBuilder.newBuilderWithSource(imageUri).setResizeOptions(new ResizeOptions(stickerWidth, stickerWidth)).build();
				}else{
					request = ImageRequestBuilder.newBuilderWithSource(imageUri).build();
				}
				final PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(stickerImg.getController()).build();
			    stickerImg.setController(controller);
			}
		}
	
		
	}
	
}
