/*
 * Sends a form POST that forwards a public post by its generic message id, on a background thread.
 * The form carries the app version, the device marker, the current user's id and the message id.
 * The reply must be JSON with data.result equal to "ok"; only then is the message's current status
 * written to the database and true returned. A network error, an unsuccessful HTTP code, bad JSON
 * or a runtime exception all end in false.
 */
package in.ellaria.im;

import android.content.Context;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.EllariaApplication;
import in.ellaria.database.DB_UpdateMessagesStatus;
import in.ellaria.model.PrivateMessage;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards (shares) a public post to the user's followers, by its generic message id. The caller
 * has already marked the message as forwarded by me; once the server answers "ok" that status is
 * stored, so the post keeps its "forwarded" look after a reload.
 */
public class AsyncForwardMessage extends AsyncTask<String, Void, Boolean> {

  private final String TAG = "AsyncForwardMessage";

  private final String serverUrl = "https://app.chatservice.example/deploy/2.7/cmd/";
  /**
   * The request goes to the base URL with this command path added to it.
   */
  private final String CMD = "messaging/forwardMessage.php";

  private OkHttpClient client;
  private PrivateMessage privateMessage;
  private Context mContext;

  public AsyncForwardMessage(PrivateMessage privateMessage, Context mContext) {
    client = Utils.getDefaultClient();
    this.privateMessage = privateMessage;
    this.mContext = mContext;
  }

  @Override protected Boolean doInBackground(String... params) {
    try {
      URL url = new URL(serverUrl + CMD);

      FormEncodingBuilder builder = new FormEncodingBuilder();
      builder.add("version", EllariaApplication.getInstance().getVersion());
      builder.add("device", "and");
      builder.add("me", UserInstance.getInstance().getmUserId());
      builder.add("messageId", String.valueOf(privateMessage.getGenericMessageID()));

      Request request = new Request.Builder().url(url).post(builder.build()).build();
      Response response = client.newCall(request).execute();
      // The body is closed before throwing so the connection is released; the IOException is
      // caught below, and the task returns false.
      if (!response.isSuccessful()) {
        response.body().close();
        throw new IOException("Unexpected code " + response);
      }
      String answer = response.body().string();
      Utils.Log(TAG, answer);
      if (answer != null && parseAnswer(answer)) {
        // The status is written only after the server confirms, so a failed forward is not kept in
        // the database.
        DB_UpdateMessagesStatus.setStatus(mContext, privateMessage.getStatus(), privateMessage);
        return true;
      }
    } catch (IOException e) {
      e.printStackTrace();
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * @return true if the server answered {"data":{"result":"ok"}}
   */
  private boolean parseAnswer(String answer) {
    try {
      JSONObject data = new JSONObject(answer).getJSONObject("data");
      // A missing "data" object or "result" key throws JSONException, which is treated as not ok.
      return data.getString("result").equals("ok");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return false;
  }
}
