/*
 * Sends people, channel and chat-room searches to the backend as form POSTs through a shared
 * Volley queue, parses the JSON replies into UserProfile lists and hands each list to whichever
 * adapter or fragment the chosen constructor stored. Channel and chat-room searches first replay a
 * reply cached under the endpoint URL, then always post a fresh request; a successful fresh reply
 * overwrites that cache entry and is delivered again. Each request sends the app version, the user
 * id and, for most endpoints, country and locale, plus either the keyword or the friendList JSON.
 * On most failure paths the search screen's progress bar is hidden instead.
 */
package in.ellaria.network.volleyRequests;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import in.ellaria.EllariaApplication;
import in.ellaria.activitys.SendContentActivity;
import in.ellaria.activitys.intro.fragments.PeopleFragment;
import in.ellaria.activitys.search.SearchActivity;
import in.ellaria.activitys.search.fragments.ChatRoomSearchFragment;
import in.ellaria.activitys.search.fragments.FeaturedSearchFragment;
import in.ellaria.activitys.search.fragments.PeopleSearchFragment;
import in.ellaria.adapters.FriendsListAdapter;
import in.ellaria.adapters.PickUserAdapter;
import in.ellaria.model.HandShake;
import in.ellaria.model.UserProfile;
import in.ellaria.network.RequestsConstants;
import in.ellaria.network.VolleyCacheManager;
import in.ellaria.network.VolleySingelton;
import in.ellaria.search.SearchAdapter;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is bound to one receiver at construction, and every result callback checks each
 * receiver field for null before calling it. Results therefore reach only the adapter or fragment
 * that was passed to the constructor.
 */
public class SearchRequests {

    /**
     * Search-kind codes passed to SearchAdapter.updateDataSource so the adapter knows which list
     * the results fill; these three values are the only ones this class passes.
     */
    public static final int PEOPLE_SEARCH = 0;
    public static final int CHANNEL_SEARCH = 1;
    public static final int CHAT_ROOM_SEARCH = 2;
    private String TAG = "SearchRequest";
    /**
     * Result receivers: each constructor sets exactly one of the adapter or fragment fields and
     * leaves the others null.
     */
    private FriendsListAdapter friendsListAdapter;
    private SearchAdapter searchAdapter;
    private PickUserAdapter pickUserAdapter;
    /**
     * Retry policy attached to every request this instance queues; each constructor builds it, and
     * setPolicy can replace it before a search starts.
     */
    private RetryPolicy mPolicy;
    /**
     * When non-null, its JSON text is sent as fbids and the keyword is not sent; while it is null,
     * the keyword decides the search.
     */
    private JSONArray friendList = null;
    /**
     * Timeout value passed to RequestsConstants.getDefaultRetryPolicy. Field initializers run
     * before constructor bodies, so it already holds 60000 when each constructor reads it.
     */
    private int mTimeout = 60000;
    /**
     * Set only by the three adapter constructors; instances built from a fragment keep null here.
     */
    private Activity activity;
    private PeopleFragment introPeopleFragment;
    private ChatRoomSearchFragment chatRoomSearchFragment;
    private FeaturedSearchFragment featuredSearchFragment;
    private PeopleSearchFragment peopleSearchFragment;


