/*
 * Collects the constants the rest of the app shares: preference keys, broadcast action names,
 * server command fragments, permission request codes and a set of typefaces loaded from assets.
 * Two URL prefixes and all the typefaces are computed once when the class initialises, so their
 * values stay fixed for the life of the process. backupSettings reads eleven stored settings
 * through Utils, turns each into a string and hands them to SettingsBackupRequests in a fixed
 * order. restoreSettings only asks the same request class to restore. Both methods take the
 * application context from EllariaApplication rather than as a parameter.
 */
package in.ellaria;

import android.content.Context;
import android.graphics.Typeface;

import in.ellaria.network.volleyRequests.SettingsBackupRequests;
import in.ellaria.utils.Utils;

import java.util.Calendar;

/**
 * Holds app-wide constants, preference keys, broadcast actions and shared typefaces. The first
 * access to a field that is not a compile-time constant, such as a typeface or a photo URL,
 * initialises the class and creates every typeface at once. EllariaApplication.getInstance() must
 * already return the application by then. Constant strings and ints are inlined by the compiler,
 * so using them does not initialise the class.
 */
public class ApplicationProperties {

//////////////// Constant settings ///////////////////////


    public static final boolean DEBUG = false;

    /**
     * These are compile-time constants, so each class that uses them holds its own copy of the
     * value, and changing one here needs those classes rebuilt too.
     */
    public static final int PARSE_DEFAULT = -1;
    public static final int PARSE_FIELD = 3;
    public static final int SEARCH_RESULT = 4;
    public static final int HAND_SHAKE = 6;

    /**
     * The refresh value is the clock time in milliseconds, read once when the class initialises,
     * so every URL built from this prefix in one process carries the same value and only a new
     * process gets a new one. Callers append the profile id after the trailing profile=.
     * SERVER_URL is a compile-time constant, so it can be used before its declaration and already
     * holds its value here.
     */
    public static final String ProfilePhotoUrlHQ = ApplicationProperties.SERVER_URL + "profile/mypic.php?d=1&new=1&refresh=" + Calendar.getInstance().getTime().getTime() + "&profile=";
    /**
     * Built the same way as ProfilePhotoUrlHQ but with its own Calendar read, so the two refresh
     * values can differ by the milliseconds between the two initialisers.
     */
    public static final String ChatePhotoUrlHQ = ApplicationProperties.SERVER_URL + "chats/photo.php?d=1&new=1&refresh=" + Calendar.getInstance().getTime().getTime() + "&profile=";

    /**
     * These type codes are strings, not ints, so they match a value only through String.equals
     * with the same text, such as "1".
     */
    public static final String TYPE_EMAIL = "1";
    public static final String TYPE_TWITTER = "2";
    public static final String TYPE_FACEBOOK = "3";
    public static final String TYPE_GOOGLE_PLUS = "4";

    public static final String PREFS_NAME = "Prefs";
    public static final String PREFS_USERIDS = "Prefs_Ids";
    public static final String PREFS_PHOTO_LINKS = "Prefs_PL";

    /**
     * Intent action names: a receiver only gets an intent whose action string matches exactly, so
     * the sender and the receiver's filter must use the same constant.
     */
    public static final String BROADCAST_LOAD_MESSAGES_FROM_SERVER = "in.ellaria.LOAD_MESSAGES_FROM_SERVER";
    public static final String BROADCAST_MESSAGES_DB_UPDATED = "in.ellaria.MESSAGE_ADDED_TO_DB";
    public static final String BROADCAST_MESSAGE_STATUS_UPDATED = "in.ellaria.MESSAGE_STATUS_UPDATED";
    public static final String BROADCAST_USER_DELETED = "in.ellaria.USER_DELETED";
    public static final String BROADCAST_HANDSHAKE_DONE = "in.ellaria.HAND_SHAKE_FINISHED";
    public static final String BROADCAST_PERFORM_SEARCH = "in.ellaria.PERFORM_SEARCH";
    public static final String BROADCAST_NEW_MESSAGE_NOTIF = "in.ellaria.NEW_MESSAGE_NOTIF";
    public static final String BROADCAST_NEW_MESSAGES_ARRIVED = "in.ellaria.NEW_MESSAGES_ARRIVED";
    public static final String BROADCAST_NEW_ACTIVITY_NOTIF = "in.ellaria.NEW_ACTIVITY_NOTIF";
    public static final String BROADCAST_PROFILE_LOADED = "in.ellaria.PROFILE_LOADED";
    public static final String BROADCAST_OPEN_EXPLORE_ACTIVITY = "in.ellaria.OPEN_EXPLORE_ACTIVITY";
    public static final String BROADCAST_OUTER_OPEN = "in.ellaria.OUTER_OPEN";
    public static final String BROADCAST_DISMISS_ALL_MESSAGES = "in.ellaria.DISMISS_ALL_MESSAGES";
    public static final String BROADCAST_UPDATING_DATABASE_START = "in.ellaria.updating_database_start";
    public static final String BROADCAST_UPDATING_DATABASE_ENDED = "in.ellaria.updating_database_ended";
    public static final String BROADCAST_UPDATING_DATABASE_FAILED = "in.ellaria.updating_database_failed";
    /**
     * The app's own signature permission. Its receivers of these broadcasts are registered with it,
     * so they take them only from senders that hold it: this app.
     */
    public static final String BROADCAST_PERMISSION = "in.ellaria.permission.BROADCAST";

