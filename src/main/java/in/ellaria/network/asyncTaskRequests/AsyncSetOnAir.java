/*
 * Tells the onAir command that the current user is in a given state by issuing a GET with the user
 * id and params[0] as the type, and reports whether the server answered result "ok". notifyMessage
 * is a separate helper that shows a styled toast; doInBackground does not call it.
 */
package in.ellaria.network.asyncTaskRequests;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.R;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncSetOnAir extends AsyncTask<String, Void, Boolean> {

    private final String serverUrl = "https://api.server.example/deploy/2.7/cmd/";
    private final String CMD = "onAir.php";

    private Context mContext;

    private OkHttpClient client;

    public AsyncSetOnAir(Context context) {
        client = Utils.getDefaultClient();
        this.mContext = context;
    }


    @Override
    protected Boolean doInBackground(String... params) {

        // With no type argument nothing is sent and the result is false.
        if (params.length == 0) {
            return false;
        }

        String resultString;

        try {
            // Query values are concatenated without encoding, so the id and type must already be
            // URL-safe; type "1" with id "42" gives onAir.php?userId=42&type=1.
            URL url = new URL(serverUrl + CMD + "?userId=" + UserInstance.getInstance().getmUserId() + "&type=" + params[0]);

            Request request = new Request.Builder().url(url).get().build();
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                // A non-2xx status closes the body before the IOException is thrown and caught
                // below.
                response.body().close();
                throw new IOException("Unexpected code " + response);
            }

            resultString = response.body().string();
            Utils.Log(CMD, resultString);

            if (resultString != null) {
                // Only a data.result of "ok" yields true; a missing data object raises
                // JSONException and yields false.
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
            // nothing to do
        }
    }

    /**
     * Restyles the default toast view: the on-air background drawable, then the message TextView
     * found by android.R.id.message in bold white text, centered on screen with zero offsets. As
     * with any Toast, it needs a thread with a Looper.
     */
    public void notifyMessage(String message, Context context) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.getView().setBackgroundResource(R.drawable.background_on_air);
        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
        v.setTextColor(Color.WHITE);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        toast.setText(message);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
