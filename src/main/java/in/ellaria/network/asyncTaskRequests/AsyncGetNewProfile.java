/*
 * Loads a user's extended profile from the server in the background, builds a UserExtendedProfile
 * from the JSON reply and hands it to a consumer along with a status code. The consumer is either
 * the one screen passed to the constructor or, in save mode, the preferences, the shared user
 * instance and a broadcast. For the signed-in user's own id, doInBackground first tries a local
 * cache and posts that result if it parses, then still queries the server and refreshes the cache.
 * parseProfileJson fills the profile and haveHashtags fields, which postResult reads afterwards,
 * so a parse must run before its result is posted.
 */
package in.ellaria.network.asyncTaskRequests;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.EllariaApplication;
import in.ellaria.activitys.ChatRoomActivity;
import in.ellaria.activitys.ProfileActivity;
import in.ellaria.activitys.privateMessage.PrivateMessageActivity;
import in.ellaria.activitys.profile.NewProfileActivity;
import in.ellaria.fragments.ProfileDialogFragment;
import in.ellaria.model.ChatRoom;
import in.ellaria.model.UserExtendedProfile;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.CacheXmlJsonManager;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncGetNewProfile extends AsyncTask<String, Void, Integer> {

    /**
     * The base address and command path are joined with the query arguments in doInBackground to
     * form the GET request URL.
     */
    private final String serverUrl = "https://app.example/deploy/2.7/cmd/";
    private final String PROFILE_CMD = "profile/profile.php";
    /**
     * Set by parseProfileJson and sent as an extra in the save-mode broadcast. It is left
     * unchanged when the reply has no usable hashtags key, so a value from the cached parse can
     * carry over to the server parse.
     */
    private boolean haveHashtags = false;

    private OkHttpClient client;

    /**
     * Status codes returned by doInBackground and passed to listeners. Parse failures and network
     * failures both map to CONNECTION_ERROR.
     */
    public static final int PROFILE_LOADED = 1;
    public static final int PROFILE_DOES_NOT_EXISTS = 2;
    public static final int CONNECTION_ERROR = 3;

    /**
     * Each constructor sets at most one of these listener fields, and postResult posts to every
     * one that is non-null.
     */
    private ProfileActivity profileActivity;
    private NewProfileActivity newProfileActivity;
    private ProfileDialogFragment profileDialogFragment;
    private ChatRoomActivity chatRoomActivity;
    private PrivateMessageActivity privateMessageActivity;
    private Context mContext;

    private CacheXmlJsonManager cacheManager;

    private Handler mHandler;

    /**
     * When true, results go to the preferences, the shared user instance and a broadcast instead
     * of to a listener. Only the two-argument constructor can set it.
     */
    private boolean saveResult;

    /**
     * Written by parseProfileJson and read by postResult. It stays null until a parse reaches the
     * constructor call, and a failed later parse leaves any earlier value in place.
     */
    private UserExtendedProfile profile;

    /**
     * With only a handler and no listener, the non-save branch of postResult finds nothing to
     * notify, so results are dropped.
     */
    public AsyncGetNewProfile(Context context, Handler handler) {
        client = Utils.getDefaultClient();
        mContext = context;
        mHandler = handler;
        saveResult = false;
    }

    public AsyncGetNewProfile(Context context, Handler handler, NewProfileActivity profileActivity) {
        client = Utils.getDefaultClient();
        mContext = context;
        newProfileActivity = profileActivity;
        mHandler = handler;
        saveResult = false;
    }

    public AsyncGetNewProfile(Context context, Handler handler, ChatRoomActivity activity) {
        client = Utils.getDefaultClient();
        mContext = context;
        chatRoomActivity = activity;
        mHandler = handler;
        saveResult = false;
    }

    public AsyncGetNewProfile(Context context, Handler handler, ProfileDialogFragment fragment) {
        client = Utils.getDefaultClient();
        mContext = context;
        profileDialogFragment = fragment;
        mHandler = handler;
        saveResult = false;
    }

    public AsyncGetNewProfile(Context context, Handler handler, ProfileActivity activity) {
        client = Utils.getDefaultClient();
        mContext = context;
        profileActivity = activity;
        mHandler = handler;
        saveResult = false;
    }

    public AsyncGetNewProfile(Context context, Handler handler, PrivateMessageActivity activity) {
        client = Utils.getDefaultClient();
        mContext = context;
        privateMessageActivity = activity;
        mHandler = handler;
        saveResult = false;
    }

    /**
     * Save-mode constructor with no handler. With flag false no listener is set either, so
     * postResult notifies nothing.
     */
    public AsyncGetNewProfile(Context context, boolean flag) {
        client = Utils.getDefaultClient();
        mContext = context;
        mHandler = null;
        saveResult = flag;
    }

    /**
     * Expects strings[0] to be the profile id and an optional strings[1] to be a username. At
     * least one argument must be passed. A null id returns CONNECTION_ERROR without any request.
     */
    @Override
    protected Integer doInBackground(String... strings) {
        try {
            if (strings[0] != null) {
                //if loaded profile is mine, I try to get it from cache first

                if (strings[0].equals(UserInstance.getInstance().getmUserId())) {
                    // The cache is used only when the requested id equals the signed-in user's id.
                    // The manager is kept in the field so the same instance saves the fresh reply
                    // below.
                    cacheManager = new CacheXmlJsonManager(strings[0], "new_profile", mContext);
                    if (cacheManager.isCacheFileExists()) {
                        String resultString = cacheManager.loadCacheFileFromSdCard();
                        int cacheResult = parseProfileJson(resultString);
                        // A cache hit is posted right away from this background thread, before the
                        // network call. The own profile can therefore reach its consumer twice:
                        // the cached result now and the server result later in onPostExecute. A
                        // cache that fails to parse is skipped without notice.
                        if (cacheResult == PROFILE_LOADED) {
                            postResult(cacheResult);
                        }
                    }
                }

                URL url;
                // A second argument switches the lookup to a URL-encoded username; otherwise the
                // id in strings[0] is sent unencoded. Both forms also send the signed-in user's id
                // as me and the app version.
                if (strings.length > 1) {
                    byte[] b = strings[1].getBytes("UTF-8");
                    String str = new String(b, "UTF-8");
                    String getArguments = "?username=" + URLEncoder.encode(str, "UTF-8") +
                            "&me=" + UserInstance.getInstance().getmUserId() +
                            "&version=" + EllariaApplication.getInstance().getVersion();

                    url = new URL(serverUrl + PROFILE_CMD + getArguments);
                } else {
                    url = new URL(serverUrl + PROFILE_CMD + 
                        "?profile=" + strings[0] + 
                        "&me=" + UserInstance.getInstance().getmUserId() + 
                        "&version=" + EllariaApplication.getInstance().getVersion());
                }

                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();

                Response response = client.newCall(request).execute();
                // Any non-2xx status closes the body and throws, and the outer catch turns that
                // into CONNECTION_ERROR.
                if (!response.isSuccessful()) {
                    response.body().close();
                    throw new IOException("Unexpected code " + response);
                }

                String resultString = response.body().string();
                Utils.Log("Profile", resultString);

                int result = parseProfileJson(resultString);
                // Only a successfully parsed reply for the user's own id overwrites the cache, so
                // an error reply does not replace a good cached copy. A NullPointerException while
                // saving returns CONNECTION_ERROR even though the profile parsed.
                if (result == PROFILE_LOADED && strings[0].equals(UserInstance.getInstance().getmUserId())) {
                    try {
                        cacheManager.saveCacheToSdCard(resultString);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        return CONNECTION_ERROR;
                    }
                }

                return result;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached when strings[0] is null or an IOException was caught.
        return CONNECTION_ERROR;
    }

    /**
     * Delivers the server result. It runs after any cached result that doInBackground already
     * posted.
     */
    @Override
    protected void onPostExecute(Integer result) {
        postResult(result);
    }

    /**
     * Returns PROFILE_DOES_NOT_EXISTS when success is missing or false, when data is missing, when
     * data.error equals missing profile id, or when data has no profile. Malformed JSON, or a
     * non-numeric user_id, score_count or score_level, is caught below and yields
     * CONNECTION_ERROR.
     */
    private int parseProfileJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (!jsonObject.has("success") || !jsonObject.getBoolean("success") || !jsonObject.has("data"))
                return PROFILE_DOES_NOT_EXISTS;

            jsonObject = jsonObject.getJSONObject("data");
            if (jsonObject.has("error") && !jsonObject.isNull("error") && jsonObject.getString("error").equals("missing profile id"))
                return PROFILE_DOES_NOT_EXISTS;

            if (!jsonObject.has("profile"))
                return PROFILE_DOES_NOT_EXISTS;

            jsonObject = jsonObject.getJSONObject("profile");

            // These defaults cover keys absent from the profile object. A value of -1 in the int
            // and long fields here marks a value the server did not send.
            long userId = 0;
            String userName = "";
            String line = "";
            String photoLink = "";
            String scorePhoto = "";
            String name = "";
            String scoreText = "";
            long score = 0;
            String followersCount = "";
            String followingCount = "";
            int scoreLevel = 0;
            boolean oneToMany = false;
            boolean followedByMe = false;
            boolean showFollowButton = false;
            boolean showConfessButton = false;
            boolean canChangeUsername = false;
            String anonNickName = "";
            int isAnon = -1;
            int blocked = -1;
            long roomId = -1;
            int numUsers = -1;
            String originalUserName = "";

            if (jsonObject.has("user_id")) userId = Long.parseLong(jsonObject.getString("user_id"));
            if (jsonObject.has("user_name")) userName = jsonObject.getString("user_name");
            if (jsonObject.has("line")) line = jsonObject.getString("line");
            // The photo link is saved under the user id parsed just above, or under 0 when user_id
            // was absent. In save mode it is also written at once to the shared user instance and
            // to the photoLink preference.
            if (jsonObject.has("profilePictureLink")) {
                photoLink = jsonObject.getString("profilePictureLink");
                Utils.savePhotoLink(String.valueOf(userId), jsonObject.getString("profilePictureLink"));
                if (saveResult) {
                    UserInstance.getInstance().setPhotoLink(photoLink);
                    SharedPreferences settings = mContext.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("photoLink",photoLink);
                    editor.apply();
                }
            }
            if (jsonObject.has("score_photo")) scorePhoto = jsonObject.getString("score_photo");
            if (jsonObject.has("score_text")) scoreText = jsonObject.getString("score_text");
            if (jsonObject.has("name")) name = jsonObject.getString("name");
            if (jsonObject.has("score_count")) score = Long.parseLong(jsonObject.getString("score_count"));
            // A value of false clears the flag. Any other value that is present sets it.
            if (jsonObject.has("isOneToManyAccount")) oneToMany = jsonObject.optBoolean("isOneToManyAccount", true);

            if (jsonObject.has("FollowersCount")) followersCount = jsonObject.getString("FollowersCount");
            if (jsonObject.has("FollowingCount")) followingCount = jsonObject.getString("FollowingCount");

            if (jsonObject.has("score_level")) scoreLevel = Integer.parseInt(jsonObject.getString("score_level"));

            if (jsonObject.has("followed_by_me")) followedByMe = jsonObject.getBoolean("followed_by_me");
            if (jsonObject.has("show_follow_button")) showFollowButton = jsonObject.getBoolean("show_follow_button");
            if (jsonObject.has("show_confess_button")) showConfessButton = jsonObject.getBoolean("show_confess_button");
            if (jsonObject.has("change_username")) canChangeUsername = jsonObject.getBoolean("change_username");
            if (jsonObject.has("anonymous_nick_name")) anonNickName = jsonObject.getString("anonymous_nick_name");

            // Copies hasPhoneNumber into the verify_number_in_server setting. When the key is
            // missing, the stored setting keeps its old value.
            if (jsonObject.has("hasPhoneNumber")) {
                if (jsonObject.getBoolean("hasPhoneNumber") == true) {
                    Utils.saveBooleanToSettings(EllariaApplication.getAppContext(), "verify_number_in_server", true);
                } else {
                    Utils.saveBooleanToSettings(EllariaApplication.getAppContext(), "verify_number_in_server", false);
                }
            }

            if (jsonObject.has("is_anonymous")) {
                isAnon = jsonObject.getInt("is_anonymous");
                Utils.Log("Profile", isAnon + "");
            }
            if (jsonObject.has("blocked")) blocked = jsonObject.getInt("blocked");
            if (jsonObject.has("room_id")) roomId = jsonObject.getLong("room_id");
            if (jsonObject.has("chat_room_online_counter")) numUsers = jsonObject.getInt("chat_room_online_counter");
            if (jsonObject.has("original_user_name")) originalUserName = jsonObject.getString("original_user_name");

            StringBuilder hashtagBuilder = new StringBuilder();

            // Hashtags count only when the array is non-empty and its first entry is not empty.
            // Each entry is then appended with a trailing space, so [a, b] becomes "a b ". An
            // empty array or an empty first entry sets haveHashtags to false.
            if (jsonObject.has("hashtags") && !jsonObject.isNull("hashtags")) {
                JSONArray hashTagsArray = jsonObject.getJSONArray("hashtags");
                if (hashTagsArray.length() > 0 && !hashTagsArray.getString(0).equals("")) {
                    Utils.Log("haveHashtags", "SplashActivity: >1");
                    haveHashtags = true;
                    for (int i = 0; i < hashTagsArray.length(); i++) {
                        hashtagBuilder.append(hashTagsArray.getString(i) + " ");
                    }
                } else {
                    Utils.Log("haveHashtags", "SplashActivity: <1");
                    haveHashtags = false;
                }
            }

            boolean hasRoom = false;
            String roomName = "Chat name", roomLine = "Chat line";
            String roomPhotoLink = "";
            String roomTime = "";
            long roomID = -1;
            long ownerID = -1;
            int roomType = -1;
            boolean roomIsAnon = false;
            int chatRoomBlocked = -1;

            ChatRoom chatRoom = null;
            // The string comparison skips a JSON null value. Only the first room in the array is
            // read.
            if (jsonObject.has("user_rooms") && !jsonObject.getString("user_rooms").equals("null")
                    && jsonObject.getJSONArray("user_rooms") != null) {
                JSONArray chatRoomArray = jsonObject.getJSONArray("user_rooms");

                if (chatRoomArray.length() > 0) {
                    hasRoom = true;

                    JSONObject chatJSON = chatRoomArray.getJSONObject(0);
                    if (chatJSON.has("room_id"))
                        roomID = chatJSON.getLong("room_id");
                    if (chatJSON.has("user_id"))
                        ownerID = chatJSON.getLong("user_id");
                    if (chatJSON.has("name"))
                        roomName = chatJSON.getString("name");
                    if (chatJSON.has("line"))
                        roomLine = chatJSON.getString("line");
                    if (chatJSON.has("photo"))
                        roomPhotoLink = chatJSON.getString("photo");
                    if (chatJSON.has("type"))
                        roomType = chatJSON.getInt("type");
                    if (chatJSON.has("is_anonymous")) {
                        // Any positive is_anonymous value marks the room anonymous; zero or a
                        // negative value does not.
                        if (chatJSON.getInt("is_anonymous") > 0) {
                            roomIsAnon = true;
                        } else {
                            roomIsAnon = false;
                        }
                    }
                    if (chatJSON.has("time")) roomTime = chatJSON.getString("time");
                    if (chatJSON.has("blocked")) chatRoomBlocked = chatJSON.getInt("blocked");
                }

                // A ChatRoom is built whenever user_rooms is a non-null array, even an empty one.
                // In that case hasRoom stays false and the room carries the defaults, such as id
                // -1 and the name Chat name. The chatRoom is null only when user_rooms is absent
                // or null.
                chatRoom = new ChatRoom(roomID, ownerID, roomName, roomLine, roomPhotoLink, roomType, roomIsAnon, roomTime, chatRoomBlocked);
            }

            profile = new UserExtendedProfile(userId, score, userName, name, line,
                    photoLink, scorePhoto, scoreText, followersCount, scoreLevel,
                    oneToMany, followedByMe, showFollowButton, showConfessButton,
                    hasRoom, chatRoom, isAnon, blocked, roomId, numUsers, originalUserName,
                    canChangeUsername, followingCount, anonNickName, hashtagBuilder.toString());

            // The cast button is turned on only when showCastButton is positive and
            // showCastButtonType is present; that type becomes the action.
            if (jsonObject.has("showCastButton") && jsonObject.getInt("showCastButton") > 0 && jsonObject.has("showCastButtonType")) {
                String action = jsonObject.getString("showCastButtonType");
                profile.setShowEllariaCastButton(true);
                profile.setEllariaCastAction(action);
            }

            return PROFILE_LOADED;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return CONNECTION_ERROR;
    }

    /**
     * In save mode this runs for any result code: it stores the profile's names, photo link and
     * one-to-many flag in the Prefs preferences and the shared user instance, then broadcasts
     * PROFILE_LOADED. Otherwise each non-null listener is called through mHandler with the code
     * and the current profile.
     */
    private void postResult(final int result) {
        try {
            // If no profile has been parsed yet, the first profile access throws a
            // NullPointerException. The outer catch swallows it, so nothing is saved or broadcast.
            if (saveResult) {
                SharedPreferences settings = mContext.getSharedPreferences("Prefs", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = settings.edit();
                editor.putString("photoLink", profile.getPhotoLink());
                editor.putString("nickName", profile.getUserName());
                editor.putString("profileNickName", profile.getName());
                editor.putString("anonNick", profile.getAnonNickName());
                editor.putBoolean("isOneToMany", profile.isOneToMany());
                editor.apply();

                UserInstance.getInstance().setmUsername(profile.getUserName());
                UserInstance.getInstance().setProfileNickName(profile.getName());
                UserInstance.getInstance().setUserDetailedProfile(profile);
                UserInstance.getInstance().setAnonUsername(profile.getAnonNickName());
                UserInstance.getInstance().setIsOneToMany(profile.isOneToMany());

                // Room data is replaced only when the profile carries a ChatRoom; otherwise the
                // user instance keeps its previous room.
                if (profile.getChatRoom() != null) {
                    UserInstance.getInstance().setHasChatRoom(profile.isHasRoom());
                    UserInstance.getInstance().setChatRoom(profile.getChatRoom());
                }

                try {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction("in.ellaria.PROFILE_LOADED");
                    msgIntent.putExtra("haveHashtags", haveHashtags);
                    // Request code 0 with FLAG_UPDATE_CURRENT makes repeated sends reuse the
                    // matching pending intent, updated with the latest haveHashtags extra.
                    PendingIntent.getBroadcast(mContext, 0, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT).send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            } else {
                // When result is not PROFILE_LOADED, the profile passed may be null or left over
                // from an earlier parse, so listeners must check the code first.
                if (profileActivity != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            profileActivity.onProfileLoded(result, profile);
                        }
                    });
                }
                if (chatRoomActivity != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            chatRoomActivity.onProfileLoded(result, profile);
                        }
                    });
                }
                if (profileDialogFragment != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            profileDialogFragment.onProfileLoded(result, profile);
                        }
                    });
                }
                if (newProfileActivity != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            newProfileActivity.onProfileLoaded(result, profile);
                        }
                    });
                }
                if (privateMessageActivity != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            privateMessageActivity.onProfileLoded(result, profile);
                        }
                    });
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
