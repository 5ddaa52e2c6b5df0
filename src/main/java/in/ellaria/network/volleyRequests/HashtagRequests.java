/*
 * Sends hashtag requests as POSTs through the shared Volley queue: reading a user's tags, saving
 * them and fetching the hot tags. Results go to a HashtagsFragment. A constructor records a
 * context and one UI target and builds a retry policy with a 15000 ms timeout. Each request sends
 * the app version, the device marker "and" and the given user id. Saving reports RESULT_OK or
 * RESULT_FAIL through parse, the hot-tag fetch delivers one space-separated string, and reading
 * only logs the reply. Network errors are only logged.
 */
package in.ellaria.network.volleyRequests;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.heinrichreimersoftware.materialintro.app.SlideFragment;

import in.ellaria.EllariaApplication;
import in.ellaria.activitys.editProfile.EditProfileActivity2;
import in.ellaria.activitys.editProfile.fragments.EditProfileFragment;
import in.ellaria.activitys.intro.IntroActivit;
import in.ellaria.activitys.intro.fragments.HashtagsFragment;
import in.ellaria.network.RequestsConstants;
import in.ellaria.network.VolleySingelton;
import in.ellaria.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HashtagRequests {
    /**
     * Outcome codes that parse returns and that serverResult receives as its second argument.
     */
    public static final int
            RESULT_FAIL  = 0,
            RESULT_OK    = 1;

    /**
     * Request kinds passed as serverResult's first argument; of these, only SET_HASHTAGS is passed
     * in this code.
     */
    public static final int
            SET_HASHTAGS = 1,
            GET_HASHTAGS = 2,
            GET_HOT_HASHTAGS = 3;



    private Context mContext;
    private IntroActivit mActivity;
    private RetryPolicy mPolicy;
    private String TAG = "Hashtag";
    /**
     * Each constructor assigns only one of these three targets, and the response listeners below
     * use only slideFragment.
     */
    private SlideFragment slideFragment;
    private EditProfileFragment editProfileFragment;
    private EditProfileActivity2 editProfileActivity2;

    /**
     * Replies cast slideFragment to HashtagsFragment, so a SlideFragment of any other type throws
     * ClassCastException when a reply arrives.
     */
    public HashtagRequests(Context context, SlideFragment slideFragment) {

        setContext(context);
        this.slideFragment = slideFragment;
        int mTimeout = 15000;
        setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));
    }

    public HashtagRequests(Context context, EditProfileFragment editProfileFragment) {

        setContext(context);
        this.editProfileFragment = editProfileFragment;
        int mTimeout = 15000;
        setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));
    }

    /**
     * The activity also serves as the context. With this constructor or the EditProfileFragment
     * one, slideFragment stays null, so replies are logged but reach no screen.
     */
    public HashtagRequests(EditProfileActivity2 editProfileActivity2) {
        setContext(editProfileActivity2);
        this.editProfileActivity2 = editProfileActivity2;
        int mTimeout = 15000;
        setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));
    }

    /**
     * userId is sent as me, unlike the chat and game requests, which read the id from
     * UserInstance; the reply is only logged.
     */
    public void getUserHashtagsRequest(final String userId) {
        //Tag for request

        String tag_string_req = "getUserHashtagsRequest";
        StringRequest getUserHashtagsReq = new StringRequest(Request.Method.POST, "https://api.example/deploy/2.7/cmd/hashtags/getUserHashtags.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.Log(TAG, response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG, error.toString());
            }

        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();
                //add all parameters need to check the user to server

                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", userId);

                return params;
            }
        };

        // Set a retry policy in case of SocketTimeout & ConnectionTimeout Exceptions.
        getUserHashtagsReq.setRetryPolicy(getPolicy());

        //Adding request to request queue
        VolleySingelton.getInstance(getContext()).addToRequestQueue(getUserHashtagsReq,tag_string_req);

    }

    /**
     * hashtags is sent as one string, exactly as given. The fragment receives serverResult only
     * when a reply body exists and slideFragment is set; a network error calls nothing.
     */
    public void setUserHashtagsRequest(final String userId, final String hashtags) {
        //Tag for request

        String tag_string_req = "setUserHashtagsRequest";
        StringRequest setUserHashtagsReq = new StringRequest(Request.Method.POST, "https://api.example/deploy/2.7/cmd/hashtags/setUserHashtags.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.Log(TAG, response);
                if (response != null && slideFragment !=null) {
                    ((HashtagsFragment) slideFragment).serverResult(SET_HASHTAGS, parse(response));
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG, error.toString());
            }

        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();
                //add all parameters need to check the user to server

                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", userId);
                params.put("hashtags", hashtags);

                return params;
            }
        };

        // Set a retry policy in case of SocketTimeout & ConnectionTimeout Exceptions.
        setUserHashtagsReq.setRetryPolicy(getPolicy());

        //Adding request to request queue
        VolleySingelton.getInstance(getContext()).addToRequestQueue(setUserHashtagsReq,tag_string_req);

    }

    public void getHotHashtagsRequest(final String userId) {
        //Tag for request

        String tag_string_req = "getHotHashtagsRequest";
        StringRequest getHotHashtagsReq = new StringRequest(Request.Method.POST, "https://api.example/deploy/2.7/cmd/hashtags/getHotHashtags.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.Log(TAG, response);
                if (response != null) {
                    // Tags are joined with a space after each one, so ["a","b"] becomes "a b "
                    // with a trailing space. An empty array gives an empty string, which is still
                    // passed to setHotHashtags.
                    StringBuilder hot_hashtags = new StringBuilder();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("success") && jsonObject.getBoolean("success") && jsonObject.has("data") && !jsonObject.isNull("data")) {
                            jsonObject = jsonObject.getJSONObject("data");
                            if (jsonObject.has("result") && jsonObject.getString("result").equals("ok") && jsonObject.has("hashtags") && !jsonObject.isNull("hashtags")) {
                                JSONArray hashtags = jsonObject.getJSONArray("hashtags");
                                for (int i = 0; i < hashtags.length(); i += 1) {
                                    hot_hashtags.append(hashtags.getString(i) + " ");
                                }
                                Utils.Log(TAG, hot_hashtags.toString());
                                if(slideFragment != null) {
                                    ((HashtagsFragment) slideFragment).setHotHashtags(hot_hashtags.toString());
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed reply is only printed, and the fragment's hot hashtags are
                        // left as they were.
                        e.printStackTrace();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG, error.toString());
            }

        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();
                //add all parameters need to check the user to server

                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", userId);

                return params;
            }

        };

        // Set a retry policy in case of SocketTimeout & ConnectionTimeout Exceptions.
        getHotHashtagsReq.setRetryPolicy(getPolicy());

        //Adding request to request queue
        VolleySingelton.getInstance(getContext()).addToRequestQueue(getHotHashtagsReq,tag_string_req);

    }
    // Getter and setter
    public Context getContext() {
        return mContext;
    }

    public void setContext(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * No constructor assigns mActivity; it is set only through setActivity, and no request in this
     * class reads it.
     */
    public IntroActivit getActivity() {
        return mActivity;
    }

    public void setActivity(IntroActivit mActivity) {
        this.mActivity = mActivity;
    }

    public RetryPolicy getPolicy() {
        return mPolicy;
    }

    public void setPolicy(RetryPolicy mPolicy) {
        this.mPolicy = mPolicy;
    }

    /**
     * Returns RESULT_OK only when success is true, data is present and not null, and data.result
     * is "ok". A false or missing success, any other result, or malformed JSON all give
     * RESULT_FAIL. For example, {"success":true,"data":{"result":"no"}} yields 0.
     */
    private int parse(String response){

        int serverResult = RESULT_FAIL;
        try
        {
            JSONObject jsonObject=new JSONObject(response);
            if (jsonObject.has("success") && jsonObject.getBoolean("success") && jsonObject.has("data") && !jsonObject.isNull("data"))
            {
                jsonObject=jsonObject.getJSONObject("data");
                if(jsonObject.has("result") && jsonObject.getString("result").equals("ok"))
                {
                    serverResult = RESULT_OK;

                }
                else{
                    serverResult = RESULT_FAIL;
                }
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        return serverResult;
    }

}
