/*
 * Fetches new private messages from the backend and turns the JSON reply into PrivateMessage
 * objects. doInBackground reads a thread counter from the local database and posts it as startAt,
 * together with the user id from params[0] and an optional sourceUserId from params[1]. It passes
 * the reply body to parseMessage, and onPostExecute hands a non-null list to dataBaseCallbacks.
 * While the static BUSY flag is true, a new call returns null without sending a request. Rows of
 * type 20 and 21 are handled during parsing and never returned: a type 20 game that parses is
 * shown through ActionHelper, and type 21 is only logged.
 */
package in.ellaria.im;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import in.ellaria.EllariaApplication;
import in.ellaria.database.DB_LoadIUserMessages;
import in.ellaria.database.DatabaseCallbacks;
import in.ellaria.database.DatabaseManager;
import in.ellaria.model.Game;
import in.ellaria.model.HandShake;
import in.ellaria.model.JsonMessage;
import in.ellaria.model.PrivateMessage;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result is null when the task was skipped as busy, the request failed, or the reply lacked an
 * ok result with a messages array; only non-null lists reach dataBaseCallbacks.
 */
public class AsyncReceiveMessages extends AsyncTask<String, Void, ArrayList<PrivateMessage>> {

    private final String TAG = "AsyncReceiveMessages";
    /**
     * Set by the caller after construction; if it stays null, the reply is still fetched and
     * parsed but the list is not delivered anywhere.
     */
    public DatabaseCallbacks dataBaseCallbacks = null;
    /**
     * Static, so it is shared by every instance. Set before the request and cleared on every exit
     * from doInBackground, so onPostExecute leaves it to whichever fetch holds it now.
     */
    private static boolean BUSY = false;
    private OkHttpClient client;

    /**
     * Lets callers check the shared flag before starting another fetch, since a fetch started
     * while it is true returns null without touching the network.
     */
    public static boolean isBusy() {
        return BUSY;
    }

    /**
     * Applies 20-second connect, read and write timeouts to the client from
     * Utils.getDefaultClient, so a stalled request ends in an IOException that doInBackground
     * catches and turns into a null result.
     */
    public AsyncReceiveMessages() {
        client = Utils.getDefaultClient();
        client.setConnectTimeout(20, TimeUnit.SECONDS);
        client.setReadTimeout(20, TimeUnit.SECONDS);
        client.setWriteTimeout(20, TimeUnit.SECONDS);
    }