    /**
     * Base for server commands; the photo and audio fragments below end in a query parameter whose
     * value the caller appends. SERVER_VERSION is set on its own and is not taken from this path.
     */
    public static final String SERVER_URL = "https://app.api.example/deploy/2.7/cmd/";
    public static final String photoCMD = "photo.php?n=";
    public static final String audioCMD = "audio.php?f=";
    public static final String SERVER_VERSION = "2.6";

    /**
     * 1024 * 1024 is folded at compile time to 1048576.
     */
    public static final int SERVER_RESPONSE_LENGTH = 1024 * 1024;

    public static final String NEXMO_APP_ID = "YOUR_NEXMO_APP_ID";
    public static final String NEXMO_SHARED_SECRET_KEY = "YOUR_NEXMO_SHARED_SECRET_KEY";

    public static final String THUMBS_UP_STICKER = "_sticker_thumbs_up4_icon";

    public static final int MAX_PHOTO_RANDOM_NAME_LENGTH = 8;
    public static final int PICTURE_MAX_SIZE = 1024;
    public static final int VEEM_SIZE = 612;

    //////////////// Camera ///////////////////////

    public static final String CAMERA_SHOW_BUBBLE_TIP = "camera_show_bubble_tip";
    /**
     * For these and the settings keys below, the string value is what gets stored, not the field
     * name: renaming a field keeps saved data, while changing a value leaves what was saved under
     * the old key unread.
     */
    public static final String CAMERA_IS_FACE_DETECTED = "is_face_detected";
    public static final String CAMERA_LAUNCH_MODE = "camera_launch_mode";
    public static final String CAMERA_LAUNCH_COUNTER = "camera_launches_counter";

    //////////////// Settings keys ///////////////////////

    public static final String SHOW_PUBLIC_ICON_TIP = "show_public_icon_tip";
    public static final String SHOW_CHAT_LOCK_ICON_TIP = "show_chat_lock_icon_tip";
    public static final String SHOW_CHAT_WORLD_ICON_TIP = "show_chat_world_icon_tip";
    public static final String SHOW_CREATE_CHAT_ROOM_TIP = "showMyChatTip";
    public static final String SHOW_SHARE_CHAT_ROOM_TIP = "showShareMyChatTip";

    public static final String UPDATE_FAVORITE_COLUMN = "updateFavorite";

    public static final String APP_START_TIME = "appStartTime";
    public static final String LAST_OPEN_TIME = "last_open_time";
    public static final String CURRENT_OPEN_CHAT = "currentOpen";
    public static final String CURRENT_OPEN_ACTIVITY = "currentOpenActivity";

    /// AB testing
    public static final String AB_START_TAB = "start_tab";
    public static final String AB_START_TAB_SEND_PM = "start_tab_send_pm";
    public static final String AB_START_TAB_SENT_RESULT = "start_tab_sent_result";
    public static final String AB_START_TAB_CLOSE_APP = "start_tab_close_app";
    public static final String AB_IS_ACTIVATED_TAB = "is_activated_tab_ab";

    public static final String NEXT_POST_TEXT = "next_post_text";
    public static final String NEXT_POST_SHOW_LINKS = "next_post_show_links";
    public static final String NEXT_POST_IS_QUOTE = "next_post_is_quote";
    public static final String NEXT_POST_ASK_ID = "next_post_ask_id";
    public static final String NEXT_POST_SHOW_PROMOTED_ICON = "next_post_show_promoted";

    public static final String SHOW_ACTIVITIES_NOTIFICATION = "activity_notification";
    public static final String SHOW_NEW_MESSAGE_NOTIFICATION = "new_message_notification";

