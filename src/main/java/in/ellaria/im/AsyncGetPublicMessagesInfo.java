/*
 * Refreshes like counts for a batch of messages from the server and notifies the app when a stored
 * count changed. doInBackground posts the messages' generic ids as a JSON array. parseJson then
 * writes each returned count to the local database, stamping every row with one shared time. When
 * that reports a change, onPostExecute records the fetch time in settings and fires a
 * NEW_MESSAGES_ARRIVED broadcast carrying a refresh flag.
 */
package in.ellaria.im;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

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
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncGetPublicMessagesInfo extends AsyncTask<String, Void, Boolean> {

  public static final String CMD = "getPublicMessagesInfo.php";
  private final String serverUrl = "https://app.chatservice.example/deploy/2.7/cmd/";

  private OkHttpClient client = Utils.getDefaultClient();
  private ArrayList<PrivateMessage> privateMessages;
  private Context mContext;

  public AsyncGetPublicMessagesInfo(ArrayList<PrivateMessage> privateMessages, Context mContext) {
    this.privateMessages = privateMessages;
    this.mContext = mContext;
  }

  @Override protected Boolean doInBackground(String... params) {
    try {
      URL url = new URL(serverUrl + CMD);
      FormEncodingBuilder builder = new FormEncodingBuilder();
      builder.add("version", EllariaApplication.getInstance().getVersion());
      builder.add("device", "and");
      builder.add("me", UserInstance.getInstance().getmUserId());
      // Each message contributes one element, so two messages give a two-element array sent as a
      // single string field.
      JSONArray postsIds = new JSONArray();
      for (PrivateMessage privateMessage : privateMessages) {
        postsIds.put(privateMessage.getGenericMessageID());
      }
      builder.add("postsIds", postsIds.toString());
      Request request = new Request.Builder().url(url).post(builder.build()).build();

      Response response = client.newCall(request).execute();
      if (!response.isSuccessful()) {
        response.body().close();
        throw new IOException("Unexpected code " + response);
      }

      String str = response.body().string();
      if (str != null) {
        Utils.Log(CMD, str);
        return parseJson(str);
      }
    } catch (RuntimeException | IOException e) {
      e.printStackTrace();
    }

    return false;
  }

  @Override protected void onPostExecute(Boolean aBoolean) {
    super.onPostExecute(aBoolean);
    try {
      // doInBackground returns only true or false, and false, including every failure, skips both
      // the timestamp and the broadcast.
      if (aBoolean) {
        // The settings key is the command name itself, and the value is the current time in
        // milliseconds.
        Utils.saveLongToSettings(mContext, CMD, new Date().getTime());

        Intent msgIntent = new Intent();
        msgIntent.setAction("in.ellaria.NEW_MESSAGES_ARRIVED");
        msgIntent.putExtra("refresh", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending broadcast and replaces
        // its extras, and send fires it at once.
        PendingIntent pendingIntent =
            PendingIntent.getBroadcast(mContext, 0, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntent.send();
      }
    } catch (PendingIntent.CanceledException e) {
      e.printStackTrace();
    }
  }

  private boolean parseJson(String responseData) {
    try {
      JSONObject jobject = new JSONObject(responseData);
      // Every level must match for a true result: success is true, data.result is exactly "ok",
      // and messages is a non-null array. Any other shape falls through to false.
      if (jobject != null && jobject.has("success") && jobject.getBoolean("success")) {
        JSONObject jData = jobject.getJSONObject("data");
        if (jData.has("result") && !jData.isNull("result")) {
          if (jData.getString("result").equals("ok")) {
            if (jData.has("messages") && !jData.isNull("messages")) {
              JSONArray jsonArray = jData.getJSONArray("messages");

              long currentTime = new Date().getTime();
              boolean messageSaved = false;
              // Each entry needs a numeric id and count_likes. One bad entry throws JSONException
              // and the whole parse returns false, even if earlier rows were already written.
              for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jMessage = jsonArray.getJSONObject(i);
                long id = jMessage.getLong("id");
                int count_likes = jMessage.getInt("count_likes");
                boolean result = DB_UpdateMessagesStatus.setLikesByGenericMessageID(mContext, count_likes, id, currentTime);
                if (result) {
                  messageSaved = true;
                }
              }
              // Returns true if at least one database update returned true, so an empty array, or
              // a batch where every update returned false, sends no broadcast.
              return messageSaved;
            }
          }
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (NullPointerException e) {
      e.printStackTrace();
    }

    return false;
  }
}
