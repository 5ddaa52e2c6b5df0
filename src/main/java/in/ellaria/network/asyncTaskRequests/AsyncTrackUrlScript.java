/*
 * Reports that a link from a message was opened by posting version, device, the current user id
 * and, optionally, a message id and the link to the openurl command, then reports whether the
 * server answered result "ok". Logging uses the public TAG rather than the command name.
 */
package in.ellaria.network.asyncTaskRequests;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.EllariaApplication;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncTrackUrlScript extends AsyncTask<String, Void, Boolean> {

    private final String serverUrl = "https://api.server.example/deploy/2.7/cmd/";
    private final String CMD = "openurl.php";

    private OkHttpClient client;

    /**
     * Log tag under which the server reply is written.
     */
    public static final String TAG = "TrackUrlScript";


    public AsyncTrackUrlScript() {
        client = Utils.getDefaultClient();
    }


    /**
     * params are positional: params[0] is the message id and params[1] the opened link. Either may
     * be missing or null, and that field is then omitted. Example: execute("17", null) posts
     * version, device, me and messageId only.
     */
    @Override
    protected Boolean doInBackground(String... params) {

        String resultString;

        try {
            URL url = new URL(serverUrl + CMD);
            FormEncodingBuilder builder = new FormEncodingBuilder();

            builder.add("version", EllariaApplication.getInstance().getVersion());
            builder.add("device", "and");
            // The user id is sent as "me" here, not "userId", and only when it is non-null.
            if (UserInstance.getInstance().getmUserId() != null) {
                builder.add("me", UserInstance.getInstance().getmUserId());
            }

            if (params.length > 0) {
                String messageID = params[0];
                if (messageID != null) {
                    builder.add("messageId", messageID);
                }
            }

            if (params.length > 1) {
                String urlLink = params[1];
                if (urlLink != null) {
                    builder.add("url", urlLink);
                }
            }

            Request request = new Request.Builder().url(url).post(builder.build()).build();

            Response response = client.newCall(request).execute();
            // Any non-2xx code becomes an IOException after the body is closed, giving false.
            if (!response.isSuccessful()) {
                response.body().close();
                throw new IOException("Unexpected code " + response);
            }

            resultString = response.body().string();
            Utils.Log(TAG, resultString);

            if (resultString != null) {
                // Only a data.result of "ok" returns true; an error key, another result or a
                // missing data object all end as false.
                JSONObject resultJson = (new JSONObject(resultString)).getJSONObject("data");
                if (resultJson.has("result")) {
                    if (resultJson.getString("result").equals("ok"))
                        return true;
                } else if (resultJson.has("error")) {
                    return false;
                }
            }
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


    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
        }
    }

}
