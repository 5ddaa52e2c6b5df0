/*
 * Loads sticker response data in the background, stores it in the StickersResponse singleton, and
 * reports success through the Result callback on the main thread. doInBackground uses the cached
 * copy keyed by the user id when it is fresh or forceCache is set. It falls back to a form POST to
 * the server when the cache is missing, stale or fails to parse. A server reply is cached and
 * timestamped only after parseData accepts it, and the static isRuning flag brackets the work from
 * doInBackground to onPostExecute.
 */
package in.ellaria.stickers;

import android.content.Context;
import android.os.AsyncTask;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.EllariaApplication;
import in.ellaria.utils.CacheXmlJsonManager;
import in.ellaria.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncStickerResponsds extends AsyncTask<String, Void, Boolean> {
    /**
     * Static, so one flag is shared by every instance: it is true from the start of doInBackground
     * until onPostExecute.
     */
    public static boolean isRuning = false;

    private final String serverUrl = "https://api.appserver.example/deploy/2.7/cmd/";
    private final String STICKERS_CMD = "getStickerResponsds.php";
    private Context mContext;
    private CacheXmlJsonManager cacheManager;
    public Result result;
    /**
     * When true, the cache file is used even if it is older than the refresh window, provided the
     * file exists.
     */
    public boolean forceCache;

    private OkHttpClient client;


    public interface Result {
        void done(boolean isDone);
    }

    public AsyncStickerResponsds(Context context, Result result) {
        mContext = context;
        this.result = result;
        forceCache = false;
        client = Utils.getDefaultClient();
    }

    /**
     * Data counts as stale after more than 7200 seconds. With no stored time, the default 0 makes
     * the age huge, so the first run refreshes. Example: a save made 3 hours ago gives 10800 >
     * 7200, so a refresh is due.
     */
    private boolean shouldRefresh() {
        long lastUpdate = Utils.readLongFromSettings(mContext,
                "stickers_responsds_last_update", 0L);

        return TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - lastUpdate) > 7200L;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        isRuning = true;

        Boolean isDataGot = false;

        // Without a user id nothing is loaded and false is returned.
        if (params[0] != null) {
            try {
                cacheManager = new CacheXmlJsonManager(params[0], "sticker_responsds", mContext);
                // Reads the cache when it exists and is either fresh or forced. Reading it does
                // not update the stored time.
                if (!(shouldRefresh() && !forceCache) &&
                        cacheManager.isCacheFileExists()) {

                    String result = cacheManager.loadCacheFileFromSdCard();

                    if (parseData(result)) {
                        //all is good
                        isDataGot = true;
                    } else {
                        isDataGot = getDataFromServer(params[0]);
                    }
                } else {
                    isDataGot = getDataFromServer(params[0]);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }


        return isDataGot;
    }

    public long GetUnixTime() {
        return System.currentTimeMillis() / 1000L;

    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread. The callback gets false for a missing id, a network failure or
        // data that does not parse.
        isRuning = false;
        this.result.done(result);
    }

    private boolean getDataFromServer(String userId) {
        boolean isSuccess = false;

        try {
            URL url = new URL(serverUrl + STICKERS_CMD);

            FormEncodingBuilder builder = new FormEncodingBuilder();
            builder.add("version", EllariaApplication.getInstance().getVersion());
            builder.add("device", "and");

            if (userId != null) {
                builder.add("userId", userId);
            }

            Request request = new Request.Builder()
                    .url(url)
                    .post(builder.build())
                    .build();

            Response response = client.newCall(request).execute();

                // A non-2xx reply closes the body and throws, and the IOException catch below
                // turns that into false.
                if(!response.isSuccessful()){
                    response.body().close();
                    throw new IOException("Unexpected code " + response);
                }

                String result = response.body().string();

                // Only data that parses is cached and timestamped. A bad reply leaves the old
                // cache in place and keeps the refresh due.
                if (parseData(result)) {
                    cacheManager.saveCacheToSdCard(result);
                    //save refresh time
                    Utils.saveLongToSettings(mContext, "stickers_responsds_last_update", new Date().getTime());
                    isSuccess = true;
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }


        return isSuccess;
    }

    /**
     * Accepts only a body shaped like {"success": true, "data": {"responds": {...}}} and stores
     * responds as a JSON string. A missing key gives false, and a wrong type throws JSONException,
     * which also gives false.
     */
    private boolean parseData(String resultString) {

        boolean isSuccess = false;

        try {
            JSONObject resultObj = new JSONObject(resultString);

            if (resultObj.has("success") &&
                    resultObj.getBoolean("success")) {
                if (resultObj.has("data")) {


                    resultObj = resultObj.getJSONObject("data");

                    if (resultObj.has("responds")) {
                        resultObj = resultObj.getJSONObject("responds");

                        StickersResponse.getInstance().setData(resultObj.toString());


                        isSuccess = true;
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return isSuccess;
    }
}
