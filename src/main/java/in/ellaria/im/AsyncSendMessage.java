/*
 * Sends one private text message to the backend, retrying on failure, then records the outcome in
 * the local database and reports it to a callback. doInBackground calls sendMessage up to five
 * times with a 500 ms pause between attempts and stores the sent or failed status through
 * DB_UpdateMessagesStatus. onPostExecute then forwards the same result and message to
 * dataBaseCallbacks. sentCounter is shared by the loop and sendMessage so that retries carry a
 * client_retry field. Each attempt also raises a Messages_Sent counter in settings and may record
 * a one-time A/B test result.
 */
package in.ellaria.im;

import android.content.Context;
import android.os.AsyncTask;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.EllariaApplication;
import in.ellaria.ab.ABTest;
import in.ellaria.database.DB_UpdateMessagesStatus;
import in.ellaria.database.DatabaseCallbacks;
import in.ellaria.model.PrivateMessage;
import in.ellaria.utils.FbEvents;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncSendMessage extends AsyncTask<PrivateMessage, Void, Boolean> {

    private OkHttpClient client;
    private DatabaseCallbacks dataBaseCallbacks;
    private Context context;
    /**
     * Counts failed attempts so far: 0 on the first try and 1 to 4 on retries.
     */
    private int sentCounter;
    private PrivateMessage messageRow;

    public AsyncSendMessage(DatabaseCallbacks dataBaseCallbacks, Context context) {
        this.client = Utils.getDefaultClient();
        this.dataBaseCallbacks = dataBaseCallbacks;
        this.context = context;
        this.sentCounter = 0;
    }

    @Override
    protected Boolean doInBackground(PrivateMessage... params) {
        messageRow = params[0];
        boolean sent;
        // Trace: when attempt 1 fails, the counter goes from 0 to 1 and the task sleeps. After the
        // fifth failed attempt the counter is 4 and the loop ends, so there are at most five
        // requests and four pauses. A success stops the loop at once.
        while (((sent = sendMessage(messageRow)) == false) && (sentCounter < 4)) {
            ++sentCounter;
            try {
                // An interrupt during the pause returns false without writing either status to the
                // database.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
        }

        if (sent) {
            DB_UpdateMessagesStatus.setSentStatus(context, messageRow, true);
            return true;
        } else {
            DB_UpdateMessagesStatus.setSentStatus(context, messageRow, false);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean value) {
        // In android.os.AsyncTask this runs on the UI thread, so listeners may touch views; a null
        // listener makes both branches no-ops.
        if (value)
            sendSucceed();
        else
            sendFailed();
    }

    private void sendFailed() {
        if (dataBaseCallbacks != null) {
            dataBaseCallbacks.messageSendResponse(false, messageRow);
        }
    }

    private void sendSucceed() {
        if (dataBaseCallbacks != null) {
            dataBaseCallbacks.messageSendResponse(true, messageRow);
        }
    }

    /**
     * Returns true only for an HTTP success whose first data element has result "ok". Network,
     * parse and null errors are logged and give false, which makes the loop in doInBackground try
     * again.
     */
    private boolean sendMessage(PrivateMessage message) {
        try {
            URL url = new URL("https://app.backend.example/deploy/2.7/cmd/sendPrivateMessage.php");
            // The counter rises once per attempt, so a message that needs three tries adds 3 to
            // Messages_Sent.
            int MessagesSent = Utils.readIntegerFromSettings(EllariaApplication.getInstance(), "Messages_Sent", 0);
            ++MessagesSent;
            Utils.saveIntToSettings("Messages_Sent", MessagesSent);
            // client_msg_id is the internal client database id, used for the status update
            FormEncodingBuilder formBody = new FormEncodingBuilder()
                    .add("version", EllariaApplication.getInstance().getVersion())
                    .add("device", "and")
                    .add("me", UserInstance.getInstance().getmUserId())
                    .add("targetUserId", String.valueOf(message.getTargetUserId()))
                    .add("client_msg_id", String.valueOf(message.getDataBaseID()));

            boolean isActiveABTest = Utils.readBooleanFromSettings(
                    EllariaApplication.getInstance().getApplicationContext(), "is_activated_tab_ab", false);
            boolean isSentEvent = Utils.readBooleanFromSettings(
                    EllariaApplication.getInstance().getApplicationContext(), "start_tab_sent_result", false);


            // The A/B result is reported at most once, because start_tab_sent_result is set right
            // after the report, and messages to target 300 are left out. Every qualifying send
            // still sets start_tab_send_pm, even when start_tab_close_app blocks the report.
            if (isActiveABTest && !isSentEvent && message.getTargetUserId() != 300L) {
                Utils.saveBooleanToSettings(EllariaApplication.getInstance().getApplicationContext(), "start_tab_send_pm", true);
                boolean isClosedApp = Utils.readBooleanFromSettings(
                        EllariaApplication.getInstance().getApplicationContext(), "start_tab_close_app", false);
                if (!isClosedApp) {
                    FbEvents.abResult("AB_START_TAB_RESULT", "TRUE");
                    Utils.saveBooleanToSettings(EllariaApplication.getInstance().getApplicationContext(), "start_tab_sent_result", true);

                    int start_tab = Utils.readIntegerFromSettings(
                            EllariaApplication.getInstance().getApplicationContext(), "start_tab", 0);

                    ABTest.with().trackTestResult("START_APP_TAB_VER_4340", String.valueOf(start_tab), true);
                }
            }


            // Retry n carries client_retry=n; for example, the third attempt sends client_retry=2.
            if (sentCounter > 0) {
                formBody.add("client_retry", String.valueOf(sentCounter) + "");
            }

            byte[] utf8Bytes = message.getContent().getBytes("UTF-8");
            String messageText = new String(utf8Bytes, "UTF-8");

            Utils.Log("AsyncSendMessage", "orig msg:" + message.getContent() + " utf8 msg:" + messageText + " targetId: " + String.valueOf(message.getTargetUserId()));

            formBody.add("message", messageText);
            formBody.add("myUsername", UserInstance.getInstance().getmUsername());

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody.build())
                    .build();

            Response response = client.newCall(request).execute();

            if (!response.isSuccessful()) {
                response.body().close();
                throw new IOException("Unexpected code " + response);
            }


            String responceForMessages = response.body().string();
            Utils.Log("AsyncSendMessage", "response: " + responceForMessages);

            JSONObject MessageResult = new JSONObject(responceForMessages);
            // The reply must hold a data array whose first object carries the result. A missing or
            // empty array throws JSONException, which counts as a failed attempt.
            JSONArray jsonArray = MessageResult.getJSONArray("data");
            MessageResult = jsonArray.getJSONObject(0);

            if (MessageResult.has("result") && MessageResult.getString("result") != null && MessageResult.getString("result").equals("ok")) {
                // On success, any nextStatusText from the server is saved to settings as
                // next_post_text.
                if(MessageResult.has("nextStatusText")&&MessageResult.getString("nextStatusText")!=null){
                    Utils.saveStringToSettings(EllariaApplication.getAppContext(), "next_post_text", MessageResult.getString("nextStatusText"));
                }
                return true;
            }

        } catch (NullPointerException | JSONException | IOException e) {
            e.printStackTrace();
        }

        return false;
    }
}
