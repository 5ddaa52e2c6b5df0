/*
 * Asks the server whether a given user is blocked for the current user and reports the answer
 * through an AsyncResponse callback. doInBackground posts the version, device tag, user id and
 * target id, and returns the raw reply, or null on failure. onPostExecute parses that reply and
 * calls the delegate.
 */
package in.ellaria.im;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.EllariaApplication;
import in.ellaria.utils.AsyncResponse;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncIsBlocked extends AsyncTask<String, Void, String> {

  private final String TAG = "IsBlocked";        //TAG for Log
  private final String serverUrl = "https://app.chatservice.example/deploy/2.7/cmd/";
  private final String COMMENT_CMD = "isBlocked.php";

  private AsyncResponse delegate = null;//Call back interface
  private OkHttpClient client;

  public AsyncIsBlocked(AsyncResponse asyncResponse) {
    this.delegate = asyncResponse;
    client = Utils.getDefaultClient();
  }

  @Override protected String doInBackground(String... params) {
    InputStream inputStream = null;
    String result = null;
    try {
      URL url = new URL(serverUrl + COMMENT_CMD);

      FormEncodingBuilder builder = new FormEncodingBuilder();
      builder.add("version", EllariaApplication.getInstance().getVersion());
      builder.add("device", "and");
      builder.add("me", UserInstance.getInstance().getmUserId());
      // Only index 1 of the arguments is read, as the target user's id, so callers pass at least
      // two values; index 0 is ignored.
      builder.add("blockedUserId", params[1]);

      Request request = new Request
          .Builder()
          .url(url)
          .post(builder.build())
          .build();
      Response response = client.newCall(request).execute();
      // A non-2xx status closes the body and throws, and the catch below turns that into a null
      // result.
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
    // The delegate is called only when data.result is "ok". Then blocked equal to "yes" gives true
    // and any other value gives false; for example, {"data":{"result":"ok","blocked":"no"}} gives
    // processFinish(false). A null reply, another result value or malformed JSON makes no call at
    // all.
    if (result != null) {
      try {
        JSONObject jobject = new JSONObject(result);
        JSONObject data = jobject.getJSONObject("data");
        String r = data.getString("result");
        if (r.equals("ok")) {
          if (delegate != null) {
            if (data.getString("blocked").equals("yes")) {
              delegate.processFinish(true);
            } else {
              delegate.processFinish(false);
            }
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
}