    /**
     * Friends-list constructor; results arrive through FriendsListAdapter.onSeverSearchDone from
     * the people, channel and both chat-room paths.
     */
    public SearchRequests(Activity activity, FriendsListAdapter mAdapter) {
        this.activity = activity;
        this.friendsListAdapter = mAdapter;
        setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));
    }


    /**
     * Search-screen constructor; results go to SearchAdapter.updateDataSource with a search-kind
     * code, and failures hide the progress bar of the adapter's activity.
     */
    public SearchRequests(Activity activity, SearchAdapter mAdapter) {
        this.activity = activity;
        this.searchAdapter = mAdapter;
        setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));
    }

    /**
     * Content-sharing constructor; the parameter type limits the activity to SendContentActivity,
     * and results go to PickUserAdapter.onSeverSearchDone from the people and chat-room paths.
     */
    public SearchRequests(SendContentActivity activity, PickUserAdapter mAdapter) {
        this.activity = activity;
        this.pickUserAdapter = mAdapter;
        setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));
    }

    /**
     * Fragment constructors leave activity null. This intro fragment receives results only from
     * channel replies, and hideProgressBar does not consider it.
     */
    public SearchRequests(PeopleFragment introPeopleFragment){
        this.introPeopleFragment = introPeopleFragment;
        setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));
    }
    /**
     * Chat-room fragment constructor; its newUsers is called only from chatRoomCallback, so only
     * searchChatRoomRequest feeds it.
     */
    public SearchRequests(ChatRoomSearchFragment chatRoomSearchFragment){
        this.chatRoomSearchFragment = chatRoomSearchFragment;
        setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));
    }
    /**
     * Featured fragment constructor; it receives channel replies through chanelCallback, whether
     * they come from the cache or the network.
     */
    public SearchRequests(FeaturedSearchFragment featuredSearchFragment){
        this.featuredSearchFragment = featuredSearchFragment;
        setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));
    }
    /**
     * People fragment constructor; its newUsers is called only from searchPeopleRequest, and it is
     * first in hideProgressBar's choice of fragment.
     */
    public SearchRequests(PeopleSearchFragment peopleSearchFragment){
        this.peopleSearchFragment = peopleSearchFragment;
        setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));

    }

    /**
     * Posts a people search with no cache step, so results appear only after the network reply. A
     * reply that parses to a list goes to every non-null receiver here: the people fragment, the
     * picker, the friends list and the search adapter with PEOPLE_SEARCH.
     */
    public void searchPeopleRequest(final String keyWord){
        String tag_string_req = "searchPeopleRequest";
        StringRequest searchPeopleReq = new StringRequest(Request.Method.POST,
                "https://app.backend.example/deploy/2.7/cmd/search/search_ppl.php", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Utils.Log(TAG, "people response: " + response);

                // The parse runs once for this check and again for each receiver, so each receiver
                // gets its own list. An empty search_results array yields an empty list, which
                // passes this check and does not hide the progress bar.
                if (parseSearchPeopleJson(response) != null) {
                    if(peopleSearchFragment != null)
                        peopleSearchFragment.newUsers(parseSearchPeopleJson(response));
                    if (pickUserAdapter != null)
                        pickUserAdapter.onSeverSearchDone(parseSearchPeopleJson(response));
                    if (friendsListAdapter != null)
                        friendsListAdapter.onSeverSearchDone(parseSearchPeopleJson(response));
                    if (searchAdapter != null){
                        searchAdapter.updateDataSource(parseSearchPeopleJson(response) , PEOPLE_SEARCH);
                    }
                } else {
                    // A failed parse hides the progress bar.
                    hideProgressBar();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors are logged and the progress bar is hidden.
                Utils.Log(TAG, "people response error: " + error.toString());
                hideProgressBar();
            }

        }) {
            // Volley calls this when it builds the POST body, so keyWord and friendList are read
            // at send time, not when the request was created. Example: with friendList null and
            // keyWord null or "", the body holds only version, device, me, country and locale.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                params.put("country", HandShake.getInstance().getCountryIso());
                params.put("locale", HandShake.getInstance().getDeviceIso());
                // friendList takes precedence: when it is set, fbids is sent and even a non-empty
                // keyword is left out.
                if (friendList == null) {
                    if (keyWord != null && !keyWord.equals("")) {
                        params.put("search", keyWord);
                    }
                } else {
                    params.put("fbids", friendList.toString());
                }
                return params;
            }
        };
        // Attaches the policy this instance holds, so the timeout built in the constructor applies
        // instead of the request's own default.
        searchPeopleReq.setRetryPolicy(getPolicy());
        // Adding request to request queue
        VolleySingelton.getInstance(EllariaApplication.getAppContext()).addToRequestQueue(searchPeopleReq, tag_string_req);
    }

    /**
     * Cache-then-network: a reply cached under this URL is delivered at once through
     * chanelCallback, and a fresh POST is sent in both branches. When a cache entry exists, the
     * receiver therefore gets results twice. The lookup uses the URL alone, so the first delivery
     * may be the last successful reply for a different keyword.
     */
    public void searchChanelRequest(final String keyWord) {
        String tag_string_req = "searchChanelRequest";
        String url = "https://app.backend.example/deploy/2.7/cmd/search/search_match.php";
        final String cache = VolleyCacheManager.getFromCache(url);
        if (cache != null) {
            Utils.Log(TAG, "chanel cache response: " + cache);
            chanelCallback(cache);
            chanelPost(keyWord, url, tag_string_req);
        }else {
            chanelPost(keyWord, url, tag_string_req);

        }
    }

    /**
     * Same cache-then-network order as searchChanelRequest, for the chat-room endpoint;
     * chatRoomCallback delivers both the cached and the fresh reply.
     */
    public void searchChatRoomRequest(final String keyWord){
        String tag_string_req = "searchChatRoomRequest";
        String url = "https://app.backend.example/deploy/2.7/cmd/search/search_chatrooms.php";
        final String cache = VolleyCacheManager.getFromCache(url);
        if (cache != null) {
            Utils.Log(TAG, "chat room cache response: " + cache);
            chatRoomCallback(cache);
            chatRoomPost(keyWord, url, tag_string_req);
        }else {
            chatRoomPost(keyWord, url, tag_string_req);
        }
    }

    /**
     * Chat-room search without the cache step: it posts directly and sends parsed results only to
     * the picker, friends-list and search adapters. Its body omits country and locale, and its
     * error listener only logs, leaving the progress bar as it is.
     */
    public void searchChatRoomRequestt(final String keyWord){
        String tag_string_req = "searchChatRoomRequest";
        StringRequest searchChatRoomReq = new StringRequest(Request.Method.POST,
                "https://app.backend.example/deploy/2.7/cmd/search/search_chatrooms.php", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Utils.Log(TAG, "chat room response: " + response);

                if (parseSearchChatRoomJson(response) != null) {

                    if (pickUserAdapter != null)
                        pickUserAdapter.onSeverSearchDone(parseSearchChatRoomJson(response));
                    if (friendsListAdapter != null)
                        friendsListAdapter.onSeverSearchDone(parseSearchChatRoomJson(response));
                    if (searchAdapter != null)
                        searchAdapter.updateDataSource(parseSearchChatRoomJson(response), CHAT_ROOM_SEARCH);
                } else {
                    // Only the search adapter's progress bar is handled on this path; fragment
                    // receivers are not considered.
                    if (searchAdapter != null)
                        searchAdapter.getActivity().showProgressBar(false);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG, "chat room response error: " + error.toString());
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                if (friendList == null) {
                    if (keyWord != null && !keyWord.equals("")) {
                        params.put("search", keyWord);
                    }
                } else {
                    params.put("fbids", friendList.toString());
                }
                return params;
            }
        };
        searchChatRoomReq.setRetryPolicy(getPolicy());
        // Adding request to request queue
        VolleySingelton.getInstance(EllariaApplication.getAppContext()).addToRequestQueue(searchChatRoomReq, tag_string_req);
    }

    /**
     * Uses the same URL, cache entry and chanelPost/chanelCallback path as searchChanelRequest;
     * only the queue tag and the log text differ, so the two deliver identical results for the
     * same keyword.
     */
    public void searchMatchRequest(final String keyWord) {
        String tag_string_req = "searchMatchRequest";
        String url = "https://app.backend.example/deploy/2.7/cmd/search/search_match.php";
        final String cache = VolleyCacheManager.getFromCache(url);
        if (cache != null) {
            Utils.Log(TAG, "match cache response: " + cache);
            chanelCallback(cache);
            chanelPost(keyWord, url, tag_string_req);
        }else {
            chanelPost(keyWord, url, tag_string_req);
        }
    }

    /**
     * Posts a channel search and caches the raw reply only when it is marked successful with
     * data.result "ok". Rejected or malformed replies are not cached, and chanelCallback then only
     * hides the progress bar.
     */
    public void chanelPost(final String keyWord, final String url, String tag){
        StringRequest searchChanelReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Utils.Log(TAG, "chanel response: " + response);

                // The cache check requires success true, a data object and data.result "ok". This
                // parse only decides caching; chanelCallback parses the raw text again.
                try {
                    if (response != null) {
                        JSONObject json = new JSONObject(response);
                        if (json.has("success") && json.getBoolean("success")) {
                            if (json.has("data")) {
                                json = json.getJSONObject("data");
                                if (json.has("result") && json.getString("result").equals("ok")) {
                                    // The whole raw reply is stored, not just the data object, so
                                    // text later read by getFromCache parses from the top exactly
                                    // like a fresh reply.
                                    VolleyCacheManager.putToCache(response, url);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Delivery happens whether or not the reply was cached, and even after a
                // JSONException above. Any text that failed the cache check also fails
                // parseSearchChanelJson, which needs the same fields plus search_results, so the
                // callback then hides the progress bar.
                if (response != null)
                    chanelCallback(response);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG, "chanel response error: " + error.toString());
                // Hiding here is needed because on a network error the reply path, and with it
                // chanelCallback, is never reached.
                hideProgressBar();
            }

        }) {
            // Same rules as the people search: the keyword is sent only when it is non-empty and
            // friendList is null, otherwise fbids is sent.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                params.put("country", HandShake.getInstance().getCountryIso());
                params.put("locale", HandShake.getInstance().getDeviceIso());

                if (friendList == null) {
                    if (keyWord != null && !keyWord.equals("")) {
                        params.put("search", keyWord);
                    }
                } else {
                    params.put("fbids", friendList.toString());
                }
                return params;
            }
        };
        searchChanelReq.setRetryPolicy(getPolicy());
        Utils.Log(TAG, "chanel start request ");
        // Adding request to request queue
        VolleySingelton.getInstance(EllariaApplication.getAppContext()).addToRequestQueue(searchChanelReq, tag);
    }

    /**
     * Chat-room counterpart of chanelPost, with the same caching rule and the same parameters; it
     * delivers through chatRoomCallback, and the caller's tag is the tag the request is queued
     * under.
     */
    public void chatRoomPost(final String keyWord, final String url, String tag){
        StringRequest searchChatRoomReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Utils.Log(TAG, "chat room response: " + response);

                try {
                    if (response != null) {
                        JSONObject json = new JSONObject(response);
                        if (json.has("success") && json.getBoolean("success")) {
                            if (json.has("data")) {
                                json = json.getJSONObject("data");
                                if (json.has("result") && json.getString("result").equals("ok")) {
                                    VolleyCacheManager.putToCache(response, url);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // As in chanelPost, a reply that was not cached still goes to the callback, where
                // a null parse hides the progress bar.
                if (response != null)
                    chatRoomCallback(response);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG, "chat room response error: " + error.toString());
                // Without this, a network failure would leave the progress bar showing, because
                // chatRoomCallback runs only on a reply.
                hideProgressBar();
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                params.put("country", HandShake.getInstance().getCountryIso());
                params.put("locale", HandShake.getInstance().getDeviceIso());

                if (friendList == null) {
                    if (keyWord != null && !keyWord.equals("")) {
                        params.put("search", keyWord);
                    }
                } else {
                    params.put("fbids", friendList.toString());
                }
                return params;
            }
        };
        searchChatRoomReq.setRetryPolicy(getPolicy());
        Utils.Log(TAG, "chat room start request ");
        // Adding request to request queue
        VolleySingelton.getInstance(EllariaApplication.getAppContext()).addToRequestQueue(searchChatRoomReq, tag);
    }


    /**
     * Returns null unless success is true, data exists, data.result is "ok" and
     * data.search_results exists. Otherwise it returns one UserProfile per array entry, in array
     * order. A JSONException anywhere, even in a single entry, discards the partial list and
     * returns null.
     */
    private List<UserProfile> parseSearchPeopleJson(String response) {
        try {
            List<UserProfile> searchResult = new ArrayList<UserProfile>();
            JSONObject json = new JSONObject(response);
            if (json.has("success") && json.getBoolean("success")) {
                if (json.has("data")) {
                    json = json.getJSONObject("data");
                    if (json.has("result") && json.getString("result").equals("ok")) {
                        if (json.has("search_results")) {
                            JSONArray searchResults = json.getJSONArray("search_results");
                            for (int i = 0; i < searchResults.length(); i++) {

                                // json now points at the current entry; the data object is no
                                // longer needed once searchResults has been read.
                                json = searchResults.getJSONObject(i);


                                // Defaults for keys an entry lacks: id 0, empty strings, false
                                // flags and chat_room_type 1.
                                long userId = 0;
                                String userName = "";
                                String line = "";
                                String profilePictureLink = "";
                                boolean oneToMany = false;
                                String followers_count = "";
                                String type = "";
                                int chat_room_type = 1;

                                boolean iFollow = false;

                                // user_id is read as a string and parsed. A non-numeric value
                                // raises NumberFormatException, which is not a JSONException, so
                                // it propagates out of this method.
                                if (json.has("user_id"))
                                    userId = Long.parseLong(json.getString("user_id"));
                                if (json.has("user_name"))
                                    userName = json.getString("user_name");
                                if (json.has("line"))
                                    line = json.getString("line");
                                if (json.has("profilePictureLink"))
                                    profilePictureLink = json.getString("profilePictureLink");
                                if (json.has("one_to_many"))
                                    oneToMany = json.getBoolean("one_to_many");
                                if (json.has("followers_count"))
                                    followers_count = json.getString("followers_count");
                                // The name key fills UserProfile's type argument, not userName.
                                if (json.has("name"))
                                    type = json.getString("name");
                                if (json.has("chat_room_type"))
                                    chat_room_type = json.getInt("chat_room_type");
                                if (json.has("iFollow"))
                                    iFollow = json.getBoolean("iFollow");
                                UserProfile usrProfile = new UserProfile(userId, oneToMany,
                                        userName, line, profilePictureLink , type , followers_count ,chat_room_type, iFollow);
                                searchResult.add(usrProfile);
                            }
                            return searchResult;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads channel replies with the same envelope checks, keys and defaults as
     * parseSearchPeopleJson, so both return equal lists for the same text.
     */
    private List<UserProfile> parseSearchChanelJson(String response) {
        try {
            List<UserProfile> searchResult = new ArrayList<UserProfile>();
            JSONObject json = new JSONObject(response);
            if (json.has("success") && json.getBoolean("success")) {
                if (json.has("data")) {
                    json = json.getJSONObject("data");
                    if (json.has("result") && json.getString("result").equals("ok")) {
                        if (json.has("search_results")) {
                            JSONArray searchResults = json.getJSONArray("search_results");
                            for (int i = 0; i < searchResults.length(); i++) {

                                json = searchResults.getJSONObject(i);


                                long userId = 0;
                                String userName = "";
                                String line = "";
                                String profilePictureLink = "";
                                boolean oneToMany = false;
                                String followers_count = "";
                                String type = "";
                                int chat_room_type = 1;

                                boolean iFollow = false;

                                if (json.has("user_id"))
                                    userId = Long.parseLong(json.getString("user_id"));
                                if (json.has("user_name"))
                                    userName = json.getString("user_name");
                                if (json.has("line"))
                                    line = json.getString("line");
                                if (json.has("profilePictureLink"))
                                    profilePictureLink = json.getString("profilePictureLink");
                                if (json.has("one_to_many"))
                                    oneToMany = json.getBoolean("one_to_many");
                                if (json.has("followers_count"))
                                    followers_count = json.getString("followers_count");
                                if (json.has("name"))
                                    type = json.getString("name");
                                if (json.has("chat_room_type"))
                                    chat_room_type = json.getInt("chat_room_type");
                                if (json.has("iFollow"))
                                    iFollow = json.getBoolean("iFollow");
                                UserProfile usrProfile = new UserProfile(userId, oneToMany,
                                        userName, line, profilePictureLink , type , followers_count ,chat_room_type, iFollow);
                                searchResult.add(usrProfile);
                            }
                            return searchResult;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same envelope checks and null rules as the other parsers, but entries use room keys: room_id
     * becomes the id, photo the picture link, and name fills both userName and type.
     */
    private List<UserProfile> parseSearchChatRoomJson(String response) {
        try {
            List<UserProfile> searchResult = new ArrayList<UserProfile>();
            JSONObject json = new JSONObject(response);
            if (json.has("success") && json.getBoolean("success")) {
                if (json.has("data")) {
                    json = json.getJSONObject("data");
                    if (json.has("result") && json.getString("result").equals("ok")) {
                        if (json.has("search_results")) {
                            JSONArray searchResults = json.getJSONArray("search_results");
                            for (int i = 0; i < searchResults.length(); i++) {

                                json = searchResults.getJSONObject(i);


                                long userId = 0;
                                String userName = "";
                                String line = "";
                                String profilePictureLink = "";
                                boolean oneToMany = false;
                                String followers_count = "";
                                String type = "";
                                int chat_room_type = 1;

                                boolean iFollow = false;

                                // Example: an entry {"room_id":"42","name":"Lobby"} yields id 42,
                                // userName and type "Lobby", empty line and picture, and
                                // chat_room_type 1.
                                if (json.has("room_id"))
                                    userId = Long.parseLong(json.getString("room_id"));
                                if (json.has("name"))
                                    userName = json.getString("name");
                                if (json.has("line"))
                                    line = json.getString("line");
                                if (json.has("photo"))
                                    profilePictureLink = json.getString("photo");
                                if (json.has("one_to_many"))
                                    oneToMany = json.getBoolean("one_to_many");
                                if (json.has("followers_count"))
                                    followers_count = json.getString("followers_count");
                                if (json.has("name"))
                                    type = json.getString("name");
                                if (json.has("chat_room_type"))
                                    chat_room_type = json.getInt("chat_room_type");
                                if (json.has("iFollow"))
                                    iFollow = json.getBoolean("iFollow");
                                UserProfile usrProfile = new UserProfile(userId, oneToMany,
                                        userName, line, profilePictureLink , type , followers_count ,chat_room_type, iFollow);
                                searchResult.add(usrProfile);
                            }
                            return searchResult;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Delivers a channel reply, cached or fresh, to each non-null receiver and parses the text
     * again for each one. If the parse yields null, no receiver is called and the progress bar is
     * hidden instead.
     */
    private void chanelCallback(String response){
        if (parseSearchChanelJson(response) != null) {

            if (friendsListAdapter != null)
                friendsListAdapter.onSeverSearchDone(parseSearchChanelJson(response));
            if (searchAdapter != null)
                searchAdapter.updateDataSource(parseSearchChanelJson(response), CHANNEL_SEARCH);
            if(featuredSearchFragment != null)
                featuredSearchFragment.newUsers(parseSearchChanelJson(response));
            // The intro fragment's list is built with parseSearchPeopleJson; for the same text it
            // equals the channel parse, because both parsers read the same keys with the same
            // defaults.
            if(introPeopleFragment != null)
                introPeopleFragment.newUsers(parseSearchPeopleJson(response));

        } else {
            hideProgressBar();
        }
    }

    /**
     * Delivers chat-room replies to the picker, friends-list and search adapters and to the
     * chat-room fragment. The people, featured and intro fragments receive nothing on this path.
     */
    private void chatRoomCallback(String response){
        if (parseSearchChatRoomJson(response) != null) {

            if (pickUserAdapter != null)
                pickUserAdapter.onSeverSearchDone(parseSearchChatRoomJson(response));
            if (friendsListAdapter != null)
                friendsListAdapter.onSeverSearchDone(parseSearchChatRoomJson(response));
            if (searchAdapter != null)
                searchAdapter.updateDataSource(parseSearchChatRoomJson(response), CHAT_ROOM_SEARCH);
            if (chatRoomSearchFragment != null)
                chatRoomSearchFragment.newUsers(parseSearchChatRoomJson(response));
        } else {
            hideProgressBar();
        }
    }

    /**
     * Hides the search screen's progress bar when a reply brings no list to its receiver.
     */
    private void hideProgressBar() {
        // Instances bound to the search adapter hide the bar through the adapter's own activity.
        if (searchAdapter != null)
            searchAdapter.getActivity().showProgressBar(false);
        // Only one fragment field is ever set per instance, so the chain picks whichever of
        // people, featured or chat room is present. Instances built with an adapter or the intro
        // fragment get null here.
        Fragment fragment = peopleSearchFragment != null ? peopleSearchFragment
                : featuredSearchFragment != null ? featuredSearchFragment : chatRoomSearchFragment;
        // A detached fragment returns null from getActivity, which fails instanceof, so no call is
        // made; hosts other than SearchActivity are skipped as well.
        if (fragment != null && fragment.getActivity() instanceof SearchActivity)
            ((SearchActivity) fragment.getActivity()).showProgressBar(false);
    }

    /**
     * Each search method reads this when it builds its request.
     */
    public RetryPolicy getPolicy() {
        return mPolicy;
    }

    /**
     * A replacement affects only requests built after this call; requests already queued keep the
     * policy they were given.
     */
    public void setPolicy(RetryPolicy mPolicy) {
        this.mPolicy = mPolicy;
    }

    /**
     * Returns null for instances built from a fragment.
     */
    public Activity getActivity() {
        return activity;
    }

    /**
     * The stored value is only what getActivity returns; result delivery and hideProgressBar do
     * not read it.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
