/*
 * Drives a RecyclerView feed for the signed-in user, turning each UserThread in userList into a
 * header, content, footer or tip row according to the view type stored on it. updateDataSource and
 * dismissAllMessages rebuild userList as a synthetic header, then the kept threads, then a
 * synthetic footer; the constructor seeds only the header. Content rows are bound per message
 * type: text with clickable links, an image with background audio download, JSON text, or a server
 * photo, with unknown or invisible types collapsed. Images load through Fresco, reusing each
 * view's previous controller, while audio downloads, server info lookups and database status
 * writes run as background tasks. Every list change ends in notifyDataSetChanged, so the whole
 * list is rebound.
 */
package in.ellaria.adapters;

import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.adapters.viewHolders.MyFeedViewHolder;
import in.ellaria.database.DB_DismissAllMessages;
import in.ellaria.database.DB_UpdateMessagesStatus;
import in.ellaria.database.MessageDatabaseIDStatus;
import in.ellaria.database.Status;
import in.ellaria.im.AsyncGetPublicMessagesInfo;
import in.ellaria.model.PrivateMessage;
import in.ellaria.model.UserThread;
import in.ellaria.network.asyncTaskRequests.AsyncDownloadAudio;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Serves as the feed adapter and as a long-click listener whose result depends only on isBusy;
 * each holder gets this adapter in its constructor.
 */
public class MyFeedFragmentAdapter extends RecyclerView.Adapter<MyFeedViewHolder> implements View.OnLongClickListener {

    /**
     * Row view types stored with setVIEW_TYPE and returned from getItemViewType; they share a
     * number space with nothing else, so CONTENT and TYPE_MESSAGE both being 1 does not link them.
     */
    public static final int CONTENT = 1;
    public static final int HEADER = 0;
    public static final int FOOTER = 2;
    public static final int TIP = 3;
    /**
     * Message type codes compared against getLastMessage().getType(); only these four codes (1 to
     * 4) are kept by updateDataSource, and TYPE_INVISIBLE or any other code is dropped or hidden.
     */
    public static final int TYPE_MESSAGE = 1;
    public static final int TYPE_VEEM = 2;
    public static final int TYPE_JSON = 3;
    public static final int TYPE_PHOTO = 4;
    public static final int TYPE_INVISIBLE = 100;
    /**
     * Public so other classes can read the host activity, the swipe tip setting and the busy flag
     * that onLongClick consults.
     */
    public EllariaActivity mActivity;
    public boolean swipeTipUsed;
    public boolean isBusy;
    /**
     * Remote image URLs are built as serverUrl + photoCMD + name + "&uid=" + user id, so a content
     * name "abc" and user 42 give serverUrl followed by "photo.php?n=abc&uid=42".
     */
    private final String serverUrl = "https://service.example/deploy/2.7/cmd/";
    private final String photoCMD = "photo.php?n=";
    private final String audioCMD = "audio.php?f=";
    /**
     * Every Fresco resize option is a fraction of this width; with 1080 the header avatar is 237
     * px and a message image 896 by 540 px.
     */
    private int mScreenWidth;
    private RecyclerView recyclerView;
    public ArrayList<UserThread> userList;
    /**
     * One parser shared by onBindViewHolder and getDate; getDate sets it to UTC, and that zone
     * then stays on the instance for every later parse in either method.
     */
    private SimpleDateFormat simpleDateFormat;
    /**
     * Either flag being true makes updateDataSource ask the server for public message info before
     * rebuilding the list.
     */
    private boolean firstLoad;
    private boolean forceRefreshMessagesInfo;

    /**
     * Position 0 must always hold the header, so it is added here and getItemCount is 1 before any
     * data arrives.
     */
    public MyFeedFragmentAdapter(EllariaActivity activity, int screenWidth, RecyclerView recyclerView) {
        mActivity = activity;
        mScreenWidth = screenWidth;
        userList = new ArrayList<UserThread>();
        this.recyclerView = recyclerView;
        isBusy = false;
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        UserThread header = new UserThread(0, "", 3);
        header.setVIEW_TYPE(HEADER);
        userList.add(header);
        // Defaults to false when the setting has never been written.
        swipeTipUsed = Utils.readBooleanFromSettings(mActivity, "swipeTipUsed", false);
        firstLoad = true;
        forceRefreshMessagesInfo = false;
    }

