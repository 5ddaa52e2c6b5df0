/*
 * Sends the app's profile-related calls as Volley POST form requests and turns their JSON replies
 * into model objects for whichever screen created the instance. The calls cover username and
 * profile edits, the online-friends list, follower and following pages, the activities feed and a
 * flag set after the intro. Each constructor stores at most one UI target. Response listeners
 * null-check that target, so an instance built for one screen drops results belonging to another.
 * All requests from one instance share a retry policy built from a 15-second timeout. Each JSON
 * parser walks the same envelope (success, then data, then result equal to "ok") before reading
 * list items.
 */
package in.ellaria.network.volleyRequests;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.heinrichreimersoftware.materialintro.app.SlideFragment;

import in.ellaria.EllariaApplication;
import in.ellaria.activitys.ProfileActivity;
import in.ellaria.activitys.activityies.ActivitiesActivity;
import in.ellaria.activitys.profile.fragments.FollowersProfileFragment;
import in.ellaria.activitys.profile.fragments.FollowingProfileFragment;
import in.ellaria.activitys.ellariaActivity.fragments.OnlineUsersFragment;
import in.ellaria.database.DB_LoadIUserMessages;
import in.ellaria.database.Status;
import in.ellaria.model.Activity;
import in.ellaria.model.HandShake;
import in.ellaria.model.JsonMessage;
import in.ellaria.model.PrivateMessage;
import in.ellaria.model.UserOnline;
import in.ellaria.model.UserProfile;
import in.ellaria.network.RequestsConstants;
import in.ellaria.network.VolleyCacheManager;
import in.ellaria.network.VolleySingelton;
import in.ellaria.utils.ParseXMLString;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold plain references to the screen they report to and keep no lock, so results are
 * delivered to that screen as Volley calls back.
 */
public class UserProfileRequests {

    /**
     * Log tag used by the edit, username and after-intro calls; the list and activity calls pass
     * their own literal tags to Utils.Log instead.
     */
    private final String TAG = "profileRequest";
    private Context mContext;
    private ProfileActivity mActivity;
    /**
     * One policy object is shared by every request this instance enqueues; each constructor sets
     * it and no method rebuilds it.
     */
    private RetryPolicy mPolicy;
    private SlideFragment slideFragment;

    /**
     * The five UI-target fields are set only by their matching constructor and stay null
     * otherwise; every listener checks for null before calling back.
     */
    private FollowersProfileFragment followersProfileFragment;
    private FollowingProfileFragment followingProfileFragment;
    private OnlineUsersFragment onlineUsersFragment;

    private ActivitiesActivity activitiesActivity;

