/*
 * Sends chat-room open, update and close requests as form-encoded POSTs through the shared Volley
 * queue and reports the parsed outcome to a ChatRoomActivity. Each public method builds a
 * StringRequest whose getParams adds the app version, the device marker "and" and the current user
 * id to its own fields. It then attaches the retry policy and enqueues the request under a fixed
 * tag. Each response listener unwraps a JSON envelope of success, then data, then result, and
 * reaches the activity through getActivity at the moment the reply arrives. A reply whose success
 * is missing or false, or that lacks data, produces no callback at all.
 */
package in.ellaria.network.volleyRequests;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import in.ellaria.EllariaApplication;
import in.ellaria.activitys.ChatRoomActivity;
import in.ellaria.network.RequestsConstants;
import in.ellaria.network.VolleySingelton;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomRequests {
    private Context mContext;
    private ChatRoomActivity mActivity;
    private RetryPolicy mPolicy;
    /**
     * Timeout in milliseconds given to RequestsConstants.getDefaultRetryPolicy by the constructor;
     * changing it afterwards has no effect, because the policy is built once there.
     */
    int mTimeout = 15000;
    private String TAG = "ChatRoomRequest";

    /**
     * The retry policy is created once here, and each request attaches whatever getPolicy returns
     * at the time the request is built.
     */
    public ChatRoomRequests(Context context, ChatRoomActivity activity) {
        setContext(context);
        setActivity(activity);
        setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));
    }

    /**
     * roomLine must not be null, because getParams calls equals on it; an empty string leaves the
     * line key out of the body. anonymous is sent exactly as passed.
     */
    public void openChatRoom(@NonNull final String roomName, final String roomLine, @NonNull final String anonymous) {
        //Tag for request
        String tag_string_req = "openChatRoom";
        StringRequest openChatReq = new StringRequest(Request.Method.POST, "https://api.example/deploy/2.7/cmd/chats/openChatRoom.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.Log(TAG+" create", response);
                String status;
                // Name and line default to a single space and id to -1, so an ok reply that lacks
                // chat_name, line or room_id still reaches createResult with these placeholders.
                String name = " ";
                String line = " ";
                long id = -1;
                if (response != null) {
                    try {

                        //Create JSON object
                        JSONObject resultJson = new JSONObject(response);
                        //check success
                        if (resultJson.has("success")) {
                            // getBoolean throws JSONException when success is not a boolean value,
                            // which sends control to the catch below and on to errorResult.
                            if (resultJson.getBoolean("success")) {
                                if (resultJson.has("data")) {
                                    resultJson = resultJson.getJSONObject("data");
                                    // result must equal "ok" exactly. Each optional field is
                                    // checked with has before getString, because getString throws
                                    // on a missing key.
                                    if (resultJson.has("result") && resultJson.getString("result").equals("ok")) {
                                        status = "ok";
                                        if (resultJson.has("chat_name") && resultJson.getString("chat_name") != null) {
                                            name = resultJson.getString("chat_name");
                                        }
                                        if (resultJson.has("room_id") && resultJson.getString("room_id") != null) {
                                            // room_id arrives as a string and is parsed, so "42"
                                            // gives 42; a non-numeric value throws
                                            // NumberFormatException, which the catch turns into
                                            // errorResult("").
                                            id = Long.parseLong(resultJson.getString("room_id"));
                                        }
                                        if (resultJson.has("line") && resultJson.getString("line") != null) {
                                            line = resultJson.getString("line");
                                        }
                                        if (getActivity() != null)
                                            getActivity().createResult(status, id, name, line);
                                    }
                                    else {
                                        // Any result other than ok, or no result key, reports
                                        // "error" with id -1 and empty strings, not the space
                                        // placeholders used on success.
                                        status = "error";
                                        if (getActivity() != null)
                                            getActivity().createResult(status, id, "", "");
                                    }
                                }
                            }
                        }

                    } catch (JSONException | NumberFormatException e) {
                        // A malformed body is printed here and reported through errorResult.
                        e.printStackTrace();
                        if (getActivity() != null)
                            getActivity().errorResult("");
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure logs both the error text and its message, then reports
                // through errorResult, the same call used for an unparseable body.
                Utils.Log(TAG + " create error: ", error.toString());
                Utils.Log(TAG + " create error: ", error.getMessage());
                if (getActivity() != null)
                    getActivity().errorResult("");

            }

        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();
                //add all parameters need to check the user to server
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                params.put("name", roomName);
                if (!roomLine.equals("")){
                    params.put("line", roomLine);
                }
                params.put("isAnonymous", anonymous);

                return params;

            }

        };

        // Set a retry policy in case of SocketTimeout & ConnectionTimeout Exceptions.
        openChatReq.setRetryPolicy(getPolicy());
        //Adding request to request queue
        VolleySingelton.getInstance(getContext()).addToRequestQueue(openChatReq,tag_string_req);

    }
    /**
     * Only roomId is always sent. Each other argument that is null is left out of the body, while
     * an empty string is still sent. The activity hears back only through updateProfileDone: true
     * for an ok result, and false for any other result, for malformed JSON or for a network error.
     */
    public void updateChatRoom(@NonNull final String roomId, final String newRoomName, final String newRoomLine, final String newAnonymous) {
        //Tag for request
        String tag_string_req = "updateChatRoom";
        StringRequest updateChatRoomReq = new StringRequest(Request.Method.POST, "https://api.example/deploy/2.7/cmd/chats/updateChatRoom.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.Log(TAG+" update", response);
                if (response != null) {
                    try {
                        //Create JSON object
                        JSONObject resultJson = new JSONObject(response);
                        //check success
                        if (resultJson.has("success")) {
                            // As in openChatRoom, a missing or false success, or absent data, ends
                            // here with no call to updateProfileDone.
                            if (resultJson.getBoolean("success")) {
                                if (resultJson.has("data")) {
                                    resultJson = resultJson.getJSONObject("data");
                                    if (resultJson.has("result") && resultJson.getString("result").equals("ok")) {
                                        if (getActivity() != null)
                                            getActivity().updateProfileDone(true);
                                    } else {
                                        if (getActivity() != null)
                                            getActivity().updateProfileDone(false);
                                    }

                                }
                            }
                        }
                    } catch (JSONException e) {
                            // Like open and close, a malformed body here is reported to the
                            // activity, here as a failed update.
                            e.printStackTrace();
                            if (getActivity() != null)
                                getActivity().updateProfileDone(false);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG + " update error: ", error.toString());
                Utils.Log(TAG + " update error: ", error.getMessage());
                if (getActivity() != null)
                    getActivity().updateProfileDone(false);
            }

        }) {


            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();
                //add all parameters need to check the user to server
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                // The room key is roomId here, while closeChatRoom sends the same id as room_id.
                params.put("roomId", roomId);
                if (newRoomName != null) {
                    params.put("name", newRoomName);
                }
                if (newRoomLine != null) {
                    params.put("line", newRoomLine);
                }
                if (newAnonymous != null) {
                    params.put("isAnonymous", newAnonymous);
                }

                return params;

            }

        };

        // Set a retry policy in case of SocketTimeout & ConnectionTimeout Exceptions.
        updateChatRoomReq.setRetryPolicy(getPolicy());
        //Adding request to request queue
        VolleySingelton.getInstance(getContext()).addToRequestQueue(updateChatRoomReq,tag_string_req);
    }

    /**
     * Outcomes go to deleteResult, except a network failure, which goes to errorResult just as
     * openChatRoom's does.
     */
    public void closeChatRoom(@NonNull final String roomId) {
        //Tag for request
        String tag_string_req = "closeChatRoom";
        StringRequest closeChatRoomReq = new StringRequest(Request.Method.POST, "https://api.example/deploy/2.7/cmd/chats/deleteChatRoom.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.Log(TAG+" delete", response);
                if (response != null) {
                    try {
                        //Create JSON object
                        JSONObject resultJson = new JSONObject(response);
                        //check success
                        if (resultJson.has("success")) {
                            if (resultJson.getBoolean("success")) {
                                if (resultJson.has("data")) {
                                    resultJson = resultJson.getJSONObject("data");
                                    if (resultJson.has("result") && resultJson.getString("result").equals("ok")) {
                                        // This branch has already checked that result equals ok,
                                        // so deleteResult always receives "ok" here.
                                        String deleteResult = resultJson.getString("result");
                                        if (getActivity() != null)
                                            getActivity().deleteResult(deleteResult);
                                    } else {
                                        if (getActivity() != null)
                                            getActivity().deleteResult("failed");
                                    }

                                }
                            }
                        }
                    } catch (JSONException e) {
                                // A malformed body prints the trace and is reported through
                                // deleteResult as "failed".
                                e.printStackTrace();
                                if (getActivity() != null)
                                    getActivity().deleteResult("failed");
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only toString is logged here; the other two error listeners also log getMessage.
                Utils.Log(TAG + " delete error: ", error.toString());
                if (getActivity() != null)
                    getActivity().errorResult("");

            }

        }) {


            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();
                //add all parameters need to check the user to server
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                params.put("room_id", roomId);
                return params;

            }

        };

        // Set a retry policy in case of SocketTimeout & ConnectionTimeout Exceptions.
        closeChatRoomReq.setRetryPolicy(getPolicy());
        //Adding request to request queue
        VolleySingelton.getInstance(getContext()).addToRequestQueue(closeChatRoomReq,tag_string_req);
    }

    // Getter and setter
    public Context getContext() {
        return mContext;
    }

    public void setContext(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Callbacks read the activity through this getter when the reply arrives and skip the call
     * when it is null, so setActivity(null) silences requests that are already queued.
     */
    public ChatRoomActivity getActivity() {
        return mActivity;
    }

    public void setActivity(ChatRoomActivity mActivity) {
        this.mActivity = mActivity;
    }

    public RetryPolicy getPolicy() {
        return mPolicy;
    }

    public void setPolicy(RetryPolicy mPolicy) {
        this.mPolicy = mPolicy;
    }

}
