/*
 * Shows up to three suggested sticker replies inside a private-message screen, as square images.
 * After a 550 ms delay, loadAnswers gets reply names from StickersResponse, either from data it
 * already holds or through a callback. onAnswersLoaded stores each name, or "invisible" for an
 * empty slot, as the view's tag, and loads an image for each slot. A tap animates the slot away,
 * sends the sticker through the parent PrivateMessageFragment and hides this fragment. A long
 * press plays the sticker's audio on the application's shared MediaPlayer, with this fragment as
 * its prepared and completion listener.
 */
package in.ellaria.stickers;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.nineoldandroids.animation.Animator;

import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.privateMessage.PrivateMessageFragment;
import in.ellaria.database.Status;
import in.ellaria.network.asyncTaskRequests.AsyncDownloadAudio;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.MixpanelEllaria;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AutoReplyFragmentChild extends Fragment implements View.OnClickListener, View.OnLongClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	private SimpleDraweeView[] autoReplyImages;
	public Handler handler;
	private PrivateMessageFragment messageFragment;
	private int mScreenWidth;
	private String veemID;
	private boolean isBusy;
	private boolean answersPending;
	private MediaPlayer mmp;
	private final String serverUrl = "https://app.stickers-api.example/deploy/2.7/cmd/";
	private final String photoCMD = "photo.php?n=";
	private final String audioCMD = "audio.php?f=";
	public static final String DATA = "data";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment must sit two levels below a PrivateMessageFragment, or this cast fails.
		messageFragment = (PrivateMessageFragment) getParentFragment().getParentFragment();
		mmp = EllariaApplication.getInstance().getMediaPlayer();

		// The player comes from the application, so these calls replace any listeners set on it
		// before, and onPrepared and onCompletion here then handle all its playback.
		mmp.setOnPreparedListener(this);
		mmp.setOnCompletionListener(this);
		mmp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		autoReplyImages = new SimpleDraweeView[3];
		veemID = this.getArguments().getString(DATA,"");
		isBusy = false;
		final View rootView = inflater.inflate(R.layout.auto_reply_fragment,
				container, false);
		autoReplyImages[0] = (SimpleDraweeView) rootView.findViewById(R.id.auto_reply_1);
		autoReplyImages[1] = (SimpleDraweeView) rootView.findViewById(R.id.auto_reply_2);
		autoReplyImages[2] = (SimpleDraweeView) rootView.findViewById(R.id.auto_reply_3);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		mScreenWidth = displayMetrics.widthPixels;

		for (int i = 0; i < 3; i++) {
			// Dividing by 3.3 leaves a margin around the three squares. On a 1080 px wide screen
			// each is 327 px, about 91 percent of the width in total.
			autoReplyImages[i].getLayoutParams().width = (int) (mScreenWidth / 3.3);
			autoReplyImages[i].getLayoutParams().height = (int) (mScreenWidth / 3.3);
		}

		
		return rootView;
	}
	
	Runnable loadAnswers = new Runnable() {
		public void run() {

			// Cleared first so onResume does not post it again once it has run.
			answersPending = false;
			String contentID;
			// Any id that does not start with "_sticker" uses the generic "_veem" answer set.
			if (!veemID.startsWith("_sticker")) {
				contentID = "_veem";
			}
			else
				contentID = veemID;
			
			if (StickersResponse.getInstance().hasData()) {
				onAnswersLoaded(StickersResponse.getInstance().getAnswers(contentID));
			}
			else {
				// The answers come back through the callback, which calls onAnswersLoaded.
				StickersResponse.getInstance().getResponseOptions(contentID, getActivity(), new Handler(), new StickersResponse.Callback() {
					@Override
					public void onResult(ArrayList<String> answers) {
						onAnswersLoaded(answers);
					}
				});
			}

		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Loaded 550 ms after creation. onPause removes the pending run so it cannot fire while
		// paused, and onResume posts it again if it has not run yet.
		answersPending = true;
		handler.postDelayed(loadAnswers, 550);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-posting restarts the full 550 ms delay, and removeCallbacks first keeps only one copy
		// queued.
		if (answersPending) {
			handler.removeCallbacks(loadAnswers);
			handler.postDelayed(loadAnswers, 550);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		handler.removeCallbacks(loadAnswers);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.auto_reply_1:
			// The tag holds the sticker name set by onAnswersLoaded, and "invisible" marks an
			// empty slot that ignores taps.
			if (autoReplyImages[0] != null && autoReplyImages[0].getTag() != null
					&& !autoReplyImages[0].getTag().toString().equals("invisible")) {

				String answer = autoReplyImages[0].getTag().toString();

				sendSticker(answer, v);

			}
			break;
		case R.id.auto_reply_2:
			if (autoReplyImages[1] != null && autoReplyImages[1].getTag() != null
					&& !autoReplyImages[1].getTag().toString().equals("invisible")) {

				String answer = autoReplyImages[1].getTag().toString();

				sendSticker(answer, v);

			}
			break;
		case R.id.auto_reply_3:
			if (autoReplyImages[2] != null && autoReplyImages[2].getTag() != null
					&& !autoReplyImages[2].getTag().toString().equals("invisible")) {

				String answer = autoReplyImages[2].getTag().toString();

				sendSticker(answer, v);

			}
			break;
		}
	}

	private void sendSticker(final String content, final View view){
		// isBusy blocks further sends until the 400 ms slide-out ends. When offline, the tap does
		// nothing.
		if (!isBusy && Utils.isOnline(getActivity())) {
			isBusy = true;
			YoYo.with(Techniques.SlideOutUp).duration(400)
			.withListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator arg0) {

				}

				@Override
				public void onAnimationRepeat(Animator arg0) {

				}

				@Override
				public void onAnimationEnd(Animator arg0) {

					int status = 0;
					// Status is a bit set: the sticker and sending flags are OR-ed together.
					status |= Status.STICKER.flag;
					status |= Status.SENDING.flag;

					messageFragment.getMessagesAdapter().sendUserMessage(content, 2, true, status);
					// Strips the "_sticker_" marker for analytics, so "_sticker_cat" is logged as
					// "cat".
					String name = (""+content).replace("_sticker_", "");

					MixpanelEllaria.with(getActivity()).sentPrivateVeem(false, "sticker", name);

					isBusy = false;

					messageFragment.hideAutoReplyFragment();
				}

				@Override
				public void onAnimationCancel(Animator arg0) {

				}
			})
			.playOn(view);
		}
	}
	
	public void onAnswersLoaded(ArrayList<String> answers)
	{
		
		// With null answers no listeners are attached, so the images stay unresponsive.
		if (answers != null) {

			autoReplyImages[0].setOnClickListener(this);
			autoReplyImages[1].setOnClickListener(this);
			autoReplyImages[2].setOnClickListener(this);

			autoReplyImages[0].setOnLongClickListener(this);
			autoReplyImages[1].setOnLongClickListener(this);
			autoReplyImages[2].setOnLongClickListener(this);

			switch (answers.size()) {
			case 0:

				autoReplyImages[0].setTag("invisible");
				autoReplyImages[1].setTag("invisible");
				autoReplyImages[2].setTag("invisible");

				break;

			case 1:

				autoReplyImages[0].setTag(answers.get(0));
				autoReplyImages[1].setTag("invisible");
				autoReplyImages[2].setTag("invisible");

				break;

			case 2:

				autoReplyImages[0].setTag(answers.get(0));
				autoReplyImages[1].setTag(answers.get(1));
				autoReplyImages[2].setTag("invisible");

				break;

			case 3:

				autoReplyImages[0].setTag(answers.get(0));
				autoReplyImages[1].setTag(answers.get(1));
				autoReplyImages[2].setTag(answers.get(2));

				break;

			// More than three answers leaves every slot empty instead of showing the first three.
			default:
				autoReplyImages[0].setTag("invisible");
				autoReplyImages[1].setTag("invisible");
				autoReplyImages[2].setTag("invisible");
				break;

			}

			// Empty slots also go through setImageUri, with the name "invisible".
			setImageUri(autoReplyImages[0],autoReplyImages[0].getTag().toString());
			setImageUri(autoReplyImages[1],autoReplyImages[1].getTag().toString());
			setImageUri(autoReplyImages[2],autoReplyImages[2].getTag().toString());
			
		}

	}
	
	
	/**
	 * Looks for a local image in order: name.png in the image storage directory, then
	 * name_small.png in the stickers cache directory. Only if neither exists does it build a
	 * server URL that asks for a PNG at resolution 140 and quality 90.
	 */
	public void setImageUri(SimpleDraweeView draweeView, String name) {
			try {
				
				File mediaFile = new File(Utils.getImageStorgeDir(getActivity()).getPath() + File.separator + name + ".png");
				
				if (!mediaFile.exists()){
					mediaFile = new File(Utils.getStickersCacheDir(getActivity()).getPath() + File.separator + name + "_small.png");
				}
				

				Uri uri;
				if (mediaFile.exists()) {
					/* if file is local */
					uri = Uri.fromFile(mediaFile);
				}
				else {
					String url = serverUrl
							+ photoCMD + name + "&uid="
							+ UserInstance.getInstance().getmUserId() + "&png=1&res=140&q=90";
					uri = Uri.parse(url);
				}
				
				ImageRequest request = ImageRequestBuilder
			             .newBuilderWithSource(uri)
			             .setResizeOptions(new ResizeOptions((int) (mScreenWidth/0.33),(int) (mScreenWidth/0.33)))
			             .build();
				
			    PipelineDraweeController controller = (PipelineDraweeController) 
			            Fresco.newDraweeControllerBuilder()
			                    .setImageRequest(request)
			                    .setOldController(draweeView.getController())			                                                                                
			                    .build();
			    draweeView.setController(controller);
				
						
			}catch (NullPointerException e){
				
			}
		}

	@Override
	public boolean onLongClick(View v) {

		if (v != null) {

			// The shake plays on any long-pressed view, including empty slots.
			YoYo.with(Techniques.Tada).duration(400).playOn(v);

			switch (v.getId()) {
			case R.id.auto_reply_1:
				if (autoReplyImages[0] != null && autoReplyImages[0].getTag() != null
						&& !autoReplyImages[0].getTag().toString().equals("invisible")) {

					String answer = autoReplyImages[0].getTag().toString();

					playAudio(answer);

					// True consumes the long press. For an empty slot the method returns false, so
					// the following click reaches onClick, which ignores it.
					return true;

				}
				break;
			case R.id.auto_reply_2:
				if (autoReplyImages[1] != null && autoReplyImages[1].getTag() != null
						&& !autoReplyImages[1].getTag().toString().equals("invisible")) {

					String answer = autoReplyImages[1].getTag().toString();

					playAudio(answer);

					return true;

				}
				break;
			case R.id.auto_reply_3:
				if (autoReplyImages[2] != null && autoReplyImages[2].getTag() != null
						&& !autoReplyImages[2].getTag().toString().equals("invisible")) {

					String answer = autoReplyImages[2].getTag().toString();

					playAudio(answer);

					return true;
				}
				break;
			}
		}

		return false;
	}

	public void playAudio(String veemID) {
		// Reset returns the shared player to its idle state so a new data source can be set
		// whatever it was doing before.
		mmp.reset();

		String url = serverUrl + audioCMD + veemID + "&uid="
				+ UserInstance.getInstance().getmUserId();

		try {
			String dest = new String(Utils.getAudioStorgeDir(getActivity()) + File.separator + veemID + ".mp3");

			// A downloaded mp3 is preferred over streaming from the server URL.
			if (new File(dest).exists()) {
				mmp.setDataSource(dest);
			} else {
				mmp.setDataSource(url);
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			/* prepare to play audio */
			mmp.prepareAsync();

			/* download audio to cache */
			new AsyncDownloadAudio(getActivity(), veemID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Stop and reset leave the shared player idle and ready for the next playAudio call.
		mp.stop();
		mp.reset();
	}

}
