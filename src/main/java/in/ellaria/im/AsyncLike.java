package in.ellaria.im;

import android.content.Context;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.EllariaApplication;
import in.ellaria.activitys.BaseActivity;
import in.ellaria.activitys.privateMessage.PrivateMessageActivity;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.database.DB_UpdateMessagesStatus;
import in.ellaria.database.Status;
import in.ellaria.model.PrivateMessage;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;
import in.ellaria.utils.ViewUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Like Server communication Class
 * As parameters please provide the messageId and like or dislike
 * e.g. ("likedMessageId", "like/dislike (true/false)")
 */
public class AsyncLike extends AsyncTask<String, Void, Boolean> {

  private final String serverUrl = "https://app.chatservice.example/deploy/2.7/cmd/";
  private final String CMD = "likes/like.php";
  /**
   * "-1" marks an unknown room, and showShareSnack shows nothing while it holds this value.
   */
  private String roomId = "-1";
  private OkHttpClient client;

  private PrivateMessage privateMessage;
  private BaseActivity mActivity;
  private Context mContext;
  /**
   * Defaults to false, so only the four-argument constructor can enable the share snackbar.
   */
  private boolean showSnack;

  /**
   * With only a Context, mActivity stays null, so this task never shows the share snackbar.
   */
  public AsyncLike(PrivateMessage privateMessage, Context mContext) {
    client = Utils.getDefaultClient();
    this.privateMessage = privateMessage;
    this.mContext = mContext;
  }

  public AsyncLike(PrivateMessage privateMessage, BaseActivity mContext) {
    client = Utils.getDefaultClient();
    this.privateMessage = privateMessage;
    this.mContext = mContext;
    this.mActivity = mContext;
  }

  public AsyncLike(PrivateMessage privateMessage, BaseActivity mContext, String roomId, boolean showSnack) {
    client = Utils.getDefaultClient();
    this.privateMessage = privateMessage;
    this.mContext = mContext;
    this.mActivity = mContext;
    this.roomId = roomId;
    this.showSnack = showSnack;
  }

  @Override protected Boolean doInBackground(String... params) {
    try {
      URL url = new URL(serverUrl + CMD);

      FormEncodingBuilder builder = new FormEncodingBuilder();
      builder.add("version", EllariaApplication.getInstance().getVersion());
      builder.add("device", "and");
      builder.add("me", UserInstance.getInstance().getmUserId());

      // Both fields are optional in the form: a missing or null argument simply leaves that field
      // out.
      if (params.length > 0 && params[0] != null) builder.add("messageId", params[0]);
      if (params.length > 1 && params[1] != null) builder.add("like", params[1]);

      Utils.Log("test", "Like: GenericMessageID=" + privateMessage.getGenericMessageID());

      Request request = new Request.Builder().url(url).post(builder.build()).build();
      Response response = client.newCall(request).execute();
      if (!response.isSuccessful()) {
        response.body().close();
        throw new IOException("Unexpected code " + response);
      }
      String answer = response.body().string();
      Utils.Log("test", answer);
      if (answer != null) {
        if (parseAnswer(answer)) {
          int status = privateMessage.getStatus();
          // A missing or null params[1] throws here, after the server has accepted the call, and
          // the RuntimeException catch below turns that into a false result.
          if (params[1].equals("true")) {
            // Any value other than the exact string "true" counts as unlike. OR sets the LIKED bit
            // and AND with its complement clears it, leaving every other status bit unchanged.
            status |= Status.LIKED.flag;
          } else {
            status &= ~Status.LIKED.flag;
          }
          // The database is written only after the server answered "ok", so a failed call leaves
          // the stored like state as it was.
          DB_UpdateMessagesStatus.setLikesByLocalDataBaseID(mContext, status, privateMessage);
          return true;
        }
      }
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (ProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
    return false;
  }

  @Override protected void onPostExecute(Boolean aBoolean) {
    super.onPostExecute(aBoolean);

    if (aBoolean) Utils.Log("test", "Liked successful");
  }

  /**
   * Checks whether the server answered with result "ok" and, if so, offers the share snackbar.
   *
   * @param answer, JSONString
   * @return true if the result is "ok"
   */
  private boolean parseAnswer(String answer) {

    try {
      JSONObject jobject = new JSONObject(answer);
      JSONObject data = jobject.getJSONObject("data");
      // getJSONObject and getString throw when data or result is absent, and that JSONException is
      // logged here before false is returned.
      if (data.getString("result").equals("ok")) {
        showShareSnack(data);
        return true;
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Shows the share prompt only when several conditions all hold: the constructor enabled it, the
   * server set suggest_share to true, an activity and room id are known, and the activity is a
   * PrivateMessageActivity or EllariaActivity. Otherwise nothing happens.
   */
  private void showShareSnack(JSONObject data) {
    if (showSnack) {
      try {
        if (data.has("suggest_share") && data.getBoolean("suggest_share")) {
          if (mActivity != null && !roomId.equals("-1")) {
            String msg = privateMessage.getContent();
            String name = privateMessage.getName();
            String id = roomId;
            if (mActivity instanceof PrivateMessageActivity) {
              // Both branches pass the message text, sender name and room id; only where the
              // coordinator layout comes from differs between the two activity types.
              ViewUtils.showSnackbar(((PrivateMessageActivity) mActivity).getCoordinatorLayout(), mActivity, msg, name, id);
            } else if (mActivity instanceof EllariaActivity) {
              ViewUtils.showSnackbar(((EllariaActivity) mActivity).getCoordinatorLayout(), mActivity, msg, name, id);
            }
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
}
