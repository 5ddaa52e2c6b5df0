/*
 * Sends stored campaign attribution values to the notifySource command along with version, device
 * and the current user id, and reports whether the server answered with result "ok". The values
 * are read from app settings through Utils.readStringFromSettings using the context given to the
 * constructor.
 */
package in.ellaria.network.asyncTaskRequests;

import android.content.Context;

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

public class AsyncNotifyReferrer extends AsyncTask<String, Void, Boolean> {

    private final String serverUrl = "https://api.server.example/deploy/2.7/cmd/";
    private final String CMD = "notifySource.php";

    private OkHttpClient client;

    private Context mContext;

    public AsyncNotifyReferrer(Context context) {
        client = Utils.getDefaultClient();
        this.mContext = context;
    }


    /**
     * Returns true only when data.result equals "ok". A data.error, any other result, an HTTP
     * failure or malformed JSON all give false. A response without a data object throws
     * JSONException, which is caught.
     */
    @Override
    protected Boolean doInBackground(String... params) {

        String resultString;

        try {
            URL url = new URL(serverUrl + CMD);
            FormEncodingBuilder builder = new FormEncodingBuilder();

            builder.add("version", EllariaApplication.getInstance().getVersion());
            builder.add("device", "and");

            builder.add("userId", UserInstance.getInstance().getmUserId());

            // Each utm value is read with an empty default and added only when non-empty, so unset
            // fields are absent from the form; with only utm_source set, the form holds version,
            // device, userId and source.
            String str = Utils.readStringFromSettings(mContext, "utm_source", "");
            if (str != null && str.length() > 0) {
                builder.add("source", str);
            }

            str = Utils.readStringFromSettings(mContext, "utm_medium", "");
            if (str != null && str.length() > 0) {
                builder.add("medium", str);
            }

            str = Utils.readStringFromSettings(mContext, "utm_term", "");
            if (str != null && str.length() > 0) {
                builder.add("term", str);
            }

            str = Utils.readStringFromSettings(mContext, "utm_content", "");
            if (str != null && str.length() > 0) {
                builder.add("content", str);
            }

            str = Utils.readStringFromSettings(mContext, "utm_campaign", "");
            if (str != null && str.length() > 0) {
                builder.add("campaign", str);
            }

            Request request = new Request.Builder().url(url).post(builder.build()).build();

            Response response = client.newCall(request).execute();
            // A non-2xx status closes the body and throws, which the IOException catch turns into
            // false.
            if (!response.isSuccessful()) {
                response.body().close();
                throw new IOException("Unexpected code " + response);
            }

            resultString = response.body().string();
            Utils.Log(CMD, resultString);

            if (resultString != null) {
                // Example: {"data":{"result":"ok"}} gives true, {"data":{"result":"fail"}} falls
                // through to false, and {"data":{"error":"x"}} gives false directly.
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
