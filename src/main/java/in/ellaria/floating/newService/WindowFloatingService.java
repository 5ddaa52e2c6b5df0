/*
 * Shows a floating overlay drawn over other apps that previews incoming messages, lets the user
 * page through them and drag the window, and opens the matching screen in MainActivity. onCreate
 * builds and attaches the overlay once. Each onStartCommand then passes one message from intent
 * extras into initNewMessage, which stores it in windowFloatingMessages and calls showMessage to
 * fill the views. currentMessage and curentIndex are shared by initNewMessage, the prev/next
 * handler, showMessage and the refresh runnable, which reposts itself every REFRESH_TIME ms while
 * stop is false. Buttons open MainActivity or SettingsActivity, or send a hide request, and each
 * then removes the overlay and stops the service.
 */
package in.ellaria.floating.newService;

import android.app.Service;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.backends.okhttp.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.squareup.okhttp.OkHttpClient;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.MainActivity;
import in.ellaria.activitys.SettingsActivity;
import in.ellaria.model.Game;
import in.ellaria.model.WindowFloatingMessage;
import in.ellaria.network.ImageLoadHelper;
import in.ellaria.network.RequestsConstants;
import in.ellaria.network.VolleySingelton;
import in.ellaria.network.volleyRequests.MessageRequests;
import in.ellaria.utils.Utils;

import java.util.ArrayList;

/**
 * A started service only: onBind returns null, so all input arrives through onStartCommand extras.
 */
public class WindowFloatingService extends Service {


    private WindowManager windowManager;

    private WindowManager.LayoutParams layoutParams;
    /**
     * Assigned the same object as layoutParams in onCreate, so every drag update also changes
     * layoutParams.
     */
    private WindowManager.LayoutParams dragParams;

    private View rootPreviewView;
    private ImageView quitImage;

    /**
     * Always the longer screen side, whatever the orientation at creation time.
     */
    private int mScreenHeight;

    /**
     * Always the shorter screen side. The drag code uses it both for edge snapping and for the
     * distance check near the close icon.
     */
    private int mScreenWidth;

    private boolean isMoving;
    /**
     * Set by the getDragEvent runnable about one second after a move. Once it is true, move events
     * stop scheduling that runnable.
     */
    private boolean firstDragHppened = false;
    /**
     * Set to true at the start of every touch event and cleared on ACTION_UP unless the window was
     * released near the close icon.
     */
    private boolean startListen = false;

    private Handler mHandler;

    //UI ELEMENTS
    private SimpleDraweeView userImage;
    private Button btnTake;
    private Button btnNever;
    private TextView tvUserName, tvMessage, messageCounter;
    private ImageView ivPrev, ivNext;
    private LinearLayout prevNextParent;

    private String message;
    private String userName;
    private int roomType;
    private Game game;
    private boolean isSticker = false;
    private boolean isEllaria = false;
    private boolean isShowingUser = false;
    private long userId = -1;

    /**
     * Holds at most one entry per user id, because initNewMessage calls contains before each add.
     */
    private ArrayList<WindowFloatingMessage> windowFloatingMessages;
    /**
     * The message shown in the overlay. It stays null until the first valid message arrives, which
     * is why the name and image click handler checks for null.
     */
    private WindowFloatingMessage currentMessage = null;
    /**
     * Position of currentMessage in windowFloatingMessages. It starts at 1, and most branches of
     * initNewMessage reset it to 0. showMessage(true) displays it plus one.
     */
    private int curentIndex = 1;
    /**
     * User id of the chat whose refresh is scheduled, or -1 when none is. The comparison in
     * showMessage unboxes the Long, so it compares ids by value.
     */
    private Long refreshId=-1L;
    /**
     * When true, the refresh runnable cancels the tagged pending requests instead of posting
     * itself again.
     */
    private boolean stop=false;
    /**
     * Cached by updatePublicMessage so that postDelayed and removeCallbacks always work on the
     * same Runnable instance.
     */
    private Runnable refreshRunnable;


    RelativeLayout mainRl;


