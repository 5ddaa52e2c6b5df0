/*
 * Sends POST calls for asks, answers, reports, link clicks, plan sign-up and the next-post status
 * text. Each call is a Volley StringRequest that gets the instance's retry policy and goes onto
 * the shared VolleySingelton queue under a tag named after its method. Every request body carries
 * the app version, the fixed device value "and" and the current user id, plus fields for that
 * call. Results reach the optional ServerResponseListener as type strings or as raw bodies.
 * getStatusDareRequest instead writes the next-post state into app settings and can refresh the
 * feed of a bound EllariaActivity, and sendReport chains into it after a successful reply.
 */
package in.ellaria.network.volleyRequests;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import in.ellaria.EllariaApplication;
import in.ellaria.activitys.SendContentActivity;
import in.ellaria.activitys.SettingsActivity;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.activitys.ellariaActivity.fragments.MainFeedFragment;
import in.ellaria.network.RequestsConstants;
import in.ellaria.network.ServerResponseListener;
import in.ellaria.network.VolleySingelton;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is built around one context. The constructor used decides whether results reach a
 * listener and whether a status refresh can update the feed. The callbacks are anonymous inner
 * classes that capture this instance, so a queued request keeps the instance and any activity it
 * holds alive until Volley delivers or drops it.
 */
public class AskRequests {


    /**
     * Equals the trimmed error string that sendAsk forwards when the server reports a failed ask
     * with that error text, so listeners can compare the onError type against it.
     */
    public static final String TYPE_SEND_ASK_CENSURE = "restricted words";
    /**
     * Given to the listener as the type in sendAsk's onSuccess and onError, except when a failed
     * reply carries its own error text.
     */
    public static final String TYPE_SEND_ASK = "SEND_ASK";
    /**
     * Given to onError by sendAnswer when the server's result is not "ok" and when the request
     * itself fails.
     */
    public static final String TYPE_SEND_ANSWER = "SEND_ANSWER";

    /**
     * Used to reach VolleySingelton for every request, except the cancel in getStatusDareRequest,
     * which uses the application context.
     */
    private Context mContext;
    /**
     * Applied to each request just before it is queued, and built from mTimeout in every
     * constructor.
     */
    private RetryPolicy mPolicy;
    /**
     * Optional, and every callback checks it for null, so an instance without one still sends its
     * requests but reports no outcome.
     */
    private ServerResponseListener serverResponseListener;

    /**
     * Prefix for Utils.Log output; each log line also names its method, as in "sendAskRequest
     * ...".
     */
    private String TAG = "AskRequests";

    /**
     * Set only by the EllariaActivity constructor; getStatusDareRequest uses it to reach the feed
     * fragment after a successful status update.
     */
    private EllariaActivity ellariaActivity;
    /**
     * Set by the SendContentActivity constructor, which also uses the same object as the listener.
     */
    private SendContentActivity sendContentActivity;
    private SettingsActivity settingsActivity;

