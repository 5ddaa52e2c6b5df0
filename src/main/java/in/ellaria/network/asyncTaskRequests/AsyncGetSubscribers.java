/*
 * Fetches the followers list with a form POST that carries the app version, a device tag and an
 * optional user id. The subscribers array of the JSON reply becomes a list of UserProfile objects,
 * which is handed to an explore adapter or a followers fragment on the main thread. doInBackground
 * sends the request and calls parseProfileJson, and any failure along the way becomes a null list,
 * which onPostExecute treats as an error.
 */
package in.ellaria.network.asyncTaskRequests;

import android.app.Activity;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.EllariaApplication;
import in.ellaria.activitys.profile.fragments.FollowersProfileFragment;
import in.ellaria.adapters.ExploreUsersRVAdapter;
import in.ellaria.model.UserProfile;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncGetSubscribers extends AsyncTask<String, Void, List<UserProfile>> {

    private final String serverUrl = "https://app.example/deploy/2.7/cmd/";
    private final String CMD = "getFollowersList.php";

    private OkHttpClient client;

    private Activity activity;
    private ExploreUsersRVAdapter mExploreAdapter;

    /**
     * A value of -1 leaves userId out of the request.
     */
    private long myUserID;

    private FollowersProfileFragment followersProfileFragment;

    /**
     * Adapter constructor. It sets 40-second connect, read and write timeouts on the client it
     * obtains.
     */
    public AsyncGetSubscribers(Activity activity, ExploreUsersRVAdapter adapter, long myUserID) {
        client = Utils.getDefaultClient();
        client.setConnectTimeout(40, TimeUnit.SECONDS);
        client.setReadTimeout(40, TimeUnit.SECONDS);
        client.setWriteTimeout(40, TimeUnit.SECONDS);
        this.activity = activity;
        mExploreAdapter = adapter;
        this.myUserID = myUserID;
    }

    /**
     * Fragment constructor. It uses the long client as supplied, and only the fragment receives
     * results.
     */
    public AsyncGetSubscribers(FollowersProfileFragment fragment, long myUserID) {
        client = Utils.getLongClient();
        followersProfileFragment = fragment;
        this.myUserID = myUserID;
    }

    /**
     * The string arguments are not read; the request depends only on the user id given to the
     * constructor.
     */
    @Override
    protected List<UserProfile> doInBackground(String... strings) {
        Utils.Log("tests", "start followers");
        try {
            URL url = new URL(serverUrl + CMD);

            FormEncodingBuilder formBody = new FormEncodingBuilder();

            formBody.add("version", EllariaApplication.getInstance().getVersion());
            formBody.add("device", "and");
            if (myUserID != -1) {
                formBody.add("userId", String.valueOf(myUserID));
            }

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody.build())
                    .build();

            Response response = client.newCall(request).execute();
            // A non-2xx status closes the body and throws, which ends in a null result.
            if (!response.isSuccessful()) {
                response.body().close();
                throw new IOException("Unexpected code " + response);
            }

            String jsonResult = response.body().string();
            Utils.Log("tests", jsonResult);
            return parseProfileJson(jsonResult);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(List<UserProfile> result) {
        // A non-null list, even an empty one, replaces the adapter data and goes to the fragment.
        // On null only the adapter hides its progress bar, and the fragment is not told.
        if (result != null) {
            if (mExploreAdapter != null) {
                mExploreAdapter.updateDataSource(result);
            }
            if (followersProfileFragment != null) {
                followersProfileFragment.newFollowers(result);
            }
        } else {
            if (mExploreAdapter != null) {
                mExploreAdapter.hideProgressBar();
            }
        }
    }

    /**
     * Returns null unless success is true, data.result equals ok and data has a subscribers key. A
     * JSONException also returns null.
     */
    private List<UserProfile> parseProfileJson(String json) {
        try {
            List<UserProfile> searchResult = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(json);
            if (!jsonObject.has("success") || !jsonObject.getBoolean("success") || !jsonObject.has("data"))
                return null;

            jsonObject = jsonObject.getJSONObject("data");
            if (!jsonObject.has("result") || !jsonObject.getString("result").equals("ok") || !jsonObject.has("subscribers"))
                return null;

            JSONArray tracksArray = jsonObject.getJSONArray("subscribers");

            for (int i = 0; i < tracksArray.length(); i++) {
                JSONObject object = tracksArray.getJSONObject(i);

                // Keys missing from an entry keep these defaults, with chat room type 1. Entries
                // are added in array order, so the list keeps the server's order.
                long userId = 0;
                boolean oneToMany = false;
                String userName = "";
                String line = "";
                String photoLink = "";
                String name = "";
                String followersCount = "";
                int chatRoomType = 1;

                if (object.has("user_id")) userId = Long.parseLong(object.getString("user_id"));
                if (object.has("user_name")) userName = object.getString("user_name");
                if (object.has("line")) line = object.getString("line");
                if (object.has("profilePictureLink")) {
                    photoLink = object.getString("profilePictureLink");
                }
                if (object.has("one_to_many")) oneToMany = object.getBoolean("one_to_many");

                if (object.has("followers_count"))
                    followersCount = object.getString("followers_count");
                if (object.has("chat_room_type")) chatRoomType = object.getInt("chat_room_type");

                UserProfile userProfile = new UserProfile(userId, oneToMany, userName, line, photoLink, name, followersCount, chatRoomType);

                searchResult.add(userProfile);
            }
            return searchResult;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