    /**
     * Room type codes compared with WindowFloatingMessage.getRoomType(). A message with any other
     * code is ignored by initNewMessage.
     */
    public final static int ROOM_PRIVATE = 1;
    public final static int ROOM_CHAT = 2;
    public final static int CALL_HANLER = 3;
    public final static int GAME_START=4;
    /**
     * Delay in milliseconds between chat refresh requests, that is, 15 seconds.
     */
    public final static int REFRESH_TIME=15000;

    @Override
    public void onCreate() {
        super.onCreate();



        //Fresco initialize
        OkHttpClient okHttpClient = Utils.getDefaultClient();
        // Fresco must be initialized with this OkHttp-backed pipeline before the layout that
        // contains a SimpleDraweeView is inflated.
        ImagePipelineConfig config = OkHttpImagePipelineConfigFactory
                .newBuilder(getApplicationContext(), okHttpClient)
                .build();
        Fresco.initialize(getApplicationContext(), config);

        // 6.0 permission
        if (Build.VERSION.SDK_INT >= 23) {
            // On API 23 and later, stopSelf only requests a stop, so onCreate carries on.
            // addFloatingUser checks the permission again, so the view is not attached.
            if (!Settings.canDrawOverlays(this)) {
                stopSelf();
            }
        }

        //array initializer
        windowFloatingMessages = new ArrayList<>();

        mHandler = new Handler();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);


        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // Swaps the sides so that width is the short one. For example, a 1920x1080 landscape
        // display gives mScreenWidth 1080 and mScreenHeight 1920.
        if (metrics.widthPixels > metrics.heightPixels) {
            mScreenWidth = metrics.heightPixels;
            mScreenHeight = metrics.widthPixels;
        } else {
            mScreenWidth = metrics.widthPixels;
            mScreenHeight = metrics.heightPixels;
        }

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view becomes its own window through
        // WindowManager.addView.
        rootPreviewView = layoutInflater.inflate(R.layout.service_window_layout, null);
        userImage = (SimpleDraweeView) rootPreviewView.findViewById(R.id.service_user_image);
        btnTake = (Button) rootPreviewView.findViewById(R.id.btn_take_me);
        btnNever = (Button) rootPreviewView.findViewById(R.id.btn_dont_show);
        tvUserName = (TextView) rootPreviewView.findViewById(R.id.service_user_name);
        tvMessage = (TextView) rootPreviewView.findViewById(R.id.service_message);

        tvUserName.setTypeface(ApplicationProperties.fontRobotoMedium);
        tvMessage.setTypeface(ApplicationProperties.fontRobotoLight);

        prevNextParent = (LinearLayout) rootPreviewView.findViewById(R.id.prevNextParent);
        ivPrev = (ImageView) rootPreviewView.findViewById(R.id.ivPrev);
        ivNext = (ImageView) rootPreviewView.findViewById(R.id.ivNext);


        messageCounter = (TextView) rootPreviewView.findViewById(R.id.service_message_counter);
        messageCounter.setTypeface(ApplicationProperties.fontRobotoLight);
        mainRl = (RelativeLayout) rootPreviewView.findViewById(R.id.rlContent);
        // Both listeners open the room of currentMessage. clickListener() returns a new listener
        // on each call, and the listener picks its action by view id.
        tvUserName.setOnClickListener(clickListener());
        userImage.setOnClickListener(clickListener());

        btnTake.setTypeface(ApplicationProperties.fontRobotoLight);
        btnNever.setTypeface(ApplicationProperties.fontRobotoLight);


        quitImage = (ImageView) rootPreviewView.findViewById(R.id.service_close);
        quitImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The close icon removes the overlay, cancels the scheduled refresh, opens
                // SettingsActivity with fromOuter set, and stops the service.
                removeFloatingUser(rootPreviewView);

