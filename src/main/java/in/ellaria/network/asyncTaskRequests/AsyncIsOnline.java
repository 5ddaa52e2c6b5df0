package in.ellaria.network.asyncTaskRequests;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.EllariaApplication;
import in.ellaria.network.RequestsConstants;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.IOException;
import java.net.URL;

/**
 * Tells the server whether the user is online and in which chat room.
 * Params: the chat room id ("0" for none) and "1" for online or "0" for offline.
 * The user id is read when the task is created, so a logout that clears it right after
 * setOffline() still reports the right user.
 */
public class AsyncIsOnline extends AsyncTask<String, Void, Boolean> {

    private final String TAG = "AsyncIsOnline";

    private OkHttpClient client;
    private String me;

    public AsyncIsOnline() {
        client = Utils.getDefaultClient();
        me = UserInstance.getInstance().getmUserId();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            URL url = new URL(RequestsConstants.SERVER_URL + RequestsConstants.SET_ONLINE);
            FormEncodingBuilder builder = new FormEncodingBuilder();

            builder.add("version", EllariaApplication.getInstance().getVersion());
            builder.add("device", "and");
            builder.add("me", me);
            builder.add("roomId", params[0]);
            builder.add("online", params[1]);

            Request request = new Request.Builder().url(url).post(builder.build()).build();

            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.body().close();
                throw new IOException("Unexpected code " + response);
            }

            Utils.Log(TAG, response.body().string());
            return true;
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
