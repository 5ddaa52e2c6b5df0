/*
 * Requests an intro message for the current user at a given step and returns the server's raw
 * reply. doInBackground posts the version, device tag, step and user id. When a reply body is
 * read, it sets the GotIntroMsg flag in settings, while failures return null without touching that
 * flag.
 */
package in.ellaria.im;

import android.content.Context;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.EllariaApplication;
import in.ellaria.database.DatabaseCallbacks;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class AsyncReceiveIntroMessage extends AsyncTask<Integer, Void, String> {

  private final String TAG = "receiveIntroMessage";
  private final String serverUrl = "https://app.chatservice.example/deploy/2.7/cmd/";
  private final String CMD = "receiveIntroMessage.php";

  private OkHttpClient client;
  private DatabaseCallbacks dataBaseCallbacks = null;//Call back interface
  private Context mContext;

  public AsyncReceiveIntroMessage(DatabaseCallbacks response, Context context) {
    client = Utils.getDefaultClient();
    this.dataBaseCallbacks = response;
    mContext = context;
  }

  @Override protected String doInBackground(Integer... params) {
    String result = null;
    try {

      // no intro message is requested for user id "1"
      if (UserInstance.getInstance().getmUserId().equals("1")) return null;

      URL url = new URL(serverUrl + CMD);
      FormEncodingBuilder builder = new FormEncodingBuilder();
      builder.add("version", EllariaApplication.getInstance().getVersion());
      builder.add("device", "and");
      // The first Integer argument is the step. String.valueOf turns a null step into the text
      // "null", and a call with no arguments throws an index exception that the catches below do
      // not handle.
      builder.add("step", String.valueOf(params[0]));
      builder.add("userId", UserInstance.getInstance().getmUserId());

      Request request = new Request
          .Builder()
          .url(url)
          .post(builder.build())
          .build();
      Response response = client.newCall(request).execute();
      // A non-2xx status closes the body and throws, and the catch logs it so the method returns
      // null without setting the flag.
      if (!response.isSuccessful()) {
        response.body().close();
        throw new IOException("Unexpected code " + response);
      }
      result = response.body().string();

      // The flag is set as soon as a 2xx reply's body is read, before its content is looked at.
      if (result != null) Utils.saveBooleanToSettings(mContext, "GotIntroMsg", true);

      return result;
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (ProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override protected void onPostExecute(String result) {
    super.onPostExecute(result);
  }
}
