/*
 * Shows the conversation with one user or thread as a RecyclerView list and drives loading,
 * sending, playback and taps for it. Rows come from database tasks that call back into
 * loadMessagesDone, which interleaves date header rows, replaces the whole list and picks a scroll
 * mode from the flags set by the load method that started it. Outgoing messages are written to the
 * database first; the callback then appends the row and starts a send task, and
 * messageSendResponse copies the sent status back. A shared MediaPlayer plays voice clips, and
 * clicks on images, cards and text spans come back to the two onClick handlers, which look up the
 * row position through the view hierarchy.
 */
package in.ellaria.activitys.privateMessage;

import android.support.v4.content.ContextCompat;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.other.OnClickableSpanListener;
import cn.iwgang.simplifyspan.unit.SpecialClickableUnit;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.VeemPreviewDialogBox;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.profile.NewProfileActivity;
import in.ellaria.database.DB_AddChatRooms;
import in.ellaria.database.DB_AddOutgoingMessageToDB;
import in.ellaria.database.DB_LoadIUserMessages;
import in.ellaria.database.DB_RemoveMessage;
import in.ellaria.database.DatabaseCallbacks;
import in.ellaria.database.Status;
import in.ellaria.im.AsyncGetPublicMessagesInfo;
import in.ellaria.im.AsyncSendMessage;
import in.ellaria.im.AsyncSendSticker;
import in.ellaria.model.JsonMessage;
import in.ellaria.model.PrivateMessage;
import in.ellaria.model.UserWithRoomType;
import in.ellaria.network.asyncTaskRequests.AsyncDownloadAudio;
import in.ellaria.network.asyncTaskRequests.AsyncFollow;
import in.ellaria.network.asyncTaskRequests.AsyncTrackUrlScript;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.MixpanelEllaria;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;
import in.ellaria.utils.hashtagsUtils.ClickableString;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as its own database callback, media player listener, view click listener and span click
 * listener, so every asynchronous result and tap is handled against the same messagesArrayList.
 */
public class PrivateMessageAdapter extends RecyclerView.Adapter<MessageViewHolder> implements DatabaseCallbacks,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, View.OnClickListener, OnClickableSpanListener {

    /**
     * View types, returned by getVIEW_TYPE and used to pick a layout. They are a separate scale
     * from the content types below, so TYPE_INCOMING_MESSAGE and TYPE_MESSAGE share the value 1
     * but are compared against different fields.
     */
    public static final int TYPE_OUTGOING_MESSAGE = 0;
    public static final int TYPE_INCOMING_MESSAGE = 1;

    public static final int TYPE_CHAT_CAMERA = 2;
    public static final int TYPE_DATE = 3;
    public static final int TYPE_INVISIBLE = 100;

    /**
     * Content types, compared against getType. loadMessagesDone keeps only rows with one of these
     * four values.
     */
    public static final int TYPE_MESSAGE = 1;
    public static final int TYPE_VEEM = 2;
    public static final int TYPE_JSON = 3;
    public static final int TYPE_PHOTO = 4;


    public Context mContext;
    public RecyclerView recyclerView;

    public PrivateMessageFragment privateMessageFragment;
    public PrivateMessageActivity activity;
    public ArrayList<PrivateMessage> messagesArrayList;


    /**
     * Number of raw rows in the last finished database load, before date headers are added or
     * unknown types are dropped.
     */
    public int messagesCounter;
    private long sourceUserId;
    private String userName;
    private int threadId;
    private int threadType;
    private SimpleDateFormat simpleDateFormat;

    /**
     * Set by loadMessagesHistory and read when its results arrive, choosing how loadMessagesDone
     * scrolls after swapping in the new list.
     */
    private boolean scrollToEnd;
    /**
     * Row limit sent to the database query. It starts at 15 and only grows, by the count passed to
     * each load, so each reload returns the whole window again.
     */
    private int messagesToLoad;
    /**
     * Set only by loadHistory and cleared by loadMessagesDone, which then keeps the view near the
     * rows the user was reading instead of jumping.
     */
    private boolean isLoadHistory;
    private MediaPlayer mmp;
    public File stickersStorageDir;
    public File imageStorageDir;
    public int mScreenWidth;
    /**
     * Together with firstLoad, decides whether loadMessagesDone collects public rows for a server
     * info refresh; both are reset after every load callback.
     */
    private boolean forceRefreshMessagesInfo;
    private boolean firstLoad;

    /**
     * Results of showDate, telling loadMessagesDone whether to insert a header row and whether it
     * shows only the time or the full date.
     */
    private static final int ShowTime = 1;
    private static final int DontShow = 0;
    private static final int ShowFullDate = 2;
    /**
     * Base address and command for streaming a voice clip in playAudio when no cached copy exists.
     */
    private final String serverUrl = "https://app.chatservice.example/deploy/2.7/cmd/";
    private final String photoCMD = "photo.php?n=";
    private final String audioCMD = "audio.php?f=";

    @SuppressLint("SimpleDateFormat")
    public PrivateMessageAdapter(PrivateMessageActivity act, PrivateMessageFragment privateMessageFragment,
                                 RecyclerView rcv, Context c, long sId, String userName, int threadID, int threadType) {
        mContext = c;
        messagesArrayList = new ArrayList<>();
        recyclerView = rcv;
        this.sourceUserId = sId;
        this.threadId = threadID;
        this.threadType = threadType;
        this.userName = userName;
        activity = act;
        this.privateMessageFragment = privateMessageFragment;
        // One formatter is shared by sending, header building and date parsing; its time zone is
        // set in sendUserMessage and getDate and then used by showDate.
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);


        messagesCounter = 0;

