/*
 * Long-running background service that keeps the user's presence and location up to date and pulls
 * new private messages into the local database. onCreate registers a receiver for two app
 * broadcasts, schedules a message poll one minute out and then every five hours, and starts an
 * alive ping whose interval grows with time since the first launch. Each onStartCommand takes a
 * one-shot network location fix, which is geocoded on a worker thread into country code and city
 * stored in preferences and the user singleton. Fetched messages return through
 * newMessagesArrived, which handles blogger-style items (floating tap window, receipt
 * confirmation, removal of items marked not to be saved) before handing the rest to a database
 * task. Bound clients reach the service object through LocalBinder.
 */
package in.ellaria.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import in.ellaria.ApplicationProperties;
import in.ellaria.GcmIntentService;
import in.ellaria.R;
import in.ellaria.activitys.MainActivity;
import in.ellaria.database.DB_AddMessagesFromServerToDB;
import in.ellaria.database.DatabaseCallbacks;
import in.ellaria.floating.newService.WindowFloatingService;
import in.ellaria.floating.service.ServiceFloatingTap;
import in.ellaria.im.AsyncConfirmMessageReceived;
import in.ellaria.im.AsyncReceiveMessages;
import in.ellaria.model.PrivateMessage;
import in.ellaria.network.asyncTaskRequests.AsyncIsAlive;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class EllariaService extends Service implements LocationManager.onLocationChanged,
        DatabaseCallbacks {

    public static final String TAG = "ELLARIA_SERVICE";
    private final Binder binder = new LocalBinder();
    private BroadcastReceiver receiver;
    /**
     * Written by the location callback and read by the geocoding thread.
     */
    private Location lastLocation;
    /**
     * Non-null only while a location fix is pending; it is cleared after the first fix or when the
     * network provider is disabled.
     */
    private LocationManager locationManager;
    /**
     * Runs the alive ping and message poll runnables; it is created in onCreate before isAlive so
     * the first post has a handler.
     */
    private Handler mHandler;
    /**
     * Milliseconds of the first recorded launch, used to stretch the alive ping interval.
     */
    private long time;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utils.Log("EllariaService", "onStartComand");

        // Stops any request left from an earlier start command so repeated starts never leave two
        // location listeners attached.
        if (locationManager != null) {
            locationManager.stopLocationSensor();
        }
        locationManager = new LocationManager(this.getApplicationContext(), this);
        // Only the network provider is used; if it is disabled the wrapper is dropped and no
        // location is gathered for this start.
        if (locationManager.isNetworkEnable()) {
            locationManager.startLocationNetwork();
        } else {
            locationManager.stopLocationSensor();
            locationManager = null;
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.Log("EllariaService", "onCreate");

        // Obtains the user singleton with the application context first; later calls in this
        // service use the no-argument form.
        UserInstance.getInstance(this.getApplicationContext());

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Load requests from senders with ids 10000 to 20000 are skipped only while a
                // receive task is already busy, for example id 15000 during a running fetch is
                // ignored; any other id still triggers a fetch, which is queued behind the running
                // one on the serial executor.
                if (intent.getAction().equals("in.ellaria.LOAD_MESSAGES_FROM_SERVER")) {
                    Utils.Log("Service user id", String.valueOf(intent.getLongExtra("userId", -1)));
                    long fromUserId = intent.getLongExtra("userId", -1);
                    if (!(fromUserId >= 10000 && fromUserId <= 20000 && AsyncReceiveMessages.isBusy())) {
                        receiveMessageFromServer();
                    }

                }
                if (intent.getAction().equals("in.ellaria.OUTER_OPEN")) {
                    Utils.Log("outermessageact", "receive service");
                    if (intent.getExtras() != null && intent.hasExtra("outerSenderId")) {
                        long senderId = intent.getLongExtra("outerSenderId", -1);

                        String outerUserName = intent.getExtras().getString("outerUserName", "Veemer");
                        String outerMessage = intent.getExtras().getString("outerMessage", "Message");
                        int outerRoomType = intent.getExtras().getInt("outerRoomType", -1);

                        // only open the floating window when this conversation is not already open
                        if (senderId != Utils.readLongFromSettings(EllariaService.this.getApplicationContext(), "currentOpen", -1)) {
                            Intent intent1 = new Intent(EllariaService.this.getApplicationContext(), WindowFloatingService.class);
                            intent1.putExtra("userId", senderId);
                            intent1.putExtra("message", outerMessage);
                            intent1.putExtra("userName", outerUserName);
                            intent1.putExtra("roomType", outerRoomType);
                            startService(intent1);
                        }

                    }
                }

            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("in.ellaria.LOAD_MESSAGES_FROM_SERVER");
        filter.addAction("in.ellaria.OUTER_OPEN");
        // Only broadcasters holding the app broadcast permission are delivered to this receiver.
        registerReceiver(receiver, filter, ApplicationProperties.BROADCAST_PERMISSION, null);
        mHandler = new Handler();
        // The first message poll runs one minute after creation; checkForNewMessages then
        // reschedules itself.
        mHandler.postDelayed(checkForNewMessages, 60 * 1000);
        isAlive();

    }

    /**
     * Gives bound clients in the same process direct access to the running service object.
     */
    public class LocalBinder extends Binder implements IServiceFunctions {

        @Override
        public void onDisconnect() {
        }

        @Override
        public EllariaService getInstance() {
            return EllariaService.this;
        }

    }

    @Override
    public void onDestroy() {
        Utils.Log("EllariaService", "onDestroy");
        if (locationManager != null) {
            locationManager.stopLocationSensor();
            locationManager = null;
        }
        // Removing the callbacks stops both self-rescheduling runnables; the catch covers
        // unregisterReceiver throwing when the receiver is not registered.
        try {
            mHandler.removeCallbacks(sendUpdateToServer);
            mHandler.removeCallbacks(checkForNewMessages);
            unregisterReceiver(receiver);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        super.onDestroy();

    }

    @Override
    public void onLocationChangedCallback(Location locatoin) {
        // Treats location as a one-shot fix: updates stop after the first callback until the next
        // onStartCommand.
        if (locationManager != null) {
            locationManager.stopLocationSensor();
            locationManager = null;
        }
        lastLocation = locatoin;
        // A 0,0 coordinate pair is treated as no fix and neither geocoded nor reported to
        // analytics.
        if (lastLocation != null
                && (lastLocation.getLongitude() != 0.0 || lastLocation.getLatitude() != 0.0)) {
            // Geocoding performs blocking network I/O, so it runs on its own thread rather than
            // the main thread.
            new Thread(getUserAddress).start();
            FlurryAgent.setLocation((float) lastLocation.getLatitude(), (float) lastLocation.getLongitude());
        }
    }

    // resolves the last location to country code and city and stores them
    private Runnable getUserAddress = new Runnable() {

        @Override
        public void run() {
            if (lastLocation != null) {
                Geocoder gcd = new Geocoder(EllariaService.this.getBaseContext(),
                        Locale.ENGLISH);
                try {

                    List<Address> addresses = gcd.getFromLocation(
                            lastLocation.getLatitude(),
                            lastLocation.getLongitude(), 1);
                    // Only the first match is used, since at most one result is requested.
                    if (addresses.size() > 0) {
                        String countryCode = addresses.get(0).getCountryCode();
                        String cityName = addresses.get(0).getLocality();

                        String s = "My Current Location is: " + countryCode
                                + ", " + cityName;
                        Log.w("Location", s);
                        SharedPreferences settings = EllariaService.this
                                .getSharedPreferences(
                                        "Prefs", 0);
                        final SharedPreferences.Editor editor = settings.edit();

                        // Null or empty values are not stored, so a previous country or city stays
                        // in place.
                        if (countryCode != null && !countryCode.equals("")) {
                            editor.putString("country_code",
                                    countryCode);
                            UserInstance.getInstance()
                                    .setCountryCode(countryCode);

                        }
                        if (cityName != null && !cityName.equals("")) {
                            editor.putString("city", cityName);
                            UserInstance.getInstance(EllariaService.this).setCity(cityName);

                        }

                        editor.apply();

                    }

                } catch (IOException | SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Sends the alive ping and reschedules itself with an interval based on seconds since the
     * first launch.
     */
    Runnable sendUpdateToServer = new Runnable() {
        @Override
        public void run() {

            AsyncIsAlive isAlive = new AsyncIsAlive();
            isAlive.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    UserInstance.getInstance().getmUserId());
            Date date = new Date();
            // Up to 3600 s the ping repeats every minute, up to 86400 s every hour, after that
            // daily. At exactly 3600 s both of the first two tests pass and the hourly value wins;
            // at 86400 s the daily value wins. For example, two hours after first launch the
            // difference is 7200 s, giving 3600000 ms.
            long difference = TimeUnit.MILLISECONDS.toSeconds(date.getTime() - time);
            int postTime = 60;
            if (difference <= 3600)
                postTime = 60000;
            if (difference >= 3600 && difference <= 86400)
                postTime = 3600000;
            if (difference >= 86400)
                postTime = 86400000;

            mHandler.postDelayed(sendUpdateToServer, postTime);
        }
    };

    Runnable checkForNewMessages = new Runnable() {
        @Override
        public void run() {
            receiveMessageFromServer();
            // After each poll the next one is scheduled five hours later.
            mHandler.postDelayed(checkForNewMessages, 5 * 60 * 60 * 1000);
        }
    };

    public void receiveMessageFromServer() {

        // A new task is created per fetch; the serial executor makes overlapping fetches run one
        // after another. Results come back through newMessagesArrived.
        AsyncReceiveMessages asyncReceiveMessage = new AsyncReceiveMessages();
        asyncReceiveMessage.dataBaseCallbacks = this;
        asyncReceiveMessage.executeOnExecutor(
                AsyncTask.RECEIVE_MESSAGES_SERIAL_EXECUTOR,
                UserInstance.getInstance().getmUserId());
    }

    @Override
    public void newMessagesArrived(boolean succeed, ArrayList<PrivateMessage> imArrayList) {
        // Iterates with an explicit Iterator so items can be removed from the list mid-loop
        // without a ConcurrentModificationException.
        if (imArrayList.size() > 0) {

            PrivateMessage messageRow;
            Iterator<PrivateMessage> i = imArrayList.iterator();
            while (i.hasNext()) {
                messageRow = i.next();
                // Only type 3 items whose JSON content has isBlogger set to true get special
                // handling; content that is not valid JSON is logged and the item is left in the
                // list.
                if (messageRow.getType()
                        == 3) {
                    try {
                        JSONObject messageData = new JSONObject(
                                messageRow.getContent());
                        if (messageData
                                .has("isBlogger")
                                && messageData
                                .getBoolean("isBlogger")) {
                            long fromUserId = messageRow.getSourceUserId();
                            String fromUsername = messageRow.getUserName();

                            long messageId = messageRow
                                    .getServerMessageId();
                            String url = "";
                            if (messageData.has("url"))
                                url = messageData
                                        .getString("url");

                            SharedPreferences settings = EllariaService.this
                                    .getSharedPreferences(
                                            "Prefs", 0);
                            boolean quickResponseOn = settings.getBoolean(
                                    "quickResponse", true);
                            boolean isOnNotification = settings.getBoolean(
                                    "notifications", true);
                            // The quick response setting defaults to on, so the floating tap
                            // window opens unless the user turned it off.
                            if (quickResponseOn) {
                                Intent floating = new Intent(EllariaService.this, ServiceFloatingTap.class);
                                floating.putExtra("fromUserId", fromUserId);
                                floating.putExtra("myUsername", fromUsername);
                                floating.putExtra("content", messageRow.getContent());
                                floating.putExtra("isBlogger", true);
                                floating.putExtra("msgServerID", messageId);
                                floating.putExtra("url", url);
                                startService(floating);
                            }

                            // Only an explicit saveDB of false takes the else path: receipt is
                            // confirmed to the server and the item is removed so it is never
                            // written to the database. A missing saveDB key keeps the item.
                            if (!(messageData.has("saveDB") && !messageData
                                    .getBoolean("saveDB"))) {

                            } else {
                                AsyncConfirmMessageReceived asyncConfirmMessageReceived = new AsyncConfirmMessageReceived(
                                        messageRow);
                                asyncConfirmMessageReceived
                                        .executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR, "");
                                i.remove();// messages that are not saved are dropped from the list
                            }

                            // Messages from source user 300 have their receipt confirmed even when
                            // they remain in the list to be saved.
                            if (fromUserId == 300L) {
                                AsyncConfirmMessageReceived asyncConfirmMessageReceived = new AsyncConfirmMessageReceived(
                                        messageRow);
                                asyncConfirmMessageReceived
                                        .executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR, "");
                            }
                        }
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                } else if (messageRow.getType() == 1) {


                } else if (messageRow.getType() == 2) {


                }
            }

            //adding messages from server to db

            if (imArrayList.size() > 0) {
                DB_AddMessagesFromServerToDB db_addMessagesFromServerToDB = new DB_AddMessagesFromServerToDB(getApplicationContext(), imArrayList, true);
                db_addMessagesFromServerToDB.executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR);
            }
        }


    }

    @Override
    public void messageSendResponse(boolean isDone, PrivateMessage messageRow) {

    }

    @Override
    public void loadMessagesDone(boolean succeed, ArrayList<PrivateMessage> imArrayList,
                                 int index) {

    }

    @Override
    public void addMessageToDBDone(boolean succeed, PrivateMessage imMessageInstance,
                                   boolean sendImmediate) {
        if (succeed) {
            if (sendImmediate) {
                if (imMessageInstance.getType() == 2) {

                }
            }
        }
    }


    /**
     * Stores the list as a "Count" entry plus one "IntValue_i" entry per element, so [7, 9]
     * becomes Count=2, IntValue_0=7, IntValue_1=9. Writing a shorter list leaves older higher keys
     * behind, but Count limits what is read back.
     */
    public void storeIntArray(ArrayList<Integer> array) {
        SharedPreferences prefs = getSharedPreferences(
                "unSendMessages", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("Count", array.size());
        for (int i = 0; i < array.size(); i++) {
            edit.putInt("IntValue_" + i, array.get(i));
        }
        edit.apply();
    }

    public ArrayList<Integer> getIntArrayFromPrefs() {
        SharedPreferences prefs = getSharedPreferences(
                "unSendMessages", Context.MODE_PRIVATE);
        int count = prefs.getInt("Count", 0);
        ArrayList<Integer> ret = new ArrayList<Integer>();
        for (int i = 0; i < count; i++) {
            // A missing entry falls back to its own index i.
            ret.add(prefs.getInt("IntValue_" + i, i));
        }
        return ret;
    }

    /**
     * Builds a message notification whose tap opens MainActivity with the sender's id and name.
     */
    private void generateNotification(String name, long senderId, String text) {
        SharedPreferences settings = this.getSharedPreferences(
                "Prefs", 0);
        boolean isOnNotification = settings.getBoolean(
                "notifications", true);
        boolean messagesOn = settings.getBoolean("messagesAlert", true);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("fromUserId", senderId);
        notificationIntent.putExtra("myUsername", name);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent so the extras always describe
        // the latest sender.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.icon))
                        .setSmallIcon(R.drawable.icon_white)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(text)
                        .setAutoCancel(true);
        // Sound is added only when the messages alert setting is on; the notification itself still
        // depends on the notifications setting below.
        if (messagesOn)
            mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(text));
        mBuilder.setContentIntent(contentIntent);

        if (isOnNotification) {
            // A single fixed id is used, so each new message notification replaces the previous
            // one.
            mNotificationManager.notify(GcmIntentService.MESSAGES_NOTIFICATION_ID, mBuilder.build());
        }

    }

    /**
     * A stored value of 0 means no launch time has been recorded yet, so the current time is saved
     * once and kept across restarts. The ping is then posted at once.
     */
    public void isAlive() {
        time = Utils.readLongFromSettings(getApplicationContext(), "isAliveLunchDate", 0);
        if (time == 0) {
            Date date = new Date();
            time = date.getTime();
            Utils.saveLongToSettings(getApplicationContext(), "isAliveLunchDate", time);
        }
        mHandler.post(sendUpdateToServer);
    }
}
