/*
 * Collects the current user's Facebook friend IDs through the Graph API, caches them per user as a
 * JSON array string, and reports the count to Mixpanel and local settings. loadFriendList reads
 * the cache first and asks Facebook only when the cache result's flag is false or fromFbServer is
 * true. getFbFriendsList does the network fetch and refreshes the cache.
 * sendAutoMessageToFacebookFriends loads the IDs and, when any exist, posts them with the user's
 * ID and username to a backend command on a background thread. Results reach callers
 * asynchronously through FbFriendsCallback.
 */
package in.ellaria.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.R;
import in.ellaria.EllariaApplication;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendsList {

    /**
     * Receives the success flag and, on success, a non-null JSON array of friend IDs; on failure
     * the array is null.
     */
    public interface FbFriendsCallback {
        void result(boolean success, JSONArray mutableList);
    }

    private Context mContext;
    /**
     * Cache name under which the ID list is stored for each user.
     */
    private final String FB_FRIENDS = "fb_friends";

    /**
     * The Facebook SDK is initialised before any token or Graph request is used. The cache is
     * keyed by the user ID current at construction time.
     */
    public FacebookFriendsList(Context mContext) {
        this.mContext = mContext;
        FacebookSdk.sdkInitialize(this.mContext);
        cacheXmlJsonManager = new CacheXmlJsonManager(UserInstance.getInstance().getmUserId(), FB_FRIENDS, this.mContext);
    }

    /**
     * With no access token the callback reports failure at once. Otherwise the Graph request runs
     * asynchronously and the callback fires from its completion handler. A null callback is
     * allowed.
     */
    public void getFbFriendsList(final FbFriendsCallback callback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            GraphRequest request = GraphRequest.newMyFriendsRequest(
                    accessToken,
                    new GraphRequest.GraphJSONArrayCallback() {
                        @Override
                        public void onCompleted(
                                JSONArray friendList,
                                GraphResponse response) {

                            // A Graph error or a missing list counts as failure, and nothing is
                            // cached.
                            if (response.getError() != null || friendList == null) {
                                if (callback != null)
                                    callback.result(false, null);
                            } else {
                                Utils.Log("facebookfriends", friendList.toString());
                                try {
                                    JSONArray idList = new JSONArray();
                                    // Entries without an id are skipped; ids keep whatever JSON
                                    // type they arrived with.
                                    for (int i = 0; i < friendList.length(); i++) {
                                        JSONObject curr = friendList.getJSONObject(i);
                                        if (curr.has("id")) {
                                            Object id = curr.get("id");
                                            idList.put(id);
                                        }
                                    }

                                    String fbIds = idList.toString();

                                    // The cache is overwritten on every successful fetch,
                                    // including with an empty list ([]).
                                    cacheXmlJsonManager.saveInBackground(fbIds);

                                    // Mixpanel gets both an event carrying the count and a profile
                                    // property holding the same count.
                                    MixpanelAPI mixpanel = MixpanelAPI.getInstance(
                                            mContext,
                                            mContext.getResources().getString(R.string.mixpanel_token));

                                    JSONObject jo = new JSONObject();
                                    jo.put("count", idList.length());

                                    mixpanel.track("FB FRIENDS", jo);
                                    MixpanelAPI.People people = mixpanel.getPeople();
                                    people.identify(mixpanel.getDistinctId());
                                    people.set("FB FRIENDS", idList.length());

                                    // The stored count is updated only when positive, so an empty
                                    // fetch leaves the previous count in place.
                                    if (idList.length() > 0) {
                                        UserInstance.getInstance().setFbFriendsCount(idList.length());
                                        Utils.saveIntToSettings(mContext, "fbFriendsCount", idList.length());
                                    }

                                    // Success is reported even for an empty list.
                                    if (callback != null)
                                        callback.result(true, idList);
                                } catch (JSONException e) {
                                    if (callback != null)
                                        callback.result(false, null);
                                }
                            }
                        }
                    });
            request.executeAsync();
        } else {
            if (callback != null)
                callback.result(false, null);
        }
    }

    /**
     * Assigned in the constructor; holds the friend IDs as the JSON array string written by
     * getFbFriendsList.
     */
    private CacheXmlJsonManager cacheXmlJsonManager;

    /**
     * When fromFbServer is false, the cached string is tried first. If the result flag is true,
     * the text is parsed into the array; a parse error reports failure, and a null string produces
     * no callback at all. If the flag is false, the list is fetched from Facebook. This path calls
     * the callback without a null check, so a callback is required.
     */
    public void loadFriendList(final FbFriendsCallback callback, boolean fromFbServer) {
        if (!fromFbServer) {
            cacheXmlJsonManager.loadInBackgroundIfExists(new CacheXmlJsonManager.onResult() {
                @Override
                public void result(boolean third_part_auth_first_time, String s) {
                    if (third_part_auth_first_time) {
                        if (s != null) {
                            try {
                                JSONArray fbIds = new JSONArray(s);
                                callback.result(true, fbIds);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.result(false, null);
                            }
                        }
                    } else
                        getFbFriendsList(callback);
                }
            });
        } else
            getFbFriendsList(callback);
    }

    /**
     * Works from the cached list when one is available. The settings flag is written at once,
     * before the asynchronous load or upload finishes, and whether or not anything is sent.
     */
    public void sendAutoMessageToFacebookFriends() {

        loadFriendList(new FbFriendsCallback() {
            @Override
            public void result(boolean success, JSONArray idList) {
                if (success && (idList != null & idList.length() > 0)) {
                    sendMessageToFbFriendsAsync smffa = new sendMessageToFbFriendsAsync();
                    // Arguments are passed in the order doInBackground reads them: user ID,
                    // username, then the ID array as a JSON string.
                    smffa.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            UserInstance.getInstance().getmUserId(), UserInstance.getInstance().getmUsername(), idList.toString());

                }
            }
        }, false);

        Utils.saveBooleanToSettings(mContext, "showed_send_fb_msg", true);
    }

    /**
     * Posts the friend IDs to the backend's auto-message command and records Mixpanel events for
     * each message the server reports sending. Returns true after any successful HTTP response
     * with a JSON object body, and null when the request or JSON parsing fails; it never returns
     * false.
     */
    private class sendMessageToFbFriendsAsync extends AsyncTask<String, Void, Boolean> {

        private final OkHttpClient client;
        private final String TAG = "autoMessageAllFriends";
        private final String serverUrl = "https://app.backend.example/deploy/2.7/cmd/";
        private final String CMD = "autoMessageAllFriends.php";

        private sendMessageToFbFriendsAsync() {
            super();
            client = Utils.getDefaultClient();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            try {
                URL url = new URL(serverUrl + CMD);
                FormEncodingBuilder builder = new FormEncodingBuilder();

                // Form fields are the app version, a fixed device tag, and the three task
                // arguments in order.
                builder.add("version", EllariaApplication.getInstance().getVersion());
                builder.add("device", "and");
                builder.add("me", args[0]);
                builder.add("username", args[1]);
                builder.add("fbids", args[2]);

                Request request = new Request.Builder()
                        .url(url)
                        .post(builder.build())
                        .build();

                Response response = client.newCall(request).execute();
                // A non-2xx status closes the body and throws, which the catch below turns into a
                // null result.
                if (!response.isSuccessful()) {
                    response.body().close();
                    throw new IOException("Unexpected code " + response);
                } else {
                    String jsonString = response.body().string();
                    if (jsonString != null) {
                        // A body that is not a JSON object throws JSONException, which also gives
                        // null.
                        JSONObject json = new JSONObject(jsonString);
                        Utils.Log(TAG, "" + jsonString);
                        // Events are recorded only when success is true and data.count exists: one
                        // welcome mass-message event, then one private message event and one
                        // private veem event per counted message. For example, a count of 3 gives
                        // one welcome event and six per-message events.
                        if (json.has("success") && json.getBoolean("success")) {
                            if (json.has("data")) {
                                json = json.getJSONObject("data");
                                if (json.has("count")) {
                                    int c = json.getInt("count");
                                    MixpanelEllaria mixR = MixpanelEllaria.with(mContext);
                                    mixR.sentWelcomeMassMessage(c);
                                    for (int i = 0; i < c; i++) {
                                        mixR.sentPrivateMessage("mass_message", null);
                                        mixR.sentPrivateVeem(false, "mass_message", null);
                                    }
                                }
                            }
                        }
                    }
                }
                return true;
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The result is not acted on.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }
}
