/*
 * Sends analytics events through the Facebook App Events SDK. The string constants supply event
 * names, bundle keys and bundle values. Each static helper that takes one String creates a fresh
 * AppEventsLogger from the application context, puts that String into a Bundle under a fixed key,
 * and logs the Bundle under a fixed event name. abResult instead takes the event name from its
 * caller, eventWithoutParams sends no Bundle, and deviceInfo fills the Bundle from Build fields.
 * No state is kept between calls, so the helpers can be called in any order.
 */
package in.ellaria.utils;

import android.os.Build;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import in.ellaria.EllariaApplication;

import java.util.concurrent.RejectedExecutionException;

public class FbEvents {

    /**
     * Event names, passed as the first argument to logEvent; the string is what shows up as the
     * event in reports.
     */
    public static final String NAME_APP_FIRST_START = "APP_FIRST_START";
    public static final String NAME_APP_START  = "APP_START";

    public static final String NAME_EDIT_PROFILE = "EDIT_PROFILE";
    public static final String NAME_SENT_MESSAGE = "SENT_MESSAGE";
    public static final String NAME_POST = "POST";
    public static final String NAME_INTRO = "INTRO";
    public static final String NAME_INTRODUCE = "INTRODUCE";
    public static final String NAME_FOLLOW = "FOLLOW";
    public static final String NAME_OPEN_CHAT = "OPEN_CHAT";
    public static final String NAME_OPEN_PROFILE = "OPEN_PROFILE";
    public static final String NAME_CLICKED_SEARCH = "CLICKED_SEARCH";
    public static final String NAME_CLICKED_PROFILE_HASHTAG = "CLICKED_PROFILE_HASHTAG";
    public static final String NAME_CLICKED_ACTIVITIES = "CLICKED_ACTIVITIES";
    public static final String NAME_CLICKED_SCREENSHOT = "CLICKED_SCREENSHOT";
    public static final String NAME_SIGN_UP_PROCESS = "SIGN_UP_PROCESS";
    public static final String NAME_SIGN_UP_ONCREATE = "SIGN_UP_ONCREATE";
    public static final String NAME_SIGN_UP_CLICKED = "SIGN_UP_CLICKED";
    public static final String NAME_SIGN_UP_COMPLETED = "SIGN_UP_COMPLETED";
    public static final String NAME_SCROLL_DOWN = "SCROLL_DOWN";
    public static final String NAME_OUTER = "OUTER";
    public static final String NAME_START_ELLARIA = "START_ELLARIA";

    public static final String NAME_CAMERA_LAUNCH = "CAMERA_LAUNCH";
    public static final String NAME_CAMERA_PHOTO_TAKEN = "CAMERA_PHOTO_TAKEN";
    public static final String NAME_CAMERA_SHARE = "CAMERA_SHARE";
    public static final String NAME_CAMERA_MAX_FACE_NUM = "CAMERA_MAX_FACE_NUM";
    public static final String NAME_CAMERA_FIRST_FACE_DETECTION = "CAMERA_FIRST_FACE_DETECTION";

    public static final String NAME_SHARE = "SHARE";

    public static final String NAME_OPEN_ONLINE = "OPEN_ONLINE";

    public static final String EVENT_NOTIFICATION_RECEIVED ="NOTIFICATION_RECEIVED";

    public static final String NAME_OPEN_PM_SLIDER = "OPEN_PM_SLIDER";

    public static final String NAME_SIGN_IN_COMPLETED = "SIGN_IN_COMPLETED";

    /**
     * Bundle keys; each helper writes exactly one of these, e.g. post writes TYPE and follow
     * writes FROM.
     */
    public static final String PARAM_TYPE = "TYPE";

    public static final String PARAM_FROM = "FROM";

    public static final String PARAM_ACTION = "ACTION";

    public static final String PARAM_BUBBLE_NAME = "BUBBLE_NAME";

    public static final String PARAM_RESULT = "RESULT";

    public static final String PARAM_STEP = "STEP";

    /**
     * Values for the STEP key: signUpProcess stores its argument under PARAM_STEP, so
     * signUpProcess(STEP_SCRIPT_START) logs SIGN_UP_PROCESS with STEP=SCRIPT_START.
     */
    public static final String STEP_SCRIPT_START = "SCRIPT_START";
    public static final String STEP_SCRIPT_END = "SCRIPT_END";
    public static final String STEP_PERMISSION_END = "PERMISSION_END";
    public static final String STEP_SCRIPT_FAILED = "SCRIPT_FAILED";

