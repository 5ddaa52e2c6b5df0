/*
 * Sends a follow-state change for the signed-in user to follow/follow.php as a form POST, and
 * retries when it fails. doInBackground takes the target user id and the follow value. It calls
 * sendFollowRequest in a retry loop that counts attempts in sentCounter. When the task is built
 * with the list constructor, every request sends the whole ids list as a JSON array instead of the
 * single id. onPostExecute only writes a log entry on success.
 */
package in.ellaria.network.asyncTaskRequests;

import android.content.Context;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.EllariaApplication;
import in.ellaria.search.SearchAdapter;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFollow extends AsyncTask<String, Void, Boolean> {

    public static final String UN_FOLLOW_UN_FRIEND = "0";
    public static final String UN_FOLLOW = "1";
    public static final String FOLLOW = "2";
    private final String serverUrl = "https://server.example/deploy/2.7/cmd/";
    private OkHttpClient client;
    private Context mContext;
    private SearchAdapter searchAdapter;
    private boolean followAll = false;
    private ArrayList<String> ids;
    /**
     * Counts the retries made so far. Only the constructors set it to zero, so it caps the
     * attempts for the task's single run.
     */
    private int sentCounter;


    public AsyncFollow(Context mContext) {
        client = Utils.getDefaultClient();
        this.mContext = mContext;
        sentCounter = 0;
    }

    public AsyncFollow(Context mContext, ArrayList<String> ids) {
        client = Utils.getDefaultClient();
        this.mContext = mContext;
        // Switches sendFollowRequest to the userIds array form. params[0] must still be present to
        // pass the length check, but it is not sent.
        this.followAll = true;
        this.ids = ids;
        sentCounter = 0;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Both the user id and the follow value are required, even in list mode.
        if (params == null || params.length < 2) {
            return false;
        }
        // Retry with a short pause until the request succeeds or the retry limit is reached
        boolean sent;
        // The send runs before the counter check, so a success ends the loop at once. If every try
        // fails, the counter goes from 0 to 4, which gives five attempts in total with a 500 ms
        // pause between them.
        while (!(sent = sendFollowRequest(params[0], params[1])) && sentCounter < 4) {
            sentCounter++;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt during the pause drops the remaining retries and reports failure.
                return false;
            }
        }

        if (!sent) {
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result)
            Utils.Log("follow/follow.php", "Done Successfully");
    }

    private boolean sendFollowRequest(String userID, String follow) {
        boolean isSuccess = false;
        try {
            URL urlAddress = null;
            urlAddress = new URL(serverUrl + "follow/follow.php");
            FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
            formEncodingBuilder.add("version", EllariaApplication.getInstance().getVersion());
            formEncodingBuilder.add("device", "and");
            formEncodingBuilder.add("me", UserInstance.getInstance().getmUserId());
            formEncodingBuilder.add("follow", follow);
            if (followAll) {
                // A list such as ["7","9"] becomes the string ["7","9"] in the userIds field.
                JSONArray jsonArray = new JSONArray(ids);
                formEncodingBuilder.add("userIds", jsonArray.toString());
                Utils.Log("followAll", jsonArray.toString());
            } else {
                formEncodingBuilder.add("userId", userID);
                Utils.Log("follow", userID);
            }
            Request request = new Request.Builder().url(urlAddress).post(formEncodingBuilder.build()).build();

            Response response = client.newCall(request).execute();
            // A non-2xx status closes the body and throws. The IOException handler below turns
            // this into false, so the loop in doInBackground tries again.
            if (!response.isSuccessful()) {
                response.body().close();
                throw new IOException("Unexpected code " + response);
            }

            String responce = response.body().string();
            Utils.Log("follow/follow.php", "responce " + responce);

            if (responce != null) {

                // Success needs a data object whose result field is exactly ok. If data is
                // missing, a JSONException is thrown, which also gives false and a retry.
                JSONObject mainRes = new JSONObject(responce);

                JSONObject dataJsonObject = mainRes.getJSONObject("data");

                if (dataJsonObject.has("result")) {
                    String result = dataJsonObject.getString("result");
                    if (result.equals("ok"))
                        isSuccess = true;
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

}
