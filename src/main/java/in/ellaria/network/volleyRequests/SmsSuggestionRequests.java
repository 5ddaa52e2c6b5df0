/*
 * Sends suggested-SMS requests to the server with Volley and returns their results through a
 * SuggestResult callback. addSuggestion and the three list fetches pass their replies to
 * postResult, which delivers them on the Handler made in the three-argument constructor, tagged
 * with a TYPE_ constant. setLike only logs its reply. List replies are passed on as raw JSON, and
 * the receiver turns them into SuggestMessage items with the static parseListResponse. Every
 * request posts version, the device marker and the current user id, and uses the retry policy held
 * in mPolicy.
 */
package in.ellaria.network.volleyRequests;

import android.content.Context;
import android.os.Handler;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import in.ellaria.EllariaApplication;
import in.ellaria.model.SuggestMessage;
import in.ellaria.network.RequestsConstants;
import in.ellaria.network.VolleySingelton;
import in.ellaria.sms.suggest.SmsSuggestionActivity;
import in.ellaria.sms.suggest.SmsSuggestionAdapter;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsSuggestionRequests {
    private SmsSuggestionActivity mActivity;
    private Context mContext;
    private String TAG = "SmsSuggestion";
    private RetryPolicy mPolicy;
    private Handler mHandler;
    /**
     * Receives each result from postResult. It is null when the two-argument constructor is used,
     * and postResult then drops results.
     */
    private SuggestResult mSuggestResult;
    /**
     * These four values are passed back as requestType so a single SuggestResult can tell which
     * request a result belongs to; each list fetch has its own value.
     */
    public static final int TYPE_LIST = 1;
    public static final int TYPE_HOT_LIST = 2;
    public static final int TYPE_NEW_LIST = 3;
    public static final int TYPE_ADD = 4;

    public interface SuggestResult {
        void onResult(int requestType, String result);
    }

    /**
     * Only this constructor sets the result callback and the Handler that postResult posts to.
     */
    public SmsSuggestionRequests(Context context, SuggestResult suggestResult, SmsSuggestionActivity activity) {
        this.mContext = context;
        this.mSuggestResult = suggestResult;
        // A Handler built with no arguments binds to the Looper of the thread running the
        // constructor, so results are delivered on that thread, usually the one that created the
        // activity.
        this.mHandler = new Handler();
        this.mActivity = activity;
        setPolicy(RequestsConstants.getDefaultRetryPolicy(15000));
    }

    /**
     * This form leaves mHandler and mSuggestResult unset; only the context, the activity and the
     * retry policy are set.
     */
    public SmsSuggestionRequests(Context context, SmsSuggestionActivity activity) {
        this.mContext = context;
        this.mActivity = activity;
        setPolicy(RequestsConstants.getDefaultRetryPolicy(15000));
    }

    /**
     * Posts one user-written suggestion. The callback gets TYPE_ADD with "ok" when the server
     * accepts it, "failed" for any other result value, or "serverError" on a network error.
     */
    public void addSuggestion(final String text) {
        String tag_string_req = "addSuggestionRequest";
        StringRequest addSuggestionReq = new StringRequest(Request.Method.POST, "https://app.api.example/deploy/2.7/cmd/sms/sendSuggestedSMS.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Utils.Log(TAG, "add responce: " + response);
                        if (response != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // A reply with success false, or with no data or result field,
                                // posts nothing, so the callback may never fire for this request.
                                if (jsonObject.has("success") && jsonObject.getBoolean("success") && jsonObject.has("data")) {
                                    jsonObject = jsonObject.getJSONObject("data");
                                    if (jsonObject.has("result")) {
                                        if (jsonObject.getString("result").equals("ok")) {
                                            // The activity is only checked here, not used; "ok"
                                            // and "failed" are dropped once the activity reference
                                            // is cleared with setActivity(null).
                                            if (getActivity() != null) {
                                                postResult(TYPE_ADD, "ok");
                                            }
                                        } else {
                                            if (getActivity() != null) {
                                                postResult(TYPE_ADD, "failed");
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG, "add error: " + error.toString());
                // Unlike the success path, this does not check the activity, so "serverError" is
                // posted even after the activity is detached.
                postResult(TYPE_ADD, "serverError");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body, so the version and user
                // id are read at send time rather than when addSuggestion is called.
                Map<String, String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                params.put("text", text);
                return params;
            }
        };
        addSuggestionReq.setRetryPolicy(getPolicy());
        // Adding request to request queue
        VolleySingelton.getInstance(getContext()).addToRequestQueue(addSuggestionReq, tag_string_req);
    }

    /**
     * The three list fetches differ only in endpoint, queue tag and requestType, and all go
     * through suggestionListPost.
     */
    public void getSuggestionList() {
        String tag_string_req = "getSuggestionsRequest";
        String sugestionListUrl = "https://app.api.example/deploy/2.7/cmd/sms/getDiscoverContent.php";
        suggestionListPost(sugestionListUrl, tag_string_req, TYPE_LIST);
    }

    public void getHotSuggestionList() {
        String tag_string_req = "getHotSuggestionsRequest";
        String sugestionListUrl = "https://app.api.example/deploy/2.7/cmd/sms/getDiscoverHotContent.php";
        suggestionListPost(sugestionListUrl, tag_string_req, TYPE_HOT_LIST);
    }

    public void getNewSuggestionList() {
        String tag_string_req = "getNewSuggestionsRequest";
        String sugestionListUrl = "https://app.api.example/deploy/2.7/cmd/sms/getDiscoverNewContent.php";
        suggestionListPost(sugestionListUrl, tag_string_req, TYPE_NEW_LIST);
    }

    /**
     * The reply is forwarded unparsed. The receiver is expected to pass it to parseListResponse.
     */
    public void suggestionListPost(String sugestionListUrl, final String tag_string_req, final int requestType) {
        StringRequest getSuggestionsReq = new StringRequest(Request.Method.POST, sugestionListUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Utils.Log(TAG, tag_string_req + " responce: " + response);

                        if (response != null) {
                            // A null reply, or no activity, means no callback at all.
                            if (getActivity() != null) {
                                postResult(requestType, response);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged; the callback gets nothing, so no failure result reaches
                // the receiver for a list fetch.
                Utils.Log(TAG, tag_string_req + " error: " + error.toString());
                Utils.Log(TAG, tag_string_req + " error: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                return params;
            }
        };
        getSuggestionsReq.setRetryPolicy(getPolicy());
        // Adding request to request queue
        VolleySingelton.getInstance(getContext()).addToRequestQueue(getSuggestionsReq, tag_string_req);
    }

    /**
     * Sends a like or unlike for one suggestion. The action string is posted unchanged as "liked",
     * and the reply and any error are only logged.
     */
    public void setLike(final String textId, final String action) {
        String tag_string_req = "setSuggestionLikeRequest";
        StringRequest setSuggestionLikeReq = new StringRequest(Request.Method.POST, "https://app.api.example/deploy/2.7/cmd/sms/like_content.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Utils.Log(TAG, "set like responce: " + response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG, "set like error: " + error.toString());
                Utils.Log(TAG, "set like error: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                params.put("textId", textId);
                params.put("liked", action);
                return params;
            }
        };
        setSuggestionLikeReq.setRetryPolicy(getPolicy());
        // Adding request to request queue
        VolleySingelton.getInstance(getContext()).addToRequestQueue(setSuggestionLikeReq, tag_string_req);
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context mContext) {
        this.mContext = mContext;
    }


    /**
     * @return the mActivity
     */
    public SmsSuggestionActivity getActivity() {
        return mActivity;
    }

    /**
     * @param mActivity the mActivity to set
     */
    public void setActivity(SmsSuggestionActivity mActivity) {
        this.mActivity = mActivity;
    }

    public RetryPolicy getPolicy() {
        return mPolicy;
    }

    public void setPolicy(RetryPolicy mPolicy) {
        this.mPolicy = mPolicy;
    }

    /**
     * Runs mSuggestResult.onResult on the Handler's thread, so network callbacks can be handed to
     * UI code. The callback field is read when the inner task runs, not when postResult is called.
     */
    public void postResult(final int requestType, final String result) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // The result is posted a second time from inside the first task, so the callback
                // runs only after whatever was queued on that Looper before the second post.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mSuggestResult != null) {
                            mSuggestResult.onResult(requestType, result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Fills arrayList from a list reply and refreshes the adapter. The list is cleared only after
     * the envelope has passed all checks (success true, result "ok", texts present), so a failed
     * or malformed reply keeps the old items on screen.
     */
    public static void parseListResponse(String response, ArrayList<SuggestMessage> arrayList, SmsSuggestionAdapter adapter) {
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("success") && jsonObject.getBoolean("success") && jsonObject.has("data")) {
                    jsonObject = jsonObject.getJSONObject("data");
                    if (jsonObject.has("result") && jsonObject.getString("result").equals("ok") && jsonObject.has("texts")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("texts");
                        // If a JSONException is thrown after this clear, the list holds only the
                        // entries added so far and notifyDataSetChanged is not reached.
                        arrayList.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                            // Missing or null fields fall back to these defaults: id -1, likes 0,
                            // not liked, text null.
                            long id = -1;
                            String text = null;
                            int likes = 0;
                            boolean like = false;
                            if (jsonObject2.has("id") && !jsonObject2.isNull("id")) {
                                id = jsonObject2.getLong("id");
                            }
                            if (jsonObject2.has("text") && !jsonObject2.isNull("text")) {
                                text = jsonObject2.getString("text");
                            }
                            if (jsonObject2.has("likes_count") && !jsonObject2.isNull("likes_count")) {
                                likes = jsonObject2.getInt("likes_count");
                            }
                            if (jsonObject2.has("iLiked") && !jsonObject2.isNull("iLiked")) {
                                like = jsonObject2.getBoolean("iLiked");
                            }
                            // Entries without usable text are dropped. For example, texts
                            // [{"id":5,"text":"hi","likes_count":2},{"id":6,"text":""}] yields one
                            // item, SuggestMessage("hi", 5, 2, false).
                            if (text != null && !text.isEmpty()) {
                                arrayList.add(new SuggestMessage(text, id, likes, like));
                            }
                        }
                        // Called on the caller's thread, so parseListResponse must run where the
                        // adapter may be updated, as in the result delivered by postResult.
                        adapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
