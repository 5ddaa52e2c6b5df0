/*
 * Posts one A/B test result as a form to the ABTestResult.php command on a background thread. It
 * returns true only when the server answers with a success status. The user id is read once in the
 * constructor and sent only when present. The three params fill action, result and converted, in
 * that order. Any IOException or RuntimeException, including one from passing fewer than three
 * params, prints its stack trace and makes the task return false.
 */
package in.ellaria.ab;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.IOException;
import java.net.URL;

/**
 * Reports the outcome of an A/B test to the server, next to ABTestRequest.php.
 * Params: test name (action), the value the user was given, and "1" if the user converted or
 * "0" if not.
 */
public class ABResult extends AsyncTask<String, Void, Boolean> {

    private final String TAG = "ABResult";

    private final String serverUrl = "https://app.service.example/deploy/2.7/cmd/";
    private final String CMD = "ABTestResult.php";

    private final OkHttpClient client;
    private final String userId;

    public ABResult() {
        client = Utils.getDefaultClient();
        userId = UserInstance.getInstance().getmUserId();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            URL url = new URL(serverUrl + CMD);

            FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
            // Without a signed-in id, the form simply leaves out the userId field.
            if (userId != null) {
                formEncodingBuilder.add("userId", userId);
            }
            formEncodingBuilder.add("action", params[0]);
            formEncodingBuilder.add("result", params[1]);
            formEncodingBuilder.add("converted", params[2]);

            Request request = new Request.Builder().url(url).post(formEncodingBuilder.build()).build();
            Response response = client.newCall(request).execute();
            // The body is closed before throwing so the connection is released; the throw lands in
            // the IOException catch below, and the task returns false.
            if (!response.isSuccessful()) {
                response.body().close();
                throw new IOException("Unexpected code " + response);
            }

            // string() reads the whole body and closes it, so the response is only logged and not
            // used further.
            Utils.Log(TAG, "Result=" + response.body().string());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return false;
    }
}