    @Override
    public int getItemCount() {
        // The count includes the synthetic header and, once added, the footer, so content rows are
        // at most count minus 2.
        return userList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the database id of the thread's last message, including for the header and
        // footer placeholders.
        return userList.get(position).getLastMessage().getDataBaseID();
    }

    @Override
    public int getItemViewType(int position) {
        // Whatever view type was last stored on the thread decides which layout and binding branch
        // the row gets.
        return userList.get(position).getVIEW_TYPE();
    }

    @Override
    public MyFeedViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        MyFeedViewHolder viewHolder;
        // Any view type other than HEADER, FOOTER or TIP, including CONTENT, gets the standard
        // feed item layout.
        switch (viewType) {
            case HEADER:
                View headerView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.my_feed_header, viewGroup, false);
                viewHolder = new MyFeedViewHolder(headerView, viewType, mScreenWidth, this);
                break;
            case FOOTER:
                View footerView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.my_feed_footer_item, viewGroup, false);
                viewHolder = new MyFeedViewHolder(footerView, viewType, mScreenWidth, this);
                break;
            case TIP:
                View tipView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.feed_swipe_tip_item, viewGroup, false);
                viewHolder = new MyFeedViewHolder(tipView, viewType, mScreenWidth, this);
                break;
            default:
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.my_feed_item, viewGroup, false);
                viewHolder = new MyFeedViewHolder(v, viewType, mScreenWidth, this);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MyFeedViewHolder myFeedViewHolder, final int i) {
        // Dispatches on the stored view type again, so a holder created for one type must only be
        // bound to a row of the same type.
        switch (userList.get(i).getVIEW_TYPE()) {
            case HEADER: // This cell will have just the user profile image and name
                myFeedViewHolder.userName.setText(UserInstance.getInstance().getPreferredName());
                // The header shows the current user's profile photo twice from one URL: a square
                // avatar at 22% of the width and a background at full width by half width, e.g.
                // 237 by 237 and 1080 by 540 for a 1080 px screen.
                Uri uriIcon = Uri.parse(ApplicationProperties.ProfilePhotoUrlHQ + UserInstance.getInstance().getmUserId());
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uriIcon)
                        .setResizeOptions(new ResizeOptions((int) (mScreenWidth * 0.22),
                                (int) (mScreenWidth * 0.22))).build();
                PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest)
                        .setOldController(myFeedViewHolder.userImage.getController()).build();
                myFeedViewHolder.userImage.setController(controller);
                // A focus point of (1,1) anchors cropping at the bottom-right corner of the image;
                // it takes effect only when the hierarchy crops with focus-crop scaling.
                myFeedViewHolder.userImageBg.getHierarchy().setActualImageFocusPoint(new PointF(1.0f, 1.0f));
                imageRequest = ImageRequestBuilder.newBuilderWithSource(uriIcon)
                        .setResizeOptions(new ResizeOptions(mScreenWidth,
                                (int) (mScreenWidth * 0.5))).build();
                PipelineDraweeController controllerBackground = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest)
                        .setOldController(myFeedViewHolder.userImageBg.getController()).build();
                myFeedViewHolder.userImageBg.setController(controllerBackground);

                break;
            case CONTENT:
                // Position 1 is the first content row directly under the header, so it drops the
                // separator line drawn above every later card.
                if (i == 1) {
                    myFeedViewHolder.topBorder.setVisibility(View.INVISIBLE);
                } else {
                    myFeedViewHolder.topBorder.setVisibility(View.VISIBLE);
                }
                UserThread user = userList.get(i);
                // Content rows show the current user's name and photo, not those of the thread's
                // other party, sized at 15% of the width.
                Uri uri = Uri.parse(ApplicationProperties.ProfilePhotoUrlHQ + UserInstance.getInstance().getmUserId());
                myFeedViewHolder.userName.setText(UserInstance.getInstance().getPreferredName());
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                        .setResizeOptions(new ResizeOptions((int) (mScreenWidth * 0.15),
                                (int) (mScreenWidth * 0.15))).build();
                PipelineDraweeController profileImageController = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setOldController(myFeedViewHolder.userImage.getController()).build();
                myFeedViewHolder.userImage.setController(profileImageController);
                // The holder receives the adapter position so its action buttons can act on the
                // matching userList entry.
                myFeedViewHolder.setupActionsButtons(i);
                myFeedViewHolder.privacyIcon.setVisibility(View.VISIBLE);
                myFeedViewHolder.date.setVisibility(View.VISIBLE);
                if (userList.get(i).getLastMessage().isPublic()) {
                    // message is public
                    myFeedViewHolder.privacyIcon.setImageURI(Uri.parse("res:///" + R.drawable.privacy_feed_action_button_selected));
                } else {
                    // message is private
                    myFeedViewHolder.privacyIcon.setImageURI(Uri.parse("res:///" + R.drawable.privacy_feed_action_button_selected));
                }
                Date ludate;
                CharSequence strtimeAgo = "";
                try {
                    // Rows dated today show only the time, others the full date; on a parse
                    // failure the date view keeps whatever text it had.
                    ludate = simpleDateFormat.parse(userList.get(i).getDate());
                    if (DateUtils.isToday(ludate.getTime())) {
                        strtimeAgo = getDate(i, false);
                    } else {
                        strtimeAgo = getDate(i, true);
                    }
                    myFeedViewHolder.date.setText(strtimeAgo);

                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
                // Plain text rows: only the message and the actions bar stay visible, and all
                // media views are hidden.
                if (userList.get(i).getLastMessage().getType() == TYPE_MESSAGE) {
                    myFeedViewHolder.message.setVisibility(View.VISIBLE);
                    myFeedViewHolder.veemImg.setVisibility(View.GONE);
                    myFeedViewHolder.veemPlayer.setVisibility(View.GONE);
                    myFeedViewHolder.sticker.setVisibility(View.GONE);
                    myFeedViewHolder.actionsParent.setVisibility(View.VISIBLE);
                    myFeedViewHolder.bottomSpacer.setVisibility(View.GONE);

                    // Routes any link spans in the text through MySpan so taps open in the
                    // activity instead of the default handler.
                    setTextViewHTML(myFeedViewHolder.message, userList.get(i).getLastMessage().getContent());
                    // The row at the very end of userList gets a bottom margin of 3% of the width,
                    // e.g. 32 px on a 1080 px screen.
                    if (userList.size() - 1 == i) {
                        // last item
                        RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) myFeedViewHolder.message.getLayoutParams();
                        relativeParams.bottomMargin = (int) (mScreenWidth * 0.03);
                        myFeedViewHolder.message.setLayoutParams(relativeParams);
                    }
                    if (userList.get(i).getUserId() == 300) {
                        myFeedViewHolder.actionButton.setVisibility(View.GONE);
                        myFeedViewHolder.actionButton.setTag("invisible");
                        setImageUri(myFeedViewHolder.actionButton, "invisible");
                    } else {
                        myFeedViewHolder.actionButton.setVisibility(View.GONE);
                        myFeedViewHolder.actionButton.setTag("invisible");
                        setImageUri(myFeedViewHolder.actionButton, "invisible");
                    }
                    // Text rows never show the three quick response buttons.
                    myFeedViewHolder.responseButtons[0].setVisibility(View.GONE);
                    myFeedViewHolder.responseButtons[1].setVisibility(View.GONE);
                    myFeedViewHolder.responseButtons[2].setVisibility(View.GONE);
                } else if (userList.get(i).getLastMessage().getType() == TYPE_VEEM) {
                    myFeedViewHolder.actionButton.setVisibility(View.GONE);
                    myFeedViewHolder.message.setVisibility(View.GONE);
                    myFeedViewHolder.bottomSpacer.setVisibility(View.VISIBLE);
                    // break leaves the whole switch, so a sticker row only gets the three
                    // visibility changes above and skips the invisible-type check below.
                    if (userList.get(i).getLastMessage().isSticker()) {
                        break;
                    }
                    myFeedViewHolder.responseButtons[0].setVisibility(View.GONE);
                    myFeedViewHolder.responseButtons[1].setVisibility(View.GONE);
                    myFeedViewHolder.responseButtons[2].setVisibility(View.GONE);
                    myFeedViewHolder.actionsParent.setVisibility(View.VISIBLE);
                    // A locally stored copy is looked up as <image dir>/<content>.jpg; the same
                    // content string names the audio and the server resource.
                    File mediaFile = new File(Utils.getImageStorgeDir(mActivity) + File.separator
                            + userList.get(i).getLastMessage().getContent() + ".jpg");
                    boolean isPng = false;
                    myFeedViewHolder.veemImg.setVisibility(View.VISIBLE);
                    myFeedViewHolder.veemPlayer.setVisibility(View.VISIBLE);
                    myFeedViewHolder.sticker.setVisibility(View.GONE);
                    myFeedViewHolder.veemPlayer.setImageURI(Uri.parse("res:///" + R.drawable.white_play_icon));
                    myFeedViewHolder.veemPlayer.bringToFront();
                    // With the image on disk it is shown from the file, and the audio is fetched
                    // in the background only if <audio dir>/<content>.mp3 is missing.
                    if (mediaFile.exists()) {
                        // local veem is available
                        Uri fileUri = Uri.fromFile(mediaFile);
                        if (isPng) {
                            myFeedViewHolder.sticker.setImageURI(fileUri);
                        } else {
                            myFeedViewHolder.veemImg.setImageURI(fileUri);
                        }
                        mediaFile = new File(Utils.getAudioStorgeDir(mActivity).getPath() + File.separator
                                + userList.get(i).getLastMessage().getContent() + ".mp3");
                        if (!mediaFile.exists()) {
                            new AsyncDownloadAudio(mActivity, userList.get(i).getLastMessage().getContent()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        // Without a local image, the image comes from the server and the audio
                        // download is started regardless of what is on disk.
                        String url = serverUrl + photoCMD + userList.get(i).getLastMessage().getContent() + "&uid="
                                + UserInstance.getInstance().getmUserId();
                        File smallMediaFile = new File(Utils.getStickersCacheDir(mActivity) + File.separator
                                + userList.get(i).getLastMessage().getContent() + "_small.png");
                        Uri highresImageUri = Uri.parse(url);
                        // Fresco shows the low-res request, here the cached "_small.png" file,
                        // until the high-res server image has loaded.
                        if (isPng && smallMediaFile.exists()) {
                            if (isPng) {
                                Uri lowResImageUri = Uri.fromFile(smallMediaFile);
                                GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(mActivity.getResources());
                                GenericDraweeHierarchy hierarchy = builder.setProgressBarImage(null)
                                        .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                                        .build();
                                PipelineDraweeController controllerSticker = (PipelineDraweeController)
                                        Fresco.newDraweeControllerBuilder().setLowResImageRequest(ImageRequest.fromUri(lowResImageUri))
                                                .setImageRequest(ImageRequest.fromUri(highresImageUri))
                                                .setOldController(myFeedViewHolder.sticker.getController()).build();
                                myFeedViewHolder.sticker.setHierarchy(hierarchy);
                                myFeedViewHolder.sticker.setController(controllerSticker);

                            } else {
                                Uri lowResImageUri = Uri.fromFile(smallMediaFile);
                                GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(mActivity.getResources());
                                GenericDraweeHierarchy hierarchy = builder.setProgressBarImage(null)
                                        .setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
                                        .build();
                                DraweeController controllerFile = Fresco.newDraweeControllerBuilder()
                                        .setLowResImageRequest(ImageRequest.fromUri(lowResImageUri))
                                        .setImageRequest(ImageRequest.fromUri(highresImageUri))
                                        .setOldController(myFeedViewHolder.veemImg.getController()).build();
                                myFeedViewHolder.veemImg.setHierarchy(hierarchy);
                                myFeedViewHolder.veemImg.setController(controllerFile);
                            }
                        } else if (isPng) {
                            myFeedViewHolder.sticker.setImageURI(highresImageUri);
                        } else {
                            // The server image is decoded at 83% by 50% of the screen width, e.g.
                            // 896 by 540 px for 1080.
                            imageRequest = ImageRequestBuilder.newBuilderWithSource(highresImageUri)
                                    .setResizeOptions(new ResizeOptions((int) (mScreenWidth * 0.83),
                                            (int) (mScreenWidth * 0.5))).build();
                            PipelineDraweeController messageImageController = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(imageRequest)
                                    .setOldController(myFeedViewHolder.veemImg.getController()).build();
                            myFeedViewHolder.veemImg.setController(messageImageController);
                        }
                        // and now let's download the audio
                        new AsyncDownloadAudio(mActivity, userList.get(i).getLastMessage().getContent()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else if (userList.get(i).getLastMessage().getType() == TYPE_JSON) {
                    // A null JSON payload leaves every view as the recycled holder had it, since
                    // neither branch below runs.
                    if (userList.get(i).getLastMessage().getJsonMessage() != null) {
                        // Non-empty text is laid out by the holder's setupIncomingText with the
                        // action button shown; null or empty text collapses the row by hiding
                        // every view including date and privacy icon.
                        if (userList.get(i).getLastMessage().getJsonMessage().getText() != null &&
                                !userList.get(i).getLastMessage().getJsonMessage().getText().equals("")) {
                            myFeedViewHolder.sticker.setVisibility(View.GONE);
                            myFeedViewHolder.veemImg.setVisibility(View.GONE);
                            myFeedViewHolder.veemPlayer.setVisibility(View.GONE);
                            myFeedViewHolder.actionButton.setVisibility(View.VISIBLE);
                            myFeedViewHolder.bottomSpacer.setVisibility(View.GONE);

                            myFeedViewHolder.responseButtons[0].setVisibility(View.GONE);
                            myFeedViewHolder.responseButtons[1].setVisibility(View.GONE);
                            myFeedViewHolder.responseButtons[2].setVisibility(View.GONE);
                            myFeedViewHolder.actionsParent.setVisibility(View.VISIBLE);
                            myFeedViewHolder.setupIncomingText(i);

                        } else {
                            // hiding item
                            myFeedViewHolder.message.setVisibility(View.GONE);
                            myFeedViewHolder.veemImg.setVisibility(View.GONE);
                            myFeedViewHolder.actionButton.setVisibility(View.GONE);
                            myFeedViewHolder.message.setVisibility(View.GONE);
                            myFeedViewHolder.date.setVisibility(View.GONE);
                            myFeedViewHolder.sticker.setVisibility(View.GONE);
                            myFeedViewHolder.veemPlayer.setVisibility(View.GONE);
                            myFeedViewHolder.bottomSpacer.setVisibility(View.GONE);
                            myFeedViewHolder.responseButtons[0].setVisibility(View.GONE);
                            myFeedViewHolder.responseButtons[1].setVisibility(View.GONE);
                            myFeedViewHolder.responseButtons[2].setVisibility(View.GONE);
                            myFeedViewHolder.privacyIcon.setVisibility(View.GONE);
                        }
                    }
                } else if (userList.get(i).getLastMessage().getType() == TYPE_PHOTO) {
                    // Photo rows always request the image from the server at 83% by 50% of the
                    // width, with the play icon hidden.
                    myFeedViewHolder.bottomSpacer.setVisibility(View.VISIBLE);
                    myFeedViewHolder.responseButtons[0].setVisibility(View.GONE);
                    myFeedViewHolder.responseButtons[1].setVisibility(View.GONE);
                    myFeedViewHolder.responseButtons[2].setVisibility(View.GONE);
                    myFeedViewHolder.actionsParent.setVisibility(View.VISIBLE);
                    myFeedViewHolder.actionButton.setVisibility(View.GONE);
                    myFeedViewHolder.message.setVisibility(View.GONE);
                    File mediaFile = new File(Utils.getImageStorgeDir(mActivity) + File.separator
                            + userList.get(i).getLastMessage().getContent() + ".jpg");
                    myFeedViewHolder.veemImg.setVisibility(View.VISIBLE);
                    myFeedViewHolder.veemPlayer.setVisibility(View.GONE);
                    myFeedViewHolder.sticker.setVisibility(View.GONE);
                    myFeedViewHolder.veemPlayer.setImageURI(Uri.parse("res:///" + R.drawable.white_play_icon));
                    myFeedViewHolder.veemPlayer.bringToFront();

                    String url = serverUrl + photoCMD + userList.get(i).getLastMessage().getContent() + "&uid="
                            + UserInstance.getInstance().getmUserId();
                    Uri highresImageUri = Uri.parse(url);

                    imageRequest = ImageRequestBuilder.newBuilderWithSource(highresImageUri)
                            .setResizeOptions(new ResizeOptions((int) (mScreenWidth * 0.83),
                                    (int) (mScreenWidth * 0.5))).build();
                    PipelineDraweeController messageImageController = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                            .setImageRequest(imageRequest)
                            .setOldController(myFeedViewHolder.veemImg.getController()).build();
                    myFeedViewHolder.veemImg.setController(messageImageController);
                    Utils.Log("TEST", "= " + highresImageUri.toString());
                }
                // Hide items that are invisible or of an unknown type
                if (userList.get(i).getLastMessage().getType() != TYPE_INVISIBLE
                        && (userList.get(i).getLastMessage().getType() == TYPE_VEEM
                        || userList.get(i).getLastMessage().getType() == TYPE_MESSAGE
                        || userList.get(i).getLastMessage().getType() == TYPE_JSON
                        || userList.get(i).getLastMessage().getType() == TYPE_PHOTO)) {
                    // Known message types are fully bound above, so only TYPE_INVISIBLE or
                    // unrecognised codes fall through to be hidden.
                    break;
                }
                // Hides every view in the card so the row takes no visible space; updateDataSource
                // already filters these types out, making this a second guard for lists filled
                // another way.
                myFeedViewHolder.message.setVisibility(View.GONE);
                myFeedViewHolder.veemImg.setVisibility(View.GONE);
                myFeedViewHolder.actionButton.setVisibility(View.GONE);
                myFeedViewHolder.message.setVisibility(View.GONE);
                myFeedViewHolder.date.setVisibility(View.GONE);
                myFeedViewHolder.sticker.setVisibility(View.GONE);
                myFeedViewHolder.veemPlayer.setVisibility(View.GONE);
                myFeedViewHolder.bottomSpacer.setVisibility(View.GONE);
                myFeedViewHolder.responseButtons[0].setVisibility(View.GONE);
                myFeedViewHolder.responseButtons[1].setVisibility(View.GONE);
                myFeedViewHolder.responseButtons[2].setVisibility(View.GONE);
                myFeedViewHolder.privacyIcon.setVisibility(View.GONE);
                break;
            case FOOTER:
                // With the header and footer already counted, a size under 3 means no content
                // rows, so the tip is shown only on an empty feed.
                if (userList.size() < 3) {
                    // only show in less than 3 cells
                    myFeedViewHolder.footerTip.setVisibility(View.VISIBLE);
                } else {
                    myFeedViewHolder.footerTip.setVisibility(View.GONE);
                }
                break;
            case TIP:
                // The tip layout needs no data, so nothing is bound.
                break;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long click; while isBusy is set the event is left
        // unconsumed.
        return !isBusy;
    }

    /**
     * Optionally asks the server for public message info, then replaces userList with header, kept
     * threads and footer, and refreshes the whole list.
     */
    public void updateDataSource(ArrayList<UserThread> usersList) {
        boolean canReload;
        canReload = true;
        if (firstLoad || forceRefreshMessagesInfo) {
            // get info from server
            ArrayList<PrivateMessage> privateMessages = new ArrayList<PrivateMessage>();
            for (UserThread userThread : usersList) {
                // A thread qualifies when its last message is public, is not a VEEM whose content
                // starts with "_sticker", has a generic message id above 0, and either a forced
                // refresh is on or the message reports it needs an update.
                if (userThread.getLastMessage().isPublic()
                        && (!(userThread.getLastMessage().getType() == TYPE_VEEM && userThread.getLastMessage().getContent().startsWith("_sticker")))) {
                    if (userThread.getLastMessage().getGenericMessageID() > 0) {
                        if (forceRefreshMessagesInfo || userThread.getLastMessage().shouldUpdateMessageInfo()){
                            privateMessages.add(userThread.getLastMessage());
                        }
                    }
                }
            }
            // The background request is started only when at least one message qualified.
            if (privateMessages.size() > 0) {
                new AsyncGetPublicMessagesInfo(privateMessages, mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        if (canReload) {
            // The list is rebuilt from scratch, so any removals made by dismissMessage or
            // removeUserFromList are replaced by the new input.
            userList.clear();
            UserThread header = new UserThread(0, "", 3);
            header.setVIEW_TYPE(HEADER);
            userList.add(header);
            for (UserThread user : usersList) {
                // Only the four known message types are kept, and each kept thread is marked
                // CONTENT, changing the view type on the caller's own objects.
                if (user.getLastMessage().getType() != TYPE_INVISIBLE) {
                    if (user.getLastMessage().getType() == TYPE_MESSAGE || user.getLastMessage().getType() == TYPE_VEEM
                            || user.getLastMessage().getType() == TYPE_JSON || user.getLastMessage().getType() == TYPE_PHOTO) {
                        user.setVIEW_TYPE(CONTENT);
                        userList.add(user);
                    }
                }
            }
            UserThread footer = new UserThread(0, "", 4);
            footer.setVIEW_TYPE(FOOTER);
            userList.add(footer);
            notifyDataSetChanged();
        }
    }

    /**
     * Takes effect on the next updateDataSource call; nothing is fetched here.
     */
    public void setForceRefreshMessagesInfo(boolean forceRefresh) {
        forceRefreshMessagesInfo = forceRefresh;
    }

    /**
     * Converts link spans in the view's text into MySpan spans over the same range; the original
     * URLSpan is not removed, so both cover the link.
     */
    public void setTextViewHTML(TextView textView, String html) {
        textView.setText(html);
        // LinkMovementMethod is what delivers taps to ClickableSpan instances; without it
        // MySpan.onClick would never run.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = textView.getText();
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);
        URLSpan[] urls = strBuilder.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan span : urls) {
            MySpan mySpan = new MySpan(span.getURL());
            // EXCLUSIVE_INCLUSIVE makes text inserted at the span's end join the span while text
            // inserted at its start does not.
            strBuilder.setSpan(mySpan, strBuilder.getSpanStart(span), strBuilder.getSpanEnd(span), strBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        textView.setText(strBuilder);
    }

    public void openUriAction(String uriAction, int position) {
        // Hands the link to the activity's openUrl, which decides how it is shown.
        mActivity.openUrl(uriAction);
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; no call is placed without the
     * user.
     */
    public void dialPhoneCall(String phoneNumber, int position) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }

    /**
     * Parses the thread date as UTC, then formats it in the device's default zone, so 09:05 UTC
     * shows as 11:05 on a UTC+2 device.
     */
    private CharSequence getDate(int position, boolean showFullDate) {
        CharSequence strtimeAgo = "";
        Date ludate;
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            ludate = simpleDateFormat.parse(userList.get(position).getDate());
            Date dateNow = new Date();
            long millisec = dateNow.getTime() - ludate.getTime();
            // less than one day old
            if (millisec < 86400000L && !showFullDate) {
                strtimeAgo = DateFormat.format("kk:mm", ludate);
            } else {
                strtimeAgo = DateFormat.format("dd/MM/yyyy", ludate);
            }
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        // An empty string comes back when the date cannot be parsed.
        return strtimeAgo;
    }

    /**
     * Sets images to Draweeview.
     */
    public void setImageUri(SimpleDraweeView drawee, String imageName) {
        // Looks for <name>.png in image storage, then <name>_small.png in the sticker cache, and
        // otherwise builds a server URL with png, res and q parameters; every source is resized to
        // 13% of the width, e.g. 140 px on a 1080 px screen.
        try {
            ImageRequest imageRequest;
            File mediaFile = new File(Utils.getImageStorgeDir(mActivity).getPath() + File.separator + imageName + ".png");
            if (!mediaFile.exists()) {
                // cached version
                mediaFile = new File(Utils.getStickersCacheDir(mActivity).getPath() + File.separator + imageName + "_small.png");
            }
            if (mediaFile.exists()) {
                // local image is available
                Uri imageUri = Uri.fromFile(mediaFile);
                imageRequest = ImageRequestBuilder.newBuilderWithSource(imageUri)
                        .setResizeOptions(new ResizeOptions((int) (mScreenWidth * 0.13),
                                (int) (mScreenWidth * 0.13))).build();
            } else {
                // download image from server
                Uri imageUri = Uri.parse(serverUrl + photoCMD + imageName + "&uid="
                        + UserInstance.getInstance().getmUserId() + "&png=1" + "&res=140&q=90");
                imageRequest = ImageRequestBuilder.newBuilderWithSource(imageUri)
                        .setResizeOptions(new ResizeOptions((int) (mScreenWidth * 0.13),
                                (int) (mScreenWidth * 0.13))).build();
            }
            // A NullPointerException anywhere above is swallowed by the catch below, leaving the
            // drawee with its previous controller.
            PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(drawee.getController()).build();
            if (imageName != "invisible") {
                drawee.setController(controller);
            } else {
                drawee.setController(controller);
            }
        } catch (NullPointerException e) {
            // source not found
        }
    }

    /**
     * Removes only the first entry whose user id matches and refreshes; with no match the list and
     * display are unchanged.
     */
    public void removeUserFromList(long userID) {
        for (int i = 0; i < userList.size(); i++) {
            if (userID == userList.get(i).getUserId()) {
                userList.remove(i);
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void dismissMessage(int index, boolean isScrolling) {
        // Index 0 is the header and the last index the footer, so neither can be dismissed; other
        // indexes must be in range.
        if (index == 0 || index == userList.size() - 1) {
            return;
        }
        int status = userList.get(index).getLastMessage().getStatus();
        // OR-ing keeps every status bit already set and adds the dismissed flag, so a message
        // already dismissed keeps the same value.
        status = status | Status.MESSAGE_DISMISSED.flag;
        // The database write runs in the background with a message carrying only the database id,
        // while the row is removed from the list at once without waiting for it.
        DB_UpdateMessagesStatus dbUpdateMessagesStatus = new DB_UpdateMessagesStatus(mActivity, status);
        dbUpdateMessagesStatus.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR,
                new PrivateMessage(userList.get(index).getLastMessage().getDataBaseID()));
        userList.remove(index);
        notifyDataSetChanged();
    }

    /**
     * Collects the database id and current status of every CONTENT row, hands them to one
     * background database task if there are any, then resets the list to header and footer whether
     * or not the task succeeds.
     */
    public void dismissAllMessages() {
        ArrayList<MessageDatabaseIDStatus> messagesDABIDStat = new ArrayList<MessageDatabaseIDStatus>();
        for (UserThread userThread : userList) {
            if (userThread.getVIEW_TYPE() == CONTENT) {
                messagesDABIDStat.add(new MessageDatabaseIDStatus(userThread.getLastMessage().getDataBaseID(), userThread.getLastMessage().getStatus()));
            }
        }
        if (messagesDABIDStat.size() > 0) {
            DB_DismissAllMessages dbDismissAllMessages = new DB_DismissAllMessages(mActivity, messagesDABIDStat);
            dbDismissAllMessages.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        }
        userList.clear();
        UserThread header = new UserThread(0, "", 3);
        header.setVIEW_TYPE(HEADER);
        userList.add(header);
        UserThread footer = new UserThread(0, "", 4);
        footer.setVIEW_TYPE(FOOTER);
        userList.add(footer);
        notifyDataSetChanged();
    }

    /**
     * Click handler for links in message text that finds the tapped row's adapter position before
     * opening the URL through the adapter.
     */
    private class MySpan extends ClickableSpan {
        private String mUrl;

        public MySpan(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            if (widget != null) {
                int position = -1;
                try {
                    // RecyclerView reads a child's layout params as its own type, so a
                    // ClassCastException is taken to mean the parent is not a direct row and the
                    // grandparent is tried instead.
                    position = recyclerView.getChildAdapterPosition((View) widget.getParent());
                } catch (ClassCastException e) {
                    try {
                        position = recyclerView.getChildAdapterPosition((View) widget.getParent().getParent());
                    } catch (ClassCastException e1) {
                        e.printStackTrace();
                    }
                }
                // -1 matches RecyclerView's no-position value, so links open only when a row was
                // found and the URL is present.
                if (position != -1) {
                    if (mUrl != null) {
                        openUriAction(mUrl, position);
                    }
                }
            }
        }
    }
}
