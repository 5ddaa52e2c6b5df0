/*
 * Builds a full-screen popup drawn over other apps that shows an incoming message, its sender and
 * up to three tappable response images, plays the message audio and lets the user reply, open a
 * link or dismiss. The owning ServiceFloatingTap supplies the content, URL and sender, and is
 * stopped when a choice finishes the popup. The constructor inflates the views and sizes them from
 * the screen width. A caller then fills them with setAutoAnswers or setJsonMessage and shows them
 * with addViewToWindow. In setAutoAnswers each response image carries its answer name as a view
 * tag, with "invisible" marking an empty slot, and the click and long-click handlers read these
 * tags. Audio and images are first looked up on local storage, and otherwise loaded from the
 * server URL built from the content name and the current user id.
 */
package in.ellaria.floating.service;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.nineoldandroids.animation.Animator;

import in.ellaria.ApplicationProperties;
import in.ellaria.GcmIntentService;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.database.DB_UpdateStatusRead;
import in.ellaria.model.AutoReply;
import in.ellaria.model.JsonMessage;
import in.ellaria.network.asyncTaskRequests.AsyncDownloadAudio;
import in.ellaria.network.asyncTaskRequests.AsyncTrackUrlScript;
import in.ellaria.stickers.StickersResponse;
import in.ellaria.utils.MixpanelEllaria;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One instance is the click and long-click listener for its own views and the prepared/completion
 * listener for the shared player, so each callback either dispatches on the view id or acts on
 * that single player.
 */
public class FloatingRespond implements View.OnClickListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, View.OnLongClickListener {

    /**
     * Found once in initViews. In the setAutoAnswers path the three response images keep their
     * answer name (or "invisible") in the view tag, and onClick and onLongClick read it back.
     */
    private SimpleDraweeView responseImage1, responseImage2,
            responseImage3, previewImage, quitImage, userImage;

    private TextView responseTextView, userNameTv;

    /**
     * rootView is what is added to and removed from the window manager. The two shadow views start
     * invisible at alpha 0 and are faded in by showShadow.
     */
    private View rootView, shadow1, shadow2;
    private RelativeLayout rootLayout;
    private WindowManager windowManager;

    /**
     * Source of the content, URL, user name, user id and sender photo. Calling stopSelf on it is
     * how every finishing action ends the popup's work.
     */
    private ServiceFloatingTap serviceInstance;

    /**
     * Created on the constructing thread and handed to StickersResponse.getResponseOptions along
     * with the answer callback.
     */
    private Handler mHandler;
    /**
     * Shared player obtained from the application instance. Setting this object's prepared and
     * completion listeners on it replaces whatever listeners were set before.
     */
    private MediaPlayer mmp;

    /**
     * Pixel sizes passed in by the service. Every view dimension in initViews and setJsonMessage
     * is a fraction of the width.
     */
    private int mScreenWidth, mScreenHeight;

    /**
     * Local folders that setImageUri checks before it falls back to the server.
     */
    private File imageStorageDir, stickersCacheDir;

    /**
     * Base address for media. A photo URL is serverUrl + photoCMD + name + "&uid=" + user id, and
     * an audio URL uses audioCMD the same way, so for the name "hi" the photo request ends in
     * "photo.php?n=hi&uid=<id>".
     */
    private final String serverUrl = "https://api.stickerchat.example/deploy/2.7/cmd/";
    private final String photoCMD = "photo.php?n=";
    private final String audioCMD = "audio.php?f=";

    public FloatingRespond(WindowManager windowManager, ServiceFloatingTap serviceInstance,
                           int mScreenWidth, int mScreenHeight) {

        // Fields must be assigned before initViews runs, because it uses serviceInstance to reach
        // the inflater and mScreenWidth/mScreenHeight to size the views.
        this.windowManager = windowManager;
        this.serviceInstance = serviceInstance;
        this.mScreenWidth = mScreenWidth;
        this.mScreenHeight = mScreenHeight;
        mHandler = new Handler();
        initViews();

        // Listeners are attached once here. playAudio only changes the data source, and
        // onPrepared/onCompletion drive the rest of playback.
        mmp = EllariaApplication.getInstance().getMediaPlayer();
        mmp.setOnPreparedListener(this);
        mmp.setOnCompletionListener(this);
        mmp.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Resolved after the views exist. They are used only by setImageUri when response images
        // are filled.
        imageStorageDir = Utils.getImageStorgeDir(serviceInstance);
        stickersCacheDir = Utils.getStickersCacheDir(serviceInstance);

    }

