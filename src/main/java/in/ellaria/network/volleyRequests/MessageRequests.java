/*
 * Builds form-encoded POST requests and sends them through a shared Volley queue. The requests
 * report a chat message, tell the server a popup was hidden, and fetch preview messages and public
 * posts. Each request method creates a StringRequest whose getParams supplies the app version, a
 * device value and the current user id, plus fields for that call. It then applies the retry
 * policy made in the constructor and enqueues the request with a tag. Post responses go through
 * parseMessages and are written to the database or handed to the fragment or activity given to the
 * constructor, while preview messages start the floating window service once per message.
 */
package in.ellaria.network.volleyRequests;

import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import in.ellaria.EllariaApplication;
import in.ellaria.activitys.postActivity.PostActivity;
import in.ellaria.activitys.privateMessage.PrivateMessageActivity;
import in.ellaria.activitys.profile.fragments.PostsProfileFragment;
import in.ellaria.database.DB_AddUserPublicPosts;
import in.ellaria.database.DB_LoadIUserMessages;
import in.ellaria.database.Status;
import in.ellaria.floating.newService.WindowFloatingService;
import in.ellaria.model.JsonMessage;
import in.ellaria.model.PrivateMessage;
import in.ellaria.network.RequestsConstants;
import in.ellaria.network.VolleySingelton;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds one Context and at most one UI host, and response listeners call back into
 * that host. Hosts the chosen constructor did not set stay null, so listeners null-check them
 * before use.
 */
public class MessageRequests {

    /**
     * Every request uses this context to reach the Volley singleton, and refreshWindowService also
     * uses it to start the floating service; getUserPublicPostsRequest passes it to the database
     * task.
     */
    private Context mContext;
    /**
     * Built once in every constructor from mTimeout and attached to each request before it is
     * enqueued, so all requests from one instance share the same policy object.
     */
    private RetryPolicy mPolicy;
    private final String TAG = "Message";
    /**
     * Field initializers run before constructor bodies, so this is already 15000 when the
     * constructors pass it to getDefaultRetryPolicy; changing it later has no effect on an
     * existing instance.
     */
    private int mTimeout = 15000;
    /**
     * Only set by the two-argument constructor taking a PrivateMessageActivity or through the
     * setter; no request method here reads it.
     */
    private PrivateMessageActivity privateMessageActivity;
    /**
     * Set only by the PostActivity constructor; getPostRequest delivers its parsed result here
     * when non-null.
     */
    private PostActivity postActivity;
    /**
     * Set only by the PostsProfileFragment constructor; getUserProfilePostsRequest sends parsed
     * posts here when non-null.
     */
    private PostsProfileFragment postsProfileFragment;