    public static final String SPEECH_LAN = "speech_lan";
    public static final String SPEECH_LAN_USER = "speech_lan_user";
    public static final String SHOW_INTRO = "showIntro";
    public static final String SHOW_TUTORIAL = "showTutorial";

    /**
     * TERMS_VERSION holds a version value itself rather than naming a stored key, unlike the
     * strings around it.
     */
    public static final String TERMS_VERSION = "1";
    public static final String AFTER_INTRO_FLAG = "after_intro";

    public static final String IS_SEND_CONTACTS = "sentContacts";
    public static final String SENDED_SMS_COUNTER = "sendedSmsCounter";

    /**
     * Request codes passed with permission requests and handed back in the result callback, so
     * each must differ from the others for the callback to tell which request answered; 56 is
     * declared after 52, outside the 51 to 55 run.
     */
    public static final int ELLARIA_PERMISSIONS_REQUEST = 51;
    public static final int MEMORY_PERMISSIONS_REQUEST = 52;
    public static final int MEMORY_PERMISSIONS_REQUEST_SCREENSHOT = 56;
    public static final int CONTACTS_PERMISSIONS_REQUEST = 53;
    public static final int READ_PHONE_STATE_PERMISSIONS_REQUEST = 54;
    public static final int GET_ACCOUNTS_PERMISSIONS_REQUEST = 55;

    public static final String IS_OPEN_SMS_CATEGORY = "isOpenSmsCategory";
    public static final String IS_OPEN_SMS_SUGGEST_ACTIVITY = "isOpenSmsSuggest";
    public static final String IS_OPEN_SMS_ANONYMOUS_ACTIVITY = "isOpenSmsActivity";
    public static final String IS_OPEN_SMS_DISCOVER_CATEGORY = "isOpenSmsDiscoverCategory";
    public static final String IS_OPEN_SMS_DISCOVER_CATEGORY_WITHOUT_TIP = "isOpenSmsDiscoverCategoryWithoutTip";
    public static final String OPEN_SMS_CATEGORY_COUNTER = "OpenSmsCategoryCounter";

    /**
     * These three keys are among those read by backupSettings, each with the default it gives
     * there.
     */
    public static final String SETTINGS_MESSAGES_ALERT = "messagesAlert";
    public static final String SETTINGS_NOTIFICATION = "notifications";
    public static final String SETTINGS_QUICK_RESPONSE = "quickResponse";

    /**
     * backupSettings reads VERIFY_DIALOG_SHOW_COUNTER with a default of 2, so a device that never
     * stored it backs up "2".
     */
    public static final String VERIFY_DIALOG_SHOW_COUNTER = "verify_dialog_show_counter";
    public static final String VERIFY_DIALOG_NEVER_SHOW_AGAIN = "verify_dialog_never_show_again";
    public static final String VERIFY_SMS_COUNTRY_CODE = "verify_sms_country_code";
    public static final String VERIFY_SMS_COUNTRY_ISO = "verify_sms_country_iso";
    public static final String VERIFY_NUMBER_IN_SERVER = "verify_number_in_server";

    public static final String VERIFY_SMS_NUMBER = "verify_sms_number";
    public static final String VERIFY_SMS_INVALID_CODE_COUNTER = "verify_sms_invalid_code_counter";
    public static final String VERIFY_NUMBER = "verify_number";

    public static final String SCREENSHOT_DIALOG_CHAT_SHOWED = "SCREENSHOT_DIALOG_CHAT_SHOWED";
    public static final String SCREENSHOT_DIALOG_FEED_SHOWED = "SCREENSHOT_DIALOG_FEED_SHOWED";

    public static final String Facebook_Plus = "Facebook_Plus";
    public static final String Line = "Line";
    public static final String WhatsApp = "WhatsApp";

    public static final String Plus = "Plus";
    public static final String Messages_Counter = "Messages_Sent";