    /**
     * Inflates the popup layout with no parent, keeps references to its parts, sizes everything
     * relative to the screen and wires the fixed click targets.
     */
    private void initViews() {

		/* Inflate the floating view */
        rootView = ((LayoutInflater) serviceInstance.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.service_respond_background, null);

        // Tapping the outer layout (outside the inner card) closes the popup through the
        // response_layout case in onClick.
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.response_layout);

        responseImage1 = (SimpleDraweeView) rootView.findViewById(R.id.response_image1);
        responseImage2 = (SimpleDraweeView) rootView.findViewById(R.id.response_image2);
        responseImage3 = (SimpleDraweeView) rootView.findViewById(R.id.response_image3);
        responseTextView = (TextView) rootView.findViewById(R.id.response_textView);
        quitImage = (SimpleDraweeView) rootView.findViewById(R.id.response_close);
        previewImage = (SimpleDraweeView) rootView.findViewById(R.id.response_preview);
        userImage = (SimpleDraweeView) rootView.findViewById(R.id.response_user);
        userNameTv = (TextView) rootView.findViewById(R.id.response_user_name);
        shadow1 = rootView.findViewById(R.id.response_effectView);
        shadow2 = rootView.findViewById(R.id.response_effectView2);

        // The shadows start hidden and transparent so showShadow can fade them in from zero
        // without a flash.
        shadow1.setAlpha(0);
        shadow1.setVisibility(View.INVISIBLE);
        shadow2.setAlpha(0);
        shadow2.setVisibility(View.INVISIBLE);

        TextView tv = (TextView) rootView.findViewById(R.id.response_tip);
        tv.setTypeface(ApplicationProperties.fontRobotoLight);

