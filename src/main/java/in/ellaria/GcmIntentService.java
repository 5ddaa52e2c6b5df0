/*
 * Turns each push intent into app state. A message push broadcasts a load request for the sender's
 * messages and sets the new-message flag. If the sender is known and quick response is enabled, it
 * also asks for the floating window. An activity push sets the activities flag and may post its
 * own system notification. Both paths raise the launcher badge through increaseBadge and setBadge,
 * which keep the count in the badgeCount setting and broadcast it. IntentService runs the intents
 * one at a time on a worker thread, and the static helpers can be called from any Context.
 */
package in.ellaria;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import in.ellaria.activitys.MainActivity;
import in.ellaria.utils.Utils;

/**
 * Handles the push messages (com.google.android.c2dm.intent.RECEIVE, data as string extras):
 * <ul>
 * <li>type "message" (the default): userId, userName, message, roomType. Asks EllariaService to
 * receive the new messages (LOAD_MESSAGES_FROM_SERVER), which stores them and shows the message
 * notification (id 119), lights the drawer's new-message icon and, with quick response on, opens
 * the floating message window (OUTER_OPEN).</li>
 * <li>type "activity": message. Lights the activities icon and shows notification 18.</li>
 * </ul>
 * It also clears those notifications and the launcher badge for the screens that show them.
 */
public class GcmIntentService extends IntentService {

    private static final String TAG = "GcmIntentService";

    public static final int MESSAGES_NOTIFICATION_ID = 119;
    public static final int ACTIVITY_NOTIFICATION_ID = 18;

    private static final String TYPE_ACTIVITY = "activity";
    private static final String BADGE_COUNT = "badgeCount";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one without extras, carries no push data, so nothing is flagged,
        // broadcast or counted.
        if (intent == null)
            return;
        Bundle extras = intent.getExtras();
        if (extras == null || extras.isEmpty())
            return;
        Utils.Log(TAG, "push: " + extras.toString());

        // Any type other than "activity", including a missing one, is handled as a message push.
        if (TYPE_ACTIVITY.equals(extras.getString("type"))) {
            // A missing message becomes an empty string, which later skips the system notification
            // while the flag and badge are still set.
            onActivityPush(extras.getString("message", ""));
        } else {
            // A missing or non-numeric userId becomes -1, which later keeps the floating window
            // from opening; roomType gets the same -1 default and is narrowed to int.
            long userId = parseLong(extras.getString("userId"), -1);
            int roomType = (int) parseLong(extras.getString("roomType"), -1);
            onMessagePush(userId, extras.getString("userName", "Veemer"), extras.getString("message", "Message"), roomType);
        }
    }

    private void onMessagePush(long userId, String userName, String message, int roomType) {
        // The load broadcast goes out even when userId is -1, with -1 as its extra.
        Intent loadMessages = new Intent(ApplicationProperties.BROADCAST_LOAD_MESSAGES_FROM_SERVER);
        loadMessages.putExtra("userId", userId);
        sendBroadcast(loadMessages);

        // The flag persists in settings, unlike the broadcast that follows, which only reaches
        // receivers registered at that moment.
        Utils.saveBooleanToSettings(this, ApplicationProperties.SHOW_NEW_MESSAGE_NOTIFICATION, true);
        sendBroadcast(new Intent(ApplicationProperties.BROADCAST_NEW_MESSAGE_NOTIF));
        increaseBadge(this);

        // quickResponse counts as on when it was never saved; setPackage keeps the window request
        // inside this app's package.
        if (userId != -1 && Utils.readBooleanFromSettings(this, "quickResponse", true)) {
            Intent outerOpen = new Intent(ApplicationProperties.BROADCAST_OUTER_OPEN);
            outerOpen.putExtra("outerSenderId", userId);
            outerOpen.putExtra("outerUserName", userName);
            outerOpen.putExtra("outerMessage", message);
            outerOpen.putExtra("outerRoomType", roomType);
            outerOpen.setPackage(getPackageName());
            sendBroadcast(outerOpen);
        }
    }

    private void onActivityPush(String text) {
        Utils.saveBooleanToSettings(this, ApplicationProperties.SHOW_ACTIVITIES_NOTIFICATION, true);
        sendBroadcast(new Intent(ApplicationProperties.BROADCAST_NEW_ACTIVITY_NOTIF));
        increaseBadge(this);

        // The flag, broadcast and badge above happen even when notifications are turned off or the
        // text is empty; only the system notification is skipped.
        SharedPreferences settings = getSharedPreferences(ApplicationProperties.PREFS_NAME, 0);
        if (!settings.getBoolean("notifications", true) || text.equals(""))
            return;

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code ACTIVITY_NOTIFICATION_ID with FLAG_CANCEL_CURRENT replaces any earlier
        // PendingIntent for this notification, and notify with the same id replaces an earlier
        // activity notification instead of stacking a second one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, ACTIVITY_NOTIFICATION_ID,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
                .setSmallIcon(R.drawable.icon_white)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // The default sound is added only when messagesAlert is on, which it is when never saved;
        // otherwise the notification is posted without it.
        if (settings.getBoolean("messagesAlert", true))
            builder.setDefaults(Notification.DEFAULT_SOUND);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(ACTIVITY_NOTIFICATION_ID, builder.build());
    }

    public static void cancelNotification(Context context, int id) {
        // A null context is ignored instead of failing on getSystemService.
        if (context == null)
            return;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    /**
     * Clears the unread count on the launcher icon.
     */
    public static void setBadgeToZero(Context context) {
        if (context == null)
            return;
        setBadge(context, 0);
    }

    /**
     * Reads the stored count, 0 if it was never saved, and writes one more: a stored 3 becomes 4,
     * and 4 is broadcast.
     */
    private static void increaseBadge(Context context) {
        int count = Utils.readIntegerFromSettings(context, BADGE_COUNT, 0);
        setBadge(context, count + 1);
    }

    /**
     * Launchers that show counts on icons listen for BADGE_COUNT_UPDATE.
     */
    private static void setBadge(Context context, int count) {
        // The count is stored before the broadcast, so the next increaseBadge read starts from
        // this value, and setBadgeToZero really restarts the count at 0.
        Utils.saveIntToSettings(context, BADGE_COUNT, count);
        Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badgeIntent.putExtra("badge_count", count);
        badgeIntent.putExtra("badge_count_package_name", context.getPackageName());
        badgeIntent.putExtra("badge_count_class_name", MainActivity.class.getName());
        context.sendBroadcast(badgeIntent);
    }

    private static long parseLong(String value, long defaultValue) {
        // Surrounding whitespace is trimmed, so " 42 " gives 42; null, or any text Long.parseLong
        // rejects such as "abc", gives defaultValue.
        if (value == null)
            return defaultValue;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