        messagesToLoad = 15;
        // The player comes from the application instance and gets this adapter as its prepared and
        // completion listener, so playback starts in onPrepared and resets in onCompletion.
        mmp = EllariaApplication.getInstance().getMediaPlayer();
        mmp.setOnPreparedListener(this);
        mmp.setOnCompletionListener(this);
        mmp.setAudioStreamType(AudioManager.STREAM_MUSIC);

        stickersStorageDir = Utils.getStickersCacheDir(mContext);
        imageStorageDir = Utils.getImageStorgeDir(mContext);
        // Screen width in pixels is kept because onCreateViewHolder sizes images, icons and
        // bubbles as fractions of it.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mScreenWidth = displayMetrics.widthPixels;
        forceRefreshMessagesInfo = false;
        firstLoad = true;


    }

    //get item size
    @Override
    public int getItemCount() {
        return messagesArrayList.size();
    }

    @Override
    public long getItemId(int position) {
        // Stable ids come from the database row id; messageSendResponse and deleteMessage also
        // match rows by it.
        return messagesArrayList.get(position).getDataBaseID();

    }

    // get item view type
    @Override
    public int getItemViewType(int position) {
        // The view type is stored on each row, so date header rows built in loadMessagesDone get
        // the date layout.
        return messagesArrayList.get(position).getVIEW_TYPE();
    }

    public int getMessagesToLoad() {
        return messagesToLoad;
    }

    public int getMessagesCounter() {
        return messagesCounter;
    }

    // initial views
    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        MessageViewHolder pvh;
        View v;

        // Any view type not matched here, including TYPE_INCOMING_MESSAGE and TYPE_INVISIBLE,
        // falls into default and gets the incoming layout.
        switch (viewType) {

            case TYPE_DATE:
                v = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.date, viewGroup, false);
                pvh = new MessageViewHolder(v, viewType, privateMessageFragment);

                LinearLayout.LayoutParams linearParams =
                        (LinearLayout.LayoutParams) pvh.date.getLayoutParams();

                // Margins scale with screen width: on a 1080 px wide screen, 1080 * 0.01 = 10.8 is
                // cut to 10 px above and below the date.
                linearParams.topMargin = (int) (mScreenWidth * 0.01);
                linearParams.bottomMargin = (int) (mScreenWidth * 0.01);
                pvh.date.setLayoutParams(linearParams);
                pvh.date.setTypeface(ApplicationProperties.fontRobotoLight);
                break;

            default:
                v = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.item_message_incoming, viewGroup, false);
                pvh = new MessageViewHolder(v, viewType, privateMessageFragment);
                // Sizes are screen fractions: at 1080 px the image is 648 x 540, a sticker 432 x
                // 432, the avatar 64 x 64 and a bubble at most 864 px wide.
                pvh.veemImg.getLayoutParams().height = (int) (mScreenWidth * 0.5);
                pvh.veemImg.getLayoutParams().width = (int) (mScreenWidth * 0.6);

                pvh.stickerImg.getLayoutParams().height = (int) (mScreenWidth * 0.4);
                pvh.stickerImg.getLayoutParams().width = (int) (mScreenWidth * 0.4);

                pvh.userImage.getLayoutParams().height = (int) (mScreenWidth * 0.06);
                pvh.userImage.getLayoutParams().width = (int) (mScreenWidth * 0.06);
                pvh.messageParent.setMaxWidth((int) (mScreenWidth * 0.8));
                pvh.message.setTypeface(ApplicationProperties.fontRobotoLight);

                break;

            // Same sizing as incoming rows, except the small square view holds the delivery status
            // icon instead of the sender picture.
            case TYPE_OUTGOING_MESSAGE:
                v = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.item_message_outgoing, viewGroup, false);
                pvh = new MessageViewHolder(v, viewType, privateMessageFragment);
                pvh.veemImg.getLayoutParams().height = (int) (mScreenWidth * 0.5);
                pvh.veemImg.getLayoutParams().width = (int) (mScreenWidth * 0.6);

                pvh.stickerImg.getLayoutParams().height = (int) (mScreenWidth * 0.4);
                pvh.stickerImg.getLayoutParams().width = (int) (mScreenWidth * 0.4);

                pvh.status.getLayoutParams().height = (int) (mScreenWidth * 0.06);
                pvh.status.getLayoutParams().width = (int) (mScreenWidth * 0.06);
                pvh.messageParent.setMaxWidth((int) (mScreenWidth * 0.8));
                pvh.message.setTypeface(ApplicationProperties.fontRobotoLight);
                break;

            // Camera rows get their own layout, and MessageCameraHolder sets them up once here;
            // the preview itself starts on each bind.
            case TYPE_CHAT_CAMERA:
                v = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.item_message_camera, viewGroup, false);
                pvh = new MessageViewHolder(v, viewType, privateMessageFragment);
                MessageCameraHolder.setupCamera(pvh, this);
                break;
        }

        return pvh;
    }

    // binds data to the views

    @Override
    public void onBindViewHolder(final MessageViewHolder pvh, final int position) {
        // Rows are bound by their stored view type; outgoing and incoming rows then switch again
        // on content type to choose which of text, image or sticker is visible.
        if(pvh != null) {
            switch (messagesArrayList.get(position).getVIEW_TYPE()) {
                case TYPE_OUTGOING_MESSAGE:
                    PrivateMessage message = messagesArrayList.get(position);
                    // Picks one of three status icons: one when the status counts as sent, one
                    // while it is still sending and one otherwise. The image and photo branch
                    // makes the same choice as text rows.
                    if (Status.isMessageSent(message.getStatus())) {
                        Uri status = Uri.parse("res:///2130837992");
                        pvh.status.setImageURI(status);
                        pvh.status.setVisibility(View.VISIBLE);
                    } else {
                        if (message.getType() == TYPE_VEEM ||
                                message.getType() == TYPE_PHOTO) {
                            if (Status.isOnSendingProcess(message.getStatus())) {
                                Uri status = Uri.parse("res:///2130837814");
                                pvh.status.setImageURI(status);
                                pvh.status.setVisibility(View.VISIBLE);

                            } else {
                                Uri status = Uri.parse("res:///2130837991");
                                pvh.status.setImageURI(status);
                                pvh.status.setVisibility(View.VISIBLE);

                            }
                        } else if (Status.isOnSendingProcess(message.getStatus())) {
                            Uri status = Uri.parse("res:///2130837814");
                            pvh.status.setImageURI(status);
                            pvh.status.setVisibility(View.VISIBLE);
                        } else {
                            Uri status = Uri.parse("res:///2130837991");
                            pvh.status.setImageURI(status);
                            pvh.status.setVisibility(View.VISIBLE);
                        }
                    }

                    //set message bubble image
                    if (message.isPublic() && !message.isSticker() && message.getGenericMessageID() > 0) {
                        // Public non-sticker rows with a generic message id above 0 always get the
                        // bubble; other rows get it for text, non-sticker clips and photos, while
                        // stickers get no background at all.
                        pvh.messageParent.setBackgroundResource(R.drawable.bg_chat_bublle_green);
                    } else {
                        if (message.getType() == TYPE_MESSAGE || (message.getType() == TYPE_VEEM && !message.isSticker() || message.getType() == TYPE_PHOTO)) {
                            pvh.messageParent.setBackgroundResource(R.drawable.bg_chat_bublle_green);
                        } else {
                            pvh.messageParent.setBackgroundResource(0);
                        }
                    }
                    switch (message.getType()) {
                        case TYPE_MESSAGE:
                            pvh.message.setVisibility(View.VISIBLE);
                            pvh.veemImg.setVisibility(View.GONE);
                            pvh.stickerImg.setVisibility(View.GONE);
                            setTextViewHTML(pvh.message, message.getContent(), position);
                            break;
                        case TYPE_VEEM:
                            pvh.message.setVisibility(View.GONE);

                            if (message.isSticker()) {
                                pvh.setSticker(position);
                                pvh.stickerImg.setOnClickListener(this);
                            } else {
                                pvh.setPhoto(position);
                                pvh.veemImg.setOnClickListener(this);
                            }
                            // Auto play happens at most once per row: the flag is cleared after
                            // playing, so rebinding while scrolling does not replay it. Otherwise
                            // the clip is only downloaded ahead so a later tap can play it from
                            // the cache.
                            if (message.isAutoPlayVeem()) {
                                if (privateMessageFragment.isAutoPlayEllaria()) {
                                    playAudio(position, null);
                                    message.setAutoPlayVeem(false);
                                } else {
                                    new AsyncDownloadAudio(mContext,
                                            message.getContent())
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            } else {
                                new AsyncDownloadAudio(mContext,
                                        message.getContent())
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                        case TYPE_PHOTO:
                            pvh.message.setVisibility(View.GONE);
                            pvh.setPhoto(position);
                            pvh.veemImg.setOnClickListener(this);
                            break;
                    }
                    // When the newest row is one of ours, the auto reply panel is hidden.
                    if (position == messagesArrayList.size() - 1) {
                        privateMessageFragment.hideAutoReplyFragment();

                    }

                    break;
                case TYPE_INCOMING_MESSAGE:
                    // Incoming rows use the white bubble under the same rule as outgoing ones.
                    PrivateMessage privateMessage = messagesArrayList.get(position);

                    //set message bubble image
                    if (privateMessage.isPublic() && !privateMessage.isSticker() && privateMessage.getGenericMessageID() > 0) {
                        pvh.messageParent.setBackgroundResource(R.drawable.bg_chat_bublle_white);
                    } else {
                        if (privateMessage.getType() == TYPE_MESSAGE || (privateMessage.getType() == TYPE_VEEM && !privateMessage.isSticker() || privateMessage.getType() == TYPE_PHOTO)) {
                            pvh.messageParent.setBackgroundResource(R.drawable.bg_chat_bublle_white);
                        } else {
                            pvh.messageParent.setBackgroundResource(0);
                        }
                    }

                    // Binding the newest row updates the screen title and thread type from it;
                    // chat room type 3 shows "Anonymous" instead of the sender name.
                    if (position == getItemCount() - 1) {
                        if (messagesArrayList.get(position).getChatRoomType() == 3) {
                            activity.setUserName("Anonymous");
                        } else {
                            activity.setUserName(messagesArrayList.get(position).getName());
                        }
                        if (privateMessageFragment != null) {
                            privateMessageFragment.setThreadType(messagesArrayList.get(position).getChatRoomType());
                        }
                    }
                    switch (privateMessage.getType()) {
                        case TYPE_MESSAGE:
                            pvh.stickerImg.setVisibility(View.GONE);
                            pvh.veemImg.setVisibility(View.GONE);
                            pvh.message.setVisibility(View.VISIBLE);

                            setTextViewHTML(pvh.message, messagesArrayList.get(position).getContent(), position);
                            break;
                        case TYPE_VEEM:
                            pvh.message.setVisibility(View.GONE);


                            if (privateMessage.isSticker()) {
                                pvh.setSticker(position);
                                pvh.stickerImg.setOnClickListener(this);
                            } else {
                                pvh.setPhoto(position);
                                pvh.veemImg.setOnClickListener(this);
                            }
                            if (privateMessage.isAutoPlayVeem()) {

                                if (privateMessageFragment.isAutoPlayEllaria()) {
                                    playAudio(position, null);
                                    privateMessage.setAutoPlayVeem(false);
                                } else {
                                    new AsyncDownloadAudio(mContext,
                                            messagesArrayList.get(position).getContent())
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            } else {
                                new AsyncDownloadAudio(mContext,
                                        messagesArrayList.get(position).getContent())
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                        case TYPE_JSON:

                            // Card rows without parsed content stop here and keep whatever
                            // visibility the recycled holder had.
                            if (messagesArrayList.get(position).getJsonMessage() == null) {
                                break;
                            }

                            JsonMessage jsonMessage = privateMessage.getJsonMessage();
                            // a tap on the card runs its first auto reply (onClick)
                            pvh.messageParent.setOnClickListener(this);

                            // A non-empty card text is shown as a white bubble through
                            // setupIncomingText; an empty text hides every content view, leaving
                            // only the clickable parent.
                            if (jsonMessage.getText() != null && !jsonMessage.getText().equals("")) {
                                pvh.veemImg.setVisibility(View.GONE);
                                pvh.stickerImg.setVisibility(View.GONE);
                                pvh.messageParent.setBackgroundResource(R.drawable.bg_chat_bublle_white);
                                setupIncomingText(pvh, position);
                            } else {
                                pvh.message.setVisibility(View.GONE);
                                pvh.stickerImg.setVisibility(View.GONE);
                                pvh.veemImg.setVisibility(View.GONE);
                            }

                            break;
                        case TYPE_PHOTO:
                            pvh.message.setVisibility(View.GONE);

                            pvh.setPhoto(position);
                            pvh.veemImg.setOnClickListener(this);
                            break;
                    }
                    // If the newest incoming row is a voice clip, its content id is passed on so
                    // the auto reply panel can offer answers to it.
                    if (position == messagesArrayList.size() - 1) {
                        if (privateMessage.getType() == TYPE_VEEM) {
                            privateMessageFragment.showAutoReplyFragment(privateMessage.getContent());
                        }
                    }
                    break;
                case TYPE_DATE:
                    // Header rows carry preformatted text from getDate, so binding only sets it.
                    pvh.date.setText(messagesArrayList.get(position).getDate());

                    break;
                case TYPE_INVISIBLE:
                    break;
                case TYPE_CHAT_CAMERA:
                    // The camera preview is started on every bind of the camera row.
                    MessageCameraHolder.startCameraPreview(pvh, this);
                    break;
            }
        }
    }

    public ArrayList<PrivateMessage> getImArrayList() {
        return messagesArrayList;
    }


    /**
     * The timestamp is written in GMT with the shared formatter, so getDate, which parses in UTC,
     * reads it back at the same instant.
     */
    public void sendUserMessage(String content, int type, boolean toServer, int status) {
        Calendar c = Calendar.getInstance();
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String asGmt = simpleDateFormat.format(c.getTime());

        // Whatever status the caller passes, the sending flag is added with a bitwise or, so the
        // row shows the sending icon until the send response replaces its status.
        status = status | Status.SENDING.flag;

        PrivateMessage privateMessage = new PrivateMessage(1L, Long.parseLong(UserInstance.getInstance().getmUserId()),
                sourceUserId, UserInstance.getInstance().getmUsername(), type, status, false, content, asGmt, -1);

        // Nothing is added to the list here; the row appears only after the database task finishes
        // and calls addMessageToDBDone.
        addMessageToTable(privateMessage, toServer);

    }


    public void addMessageToTable(PrivateMessage privateMessage, boolean toServer) {
       // Runs on the serial database executor, so inserts, deletions and chat room inserts queued
       // from this adapter run one after another.
       new DB_AddOutgoingMessageToDB(mContext, userName, this, toServer).executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR, privateMessage);
    }

    /**
     * Called by the insert task. Rows meant for the server are appended to the list at once and a
     * send task is started; rows that are only stored make the list reload with one extra row.
     */
    @Override
    public void addMessageToDBDone(boolean isDone, PrivateMessage messageRow, boolean sendToServer) {
        if (isDone) {
            if (sendToServer) {
                messagesArrayList.add(messageRow);
                notifyDataSetChanged();
                recyclerView.smoothScrollToPosition(messagesArrayList.size() - 1);

                // Text goes through AsyncSendMessage and stickers through AsyncSendSticker, both
                // on the serial executor so sends keep their order; non-sticker clips and photos
                // start no send task here.
                switch (messageRow.getType()) {

                    case TYPE_MESSAGE:
                        AsyncSendMessage asyncSendMessage = new AsyncSendMessage(this, mContext);
                        asyncSendMessage.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, messageRow);
                        break;
                    case TYPE_VEEM:
                        if (messageRow.isSticker()) {
                            AsyncSendSticker asyncSendVeem = new AsyncSendSticker(this, mContext);
                            asyncSendVeem.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, messageRow);
                        }
                        break;
                }
            } else {
                // A stored-only voice clip asks the reload to play the newest clip when the
                // fragment has auto play on.
                if (messageRow.getType() == TYPE_VEEM && privateMessageFragment.isAutoPlayEllaria()) {
                    loadMessagesHistory(1, true, true);
                } else {
                    loadMessagesHistory(1, true, false);
                }
            }
            // Runs after either path so the empty list placeholder matches the new content.
            privateMessageFragment.setupEmptyList();
        }
    }

    @Override
    public void newMessagesArrived(boolean finished, ArrayList<PrivateMessage> privateMessageArrayList) {

    }

    /**
     * Receives the rows from DB_LoadIUserMessages. A thread type of 0 or less becomes 1, and the
     * list is rebuilt only when finished is true.
     */
    @Override
    public void loadMessagesDone(boolean finished, ArrayList<PrivateMessage> messagesArray, int threadType) {
        if (threadType > 0) {
            this.threadType = threadType;
        } else {
            this.threadType = 1;
        }

        if (finished) {
            // Counts raw rows, before headers are added and unknown types dropped, so it can
            // differ from getItemCount.
            messagesCounter = messagesArray.size();
            ArrayList<PrivateMessage> newMessageList = new ArrayList<>();
            ArrayList<PrivateMessage> messagesToUpdate = new ArrayList<>();
            // Each pass may first add a header row, then the message itself; rows of other types
            // are dropped but still count when showDate compares neighbours.
            for (int x = 0; x < messagesArray.size(); x++) {
                // Example: messages at 10:00:00 and 10:02:00 today are 120 seconds apart, more
                // than the 60 second gap, so a time-only header is inserted before the second one.
                switch (showDate(x, messagesArray)) {
                    case ShowTime:
                        PrivateMessage date = new PrivateMessage(x);
                        date.setDate(getDate(messagesArray.get(x), false).toString());
                        date.setVIEW_TYPE(TYPE_DATE);
                        newMessageList.add(date);
                        break;
                    case ShowFullDate:
                        PrivateMessage dateFull = new PrivateMessage(x);
                        dateFull.setDate(getDate(messagesArray.get(x), true).toString());
                        dateFull.setVIEW_TYPE(TYPE_DATE);
                        newMessageList.add(dateFull);
                }
                if (messagesArray.get(x).getType() == TYPE_MESSAGE ||
                        messagesArray.get(x).getType() == TYPE_VEEM
                        || messagesArray.get(x).getType() == TYPE_PHOTO
                        || messagesArray.get(x).getType() == TYPE_JSON) {
                    newMessageList.add(messagesArray.get(x));
                }
                // Public-info refresh only runs on the first load, on a history load, or when
                // forced. It only covers public rows that are not sticker ellaria and have a generic
                // message id above 0, and unless forced, only those the row itself says need an
                // update.
                if (forceRefreshMessagesInfo || firstLoad || isLoadHistory) {

                    if (messagesArray.get(x).isPublic() && (!(messagesArray.get(x).getType() == TYPE_VEEM && messagesArray.get(x).isSticker())) && messagesArray.get(x).getGenericMessageID() > 0) {
                        if (forceRefreshMessagesInfo || messagesArray.get(x).shouldUpdateMessageInfo()) {
                            messagesToUpdate.add(messagesArray.get(x));
                        }
                    }
                }
            }
            // Collected rows are refreshed by one background task that gets the activity, not this
            // adapter.
            if (messagesToUpdate.size() > 0) {

                AsyncGetPublicMessagesInfo asyncGetPublicMessagesInfo = new AsyncGetPublicMessagesInfo(messagesToUpdate, activity);
                asyncGetPublicMessagesInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // After a send or new message, the list jumps straight to the last row.
            if (scrollToEnd) {
                messagesArrayList = newMessageList;
                notifyDataSetChanged();
                recyclerView.scrollToPosition(getItemCount() - 1);

            } else if (isLoadHistory) {
                // History mode shows the rows that were on screen before the older ones were
                // added. Example: with 30 rows before and 52 after, total is 30 and the view
                // scrolls to 52 - 29 = 23.
                isLoadHistory = false;
                int total = getItemCount();
                messagesArrayList = newMessageList;
                notifyDataSetChanged();
                if (messagesArrayList.size() > newMessageList.size() - total) {
                    recyclerView.scrollToPosition(newMessageList.size() - (total - 1));
                    scrollToEnd = false;
                }
            } else {
                // In any other reload the first fully visible row position is kept and restored
                // after the swap, so the view does not jump.
                int pos = -1;
                if (privateMessageFragment != null) {
                    pos = privateMessageFragment.mLayoutManager.findFirstCompletelyVisibleItemPosition();
                }

                messagesArrayList = newMessageList;
                notifyDataSetChanged();
                if (pos > -1) {
                    recyclerView.scrollToPosition(pos);
                }
                scrollToEnd = false;
            }
        }

        // Reset even when finished is false, so forced refreshes and the first load happen at most
        // once.
        forceRefreshMessagesInfo = false;
        firstLoad = false;
        privateMessageFragment.setupEmptyList();
    }

    /**
     * Matches the sent row by database id and copies only its status, which rebind turns into the
     * sent or failed icon; rows after the first match are not checked.
     */
    @Override
    public void messageSendResponse(boolean succeed, PrivateMessage messageRow) {


        for (int i = 0; i < messagesArrayList.size(); i++) {
            if (messagesArrayList.get(i).getDataBaseID() == messageRow.getDataBaseID()) {

                messagesArrayList.get(i).setStatus(messageRow.getStatus());
                notifyDataSetChanged();
                recyclerView.smoothScrollToPosition(getItemCount());

                break;
            }
        }

    }

    /**
     * Each call widens the query window by count and reruns the whole query; playLastVeem is
     * passed to the database task, which receives thread id, user id and the limit as strings.
     */
    public void loadMessagesHistory(int count, boolean scrollToEnd, boolean playLastVeem) {

        this.scrollToEnd = scrollToEnd;
        messagesToLoad += count;
        try {
            DB_LoadIUserMessages loadSqliteDB = new DB_LoadIUserMessages(mContext, playLastVeem, this, threadType);
            loadSqliteDB.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(sourceUserId), "" + messagesToLoad, String.valueOf(threadId));

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads 20 older rows, and the isLoadHistory flag makes loadMessagesDone keep the current rows
     * in view.
     */
    public void loadHistory() {
        isLoadHistory = true;

        loadMessagesHistory(20, false, false);

    }

    /**
     * Loads one more row and scrolls to the end, as when a new message arrives.
     */
    public void loadNewMessage(boolean playVeem) {

        loadMessagesHistory(1, true, playVeem);

    }

    private void startAnimation(View view) {

        YoYo.with(Techniques.Pulse).duration(400).playOn(view);
    }


    /**
     * Plays a voice clip from either the given row or the row at pos. The player is reset first so
     * it can take a new data source even while another clip is playing.
     */
    public void playAudio(int pos, PrivateMessage messagesRow) {

        mmp.reset();
        String veemId = "";
        if (messagesRow != null) {
            veemId = messagesRow.getContent();
        } else {
            veemId = messagesArrayList.get(pos).getContent();
        }
        // The stream address carries the clip id and the current user id; it is used only when no
        // cached file exists.
        String url = serverUrl + audioCMD + veemId + "&uid=" + UserInstance.getInstance().getmUserId();

        try {
            File audioPath = Utils.getAudioStorgeDir(mContext);

            // Cached clips are stored as the clip id plus ".mp3" in the audio storage folder.
            String dest = audioPath + File.separator + veemId + ".mp3";
            final File file = new File(dest);
            if (file.exists()) {
                mmp.setDataSource(dest);
            } else {
                mmp.setDataSource(url);
            }
        } catch (IllegalArgumentException | IOException | IllegalStateException | SecurityException e) {
            e.printStackTrace();
        }

        try {
            // Preparation is asynchronous and onPrepared starts playback; the download task runs
            // either way, so streamed clips are cached for next time.
            mmp.prepareAsync();
            new AsyncDownloadAudio(mContext,
                    veemId)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts playback as soon as prepareAsync finishes.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // Stop and reset return the shared player to idle so the next playAudio can set a new
        // source.
        mp.stop();
        mp.reset();
    }

    /**
     * Formats a message time for header rows. Rows under 24 hours old show only hours and minutes
     * unless the full date is requested; a parse failure returns an empty string.
     */
    private CharSequence getDate(PrivateMessage message, boolean getFullDate) {
        java.util.Date myDate;
        CharSequence result = "";
        // Stored dates are parsed as UTC so the elapsed time compares correctly with the current
        // time.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            myDate = simpleDateFormat.parse(message.getDate());


            java.util.Date rightNowDate = new java.util.Date();
            long msAgo = rightNowDate.getTime() - myDate.getTime();
            long daysMs = 1000 * 60 * 60 * 24;
            // Example: a message 3 hours old with getFullDate false shows only the time; one 30
            // hours old always shows day, month, year and time.
            if (msAgo < daysMs && !getFullDate) {
                result = DateFormat.format("kk:mm", myDate);
            } else {
                result = DateFormat.format("dd/MM/yyyy kk:mm", myDate);
            }


        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        return result;
    }

    /**
     * Decides whether a header goes before the row at position. The first row always gets a full
     * date; later rows get one only when more than 60 seconds passed since the row before, and a
     * parse failure adds none.
     */
    private int showDate(int position, ArrayList<PrivateMessage> messagesArray) {
        int show = DontShow;
        // Parsing uses the shared formatter's current time zone; in loadMessagesDone, row 0 always
        // reaches getDate first, which sets it to UTC.
        if (position > 0) {
            try {
                java.util.Date myDate = simpleDateFormat.parse(messagesArray.get(position).getDate());
                java.util.Date lastDate = simpleDateFormat.parse(messagesArray.get(position - 1).getDate());
                long diff = myDate.getTime() - lastDate.getTime();
                // A gap of exactly 60000 ms adds no header; anything larger adds one, time only if
                // the message is from today and full date otherwise.
                if (diff > 1000 * 60) {
                    if (DateUtils.isToday(myDate.getTime())) {
                        show = ShowTime;
                    } else {
                        show = ShowFullDate;
                    }
                }

            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        } else {
            show = ShowFullDate;
        }
        return show;
    }

    /**
     * Sets plain text and then rebuilds it into spans, so mentions and links become clickable; the
     * movement method is what lets those spans take taps.
     */
    public void setTextViewHTML(TextView text, String string, int position) {
        // Forwarded messages get "@name: " in front, so the original sender also becomes a
        // clickable mention, for example "@abc: hello".
        if (messagesArrayList.get(position).isForwardedMessage()) {
            string = "@" + messagesArrayList.get(position).getUserName() + ": " + string;
        }
        text.setText(string);

        text.setMovementMethod(LinkMovementMethod.getInstance());

        setClickableString(text, position);
    }


    /**
     * The tap is reported with the row's server message id before the link opens in the activity.
     */
    public void openUriAction(String uri, final int position) {
        AsyncTrackUrlScript asyncTrackUrlScript = new AsyncTrackUrlScript();
        asyncTrackUrlScript.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(messagesArrayList.get(position).getServerMessageId()), uri);
        activity.openUrl(uri);

    }

    /**
     * Opens the dialer with the number filled in rather than calling; the tap is reported first
     * just like links.
     */
    public void dialPhoneCall(String phone, final int position) {

        AsyncTrackUrlScript asyncTrackUrlScript = new AsyncTrackUrlScript();
        asyncTrackUrlScript.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(messagesArrayList.get(position).getServerMessageId()), phone);

        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Used for card rows, whose text lives in the parsed card content instead of the row content.
     */
    private void setupIncomingText(MessageViewHolder incomingMessageViewHolder, int position) {

        JsonMessage jsonMessage = messagesArrayList.get(position).getJsonMessage();

        setTextViewHTML(incomingMessageViewHolder.message, jsonMessage.getText(), position);

        incomingMessageViewHolder.message.setVisibility(View.VISIBLE);
        incomingMessageViewHolder.veemImg.setVisibility(View.GONE);
    }

    /**
     * The database delete is queued on the serial executor before the list row is removed; an
     * invalid position throws in get, so nothing is queued and the exception is only printed.
     */
    public void deleteMessage(int position) {

        try {
            final DB_RemoveMessage deleteMessageFromDB = new DB_RemoveMessage(activity);
            deleteMessageFromDB.executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR, messagesArrayList.get(position).getDataBaseID());

            messagesArrayList.remove(position);
            notifyDataSetChanged();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles taps on images, stickers and card bubbles. It first finds the row position, then
     * acts by content type: clips play and may open a preview, photos open a preview and cards run
     * their first auto reply.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int position = -1;
        // Image and sticker views sit three levels below the row view, so their position is read
        // from the great-grandparent.
        switch (view.getId()) {
            case R.id.im_img:
            case R.id.im_sticker:
                try {
                    position = recyclerView.getChildAdapterPosition((View) view.getParent().getParent().getParent());
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    return;
                }
                break;
        }

        // Other views are tried as the row itself, then its parent, then its grandparent; -1 means
        // that level is not a row of this list.
        if (position == -1) {
            try {
                position = recyclerView.getChildAdapterPosition(view);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }

        }
        if (position == -1) {
            try {
                position = recyclerView.getChildAdapterPosition((View) view.getParent());
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }


        if (position == -1) {
            try {
                position = recyclerView.getChildAdapterPosition((View) view.getParent().getParent());
            } catch (ClassCastException e) {
                return;
            }

        }
        // Without a row position nothing happens, not even the tap event or animation.
        if (position == -1) return;
        // Every resolved tap records a photo tap event and plays a 400 ms pulse on the tapped
        // view.
        MixpanelEllaria.with(mContext).photoTapped();

        startAnimation(view);

        // A voice clip always plays on tap; only a non-sticker clip also opens the preview dialog
        // with its id and type.
        if (messagesArrayList.get(position).getType() == TYPE_VEEM) {
            playAudio(position, null);
            if (!messagesArrayList.get(position).isSticker()) {

                if (activity != null) {

                    VeemPreviewDialogBox veemPreviewDialogBox = new VeemPreviewDialogBox();

                    Bundle bundle = new Bundle();
                    bundle.putString("veemID", messagesArrayList.get(position).getContent());
                    bundle.putInt("type", TYPE_VEEM);
                    veemPreviewDialogBox.setArguments(bundle);
                    veemPreviewDialogBox.show(privateMessageFragment.getFragmentManager(), "");
                }

            }

        }

        if (messagesArrayList.get(position).getType() == TYPE_PHOTO) {
            if (!messagesArrayList.get(position).isSticker()) {
                if (activity != null) {

                    VeemPreviewDialogBox veemPreviewDialogBox = new VeemPreviewDialogBox();

                    Bundle bundle = new Bundle();
                    bundle.putString("veemID", messagesArrayList.get(position).getContent());
                    bundle.putInt("type", TYPE_PHOTO);
                    veemPreviewDialogBox.setArguments(bundle);
                    // Showing the dialog can throw IllegalStateException if the fragment state is
                    // already saved; it is caught so the tap does nothing instead of crashing.
                    try {
                        veemPreviewDialogBox.show(privateMessageFragment.getFragmentManager(), "");
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (messagesArrayList.get(position).getType() == TYPE_JSON) {

            // Cards need parsed content and at least one auto reply; only the first reply's action
            // is used.
            if (messagesArrayList.get(position).getJsonMessage() == null
                    || messagesArrayList.get(position).getJsonMessage().getAutoReplies() == null
                    || messagesArrayList.get(position).getJsonMessage().getAutoReplies().size() <= 0) return;
            JsonMessage jsonMessage = messagesArrayList.get(position).getJsonMessage();

            // auto reply actions: 2 open url, 3 dial number, 5 follow user, 6 facebook share
            switch (messagesArrayList.get(position).getJsonMessage().getAutoReplies().get(0).getAction()) {
                // Action codes other than 2, 3, 5 and 6 do nothing.
                default:
                    return;
                case 2:
                    openUriAction(messagesArrayList.get(position).getJsonMessage().getAutoReplies().get(0).getUrl(), position);
                    break;
                case 3:
                    dialPhoneCall(messagesArrayList.get(position).getJsonMessage().getAutoReplies().get(0).getUrl(), position);
                    break;
                case 5:
                    try {
                        // A followed user id that is not a number throws NumberFormatException,
                        // which skips the whole follow action.
                        Long userID = Long.parseLong(jsonMessage.getFollowedUserId());

                        // The card is deleted from the database before the self check, so a card
                        // pointing at the current user is removed from storage but stays in the
                        // list until the next reload.
                        final DB_RemoveMessage deleteMessageFromDB = new DB_RemoveMessage(activity);
                        deleteMessageFromDB.executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR, messagesArrayList.get(position).getDataBaseID());

                        // For anyone else, a chat room is stored, the follow request is sent with
                        // the value "2", a confirmation is shown and the card leaves the list.
                        if (userID != UserInstance.getInstance().getmUserIdLong()) {
                            ArrayList<UserWithRoomType> user = new ArrayList<>();
                            user.add(new UserWithRoomType(jsonMessage.getFollowedUserName(), userID, 1));
                            DB_AddChatRooms addChatRooms = new DB_AddChatRooms(activity, user);
                            addChatRooms.executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR);

                            new AsyncFollow(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonMessage.getFollowedUserId(), "2");
                            EllariaApplication.getInstance().notifyMessage("You are now following " + jsonMessage.getFollowedUserName());
                            messagesArrayList.remove(position);
                            notifyDataSetChanged();
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    break;
                // Sharing deletes the card from storage, opens the share dialog with the first
                // reply's URL, records the click with the card text and removes the row from the
                // list.
                case 6:
                    final DB_RemoveMessage deleteMessageFromDb = new DB_RemoveMessage(activity);
                    deleteMessageFromDb.executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR, messagesArrayList.get(position).getDataBaseID());
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(jsonMessage.getAutoReplies().get(0).getUrl()))
                            .build();
                    ShareDialog.show(activity, content);
                    MixpanelEllaria.with(activity).clickedFBShareNow(jsonMessage.getText());
                    messagesArrayList.remove(position);
                    notifyDataSetChanged();
                    break;
            }
        }

    }

    /**
     * Rebuilds a text view's content word by word into spans; text of at most one character after
     * trimming keeps the plain text already set.
     */
    private void setClickableString(TextView tv, int position) {
        String string = tv.getText().toString();

        if (string.trim().length() > 1) {

            ArrayList<ClickableString> clickableStringArrayList = new ArrayList<ClickableString>();

            // Splitting on single spaces keeps empty words for repeated spaces, and since each
            // word gets one space added back, the spacing is kept.
            String[] words = string.split(" ");

            // word types: 1 hashtag, 2 mention, 3 url, 4 normal text
            for (String word : words) {

                // Only two special kinds are detected: words starting with "@" become mentions and
                // words matching the web URL pattern become links; everything else, including
                // words starting with "#", is normal text.
                ClickableString cs = new ClickableString(word, 4);

                if (word.startsWith("@")) {
                    cs.setType(2);

                } else if (Patterns.WEB_URL.matcher(word).matches()) {
                    cs.setType(3);

                } else {
                    cs.setType(4);
                }
                clickableStringArrayList.add(cs);
            }

            SimplifySpanBuild simplifySpanBuild = new SimplifySpanBuild(activity, tv);
            for (ClickableString clickableString : clickableStringArrayList) {
                switch (clickableString.getType()) {
                    case 1:
                        SpecialTextUnit conditionsText = new SpecialTextUnit(clickableString.getWord() + " ").setSpecialTextColor(Color.BLUE).
                                setSpecialClickableUnit(new SpecialClickableUnit(this));
                        simplifySpanBuild.appendSpecialUnit(conditionsText);
                        break;
                    case 2:
                        int color = Color.GRAY;

                        // Mentions are gray unless the message status is public, the room has an
                        // admin name and the word holds ":". Example: "@abc:" gives "abc", which
                        // is highlighted when the admin name is "abc".
                        if (Status.isPublic(messagesArrayList.get(position).getStatus()) && !activity.getRoomAdminName().equals("")) {
                            String userName = clickableString.getWord();
                            if (userName.contains(":")) {
                                try {
                                    // A word like "@:" gives an empty name, and the catch covers
                                    // any index error so the mention just stays gray.
                                    userName = userName.substring(1, userName.indexOf(":"));
                                    Utils.Log("roomAdminName", "adapter " + userName);

                                    if (userName.equals(activity.getRoomAdminName())) {
                                        color = Color.parseColor("#20D784");
                                    }
                                } catch (StringIndexOutOfBoundsException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        SpecialTextUnit atText = new SpecialTextUnit(clickableString.getWord() + " ").setSpecialTextColor(color).
                                setSpecialClickableUnit(new SpecialClickableUnit(this));

                        simplifySpanBuild.appendSpecialUnit(atText);
                        break;
                    case 3:
                        // Links are blue, underlined and get a gray background while pressed;
                        // every special unit reports taps to onClick(TextView, String).
                        SpecialTextUnit loginText = new SpecialTextUnit(clickableString.getWord() + " ").setSpecialTextColor(Color.BLUE)
                                .setSpecialClickableUnit(new SpecialClickableUnit(this).showUnderline().setPressBgColor(ContextCompat.getColor(mContext, R.color.gray)));
                        simplifySpanBuild.appendSpecialUnit(loginText);
                        break;
                    default:
                        simplifySpanBuild.appendNormalText(clickableString.getWord() + " ");
                        break;
                }
            }
            // The built spans replace the plain text, so setTextViewHTML must set the text before
            // calling here.
            tv.setText(simplifySpanBuild.build());
        }
    }

    /**
     * Receives taps on mention and link spans; the clicked text includes the trailing space added
     * when the spans were built.
     */
    @Override
    public void onClick(TextView textView, String clickText) {
        if (clickText == null) return;

        if (clickText.startsWith("@")) {
            // Example: "@abc: " becomes "abc:" after the "@" is dropped and the text trimmed, then
            // "abc" once it is cut at the colon.
            String userName = clickText.substring(1, clickText.length()).trim();
            if (userName.contains(":")) {
                int endIndex = userName.indexOf(":");
                userName = userName.substring(0, endIndex);
            }
            Intent intent = new Intent(activity, NewProfileActivity.class);
            // The profile screen gets -2 as the user id together with the name, so it has to
            // resolve the user by name.
            intent.putExtra("userID", -2L);
            intent.putExtra("userName", userName);
            activity.startActivity(intent);
        } else if (!clickText.startsWith("#") && Patterns.WEB_URL.matcher(clickText.trim()).matches()) {
            // Link spans sit inside the message text view, three levels below the row view, so the
            // row position used for reporting is read from there.
            int position = recyclerView.getChildAdapterPosition((View) textView.getParent().getParent().getParent());
            openUriAction(clickText, position);
        }
    }

}