    /**
     * Each createFromAsset call reads a font file from the app's assets during class
     * initialisation. If one file is missing the call throws, initialisation fails with
     * ExceptionInInitializerError, and later uses of the class raise NoClassDefFoundError. All
     * eleven fonts load together, even when a caller needs only one.
     */
    public static final Typeface fontRobotoMedium = Typeface.createFromAsset(EllariaApplication.getInstance().getAssets(), "fonts/Roboto_Medium.ttf");
    public static final Typeface fontRobotoLight = Typeface.createFromAsset(EllariaApplication.getInstance().getAssets(), "fonts/Roboto_Light.ttf");
    public static final Typeface fontRobotoLightItalic = Typeface.createFromAsset(EllariaApplication.getInstance().getAssets(), "fonts/Roboto_LightItalic.ttf");
    public static final Typeface fontAngry = Typeface.createFromAsset(EllariaApplication.getInstance().getAssets(), "fonts/angry.ttf");
    public static final Typeface fontPixel = Typeface.createFromAsset(EllariaApplication.getInstance().getAssets(), "fonts/pixel.otf");
    public static final Typeface fontDream = Typeface.createFromAsset(EllariaApplication.getInstance().getAssets(), "fonts/dream.otf");
    public static final Typeface fontColored = Typeface.createFromAsset(EllariaApplication.getInstance().getAssets(), "fonts/colored.ttf");
    public static final Typeface fontSketch = Typeface.createFromAsset(EllariaApplication.getInstance().getAssets(), "fonts/sketch.ttf");
    public static final Typeface fontBoo = Typeface.createFromAsset(EllariaApplication.getInstance().getAssets(), "fonts/boo.ttf");
    public static final Typeface fontWildWest = Typeface.createFromAsset(EllariaApplication.getInstance().getAssets(), "fonts/wild_west.ttf");
    public static final Typeface fontCamera = Typeface.createFromAsset(EllariaApplication.getInstance().getAssets(), "fonts/impact.ttf");

    /**
     * As an instance method it needs an instance, and creating one initialises the class, which
     * loads every typeface first. Each setting is read with the default given here, so one that
     * was never stored is sent as that default: an unset OPEN_SMS_CATEGORY_COUNTER goes out as "0"
     * and an unset SETTINGS_NOTIFICATION as "true".
     */
    public void backupSettings(){
        Context context = EllariaApplication.getInstance().getApplicationContext();

        int openSmsCategoryCounter = Utils.readIntegerFromSettings(context,OPEN_SMS_CATEGORY_COUNTER,0);
        boolean isOpenSmsCategory = Utils.readBooleanFromSettings(context, IS_OPEN_SMS_CATEGORY, false);
        boolean isOpenSmsSuggest = Utils.readBooleanFromSettings(context, IS_OPEN_SMS_SUGGEST_ACTIVITY, false);
        boolean isOpenSmsAnonActivity = Utils.readBooleanFromSettings(context, IS_OPEN_SMS_ANONYMOUS_ACTIVITY, false);
        boolean sentContacts = Utils.readBooleanFromSettings(context, IS_SEND_CONTACTS, false);
        boolean showTutorial = Utils.readBooleanFromSettings(context, SHOW_TUTORIAL, true);
        boolean verifyDialogNeverShow = Utils.readBooleanFromSettings(context, VERIFY_DIALOG_NEVER_SHOW_AGAIN, false);
        int verifyDialogShowCounter = Utils.readIntegerFromSettings(context, VERIFY_DIALOG_SHOW_COUNTER, 2);
        boolean notification = Utils.readBooleanFromSettings(context, SETTINGS_NOTIFICATION, true);
        boolean quickResponse = Utils.readBooleanFromSettings(context, SETTINGS_QUICK_RESPONSE, true);
        boolean messagesAlert = Utils.readBooleanFromSettings(context, SETTINGS_MESSAGES_ALERT, true);

        // String.valueOf turns booleans into "true" or "false" and ints into decimal text. The
        // eleven arguments are positional strings of a single type, so swapping two still
        // compiles; their order has to follow backupRequest's parameter order.
        SettingsBackupRequests settingsBackupRequests = new SettingsBackupRequests(context);
        settingsBackupRequests.backupRequest(String.valueOf(openSmsCategoryCounter),String.valueOf(isOpenSmsCategory),
                String.valueOf(isOpenSmsSuggest),String.valueOf(isOpenSmsAnonActivity),
                String.valueOf(sentContacts),String.valueOf(showTutorial),String.valueOf(verifyDialogNeverShow),
                String.valueOf(verifyDialogShowCounter),String.valueOf(notification),String.valueOf(quickResponse),
                String.valueOf(messagesAlert));
    }

    /**
     * Hands the whole restore to SettingsBackupRequests.restoreRequest; nothing is read or written
     * in this method itself.
     */
    public void restoreSettings(){
        Context context = EllariaApplication.getInstance().getApplicationContext();
        SettingsBackupRequests settingsBackupRequests = new SettingsBackupRequests(context);
        settingsBackupRequests.restoreRequest();
    }
}
