/*
 * Sends one sticker message, whose sticker id is the message content, to the backend, retrying on
 * failure, then stores and reports the outcome. doInBackground retries sendSticker up to five
 * times with 500 ms pauses and writes the sent status through DB_UpdateMessagesStatus.
 * onPostExecute then passes the result and message to dataBaseCallbacks. sendSticker picks the
 * endpoint from the target id, builds the form and accepts only a reply whose first data element
 * has result "ok".
 */
package in.ellaria.im;

import android.content.Context;
import android.os.AsyncTask;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import in.ellaria.EllariaApplication;
import in.ellaria.database.DB_UpdateMessagesStatus;
import in.ellaria.database.DatabaseCallbacks;
import in.ellaria.model.PrivateMessage;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncSendSticker extends AsyncTask<PrivateMessage, Void, Boolean> {

    private Context mContext;
    private final String TAG = "SendSticker";

    /**
     * Holds the endpoint name appended to serverUrl; sendSticker overwrites it on every attempt,
     * so the constructor value only matters until the first send.
     */
    private String CMD;
    private final String serverUrl = "https://app.backend.example/deploy/2.7/cmd/";
    private DatabaseCallbacks dataBaseCallbacks = null;
    private final OkHttpClient client;
    private PrivateMessage messageRow;
    private int sentCounter = 0;

    public AsyncSendSticker(DatabaseCallbacks dataBaseCallbacks, Context context) {
        this.dataBaseCallbacks = dataBaseCallbacks;
        client = Utils.getDefaultClient();
        this.CMD = "insertPrivatePhoto.php";
        mContext = context;
    }

    @Override
    protected Boolean doInBackground(PrivateMessage... messages) {
        // A null varargs array skips the send and returns false; messageRow then stays null, so
        // the callbacks are skipped too.
        if (messages != null) {
            messageRow = messages[0];
            // The sticker id travels as the message content and is posted as the name field.
            String stickerId = messageRow.getContent();
            String targetUserId = String.valueOf(messageRow.getTargetUserId());
            boolean sent;
            // Uses the same loop shape as text sending: up to five attempts, with sentCounter at 4
            // after the last failure.
            while (((sent = sendSticker(stickerId, targetUserId, messageRow.getDataBaseID())) == false) && (sentCounter < 4)) {
                ++sentCounter;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            if (sent) {
                DB_UpdateMessagesStatus.setSentStatus(mContext, messageRow, true);
                return true;
            } else {
                DB_UpdateMessagesStatus.setSentStatus(mContext, messageRow, false);
                return false;
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean value) {
        if (value)
            sendSucceed();
        else
            sendFailed();
    }

    private void sendFailed() {
        // The messageRow check covers the null-input path, where no message was ever taken.
        if (dataBaseCallbacks != null && messageRow != null) {
            dataBaseCallbacks.messageSendResponse(false, messageRow);
        }
    }

    private void sendSucceed() {
        if (dataBaseCallbacks != null && messageRow != null) {
            dataBaseCallbacks.messageSendResponse(true, messageRow);
        }
    }

    private boolean sendSticker(String photoId, String targetUserId, int dataBaseID) {
        try {


            // Target "300" posts to publishCastedVeem.php and every other target to
            // insertPrivatePhoto.php, with the same form fields either way.
            if (targetUserId.equals("300")) {
                CMD = "publishCastedVeem.php";
            } else {
                this.CMD = "insertPrivatePhoto.php";
            }
            URL url = new URL(serverUrl + CMD);
            // The counter rises once per attempt before the request, and the new value is also
            // sent as sent_messages_counter; for example, a stored 41 becomes 42 in both places.
            int MessagesSent = Utils.readIntegerFromSettings(EllariaApplication.getInstance(), "Messages_Sent", 0);
            ++MessagesSent;
            Utils.saveIntToSettings(EllariaApplication.getInstance(), "Messages_Sent", MessagesSent);


            RequestBody formBody = new FormEncodingBuilder()
                    .add("version", EllariaApplication.getInstance().getVersion())
                    .add("device", "and")
                    .add("me", UserInstance.getInstance().getmUserId())
                    .add("myUsername", UserInstance.getInstance().getmUsername())
                    .add("name", photoId)
                    .add("targetUserId", targetUserId)
                    .add("isSticker", "1")
                    .add("sent_messages_counter", String.valueOf(MessagesSent))
                    .add("client_msg_id", String.valueOf(dataBaseID))
                    .build();

            // Retries rebuild the form with client_retry set to the number of earlier failures.
            if (sentCounter > 0) {
                formBody = new FormEncodingBuilder()
                        .add("version", EllariaApplication.getInstance().getVersion())
                        .add("device", "and")
                        .add("me", UserInstance.getInstance().getmUserId())
                        .add("myUsername", UserInstance.getInstance().getmUsername())
                        .add("name", photoId)
                        .add("targetUserId", targetUserId)
                        .add("isSticker", "1")
                        .add("sent_messages_counter", String.valueOf(MessagesSent))
                        .add("client_msg_id", String.valueOf(dataBaseID))
                        .add("client_retry", String.valueOf(sentCounter) + "")
                        .build();
            }

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            Response response = client.newCall(request).execute();

            if (!response.isSuccessful()) {
                response.body().close();
                throw new IOException("Unexpected code " + response);
            }

            String insertPMPhotoResult = response.body().string();

            Utils.Log(TAG, "insertPhoto=" + insertPMPhotoResult);

            // A missing data array, an empty one or a missing result key throws JSONException,
            // which is caught below and counts as a failed attempt.
            if (insertPMPhotoResult != null) {
                JSONObject AddImageToMessageResult = new JSONObject(insertPMPhotoResult);
                JSONArray jsonArray = AddImageToMessageResult.getJSONArray("data");
                AddImageToMessageResult = jsonArray.getJSONObject(0);
                String result = AddImageToMessageResult.getString("result");
                if (result != null && result.equals("ok")) {
                    // sent successfully
                    return true;

                }

            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
