/*
 * Sets up crash reporting, image loading, analytics and the upload managers when the process
 * starts, and then acts as the hub for outgoing and incoming private chat messages. An outgoing
 * message is first stored by a database task. That task calls back into addMessageToDBDone, which
 * picks a send task or an upload manager by message type and broadcasts
 * "in.ellaria.MESSAGE_ADDED_TO_DB". The lastMessageRow field links a started upload to
 * privateVeemUploadSucceed, which later marks that row as sent. The static singleton and context
 * are only set once onCreate has run, and shared toast helpers show styled notices.
 */
package in.ellaria;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.common.soloader.SoLoaderShim;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.flurry.android.FlurryAgent;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.squareup.okhttp.OkHttpClient;

import in.ellaria.database.DB_AddMessagesFromServerToDB;
import in.ellaria.database.DB_AddOutgoingMessageToDB;
import in.ellaria.database.DB_UpdateMessagesStatus;
import in.ellaria.database.DB_UpdateStatusRead;
import in.ellaria.database.DatabaseCallbacks;
import in.ellaria.database.Status;
import in.ellaria.im.AsyncReceiveMessages;
import in.ellaria.im.AsyncSendMessage;
import in.ellaria.im.AsyncSendSticker;
import in.ellaria.model.PrivateMessage;
import in.ellaria.model.StickersCategory;
import in.ellaria.network.asyncTaskRequests.AsyncAddFbFriends;
import in.ellaria.network.asyncTaskRequests.AsyncGetFollowingList;
import in.ellaria.network.asyncTaskRequests.AsyncHandShake;
import in.ellaria.network.upload.Picture;
import in.ellaria.network.upload.PictureUploadManager;
import in.ellaria.network.upload.PrivateVeemUploadManager;
import in.ellaria.network.upload.Veem;
import in.ellaria.network.volleyRequests.UserProfileRequests;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.ApplicationLifecycleHandler;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.FacebookFriendsList;
import in.ellaria.utils.FbEvents;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import io.fabric.sdk.android.Fabric;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

@SuppressLint({"StaticFieldLeak", "SimpleDateFormat"})
public class EllariaApplication extends MultiDexApplication implements DatabaseCallbacks {

