/*
 * Sends a block or unblock request for another user to the chat server's block command and returns
 * the raw response body. doInBackground builds a form post with the app version, a fixed device
 * tag, the current user's id and two caller arguments. It runs the post synchronously on the
 * default client and logs the reply. A network or HTTP failure leaves the result null, and
 * onPostExecute does nothing with it.
 */
package in.ellaria.im;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.EllariaApplication;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class AsyncBlockUser extends AsyncTask<String, Void, String> {

  private final String TAG = "BlockUser";        //TAG for Log
  private final String serverUrl = "https://app.chatservice.example/deploy/2.7/cmd/";
  private final String COMMENT_CMD = "block.php";

  private OkHttpClient client;

  public AsyncBlockUser() {
  }

  @Override protected String doInBackground(String... params) {
    InputStream inputStream = null;
    String result = null;
    try {
      URL url = new URL(serverUrl + COMMENT_CMD);

      client = Utils.getDefaultClient();

      FormEncodingBuilder builder = new FormEncodingBuilder();
      builder.add("version", EllariaApplication.getInstance().getVersion());
      builder.add("device", "and");
      builder.add("me", UserInstance.getInstance().getmUserId());
      // Callers must pass at least three arguments: index 1 is the blocked user's id and index 2
      // the action value, while index 0 is not read. A shorter array throws an index exception
      // that none of the catches below handle.
      builder.add("blockedUserId", params[1]);
      builder.add("action", params[2]);

      Request request = new Request
          .Builder()
          .url(url)
          .post(builder.build())
          .build();
      Response response = client.newCall(request).execute();
      // A non-2xx status closes the body and is turned into an IOException, which the catch below
      // logs so the method returns null.
      if (!response.isSuccessful()) {
        response.body().close();
        throw new IOException("Unexpected code " + response);
      }
      result = response.body().string();
      Utils.Log(TAG, "comment=" + result);
    } catch (MalformedURLException e) {
      e.printStackTrace();
      return null;
    } catch (ProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return result;
  }

  @Override protected void onPostExecute(String result) {
  }
}
