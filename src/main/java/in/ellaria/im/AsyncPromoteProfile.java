/*
 * Asks the server to promote a profile, optionally with a text, and logs the reply. doInBackground
 * posts the version, device tag and user id plus up to two caller arguments. The response is only
 * logged, and the method returns false on every path, so the Boolean result carries no success
 * signal.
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
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class AsyncPromoteProfile extends AsyncTask<String, Void, Boolean> {

  private final String serverUrl = "https://app.chatservice.example/deploy/2.7/cmd/";
  private final String CMD = "promoteProfile.php";

  private OkHttpClient client;

  public AsyncPromoteProfile() {
    client = Utils.getDefaultClient();
  }

  @Override protected Boolean doInBackground(String... params) {
    try {
      URL url = new URL(serverUrl + CMD);

      FormEncodingBuilder builder = new FormEncodingBuilder();
      builder.add("version", EllariaApplication.getInstance().getVersion());
      builder.add("device", "and");
      builder.add("me", UserInstance.getInstance().getmUserId());
      // Index 0 is the target user id and index 1 the text, and each is added only if the array is
      // long enough. A call with no arguments still posts the three base fields.
      if (params != null && params.length > 0) {
        builder.add("targetUserId", params[0]);
        Utils.Log("promote", params[0]);
      }
      if (params != null && params.length > 1) builder.add("text", params[1]);

      Request request = new Request
          .Builder()
          .url(url)
          .post(builder.build())
          .build();
      Response response = client.newCall(request).execute();
      // A non-2xx status closes the body and throws, and the IOException catch logs it; either way
      // false is returned.
      if (!response.isSuccessful()) {
        response.body().close();
        throw new IOException("Unexpected code " + response);
      }
      String result = response.body().string();

      Utils.Log(CMD, result);
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (ProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }

  @Override protected void onPostExecute(Boolean aBoolean) {
    super.onPostExecute(aBoolean);
  }
}