    private static final String TAG = "EllariaApplication";
    // Static copy of the application context, assigned at the start of onCreate; getAppContext
    // returns null before that.
    private static Context context;
    private static EllariaApplication singleton;
    // Holds the "app_has_crashed" setting as read during onCreate, so it reports the crash flag
    // left over from an earlier run rather than from this process.
    public static boolean isCrashed = false;
    private MixpanelAPI mMixpanel = null;
    private MediaPlayer mediaPlayer;
    private ArrayList<StickersCategory> ellariaStickersArray;
    // Writes the crash flag with commit() rather than apply() so it reaches disk before the
    // process dies, then passes the exception on to the handler that was default before.
    // androidDefaultUEH is captured in onCreate before this handler is installed, so it is already
    // set whenever this runs.
    private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Utils.Log(TAG, "Uncaught exception is: " + ex);
            SharedPreferences settings = getSharedPreferences("Prefs", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("app_has_crashed", true);
            editor.commit();
            androidDefaultUEH.uncaughtException(thread, ex);
        }
    };
    private Thread.UncaughtExceptionHandler androidDefaultUEH;


    private ApplicationLifecycleHandler applicationLifecycleHandler;
    private PrivateVeemUploadManager privateVeemUploadManager;
    private PictureUploadManager pictureUploadManager;
    // Single slot for the message whose veem or photo upload is in progress; starting a second
    // upload before the first succeeds overwrites it.
    private PrivateMessage lastMessageRow;
    private String notificationMessage;
    // Most recent toast from the notify helpers; most of them cancel it first so new notices
    // replace old ones instead of queuing.
    private Toast toast;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that code run later in this method can already reach the static
        // context.
        context = getApplicationContext();

        // Read before this process's crash handler is installed, so the value comes from a
        // previous run.
        isCrashed = Utils.readBooleanFromSettings(this, "app_has_crashed", false);

        singleton = this;

        Fabric.with(this, new Crashlytics());

        // A NullPointerException from the user lookup is caught here so startup continues without
        // Crashlytics user details.
        try {
            Crashlytics.setUserIdentifier(UserInstance.getInstance().getmUserId());
            Crashlytics.setUserName(Utils.readStringFromSettings(this, "currentOpenActivity", "No running activity"));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        Utils.Log(TAG, "reka App onCreate");

        // update the online status upon app creation
        ActionHelper.setOnline();

        // initialize fresco with okhttp
        OkHttpClient okHttpClient = Utils.getDefaultClient();
        // Fresco fetches images through the same OkHttp client that Utils.getDefaultClient
        // returns.
        ImagePipelineConfig config = OkHttpImagePipelineConfigFactory
                .newBuilder(context, okHttpClient)
                .build();
        // If the webp native library fails to load, the error is only printed and Fresco is still
        // initialized.
        try {
            SoLoaderShim.loadLibrary("webp");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        Fresco.initialize(context, config);

        // initiate the veem upload manager
        privateVeemUploadManager = new PrivateVeemUploadManager(new Veem(), getApplicationContext());
        pictureUploadManager = new PictureUploadManager(new Picture(), getApplicationContext());

        mediaPlayer = new MediaPlayer();

        // Identifies the user by Mixpanel's own distinct id rather than by the app's user id.
        mMixpanel = MixpanelAPI.getInstance(this, getResources().getString(R.string.mixpanel_token));
        mMixpanel.identify(mMixpanel.getDistinctId());

        // initiate the flurry agent
        initFlurry();

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this, getString(R.string.app_id));

        // The current default handler must be captured before it is replaced, because the custom
        // handler delegates to it.
        androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);

        applicationLifecycleHandler = new ApplicationLifecycleHandler();
        registerActivityLifecycleCallbacks(applicationLifecycleHandler);
        registerComponentCallbacks(applicationLifecycleHandler);

        // Runs last, after all SDKs and managers are ready.
        performHandShake();
        Utils.Log(TAG, "is crashed:" + (isCrashed() ? "yes" : "no"));

    }

    @Override
    public void onTerminate() {
        // Sends queued Mixpanel events; Android does not call onTerminate on real devices, so this
        // flush cannot be relied on.
        mMixpanel.flush();
        super.onTerminate();
    }


    // Inserts run on DB_SERIAL_EXECUTOR, so they are stored in call order. Because this
    // application is passed as the callback, addMessageToDBDone receives the result together with
    // sendToServer.
    public void addMessageToTable(PrivateMessage chatMessage, boolean sendToServer, String screenFlag) {

        DB_AddOutgoingMessageToDB addMessageToDB = new DB_AddOutgoingMessageToDB(getApplicationContext(), screenFlag, this, sendToServer);
        addMessageToDB.executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR, chatMessage);

    }


    @Override
    public void loadMessagesDone(boolean isSucceed, ArrayList<PrivateMessage> messages, int element) {
        // not used
    }


    // Does nothing if the insert failed. With sendToServer false it only broadcasts the added
    // message. Otherwise it chooses by type: 1 is text, 2 is a sticker or veem and 4 is a photo;
    // any other type is neither sent nor broadcast.
    @Override
    public void addMessageToDBDone(boolean isOk, PrivateMessage privateChatElement, boolean sendToServer) {

        // on successful adding of the message the task will send the message of the private chat
        if (isOk) {

            if (sendToServer) {
                switch (privateChatElement.getType()) {
                    // Text messages go straight to AsyncSendMessage, and this branch sends no
                    // broadcast.
                    case 1:
                        // Text message
                        AsyncSendMessage send = new AsyncSendMessage(this, getApplicationContext());
                        send.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, privateChatElement);
                        FbEvents.post("TEXT");

                        break;

                    case 2:

                        // ellaria and stickers

                        Intent intentMessageAdded = new Intent();
                        // The broadcast goes out as soon as the row exists, before the sticker
                        // send or upload has finished.
                        intentMessageAdded.setAction("in.ellaria.MESSAGE_ADDED_TO_DB");
                        try {
                            // Request code 0 with FLAG_UPDATE_CURRENT means every
                            // MESSAGE_ADDED_TO_DB broadcast in this class reuses one
                            // PendingIntent.
                            PendingIntent temp = PendingIntent.getBroadcast(getApplicationContext(), 0, intentMessageAdded, PendingIntent.FLAG_UPDATE_CURRENT);
                            temp.send();
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }

                        // The isSticker flag splits type 2 into stickers, sent directly, and
                        // veems, which go through the upload manager.
                        if (privateChatElement.isSticker()) {
                            AsyncSendSticker send1 = new AsyncSendSticker(this, getApplicationContext());

                            send1.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, privateChatElement);

                            FbEvents.post("STICKER");

                        } else {
                            // veem so let's prepare the object for uploading
                            getPrivateVeemUploadManager().getVeem().setPrivateMessage(privateChatElement);

                            // The row is stored in lastMessageRow so that privateVeemUploadSucceed
                            // can set its SENT flag once the upload reports success.
                            getPrivateVeemUploadManager().insertUploadedPhotoWhenReady();
                            lastMessageRow = privateChatElement;

                            FbEvents.post("VEEM");

                        }

                        // Runs on the thread pool, so it is not ordered with the inserts on
                        // DB_SERIAL_EXECUTOR; the target user id is passed as a string.
                        DB_UpdateStatusRead db_updateStatusRead = new DB_UpdateStatusRead(this);
                        db_updateStatusRead.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(privateChatElement.getTargetUserId()));

                        break;

                    case 4:

                        Intent intentPhotoMessageAdded = new Intent();
                        intentPhotoMessageAdded.setAction("in.ellaria.MESSAGE_ADDED_TO_DB");
                        try {
                            PendingIntent temp = PendingIntent.getBroadcast(getApplicationContext(), 0, intentPhotoMessageAdded, PendingIntent.FLAG_UPDATE_CURRENT);
                            temp.send();
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }

                        FbEvents.post("PHOTO");
                        // Goes through the getter, which creates the picture manager again if the
                        // field is null.
                        getPictureUploadManager().getPicture().setPrivateMessage(privateChatElement);
                        getPictureUploadManager().insertUploadedPhotoWhenReady();
                        // The photo path shares lastMessageRow with ellaria, so
                        // privateVeemUploadSucceed also completes photo messages.
                        lastMessageRow = privateChatElement;

                        DB_UpdateStatusRead db_updateStatusRead2 = new DB_UpdateStatusRead(this);
                        db_updateStatusRead2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(privateChatElement.getTargetUserId()));

                        break;
                }

            } else { // we only need to inform
                Intent intentMessageAdded = new Intent();
                intentMessageAdded.setAction("in.ellaria.MESSAGE_ADDED_TO_DB");
                try {
                    PendingIntent temp = PendingIntent.getBroadcast(getApplicationContext(), 0, intentMessageAdded, PendingIntent.FLAG_UPDATE_CURRENT);
                    temp.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public void messageSendResponse(boolean isSucceed, PrivateMessage message) {
        // not used
    }

    @Override
    public void newMessagesArrived(boolean isSucceed, ArrayList<PrivateMessage> messageArrayList) {

        // isSucceed is not checked; an empty list starts no task, and a null list would throw
        // here.
        if (messageArrayList.size() > 0) {
            // Incoming rows use the same DB_SERIAL_EXECUTOR as outgoing inserts, so the two kinds
            // of writes never overlap.
            DB_AddMessagesFromServerToDB db_addMessagesFromServerToDB = new DB_AddMessagesFromServerToDB(getApplicationContext(), messageArrayList, true);
            db_addMessagesFromServerToDB.executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR);

        }
    }

    // Builds a PrivateMessage from the caller's values and stores it; sendPushMessage becomes the
    // sendToServer flag of addMessageToTable.
    public void sendUserMessage(String tagPhoto, int typeText, boolean sendPushMessage, int status,
                                String messageScreenFlag, long targetUserId, boolean isSticker) {

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The timestamp is in GMT whatever the device zone is: at 15:30 local time in a UTC+2 zone
        // the stored string ends in "13:30:00".
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String formattedDate = df.format(c.getTime());

        // Long.parseLong throws if the current user id is null or not numeric, and then nothing is
        // stored.
        PrivateMessage object = new PrivateMessage((long) 1,
                Long.parseLong(UserInstance.getInstance().getmUserId()),
                targetUserId, messageScreenFlag, typeText, status, false, tagPhoto, formattedDate, -1);
        addMessageToTable(object, sendPushMessage, messageScreenFlag);

    }


    // Sets every user attribute before FlurryAgent.init, since the setters must run first.
    public void initFlurry() {
        // first we need to initialize the analytics service and after that to log events
        FlurryAgent.setLogEnabled(false);

        final String birthday = UserInstance.getInstance(this).getmBirthday();
        if (birthday != null && !birthday.equals("")) {
            // Birthdays must look like "04/15/1990"; if parsing or the age calculation fails, no
            // age is sent.
            SimpleDateFormat birthFormat = new SimpleDateFormat("MM/dd/yyyy");
            Date birtDate;
            try {
                birtDate = birthFormat.parse(birthday);
                int age = Utils.getAge(birtDate);
                FlurryAgent.setAge(age);
            } catch (ParseException | IllegalArgumentException | VerifyError e) {
                e.printStackTrace();
            }

        }

        final String gender = UserInstance.getInstance(this).getmGender();

        // 1 = male, 0 = female, -1 = unknown
        if (gender != null && !gender.equals("")) {
            // Matching ignores case, so "Male" gives 1; an empty, null or unknown value gives -1.
            if (gender.equalsIgnoreCase("male")) {
                FlurryAgent.setGender((byte) 1);
            } else if (gender.equalsIgnoreCase("female")) {
                FlurryAgent.setGender((byte) 0);
            } else
                FlurryAgent.setGender((byte) -1);
        } else
            FlurryAgent.setGender((byte) -1);

        final String user_id = UserInstance.getInstance(this).getmUserId();
        // A null user id or an id of "1" is not sent to Flurry.
        if (user_id != null && !user_id.equals("1"))
            FlurryAgent.setUserId(user_id);

        FlurryAgent.setVersionName(getVersion());

        FlurryAgent.init(this, getString(R.string.flurry_token));
    }

    // Returns null if this package cannot be looked up.
    public String getVersion() {
        String version = null;
        try {
            version = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    // Returns 0 if this package cannot be looked up.
    public int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    // Null until onCreate has run.
    public static EllariaApplication getInstance() {
        return singleton;
    }

    public static Context getAppContext() {
        return context;
    }

    public static boolean isCrashed() {
        return isCrashed;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void performHandShake() {
        // The handshake task is started with a single empty string argument on the thread pool.
        AsyncHandShake handShake = new AsyncHandShake(getApplicationContext());
        //noinspection AccessStaticViaInstance
        handShake.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    // Creates an empty list on first use, and the getter is synchronized with the setter. It
    // returns the live list, so callers share and change the same instance.
    synchronized public ArrayList<StickersCategory> getEllariaStickersArray() {
        if (ellariaStickersArray == null)
            ellariaStickersArray = new ArrayList<>();

        return ellariaStickersArray;
    }

    synchronized public void setEllariaStickersArray(ArrayList<StickersCategory> ellariaStickersArray) {
        this.ellariaStickersArray = ellariaStickersArray;
    }

    public boolean isAppInForeground() {
        // False until onCreate has created the lifecycle handler, which it also registers.
        return applicationLifecycleHandler != null && applicationLifecycleHandler.isAppInForeground();
    }

    public PrivateVeemUploadManager getPrivateVeemUploadManager() {
        return privateVeemUploadManager;
    }

    public void setLastMessageRow(PrivateMessage lastMessageRow) {
        this.lastMessageRow = lastMessageRow;
    }

    // the upload done using private veem object
    public void privateVeemUploadSucceed() {
        // A no-op when no upload is pending, for example when a second success report arrives
        // after the first one cleared the slot.
        if (lastMessageRow != null) {
            // OR-ing keeps any status bits the row already has and adds SENT's bit, so repeating
            // it would change nothing.
            int status = lastMessageRow.getStatus() | Status.SENT.flag;
            lastMessageRow.setStatus(status);

            // The database task receives the combined status as well as the row whose status field
            // was just updated.
            DB_UpdateMessagesStatus db_updateStatus = new DB_UpdateMessagesStatus(getApplicationContext(), status);
            db_updateStatus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lastMessageRow);

            Intent intentMessageAdded = new Intent();
            intentMessageAdded.setAction("in.ellaria.MESSAGE_ADDED_TO_DB");
            try {
                PendingIntent temp = PendingIntent.getBroadcast(getApplicationContext(), 0, intentMessageAdded, PendingIntent.FLAG_UPDATE_CURRENT);
                temp.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
            // Clearing the slot ensures a later success report cannot mark the same row again.
            lastMessageRow = null;
        }
    }

    private void fbAnalyticsIntroDone() {
        // Logs an "INTRO" event with STEP=DONE through the Facebook app events logger.
        AppEventsLogger logger = AppEventsLogger.newLogger(getAppContext());
        Bundle parameters = new Bundle();
        parameters.putString("STEP", "DONE");
        logger.logEvent("INTRO", parameters);
    }

    public void receiveMessagesFromServer() {

        // Skips the request while a receive task reports itself busy; the serial executor also
        // keeps receive tasks from overlapping.
        if (!AsyncReceiveMessages.isBusy()) {
            Utils.Log(TAG, "receive");
            AsyncReceiveMessages asyncReceiveMessage = new AsyncReceiveMessages();
            // Incoming results come back through newMessagesArrived on this application.
            asyncReceiveMessage.dataBaseCallbacks = this;
            asyncReceiveMessage.executeOnExecutor(AsyncTask.RECEIVE_MESSAGES_SERIAL_EXECUTOR, UserInstance.getInstance().getmUserId());
        }
    }

    // Three independent steps, each gated by its own saved flag; forceServer overrides only the
    // Facebook friends step. None of the three flags is written in this method.
    public void restoreFriendsListAndFBFriends(boolean forceServer) {
        if (!Utils.readBooleanFromSettings(getApplicationContext(), "after_intro", false)) {
            UserProfileRequests userProfileRequests = new UserProfileRequests(getApplicationContext());
            userProfileRequests.afterIntro();

            fbAnalyticsIntroDone();
        }
        if (!Utils.readBooleanFromSettings(getApplicationContext(), "restoredFriendList", false)) {
            AsyncGetFollowingList asyncGetFollowingList = new AsyncGetFollowingList(this, true);
            asyncGetFollowingList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if ((!Utils.readBooleanFromSettings(this, "addedFbFriends", false)) || forceServer) {
            FacebookFriendsList facebookFriendsList = new FacebookFriendsList(getApplicationContext());
            facebookFriendsList.loadFriendList(new FacebookFriendsList.FbFriendsCallback() {
                @Override
                public void result(boolean isSuccess, JSONArray fbFriends) {
                    if (isSuccess) {
                        // A successful load with no friends is only logged; a failed load does
                        // nothing.
                        if ((fbFriends == null) || (fbFriends.length() == 0)) {
                            Utils.Log(TAG, "fbfriends count: 0");
                        } else {
                            Utils.Log(TAG, "fbfriends count:" + fbFriends.toString());

                            // The current user id is passed as the task argument together with the
                            // loaded friends array.
                            AsyncAddFbFriends asyncAddFbFriends = new AsyncAddFbFriends(EllariaApplication.this, fbFriends);
                            asyncAddFbFriends.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, UserInstance.getInstance().getmUserId());
                        }
                    }
                }
            }, false);
        }
    }

    // Cancels any earlier toast, then shows a short full-width toast at the bottom with the accent
    // background and centered white text.
    public void notifyMessage(String message) { //Displayed at bottom of screen
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        View tview = toast.getView();
        tview.setBackgroundColor(ContextCompat.getColor(this, R.color.accent));

        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
        v.setTextColor(Color.WHITE);
        // MATCH_PARENT on the message view lets center gravity place the text across the whole
        // toast width.
        v.getLayoutParams().width = WindowManager.LayoutParams.MATCH_PARENT;
        v.setGravity(Gravity.CENTER);
        toast.setText(message);
        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    // Same styling as notifyMessage, but anchored to the top of the screen.
    public void notifyTopMessage(String message) { //Displayed at top of screen
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        View tview = toast.getView();
        tview.setBackgroundColor(ContextCompat.getColor(this, R.color.accent));

        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
        v.setTextColor(Color.WHITE);
        v.getLayoutParams().width = WindowManager.LayoutParams.MATCH_PARENT;
        v.setGravity(Gravity.CENTER);
        toast.setText(message);
        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, 0);
        toast.show();
    }

    // Unlike the other helpers, this one does not cancel the previous toast first. It uses the
    // base context, a red background and black text at the top, without changing the message width
    // or gravity.
    public void notifyRedMessage(String message) {
        toast = Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT);
        toast.getView().setBackgroundColor(Color.RED);
        TextView view = (TextView) toast.getView().findViewById(android.R.id.message);
        view.setTextColor(Color.BLACK);
        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, 0);
        toast.show();
    }

    // Same as notifyMessage, except the toast uses LENGTH_LONG.
    public void notifyLongMessage(String message) { //Displayed at bottom of screen
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        View tview = toast.getView();
        tview.setBackgroundColor(ContextCompat.getColor(this, R.color.accent));

        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
        v.setTextColor(Color.WHITE);
        v.getLayoutParams().width = WindowManager.LayoutParams.MATCH_PARENT;
        v.setGravity(Gravity.CENTER);
        toast.setText(message);
        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    // Plain holder with no handling of its own; whatever string is stored here is returned
    // unchanged by the getter.
    public void setNotificationMessage(String notificationMessage) {
        this.notificationMessage = notificationMessage;
    }

    // Creates the manager if it is null, so callers always receive an instance even before
    // onCreate has built one.
    public PictureUploadManager getPictureUploadManager() {
        if (pictureUploadManager == null)
            pictureUploadManager = new PictureUploadManager(new Picture(), getApplicationContext());
        return pictureUploadManager;
    }


}
