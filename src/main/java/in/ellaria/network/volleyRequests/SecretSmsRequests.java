/*
 * Wraps four SMS-related server calls: loading preset message categories, reading the user's SMS
 * allowance and title, sending a message to a number, and a confess call for a target user. Each
 * call is a form POST queued on the shared Volley queue with the version, device and user-id
 * fields. Each constructor stores at most one callback, so an instance serves one kind of result.
 * Categories and permission are read from the cache first and then fetched again; a successful
 * reply overwrites the cache and notifies again, so their callback can fire twice. Parsed values
 * live in instance fields that the Handler-posted Runnables read later.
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
import in.ellaria.model.SmsCategory;
import in.ellaria.network.RequestsConstants;
import in.ellaria.network.VolleyCacheManager;
import in.ellaria.network.VolleySingelton;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecretSmsRequests {
    private final String TAG = "SecretSms";

    private PermissionsResult permissionsResult;
    private SendSmsResult sendSmsResult;
    private CategoryResult categoryResult;

    private Context mContext;
    private Handler mHandler;
    /**
     * Read only by the constructors to build mPolicy, so changing it after construction does not
     * affect requests.
     */
    private int mTimeout = 15000;
    private RetryPolicy mPolicy;

    /**
     * Set by parseSmsPermissionJson and read when smsPermissionCallback's Runnable runs, so a
     * failed parse reports the last stored value, or 0 if none was ever parsed.
     */
    private int freeSMSLeft;
    private String title;

    /**
     * Replaced with a new list by parseSmsCategoriesJson, and read by the Runnable that
     * smsCategoriesCallback posts.
     */
    private ArrayList<SmsCategory> smsCategories;

    public interface PermissionsResult {
        void onResult(boolean result, int freeSMSLeft, String title);
    }

    public interface SendSmsResult {
        void done(boolean result, String message);
    }

    public interface CategoryResult {
        void onPreLoadedMessagesDone(boolean result, ArrayList<SmsCategory> smsCategories);
    }

    // Constructors
    public SecretSmsRequests(Context context) {
        setContext(context);
        setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));
    }

    public SecretSmsRequests(Context context, PermissionsResult callback) {
        setContext(context);
        // Handler() binds to the constructing thread's Looper, so callbacks run on that thread;
        // only this constructor and the CategoryResult one create it, and both posting callbacks
        // depend on it.
        mHandler = new Handler();
        setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));
        this.permissionsResult = callback;
    }

    public SecretSmsRequests(Context context, SendSmsResult callback) {
        setContext(context);
        setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));
        this.sendSmsResult = callback;
    }

    public SecretSmsRequests(Context context, CategoryResult callback) {
        setContext(context);
        mHandler = new Handler();
        setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));
        this.categoryResult = callback;
    }

    public void getSmsCategories() {
        String tag_string_req = "getSmsCategoriesRequest";
        final String url = "https://app.api.example/deploy/2.7/cmd/sms/getPreLoadedMessagesList.php";

        // Serve the cached response first, then refresh it from the server
        String cacheResponse = VolleyCacheManager.getFromCache(url);
        if (cacheResponse != null) {
            Utils.Log(TAG, "categories cache response: " + cacheResponse);
            // An unparsable cached body produces no callback, but the network request below still
            // runs.
            smsCategoriesCallback(parseSmsCategoriesJson(cacheResponse));
            smsCategoriesPost(url, tag_string_req);
        } else {
            Utils.Log(TAG, "categories cache response: isNull, start request");
            smsCategoriesPost(url, tag_string_req);
        }
    }

    private void smsCategoriesPost(final String url, String tag_string_req) {
        StringRequest smsCaregoriesReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.Log(TAG, "categories get response: " + response);

                // Only a body that parses successfully is cached and delivered; a reply that fails
                // to parse leaves both the cache and the last delivered result untouched.
                boolean result = parseSmsCategoriesJson(response);

                if (result) {
                    VolleyCacheManager.putToCache(response, url);
                    smsCategoriesCallback(result);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                return params;
            }
        };

        smsCaregoriesReq.setRetryPolicy(getPolicy());
        VolleySingelton.getInstance(getContext()).addToRequestQueue(smsCaregoriesReq, tag_string_req);
    }

    private void smsCategoriesCallback(final boolean result) {
        // A false result posts nothing, so a parse failure is silent to the caller.
        if (result) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A successful parse that leaves no categories is reported as failure: for
                    // example, if every category is filtered out, the list is empty and the
                    // callback gets (false, null).
                    if (result && smsCategories != null && smsCategories.size() > 0 && categoryResult != null) {
                        categoryResult.onPreLoadedMessagesDone(true, smsCategories);
                    } else if (categoryResult != null) {
                        categoryResult.onPreLoadedMessagesDone(false, null);
                    }
                }
            });
        }
    }

    private boolean parseSmsCategoriesJson(String s) {
        try {
            JSONObject returnedObj = new JSONObject(s);
            if (returnedObj.has("success")) {
                if (returnedObj.getBoolean("success") && returnedObj.has("data")) {
                    // The list is reset before the "ok" check, so a reply with success true but
                    // another result value leaves an empty list while the method returns false.
                    smsCategories = new ArrayList<>();
                    JSONObject data = returnedObj.getJSONObject("data");
                    // equals on the raw value holds only when the JSON value is the string "ok".
                    if (data.has("result") && data.get("result").equals("ok")) {
                        if (data.has("categories")) {
                            JSONArray allCategories = data.getJSONArray("categories");
                            for (int i = 0; i < allCategories.length(); i++) {
                                JSONObject category = allCategories.getJSONObject(i);
                                // category_name, category_color and messages are required; one
                                // missing field throws, and the catch makes the whole parse return
                                // false with a partly filled list.
                                String name = category.getString("category_name");
                                String color = category.getString("category_color");
                                // When the optional flags are absent they default to false.
                                boolean discover = category.has("discover") && category.getBoolean("discover");
                                boolean tip_focus = category.has("tip_focus") && category.getBoolean("tip_focus");
                                JSONArray messagesJsonArray = category.getJSONArray("messages");

                                ArrayList<String> messages = new ArrayList<>();
                                for (int x = 0; x < messagesJsonArray.length(); x++) {
                                    // Each element is converted with toString, so non-string
                                    // entries are kept as their text, while empty strings are
                                    // skipped.
                                    String message = messagesJsonArray.get(x).toString();
                                    if (message != null && !message.isEmpty()) {
                                        messages.add(message);
                                    }
                                }

                                // A category is kept if it has at least one non-empty message or
                                // is marked discover; for example, messages ["", ""] with discover
                                // false is dropped.
                                if (messages.size() > 0 || discover) {
                                    smsCategories.add(new SmsCategory(name, messages, color, discover, tip_focus));
                                }
                            }
                        }
                        // Returns true even when "categories" is absent, which leaves an empty
                        // list that the callback then reports as failure.
                        return true;
                    }
                }
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void getSmsPermission() {
        String tag_string_req = "getSmsPermissionRequest";
        final String url = "https://app.api.example/deploy/2.7/cmd/sms/getSmsPermission.php";

        String cacheResponse = VolleyCacheManager.getFromCache(url);
        if (cacheResponse != null) {
            Utils.Log(TAG, "permission cache response: " + cacheResponse);
            smsPermissionCallback(parseSmsPermissionJson(cacheResponse));
            smsPermissoinPost(url, tag_string_req);
        } else {
            Utils.Log(TAG, "permission cache response: isNull, start request");
            smsPermissoinPost(url, tag_string_req);
        }
    }

    private void smsPermissoinPost(final String url, String tag_string_req) {
        StringRequest smsPermissionReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.Log(TAG, "permission get response: " + response);

                boolean result = parseSmsPermissionJson(response);

                if (result) {
                    VolleyCacheManager.putToCache(response, url);
                    smsPermissionCallback(result);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                return params;
            }
        };

        smsPermissionReq.setRetryPolicy(getPolicy());
        VolleySingelton.getInstance(getContext()).addToRequestQueue(smsPermissionReq, tag_string_req);
    }

    private void smsPermissionCallback(final boolean result) {
        // Unlike the categories callback, this posts on failure too, passing false with whatever
        // freeSMSLeft and title were last stored.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (result && permissionsResult != null) {
                    permissionsResult.onResult(true, freeSMSLeft, title);
                } else if (permissionsResult != null) {
                    permissionsResult.onResult(false, freeSMSLeft, title);
                }
            }
        });
    }

    private boolean parseSmsPermissionJson(String s) {
        try {
            JSONObject returnedObj = new JSONObject(s);
            if (returnedObj.has("success")) {
                if (returnedObj.getBoolean("success") && returnedObj.has("data")) {
                    JSONObject data = returnedObj.getJSONObject("data");
                    // Absent fields fall back to 0 and an empty title, and the call succeeds
                    // whatever the count is, so 0 free SMS still reports true.
                    freeSMSLeft = data.has("free_sms") ? data.getInt("free_sms") : 0;
                    title = data.has("title") ? data.getString("title") : "";
                    return true;
                }
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * No cache is used here; the callback is called straight from the Volley listener instead of
     * through mHandler, so this works without a Handler.
     */
    public void sendSmsRequest(final String number, final String message) {
        String tag_string_req = "sendSmsRequest";
        final String url = "https://app.api.example/deploy/2.7/cmd/sms/send_sms.php";

        StringRequest sendSmsReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.Log(TAG, "send sms responce: " + response);
                try {
                    if (response != null) {
                        JSONObject responseObj = new JSONObject(response);
                        // A reply without a "data" object throws, and the catch below means the
                        // callback is never invoked.
                        JSONObject data = responseObj.getJSONObject("data");
                        boolean result = false;
                        // This local shadows the message parameter only inside onResponse;
                        // getParams below still sends the caller's message.
                        String message = null;
                        if (data.has("result")) {
                            // Success means data.result equals "ok", and the server message is
                            // read only when result is present; for example,
                            // {"data":{"error":"x"}} gives done(false, null).
                            result = data.getString("result").equals("ok");
                            if (data.has("message")) {
                                message = data.getString("message");
                            }
                        } else if (data.has("error")) {
                            result = false;
                        }

                        if (sendSmsResult != null)
                            sendSmsResult.done(result, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                params.put("message", message);
                params.put("number", number);
                return params;
            }
        };

        sendSmsReq.setRetryPolicy(getPolicy());
        VolleySingelton.getInstance(getContext()).addToRequestQueue(sendSmsReq, tag_string_req);
    }

    /**
     * The reply is only logged and no callback is involved, so the caller cannot tell whether it
     * succeeded.
     */
    public void confess(final String target_user_id) {
        String tag_string_req = "confessRequest";
        final String url = "https://app.api.example/deploy/2.7/cmd/sms/confess.php";

        StringRequest confessReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.Log(TAG, "confess result: " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                params.put("target_user_id", target_user_id);
                return params;
            }
        };

        confessReq.setRetryPolicy(getPolicy());
        VolleySingelton.getInstance(getContext()).addToRequestQueue(confessReq, tag_string_req);
    }

    /**
     * Returns the single policy instance built in the constructor, which every request from this
     * object shares.
     */
    private RetryPolicy getPolicy() {
        return mPolicy;
    }

    private void setPolicy(RetryPolicy policy) {
        this.mPolicy = policy;
    }

    private Context getContext() {
        return mContext;
    }

    private void setContext(Context context) {
        this.mContext = context;
    }
}
