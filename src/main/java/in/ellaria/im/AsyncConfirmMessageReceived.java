/*
 * Tells the server which private messages this device has received and returns the server's result
 * string. A constructor takes either one message, whose server id is stored, or a list of id
 * strings. doInBackground then posts the ids with the version, device tag and user id, and reads
 * data.result from the JSON reply. As an android.os.AsyncTask, the request runs on a worker
 * thread, and onPostExecute ignores the result.
 */
package in.ellaria.im;

import android.os.AsyncTask;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.EllariaApplication;
import in.ellaria.model.PrivateMessage;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncConfirmMessageReceived extends AsyncTask<String, Void, String> {

  private final String TAG = "confirmMessageReceived";
  private final String serverUrl = "https://app.chatservice.example/deploy/2.7/cmd/";
  private final String COMMENT_CMD = "confirmPrivateMessageReceived.php";

  private OkHttpClient client;
  private ArrayList<String> arrayList = new ArrayList<>();

  public AsyncConfirmMessageReceived(PrivateMessage messageRow) {
    arrayList.add(String.valueOf(messageRow.getServerMessageId()));
    client = Utils.getDefaultClient();
  }

  public AsyncConfirmMessageReceived(ArrayList<String> arrayList) {
    // The caller's list itself is kept, not copied, so entries the caller adds before the task
    // runs are included in the post.
    this.arrayList = arrayList;
    client = Utils.getDefaultClient();
  }

  @Override protected String doInBackground(String... params) {
    String result = null;
    try {
      URL url = new URL(serverUrl + COMMENT_CMD);

      FormEncodingBuilder builder = new FormEncodingBuilder();
      builder.add("version", EllariaApplication.getInstance().getVersion());
      builder.add("device", "and");
      builder.add("me", UserInstance.getInstance().getmUserId());

      // One id goes in the messageId field, while two or more are joined with "|" into messageIds;
      // for example, ["12","15","20"] becomes "12|15|20". An empty list adds neither field, so
      // only the three base fields are posted.
      if (arrayList.size() == 1) {
        builder.add("messageId", arrayList.get(0));
        Utils.Log(TAG, "origin data: " + arrayList.get(0));
      } else if (arrayList.size() > 0) {
        String messageIds = arrayList.get(0);
        for (int i = 1; i < arrayList.size(); i++) {
          messageIds += "|" + (arrayList.get(i));
        }
        builder.add("messageIds", messageIds);
        Utils.Log(TAG, "origin data: " + messageIds);
      }

      Request request = new Request
          .Builder()
          .url(url)
          .post(builder.build())
          .build();
      Response response = client.newCall(request).execute();
      if (!response.isSuccessful()) {
        response.body().close();
        throw new IOException("Unexpected code " + response);
      }
      String answer = response.body().string();
      Utils.Log(TAG, answer);

      // A reply without a data object or a data.result string throws JSONException. That is logged
      // here and leaves the result null, as do the HTTP and network failures caught below.
      try {
        JSONObject jobject = new JSONObject(answer);
        if (jobject != null) {
          JSONObject jData = jobject.getJSONObject("data");
          result = jData.getString("result");
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (ProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return result;
  }

  @Override protected void onPostExecute(String result) {
  }
}
