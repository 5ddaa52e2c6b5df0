/*
 * Holds the relative command paths for server endpoints, the base URL they are appended to, two
 * prebuilt photo URL prefixes, a preferences name and a helper that builds a Volley retry policy.
 * Callers join SERVER_URL and one of the command paths to get a full request address. The download
 * tasks also append query values after photoCMD and audioCMD.
 */
package in.ellaria.network;

import com.android.volley.DefaultRetryPolicy;

import java.util.Calendar;

public class RequestsConstants {

    /**
     * Used as a path segment inside SERVER_URL, so changing it moves every request built from
     * SERVER_URL to a different deployment directory.
     */
    private static final String SERVER_VERSION = "2.7";

    /**
     * Command paths have no leading slash because SERVER_URL already ends with one; a full address
     * is SERVER_URL followed by the path.
     */
    public static final String SIGNIN_CMD = "credential/signin.php";
    public static final String SIGNUP_CMD = "credential/signup.php";
    public static final String SMS_GET_CATEGORIES_CMD = "sms/getPreLoadedMessagesList.php";
    public static final String SMS_SEND_CMD = "sms/send_sms.php";

    public static final String AFTER_INTRO ="profile/after_first_intro.php";


    public static final String ASK_SEND ="ask/ask.php";

    public static final String PING_LINK_CLICK ="ask/pingLinkClicked.php";
    public static final String PING_ARRIVED_NOTIFICATION ="";
    public static final String GET_ANSWERS_LIST = "ask/getAnswersForStatus.php";
    public static final String GET_QUESTIONS_LIST = "ask/.php";

    public static final String GET_POST_TEXT = "feed/getStatusText.php";

    public static final String START_GAME ="games/startGame.php";
    public static final String END_GAME ="games/endGame.php";

    public static final String ANSWER_SEND ="ask/answer.php";

    public static final String ASK_REPORT = "ask/report_ask.php";
    public static final String SIGN_PAY_FOR_POST ="ask/signPayForPost.php";

    public static final String SET_ONLINE ="online/setOnline.php";

    public static final String GET_ONLINE_USERS = "online/getOnlineFriends.php";

    public static final String GET_ACTIVITIES = "activities/activities.php";

    public static final String SET_USER_HASHTAGS ="hashtags/setUserHashtags.php";
    public static final String GET_HOT_HASHTAGS ="hashtags/getHotHashtags.php";
    public static final String GET_USER_HASHTAGS ="hashtags/getUserHashtags.php";

    public static final String GET_USER_PUBLIC_POSTS = "messaging/readUserPublicPosts.php";


    public static final String SMS_GET_PERMISSION_CMD = "sms/getSmsPermission.php";
    public static final String SMS_VERIFY_CMD = "phone_numbers/setUserPhoneNumber.php";
    public static final String VERIFY_NUMBER_CMD = "phone_numbers/validate_number.php";
    public static final String VERIFY_CODE_CMD = "phone_numbers/validate_code.php";
    public static final String VERIFY_DELETE_CODE_CMD = "phone_numbers/validate_delete.php";

    public static final String SIGNUP_FACEBOOK_CMD = "credential/signup_facebook.php";
    public static final String CREDENTIAL_CMD = "credential/isCredentialExists.php";
    public static final String VALIDATE_USER_NAME = "profile/validateUsername.php";
    public static final String MESSAGE_REPORT_CMD = "chats/report.php";
    public static final String FOLLOW_CMD = "follow/follow.php";
    /**
     * This path and SEND_TEXT_MESSAGE_CMD have no directory prefix, so they resolve directly under
     * the cmd directory rather than a feature folder.
     */
    public static final String EDIT_PROFILE_CMD = "editProfile.php";
    public static final String PROFILE_PHOTO_CMD = "profile/updatePhoto.php";
    public static final String PROFILE_CMD = "profile/profile.php";
    public static final String OPEN_CHAT_ROOM_CMD = "chats/openChatRoom.php";
    public static final String CLOSE_CHAT_ROOM_CMD = "chats/deleteChatRoom.php";
    public static final String PHOTO_CHAT_ROOM_CMD = "chats/updateChatPhoto.php";
    public static final String UPDATE_CHAT_ROOM_CMD = "chats/updateChatRoom.php";
    public static final String SEND_TEXT_MESSAGE_CMD = "sendPrivateMessage.php";
    public static final String RECEIVE_MESSAGES = "messaging/receiveMessages.php";
    public static final String WINDOW_SERVICE_REFRESH = "messaging/readPreviewMessages.php";
    public static final String WINDOW_SERVICE_HIDE = "popup/user_clicked_hide.php";
    public static final String GET_FOLLOWERS_LIST = "follow/getFollowersList.php";
    public static final String GET_FOLLOWING_LIST = "follow/getFollowingList.php";
    public static final String UPDATE_USER_PROFILE = "profile/updateProfile.php";
    /**
     * SERVER_VERSION sits between the deploy and cmd segments, and the trailing slash lets command
     * paths and the photo prefixes below be appended directly.
     */
    public static final String SERVER_URL = "https://app.service.example/deploy/" + SERVER_VERSION +"/cmd/";
    public static final String SEARCH_CHATS_CMD = "search/search_chatrooms.php";
    public static final String SEARCH_MATCH_CMD = "search/search_match.php";
    public static final String SEARCH_PEOPLE_CMD = "search/search_ppl.php";
    public static final String GET_SUGGESTIONS_CMD = "sms/getDiscoverContent.php";
    public static final String GET_HOT_SUGGESTIONS_CMD = "sms/getDiscoverHotContent.php";
    public static final String GET_NEW_SUGGESTIONS_CMD = "sms/getDiscoverNewContent.php";
    public static final String ADD_SUGGESTION_CMD = "sms/sendSuggestedSMS.php";
    public static final String SMS_CONFESS_CMD = "sms/confess.php";
    public static final String SET_SUGESTION_LIKE_CMD = "sms/like_content.php";


  /**
   * Both end with a query parameter name and an equals sign, so the caller appends the file name
   * directly; the download tasks then add further parameters with an ampersand.
   */
  public static final String photoCMD = "photo.php?n=";
  public static final String audioCMD = "audio.php?f=";
    /**
     * The refresh value is the current epoch milliseconds read once, when this class is
     * initialised, not on each use. Every URL built from this prefix in one process therefore
     * carries the same refresh value. The caller appends the profile identifier after profile=.
     */
    public static final String ProfilePhotoUrlHQ = SERVER_URL + "profile/mypic.php?new=1&refresh=" +Calendar.getInstance().getTime().getTime() + "&profile=";
    /**
     * Uses the same one-time refresh value as ProfilePhotoUrlHQ, but points at the chat photo
     * command.
     */
    public static final String ChatePhotoUrlHQ = SERVER_URL + "chats/photo.php?new=1&refresh=" +Calendar.getInstance().getTime().getTime() + "&profile=";

    public static final String PREFS_NAME = "Prefs";
    public static final String SETTING_BACKUP_CMD = "";
    public static final String SETTING_RESTORE_CMD = "";


    /**
     * The timeout is in milliseconds and retries are set to zero, so a request that times out
     * fails at once instead of being resent; the backoff multiplier is Volley's default and has no
     * effect without retries.
     */
    public static DefaultRetryPolicy getDefaultRetryPolicy(int timeOut){
        return new DefaultRetryPolicy(timeOut,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }
}
