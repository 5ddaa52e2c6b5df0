/*
 * Shows a single post, looked up by the message id passed in the launching intent, with its
 * author, age, body or image, and like, reply, forward and follow actions. onCreate reads the
 * screen width, binds and sizes the views, reads the id, and then either requests the post or
 * finishes when no id was passed. The loaded post arrives through serverResult, which fills the
 * hidden post layout from the first list element and only then shows it. fillFields stores the
 * author's id and username for profile navigation, picks a layout by message type, and wires like,
 * reply, forward and follow listeners that all read and change the same PrivateMessage object.
 */
package in.ellaria.activitys.postActivity;

import android.content.DialogInterface;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.iwgang.simplifyspan.other.OnClickableSpanListener;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.VeemPreviewDialogBox;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.BaseActivity;
import in.ellaria.database.Status;
import in.ellaria.im.AsyncForwardMessage;
import in.ellaria.im.AsyncLike;
import in.ellaria.model.PrivateMessage;
import in.ellaria.network.asyncTaskRequests.AsyncDownloadAudio;
import in.ellaria.network.asyncTaskRequests.AsyncFollow;
import in.ellaria.network.asyncTaskRequests.AsyncTrackUrlScript;
import in.ellaria.network.volleyRequests.MessageRequests;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.FbEvents;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;
import in.ellaria.utils.hashtagsUtils.ClickableString;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class PostActivity extends BaseActivity implements View.OnClickListener, OnClickableSpanListener {
    /**
     * Type codes compared against PrivateMessage.getType() in setupPostBindByType and
     * openVeemPlayer.
     */
    private static final int TYPE_MESSAGE = 1;
    private static final int TYPE_VEEM = 2;
    private static final int TYPE_JSON = 3;
    private static final int TYPE_PHOTO = 4;
    private static final int TYPE_INVISIBLE = 100;

    public TextView tvMessage;


    /**
     * Base for image requests: photo and veem images are fetched from serverUrl + photoCMD +
     * message content + "&uid=" + a user id.
     */
    private final String serverUrl = "https://app.service.example/deploy/2.7/cmd/";
    private final String photoCMD = "photo.php?n=";
    public SimpleDraweeView actionLike;
    public TextView actionReply;
    public SimpleDraweeView actionForward;
    /**
     * -1 means no id was found in the intent extras; onCreate finishes the activity in that case
     * instead of requesting anything.
     */
    private long messageId = -1;
    public TextView date;
    public SimpleDraweeView sticker;
    public SimpleDraweeView veemPlayer;
    public LinearLayout actionsParent;
    public SimpleDraweeView actionFollow;
    public TextView userName;
    public TextView likesCounter;
    public SimpleDraweeView userImage;
    public RelativeLayout replyParent;
    public RelativeLayout likeParent;
    public RelativeLayout forwardParent;
    /**
     * Author id and username start as placeholders and are set in fillFields; the profile click
     * handler in onClick(View) reads them, and those listeners are only attached in fillFields.
     */
    private long userId = -1;
    private String userNameS = "";
    public SimpleDraweeView veemImg;
    private Toolbar toolbar;
    private RelativeLayout postParent;
    /**
     * Width in pixels, set in onCreate before setupViews, because every icon, avatar and image
     * size here is a fraction of it.
     */
    private int screenWidth;
    /**
     * One formatter is reused for every parse; getDateDifference sets its time zone to UTC on each
     * call, so server dates are read as UTC.
     */
    private SimpleDateFormat simpleDateFormat;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: screenWidth must be set before setupViews scales views by it, and
        // intentHandle must run before messageId is checked.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        setupToolbar();
        setupViews();
        intentHandle();

        // With no message id there is nothing to show, so the screen closes at once rather than
        // staying empty.
        if (messageId != -1) {
            getMessage(String.valueOf(messageId));
        } else {
            finish();
        }

    }

    private void getMessage(String messageId) {
        // When offline no request is made, and the post layout stays GONE because serverResult is
        // never reached.
        if (Utils.isOnline(this)) {
            // The first argument is always "1"; the id goes in as a string.
            MessageRequests request = new MessageRequests(this);
            request.getPostRequest(String.valueOf(1), messageId);
        }
    }

    private void intentHandle() {
        if (getIntent() != null) {
            // getExtras() returns null when no extras were passed, and the resulting
            // NullPointerException is caught, leaving messageId at -1 so onCreate finishes.
            try {
                messageId = getIntent().getExtras().getLong("messageId", -1);
                Utils.Log("getPostRequest", "" + messageId);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            finish();
        }

    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() can be null; the catch lets setup continue to the inset and
        // navigation lines below.
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Zero insets let the toolbar content start at the screen edge; the navigation button acts
        // as back.
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void setupViews() {
        userName = findViewById(R.id.im_username);
        tvMessage = findViewById(R.id.im_message);
        date = findViewById(R.id.im_date);
        userImage = findViewById(R.id.im_user_image);
        veemImg = findViewById(R.id.im_img);
        veemPlayer = findViewById(R.id.im_img_player);
        sticker = findViewById(R.id.im_sticker);
        actionsParent = findViewById(R.id.actions_parent);
        actionLike = findViewById(R.id.like);
        likesCounter = findViewById(R.id.likes_counter);
        actionForward = findViewById(R.id.forward);
        actionReply = findViewById(R.id.reply);
        actionReply.setTypeface(ApplicationProperties.fontRobotoMedium);
        actionFollow = findViewById(R.id.follow);
        actionFollow.setVisibility(View.GONE);
        likeParent = findViewById(R.id.like_parent);
        forwardParent = findViewById(R.id.forward_parent);
        replyParent = findViewById(R.id.reply_parent);

        // Action icons are 6% of screen width: on a 1080 px screen, 1080 * 0.06 = 64.8, truncated
        // to 64 px square.
        actionLike.getLayoutParams().height = (int) (screenWidth * 0.06);
        actionLike.getLayoutParams().width = (int) (screenWidth * 0.06);
        actionForward.getLayoutParams().height = (int) (screenWidth * 0.06);
        actionForward.getLayoutParams().width = (int) (screenWidth * 0.06);
        actionReply.getLayoutParams().height = (int) (screenWidth * 0.06);
        // The reply label is 4.5 icons wide to fit its text: (1080 * 0.06) * 4.5 = 291.6, so 291
        // px on a 1080 px screen.
        actionReply.getLayoutParams().width = (int) ((screenWidth * 0.06) * 4.5);

        // The post image is 70% of screen width tall (756 px at 1080 px) and is centred on its
        // middle point when cropped.
        veemImg.getLayoutParams().height = (int) (screenWidth * 0.7);
        veemImg.getHierarchy().setActualImageFocusPoint(new PointF(0.5f, 0.5f));

        postParent = findViewById(R.id.feed_item);
        // Hidden until serverResult has data, so an empty template is never shown while the
        // request is pending or after it fails.
        postParent.setVisibility(View.GONE);

        userName.setTypeface(ApplicationProperties.fontRobotoMedium);
        tvMessage.setTypeface(ApplicationProperties.fontRobotoLight);
        date.setTypeface(ApplicationProperties.fontRobotoLight);

    }


    private void fillFields(PrivateMessage message) {
        userName.setText(message.getName());
        date.setText(getDateDifference(message.getDate()));
        userNameS = message.getUserName();
        userId = message.getSourceUserId();

        userName.setOnClickListener(this);
        userImage.setOnClickListener(this);
        tvMessage.setOnClickListener(this);
        postParent.setOnClickListener(this);

        // getSourceUserId() returns a Long, unboxed here; replying is hidden for the user's own
        // posts.
        if (message.getSourceUserId().longValue() == UserInstance.getInstance().getmUserIdLong()) {
            actionReply.setVisibility(View.GONE);
        }
        if (Status.showFollow(message.getStatus())) {
            actionFollow.setVisibility(View.VISIBLE);
        }

        // The avatar is decoded at 20% of screen width on each side (216 x 216 px at 1080 px) to
        // limit memory.
        setUserImage(userImage, message.getPhotoLink(), (int) (screenWidth * 0.2), (int) (screenWidth * 0.2));

        setupPostBindByType(message);
        setupLikes(message);
        // The three setup calls share the same message object, so like counts changed in
        // setupLikes are seen by the other listeners.
        setupReplyForward(message);

    }

    public void serverResult(ArrayList<PrivateMessage> privateMessages) {
        // Only the first element is used; a null, empty or null-first list leaves the post hidden
        // and changes nothing.
        if (privateMessages != null && privateMessages.size() > 0 && privateMessages.get(0) != null) {
            Utils.Log("getPostRequest", "activity " + privateMessages.get(0).toString());
            fillFields(privateMessages.get(0));
            // Made visible only after fillFields has bound every field and listener.
            postParent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the image at link through Fresco, downsampled to w x h; passing the old controller
     * lets Fresco reuse it instead of building a new one.
     */
    private void setUserImage(SimpleDraweeView simpleDraweeView, String link, int w, int h) {
        Uri uri = Uri.parse(link);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(w, h))
                .build();
        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(simpleDraweeView.getController())
                .build();
        simpleDraweeView.setController(controller);
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" UTC string into a relative label. The checks run in order:
     * under 1 minute, under 60 minutes, under 24 hours, 24 to 47 hours, then whole days. Examples:
     * 90 minutes gives toMinutes 90, which fails the first two checks, and toHours 1, giving "1
     * hour ago"; 30 hours gives "yesterday"; 50 hours gives 50 / 24 = 2, so "2 days ago". A date
     * in the future gives a negative difference, which is below 1, so "Just now".
     */
    private CharSequence getDateDifference(String date) {
        String dateDifferent = "";
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date past;
        try {
            past = simpleDateFormat.parse(date);
            Date now = new Date();
            if (TimeUnit.MILLISECONDS.toMinutes(now.getTime() - past.getTime()) < 1) {
                dateDifferent = "Just now";
            } else if (TimeUnit.MILLISECONDS.toMinutes(now.getTime() - past.getTime()) < 60) {
                dateDifferent = TimeUnit.MILLISECONDS.toMinutes(now.getTime() - past.getTime()) == 1 ? TimeUnit.MILLISECONDS.toMinutes(now.getTime() - past.getTime()) + " minute ago" : TimeUnit.MILLISECONDS.toMinutes(now.getTime() - past.getTime()) + " minutes ago";
            } else if (TimeUnit.MILLISECONDS.toHours(now.getTime() - past.getTime()) < 24) {
                dateDifferent = TimeUnit.MILLISECONDS.toHours(now.getTime() - past.getTime()) == 1 ? TimeUnit.MILLISECONDS.toHours(now.getTime() - past.getTime()) + " hour ago" : TimeUnit.MILLISECONDS.toHours(now.getTime() - past.getTime()) + " hours ago";
            } else if (TimeUnit.MILLISECONDS.toHours(now.getTime() - past.getTime()) >= 24 && TimeUnit.MILLISECONDS.toHours(now.getTime() - past.getTime()) < 48) {
                dateDifferent = "yesterday";
            } else if (TimeUnit.MILLISECONDS.toHours(now.getTime() - past.getTime()) >= 48) {
                dateDifferent = (TimeUnit.MILLISECONDS.toHours(now.getTime() - past.getTime()) / 24) + " days ago";
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateDifferent;
    }

    private void setupPostBindByType(final PrivateMessage pm) {
        // "Post" stays as the title for JSON posts and for any type code not listed below.
        String title = "Post";
        switch (pm.getType()) {
            case TYPE_MESSAGE:
                setupMessageType(pm);
                // For text posts the whole message text becomes the toolbar title.
                title = pm.getContent();
                break;
            case TYPE_VEEM:
                setupVeemType(pm);
                title = pm.getUserName() + "'s photo";
                break;
            case TYPE_PHOTO:
                setupPhotoType(pm);
                title = pm.getUserName() + "'s photo";
                break;
            case TYPE_JSON:
                setupJsonType(pm);
                break;

        }
        toolbar.setTitle(title);
    }

    private void setupMessageType(PrivateMessage pm) {
        tvMessage.setVisibility(View.VISIBLE);
        veemImg.setVisibility(View.GONE);
        veemPlayer.setVisibility(View.GONE);
        sticker.setVisibility(View.GONE);

        tvMessage.setText(pm.getContent());
        // Makes tokens in the text clickable, with this activity as the span listener; span clicks
        // reach onClick(TextView, String).
        ClickableString.setClickableString(tvMessage, PostActivity.this, PostActivity.this);
    }

    /**
     * Shows a photo post: text and sticker hidden, image fetched from the server with the author's
     * id, and tapping it opens the preview dialog.
     */
    private void setupPhotoType(final PrivateMessage pm) {
        tvMessage.setVisibility(View.GONE);
        veemImg.setVisibility(View.VISIBLE);
        veemPlayer.setVisibility(View.GONE);
        sticker.setVisibility(View.GONE);

        // The player overlay gets an image and is brought to the front, but it is set GONE just
        // above, so it is not shown for photos.
        veemPlayer.setImageURI(Uri.parse("res:///2130837998"));
        veemPlayer.bringToFront();

        String url = serverUrl + photoCMD + pm.getContent() + "&uid=" + pm.getSourceUserId();
        Uri highResUri = Uri.parse(url);
        // Decoded at 83% by 50% of screen width: 896 x 540 px on a 1080 px screen.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(highResUri)
                .setResizeOptions(new ResizeOptions((int) (screenWidth * 0.83), (int) (screenWidth * 0.5)))
                .build();
        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(veemImg.getController())
                .build();

        veemImg.setController(controller);

        veemImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVeemPlayer(pm);
            }
        });

    }

    /**
     * Sticker veems change nothing here except hiding the text view. Other veems show the image
     * with the player overlay: a cached local .jpg named by the message content is used when
     * present, otherwise the image is requested from the server.
     */
    private void setupVeemType(final PrivateMessage pm) {
        tvMessage.setVisibility(View.GONE);
        if (!pm.isSticker()) {
            actionsParent.setVisibility(View.VISIBLE);

            // The cached image file name is the message content plus ".jpg", in the app's image
            // storage directory.
            File mediaFile = new File(Utils.getImageStorgeDir(this) + File.separator + pm.getContent() + ".jpg");
            boolean isPng = false;

            veemImg.setVisibility(View.VISIBLE);
            veemPlayer.setVisibility(View.VISIBLE);
            sticker.setVisibility(View.GONE);

            veemPlayer.setImageURI(Uri.parse("res:///2130837998"));
            veemPlayer.bringToFront();

            if (mediaFile.exists()) {
                Uri uri = Uri.fromFile(mediaFile);
                if (isPng) {
                    sticker.setImageURI(uri);
                } else {
                    veemImg.setImageURI(uri);
                }

                // The matching audio is "<content>.mp3" in the audio directory; it is downloaded
                // in the background only when that file is missing.
                File audioFile = new File(Utils.getAudioStorgeDir(this).getPath() + File.separator + pm.getContent() + ".mp3");

                if (!audioFile.exists()) {
                    new AsyncDownloadAudio(this, pm.getContent()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            } else {
                // The remote URL passes the signed-in user's id as uid, not the post author's id
                // as in setupPhotoType.
                String urll = serverUrl + photoCMD + pm.getContent() + "&uid=" + UserInstance.getInstance().getmUserId();
                File lowResSticker = new File(Utils.getStickersCacheDir(this) + File.separator + pm.getContent() + "_small.png");

                final Uri highResoUri = Uri.parse(urll);
                if (isPng && lowResSticker.exists()) {
                    if (isPng) {
                        final Uri lowResUri = Uri.fromFile(lowResSticker);
                        // FIT_CENTER scales the whole sticker to fit; the low-res request shows
                        // the small cached PNG until the full image arrives.
                        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                                .setProgressBarImage(null)
                                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                                .build();
                        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                                .setLowResImageRequest(ImageRequest.fromUri(lowResUri))
                                .setImageRequest(ImageRequest.fromUri(highResoUri))
                                .setOldController(sticker.getController())
                                .build();

                        sticker.setHierarchy(hierarchy);
                        sticker.setController(controller);

                    } else {
                        Uri lowResUri = Uri.fromFile(lowResSticker);
                        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                                .setProgressBarImage(null)
                                .setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
                                .build();

                        DraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setLowResImageRequest(ImageRequest.fromUri(lowResUri))
                                .setImageRequest(ImageRequest.fromUri(highResoUri))
                                .setOldController(veemImg.getController())
                                .build();
                        veemImg.setHierarchy(hierarchy);
                        veemImg.setController(controller);
                    }

                } else {
                    if (isPng) { // .png sticker
                        sticker.setImageURI(highResoUri);
                    } else {
                        // Same 83% x 50% downsampling as photo posts.
                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(highResoUri)
                                .setResizeOptions(new ResizeOptions((int) (screenWidth * 0.83), (int) (screenWidth * 0.5)))
                                .build();
                        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                                .setImageRequest(request)
                                .setOldController(veemImg.getController())
                                .build();
                        veemImg.setController(controller);
                    }
                }
                // With no cached image, the audio is always requested in the background, without
                // checking for an existing file.
                new AsyncDownloadAudio(this, pm.getContent()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private void setupJsonType(PrivateMessage message) {
    }

    private void setupLikes(final PrivateMessage message) {
        // Debug log of the like count, message id and liked flag.
        Utils.Log("likessss", message.getLikes() + " " + message.getGenericMessageID() + "isLiked " + String.valueOf(message.isLiked()));
        // A zero count shows an empty label instead of "0".
        if (message.getLikes() > 0) {
            likesCounter.setText("" + message.getLikes());
        } else {
            likesCounter.setText("");
        }
        if (message.isLiked()) {
            actionLike.setImageURI(Uri.parse("res:///2130837784"));
            likesCounter.setTextColor(ContextCompat.getColor(this, R.color.like_color));

        } else {
            actionLike.setImageURI(Uri.parse("res:///2130837783"));
            likesCounter.setTextColor(ContextCompat.getColor(this, R.color.gray_buttons));
        }

        // The same listener serves the icon and its parent row. Each tap flips the liked state
        // locally first (icon, count, colour), then sends the new state as "true" or "false" with
        // the message id in the background. Nothing happens while offline.
        View.OnClickListener likeClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isOnline(PostActivity.this)) {
                    if (message.isLiked()) {
                        int likes = message.getLikes();
                        // The count never goes below zero: unliking at 3 gives 2, but unliking at
                        // 0 stays 0.
                        if (likes > 0) {
                            likes--;
                        }
                        message.setLikes(likes);
                        message.setIsLiked(false);
                        actionLike.setImageURI(Uri.parse("res:///2130837783"));
                        // Unlike the initial bind, the label is set even when the count is 0, so
                        // it then shows "0".
                        likesCounter.setText("" + likes);
                        likesCounter.setTextColor(ContextCompat.getColor(PostActivity.this, R.color.gray_buttons));
                        new AsyncLike(message, PostActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(message.getGenericMessageID()), "false");
                    } else {
                        int likes = message.getLikes();
                        likes++;
                        message.setLikes(likes);
                        message.setIsLiked(true);
                        actionLike.setImageURI(Uri.parse("res:///2130837784"));
                        likesCounter.setText("" + likes);
                        likesCounter.setTextColor(ContextCompat.getColor(PostActivity.this, R.color.like_color));
                        new AsyncLike(message, PostActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(message.getGenericMessageID()), "true");
                    }
                }
            }
        };
        actionLike.setOnClickListener(likeClick);
        likeParent.setOnClickListener(likeClick);
    }

    private void setupReplyForward(final PrivateMessage message) {
        // One listener serves reply, forward and follow, choosing by the clicked view's id, so
        // each id below must match a view it is attached to further down.
        View.OnClickListener replyForwardListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.forward_parent:
                    case R.id.forward:
                        if (Utils.isOnline(PostActivity.this)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(PostActivity.this);
                            // The forward only happens when "share" is pressed; the message is
                            // marked as forwarded before the background forward starts, and a
                            // notice names the author.
                            builder.setPositiveButton("share", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    message.setDidIforwardThisMessage();
                                    new AsyncForwardMessage(message, PostActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    EllariaApplication.getInstance().notifyMessage(message.getUserName() + " message was shared");
                                }

                            });

                            // Inflated with a null parent because it is used only as the dialog's
                            // custom view.
                            View view = LayoutInflater.from(PostActivity.this).inflate(R.layout.formatted_alert_title, null);
                            TextView label = view.findViewById(R.id.message);
                            label.setTypeface(ApplicationProperties.fontRobotoLight);
                            builder.setView(view);

                            final AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                        break;
                    case R.id.follow:
                        Utils.Log("test", "clicked follow");
                        Long userID = message.getSourceUserId();

                        // Following yourself is skipped; otherwise the follow request is sent with
                        // "2" as its second argument and the button is hidden so it can't be
                        // pressed twice.
                        if (userID.longValue() != UserInstance.getInstance().getmUserIdLong()) {
                            new AsyncFollow(PostActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(userID), "2");
                            EllariaApplication.getInstance().notifyMessage("You are now following " + message.getUserName());
                            actionFollow.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.reply_parent:
                    case R.id.reply:
                        // Type 1 is TYPE_MESSAGE: text posts open the chat with the text quoted,
                        // other types open it without a quote; -1 is passed as the third id
                        // argument.
                        if (message.getType() == 1) {
                            ActionHelper.openPrivateChatWithQuote(PostActivity.this, message.getUserName(), message.getSourceUserId(), -1, message.getChatRoomType(), message.getContent());
                        } else {
                            ActionHelper.openPrivateChat(PostActivity.this, message.getUserName(), message.getSourceUserId(), -1, message.getChatRoomType());
                        }
                        // Logs an open-chat event with source "POST".
                        FbEvents.openChat("POST");
                        break;
                }
            }
        };
        // Both the icons and their parent rows get the listener, so taps on either area reach the
        // same cases.
        replyParent.setOnClickListener(replyForwardListener);
        forwardParent.setOnClickListener(replyForwardListener);

        actionReply.setOnClickListener(replyForwardListener);
        actionForward.setOnClickListener(replyForwardListener);
        actionFollow.setOnClickListener(replyForwardListener);
    }

    /**
     * Opens the preview dialog for the post. The bundle always carries the content as "veemID";
     * "type" is set only for codes 4 and 2; public posts also carry the author's name and id as
     * caster data.
     */
    private void openVeemPlayer(PrivateMessage pm) {
        try {
            VeemPreviewDialogBox veemPreviewDialogBox = new VeemPreviewDialogBox();

            Bundle bundle = new Bundle();
            bundle.putString("veemID", pm.getContent());
            if (pm.getType() == 4) {
                bundle.putInt("type", 4);
            } else if (pm.getType() == 2) {
                bundle.putInt("type", 2);
            }

            if (Status.isPublic(pm.getStatus())) {
                bundle.putBoolean("fromEllariaCast", true);
                bundle.putString("caster_name", pm.getUserName());
                bundle.putString("caster_id", String.valueOf(pm.getSourceUserId()));
            }

            veemPreviewDialogBox.setArguments(bundle);

            if (this != null) {
                veemPreviewDialogBox.show(getSupportFragmentManager(), "");
            }
        } catch (IllegalStateException | WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // All four views open the author's profile on the posts tab, using the id and username
        // stored in fillFields.
        switch (v.getId()) {
            case R.id.feed_item:
            case R.id.im_user_image:
            case R.id.im_username:
            case R.id.im_message:
                ActionHelper.openProfileWithPostsTab(this, userId, userNameS);
                break;
        }
    }

    @Override
    public void onClick(TextView textView, String clickText) {
        // Only span text that matches a web URL after trimming is acted on; other clicked text is
        // ignored.
        if (clickText != null && Patterns.WEB_URL.matcher(clickText.trim()).matches()) {
            openUriAction(clickText);
        }
    }

    /**
     * Records the click against this post's id in the background, then opens the link; the
     * untrimmed text is used for both.
     */
    public void openUriAction(String action) {
        new AsyncTrackUrlScript().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(messageId), action);
        openUrl(action);
    }
}