    public static final String STEP_GP_ALLOW_PERMISSION = "ALLOW_PERMISSION";
    public static final String STEP_GP_DENY_PERMISSION = "DENY_PERMISSION";
    public static final String STEP_GP_PERMISSION_SUCCESS = "GP_PERMISSION_SUCCESS";
    public static final String STEP_GP_PERMISSION_ERROR = "GP_PERMISSION_ERROR";

    public static final String STEP_FB_PERMISSION_SUCCESS = "FB_PERMISSION_SUCCESS";
    public static final String STEP_FB_PERMISSION_ERROR = "FB_PERMISSION_ERROR";
    public static final String STEP_FB_PERMISSION_CANCEL = "FB_PERMISSION_CANCEL";

    /**
     * Plain bundle values; the key each one lands under is set by whichever helper receives it,
     * e.g. follow(EVENT_PARAM_FROM_FEED) logs FOLLOW with FROM=FEED.
     */
    public static final String EVENT_PARAM_SHARE_TYPE_TOAST ="TOAST";

    public static final String EVENT_PARAM_SHARE_POPUP_CLICK = "SHARE_CLICKED";
    public static final String EVENT_PARAM_SHARE_POPUP_SHOW = "SHARE_WINDOW_SHOW";

    public static final String EVENT_NAME_AB_START_TAB = "AB_START_TAB";
    public static final String EVENT_NAME_AB_START_TAB_RESULT = "AB_START_TAB_RESULT";

    public static final String EVENT_NAME_INSTALL_SOURCE = "INSTALL_SOURCE";
    public static final String EVENT_NAME_POPUP_SETTINGS = "POPUP_SETTINGS";

    public static final String EVENT_PARAM_APP_START_MAIN = "MAIN";
    public static final String EVENT_PARAM_APP_START_POPUP1 = "POPUP_1";
    public static final String EVENT_PARAM_APP_START_POPUP2 = "POPUP_2";

    public static final String EVENT_PARAM_POST_TEXT = "TEXT";
    public static final String EVENT_PARAM_POST_PHOTO = "PHOTO";
    public static final String EVENT_PARAM_POST_STICKER = "STICKER";
    public static final String EVENT_PARAM_POST_VEEM = "VEEM";

    public static final String EVENT_PARAM_FROM_INTRO = "INTRO";
    public static final String EVENT_PARAM_FROM_SLIDER = "SLIDER";
    public static final String EVENT_PARAM_FROM_FEED = "FEED";
    public static final String EVENT_PARAM_FROM_CHAT = "CHAT";
    public static final String EVENT_PARAM_FROM_POST = "POST";
    public static final String EVENT_PARAM_FROM_SEARCH = "SEARCH";
    public static final String EVENT_PARAM_FROM_PROFILE = "PROFILE";
    public static final String EVENT_PARAM_FROM_ONLINE = "PROFILE_POPUP";
    public static final String EVENT_PARAM_FROM_PROFILE_POPUP = "PROFILE_POPUP";
    public static final String EVENT_PARAM_FROM_SUGGESTION = "SUGGESTION";

    public static final String EVENT_PARAM_INTRO_PHONE = "PHONE";
    public static final String EVENT_PARAM_INTRO_HASHTAGS = "HASHTAGS";
    public static final String EVENT_PARAM_INTRO_USERNAME = "USERNAME";
    public static final String EVENT_PARAM_INTRO_FOLLOW = "FOLLOW";
    public static final String EVENT_PARAM_INTRO_DONE = "DONE";

    public static final String EVENT_PARAM_SIGN_UP_FB = "FB";
    public static final String EVENT_PARAM_SIGN_UP_GP = "GP";
    public static final String EVENT_PARAM_SIGN_UP_EMAIL = "EMAIL";

    public static final String EVENT_PARAM_TYPE_USER_PROFILE = "ANOTHER_USER_PROFILE";
    public static final String EVENT_PARAM_TYPE_MY_PROFILE = "MY_PROFILE";

    public static final String EVENT_PARAM_MESSAGE_SENT_CHAT = "CHAT";
    public static final String EVENT_PARAM_MESSAGE_SENT_PRIVATE = "PRIVATE";
    public static final String EVENT_PARAM_MESSAGE_SENT_PUBLIC = "PUBLIC";
    public static final String EVENT_PARAM_MESSAGE_SENT_SMS = "SMS";
    public static final String EVENT_PARAM_MESSAGE_HI_CHAT_ROOM = "HI_CHAT_ROOM";
    public static final String EVENT_PARAM_MESSAGE_HI_ONLINE = "HI_ONLINE";