    @Override
    protected ArrayList<PrivateMessage> doInBackground(String... params) {
        // Stays 0 when the database lookup throws, so the request then goes out with startAt=0.
        int counter = 0;
        if (!BUSY) {
            try {
                DatabaseManager databaseManager = DatabaseManager.getInstance(EllariaApplication.getAppContext());
                counter = databaseManager.getThreadsCounter(databaseManager);
                Utils.Log(TAG, "database threads counter: " + counter);
            } catch (Exception e) {
                e.printStackTrace();
            }
            BUSY = true;
            try {
                URL url = new URL("https://app.backend.example/deploy/2.7/cmd/messaging/receiveMessages.php");

                // Form fields are the app version, the fixed device tag "and", the caller's user
                // id, the country and device ISO codes from HandShake, and the counter as text;
                // for example, a counter of 12 is sent as startAt="12".
                RequestBody formBody = new FormEncodingBuilder()
                        .add("version", EllariaApplication.getInstance().getVersion())
                        .add("device", "and")
                        .add("me", params[0])
                        .add("country", HandShake.getInstance().getCountryIso())
                        .add("locale", HandShake.getInstance().getDeviceIso())
                        .add("startAt", "" + counter)
                        .build();
                // A second argument rebuilds the same form with sourceUserId=params[1] added; any
                // arguments after that are ignored.
                if (params.length > 1) {
                    formBody = new FormEncodingBuilder()
                            .add("version", EllariaApplication.getInstance().getVersion())
                            .add("device", "and")
                            .add("me", params[0])
                            .add("country", HandShake.getInstance().getCountryIso())
                            .add("locale", HandShake.getInstance().getDeviceIso())
                            .add("startAt", "" + counter)
                            .add("sourceUserId", params[1])
                            .build();
                }

                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();

                Response response = client.newCall(request).execute();

                // A non-2xx status closes the body and is rethrown as an IOException, so it lands
                // in the catch below and the task returns null.
                if (!response.isSuccessful()) {
                    response.body().close();
                    throw new IOException("Unexpected code " + response);
                }

                String responceForMessages = response.body().string();
                Utils.Log(TAG, "responce: " + responceForMessages);

                // parseMessage can itself return null when the reply has no ok result, and
                // onPostExecute treats that the same as a failed request.
                if (responceForMessages != null) {
                    BUSY = false;
                    return parseMessage(responceForMessages);
                }
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
            }
            BUSY = false;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<PrivateMessage> result) {
        // A missing listener and a null result both end silently. An empty list is still delivered
        // with true; it comes from a successful reply with no messages, or with only type 20 and
        // 21 rows.
        if (dataBaseCallbacks != null && result != null) {
            dataBaseCallbacks.newMessagesArrived(true, result);
        }
    }

    /**
     * Returns null unless success is true, data.result equals "ok" and data.messages is a non-null
     * array. Otherwise each row becomes one PrivateMessage, and missing fields fall back to
     * defaults: ids -1, type 0, chat room type 1 and empty strings. A JSONException or
     * NullPointerException inside the loop stops parsing and returns the rows already added.
     */
    private ArrayList<PrivateMessage> parseMessage(String result) {
        ArrayList<PrivateMessage> messages = null;
        try {
            JSONObject jsonResult = new JSONObject(result);
            if (jsonResult.has("success") && jsonResult.getBoolean("success")) {
                JSONObject data = jsonResult.getJSONObject("data");
                if (data.has("result") && !data.isNull("result") && data.getString("result").equals("ok")
                        && data.has("messages") && !data.isNull("messages")) {
                    messages = new ArrayList<>();
                    JSONArray lastMessages = data.getJSONArray("messages");
                    for (int i = 0; i < lastMessages.length(); i++) {
                        JSONObject rowItem = lastMessages.getJSONObject(i);
                        // A non-empty name wins, an empty name falls back to user_name, and a row
                        // with no name key keeps an empty string. An empty name with no user_name
                        // key throws and ends the whole parse.
                        String preferredName = "";
                        if (rowItem.has("name")) {
                            if (rowItem.getString("name").length() > 0) {
                                preferredName = rowItem.getString("name");
                            } else {
                                preferredName = rowItem.getString("user_name");
                            }
                        }
                        Long dataBaseID = (long) -1;
                        if (rowItem.has("id"))
                            dataBaseID = rowItem.getLong("id");
                        Long sourceId = (long) -1;
                        if (rowItem.has("source_user_id"))
                            sourceId = rowItem.getLong("source_user_id");
                        Long targetId = (long) -1;
                        if (rowItem.has("target_user_id"))
                            targetId = rowItem.getLong("target_user_id");
                        int messageType = 0;
                        if (rowItem.has("message_type"))
                            messageType = rowItem.getInt("message_type");
                        boolean deleted = false;
                        // Any positive deleted value marks the row deleted; zero, a negative value
                        // or an absent key leaves it false.
                        if (rowItem.has("deleted")) {
                            if (rowItem.getInt("deleted") > 0) {
                                deleted = true;
                            } else {
                                deleted = false;
                            }
                        }
                        long generic_message_id = -1;
                        if (rowItem.has("generic_message_id")) {
                            generic_message_id = rowItem.getLong("generic_message_id");
                        }
                        // HTML in the content is rendered to plain text; for example, "a &amp;
                        // b<br>" becomes "a & b" followed by a newline. API 24 and up use the
                        // overload that takes a mode, since the one-argument form is deprecated
                        // there.
                        String content = "";
                        if (rowItem.has("content")) {
                            content = rowItem.getString("content");
                            Spanned result2;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                result2 = Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY);
                            } else {
                                result2 = Html.fromHtml(content);
                            }
                            content = result2.toString();
                        }

                        // the inherited AsyncTask.Status hides an imported Status, hence the full name
                        int flagStatus = 0;
                        //is_cast
                        if (rowItem.has("is_cast") && rowItem.getBoolean("is_cast")) {
                            // Bits accumulate by OR; for example, is_cast true, is_share false and
                            // is_forward true give IS_PUBLIC | HIDE_SHARE | FORWARDED_MESSAGE.
                            flagStatus |= in.ellaria.database.Status.IS_PUBLIC.flag;
                        }
                        if (rowItem.has("suggested") && rowItem.getBoolean("suggested")) {
                            flagStatus |= in.ellaria.database.Status.IS_SUGGESTION.flag;
                        }
                        // The test is inverted: HIDE_SHARE is set only when is_share is present
                        // and false, and an absent is_share leaves the bit clear.
                        if (rowItem.has("is_share") && !rowItem.getBoolean("is_share")) {
                            flagStatus |= in.ellaria.database.Status.HIDE_SHARE.flag;
                        }

                        long OriginalUserId = -1;
                        if (rowItem.has("original_user_id")) {
                            OriginalUserId = rowItem.getLong("original_user_id");
                        }

                        // The original user name and original name replace the empty default only
                        // when the key holds a non-empty string.
                        String originalUserName = "";
                        if (rowItem.has("original_user_name") && rowItem.getString("original_user_name").length() > 0) {
                            originalUserName = rowItem.getString("original_user_name");
                        }
                        String originalName = "";
                        if (rowItem.has("original_name") && rowItem.getString("original_name").length() > 0) {
                            originalName = rowItem.getString("original_name");
                        }

                        // Profile picture links are saved per sender as a side effect of parsing,
                        // and only when the sender id is known, meaning it is not -1.
                        if (rowItem.has("profilePictureLink") && rowItem.getString("profilePictureLink").length() > 0
                                && sourceId != -1) {
                            Utils.savePhotoLink(String.valueOf(sourceId), rowItem.getString("profilePictureLink"));
                        }

                        if (rowItem.has("is_forward")&&rowItem.getBoolean("is_forward")) {
                            flagStatus |= in.ellaria.database.Status.FORWARDED_MESSAGE.flag;
                        }

                        if(rowItem.has("show_follow_button")&& rowItem.getBoolean("show_follow_button")){
                            flagStatus |= in.ellaria.database.Status.SHOW_FOLLOW.flag;
                        }

                        int chatRoomType = 1;
                        if (rowItem.has("chat_room_type")) {
                            chatRoomType = rowItem.getInt("chat_room_type");
                        }
                        try {
                            byte[] utf8Bytes = content.getBytes("UTF-8");
                            content = new String(utf8Bytes, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        JsonMessage jsonMsg = null;
                        // Type 3 content has escaped quotes restored before parseJsonType3 reads
                        // it; for example, {\"k\":1} becomes {"k":1}. A null parse leaves the
                        // message without a JSON payload.
                        if (messageType == 3) {
                            content = content.replace("\\\"", "\"");
                            jsonMsg = DB_LoadIUserMessages.parseJsonType3(content);
                        }

                        String time = "";
                        if (rowItem.has("time")) {
                            time = rowItem.getString("time");
                        }

                        // The stored content is the HTML-stripped text built above, not the raw
                        // content field.
                        PrivateMessage message = new PrivateMessage(dataBaseID, sourceId, targetId, preferredName, messageType, flagStatus, deleted, content, time, generic_message_id, OriginalUserId, originalUserName, originalName, chatRoomType);

                        if (jsonMsg != null) {
                            message.setJsonMessage(jsonMsg);
                        }

                        // Alerts are switched off only when alert is present and zero or negative;
                        // otherwise the message keeps the default set by PrivateMessage.
                        if (rowItem.has("alert") && rowItem.getInt("alert") <= 0) {
                            message.setGenerateAlert(false);
                        }

                        // Types 20 and 21 are never added to the result; all other types are added
                        // in the order the server sent them.
                        if (message.getType() != 20 && message.getType() != 21) {
                            messages.add(message);
                        } else {
                            //game 20 types
                            if (message.getType() == 20) {
                                Utils.Log(TAG, "Game type 20 " + message.getContent());
                                // Type 20 content is parsed as a Game, with the current user set
                                // as bidder and the original sender as manager, and the game is
                                // shown through ActionHelper.showOuter. Content that fails to
                                // parse is dropped after the log line.
                                if (Game.parseGameType20(message.getContent()) != null) {
                                    Game myGame = Game.parseGameType20(message.getContent());
                                    myGame.setUserBid(UserInstance.getInstance().getmUserId());
                                    myGame.setManagerId(message.getOriginalUserID() + "");
                                    ActionHelper.showOuter(myGame.getLongManagerId(), "Lets play " + myGame.getGameName(), message.getPreferredName(), "0", 4, myGame);
                                }
                            } else if (message.getType() == 21) {
                                //game 21 types
                                Utils.Log(TAG, "Game type 21 " + message.getContent());
                            }
                        }
                    }
                }
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        return messages;
    }
}
