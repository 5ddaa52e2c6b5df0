/*
 * Shows a draggable floating head over other apps for messages from one sender, and lets the user
 * open the chat or a reply panel from it. onCreate builds the overlay views and registers a
 * receiver; onStartCommand fills them from the first message, and later broadcasts for the same
 * user run the same steps again. Both paths set the shared message flags and jsonMessage, choose a
 * sticker or photo preview, and start a handler loop that alternates the sender's picture with the
 * preview. Dragging the head onto a quit target at the bottom stops the service, and onDestroy
 * removes every window and cancels pending handler callbacks.
 */
package in.ellaria.floating.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.backends.okhttp.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.request.ImageRequest;
import com.nineoldandroids.animation.Animator;
import com.squareup.okhttp.OkHttpClient;

import in.ellaria.ApplicationProperties;
import in.ellaria.GcmIntentService;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.MainActivity;
import in.ellaria.customviews.AutoResizeTextView;
import in.ellaria.database.DB_AddMessagesFromServerToDB;
import in.ellaria.model.AutoReply;
import in.ellaria.model.JsonMessage;
import in.ellaria.model.PrivateMessage;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceFloatingTap extends Service {
    // VARIABLES
    private final String profilePhotoUrl = ApplicationProperties.ProfilePhotoUrlHQ;
    /**
     * Base address; content from a message is appended to it with photoCMD and the current user id
     * to build the preview image request.
     */
    private final String serverUrl;
    private final String photoCMD;
    private String userName;
    private String senderUserName;
    private String senderProfilePhoto;
    private String content;
    private String url;
    /**
     * Filled by parseJson; read only while isBlogger is true, and handed to the reply panel.
     */
    private JsonMessage jsonMessage;
    /**
     * Server id of the latest blogger message; read from the extras only when an isBlogger extra
     * is present, with 1 as the default.
     */
    private long serverMsgID;

    /**
     * The shorter display side, whatever the orientation; every overlay size is a fraction of it.
     */
    private int mScreenWidth;
    private int mScreenHeight;

    private WindowManager windowManager;
    private BroadcastReceiver receiver;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Set to the same object as layoutParams in onCreate, so drag moves change the parameters the
     * head window was added with.
     */
    private WindowManager.LayoutParams dragParams;
    private WindowManager.LayoutParams quitImageParams;

    private SimpleDraweeView userImage;
    private SimpleDraweeView veemImage;
    private SimpleDraweeView stickerImage;
    private AutoResizeTextView userMessagesCounter;
    private ImageView quitImage;
    /**
     * Number of messages shown on the badge; it only grows until the service stops.
     */
    private int messagesCounter;

    private View rootPreviewView;
    private FloatingRespond floatingRespond;

    private Handler mHandler;
    /**
     * Set during a drag so the click listener, which still fires after the touch ends, does
     * nothing.
     */
    private boolean isMoving;
    private boolean firstDragHppened = false;
    /**
     * True only while the quit image is attached; move and release handling is skipped while it is
     * false.
     */
    private boolean startListen = false;
    /**
     * Kept between messages: a message without an isBlogger extra leaves the value from the
     * previous one in place.
     */
    private boolean isBlogger;
    private boolean isSticker = false;
    private boolean isEllaria = false;
    /**
     * Tells the animation loop which face is on screen, so its next tick switches to the other
     * one.
     */
    private boolean isShowingUser = false;

    private File imageStorageDir;

    /**
     * Sender the service is bound to; 0 until onStartCommand reads fromUserId, and broadcasts are
     * filtered against it.
     */
    private long userID = 0;

    public ServiceFloatingTap() {
        userName = "";
        serverUrl = "https://app.service.example/deploy/2.7/cmd/";
        photoCMD = "photo.php?n=";
    }

    /**
     * Returns no binder, so clients can only start and stop the service, not bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The image pipeline loads through the app's shared OkHttp client and must be initialized
        // before the layout holding drawee views is inflated below.
        OkHttpClient okHttpClient = Utils.getDefaultClient();

        ImagePipelineConfig frescoConfig = OkHttpImagePipelineConfigFactory
                .newBuilder(getApplicationContext(), okHttpClient)
                .build();

        Fresco.initialize(getApplicationContext(), frescoConfig);

        // drawing overlays needs permission on Android M and above
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Check if Android M or higher
            if (!Settings.canDrawOverlays(this)) {
                // stopSelf only asks the system to stop, so onCreate goes on; addFloatingUser
                // checks the permission again before adding the head.
                stopSelf();
            }
        }
        // Created on the main thread, so every runnable posted to it touches the views on the UI
        // thread.
        mHandler = new Handler();
        createStorageDirs();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        messagesCounter = 0;
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // Swaps the sides in landscape so width is always the short one, e.g. 1920x1080 becomes
        // width 1080 and height 1920.
        if (metrics.widthPixels > metrics.heightPixels) {
            this.mScreenWidth = metrics.heightPixels;
            this.mScreenHeight = metrics.widthPixels;
        } else {
            this.mScreenWidth = metrics.widthPixels;
            this.mScreenHeight = metrics.heightPixels;
        }
        floatingRespond = new FloatingRespond(windowManager, this, mScreenWidth, mScreenHeight);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view is attached straight to the window manager, not
        // to a layout.
        rootPreviewView = inflater.inflate(R.layout.service_user_layout, null);
        userImage = (SimpleDraweeView) rootPreviewView.findViewById(R.id.service_user_image);
        stickerImage = (SimpleDraweeView) rootPreviewView.findViewById(R.id.service_sticker_imageView);
        veemImage = (SimpleDraweeView) rootPreviewView.findViewById(R.id.service_veem_imageView);
        userMessagesCounter = (AutoResizeTextView) rootPreviewView.findViewById(R.id.service_message_counter);
        // The badge stays hidden until the first message makes it visible.
        userMessagesCounter.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams StkParams = (RelativeLayout.LayoutParams) stickerImage.getLayoutParams();
        // With a short side of 1080 px the sticker is 216 px square, while the user and preview
        // images below are 180 px.
        StkParams.width = mScreenWidth / 5;
        StkParams.height = mScreenWidth / 5;
        stickerImage.setLayoutParams(StkParams);
        stickerImage.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams userParams = (RelativeLayout.LayoutParams) userImage.getLayoutParams();
        userParams.width = mScreenWidth / 6;
        userParams.height = mScreenWidth / 6;
        userImage.setLayoutParams(userParams);
        RelativeLayout.LayoutParams veemParams = (RelativeLayout.LayoutParams) veemImage.getLayoutParams();
        veemParams.width = mScreenWidth / 6;
        veemParams.height = mScreenWidth / 6;
        veemImage.setLayoutParams(veemParams);
        veemImage.setVisibility(View.INVISIBLE);
        // A non-focusable overlay window, so key input keeps going to the app underneath.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 0;
        // Starts at the left edge, 7% down; with 1920x1080 that is y = 134 and a 227 px square
        // window (1080 / 4.75).
        layoutParams.y = (int) (mScreenHeight * .07);
        layoutParams.width = (int) (mScreenWidth / 4.75);
        layoutParams.height = (int) (mScreenWidth / 4.75);
        layoutParams.windowAnimations = R.style.ServiceAnim;
        addFloatingUser();
        // Built here but attached only by addQuit when a touch starts, and detached by removeQuit.
        quitImage = new ImageView(this);
        quitImageParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Bottom gravity makes y an offset up from the lower edge; the 1/7 size (154 px for 1080)
        // grows to 1/5 while the head hovers over it.
        quitImageParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        quitImageParams.x = 0;
        quitImageParams.y = 100;
        quitImageParams.width = mScreenWidth / 7;
        quitImageParams.height = mScreenWidth / 7;
        quitImageParams.windowAnimations = R.style.ServiceAnim;
        quitImage.setImageResource(R.drawable.service_exit);
        dragParams = layoutParams;
        // The touch listener returns false, so the click listener below still gets the tap.
        rootPreviewView.setOnTouchListener(userPictureTouchListiner);
        rootPreviewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!isMoving) {
                    // Sticker and blogger messages swap the head for the reply panel and clear the
                    // message notification; other messages open the full chat.
                    if (isSticker || isBlogger) {
                        removeFloatingUser();
                        floatingRespond.addViewToWindow();
                        GcmIntentService.cancelNotification(ServiceFloatingTap.this, GcmIntentService.MESSAGES_NOTIFICATION_ID);
                    } else
                        openChatRoom(arg0);
                }
            }
        });
        // Three actions: a new message for a user, a stop for a given user, and an unconditional
        // stop.
        IntentFilter filter = new IntentFilter();
        filter.addAction("in.ellaria.LOAD_MESSAGES_FROM_SERVER");
        filter.addAction("in.ellaria.STOP_SERVICE");
        filter.addAction("in.ellaria.STOP_SERVICE_NOW");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // handle only messages that come from this service's user
                if (intent.getAction().equals("in.ellaria.LOAD_MESSAGES_FROM_SERVER")) {
                    // A broadcast without a userId extra is read as 1, so it matches only when the
                    // bound sender has id 1.
                    if (intent != null && intent.getLongExtra("userId", 1) == userID) {
                        // Counted before the content is checked, so empty or "_text_" messages
                        // also raise the badge on this path.
                        messagesCounter++;
                        if (userMessagesCounter != null) {
                            userMessagesCounter.setText(String.valueOf(messagesCounter));
                            userMessagesCounter.bringToFront();
                        }
                        content = "";
                        if (intent.getExtras().containsKey("content"))
                            content = intent.getExtras().getString("content");
                        // isBlogger and msgServerID are only touched when the isBlogger extra is
                        // present.
                        if (intent.getExtras().containsKey("isBlogger")) {
                            isBlogger = intent.getBooleanExtra("isBlogger", false);
                            if (intent.getExtras().containsKey("msgServerID"))
                                serverMsgID = intent.getExtras().getLong("msgServerID", 1);
                        }
                        if (isBlogger) {
                            // A content string that is not a JSON object makes parseJson return
                            // false, so the message is then handled as a plain one.
                            isBlogger = parseJson(content);
                        }
                        // Empty content and the "_text_" marker have no image preview; only the
                        // badge is updated for them.
                        if (content != null && !content.equals("") && !content.equals("_text_")) {
                            isEllaria = true;
                            isSticker = content.startsWith("_sticker_");
                            Uri highResSticker;
                            if (isBlogger) {
                                floatingRespond.setJsonMessage(jsonMessage, isBlogger, serverMsgID);
                                // A blogger message without a photo leaves the request null, so
                                // the preview view is cleared.
                                highResSticker = jsonMessage.getPhoto() != null ? Uri.parse(jsonMessage.getPhoto()) : null;
                            } else {
                                floatingRespond.setAutoAnswers(content);
                                highResSticker = Uri.parse(serverUrl + photoCMD + content + "&uid=" + UserInstance.getInstance().getmUserId());
                            }
                            if (isSticker) {
                                // The low-res copy is a cached file named after the content;
                                // isInsideDir checks that the resolved path stays under the
                                // stickers directory, so content holding separators or ".." cannot
                                // point elsewhere.
                                File stickersDir = Utils.getStickersCacheDir(context);
                                File lowResSticker = new File(stickersDir.getPath() + File.separator + content + "_small.png");
                                if (isInsideDir(stickersDir, lowResSticker) && lowResSticker.exists()) {
                                    Uri lowResUri = Uri.fromFile(lowResSticker);
                                    // Shows the cached small image at once and replaces it when
                                    // the high-res download arrives; passing the old controller
                                    // lets the view reuse it.
                                    DraweeController controller =
                                            Fresco.newDraweeControllerBuilder()
                                                    .setLowResImageRequest(ImageRequest.fromUri(lowResUri))
                                                    .setImageRequest(ImageRequest.fromUri(highResSticker))
                                                    .setOldController(stickerImage.getController())
                                                    .build();
                                    stickerImage.setController(controller);
                                    veemImage.setImageURI(null);
                                } else {
                                    stickerImage.setImageURI(highResSticker);
                                    veemImage.setImageURI(null);
                                }
                            } else {
                                stickerImage.setImageURI(null);
                                veemImage.setImageURI(highResSticker);
                            }
                            // Cancels any running loop before posting, so only one alternation
                            // cycle runs; blogger messages do not animate.
                            mHandler.removeCallbacks(animateUserAndVeem);
                            if (!isBlogger)
                                mHandler.post(animateUserAndVeem);
                        } else {
                            isEllaria = false;
                        }
                        userMessagesCounter.setVisibility(View.VISIBLE);
                        userMessagesCounter.bringToFront();
                        // With this set, the loop's next tick switches to the preview.
                        isShowingUser = true;
                    }
                }
                // check if should stop service
                if (intent.getAction().equals("in.ellaria.STOP_SERVICE")) {
                    if (intent != null && intent.getLongExtra("userId", 1) == userID) {
                        ServiceFloatingTap.this.stopSelf();
                    }
                }
                // stop service now
                if (intent.getAction().equals("in.ellaria.STOP_SERVICE_NOW")) {
                    ServiceFloatingTap.this.stopSelf();
                }
            }
        };
        // Only senders holding the app's broadcast permission can reach this receiver.
        registerReceiver(receiver, filter, ApplicationProperties.BROADCAST_PERMISSION, null);
        // Logs one analytics event each time the service is created.
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        Bundle params = new Bundle();
        params.putString("TYPE", "POPUP_2");
        logger.logEvent("APP_START", params);

    }

    /**
     * Moves the head by the raw finger offset from the touch-down point, shows the quit target,
     * and snaps the head to a side edge on release.
     */
    View.OnTouchListener userPictureTouchListiner = new View.OnTouchListener() {
        private int initialX;
        private int initialY;
        private float initialTouchX;
        private float initialTouchY;

        public boolean onTouch(View v, MotionEvent event) {
            // Any touch event cancels a pending removal, so the quit target stays while the finger
            // keeps moving.
            mHandler.removeCallbacks(removeQuit);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The quit target appears 100 ms after the touch starts; moves before then are
                    // ignored because startListen is still false.
                    mHandler.postDelayed(addQuit, 100);
                    isMoving = false;
                    initialX = dragParams.x;
                    initialY = dragParams.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    if (startListen) {
                        // Final position is the start position plus the finger's total offset,
                        // e.g. start x 0 with a raw move from 50 to 650 gives x 600.
                        dragParams.x = initialX + ((int) (event.getRawX() - initialTouchX));
                        dragParams.y = initialY + ((int) (event.getRawY() - initialTouchY));
                        int quitX, quitY;
                        int[] quitLoc = {0, 0};
                        quitImage.getLocationOnScreen(quitLoc);
                        quitX = quitLoc[0];
                        quitY = quitLoc[1];
                        // dropped onto the quit image: close the service
                        if (quitX > 0 && quitY > 0) {
                            // "Close" means within a fifth of the short side on both axes, e.g.
                            // 216 px for a 1080 px screen; the head's top-left corner is compared
                            // with the quit image's.
                            if (Math.abs(dragParams.x - quitX) < mScreenWidth / 5 && Math.abs(dragParams.y - quitY) < mScreenWidth / 5) {
                                // Setting isMoving stops the click that follows the release, and
                                // break skips the snap and the 150 ms removal.
                                isMoving = true;
                                GcmIntentService.cancelNotification(ServiceFloatingTap.this, GcmIntentService.MESSAGES_NOTIFICATION_ID);
                                ServiceFloatingTap.this.stopSelf();
                                break;
                            }
                        }
                    }
                    startListen = false;

                    // snap to the nearest screen edge
                    if (dragParams.x > (mScreenWidth / 2)) {
                        dragParams.x = mScreenWidth;
                    } else {
                        dragParams.x = 0;
                    }
                    // updateViewLayout throws IllegalArgumentException when the view is not
                    // attached; that case is ignored.
                    try {
                        windowManager.updateViewLayout(rootPreviewView, dragParams);
                    } catch (IllegalArgumentException e) {
                    }
                    mHandler.postDelayed(removeQuit, 150);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (startListen) {
                        // Marks the gesture as a drag 70 ms after a move, which then suppresses
                        // the click on release.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isMoving = true;
                            }
                        }, 70);

                        // Until dragEvent has run once, each move posts it again 1 s later; it
                        // only sets firstDragHppened.
                        if (firstDragHppened == false)
                            mHandler.postDelayed(dragEvent, 1000);
                        int quitX, quitY;
                        try {
                            dragParams.x = initialX + ((int) (event.getRawX() - initialTouchX));
                            dragParams.y = initialY + ((int) (event.getRawY() - initialTouchY));
                            windowManager.updateViewLayout(rootPreviewView, dragParams);

                            int[] quitLoc = {0, 0};
                            quitImage.getLocationOnScreen(quitLoc);
                            quitX = quitLoc[0];
                            quitY = quitLoc[1];

                            // enlarge the quit image while the view is over it
                            if (Math.abs(dragParams.x - quitX) < mScreenWidth / 5 && Math.abs(dragParams.y - quitY) < mScreenWidth / 5) {
                                quitImageParams.width = mScreenWidth / 5;
                                quitImageParams.height = mScreenWidth / 5;
                                windowManager.updateViewLayout(quitImage, quitImageParams);
                            } else {
                                quitImageParams.width = mScreenWidth / 7;
                                quitImageParams.height = mScreenWidth / 7;
                                windowManager.updateViewLayout(quitImage, quitImageParams);
                            }
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }

                        // If no touch event arrives for 1 s, the quit target is removed and
                        // startListen turns false, so further moves in the same gesture are
                        // ignored.
                        mHandler.postDelayed(removeQuit, 1000);
                    }
                    break;
            }
            // Not consuming the event lets the view's click listener fire after ACTION_UP.
            return false;
        }
    };

    /**
     * On Android M and above the head is added only while overlay permission is granted; otherwise
     * nothing is shown. IllegalStateException from adding an already attached view is ignored.
     */
    public void addFloatingUser() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //Android M Or Over
                if (Settings.canDrawOverlays(this)) {
                    windowManager.addView(rootPreviewView, layoutParams);
                }
            } else {
                windowManager.addView(rootPreviewView, layoutParams);
            }
        } catch (IllegalStateException e) {

        }
    }

    /**
     * Removing a view that is not attached throws IllegalArgumentException, which is ignored, so
     * repeated calls do no harm.
     */
    public void removeFloatingUser() {
        try {
            windowManager.removeView(rootPreviewView);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * startListen turns false only when the removal succeeds.
     */
    Runnable removeQuit = new Runnable() {
        @Override
        public void run() {
            try {
                windowManager.removeView(quitImage);
                startListen = false;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * startListen turns true only when the quit image was actually added.
     */
    Runnable addQuit = new Runnable() {
        @Override
        public void run() {
            try {
                windowManager.addView(quitImage, quitImageParams);
                startListen = true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }
    };

    Runnable dragEvent = new Runnable() {
        @Override
        public void run() {
            if (firstDragHppened == false) {
                firstDragHppened = true;
            }
        }
    };

    // alternates between the user picture and the received veem
    Runnable animateUserAndVeem = new Runnable() {
        @Override
        public void run() {
            // Preview is shown for 2.5 s and the sender's picture for 4 s, a 6.5 s cycle that
            // reposts itself until the callbacks are removed.
            if (isShowingUser) {
                showVeemPreview();
                isShowingUser = false;
                mHandler.postDelayed(animateUserAndVeem, 2500);
            } else {
                showUserPreview();
                isShowingUser = true;
                mHandler.postDelayed(animateUserAndVeem, 4000);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The intent must carry a non-zero fromUserId; otherwise the service stops and returns
            // at once.
            if (intent != null)
                if (!(intent.getExtras().containsKey("fromUserId") && intent.getExtras().getLong("fromUserId", 0) != 0)) {
                    stopSelf();
                    return super.onStartCommand(intent, flags, startId);
                }
            // A null intent reaches this lookup and throws NullPointerException, which the catch
            // below handles by stopping the service.
            userID = intent.getExtras().getLong("fromUserId", 0);
            userName = intent.getExtras().getString("myUsername", "Veemer");
            if (intent.getExtras().containsKey("senderUserName"))
                senderUserName = intent.getExtras().getString("senderUserName", "");
            if (intent.getExtras().containsKey("senderProfilePhoto"))
                senderProfilePhoto = intent.getExtras().getString("senderProfilePhoto", "");
            else
                senderProfilePhoto = profilePhotoUrl + userID;
            Uri userImageUri = Uri.parse(senderProfilePhoto);
            userImage.setImageURI(userImageUri);
            content = "";
            if (intent.getExtras().containsKey("content"))
                content = intent.getExtras().getString("content");

            if (intent.getExtras().containsKey("isBlogger")) {
                isBlogger = intent.getBooleanExtra("isBlogger", false);
                if (intent.getExtras().containsKey("msgServerID"))
                    serverMsgID = intent.getExtras().getLong("msgServerID", 1);
            }
            if (isBlogger) {
                isBlogger = parseJson(content);
            }
            if (content != null && !content.equals("") && !content.equals("_text_")) {
                isEllaria = true;
                isSticker = content.startsWith("_sticker_");
                // The literal "empty" means no URL, so the previous url field is kept.
                if (intent.getExtras().containsKey("url") && !intent.getExtras().getString("url").equals("empty")) {
                    url = intent.getExtras().getString("url");
                }
                // Writes the incoming message to the local database when asked, stamped with the
                // current time formatted in GMT.
                if (intent.getExtras().containsKey("addToDB") && intent.getExtras().getBoolean("addToDB", false)) {
                    if (intent.getExtras().containsKey("msgServerID")) {
                        Long msgID = intent.getExtras().getLong("msgServerID", 1);
                        Calendar c = Calendar.getInstance();
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        df.setTimeZone(TimeZone.getTimeZone("GMT"));
                        String formattedDate = df.format(c.getTime());
                        PrivateMessage row = new PrivateMessage(msgID, Long.valueOf(userID),
                                Long.parseLong(UserInstance.getInstance().getmUserId()),
                                userName,
                                2,
                                0, false, content,
                                formattedDate, 0, userID, userName, userName, 1);
                        // msg to db, stored as received (the outgoing path stores it as sent by me)
                        ArrayList<PrivateMessage> rows = new ArrayList<>();
                        rows.add(row);
                        // The serial database executor keeps writes in order with other database
                        // tasks.
                        new DB_AddMessagesFromServerToDB(this, rows, false).executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR);
                    }
                }
                // Unlike the broadcast path, the badge is raised here only when the content has a
                // preview.
                messagesCounter++;
                userMessagesCounter.setText(String.valueOf(messagesCounter));
                Uri highResSticker;
                if (isBlogger) {
                    floatingRespond.setJsonMessage(jsonMessage, isBlogger, serverMsgID);
                    highResSticker = jsonMessage.getPhoto() != null ? Uri.parse(jsonMessage.getPhoto()) : null;
                } else {
                    floatingRespond.setAutoAnswers(content);
                    highResSticker = Uri.parse(serverUrl + photoCMD + content + "&uid=" + UserInstance.getInstance().getmUserId());
                }
                if (isSticker) {
                    File stickersDir = Utils.getStickersCacheDir(this);
                    File lowResSticker = new File(stickersDir.getPath() + File.separator + content + "_small.png");
                    if (isInsideDir(stickersDir, lowResSticker) && lowResSticker.exists()) {
                        Uri lowResUri = Uri.fromFile(lowResSticker);
                        DraweeController controller =
                                Fresco.newDraweeControllerBuilder()
                                        .setLowResImageRequest(ImageRequest.fromUri(lowResUri))
                                        .setImageRequest(ImageRequest.fromUri(highResSticker))
                                        .setOldController(stickerImage.getController())
                                        .build();
                        veemImage.setImageURI(null);
                        stickerImage.setController(controller);
                    } else {
                        veemImage.setImageURI(null);
                        stickerImage.setImageURI(highResSticker);
                    }
                } else {
                    stickerImage.setImageURI(null);
                    veemImage.setImageURI(highResSticker);
                }
                mHandler.removeCallbacks(animateUserAndVeem);
                if (!isBlogger)
                    mHandler.post(animateUserAndVeem);
            } else {
                isEllaria = false;
            }
            // The badge is shown even when the message had no preview.
            userMessagesCounter.setVisibility(View.VISIBLE);
            userMessagesCounter.bringToFront();
            isShowingUser = true;
        } catch (NullPointerException e) {
            e.printStackTrace();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Launches the main screen at this sender's chat and then stops the service; NEW_TASK is
     * required to start an activity from a service context.
     */
    public void openChatRoom(View anchor) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("openChatRoom", true);
        intent.putExtra("fromUserId", userID);
        intent.putExtra("myUsername", userName);
        startActivity(intent);
        stopSelf(); // end service
    }

    /**
     * Sticker storage lives under the external cache directory, in a folder named after the app; a
     * failed mkdirs is ignored.
     */
    public void createStorageDirs() {
        imageStorageDir = new File(getExternalCacheDir(), getString(R.string.app_name) + File.separator + "stickers");
        if (!imageStorageDir.exists()) {
            if (!imageStorageDir.mkdirs()) {
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        mHandler.removeCallbacks(animateUserAndVeem);
        mHandler.removeCallbacks(dragEvent);
        mHandler.removeCallbacks(addQuit);
        floatingRespond.removeViewFromWindow();
        removeFloatingUser();
        try {
            if (quitImage != null)
                windowManager.removeView(quitImage);
        } catch (RuntimeException e) {
        }
    }

    /**
     * Fades the sender's picture out and hides it at the end, while fading in the sticker and
     * preview views and raising the one that matches isSticker; the badge is kept on top.
     */
    public void showVeemPreview() {
        YoYo.with(Techniques.FadeOut)
                .duration(250)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        userImage.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .playOn(userImage);
        YoYo.with(Techniques.FadeIn)
                .duration(250)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        YoYo.with(Techniques.FadeIn).duration(250).playOn(veemImage);
                        if (isSticker) {
                            stickerImage.setVisibility(View.VISIBLE);
                            stickerImage.bringToFront();
                        } else {
                            veemImage.setVisibility(View.VISIBLE);
                            veemImage.bringToFront();
                        }
                        userMessagesCounter.bringToFront();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }


                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .playOn(stickerImage);
    }

    /**
     * Reverses showVeemPreview: fades the sticker and preview views out and hides both at the end,
     * and makes the sender's picture visible as its fade-in starts.
     */
    public void showUserPreview() {
        YoYo.with(Techniques.FadeOut)
                .duration(250)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        YoYo.with(Techniques.FadeOut).duration(250).playOn(veemImage);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        veemImage.setVisibility(View.INVISIBLE);
                        stickerImage.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .playOn(stickerImage);
        YoYo.with(Techniques.FadeIn)
                .duration(250)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        userImage.setVisibility(View.VISIBLE);
                        userMessagesCounter.bringToFront();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }


                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .playOn(userImage);
    }

    /**
     * Returns the sender's name when it is set and not empty, else the name read from the start
     * intent.
     */
    public String getUserName() {
        if (senderUserName != null && (senderUserName == null || !senderUserName.equals("")))
            return senderUserName;
        else
            return userName;
    }

    public String getSenderProfilePhoto() {
        return senderProfilePhoto;
    }

    public long getUserID() {
        return userID;
    }

    public File getImageStorageDir() {
        return imageStorageDir;
    }

    public String getContent() {
        return content;
    }

    /**
     * Null until a start intent carries a url extra other than "empty".
     */
    public String getUrl() {
        return url;
    }

    /**
     * Canonical paths resolve ".." and symlinks, and the trailing separator stops a sibling such
     * as "stickers2" from matching "stickers"; any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns true for any valid JSON object, even without an isBlogger field, after replacing
     * jsonMessage; the local isBlogger only goes into the message and does not affect the result.
     */
    private boolean parseJson(String data) {
        try {
            JSONObject jObj = new JSONObject(data);
            String text = null;
            String url = null;
            String photo = null;
            String veem = null;
            String followedUserId = null;
            String followedUseName = null;
            String callToAction = null;
            boolean isBlogger = false;
            if (jObj.has("text")) {
                if (!jObj.isNull("text"))
                    text = jObj.getString("text");
            }
            if (jObj.has("url")) {
                if (!jObj.isNull("url"))
                    url = jObj.getString("url");
            }
            if (url != null && !url.startsWith("https://") && !url.startsWith("http://")) {
                url = "http://" + url;
            }
            if (jObj.has("photo")) {
                if (!jObj.isNull("photo"))
                    photo = jObj.getString("photo");
            }
            if (photo != null && !photo.startsWith("https://") && !photo.startsWith("http://"))
                photo = "http://" + photo;
            if (jObj.has("followed_user_name")) {
                if (!jObj.isNull("followed_user_name"))
                    followedUseName = jObj.getString("followed_user_name");
            }
            if (jObj.has("followed_user_id")) {
                if (!jObj.isNull("followed_user_id"))
                    followedUserId = jObj.getString("followed_user_id");
            }

            if (jObj.has("veem")) {
                if (!jObj.isNull("veem"))
                    veem = jObj.getString("veem");

            }

            if (jObj.has("call_to_action")) {
                if (!jObj.isNull("call_to_action"))
                    callToAction = jObj.getString("call_to_action");
            }

            if (jObj.has("isBlogger")) {
                if (!jObj.isNull("isBlogger"))
                    isBlogger = jObj.getBoolean("isBlogger");
            }
            // jsonMessage is replaced before the replies are parsed, so a failure in the reply
            // loop returns false with this new message already in place.
            jsonMessage = new JsonMessage(text, photo, veem, url, followedUseName, followedUserId, isBlogger, callToAction);

            // Each reply needs to be a JSON object; a missing name or url stays null and a missing
            // action becomes 0.
            if (jObj.has("auto_replies")) {
                if (!jObj.isNull("auto_replies")) {
                    JSONArray replies = jObj.getJSONArray("auto_replies");
                    for (int i = 0; i < replies.length(); i++) {
                        JSONObject reply = replies.getJSONObject(i);
                        String name = null;
                        int action = 0;
                        String url2 = null;
                        if (reply.has("name")) {
                            if (!reply.isNull("name")) {
                                name = reply.getString("name");
                            }
                        }
                        if (reply.has("action")) {
                            if (!reply.isNull("action")) {
                                action = reply.getInt("action");
                            }
                        }
                        if (reply.has("url")) {
                            if (!reply.isNull("url")) {
                                url2 = reply.getString("url");
                            }
                        }
                        if (url2 != null && !url2.startsWith("https://") && !url2.startsWith("http://"))
                            url2 = "http://" + url2;
                        jsonMessage.getAutoReplies().add(new AutoReply(name, action, url2));
                    }
                }
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