    public static final String EVENT_PARAM_POPUP_ON = "ON";
    public static final String EVENT_PARAM_POPUP_OFF = "OFF";

    public static final String EVENT_PARAM_OUTER_ACTION_OPEN = "OPEN";
    public static final String EVENT_PARAM_OUTER_ACTION_HIDE = "HIDE";

    /**
     * Logs a caller-named event with its outcome under the RESULT key, e.g.
     * abResult(EVENT_NAME_AB_START_TAB_RESULT, "MAIN") sends AB_START_TAB_RESULT {RESULT: MAIN}.
     */
    public static void abResult(String eventName, String str) {
        try {
            // A new logger is built on every call from the application-wide context, so the helper
            // does not depend on any Activity being alive.
            AppEventsLogger logger = AppEventsLogger.newLogger(EllariaApplication.getAppContext());

            Bundle bundle = new Bundle();
            bundle.putString(FbEvents.PARAM_RESULT, str);
            logger.logEvent(eventName, bundle);
        } catch (RejectedExecutionException e) {
            // Only RejectedExecutionException, which an executor throws when it refuses a task, is
            // caught here; any other exception from the SDK reaches the caller.
            e.printStackTrace();
        }
    }
    /**
     * Logs the given string as an event name with no parameters attached.
     */
    public static void eventWithoutParams(String str) {
        try {
            AppEventsLogger logger = AppEventsLogger.newLogger(EllariaApplication.getAppContext());

            logger.logEvent(str);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }
    public void fbEvent(String eventName, String param, Bundle bundle) {
    }
    /**
     * Logs POST with the kind of post under TYPE, e.g. post(EVENT_PARAM_POST_PHOTO) sends POST
     * {TYPE: PHOTO}.
     */
    public static void post(String str) {
        try {
            AppEventsLogger logger = AppEventsLogger.newLogger(EllariaApplication.getAppContext());

            Bundle bundle = new Bundle();
            bundle.putString(FbEvents.PARAM_TYPE, str);
            logger.logEvent(FbEvents.NAME_POST, bundle);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }
    /**
     * Logs FOLLOW with the screen the follow came from under FROM.
     */
    public static void follow(String str) {
        try {
            AppEventsLogger logger = AppEventsLogger.newLogger(EllariaApplication.getAppContext());

            Bundle bundle = new Bundle();
            bundle.putString(FbEvents.PARAM_FROM, str);
            logger.logEvent(FbEvents.NAME_FOLLOW, bundle);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }
    /**
     * Logs CLICKED_SCREENSHOT with the source under FROM.
     */
    public static void screenshot(String str) {
        try {
            AppEventsLogger logger = AppEventsLogger.newLogger(EllariaApplication.getAppContext());

            Bundle bundle = new Bundle();
            bundle.putString(FbEvents.PARAM_FROM, str);
            logger.logEvent(FbEvents.NAME_CLICKED_SCREENSHOT, bundle);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }
    /**
     * Logs OPEN_CHAT with the source under FROM, e.g. openChat(EVENT_PARAM_FROM_SEARCH) sends
     * FROM=SEARCH.
     */
    public static void openChat(String str) {
        try {
            AppEventsLogger logger = AppEventsLogger.newLogger(EllariaApplication.getAppContext());

            Bundle bundle = new Bundle();
            bundle.putString(FbEvents.PARAM_FROM, str);
            logger.logEvent(FbEvents.NAME_OPEN_CHAT, bundle);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }
    /**
     * Logs OPEN_PROFILE with the profile kind under TYPE rather than FROM, e.g.
     * openProfile(EVENT_PARAM_TYPE_MY_PROFILE) sends TYPE=MY_PROFILE.
     */
    public static void openProfile(String str) {
        try {
            AppEventsLogger logger = AppEventsLogger.newLogger(EllariaApplication.getAppContext());

            Bundle bundle = new Bundle();
            bundle.putString(FbEvents.PARAM_TYPE, str);
            logger.logEvent(FbEvents.NAME_OPEN_PROFILE, bundle);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }
    /**
     * Logs SIGN_UP_CLICKED with the sign-up method under TYPE, e.g. EVENT_PARAM_SIGN_UP_GP gives
     * TYPE=GP.
     */
    public static void signUpClicked(String str) {
        try {
            AppEventsLogger logger = AppEventsLogger.newLogger(EllariaApplication.getAppContext());

            Bundle bundle = new Bundle();
            bundle.putString(FbEvents.PARAM_TYPE, str);
            logger.logEvent(FbEvents.NAME_SIGN_UP_CLICKED, bundle);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }
    /**
     * Logs SIGN_UP_COMPLETED with the sign-up method under TYPE.
     */
    public static void signUpCompleted(String str) {
        try {
            AppEventsLogger logger = AppEventsLogger.newLogger(EllariaApplication.getAppContext());

            Bundle bundle = new Bundle();
            bundle.putString(FbEvents.PARAM_TYPE, str);
            logger.logEvent(FbEvents.NAME_SIGN_UP_COMPLETED, bundle);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }


    /**
     * Logs CAMERA_PHOTO_TAKEN with the argument under BUBBLE_NAME, the only helper that uses that
     * key.
     */
    public static void comicPhotoTaken(String str) {
        try {
            AppEventsLogger logger = AppEventsLogger.newLogger(EllariaApplication.getAppContext());

            Bundle bundle = new Bundle();
            bundle.putString(FbEvents.PARAM_BUBBLE_NAME, str);
            logger.logEvent(FbEvents.NAME_CAMERA_PHOTO_TAKEN, bundle);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }
    /**
     * Logs CAMERA_SHARE with the argument under TYPE.
     */
    public static void comicShare(String str) {
        try {
            AppEventsLogger logger = AppEventsLogger.newLogger(EllariaApplication.getAppContext());

            Bundle bundle = new Bundle();
            bundle.putString(FbEvents.PARAM_TYPE, str);
            logger.logEvent(FbEvents.NAME_CAMERA_SHARE, bundle);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }
    /**
     * Logs CAMERA_MAX_FACE_NUM with the argument under RESULT; the count must be turned into a
     * String by the caller.
     */
    public static void comicMaxFaceNum(String str) {
        try {
            AppEventsLogger logger = AppEventsLogger.newLogger(EllariaApplication.getAppContext());

            Bundle bundle = new Bundle();
            bundle.putString(FbEvents.PARAM_RESULT, str);
            logger.logEvent(FbEvents.NAME_CAMERA_MAX_FACE_NUM, bundle);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs SIGN_UP_PROCESS with one of the STEP_ values under STEP, so a sequence of calls traces
     * how far sign-up got.
     */
    public static void signUpProcess(String str) {
        try {
            AppEventsLogger logger = AppEventsLogger.newLogger(EllariaApplication.getAppContext());

            Bundle bundle = new Bundle();
            bundle.putString(FbEvents.PARAM_STEP, str);
            logger.logEvent(FbEvents.NAME_SIGN_UP_PROCESS, bundle);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs a DEVICE_INFO event describing the handset and the current user id.
     */
    public static void deviceInfo() {
        // Written to the local log before the try block, so this line still appears even if
        // building or sending the event fails.
        Utils.Log("FbEvent", "model: " +Build.MODEL + " brand "+ Build.BRAND  +"  sdk version: " + Build.VERSION.SDK_INT + "  version " +  Build.VERSION.RELEASE + " ");
        try {
            AppEventsLogger logger = AppEventsLogger.newLogger(EllariaApplication.getAppContext());

            Bundle bundle = new Bundle();
            bundle.putString("BRAND", Build.BRAND);
            bundle.putString("DEVICE", Build.DEVICE);
            bundle.putString("MODEL", Build.MODEL);
            // Bundle values here are all strings; concatenating with "" turns the int SDK level,
            // e.g. 28, into "28".
            bundle.putString("SDK_NUM", "" + Build.VERSION.SDK_INT);
            bundle.putString("ANDROID_VERSION", "" + Build.VERSION.RELEASE);
            // The user id comes from the shared UserInstance; concatenation renders it as decimal
            // text in the ID entry.
            bundle.putString("ID", "" + UserInstance.getInstance().getmUserIdLong());
            Utils.Log("FbEvent","id: "+ UserInstance.getInstance().getmUserIdLong());
            logger.logEvent("DEVICE_INFO", bundle);
        } catch (Exception e) {
            // Unlike the other helpers this catches every Exception, so a failure reading
            // UserInstance or the SDK never reaches the caller.
            e.printStackTrace();
        }

    }

}