        /* Set the sizes of all the views in the popup */
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) responseImage1.getLayoutParams();
        // Each response image is a square a quarter of the screen width wide, e.g. 270 px on a
        // 1080 px screen.
        params.width = mScreenWidth / 4;
        params.height = mScreenWidth / 4;
        responseImage1.setLayoutParams(params);


        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) responseImage2.getLayoutParams();
        params1.width = mScreenWidth / 4;
        params1.height = mScreenWidth / 4;
        responseImage2.setLayoutParams(params1);

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) responseImage3.getLayoutParams();
        params2.width = mScreenWidth / 4;
        params2.height = mScreenWidth / 4;
        responseImage3.setLayoutParams(params2);

        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) quitImage.getLayoutParams();
        // The close button is 1/14 of the width, and its negative margins push it past the card's
        // corner. On 1080 px that gives 77 px with margins of -33 px bottom and -38 px right,
        // using integer division.
        params3.width = mScreenWidth / 14;
        params3.height = mScreenWidth / 14;
        params3.bottomMargin = -(mScreenWidth / 32);
        params3.rightMargin = -(mScreenWidth / 28);
        quitImage.setLayoutParams(params3);
        Uri imageUri = Uri.parse("res:///2130837981");
        quitImage.setImageURI(imageUri);

        RelativeLayout windowSize = (RelativeLayout) rootView.findViewById(R.id.response_layout_child);
        RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) windowSize.getLayoutParams();
        // The inner card is 90% of the width (972 px on 1080). It is brought to the front, and
        // then the close button is brought in front of it so the overhanging button stays
        // clickable.
        params4.width = (int) (mScreenWidth * 0.9);
        windowSize.setLayoutParams(params4);
        windowSize.bringToFront();
        quitImage.bringToFront();

        RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams) previewImage.getLayoutParams();
        // The preview is width / 1.8, e.g. 600 px on a 1080 px screen. setJsonMessage later widens
        // it to 90%.
        params5.width = (int) (mScreenWidth / 1.8);
        params5.height = (int) (mScreenWidth / 1.8);
        previewImage.setLayoutParams(params5);

        RelativeLayout.LayoutParams params6 = (RelativeLayout.LayoutParams) userImage.getLayoutParams();
        // The sender avatar is a sixth of the width and overlaps the card's lower-left corner
        // through negative margins. On 1080 px that is 180 px with a bottom margin of -36 and a
        // left margin of -43.
        params6.bottomMargin = -(mScreenWidth / 30);
        params6.leftMargin = (int) (-(mScreenWidth * 0.04));
        params6.width = mScreenWidth / 6;
        params6.height = mScreenWidth / 6;
        userImage.setLayoutParams(params6);

        /* Size the shadow to fill the space above the popup */
        RelativeLayout.LayoutParams params7 = (RelativeLayout.LayoutParams) shadow1.getLayoutParams();
        // Half of the height left after removing 80% of the width. On a 1080x1920 screen this is
        // (1920 - 864) / 2 = 528 px.
        params7.height = (mScreenHeight - (int) (mScreenWidth * 0.8)) / 2;
        shadow1.setLayoutParams(params7);


        // Brought to the front last so the overlapping avatar draws above the card and catches
        // taps.
        userImage.bringToFront();

        // Only the fixed targets are wired here. The three response images get their listeners
        // later, in setAutoAnswers or setJsonMessage, once their content is known.
        quitImage.setOnClickListener(this);
        previewImage.setOnClickListener(this);
        rootLayout.setOnClickListener(this);
        userImage.setOnClickListener(this);


    }

    /**
     * Shows the response popup over other apps and plays the received audio
     * unless the device is muted.
     */
    public void addViewToWindow() {
		/* Set window manager LayoutParams */
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // TYPE_PHONE lets the window sit above other apps, and FLAG_NOT_FOCUSABLE keeps key input
        // going to the app underneath while touches on the popup still arrive.
        layoutParams.windowAnimations = R.style.PopDownMenuRight;

        // Started before addView. Its 400 ms start delay means the fade runs once the view is
        // already in the window.
        showShadow();

        try {
            // If addView throws IllegalStateException, the analytics call and the audio are
            // skipped. The notification is still cancelled below.
            windowManager.addView(rootView, layoutParams);

            MixpanelEllaria.with(serviceInstance).appStart();

            // Audio plays automatically only when the device is not muted. The preview image's
            // click plays it again on demand.
            if (!Utils.isDeviceOnMute(serviceInstance))
                playAudio(serviceInstance.getContent());

        } catch (IllegalStateException e) {
        }

		/* cancel the existing notification */
        GcmIntentService.cancelNotification(serviceInstance, GcmIntentService.MESSAGES_NOTIFICATION_ID);
    }

    /**
     * Detaches the popup while leaving the object reusable. The shadows go back to invisible at
     * alpha 0 so the next addViewToWindow fades them in again.
     */
    public void removeViewFromWindow() {
        try {

            shadow1.setAlpha(0);
            shadow1.setVisibility(View.INVISIBLE);
            shadow2.setAlpha(0);
            shadow2.setVisibility(View.INVISIBLE);
            // removeView throws IllegalArgumentException when the view is not attached. That
            // exception is ignored, so a second call does nothing.
            windowManager.removeView(rootView);

        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public void onClick(final View v) {
        // Dispatches on the tapped view's id. After any branch, including an id with no case, the
        // badge is reset at the end.
        switch (v.getId()) {
            /*
             * Closes the popup window
             */
            case R.id.response_layout:
                // The background tap pulses, removes the popup and asks the service to show its
                // floating user view again. The service is not stopped here.
                YoYo.with(Techniques.Pulse)
                        .duration(400)
                        .playOn(v);
                removeViewFromWindow();
                serviceInstance.addFloatingUser();
                break;

            // The avatar opens the chat room through the service and leaves the popup in place.
            case R.id.response_user:
                YoYo.with(Techniques.Pulse)
                        .duration(400)
                        .playOn(v);
                serviceInstance.openChatRoom(v);
                break;

            // The close button removes the popup and stops the service.
            case R.id.response_close:
                YoYo.with(Techniques.Pulse)
                        .duration(400)
                        .playOn(v);
                removeViewFromWindow();
                serviceInstance.stopSelf();
                break;

            case R.id.response_preview:
                // The alpha is captured before the pulse and restored when the pulse ends, so a
                // dimmed preview (0.25 from setJsonMessage) keeps its dimming.
                final float alpha = previewImage.getAlpha();

                YoYo.with(Techniques.Pulse)
                        .duration(400)
                        .withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                previewImage.setAlpha(alpha);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        })
                        .playOn(v);

                // Each preview tap restarts the message audio from the beginning through
                // playAudio, even when the device is muted.
                playAudio(serviceInstance.getContent());
                break;

            case R.id.response_image1:

                // When the service holds a real URL (not null and not "empty"), any response image
                // opens that URL instead of sending a reply. The break inside this block leaves
                // the switch early.
                if (serviceInstance.getUrl() != null && !serviceInstance.getUrl().equals("empty")) {


                    final Intent i = new Intent(Intent.ACTION_VIEW);
                    String urlString = serviceInstance.getUrl();
                    if (!urlString.startsWith("https://") && !urlString.startsWith("http://"))
                        urlString = "http://" + urlString;
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                    // Service context rather than an Activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setData(Uri.parse(urlString));
                    serviceInstance.startActivity(i);
                    MixpanelEllaria.with(serviceInstance).trackDidClickUrlVeem(urlString, responseImage1.getTag().toString());
                    serviceInstance.stopSelf();
                    break;

                } else if (responseImage1 != null && responseImage1.getTag() != null
                        && !responseImage1.getTag().equals("invisible")) {
                    // The tag holds the answer name, which is sent as the reply. A slot tagged
                    // "invisible", or one with no tag, does nothing.
                    EllariaApplication.getInstance().sendUserMessage(responseImage1.getTag().toString(),
                            2, true, 0,
                            serviceInstance.getUserName(), serviceInstance.getUserID(), true);
                    // The conversation is marked read on a thread-pool background task keyed by
                    // the sender's user id.
                    new DB_UpdateStatusRead(serviceInstance).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(serviceInstance.getUserID()));

                    // Mixpanel
                    MixpanelEllaria.with(serviceInstance).sentPrivateMessageResponse();
                    MixpanelEllaria.with(serviceInstance).outerWindowReply();
                    // shift left and destroy

                    animateSend(v);
                }
                // animateSend stops the service when its animation ends, so the popup stays
                // visible until the send animation is done.
                break;

            case R.id.response_image3:
                // Same flow as the first slot: open the service URL if it exists, otherwise send
                // this slot's tag as the reply.
                if (serviceInstance.getUrl() != null && !serviceInstance.getUrl().equals("empty")) {
                    String urlString = serviceInstance.getUrl();
                    if (!urlString.startsWith("https://") && !urlString.startsWith("http://"))
                        urlString = "http://" + urlString;
                    final Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setData(Uri.parse(urlString));
                    serviceInstance.startActivity(i);


                    MixpanelEllaria.with(serviceInstance).trackDidClickUrlVeem(urlString, responseImage1.getTag().toString());
                    serviceInstance.stopSelf();
                    break;

                } else if (responseImage3 != null && responseImage3.getTag() != null
                        && !responseImage3.getTag().equals("invisible")) {
                    EllariaApplication.getInstance().sendUserMessage(responseImage3.getTag().toString(),
                            2, true, 0,
                            serviceInstance.getUserName(), serviceInstance.getUserID(), true);
                    new DB_UpdateStatusRead(serviceInstance).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(serviceInstance.getUserID()));

                    // Mixpanel
                    MixpanelEllaria.with(serviceInstance).sentPrivateMessageResponse();
                    MixpanelEllaria.with(serviceInstance).outerWindowReply();
                    animateSend(v);
                }
                break;

            case R.id.response_image2:

                // Same flow as the other two slots for the middle image.
                if (serviceInstance.getUrl() != null && !serviceInstance.getUrl().equals("empty")) {
                    String urlString = serviceInstance.getUrl();
                    if (!urlString.startsWith("https://") && !urlString.startsWith("http://"))
                        urlString = "http://" + urlString;
                    final Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setData(Uri.parse(urlString));
                    serviceInstance.startActivity(i);


                    MixpanelEllaria.with(serviceInstance).trackDidClickUrlVeem(urlString, responseImage1.getTag().toString());
                    serviceInstance.stopSelf();
                    break;

                } else if (responseImage2 != null && responseImage2.getTag() != null
                        && !responseImage2.getTag().equals("invisible")) {
                    EllariaApplication.getInstance().sendUserMessage(responseImage2.getTag().toString(),
                            2, true, 0,
                            serviceInstance.getUserName(), serviceInstance.getUserID(), true);
                    new DB_UpdateStatusRead(serviceInstance).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(serviceInstance.getUserID()));

                    // Mixpanel
                    MixpanelEllaria.with(serviceInstance).sentPrivateMessageResponse();
                    MixpanelEllaria.with(serviceInstance).outerWindowReply();
                    animateSend(v);
                }
                break;
        }

        // Reached after every handled click, including the ones that stop the service.
        GcmIntentService.setBadgeToZero(serviceInstance);
    }

    /**
     * Moves the chosen response towards the user image, fades it out
     * and stops the service when done.
     */
    private void animateSend(View view) {
        // Both views' screen positions are read into these arrays before the animation begins.
        int[] leftLoc = {0, 0};
        int[] rightTop = {0, 0};

        view.getLocationOnScreen(leftLoc);
        userImage.getLocationOnScreen(rightTop);

        // A hardware layer and drawing cache are turned on because the view is moved, scaled and
        // faded at the same time.
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        view.setDrawingCacheEnabled(true);

        // Despite its name, this animates the "y" property to minus a quarter of the screen width,
        // lifting the view above its parent's top, e.g. to -270 on a 1080 px screen.
        ObjectAnimator xAnim = ObjectAnimator.ofFloat(view, "y", -(mScreenWidth / 4));
        xAnim.setDuration(500);

        // Moves the view to its parent's left edge, toward the avatar in the lower-left corner.
        ObjectAnimator yAnim = ObjectAnimator.ofFloat(view, "x", 0);
        yAnim.setDuration(500);

        // The view shrinks to 30% over 400 ms, starting 100 ms in, so it ends together with the
        // 500 ms move.
        ObjectAnimator scaleDownViewX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.3f);
        scaleDownViewX.setDuration(400);
        scaleDownViewX.setStartDelay(100);

        ObjectAnimator scaleDownViewY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.3f);
        scaleDownViewY.setDuration(400);
        scaleDownViewY.setStartDelay(100);


        // Runs only after the move, because of the before() ordering below.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        fadeOut.setDuration(250);

        // Once the avatar has grown to 1.3x during the move, these two animators shrink it to
        // 0.5x.
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(userImage, "scaleX", 0.5f);
        scaleDownX.setDuration(250);

        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(userImage, "scaleY", 0.5f);
        scaleDownY.setDuration(250);


        ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(userImage, "scaleX", 1.3f);
        scaleUpX.setDuration(500);

        ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(userImage, "scaleY", 1.3f);
        scaleUpY.setDuration(500);


        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new DecelerateInterpolator());
        // The move, the view's shrink and the avatar's growth all start together. The fade and the
        // avatar's shrink start when xAnim ends at 500 ms, so the whole set lasts about 750 ms.
        // The decelerate interpolator is applied to every child animator.
        animatorSet.play(xAnim).with(yAnim).with(scaleUpY).with(scaleUpX)
                .with(scaleDownViewY).with(scaleDownViewX)
                .before(fadeOut).before(scaleDownY).before(scaleDownX);
        animatorSet.addListener(new android.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(android.animation.Animator animator) {

            }

            @Override
            public void onAnimationEnd(android.animation.Animator animator) {
                // Stopping the service is the last step of every reply sent through this
                // animation.
                serviceInstance.stopSelf();
            }

            @Override
            public void onAnimationCancel(android.animation.Animator animator) {

            }

            @Override
            public void onAnimationRepeat(android.animation.Animator animator) {

            }
        });
        animatorSet.start();
    }

    /**
     * Fades both shadows from 0 to 1 over 500 ms after a 400 ms delay, so they are fully visible
     * about 900 ms after the call.
     */
    private void showShadow() {
        ObjectAnimator fadeIn1 = ObjectAnimator.ofFloat(shadow1, "alpha", 0f, 1f);
        fadeIn1.setDuration(500);

        ObjectAnimator fadeIn2 = ObjectAnimator.ofFloat(shadow2, "alpha", 0f, 1f);
        fadeIn2.setDuration(500);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setStartDelay(400);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.play(fadeIn1).with(fadeIn2);
        animatorSet.addListener(new android.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(android.animation.Animator animator) {
                // Visibility is switched on at start rather than before, because the views are
                // INVISIBLE from initViews or removeViewFromWindow and alpha is still 0 at this
                // point.
                shadow1.setVisibility(View.VISIBLE);
                shadow2.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(android.animation.Animator animator) {

            }

            @Override
            public void onAnimationCancel(android.animation.Animator animator) {

            }

            @Override
            public void onAnimationRepeat(android.animation.Animator animator) {

            }
        });
        animatorSet.start();
    }

    @Override
    public boolean onLongClick(final View v) {
        boolean playing = false;
        if (v != null && v.getTag() != null && !v.getTag().equals("invisible")) {
            playing = true;
            YoYo.with(Techniques.Tada).playOn(v);
            playAudio(v.getTag().toString());
        }
        return playing;
    }

    /**
     * Fills the popup for a content name. The preview always comes from the server photo URL for
     * that name, while the three slots come either from sticker response options or from the fixed
     * team-invite layout.
     */
    public void setAutoAnswers(String content) {
        userNameTv.setText(serviceInstance.getUserName());

        Uri imageUri1 = Uri.parse(serverUrl + photoCMD + content + "&uid=" + UserInstance.getInstance().getmUserId());
        previewImage.setImageURI(imageUri1);

        Uri userImageUri = Uri.parse(serviceInstance.getSenderProfilePhoto());
        userImage.setImageURI(userImageUri);


        // The team-invite content gets its own fixed three choices. Any other content asks for
        // response options.
        if (!content.equals("_sticker_teammsg_invite")) {//differ handling for TEAM INVITE

            // "_veem" options are requested by default. Content that starts with "_sticker" asks
            // for options for that exact sticker name.
            String stickerOrVeem = "_veem"; //default value

            if (content.startsWith("_sticker")) stickerOrVeem = content;

            // Results arrive through the callback. A null answer list leaves the slots with no
            // listeners, so they cannot be tapped.
            StickersResponse.getInstance().getResponseOptions(stickerOrVeem, serviceInstance,
                    mHandler, new StickersResponse.Callback() {
                        @Override
                        public void onResult(ArrayList<String> answers) {

                            if (answers != null) {
                                responseImage1.setOnClickListener(FloatingRespond.this);
                                responseImage2.setOnClickListener(FloatingRespond.this);
                                responseImage3.setOnClickListener(FloatingRespond.this);

                                // One to three answers fill the slots from left to right, and
                                // unused slots are marked "invisible". For example, ["a","b"]
                                // gives tags a, b, invisible. An empty list or more than three
                                // answers marks all three slots "invisible".
                                switch (answers.size()) {
                                    case 0:
                                        responseImage1.setTag("invisible");
                                        responseImage2.setTag("invisible");
                                        responseImage3.setTag("invisible");
                                        break;
                                    case 1:
                                        responseImage1.setTag(answers.get(0));
                                        responseImage2.setTag("invisible");
                                        responseImage3.setTag("invisible");
                                        break;
                                    case 2:
                                        responseImage1.setTag(answers.get(0));
                                        responseImage2.setTag(answers.get(1));
                                        responseImage3.setTag("invisible");
                                        break;
                                    case 3:
                                        responseImage1.setTag(answers.get(0));
                                        responseImage2.setTag(answers.get(1));
                                        responseImage3.setTag(answers.get(2));
                                        break;
                                    default:
                                        responseImage1.setTag("invisible");
                                        responseImage2.setTag("invisible");
                                        responseImage3.setTag("invisible");
                                        break;
                                }

                                // setImageUri skips slots tagged "invisible", so those keep
                                // whatever image they had.
                                setImageUri(responseImage1, responseImage1.getTag().toString());
                                setImageUri(responseImage2, responseImage2.getTag().toString());
                                setImageUri(responseImage3, responseImage3.getTag().toString());

                                // Long clicks are enabled only after the tags are set, because
                                // onLongClick plays the tag's audio.
                                responseImage1.setOnLongClickListener(FloatingRespond.this);
                                responseImage2.setOnLongClickListener(FloatingRespond.this);
                                responseImage3.setOnLongClickListener(FloatingRespond.this);
                            }
                        }
                    }
            );

        } else {//special treatment for TEAM INVITE

            // Fixed tags for the invite choices. The dedicated click listeners below replace this
            // object as click listener, so onClick's slot cases are not used on this path.
            responseImage1.setTag("whatsapp");
            responseImage2.setTag("no");
            responseImage3.setTag("facebook");

            //set lateral images
            responseImage1.getHierarchy().setPlaceholderImage(R.drawable.whatsapp);
            Uri imageUri = Uri.parse(serverUrl + photoCMD + "_sticker_no" + "&uid=" + UserInstance.getInstance().getmUserId());
            responseImage2.setImageURI(imageUri);

            responseImage3.getHierarchy().setPlaceholderImage(R.drawable.facebook_2);

            //change wording of the tip
            TextView tvTip = (TextView) rootView.findViewById(R.id.response_tip);
            // The tip text is replaced with the invite wording only on this path.
            tvTip.setText("Invite via");

            //mixpanel
            MixpanelEllaria.with(serviceInstance).track("INVITE OUTER SHOWN");
            //mixpanel ends


            responseImage1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the WhatsApp invite flow with an empty message argument, tracks the
                    // event, then stops the service.
                    Utils.inviteFriendsWhatsApp(serviceInstance, "", "WhatsApp");

                    //mixpanel
                    MixpanelEllaria.with(serviceInstance).track("INVITE OUTER WHATSAPP");
                    //mixpanel ends

                    serviceInstance.stopSelf();
                }
            });

            // Declining only records the choice and stops the service.
            responseImage2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //mixpanel
                    MixpanelEllaria.with(serviceInstance).track("INVITE OUTER NO");
                    //mixpanel ends

                    serviceInstance.stopSelf();
                }
            });

            responseImage3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //mixpanel
                    MixpanelEllaria.with(serviceInstance).track("INVITE OUTER FB");
                    //mixpanel ends

                    Intent intent = new Intent(serviceInstance, EllariaActivity.class);
                    // Opens the main activity with the showInviteFb extra. NEW_TASK is needed
                    // because the start comes from a Service context.
                    intent.putExtra("showInviteFb", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceInstance.startActivity(intent);
                    serviceInstance.stopSelf();
                }
            });
        }
    }


    /**
     * Fills the popup for a structured message: a dimmed wide preview, shortened text, the sender
     * avatar and up to three auto-reply images, each running its reply's action. Tags and
     * long-click are not set on this path.
     */
    public void setJsonMessage(final JsonMessage message, boolean isBlogger,
                               final long serverMessageID) {
        userNameTv.setText(serviceInstance.getUserName());

		/* widen the preview to 90% of the screen */
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewImage.getLayoutParams();
        // The preview grows to 90% of the width, is cropped around its focus point and dimmed to
        // 25% alpha behind the text.
        params.width = (int) (mScreenWidth * 0.9);
        previewImage.setLayoutParams(params);
        previewImage.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP);
        previewImage.setAlpha(0.25f);

        // A message without a photo passes a null Uri to the preview.
        Uri imageUri = message.getPhoto() != null ? Uri.parse(message.getPhoto()) : null;
        previewImage.setImageURI(imageUri);
        if (message.getText() != null) {
            String s = message.getText();
            // Text over 130 characters is cut at 128, then back to the last space when one exists
            // past index 0, and "..." is added. For example, 200 characters whose last space in
            // the first 128 sits at index 120 become 120 characters plus "...". Text of exactly
            // 130 characters is kept whole.
            if (s.length() > 130) {
                s = s.substring(0, 128);
                int pos = s.lastIndexOf(" ");
                if (pos > 0)
                    s = s.substring(0, pos);
                s = s + "...";
            }

            responseTextView.setText(s);
            responseTextView.setVisibility(View.VISIBLE);
        }

        Uri userImageUri = Uri.parse(serviceInstance.getSenderProfilePhoto());
        userImage.setImageURI(userImageUri);

        // Blogger messages hide the tip line.
        if (isBlogger) {
            TextView tvTip = (TextView) rootView.findViewById(R.id.response_tip);
            tvTip.setVisibility(View.INVISIBLE);
        }


        // Auto replies fill the slots in order. A fourth or later reply is ignored, and slots with
        // no reply get no click listener here.
        if (message.getAutoReplies().size() > 0) {
            setImageUri(responseImage1, message.getAutoReplies().get(0).getName());
            responseImage1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs the reply's action first, then the send animation, which stops the
                    // service when it ends.
                    executeAction(message.getAutoReplies().get(0), serverMessageID);
                    animateSend(responseImage1);
                }
            });
        }

        if (message.getAutoReplies().size() > 1) {
            setImageUri(responseImage2, message.getAutoReplies().get(1).getName());

            responseImage2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeAction(message.getAutoReplies().get(1), serverMessageID);
                    animateSend(responseImage2);
                }
            });
        }
        if (message.getAutoReplies().size() > 2) {
            setImageUri(responseImage3, message.getAutoReplies().get(2).getName());


            responseImage3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeAction(message.getAutoReplies().get(2), serverMessageID);
                    animateSend(responseImage3);
                }
            });
        }

        // With exactly two replies, each image is pushed outward by 8% of the width (86 px on
        // 1080), spreading the pair apart.
        if (message.getAutoReplies().size() == 2) {
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) responseImage1.getLayoutParams();
            params1.rightMargin = (int) (mScreenWidth * .08);
            responseImage1.setLayoutParams(params1);

            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) responseImage2.getLayoutParams();
            params2.leftMargin = (int) (mScreenWidth * .08);
            responseImage2.setLayoutParams(params2);
        }

    }

    public void executeAction(final AutoReply autoReply, final long serverMessageId) {
        // Action 1 sends the reply name as a message. Action 2 opens the reply's URL and reports
        // the click with the server message id on a background task. Action 3 opens the dialer
        // with the URL field as the number. Any other code does nothing.
        switch (autoReply.getAction()) {
            case 1:
                EllariaApplication.getInstance().sendUserMessage(autoReply.getName(),
                        2, true, 0,
                        serviceInstance.getUserName(), serviceInstance.getUserID(), true);
                break;
            case 2:
                // A null URL skips both the browser and the click report.
                if (autoReply.getUrl() != null) {
                    final Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setData(Uri.parse(toWebUrl(autoReply.getUrl())));
                    serviceInstance.startActivity(i);

                    new AsyncTrackUrlScript().executeOnExecutor(in.ellaria.utils.AsyncTask.THREAD_POOL_EXECUTOR,
                            String.valueOf(serverMessageId), autoReply.getUrl());
                }
                break;
            case 3:
                // Tablets are skipped for the dial action. Phones get ACTION_DIAL, which fills the
                // number in without placing the call.
                if (!Utils.isTablet(serviceInstance)) {
                    final Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + autoReply.getUrl()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceInstance.startActivity(intent);
                }
                break;
        }
    }

    private static String toWebUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        if (scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")))
            return url;
        return "http://" + url;
    }

    /**
     * Plays the audio for the given content, from disk when it was already
     * downloaded, otherwise streamed from the server while it is downloaded.
     *
     * @param content
     */

    public void playAudio(String content) {
        // reset() returns the player to its idle state from any state, and setDataSource is only
        // accepted in that state. The pause first stops any current sound.
        if (mmp.isPlaying())
            mmp.pause();

        mmp.reset();

        try {
            final File audioPath = Utils.getAudioStorgeDir(serviceInstance);
            // The local file name is the content name plus ".mp3" in the audio storage folder,
            // e.g. "<audioDir>/hi.mp3".
            final String dest = audioPath + File.separator + content + ".mp3";

            File audioFile = new File(dest);
            // A local copy is played when it exists. Otherwise the server URL is streamed and a
            // background download for the same content starts at the same time.
            if (audioFile.exists()) {
                mmp.setDataSource(dest);
            } else {
                final String url = serverUrl + audioCMD + content + "&uid=" + UserInstance.getInstance().getmUserId();
                mmp.setDataSource(url);
                // Download the audio since its not present
                new AsyncDownloadAudio(serviceInstance, content).executeOnExecutor(
                        in.ellaria.utils.AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }

        } catch (IllegalArgumentException e1) {

            // Data-source errors are only printed. prepareAsync below is still attempted either
            // way.
            e1.printStackTrace();
        } catch (SecurityException e1) {

            e1.printStackTrace();
        } catch (IllegalStateException e1) {

            e1.printStackTrace();
        } catch (IOException e1) {

            e1.printStackTrace();
        }
        try {
            // Preparation runs asynchronously and onPrepared starts playback. If no data source
            // was set, the player is still idle and the IllegalStateException is caught here.
            mmp.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts playback as soon as the source is ready, whether it is a local file or a server
        // stream.
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // Stop and reset leave the player idle, ready for the next playAudio call.
        mp.stop();
        mp.reset();
    }

    /**
     * this helper method checks if the file exists on disk and sets the Uri
     * accordingly
     *
     * @param draweeView
     * @param name
     */
    public void setImageUri(SimpleDraweeView draweeView, String name) {

        try {
            // Looks for "<name>.png" in image storage, then "<name>_small.png" in the sticker
            // cache, and otherwise uses the server photo URL. For "hi" it checks images/hi.png,
            // then cache/hi_small.png, then photo.php?n=hi&uid=<id>.
            File f = new File(imageStorageDir.getPath() + File.separator + name + ".png");
            if (!f.exists())
                f = new File(stickersCacheDir.getPath() + File.separator + name + "_small.png");

            Uri imageUri;
            if (f.exists()) {
                imageUri = Uri.fromFile(f);
            } else {
                imageUri = Uri.parse(serverUrl + photoCMD + name + "&uid=" + UserInstance.getInstance().getmUserId());
            }

            // Slots tagged "invisible" get no image. A NullPointerException, such as a missing
            // storage directory, is caught and leaves the view unchanged.
            if (name != "invisible") draweeView.setImageURI(imageUri);
        } catch (NullPointerException ne) {
            //dismissed handling
        }
    }

}