    /**
     * General-purpose constructor: no UI host is set, so only requests that do not call back into
     * a host produce visible results.
     */
    public MessageRequests(Context context) {
        this.setContext(context);
        this.setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));
    }

    /**
     * Keeps a private message activity reference alongside the context; the retry policy is
     * created last, after context and host are assigned.
     */
    public MessageRequests(Context context,PrivateMessageActivity privateMessageActivity) {
        this.setContext(context);
        this.setPrivateMessageActivity(privateMessageActivity);
        this.setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));
    }

    /**
     * Used by the profile posts screen; getUserProfilePostsRequest needs this constructor to
     * deliver its results.
     */
    public MessageRequests(Context context,PostsProfileFragment postsProfileFragment) {
        this.setContext(context);
        this.postsProfileFragment = postsProfileFragment;
        this.setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));
    }

    /**
     * The activity serves as both the Context and the callback target for getPostRequest.
     */
    public MessageRequests(PostActivity postActivity) {
        this.setContext(postActivity);
        this.postActivity = postActivity;
        this.setPolicy(RequestsConstants.getDefaultRetryPolicy(mTimeout));
    }

    /**
     * Fire-and-forget report of one message: the response is only logged and errors are ignored,
     * so callers get no confirmation. The three ids are captured as final and sent as message_id,
     * sender_id and room_id.
     */
    public void reportRequest(final String msgId, final String senderId, final String roomId) {

        // Tag used to cancel the request
        String tag_string_req = "reportRequest";

        StringRequest reportReq = new StringRequest(Request.Method.POST,
                "https://api.chatservice.example/deploy/2.7/cmd/chats/report.php", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Utils.Log(TAG, "report responce: " + response);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {

            // Volley calls getParams when it builds the POST body, so the map is rebuilt from the
            // current user instance at send time, not at the time reportRequest was called.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                params.put("message_id", msgId);
                params.put("sender_id", senderId);
                params.put("room_id", roomId);

                return params;
            }

        };

        // Adding request to request queue
        reportReq.setRetryPolicy(this.getPolicy());
        // The tag lets the queue cancel all pending report requests together, because every call
        // uses the same tag string.
        VolleySingelton.getInstance(this.getContext()).addToRequestQueue(reportReq, tag_string_req);

    }

    /**
     * Asks the server for up to limit preview messages from the user sourseId and starts
     * WindowFloatingService once for each message returned. With three messages in the reply,
     * startService is called three times, each with that message's extras.
     */
    public void refreshWindowService(final String sourseId,final String limit){
        // Tag used to cancel the request
        String tag_string_req = "refreshWindowServiceRequest";

        StringRequest refreshWindowServiceReq = new StringRequest(Request.Method.POST,
                "https://api.chatservice.example/deploy/2.7/cmd/messaging/readPreviewMessages.php", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Utils.Log("Message_serv", response.toString());

                // Each level of the reply must pass its check in order: success true, then a data
                // object, then result equal to ok, then a non-null messages array. Failing any
                // check silently does nothing.
                if (response != null) {
                    try {
                        JSONObject resultJson = new JSONObject(response);
                        if (resultJson.has("success") && resultJson.getBoolean("success")) {
                            if (resultJson.has("data")) {
                                resultJson = resultJson.getJSONObject("data");
                                if (resultJson.has("result") && resultJson.getString("result").equals("ok")) {
                                    if (resultJson.has("messages") && !resultJson.isNull("messages")) {
                                        JSONArray messages = resultJson.getJSONArray("messages");

                                        for (int i = 0; i < messages.length(); i++) {
                                            JSONObject json = messages.getJSONObject(i);

                                            Utils.Log("Message_serv", "json " + json.toString());
                                            // The id arrives as a string and is parsed to a long;
                                            // "42" becomes 42, while a missing, null or
                                            // non-numeric value such as "abc" leaves -1.
                                            long userId = -1;
                                            if(json.has("source_user_id") && !json.isNull("source_user_id")){
                                                try {
                                                    userId = Long.parseLong(json.getString("source_user_id"));
                                                } catch (NumberFormatException e) {
                                                    userId = -1;
                                                }
                                            }

                                            // user_name takes priority over name; if neither key
                                            // exists, the service receives this fixed default
                                            // name.
                                            String userName = "Veemer";
                                            if (json.has("user_name")) {
                                                userName = json.getString("user_name");
                                            } else if (json.has("name")) {
                                                userName = json.getString("name");
                                            }

                                            // Without a content key the service gets this fixed
                                            // placeholder text rather than an empty message.
                                            String msg = "Message";
                                            if(json.has("content")){
                                                msg = json.getString("content");
                                            }


                                            // Parsed like the user id: a numeric string gives its
                                            // int value, and anything missing, null or unparsable
                                            // gives -1.
                                            int roomType = -1;
                                            if(json.has("chat_room_type") && !json.isNull("chat_room_type")){
                                                try {
                                                    roomType = Integer.parseInt(json.getString("chat_room_type"));
                                                } catch (NumberFormatException e) {
                                                    roomType = -1;
                                                }
                                            }

                                            // start floating service
                                            Intent serviceIntent = new Intent(getContext(), WindowFloatingService.class);
                                            // These four extra keys are what the floating service
                                            // reads; renaming one here must be matched there.
                                            serviceIntent.putExtra("userId",userId);
                                            serviceIntent.putExtra("message",msg);
                                            serviceIntent.putExtra("userName",userName);
                                            serviceIntent.putExtra("roomType",roomType);
                                            Utils.Log("GcmIntentService", "fromReqToService " + userId + " " + msg + "  " + userName + "  " + roomType);

                                            // start service
                                            getContext().startService(serviceIntent);
                                        }



                                    }
                                }
                            }
                        }
                    }catch (JSONException e){
                        // A malformed element stops the loop, so services already started for
                        // earlier messages stay running and later messages are skipped.
                        e.printStackTrace();
                    }

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {

            // Sends the source user id under the key sourceUserId along with the requested limit;
            // both come from the method's final parameters.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                params.put("sourceUserId", sourseId);
                params.put("limit", limit);

                return params;
            }

        };

        // Adding request to request queue
        refreshWindowServiceReq.setRetryPolicy(this.getPolicy());
        VolleySingelton.getInstance(this.getContext()).addToRequestQueue(refreshWindowServiceReq, tag_string_req);
    }

    /**
     * Notifies the server that the user hid the popup; only the common version, device and user id
     * fields are sent, and the reply is just logged.
     */
    public void hideWindowRequest(){

        // Tag used to cancel the request
        String tag_string_req = "hideWindowRequest";

        StringRequest hideWindowReq = new StringRequest(Request.Method.POST,
                "https://api.chatservice.example/deploy/2.7/cmd/popup/user_clicked_hide.php", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Utils.Log(TAG, response);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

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

        // Adding request to request queue
        hideWindowReq.setRetryPolicy(this.getPolicy());
        VolleySingelton.getInstance(this.getContext()).addToRequestQueue(hideWindowReq, tag_string_req);

    }

    /**
     * Fetches the current user's own public posts: sourceUserId is set to the same id as me.
     * Parsed posts are stored through DB_AddUserPublicPosts rather than shown directly.
     */
    public void getUserPublicPostsRequest (final String limit){

        // Tag used to cancel the request
        String tag_string_req = "getUserPublicRequest";

        StringRequest getUserPublicReq = new StringRequest(Request.Method.POST,
                "https://api.chatservice.example/deploy/2.7/cmd/messaging/readUserPublicPosts.php", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Utils.Log("publicMessageRestore", "response: " + response);
                // parseMessages parses the whole response again on each call, so this log line and
                // the database insert below each build their own list.
                Utils.Log("publicMessageRestore", "responseList: " + String.valueOf(parseMessages(response)));

                // parseMessages returns null when the reply fails its checks, and that null is
                // passed to the database task as is.
                DB_AddUserPublicPosts addUserPublicPosts = new DB_AddUserPublicPosts(mContext, parseMessages(response));
                // Runs the insert on the executor named DB_SERIAL_EXECUTOR, so it is queued with
                // other database tasks submitted there.
                addUserPublicPosts.executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Utils.Log(TAG, error.toString());

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                params.put("sourceUserId", UserInstance.getInstance().getmUserId());
                params.put("limit", limit);

                return params;
            }

        };


        getUserPublicReq.setRetryPolicy(this.getPolicy());
        VolleySingelton.getInstance(this.getContext()).addToRequestQueue(getUserPublicReq, tag_string_req);
    }

    /**
     * Fetches public posts of the user sourceId for the profile screen and passes them to the
     * fragment. The limit argument is sent under the key startAt.
     */
    public void getUserProfilePostsRequest(final String limit, final String sourceId){
        // Tag used to cancel the request
        String tag_string_req = "getUserProfilePostsRequest";

        StringRequest getUserProfilePostsReq = new StringRequest(Request.Method.POST,
                "https://api.chatservice.example/deploy/2.7/cmd/messaging/readUserPublicPosts.php", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Utils.Log("getUserProfilePosts", "response: " + response);
                Utils.Log("getUserProfilePosts", "responseList: " + String.valueOf(parseMessages(response)));


                // Results are dropped when this instance was not built with a
                // PostsProfileFragment.
                if(postsProfileFragment!=null){
                    postsProfileFragment.newPosts(parseMessages(response));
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                params.put("sourceUserId", sourceId);
                params.put("startAt", limit);

                return params;
            }

        };


        getUserProfilePostsReq.setRetryPolicy(this.getPolicy());
        VolleySingelton.getInstance(this.getContext()).addToRequestQueue(getUserProfilePostsReq, tag_string_req);
    }

    /**
     * Fetches posts by message id for PostActivity; the request body carries messageId and the
     * common fields only.
     */
    public void getPostRequest (final String limit, final String messageId){

        // Tag used to cancel the request
        String tag_string_req = "getPostRequest";

        StringRequest getPostRequestReq = new StringRequest(Request.Method.POST,
                "https://api.chatservice.example/deploy/2.7/cmd/messaging/readUserPublicPosts.php", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Utils.Log("getPostRequest", "response: " + response);
                // The activity receives whatever parseMessages returns, including null when the
                // reply fails its checks.
                if(postActivity!=null){
                    postActivity.serverResult(parseMessages(response));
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                params.put("messageId", messageId);

                return params;
            }

        };


        getPostRequestReq.setRetryPolicy(this.getPolicy());
        VolleySingelton.getInstance(this.getContext()).addToRequestQueue(getPostRequestReq, tag_string_req);
    }

    /**
     * Shared by all request methods for queue access, so it must be set before any request is
     * made; every constructor sets it first.
     */
    public Context getContext() {
        return mContext;
    }

    public void setContext(Context mContext) {
        this.mContext = mContext;
    }

    public RetryPolicy getPolicy() {
        return mPolicy;
    }

    public void setPolicy(RetryPolicy mPolicy) {
        this.mPolicy = mPolicy;
    }

    public PrivateMessageActivity getPrivateMessageActivity() {
        return privateMessageActivity;
    }

    public void setPrivateMessageActivity(PrivateMessageActivity privateMessageActivity) {
        this.privateMessageActivity = privateMessageActivity;
    }

    /**
     * Converts a posts reply into PrivateMessage objects, reading each field with a default when
     * the key is absent. It returns null when success is not true, result is not ok, or messages
     * is missing or null. A missing data object throws JSONException, which is caught, and null is
     * returned because no list was created yet.
     */
    private ArrayList<PrivateMessage> parseMessages(String result) {
        ArrayList<PrivateMessage> privateMessages = null;

        try {
            JSONObject resultJson = new JSONObject(result);
            if (resultJson.has("success") && resultJson.getBoolean("success")) {
                resultJson = resultJson.getJSONObject("data");
                if (resultJson.has("result") && !resultJson.isNull("result")
                        && resultJson.getString("result").equals("ok")) {
                    if (resultJson.has("messages") && !resultJson.isNull("messages")) {
                        // The list is created only after all top-level checks pass, so a reply
                        // with an empty messages array yields an empty list, not null.
                        privateMessages = new ArrayList<>();
                        JSONArray messages = resultJson.getJSONArray("messages");

                        for (int i = 0; i < messages.length(); i++) {
                            JSONObject messageJson = messages.getJSONObject(i);
                            String name = "";
                            // A non-empty name is used as is; an empty name falls back to
                            // user_name, and if user_name is absent getString throws. Parsing then
                            // stops, and the messages read so far are returned.
                            if (messageJson.has("name")) {
                                if (messageJson.getString("name").length() > 0)
                                    name = messageJson.getString("name");
                                else
                                    name = messageJson.getString("user_name");

                            }
                            Long serverMessageId = -1L;
                            if (messageJson.has("id"))
                                serverMessageId = messageJson.getLong("id");

                            Long userId = -1L;
                            if (messageJson.has("source_user_id"))
                                userId = messageJson.getLong("source_user_id");

                            // Without target_user_id the recipient defaults to the fixed id 300
                            // rather than to -1 like the other ids.
                            Long sentToId = -1L;
                            if (messageJson.has("target_user_id"))
                                sentToId = messageJson.getLong("target_user_id");
                            else
                                sentToId = 300L;

                            int messageType = 0;
                            if (messageJson.has("message_type"))
                                messageType = messageJson.getInt("message_type");

                            boolean deleted = false;
                            // Any positive deleted count marks the message deleted; zero or
                            // negative leaves it false.
                            if (messageJson.has("deleted")) {
                                if (messageJson.getInt("deleted") > 0)
                                    deleted = true;
                                else
                                    deleted = false;
                            }

                            long genericMessageID = -1;
                            if (messageJson.has("generic_message_id"))
                                genericMessageID = messageJson.getLong("generic_message_id");

                            String content = "";
                            // Html.fromHtml strips markup and decodes entities, so content such as
                            // a&amp;b becomes a&b in plain text.
                            if (messageJson.has("content"))
                                content = Html.fromHtml(messageJson.getString("content")).toString();

                            // Flags are OR-ed into one int: with is_cast and i_liked both true,
                            // status becomes IS_PUBLIC.flag | LIKED.flag, and the other flags stay
                            // clear.
                            int status = 0;
                            if (messageJson.has("is_cast") && messageJson.getBoolean("is_cast"))
                                status |= Status.IS_PUBLIC.flag;

                            int liks = 0;
                            if (messageJson.has("likes_count"))
                                liks = messageJson.getInt("likes_count");

                            // HIDE_SHARE is set only when is_share is present and false; a missing
                            // is_share leaves sharing unflagged.
                            if (messageJson.has("is_share")) {
                                if (!messageJson.getBoolean("is_share"))
                                    status |= Status.HIDE_SHARE.flag;
                            }

                            long originalUserID = -1;
                            if (messageJson.has("original_user_id"))
                                originalUserID = messageJson.getLong("original_user_id");

                            // Empty strings from the server keep the empty default, so an empty
                            // value and a missing key give the same result.
                            String originalUserName = "";
                            if (messageJson.has("original_user_name")) {
                                if (messageJson.getString("original_user_name").length() > 0)
                                    originalUserName = messageJson.getString("original_user_name");
                            }

                            String originalName = "";
                            if (messageJson.has("original_name")) {
                                if (messageJson.getString("original_name").length() > 0)
                                    originalName = messageJson.getString("original_name");
                            }

                            if (messageJson.has("is_forward") && messageJson.getBoolean("is_forward"))
                                status |= Status.FORWARDED_MESSAGE.flag;

                            if (messageJson.has("show_follow_button") && messageJson.getBoolean("show_follow_button"))
                                status |= Status.SHOW_FOLLOW.flag;

                            if (messageJson.has("i_liked") && messageJson.getBoolean("i_liked"))
                                status |= Status.LIKED.flag;

                            // Room type defaults to 1 here, unlike refreshWindowService, which
                            // defaults to -1.
                            int type = 1;
                            if (messageJson.has("chat_room_type"))
                                type = messageJson.getInt("chat_room_type");

                            byte[] contentBytes = null;
                            // Encodes the content to UTF-8 bytes and decodes it back; if the
                            // encoding were unsupported, only the stack trace is printed and
                            // content keeps its earlier value.
                            try {
                                contentBytes = content.getBytes("UTF-8");
                                content = new String(contentBytes, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            JsonMessage jsonMessage = null;

                            // Type 3 messages carry JSON in their content, so escaped quotes are
                            // turned back into plain quotes before parseJsonType3 reads it; other
                            // types leave jsonMessage null.
                            if (messageType == 3) {
                                content = content.replace("\\\"", "\"");
                                jsonMessage = DB_LoadIUserMessages.parseJsonType3(content);
                            }

                            String messageDate = "";
                            if (messageJson.has("time"))
                                messageDate = messageJson.getString("time");

                            // The constructor takes fourteen values in a fixed order; the ids and
                            // names must line up with the PrivateMessage parameters, since several
                            // share the same type.
                            PrivateMessage privateMessage = new PrivateMessage(serverMessageId, userId, sentToId, name,
                                    messageType, status, deleted, content,
                                    messageDate, genericMessageID, originalUserID, originalUserName, originalName, type);

                            privateMessage.setLikes(liks);

                            // The photo link is set only when present and non-empty, leaving the
                            // PrivateMessage default otherwise.
                            String photoLink = "";
                            if(messageJson.has("profilePictureLink"))
                                photoLink = messageJson.getString("profilePictureLink");
                            if(!photoLink.equals(""))
                                privateMessage.setPhotoLink(photoLink);

                            if (jsonMessage != null)
                                privateMessage.setJsonMessage(jsonMessage);

                            // Alerts are switched off only for a zero or negative alert value; a
                            // positive or missing value leaves the object's own default.
                            if (messageJson.has("alert")) {
                                if (messageJson.getInt("alert") <= 0)
                                    privateMessage.setGenerateAlert(false);
                            }

                            // skip forwarded follow prompts
                            if(!(content.contains("Follow") || content.contains("_sticker_follow_now_3")) || !(privateMessage.isForwardedMessage()))
                                privateMessages.add(privateMessage);
                        }
                    }
                }
            }
        }catch (JSONException | NullPointerException e){
            // on a parse error the messages read so far are returned
        }

        // The result may be null, an empty list, or a partial list if parsing stopped at a bad
        // element, so callers must handle all three.
        return privateMessages;
    }
}