                // updatePublicMessage() returns the cached runnable, so this removes the instance
                // that was actually posted.
                mHandler.removeCallbacks(updatePublicMessage());

                Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                // A Service context has no task of its own, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                settingsIntent.putExtra("fromOuter", true);
                startActivity(settingsIntent);
                stopSelf();
            }
        });

        // A wrap-content, translucent overlay window. FLAG_NOT_FOCUSABLE leaves key input with the
        // app underneath.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        // Placed at the top and centered horizontally. x and y are offsets from that gravity
        // position.
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.windowAnimations = R.style.ServiceAnim;
        addFloatingUser(rootPreviewView, layoutParams);
        // Shares the object, so the touch listener moves the same params that were used to add the
        // view.
        dragParams = layoutParams;

        // The touch listener on the root handles drag and snap. Its events are described at
        // userPictureTouchListiner.
        rootPreviewView.setOnTouchListener(userPictureTouchListiner);

        btnNever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the hide request and logs a HIDE action before it removes the overlay and
                // stops the service.
                MessageRequests messageRequests = new MessageRequests(EllariaApplication.getAppContext());
                messageRequests.hideWindowRequest();
                AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
                Bundle params = new Bundle();
                params.putString("ACTION", "HIDE");
                logger.logEvent("OUTER",params);
                removeFloatingUser(rootPreviewView);
                stopSelf();
            }
        });

        //analytics
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        Bundle params = new Bundle();
        params.putString("TYPE", "POPUP_1");

        logger.logEvent("APP_START", params);

    }


    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(getDragEvent());
        //stop refresh timer
        stop=true;
        mHandler.removeCallbacks(updatePublicMessage());
        // Cancels in-flight refresh requests by their tag, so no response arrives after the
        // service is gone.
        VolleySingelton.getInstance(EllariaApplication.getAppContext()).cancelPendingRequests("refreshWindowServiceRequest");
        // removeFloatingUser tolerates a view that was already removed by a button handler before
        // stopSelf.
        removeFloatingUser(rootPreviewView);
        super.onDestroy();
        Utils.Log("Message_serv", "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the intent has no extras, getExtras() returns null and the call throws
        // NullPointerException. The catch block below then stops the service.
        try {
            if (intent != null) {
                // The defaults -1 and "" mark a missing value, and the check below rejects any of
                // them.
                userId = intent.getExtras().getLong("userId", -1);
                userName = intent.getExtras().getString("userName", "");
                message = intent.getExtras().getString("message", "");
                roomType = intent.getExtras().getInt("roomType", -1);
                game = (Game) intent.getExtras().getSerializable("game");

                // The exit extra removes the overlay and requests a stop. The message fields read
                // above are still validated afterwards.
                boolean exit = intent.getExtras().getBoolean("exit", false);
                if (exit) {
                    removeFloatingUser(rootPreviewView);
                    stopSelf();
                }


                WindowFloatingMessage newMessage = new WindowFloatingMessage(userId, userName, message, roomType);
                // Any missing field means nothing is shown. For example, if roomType is absent it
                // stays -1, so only a log line is written.
                if (userId == -1 || roomType == -1 || message.equals("") || userName.equals("")) {
                    Utils.Log("", "fail start service" + " userId= " + userId + " roomtype= " + roomType);
                } else {
                    initNewMessage(newMessage);
                }
            } else {
                stopSelf();
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
            stopSelf();
        }

        // START_STICKY lets the system recreate the service with a null intent. The null branch
        // above answers that with stopSelf.
        return START_STICKY;
    }

    /**
     * Four branches share one pattern for ROOM_PRIVATE, ROOM_CHAT, CALL_HANLER and GAME_START. A
     * message from a new user id is appended, currentMessage is reset to the first entry, and the
     * counter shows 1/size. For an id already in the list, the chat, call and game branches
     * replace the stored text, while the private branch ignores it.
     */
    private void initNewMessage(WindowFloatingMessage newMessage) {

        Utils.Log("GcmIntentService", newMessage.toString());
        Utils.Log("GcmIntentService", windowFloatingMessages.size() + "");
        if (newMessage.getRoomType() == ROOM_PRIVATE) {
            if (!contains(windowFloatingMessages, newMessage.getUserId())) {
                windowFloatingMessages.add(newMessage);
                // Every add jumps back to the first stored message, so a newly arrived one is not
                // shown unless it is the first.
                currentMessage = windowFloatingMessages.get(0);
                Utils.Log("GcmIntentService", "size " + windowFloatingMessages.size());
                // With a single entry, the counter is set to "1/1" after showMessage, whichever
                // branch runs.
                if (windowFloatingMessages.size() == 1) {
                    Utils.Log("GcmIntentService", "get(0) " + windowFloatingMessages.get(0).toString());
                    if (windowFloatingMessages.get(0).getRoomType() == newMessage.getUserId()) {
                        showMessage(false);

                        int counterAl = windowFloatingMessages.size();

                        // The counter is written here because showMessage(false) leaves it alone.
                        // For example, a third distinct user gives "1/3".
                        messageCounter.setText(1 + "/" + String.valueOf(counterAl));
                        curentIndex = 0;
                    } else {
                        showMessage(true);

                        int counterAl = windowFloatingMessages.size();
                        messageCounter.setText(1 + "/" + String.valueOf(counterAl));
                    }
                } else {

                    // With several messages the first one is shown, and curentIndex becomes 0 so
                    // prev/next page from the start.
                    showMessage(false);
                    int counterAl = windowFloatingMessages.size();
                    messageCounter.setText(1 + "/" + String.valueOf(counterAl));
                    curentIndex = 0;
                }

            }


        } else if (newMessage.getRoomType() == ROOM_CHAT) {
            if (!contains(windowFloatingMessages, newMessage.getUserId())) {
                windowFloatingMessages.add(newMessage);
                currentMessage = windowFloatingMessages.get(0);
                Utils.Log("GcmIntentService", "size " + windowFloatingMessages.size());
                if (windowFloatingMessages.size() == 1) {
                    Utils.Log("GcmIntentService", "get(0) " + windowFloatingMessages.get(0).toString());
                    if (windowFloatingMessages.get(0).getRoomType() == newMessage.getUserId()) {
                        showMessage(false);

                        int counterAl = windowFloatingMessages.size();

                        messageCounter.setText(1 + "/" + String.valueOf(counterAl));
                        curentIndex = 0;

                    } else {
                        showMessage(true);

                        int counterAl = windowFloatingMessages.size();
                        messageCounter.setText(1 + "/" + String.valueOf(counterAl));
                    }
                } else {

                    showMessage(false);
                    int counterAl = windowFloatingMessages.size();
                    messageCounter.setText(1 + "/" + String.valueOf(counterAl));
                    curentIndex = 0;
                }

            } else {

                // Only the stored text changes. showMessage redraws currentMessage, so the new
                // text is visible only if that entry is the current one.
                int index = getIndex(windowFloatingMessages, newMessage.getUserId());
                if (index != -1) {
                    Utils.Log("GcmIntentService", "old msg " + windowFloatingMessages.get(index).getMessage());
                    Utils.Log("GcmIntentService", "new msg " + newMessage.getMessage());

                    windowFloatingMessages.get(index).setMessage(newMessage.getMessage());

                    showMessage(false);
                }

            }

        } else if (newMessage.getRoomType() == CALL_HANLER) {
            if (!contains(windowFloatingMessages, newMessage.getUserId())) {
                windowFloatingMessages.add(newMessage);
                currentMessage = windowFloatingMessages.get(0);
                Utils.Log("GcmIntentService", "size " + windowFloatingMessages.size());
                if (windowFloatingMessages.size() == 1) {
                    Utils.Log("GcmIntentService", "get(0) " + windowFloatingMessages.get(0).toString());
                    if (windowFloatingMessages.get(0).getRoomType() == newMessage.getUserId()) {
                        showMessage(false);

                        int counterAl = windowFloatingMessages.size();

                        messageCounter.setText(1 + "/" + String.valueOf(counterAl));
                        curentIndex = 0;

                    } else {
                        showMessage(true);

                        int counterAl = windowFloatingMessages.size();
                        messageCounter.setText(1 + "/" + String.valueOf(counterAl));
                    }
                } else {

                    showMessage(false);
                    int counterAl = windowFloatingMessages.size();
                    messageCounter.setText(1 + "/" + String.valueOf(counterAl));
                    curentIndex = 0;
                }

            } else {

                int index = getIndex(windowFloatingMessages, newMessage.getUserId());
                if (index != -1) {
                    Utils.Log("GcmIntentService", "old msg " + windowFloatingMessages.get(index).getMessage());
                    Utils.Log("GcmIntentService", "new msg " + newMessage.getMessage());

                    windowFloatingMessages.get(index).setMessage(newMessage.getMessage());

                    showMessage(false);
                }


            }
        }else if (newMessage.getRoomType() == GAME_START) {
            if (!contains(windowFloatingMessages, newMessage.getUserId())) {
                windowFloatingMessages.add(newMessage);
                currentMessage = windowFloatingMessages.get(0);

                // showMessage also sets the button label from the room type, so the label matches
                // the message shown.
                btnTake.setText("Play");

                Utils.Log("GcmIntentService", "size " + windowFloatingMessages.size());
                if (windowFloatingMessages.size() == 1) {
                    Utils.Log("GcmIntentService", "get(0) " + windowFloatingMessages.get(0).toString());
                    if (windowFloatingMessages.get(0).getRoomType() == newMessage.getUserId()) {
                        showMessage(false);

                        int counterAl = windowFloatingMessages.size();

                        messageCounter.setText(1 + "/" + String.valueOf(counterAl));
                        curentIndex = 0;

                    } else {
                        showMessage(true);

                        int counterAl = windowFloatingMessages.size();
                        messageCounter.setText(1 + "/" + String.valueOf(counterAl));
                    }
                } else {

                    showMessage(false);
                    int counterAl = windowFloatingMessages.size();
                    messageCounter.setText(1 + "/" + String.valueOf(counterAl));
                    curentIndex = 0;
                }

            } else {

                int index = getIndex(windowFloatingMessages, newMessage.getUserId());
                if (index != -1) {
                    Utils.Log("GcmIntentService", "old msg " + windowFloatingMessages.get(index).getMessage());
                    Utils.Log("GcmIntentService", "new msg " + newMessage.getMessage());

                    windowFloatingMessages.get(index).setMessage(newMessage.getMessage());

                    showMessage(false);
                }


            }
        }

        // The arrows become visible and clickable once two or more messages are stored.
        if (windowFloatingMessages.size() > 1) {
            ivPrev.setVisibility(View.VISIBLE);
            ivNext.setVisibility(View.VISIBLE);
            ivNext.setOnClickListener(clickListener());
            ivPrev.setOnClickListener(clickListener());
        }
    }


    private View.OnClickListener clickListener() {

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.service_user_image:
                    case R.id.service_user_name:
                    case R.id.service_message:
                        // Uses the message currently shown.
                        if (currentMessage != null) {
                            // Opens the room with the message's own type and startGame false, then
                            // closes the overlay.
                            openChatRoom(currentMessage.getUserName(), currentMessage.getUserId(), currentMessage.getRoomType(),false);
                            removeFloatingUser(rootPreviewView);
                            stopSelf();
                        }
                        break;


                    case R.id.ivPrev:

                        // Stops at the first entry. showMessage(true) then writes curentIndex + 1
                        // into the counter.
                        if (curentIndex > 0) {
                            currentMessage = windowFloatingMessages.get(--curentIndex);
                            showMessage(true);

                        }

                        break;

                    case R.id.ivNext:

                        // Moves forward only while there is a later entry. For example, with 3
                        // messages and index 2, nothing happens.
                        if (curentIndex < windowFloatingMessages.size() && curentIndex != windowFloatingMessages.size() - 1) {
                            currentMessage = windowFloatingMessages.get(++curentIndex);
                            showMessage(true);
                        }

                        break;
                }
            }
        };

        return clickListener;
    }


    /**
     * Linear scan that skips null entries and returns true at the first entry whose user id
     * matches.
     */
    private boolean contains(ArrayList<WindowFloatingMessage> array, long userId) {
        boolean contains = false;

        for (WindowFloatingMessage wfm : array) {
            if (wfm != null) {
                if (wfm.getUserId() == userId) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    /**
     * Returns the index of the first entry with this user id, or -1 if none has it.
     */
    public int getIndex(ArrayList<WindowFloatingMessage> array, long userId) {
        int index = -1;
        WindowFloatingMessage wfm = null;
        for (int i = 0; i < array.size(); i++) {
            wfm = array.get(i);
            if (userId == wfm.getUserId()) {
                index = i;
                break;
            }
        }

        return index;
    }


    /**
     * Fills the name, text and image from currentMessage and picks the button label and image URL
     * by room type. It also starts or stops the chat refresh and rebinds btnTake. With update true
     * it also rewrites the counter from curentIndex.
     */
    public void showMessage(boolean update) {
        tvUserName.setText(currentMessage.getUserName());
        tvMessage.setText(currentMessage.getMessage());
        Uri roomImageUri=null;
        // Private and call messages use the profile photo for the user id. They stop the refresh
        // and clear refreshId, so a later chat message schedules it again.
        if (currentMessage.getRoomType() == ROOM_PRIVATE||currentMessage.getRoomType() == CALL_HANLER) {
            btnTake.setText("REPLY");
             roomImageUri = Uri.parse(RequestsConstants.ProfilePhotoUrlHQ + currentMessage.getUserId());
            stop=true;
            VolleySingelton.getInstance(EllariaApplication.getAppContext()).cancelPendingRequests("refreshWindowServiceRequest");
            refreshId=-1L;

        } else  if (currentMessage.getRoomType() == ROOM_CHAT) {
            btnTake.setText("REPLY");
            roomImageUri = Uri.parse(RequestsConstants.ChatePhotoUrlHQ + currentMessage.getUserId());
            stop=false;
            //запускаем обновление сообщения там и первый запуск
            if (refreshId!=currentMessage.getUserId()) {
                mHandler.removeCallbacks(updatePublicMessage());
                mHandler.postDelayed(updatePublicMessage(), REFRESH_TIME);
                refreshId=currentMessage.getUserId();
            }
        }else  if (currentMessage.getRoomType() == GAME_START) {
            btnTake.setText("Play");
             roomImageUri = Uri.parse(RequestsConstants.ProfilePhotoUrlHQ + currentMessage.getUserId());
            stop=true;
            VolleySingelton.getInstance(EllariaApplication.getAppContext()).cancelPendingRequests("refreshWindowServiceRequest");
            refreshId=-1L;

        }


        // For room types outside the four branches, roomImageUri stays null when it is passed
        // here. The image is requested at 100 by 100.
        ImageLoadHelper.loadUriImageWithResize(userImage, roomImageUri, 100, 100);


        // With update false the counter is left for the caller, which sets it after this call.
        if (update) {
            int counterCur = curentIndex + 1;
            int counterAll = windowFloatingMessages.size();
            messageCounter.setText(String.valueOf(counterCur) + "/" + String.valueOf(counterAll));
        }

        // The listener is replaced on every call and reads currentMessage when clicked, so it acts
        // on whatever message is shown at that moment.
        btnTake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
                Bundle params = new Bundle();
                params.putString("ACTION", "OPEN");
                logger.logEvent("OUTER",params);

                // Tests the room type of currentMessage. Game
                // messages open as room type 1 with startGame set.
                if (currentMessage.getRoomType()==GAME_START){
                    openChatRoom(currentMessage.getUserName(), currentMessage.getUserId(), 1, true);
                }else {
                    openChatRoom(currentMessage.getUserName(), currentMessage.getUserId(), currentMessage.getRoomType(),false);
                }
                removeFloatingUser(rootPreviewView);
                stopSelf();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Drags the overlay. ACTION_DOWN records the window and finger start positions, ACTION_MOVE
     * moves the window by the finger delta, and ACTION_UP snaps it to a side unless it was
     * released near the close icon. Returning false leaves every event unconsumed.
     */
    private View.OnTouchListener userPictureTouchListiner = new View.OnTouchListener() {
        private int initialX;
        private int initialY;
        private float initialTouchX;
        private float initialTouchY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            startListen = true;

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:


                    // Cleared on each new touch. The move handler sets it again after 70 ms, and
                    // the release branch sets it when the window is dropped near the close icon.
                    isMoving = false;
                    initialX = dragParams.x;
                    initialY = dragParams.y;

                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();

                    break;
                case MotionEvent.ACTION_UP:

                    if (startListen) {
                        // The new position is the start position plus the finger's raw screen
                        // delta. For example, start x 0 with the finger moving from 100 to 400
                        // gives x 300.
                        dragParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                        dragParams.y = initialY + (int) (event.getRawY() - initialTouchY);

                        //Get the location of the quit checker
                        int[] qSCoords = new int[]{0, 0};
                        quitImage.getLocationOnScreen(qSCoords);

                        if (qSCoords[0] > 0 && qSCoords[1] > 0) {
                            // "Near" means within a fifth of the short screen side on both axes,
                            // for example 216 px when it is 1080. The break leaves the switch
                            // without snapping.
                            if (Math.abs(dragParams.x - qSCoords[0]) < mScreenWidth / 5 && Math.abs(dragParams.y - qSCoords[1]) < mScreenWidth / 5) {
                                isMoving = true;
                                break;
                            }
                        }
                    }
                    startListen = false;


                    // Snaps to one side by comparing x with half the short side. For example, with
                    // width 1080, x 600 becomes 1080 and x 300 becomes 0.
                    if (dragParams.x > (mScreenWidth / 2)) {
                        dragParams.x = mScreenWidth;
                    } else
                        dragParams.x = 0;

                    try {
                        // WindowManager throws IllegalArgumentException if the view is not
                        // attached, for example after removal. The catch block keeps the touch
                        // handler from crashing.
                        windowManager.updateViewLayout(rootPreviewView, dragParams);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }


                    break;
                case MotionEvent.ACTION_MOVE:

                    if (startListen) {

                        // Each move event posts another runnable that sets isMoving 70 ms later.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isMoving = true;
                            }
                        }, 70);
                        // Until firstDragHppened turns true, each move event schedules one more
                        // getDragEvent run one second later.
                        if (!firstDragHppened) {
                            mHandler.postDelayed(getDragEvent(), 1000);
                        }

                        try {
                            dragParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                            dragParams.y = initialY + (int) (event.getRawY() - initialTouchY);


                            windowManager.updateViewLayout(rootPreviewView, dragParams);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }

            return false;
        }
    };

    /**
     * Builds a new Runnable on each call. Its only effect is to set firstDragHppened.
     */
    private Runnable getDragEvent() {
        Runnable dragEvent = new Runnable() {
            @Override
            public void run() {
                if (!firstDragHppened) {
                    firstDragHppened = true;
                }
            }
        };

        return dragEvent;
    }

    /**
     * Creates the refresh runnable on the first call and then returns the cached one. While stop
     * is false, each run sends a refresh request for currentMessage's id and posts itself again
     * after REFRESH_TIME.
     */
    private Runnable updatePublicMessage() {
        if (refreshRunnable != null) {
            return refreshRunnable;
        }
        Runnable updatePublicMessage = new Runnable() {
            @Override
            public void run() {
                if (!stop){
                    Utils.Log("Message_serv", "start");
                     MessageRequests request=new MessageRequests(getApplicationContext());
                    // Reads currentMessage at run time, so after paging it refreshes whichever
                    // message is shown. The second argument is passed as the string "1".
                    request.refreshWindowService(String.valueOf(currentMessage.getUserId()),String.valueOf(1));
                    mHandler.postDelayed(updatePublicMessage(), REFRESH_TIME);
                }else {
                    Utils.Log("Message_serv", "stop");
                    VolleySingelton.getInstance(EllariaApplication.getAppContext()).cancelPendingRequests("refreshWindowServiceRequest");

                }

            }
        };
        refreshRunnable = updatePublicMessage;
        return updatePublicMessage;
    }


    /**
     * On API 23 and later the view is added only when overlay permission is held. Any
     * RuntimeException from addView is caught and the view stays detached.
     */
    public void addFloatingUser(View view, WindowManager.LayoutParams windowManagerLayoutParams) {
        try {

            if (Build.VERSION.SDK_INT >= 23) {
                if (Settings.canDrawOverlays(this)) {
                    windowManager.addView(view, windowManagerLayoutParams);
                }
            } else {
                windowManager.addView(view, windowManagerLayoutParams);
            }

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public void removeFloatingUser(View view) {
        try {
            // removeView throws IllegalArgumentException for a view that is not attached. Catching
            // it lets the close handlers and onDestroy each call this method.
            windowManager.removeView(view);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts MainActivity in a new task with the room extras. When startGame is true it also
     * attaches the game field taken from the latest onStartCommand intent.
     */
    public void openChatRoom(String username, long userId, int roomType, boolean startGame) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("openChatRoom", true);
        intent.putExtra("fromUserId", userId);
        intent.putExtra("myUsername", username);
        intent.putExtra("roomType", roomType);
        if (startGame){
            intent.putExtra("startGame",true);
            intent.putExtra("game", game);
        }else {
            intent.putExtra("startGame",false);
        }

        startActivity(intent);
    }

}