    /**
     * Context-only constructor: no UI target is set, so requests still run and log, but no parsed
     * result reaches any screen.
     */
    public UserProfileRequests(Context context) {

        setContext(context);
        // The timeout passed to RequestsConstants.getDefaultRetryPolicy is 15000 ms, the same
        // value in every constructor.
        int mTimeout = 15000;
        setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));

    }
    /**
     * Stores a SlideFragment next to the context; nothing else in this class reads that fragment.
     */
    public UserProfileRequests(Context context, SlideFragment s) {

        setContext(context);
        setSlideFragment(s);
        int mTimeout = 15000;
        setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));

    }
    /**
     * Binds the ProfileActivity that editRequest reports success or failure to through
     * getActivity().
     */
    public UserProfileRequests(Context context, ProfileActivity activity) {

        setContext(context);
        setActivity(activity);
        int mTimeout = 15000;
        setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));

    }

    /**
     * Only getFollowersList delivers to this fragment; the other calls on such an instance find
     * their own targets null and only log.
     */
    public UserProfileRequests(Context context, FollowersProfileFragment fragment) {

        setContext(context);
        this.followersProfileFragment = fragment;
        int mTimeout = 15000;
        setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));

    }

    /**
     * Target for getFollowingList results, which reach it through newFollowings.
     */
    public UserProfileRequests(Context context, FollowingProfileFragment fragment) {

        setContext(context);
        this.followingProfileFragment = fragment;
        int mTimeout = 15000;
        setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));

    }

    /**
     * Target for getOnlineUsersRequest results, handed over through updateList.
     */
    public UserProfileRequests(Context context, OnlineUsersFragment fragment) {

        setContext(context);
        this.onlineUsersFragment = fragment;
        int mTimeout = 15000;
        setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));

    }

    /**
     * The activity serves both as the Context for the queue and as the receiver of parsed
     * activities lists.
     */
    public UserProfileRequests(ActivitiesActivity activitiesActivity) {

        setContext(activitiesActivity);
        this.activitiesActivity = activitiesActivity;
        int mTimeout = 15000;
        setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));

    }

    /**
     * Fire-and-forget: the server reply and any error are only logged, and nothing reports back to
     * the UI. The userId sent is read from UserInstance, not from the id argument.
     */
    public void updateUserNameRequest(final String id, final String newUserName) {

        String tag_string_req = "updateUserNameRequest";

        StringRequest updateUserNameReq = new StringRequest(
                Request.Method.POST, "https://api.service.example/deploy/2.7/cmd/editProfile.php",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Utils.Log(TAG, "Update username response= " + response);
                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG, "Update username error: " + error.toString());
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body, so version and user id
                // are read at send time rather than when this method runs.
                Map<String, String> params = new HashMap<String, String>();

                //common params
                params.put("version", EllariaApplication.getInstance().getVersion());
                // Every request in this class sends the same constant device value alongside the
                // app version.
                params.put("device", "and");

                //id
                params.put("userId", UserInstance.getInstance().getmUserId());

                //newUserName
                if (newUserName != null) {
                    // A null username leaves the key out of the form entirely instead of sending
                    // an empty value.
                    params.put("username", newUserName);
                }
                return params;
            }


        };
        // Adding request to request queue
        updateUserNameReq.setRetryPolicy(getPolicy());
        // The tag passed here is the one cancelPendingRequests elsewhere would target; this method
        // never cancels earlier username requests.
        VolleySingelton.getInstance(getContext()).addToRequestQueue(updateUserNameReq, tag_string_req);

    }


    /**
     * Posts name and line edits for the current user and reports a boolean outcome to the bound
     * ProfileActivity. The outcome is true only for a parsed "ok" update value. A network error, a
     * missing value or any other value all yield false.
     */
    public void editRequest(final String name, final String line ) {

        String tag_string_req = "editRequest";

        StringRequest editReq = new StringRequest(
                Request.Method.POST, "https://api.service.example/deploy/2.7/cmd/editProfile.php",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Utils.Log(TAG, "Edit Result: update=" + response);
                        // The reply is read as XML through ParseXMLString, unlike the JSON replies
                        // parsed elsewhere in this class.
                        ParseXMLString parser = new ParseXMLString(response, 3);

                        String update = parser.getValue("update");
                        Utils.Log(TAG, "Edit Result: update=" + update);
                        // Checking null first covers replies with no update element; for example a
                        // reply whose update value is "fail" goes to the else branch and reports
                        // false.
                        if (update != null && update.equals("ok")) {

                            if (getActivity() != null)
                                getActivity().updateProfileDone(true);

                        } else {

                            // Without a bound ProfileActivity both outcomes are silently dropped
                            // after logging.
                            if (getActivity() != null)
                                getActivity().updateProfileDone(false);

                        }

                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG, "Edit Error: " + error.toString());
                // A transport failure also reports false, so the activity gets exactly one
                // callback per request whether the call succeeded or failed.
                if (getActivity() != null)
                    getActivity().updateProfileDone(false);
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                //common params
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");

                //id
                params.put("userId", UserInstance.getInstance().getmUserId());

                //name
                if (name != null) {
                    // Null name or line is omitted from the form, so a caller can update one field
                    // by passing null for the other.
                    params.put("name", name);
                }

                //line
                if (line != null) {
                    params.put("line", line);
                }

                return params;
            }


        };
        // Adding request to request queue
        editReq.setRetryPolicy(getPolicy());
        VolleySingelton.getInstance(getContext()).addToRequestQueue(editReq, tag_string_req);

    }

    /**
     * Fetches online friends and suggestions for the current user and hands the parsed list to the
     * bound OnlineUsersFragment. The list may be null when the reply is not a successful envelope.
     */
    public void getOnlineUsersRequest() {

        String tag_string_req = "getOnlineUsersRequest";
        // Cancels by the same tag used to enqueue below, so a repeated call leaves only the newest
        // online-users request to deliver its result.
        VolleySingelton.getInstance(EllariaApplication.getAppContext()).cancelPendingRequests(tag_string_req);

        StringRequest getOnlineUsersReq = new StringRequest(
                Request.Method.POST, "https://api.service.example/deploy/2.7/cmd/online/getOnlineFriends.php",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Utils.Log("getUsersOnline", "response: " + response);

                        // The parsed list may be null, and updateList receives it as is.
                        if (onlineUsersFragment != null) {
                            onlineUsersFragment.updateList(parseUsers(response));
                        }


                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log("getUsersOnline", error.toString());
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                //common params
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());


                // Country and locale come from the HandShake singleton at send time, so they
                // reflect whatever HandShake holds when the body is built.
                params.put("country", HandShake.getInstance().getCountryIso());
                params.put("locale", HandShake.getInstance().getDeviceIso());

                return params;
            }


        };
        // Adding request to request queue
        getOnlineUsersReq.setRetryPolicy(getPolicy());
        VolleySingelton.getInstance(getContext()).addToRequestQueue(getOnlineUsersReq, tag_string_req);

    }

    /**
     * Requests one page of followers of user id starting at startAt and passes the parsed profiles
     * to the bound followers fragment. startAt is sent as given, without validation.
     */
    public void getFollowersList(final String id, final String startAt) {

        String tag_string_req = "getFollowersList";
        // Cancelling earlier follower requests first stops an older page from arriving after a
        // newer one and being appended out of order.
        VolleySingelton.getInstance(EllariaApplication.getAppContext()).cancelPendingRequests(tag_string_req);

        StringRequest getFollowersListReq = new StringRequest(
                Request.Method.POST, "https://api.service.example/deploy/2.7/cmd/follow/getFollowersList.php",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Utils.Log("getFollowersList", "response: " + response);

                        // parseProfileJson returns null on any envelope failure, and newFollowers
                        // is called with that null.
                        if (followersProfileFragment != null) {
                            followersProfileFragment.newFollowers(parseProfileJson(response));
                        }

                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log("getFollowersList", error.toString());
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                //common params
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                // "me" is the viewer, while "userId" is the profile whose followers are listed;
                // they differ when browsing someone else's profile.
                params.put("me", UserInstance.getInstance().getmUserId());

                //id
                params.put("userId", id);

                params.put("startAt", startAt);

                return params;
            }


        };
        // Adding request to request queue
        getFollowersListReq.setRetryPolicy(getPolicy());
        VolleySingelton.getInstance(getContext()).addToRequestQueue(getFollowersListReq, tag_string_req);

    }

    /**
     * Mirror of getFollowersList for the accounts user id follows, using its own tag so the two
     * lists can load at the same time without cancelling each other.
     */
    public void getFollowingList(final String id, final String startAt) {

        String tag_string_req = "getFollowingList";
        VolleySingelton.getInstance(EllariaApplication.getAppContext()).cancelPendingRequests(tag_string_req);

        StringRequest getFollowingListReq = new StringRequest(
                Request.Method.POST, "https://api.service.example/deploy/2.7/cmd/follow/getFollowingList.php",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Utils.Log("getFollowingList", "response: " + response);

                        // Result or null goes to newFollowings on the bound following fragment
                        // only.
                        if (followingProfileFragment != null) {
                            followingProfileFragment.newFollowings(parseProfileJson(response));
                        }

                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log("getFollowingList", error.toString());
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                //common params
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());

                //id
                params.put("userId", id);

                params.put("startAt", startAt);

                return params;
            }


        };
        // Adding request to request queue
        getFollowingListReq.setRetryPolicy(getPolicy());
        VolleySingelton.getInstance(getContext()).addToRequestQueue(getFollowingListReq, tag_string_req);


    }

    /**
     * Cache-first load of the activities feed. When a cached reply exists it is delivered at once
     * and a network refresh follows. The activity can then receive serverResult twice, first with
     * cached data and then with fresh data. The cache key is the request URL.
     */
    public void getActivitiesListRequest() {

        String tag_string_req = "getActivitiesList";

        String goal = "https://api.service.example/deploy/2.7/cmd/activities/activities.php";
        // VolleyCacheManager.getFromCache returns null when nothing is stored, which sends control
        // to the network-only branch.
        String data = VolleyCacheManager.getFromCache(goal);

        if (data != null) {

            Utils.Log(tag_string_req, "activities cache response: " + data);

            activitiesCallback(data);
            // The refresh runs even after a cache hit, so stale cached data is replaced only by a
            // reply that passes the success checks in activitiesPost.
            activitiesPost(goal, tag_string_req);

        } else {

            activitiesPost(goal, tag_string_req);

        }
    }

    /**
     * Posts the activities request to goal under the given tag. A reply is cached and delivered
     * only when success is true and data.result is "ok". Failed or malformed replies are neither
     * cached nor delivered, so a previously cached feed stays in place. No pending requests are
     * cancelled here.
     */
    public void activitiesPost(final String goal, String tag) {

        StringRequest getActivitiesListReq = new StringRequest(Request.Method.POST, goal,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Utils.Log("getActivitiesList", "activities response: " + response);

                        // Only JSON envelope errors are caught below; a reply without the success
                        // key is ignored without any callback.
                        if (response != null) {

                            try {
                                JSONObject root = new JSONObject(response);

                                //Extract success
                                if (root.has("success")) {
                                    // getBoolean would throw JSONException for a non-boolean
                                    // success value, which the catch below logs.
                                    boolean isOK = root.getBoolean("success");
                                    //Get response
                                    if (isOK && root.has("data")) {
                                        JSONObject data = root.getJSONObject("data");
                                        //Extract server result
                                        if (data.has("result") && data.getString("result").equals("ok")) {

                                            // The whole raw reply is cached, not only the data
                                            // part, because activitiesCallback and
                                            // parseActivitiesJson expect the full envelope when
                                            // replaying it from cache.
                                            VolleyCacheManager.putToCache(response,goal);
                                            activitiesCallback(response);

                                        }
                                    }

                                }
                            } catch (JSONException e) {
                                // A parse failure only logs, so the activity gets no callback and
                                // keeps showing what it had.
                                e.printStackTrace();
                            }

                        }


                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log("getActivitiesList", "activities response error: " + error.toString());

            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                //common params
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());

                return params;
            }


        };
        // Adding request to request queue
        getActivitiesListReq.setRetryPolicy(getPolicy());
        Utils.Log("getActivitiesList", "activities start request ");
        // This uses the application context rather than the stored one, so the enqueue does not
        // depend on which constructor supplied mContext.
        VolleySingelton.getInstance(EllariaApplication.getAppContext()).addToRequestQueue(getActivitiesListReq, tag);
    }

    /**
     * Shared by the cache and network paths in the activities flow; parseActivitiesJson may return
     * null, and serverResult receives that null.
     */
    private void activitiesCallback(String res) {
        if (activitiesActivity != null)
            activitiesActivity.serverResult(parseActivitiesJson(res));
    }

    /**
     * Network-only variant of the activities load, with no cache read or write. It delivers every
     * reply, even a failed one, whose parsed result is then null. Its tag matches the one used by
     * getActivitiesListRequest, so its cancel step also drops a pending activitiesPost refresh.
     */
    public void getActivitiesList() {

        String tag_string_req = "getActivitiesList";
        VolleySingelton.getInstance(EllariaApplication.getAppContext()).cancelPendingRequests(tag_string_req);

        StringRequest getActivitiesListReq = new StringRequest(
                Request.Method.POST, "https://api.service.example/deploy/2.7/cmd/activities/activities.php",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Utils.Log("getActivitiesList", "response: " + response);

                        // Unlike activitiesPost, no success check happens here;
                        // parseActivitiesJson does the envelope checks and returns null on
                        // failure.
                        if (activitiesActivity != null)
                            activitiesActivity.serverResult(parseActivitiesJson(response));

                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log("getActivitiesList", error.toString());
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                //common params
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());

                return params;
            }


        };
        // Adding request to request queue
        getActivitiesListReq.setRetryPolicy(getPolicy());
        VolleySingelton.getInstance(getContext()).addToRequestQueue(getActivitiesListReq, tag_string_req);


    }

    /**
     * Tells the server the first intro was completed and, on a positive reply, records that in
     * settings under the after_intro key. Errors only log, so the flag stays unset and a later
     * call can retry.
     */
    public void afterIntro() {

        String tag_string_req = "afterIntroRequest";

        StringRequest afterIntroReq = new StringRequest(
                Request.Method.POST, "https://api.service.example/deploy/2.7/cmd/profile/after_first_intro.php",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Utils.Log(TAG, response);

                        // This is a substring test on the raw reply, so any reply text containing
                        // "ok" anywhere counts as success.
                        if (response.contains("ok")) {
                            // Uses the stored context; an instance must have been given a non-null
                            // context for this write.
                            Utils.saveBooleanToSettings(getContext(), "after_intro", true);
                        }


                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG, error.toString());
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                //common params
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());

                return params;
            }


        };
        // Adding request to request queue
        afterIntroReq.setRetryPolicy(getPolicy());
        VolleySingelton.getInstance(getContext()).addToRequestQueue(afterIntroReq, tag_string_req);

    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Returns null unless the ProfileActivity constructor or setActivity was used; editRequest
     * relies on that null to skip callbacks.
     */
    public ProfileActivity getActivity() {
        return mActivity;
    }

    public void setActivity(ProfileActivity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * Read by each request method right before enqueueing, so calling setPolicy later affects only
     * requests sent afterwards.
     */
    public RetryPolicy getPolicy() {
        return mPolicy;
    }

    public void setPolicy(RetryPolicy mPolicy) {
        this.mPolicy = mPolicy;
    }

    public SlideFragment getSlideFragment() {
        return slideFragment;
    }

    public void setSlideFragment(SlideFragment slideFragment) {
        this.slideFragment = slideFragment;
    }

    /**
     * Builds the online list in order: friends first, then a separator row if suggestions exist,
     * then the suggestions. Entries without a positive user id are dropped. It returns null when
     * success is false or data.result is not "ok". Example: friends
     * [{user_id:5,name:"",user_name:"u1"}] with suggests [{user_id:0}] gives a friend named u1
     * plus a separator, because the zero-id suggestion is skipped.
     */
    private ArrayList<UserOnline> parseUsers(String result) {

        // Stays null until the envelope is confirmed, which distinguishes a rejected reply (null)
        // from a valid reply with nobody online (empty list).
        ArrayList<UserOnline> onlineUsers = null;
        try {

            JSONObject jsonObject = new JSONObject(result);

            // A missing data object throws JSONException here, and the catch below then returns
            // null.
            if (jsonObject.has("success") && jsonObject.getBoolean("success")) {

                JSONObject data = jsonObject.getJSONObject("data");
                //parsing json server result
                if (data.has("result") && !data.isNull("result") && data.getString("result").equals("ok")) {

                    // Created only after result is "ok", so everything added afterwards belongs to
                    // an accepted reply.
                    onlineUsers = new ArrayList<>();

                    if (data.has("online_friends") && !data.isNull("online_friends")) {

                        JSONArray users = data.getJSONArray("online_friends");
                        for (int i = 0; i < users.length(); i++) {

                            JSONObject user = users.getJSONObject(i);

                            // If name exists but is empty, user_name is used instead; if name is
                            // absent, the display name stays empty. A missing user_name in that
                            // fallback throws and ends parsing early.
                            String name = "";
                            if (user.has("name"))
                                if (user.getString("name").length() > 0) {
                                    name = user.getString("name");
                                } else {
                                    name = user.getString("user_name");
                                }

                            // -1 marks a missing id; together with the check below it keeps
                            // id-less friends out of the list.
                            Long userId = (long) -1;
                            if (user.has("user_id"))
                                userId = user.getLong("user_id");

                            Long room_id = (long) -1;
                            if (user.has("room_id"))
                                room_id = user.getLong("room_id");

                            String userName = "";
                            if (user.has("user_name"))
                                if (user.getString("user_name").length() > 0)
                                    userName = user.getString("user_name");

                            String line = "";
                            if (user.has("line"))
                                if (user.getString("line").length() > 0)
                                    line = user.getString("line");

                            UserOnline userOnline = new UserOnline(userName, userId, name, room_id, UserOnline.TYPE_FRIEND, line);

                            // Only ids above zero are kept, so ids of 0, -1 or any negative value
                            // are all skipped.
                            if (userOnline.getUserID() > 0)
                                onlineUsers.add(userOnline);


                        }

                    }

                    // Suggestions are read independently of friends, so a reply may yield only
                    // suggestions, only friends, or both.
                    if (data.has("online_suggests") && !data.isNull("online_suggests")) {

                        JSONArray users = data.getJSONArray("online_suggests");

                        // The separator is added only for a non-empty suggestion array, so an
                        // empty array adds no stray header row.
                        if (users.length() > 0) {

                            // The separator row carries fixed values and type TYPE_SEPERATOR. It
                            // is added directly, bypassing the positive-id filter that applies to
                            // real users.
                            UserOnline userOnline = new UserOnline("suggested", (long)2,"suggested", (long)2, UserOnline.TYPE_SEPERATOR, "");
                            onlineUsers.add(userOnline);

                        }

                        // Same field rules as the friends loop, except that each entry gets
                        // TYPE_SUGGEST.
                        for (int i = 0; i < users.length(); i++) {

                            JSONObject user = users.getJSONObject(i);

                            String name = "";
                            if (user.has("name"))
                                if (user.getString("name").length() > 0) {
                                    name = user.getString("name");
                                } else {
                                    name = user.getString("user_name");
                                }

                            Long userId = (long) -1;
                            if (user.has("user_id"))
                                userId = user.getLong("user_id");

                            Long room_id = (long) -1;
                            if (user.has("room_id"))
                                room_id = user.getLong("room_id");

                            String userName = "";
                            if (user.has("user_name"))
                                if (user.getString("user_name").length() > 0)
                                    userName = user.getString("user_name");

                            String line = "";
                            if (user.has("line"))
                                if (user.getString("line").length() > 0)
                                    line = user.getString("line");

                            UserOnline userOnline = new UserOnline(userName, userId, name, room_id, UserOnline.TYPE_SUGGEST, line);

                            if (userOnline.getUserID() > 0)
                                onlineUsers.add(userOnline);


                        }

                    }
                }

            }



        } catch (JSONException | NullPointerException e) {

            // On a JSON or null-pointer error, whatever was built so far is returned: null if the
            // failure came before the envelope check, otherwise a partial list in its current
            // order.
            return onlineUsers;

        }

        return onlineUsers;

    }

    /**
     * Turns a follower or following page into UserProfile objects. It returns null for any
     * envelope failure, a null users value or a JSON error. It returns an empty list only when
     * users is an empty array. Missing per-user fields keep defaults: id 0, empty strings, false
     * flags and chatBoxType 1.
     */
    private List<UserProfile> parseProfileJson(String data) {

        List<UserProfile> searchResult = null;

        try {
            // The list is created up front, and every failing branch below resets it to null, so
            // callers see null rather than an empty list on failure.
            searchResult = new ArrayList<>();
            JSONObject root = new JSONObject(data);
            //Extract success
            if (root.has("success")) {

                boolean isOK = root.getBoolean("success");
                //Get response
                if (isOK && root.has("data")) {

                    JSONObject data1 = root.getJSONObject("data");
                    //Extract server result
                    if (data1.has("result") && data1.getString("result").equals("ok") && data1.has("users")) {
                        //Ok extract users
                        if (!data1.isNull("users")) {
                            // Users are added in array order, so the fragment receives them in the
                            // order the server sent.
                            JSONArray users = data1.getJSONArray("users");
                            //Loop for each user
                            for (int i = 0; i < users.length(); i++) {

                                JSONObject user = users.getJSONObject(i);

                                long user_id = 0;
                                String user_name = "";
                                String line = "";
                                String profilePictureLink = "";
                                String name = "";
                                String followers_count = "";
                                boolean one_to_many = false;
                                boolean iFollow = false;
                                // Defaults to 1 when chat_room_type is absent; any present integer
                                // replaces it.
                                int chatBoxType = 1;

                                // user_id is read as a string and then parsed, so an id sent
                                // either as a number or as numeric text converts to a long.
                                if (user.has("user_id")) {
                                    String id = user.getString("user_id");
                                    user_id = Long.parseLong(id);
                                }

                                if (user.has("user_name")) {

                                    user_name = user.getString("user_name");

                                }

                                if (user.has("line")) {

                                    line = user.getString("line");

                                }

                                if (user.has("profilePictureLink")) {

                                    profilePictureLink = user.getString("profilePictureLink");

                                }

                                if (user.has("name")) {

                                    name = user.getString("name");

                                }

                                if (user.has("one_to_many")) {
                                    one_to_many = user.getBoolean("one_to_many");
                                }

                                if (user.has("followers_count")) {
                                    // followers_count is kept as a string, so a numeric count like
                                    // 12 becomes "12" with no numeric parsing.
                                    followers_count = user.getString("followers_count");
                                }

                                if (user.has("chat_room_type")) {
                                    chatBoxType = user.getInt("chat_room_type");
                                }


                                if (user.has("iFollow")) {
                                    iFollow = user.getBoolean("iFollow");
                                }

                                UserProfile userProfile = new UserProfile(user_id, one_to_many, user_name, line, profilePictureLink, name, followers_count, chatBoxType, iFollow);

                                // Every user object is added without filtering, including one with
                                // no user_id and therefore id 0, unlike parseUsers.
                                searchResult.add(userProfile);

                            }


                        } else {

                            searchResult = null;

                        }

                    } else {

                        searchResult = null;

                    }
                } else {

                    searchResult = null;

                }
            } else {

                searchResult = null;

            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed reply yields null rather than the users parsed before the error.
            searchResult = null;
        }

        return searchResult;

    }

    /**
     * Turns the activities envelope into Activity objects, attaching a parsed PrivateMessage when
     * message_content is present. It returns null on envelope failure, a null activities value or
     * a JSON error. An empty array gives an empty list.
     */
    private List<Activity> parseActivitiesJson(String data) {

        List<Activity> activitiesResult = null;

        try {

            activitiesResult = new ArrayList<>();
            JSONObject root = new JSONObject(data);
            //Extract success
            if (root.has("success")) {

                boolean isOK = root.getBoolean("success");
                //Get response
                if (isOK && root.has("data")) {

                    JSONObject data1 = root.getJSONObject("data");
                    //Extract server result

                    if (data1.has("result") && data1.getString("result").equals("ok") && data1.has("activities")) {
                        //Ok extract activities
                        if (!data1.isNull("activities")) {

                            JSONArray activities = data1.getJSONArray("activities");
                            //Loop for each activity
                            for (int i = 0; i < activities.length(); i++) {

                                JSONObject activity = activities.getJSONObject(i);

                                // -1 defaults mark absent ids and type; the ask id below uses the
                                // same convention.
                                long sourceUserId = -1;
                                long targetUserId = -1;
                                String user_name = "";
                                String name = "";
                                String time = "";
                                String text = "";
                                String action = "";
                                int type = -1;
                                String profilePictureLink = "";
                                long messageId = -1;
                                boolean follow = false;


                                if (activity.has("user_name"))
                                    user_name = activity.getString("user_name");
                                if (activity.has("name"))
                                    name = activity.getString("name");
                                if (activity.has("profilePictureLink"))
                                    profilePictureLink = activity.getString("profilePictureLink");
                                if (activity.has("sourceUserId"))
                                    sourceUserId = activity.getLong("sourceUserId");
                                if (activity.has("targetUserId"))
                                    targetUserId = activity.getLong("targetUserId");
                                if (activity.has("type"))
                                    type = activity.getInt("type");
                                if (activity.has("time"))
                                    time = activity.getString("time");
                                if (activity.has("action"))
                                    action = activity.getString("action");
                                if (activity.has("text"))
                                    text = activity.getString("text");
                                if (activity.has("messageId"))
                                    messageId = activity.getLong("messageId");
                                if (activity.has("iFollow"))
                                    follow = activity.getBoolean("iFollow");

                                // Stays null when message_content is missing, JSON null, or fails
                                // to parse inside parseMessage.
                                PrivateMessage privateMessage = null;
                                if (activity.has("message_content") && !activity.isNull("message_content")) {
                                    JSONObject privateMsg = activity.getJSONObject("message_content");
                                    privateMessage = parseMessage(privateMsg);
                                }

                                Activity e = new Activity(user_name, name, time, text, action, profilePictureLink, sourceUserId, targetUserId, messageId, type);
                                // Only a successfully parsed message is attached, so a bad
                                // message_content leaves the activity without a private message
                                // instead of dropping it.
                                if (privateMessage != null)
                                    e.setPrivateMessage(privateMessage);

                                // Always set, so a missing iFollow key explicitly records false.
                                e.setFollowedByMe(follow);

                                if (activity.has("ask_id")) {
                                    long askId = activity.getLong("ask_id");
                                    // An ask_id of -1 or below is treated as absent, so setAskId
                                    // is called only for 0 and above.
                                    if (askId > -1)
                                        e.setAskId(askId);
                                }

                                activitiesResult.add(e);

                            }
                        } else {
                            activitiesResult = null;
                        }
                    } else {
                        activitiesResult = null;
                    }
                } else {
                    activitiesResult = null;
                }
            } else {
                activitiesResult = null;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // As in parseProfileJson, one bad activity discards the whole result, including items
            // already parsed.
            activitiesResult = null;
        }

        return activitiesResult;

    }

    /**
     * Builds a PrivateMessage from one message object. Status is a bit set assembled from several
     * boolean-like fields. The result is null only if a JSON error happens before construction; an
     * error afterwards returns the built message without the later settings.
     */
    private PrivateMessage parseMessage(JSONObject msg){

        PrivateMessage privateMessage = null;

        try {


            String user_name = "";

            // Mirrors parseUsers: an empty name falls back to user_name, and a missing name leaves
            // the sender name empty.
            if (msg.has("name"))
                if (msg.getString("name").length() > 0)
                    user_name = msg.getString("name");
                else
                    user_name = msg.getString("user_name");

            // -1 stands for any missing id here, covering the message, sender, target, generic and
            // original-user ids.
            Long id = (long)-1;
            if (msg.has("id"))
                id = msg.getLong("id");

            Long sourceUserId = (long) -1;
            if (msg.has("source_user_id"))
                sourceUserId = msg.getLong("source_user_id");

            Long targetUserId = (long) -1;
            if (msg.has("target_user_id"))
                targetUserId = msg.getLong("target_user_id");

            //Create status from others
            int status = 0; //clear flag

            //get message type
            int message_type = 0;
            // message_type defaults to 0; only type 3 triggers the JSON-content handling further
            // down.
            if (msg.has("message_type"))
                message_type = msg.getInt("message_type");


            //get current status of this message
            boolean deleted = false;
            // Any positive integer counts as deleted, so 1 and 2 both give true, while 0 or a
            // negative value gives false.
            if (msg.has("deleted")) {
                if (msg.getInt("deleted") > 0) {
                    deleted = true;
                } else {
                    deleted = false;
                }
            }



            Long generic_message_id = (long)-1;
            if (msg.has("generic_message_id"))
                generic_message_id = msg.getLong("generic_message_id");


            //message content
            String content = "";
            if (msg.has("content")) {
                // Html.fromHtml strips tags and decodes entities, e.g. "a &amp; b" becomes "a &
                // b". Every later step works on this plain text.
                Spanned sp = Html.fromHtml(msg.getString("content"));
                content = sp.toString();
            }

            //message be public link
            if (msg.has("is_public") && msg.getString("is_public").equals("01"))
                status |= Status.IS_PUBLIC.flag;

            //is can be share
            if (msg.has("is_share") && !msg.getBoolean("is_share")) {
                // The flag is set only for an explicit false; a missing is_share key leaves
                // sharing unflagged. Example: is_public "01" plus is_share false gives
                // IS_PUBLIC.flag | HIDE_SHARE.flag.
                status |= Status.HIDE_SHARE.flag;
            }

            // The original sender fields are read independently of is_forward, so they may be
            // filled even when the forwarded flag is not set.
            Long original_user_id = (long)-1;
            if (msg.has("original_user_id")) {
                original_user_id = msg.getLong("original_user_id");
            }

            String original_user_name = "";
            if (msg.has("original_user_name") && msg.getString("original_user_name").length() > 0) {
                original_user_name = msg.getString("original_user_name");
            }

            String original_name = "";
            if (msg.has("original_name") && msg.getString("original_name").length() > 0) {
                original_name = msg.getString("original_name");
            }

            // Flags are OR-ed in, so each condition adds its bit without clearing bits set
            // earlier.
            if (msg.has("is_forward") && msg.getBoolean("is_forward")) {
                status |= Status.FORWARDED_MESSAGE.flag;
            }

            if (msg.has("show_follow_button") && msg.getBoolean("show_follow_button")) {
                status |= Status.SHOW_FOLLOW.flag;
            }

            // Same default of 1 as chatBoxType in parseProfileJson when the key is absent.
            int chat_room_type = 1;
            if (msg.has("chat_room_type"))
                chat_room_type = msg.getInt("chat_room_type");

            // The like count comes from the generic count key and defaults to 0.
            int liked_count = 0;
            if (msg.has("count")) {
                liked_count = msg.getInt("count");
            }


            // The content is encoded to UTF-8 bytes and decoded back. The catch only logs, so
            // content keeps its earlier value if that ever throws.
            try {
                byte[] utf8Bytes = content.getBytes("UTF-8");
                content = new String(utf8Bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Stays null for every type except 3 and when parseJsonType3 yields nothing, in which
            // case no JSON payload is attached.
            JsonMessage jsonMessage = null;

            //Type 3 messages carry json content
            if (message_type == 3) {
                //Parse json data
                content = content.replace("\\\"", "\"");
                // Escaped quotes are first turned into plain quotes, so content like {\"k\":1}
                // becomes {"k":1} before it is handed to the JSON parser.
                jsonMessage = DB_LoadIUserMessages.parseJsonType3(content);
            }


            //message time
            String time = "";
            // The time string is passed through unparsed, exactly as the server sent it.
            if (msg.has("time"))
                time = msg.getString("time");

            privateMessage =
                    new PrivateMessage(id, sourceUserId, targetUserId, user_name, message_type, status, deleted, content, time, generic_message_id, original_user_id,
                            original_user_name, original_name, chat_room_type);

            // Likes are set after construction, and any error after this point still returns the
            // message with likes already set.
            privateMessage.setLikes(liked_count);

            if (jsonMessage != null)
                privateMessage.setJsonMessage(jsonMessage);


            //Set message alert mode
            if (msg.has("alert")) {
                // A value of 0 or below turns alerts off; a positive value or a missing key leaves
                // the message's own default.
                int intAlert = msg.getInt("alert");
                if (intAlert <= 0)
                    privateMessage.setGenerateAlert(false);
            }


        } catch (JSONException e) {
            // A JSON error before construction leaves privateMessage null, and the caller then
            // attaches nothing.
            e.printStackTrace();
        }

        return privateMessage;

    }


}