    /**
     * Context-only constructor, so requests run but no listener or activity is bound, and no
     * caller hears of any outcome.
     */
    public AskRequests(Context context)
    {
        setContext(context);
        // mTimeout is declared further down, but field initializers run before any constructor
        // body, so this call receives 15000 and not 0.
        setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));
    }

    /**
     * Binds any listener, for a caller that needs onSuccess and onError but is not one of the
     * activities below.
     */
    public AskRequests(Context context, ServerResponseListener listener)
    {
        setContext(context);
        setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));
        serverResponseListener = listener;
    }

    /**
     * The listener assignment compiles only because SendContentActivity is itself a
     * ServerResponseListener, so that activity receives the callbacks directly.
     */
    public AskRequests(SendContentActivity sendContentActivity)
    {
        this.setContext(sendContentActivity);
        setSendContentActivity(sendContentActivity);
        this.serverResponseListener = sendContentActivity;
        this.setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));
    }

    /**
     * This constructor and the EllariaActivity one leave serverResponseListener null, so every
     * listener callback below is skipped for such instances.
     */
    public AskRequests(SettingsActivity settingsActivity)
    {
        this.setContext(settingsActivity);
        this.settingsActivity = settingsActivity;
        this.setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));
    }
    
    /**
     * The only constructor that lets getStatusDareRequest refresh the main feed.
     */
    public AskRequests(EllariaActivity ellariaActivity)
    {
        this.setContext(ellariaActivity);
        this.ellariaActivity = ellariaActivity;
        this.setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));
    }


    /**
     * Timeout in milliseconds given to RequestsConstants.getDefaultRetryPolicy. Changing it after
     * construction does not change mPolicy, which is already built.
     */
    int mTimeout = 15000;


    /**
     * Posts a new ask with the given text. The listener gets onSuccess(TYPE_SEND_ASK) for result
     * "ok", and onError with the server's trimmed error or TYPE_SEND_ASK for "failed". A malformed
     * reply or a failed request also gives onError(TYPE_SEND_ASK).
     */
    public void sendAsk(final String message) {

        Response.Listener<String> responseListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Utils.Log(TAG,"sendAskRequest " + response);
                if (!response.isEmpty())
                {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // getBoolean throws JSONException when "success" is neither a boolean nor
                        // the text "true" or "false", and that lands in the catch below as an
                        // error.
                        if (jsonObject.has("success") && jsonObject.getBoolean("success") && jsonObject.has("data") && !jsonObject.isNull("data"))
                        {
                            jsonObject = jsonObject.getJSONObject("data");
                            // Only "ok" and "failed" are acted on. Any other result, success
                            // false or an empty body ends without calling the listener, so a
                            // caller waiting on sendAsk may hear nothing back.
                            if (jsonObject.has("result") && jsonObject.getString("result").equals("ok"))
                            {
                                if (serverResponseListener != null) {
                                    serverResponseListener.onSuccess(TYPE_SEND_ASK);
                                }
                            }
                            else if (jsonObject.has("result") && jsonObject.getString("result").equals("failed"))
                            {
                                // Worked case: data {"result":"failed","error":" restricted words
                                // "} gives type "restricted words", equal to
                                // TYPE_SEND_ASK_CENSURE. With no error key, or a JSON null error,
                                // the type stays TYPE_SEND_ASK.
                                String type = TYPE_SEND_ASK;
                                if (jsonObject.has("error") && !jsonObject.isNull("error")) {
                                    type = jsonObject.getString("error").trim();
                                }
                                if (serverResponseListener != null) {
                                    serverResponseListener.onError(type);
                                }
                            }

                        }

                    } catch (JSONException e) {
                        // Reached on malformed JSON, and also when "data" is present but not an
                        // object, because getJSONObject throws then.
                        e.printStackTrace();
                        if (serverResponseListener != null) {
                            serverResponseListener.onError(TYPE_SEND_ASK);
                        }
                    }

                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this once the retry policy gives up, which covers timeouts, no
                // connection and HTTP error statuses.
                Utils.Log(TAG,"sendAskRequest " + error.toString());
                if (serverResponseListener != null) {
                    serverResponseListener.onError(TYPE_SEND_ASK);
                }
            }
        };

        StringRequest volleyRequest = new StringRequest(Request.Method.POST, "https://app.api.example/deploy/2.7/cmd/ask/ask.php", responseListener, errorListener)
        {
            @Override
            protected Map<String, String> getParams()
            {
                // Volley calls getParams when it builds the POST body, so the version and user id
                // are read at send time and not when sendAsk was called.
                Map<String, String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                params.put("message", message);
                return params;
            }
        };

        volleyRequest.setRetryPolicy(getPolicy());
        VolleySingelton.getInstance(getContext()).addToRequestQueue(volleyRequest, "sendAskRequest");
    }

 /**
  * Posts an answer to the ask with id askId, sending the answer text, the ask's own text and the
  * current username. onError(TYPE_SEND_ANSWER) is raised when the server reports success with a
  * result other than "ok", and when the request fails. Malformed JSON, and a reply with success
  * false, are only printed or ignored.
  */
 public void sendAnswer(final String message, final String askId, final String ask) {

        Response.Listener<String> responseListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Utils.Log(TAG, "sendAnswerRequest " + response);
                if (!response.isEmpty())
                {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("success") && jsonObject.getBoolean("success") && jsonObject.has("data") && !jsonObject.isNull("data"))
                        {
                            jsonObject = jsonObject.getJSONObject("data");
                            if (jsonObject.has("result") && jsonObject.getString("result").equals("ok"))
                            {
                                if (jsonObject.has("text") && !jsonObject.isNull("text")) {
                                }

                                if (serverResponseListener != null) {
                                }
                            }
                            else {
                                if (serverResponseListener != null) {
                                    serverResponseListener.onError(TYPE_SEND_ANSWER);
                                }
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG, "sendAnswerRequest " + error.toString());
                if (serverResponseListener != null) {
                    serverResponseListener.onError(TYPE_SEND_ANSWER);
                }
            }
        };

        StringRequest volleyRequest = new StringRequest(Request.Method.POST, "https://app.api.example/deploy/2.7/cmd/ask/answer.php", responseListener, errorListener)
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                // Only this request carries the username, read from UserInstance when the body is
                // built.
                params.put("myUsername", UserInstance.getInstance().getmUsername());
                params.put("message", message);
                params.put("ask_id", askId);
                params.put("ask", ask);
                return params;
            }
        };

        volleyRequest.setRetryPolicy(getPolicy());
        VolleySingelton.getInstance(getContext()).addToRequestQueue(volleyRequest, "sendAnswerRequest");
    }
    
    
    /**
     * Reports the ask with this id. A reply with success true and non-null data re-fetches the
     * status text through getStatusDareRequest whatever its result value. Failed requests and
     * malformed replies are only logged, and no listener is called.
     */
    public void sendReport(final String askId) {

        Response.Listener<String> responseListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Utils.Log(TAG, "sendReportRequest " + response);
                if (!response.isEmpty())
                {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("success") && jsonObject.getBoolean("success") && jsonObject.has("data") && !jsonObject.isNull("data"))
                        {
                            jsonObject = jsonObject.getJSONObject("data");
                            if (jsonObject.has("result") && jsonObject.getString("result").equals("ok"))
                            {
                                getStatusDareRequest();
                            }
                            else {
                                getStatusDareRequest();
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG, "sendReportRequest " + error.toString());
            }
        };

        StringRequest volleyRequest = new StringRequest(Request.Method.POST, "https://app.api.example/deploy/2.7/cmd/ask/report_ask.php", responseListener, errorListener)
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                params.put("ask_id", askId);
                return params;
            }
        };

        volleyRequest.setRetryPolicy(getPolicy());
        VolleySingelton.getInstance(getContext()).addToRequestQueue(volleyRequest, "sendReportRequest");
    }

    /**
     * Records a click on a link inside an ask. The reply is parsed but no listener is called, so
     * the caller gets no callback either way.
     */
    public void pingLinkClick(final String url, final String askId)
    {

        Response.Listener<String> responseListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Utils.Log(TAG, "pingLinkClickRequest " + response);
                if (!response.isEmpty())
                {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("success") && jsonObject.getBoolean("success") && jsonObject.has("data") && !jsonObject.isNull("data"))
                        {
                            jsonObject = jsonObject.getJSONObject("data");
                            if (jsonObject.has("result") && jsonObject.getString("result").equals("ok"))
                            {

                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG, "pingLinkClickRequest " + error.toString());
            }
        };

        StringRequest volleyRequest = new StringRequest(Request.Method.POST, "https://app.api.example/deploy/2.7/cmd/ask/pingLinkClicked.php", responseListener, errorListener)
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                params.put("url", url);
                // askId is already a String. String.valueOf returns it unchanged, except that a
                // null becomes the text "null" here, while the other methods put the null itself
                // into the map.
                params.put("ask_id", String.valueOf(askId));
                return params;
            }
        };

        volleyRequest.setRetryPolicy(getPolicy());
        VolleySingelton.getInstance(getContext()).addToRequestQueue(volleyRequest, "pingLinkClickRequest");
    }
    
    /**
     * Fetches the answers for one ask and hands the unparsed body to onSuccess, so parsing is left
     * to the listener.
     */
    public void getAnswersList(final String askId)
    {

        Response.Listener<String> responseListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Utils.Log(TAG, "getAnswersListRequest " + response);
                if (!response.isEmpty())
                {

                    // Here onSuccess receives the raw response body, not a type constant as in
                    // sendAsk. An empty body or a network error gives onError with an empty string.
                    if (serverResponseListener != null) {
                        serverResponseListener.onSuccess(response);
                    }
                }
                else {
                    if (serverResponseListener != null) {
                        serverResponseListener.onError("");
                    }
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG, "getAnswersListRequest " + error.toString());
                if (serverResponseListener != null) {
                    serverResponseListener.onError("");
                }
            }
        };

        StringRequest volleyRequest = new StringRequest(Request.Method.POST, "https://app.api.example/deploy/2.7/cmd/ask/getAnswersForStatus.php", responseListener, errorListener)
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                params.put("ask_id", askId);
                return params;
            }
        };

        volleyRequest.setRetryPolicy(getPolicy());
        VolleySingelton.getInstance(getContext()).addToRequestQueue(volleyRequest,  "getAnswersListRequest");
    }

    /**
     * Sends startAt exactly as given and hands the raw reply body to onSuccess, with no JSON
     * parsing here.
     */
    public void getQuestionsList(final String startAt)
    {

        Response.Listener<String> responseListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Utils.Log(TAG, "getQuestionsListRequest " + response);
                if (!response.isEmpty())
                {

                    // As in getAnswersList: raw body to onSuccess, an empty body to onError("").
                    // Here network errors are only logged.
                    if (serverResponseListener != null) {
                        serverResponseListener.onSuccess(response);
                    }
                }
                else {
                    if (serverResponseListener != null) {
                        serverResponseListener.onError("");
                    }
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG, "getQuestionsListRequest " + error.toString());
            }
        };

        StringRequest volleyRequest = new StringRequest(Request.Method.POST, "https://app.api.example/deploy/2.7/cmd/ask/getAnswersForStatus.php", responseListener, errorListener)
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                params.put("startAt", startAt);
                return params;
            }
        };

        volleyRequest.setRetryPolicy(getPolicy());
        VolleySingelton.getInstance(getContext()).addToRequestQueue(volleyRequest,  "getQuestionsListRequest");
    }
    
    /**
     * Posts to the signPayForPost endpoint with plan fixed at "1", since the plan is not a
     * parameter of this method. The reply is parsed but no listener is called.
     */
    public void signPayForPost()
    {

        Response.Listener<String> responseListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Utils.Log(TAG,"signPayForPostRequest " + response);
                if (!response.isEmpty())
                {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("success") && jsonObject.getBoolean("success") && jsonObject.has("data") && !jsonObject.isNull("data"))
                        {
                            jsonObject = jsonObject.getJSONObject("data");
                            if (jsonObject.has("result") && jsonObject.getString("result").equals("ok"))
                            {

                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG,"signPayForPostRequest " + error.toString());
            }
        };

        StringRequest volleyRequest = new StringRequest(Request.Method.POST, "https://app.api.example/deploy/2.7/cmd/ask/signPayForPost.php", responseListener, errorListener)
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                params.put("plan", String.valueOf(1));
                return params;
            }
        };

        volleyRequest.setRetryPolicy(getPolicy());
        VolleySingelton.getInstance(getContext()).addToRequestQueue(volleyRequest, "signPayForPostRequest");
    }

    /**
     * Fetches the next-post text and flags and stores them in app settings, where other code reads
     * them back by key. On success it also refreshes the main feed when an EllariaActivity is
     * bound. serverResponseListener is never called here.
     */
    public void getStatusDareRequest()
    {
        String tag_string_req = "getStatusDareRequest";
        // The same tag is used here to cancel and below to enqueue. This asks the shared queue to
        // drop any earlier status request still pending before the new one is added.
        VolleySingelton.getInstance(EllariaApplication.getAppContext()).cancelPendingRequests(tag_string_req);

        Response.Listener<String> responseListener = new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {
                //on response success
                Utils.Log(TAG,"getStatusDareRequest response: " + response);
                //now we have to parse string to json and store it to the settings
                try {
                    // Unlike the other handlers there is no empty-body check, so an empty reply
                    // throws JSONException here and is only printed.
                    JSONObject json = new JSONObject(response);
                    if (json.has("success") && json.getBoolean("success") && json.has("data") && !json.isNull("data"))
                    {
                        json = json.getJSONObject("data");

                        if (json.has("result") && json.getString("result") != null && json.getString("result").equals("ok"))
                        {
                            if (json.has("text") && json.getString("text") != null)
                            {
                                // next_post_is_quote is written only when quote is present and
                                // non-null, so an earlier value survives a reply without it.
                                // ask_id and both show flags are reset to -1 or false instead.
                                if (json.has("quote") && !json.isNull("quote"))
                                {
                                    Utils.saveBooleanToSettings(EllariaApplication.getAppContext(), "next_post_is_quote", json.getBoolean("quote"));
                                }

                                // Worked case: data {"result":"ok","text":"Hi","ask_id":42} stores
                                // ask id 42 and text "Hi", stores false for both show flags, and
                                // leaves the quote flag unchanged.
                                if (json.has("ask_id") && !json.isNull("ask_id"))
                                {
                                    Utils.saveLongToSettings("next_post_ask_id", json.getLong("ask_id"));
                                }
                                else {
                                    Utils.saveLongToSettings("next_post_ask_id", -1L);
                                }

                                if (json.has("text") && !json.isNull("text"))
                                {
                                    Utils.saveStringToSettings(EllariaApplication.getAppContext(), "next_post_text", json.getString("text"));
                                }

                                if (json.has("show_promoted") && !json.isNull("show_promoted"))
                                {
                                    // getBoolean also accepts the text "true" or "false". Any
                                    // other value throws JSONException, which leaves the settings
                                    // written so far in place and skips the feed refresh.
                                    if (json.getBoolean("show_promoted"))
                                    {
                                        Utils.saveBooleanToSettings("next_post_show_promoted", true);
                                    }
                                    else {
                                        Utils.saveBooleanToSettings("next_post_show_promoted", false);
                                    }
                                }
                                else {
                                    Utils.saveBooleanToSettings("next_post_show_promoted", false);
                                }
                                
                                if (json.has("support_links") && !json.isNull("support_links"))
                                {
                                    if (json.getBoolean("support_links"))
                                    {
                                        Utils.saveBooleanToSettings("next_post_show_links", true);
                                    }
                                    else {
                                        Utils.saveBooleanToSettings("next_post_show_links", false);
                                    }
                                }
                                else {
                                    Utils.saveBooleanToSettings("next_post_show_links", false);
                                }


                                // Reads the stored values back, so the log shows what settings now
                                // hold rather than the raw reply.
                                Utils.Log(TAG, "getStatusDareRequest ask " + String.valueOf(Utils.readBooleanFromSettings("next_post_is_quote", false)) +" \n" + Utils.readStringFromSettings("next_post_text", "") +" \n" + Utils.readLongFromSettings("next_post_ask_id", -1L));
                                try {
                                    // Only an instance built with a EllariaActivity refreshes the
                                    // feed. Page 0 of the pager must be a MainFeedFragment: any
                                    // other fragment there throws ClassCastException, which this
                                    // catch does not cover. The catch handles a null link anywhere
                                    // in the fragment-to-adapter chain.
                                    if (ellariaActivity != null && ellariaActivity.mSectionsPagerAdapter != null) {
                                        ((MainFeedFragment)ellariaActivity.mSectionsPagerAdapter.getItem(0))
                                                .feedFragmentAdapter.createContentPagerAdapter.notifyDataSetChanged();
                                    }
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }

                            }
                            else
                            {
                                // Reached when the data object has no "text" key, so none of the
                                // settings above are written.
                                try {
                                    Utils.Log(TAG,"getStatusDareRequest: " + json.getString("text"));

                                }
                                catch (NullPointerException e)
                                {
                                    e.printStackTrace();
                                    Utils.Log(TAG,"getStatusDareRequest: nulle");
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };


        // Failures are only logged, and the settings keep their previous values.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG,"getStatusDareRequest: " + error.toString());
            }
        };

        StringRequest volleyRequest = new StringRequest(Request.Method.POST, "https://app.api.example/deploy/2.7/cmd/feed/getStatusText.php",responseListener, errorListener )
        {
            @Override
            protected Map<String,String> getParams()
            {
                Map<String,String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                return params;
            }
        };
        volleyRequest.setRetryPolicy(getPolicy());
        VolleySingelton.getInstance(getContext()).addToRequestQueue(volleyRequest, tag_string_req);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Affects only requests made later, because each method reads the context when it queues.
     */
    public void setContext(Context context) {
        this.mContext = context;
    }

    public RetryPolicy getPolicy() {
        return mPolicy;
    }

    /**
     * A new policy applies to requests made afterwards; requests already queued keep the policy
     * they were given.
     */
    public void setPolicy(RetryPolicy mPolicy) {
        this.mPolicy = mPolicy;
    }


    public SendContentActivity getSendContentActivity() {
        return sendContentActivity;
    }

    /**
     * Sets only the stored activity. serverResponseListener is left as it is, because only the
     * constructor links the two.
     */
    public void setSendContentActivity(SendContentActivity sendContentActivity) {
        this.sendContentActivity = sendContentActivity;
    }

}
