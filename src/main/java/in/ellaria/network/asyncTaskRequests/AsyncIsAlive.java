/*
 * Reports the user as alive by posting version, device and a user id to the last_alive command and
 * logging the server's reply.
 */
package in.ellaria.network.asyncTaskRequests;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.EllariaApplication;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.Utils;

import java.io.IOException;
import java.net.URL;

public class AsyncIsAlive extends AsyncTask<String, Void, Boolean> {

    private final String serverUrl = "https://api.server.example/deploy/2.7/cmd/";
    private final String CMD = "last_alive.php";

    private OkHttpClient client;

    public AsyncIsAlive() {
        client = Utils.getDefaultClient();
    }


    /**
     * params[0] must hold the user id; an empty params array throws
     * ArrayIndexOutOfBoundsException, which the RuntimeException catch logs. The method returns
     * false on every path, and the response is used only for logging.
     */
    @Override
    protected Boolean doInBackground(String... params) {

        String resultString;

        try {
            URL url = new URL(serverUrl + CMD);
            FormEncodingBuilder builder = new FormEncodingBuilder();

            builder.add("version", EllariaApplication.getInstance().getVersion());
            builder.add("device", "and");

            builder.add("userId", params[0]);

            Request request = new Request.Builder().url(url).post(builder.build()).build();

            Response response = client.newCall(request).execute();
            // A non-2xx status closes the body before throwing, so the connection is released
            // before the IOException is logged.
            if (!response.isSuccessful()) {
                response.body().close();
                throw new IOException("Unexpected code " + response);
            }

            resultString = response.body().string();
            if (resultString != null) {
                // Only the raw reply text is logged; it is not parsed.
                Utils.Log("isAlive", resultString);
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
        }


        return false;
    }


    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

    }

}
