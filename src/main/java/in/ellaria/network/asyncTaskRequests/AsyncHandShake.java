/*
 * Fetches the handshake configuration from the server, first replaying any cached copy, and
 * publishes it to the app. doInBackground parses the cached response into the shared HandShake
 * singleton, then posts version, device and user id to the handshake command; a fresh response
 * that parses successfully overwrites the cache and yields true. onPostExecute, on true, copies
 * storage keys and bucket names from HandShake into the "Prefs" shared preferences and then sends
 * a HAND_SHAKE_FINISHED broadcast. parseHandShake is the single place that maps JSON fields onto
 * HandShake setters and is used for both the cached and the fresh response.
 */
package in.ellaria.network.asyncTaskRequests;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.EllariaApplication;
import in.ellaria.model.HandShake;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.CacheXmlJsonManager;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncHandShake extends AsyncTask<String, Void, Boolean> {

    /**
     * Base address shared by each request class here; the command file name is appended to it to
     * form the full URL.
     */
    private final String serverUrl = "https://api.server.example/deploy/2.7/cmd/";
    /**
     * Command file name, also used as the log tag and passed to CacheXmlJsonManager alongside
     * "user" to identify the cache.
     */
    private final String CMD = "handshake2.php";

    private Context mContext;
    private OkHttpClient client;

    private CacheXmlJsonManager cacheManager;

    /**
     * Keeps the context for cache access and the final broadcast, and takes the shared default
     * HTTP client from Utils.
     */
    public AsyncHandShake(Context context) {
        this.mContext = context;
        client = Utils.getDefaultClient();
        HandShake.getInstance();

        Utils.Log(CMD, "Starting HandShake");
    }


    /**
     * Returns true only when the fresh server response is non-null and parseHandShake accepts it.
     * A failed cache parse does not stop the network request, and any IOException or
     * NullPointerException ends with false. If the network step fails, values already applied from
     * the cache remain in HandShake.
     */
    @Override
    protected Boolean doInBackground(String... params) {

        String resultString;

        try {
            // Created on every run; the cache is read below and written only after a fresh
            // response parses.
            cacheManager = new CacheXmlJsonManager("user", CMD, mContext);
            // Apply the last cached handshake before asking the server for a fresh one
            if (cacheManager.isCacheFileExists()) {
                resultString = cacheManager.loadCacheFileFromSdCard();
                // The return value is ignored, so a corrupt cache only logs a stack trace and the
                // request still proceeds.
                parseHandShake(resultString);
            }

            URL url = new URL(serverUrl + CMD);
            FormEncodingBuilder builder = new FormEncodingBuilder();

            builder.add("version", String.valueOf(EllariaApplication.getInstance().getVersion()));
            builder.add("device", "and");
            builder.add("deviceTypeId", "2");
            // The id "1" is left out of the form and any other id is sent as userId. If getmUserId
            // returns null, equals throws a NullPointerException that the catch turns into false.
            if (!UserInstance.getInstance().getmUserId().equals("1")) {
                builder.add("userId", UserInstance.getInstance().getmUserId());
            }

            Request request = new Request.Builder().url(url).post(builder.build()).build();

            // execute blocks until the response arrives. A non-2xx status closes the body before
            // throwing, which releases the connection, and the throw lands in the IOException
            // catch.
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.body().close();
                throw new IOException("Unexpected code " + response);
            }

            resultString = response.body().string();

            Utils.Log(CMD, "HandShake response received");

            // The raw string is cached only when it parsed with success true and a data object, so
            // a rejected response never replaces an earlier cached one.
            if (resultString != null) {
                boolean parseOk = parseHandShake(resultString);
                if (parseOk) {
                    cacheManager.saveCacheToSdCard(resultString);
                    return true;
                }
            }

        } catch (NullPointerException | IOException e) {
            e.printStackTrace();
        }


        return false;
    }


    /**
     * Does its work only for a true result. On false nothing is stored and nothing is broadcast.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            Utils.Log(CMD, "HandShake Done");

            // Values are copied from HandShake, so a key whose field neither the cache nor the
            // response set is written with whatever that getter returns.
            SharedPreferences settings = EllariaApplication.getInstance().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putString("SECRET_KEY", HandShake.getInstance().getS3SecretKey());
            editor.putString("ACCESS_KEY_ID", HandShake.getInstance().getS3AccessKey());
            editor.putString("PICTURE_BUCKET", HandShake.getInstance().getBucketName());
            editor.putString("BUCKET", HandShake.getInstance().getBucket());
            editor.putString("PRIVATE_BUCKET", HandShake.getInstance().getPrivateBucket());
            editor.putString("PRIVATE_BUCKET_NAME", HandShake.getInstance().getBucketName());
            editor.putString("PRIVATE_SECRET", HandShake.getInstance().getS3PMSecretKey());
            editor.putString("PRIVATE_ACCESS", HandShake.getInstance().getS3PMAccessKey());
            // apply commits to disk asynchronously, but the in-memory preferences already hold the
            // new values when the broadcast below is sent.
            editor.apply();


            Intent msgIntent = new Intent();
            msgIntent.setAction("in.ellaria.HAND_SHAKE_FINISHED");
            try {
                // The action-only intent is wrapped in a PendingIntent with request code 0 and
                // FLAG_UPDATE_CURRENT and sent at once; a CanceledException is only logged.
                PendingIntent.getBroadcast(mContext, 0, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT).send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when the JSON has success set to true and contains a data object. Each
     * known key inside data is applied when present, and absent keys leave the previous value.
     * Example: {"success":true,"data":{"country":"IN"}} updates only the country and returns true,
     * while {"success":false} or a missing data object returns false. A type mismatch, such as a
     * non-integer must_update_version, throws JSONException midway, so fields set before it stay
     * applied while the method returns false.
     */
    private boolean parseHandShake(String jsonString) {
        if (jsonString != null)
            try {
                JSONObject handShakeObj = new JSONObject(jsonString);
                if (handShakeObj.has("success") && handShakeObj.getBoolean("success")) {
                    if (handShakeObj.has("data")) {
                        handShakeObj = handShakeObj.getJSONObject("data");

                        if (handShakeObj.has("must_update_version")) {
                            HandShake.getInstance().setMustUpdate(handShakeObj.getInt("must_update_version"));
                        }

                        if (handShakeObj.has("should_update_version")) {
                            HandShake.getInstance().setShouldUpdate(handShakeObj.getInt("should_update_version"));
                        }

                        // The country is kept both in HandShake and in persistent settings under
                        // country_iso.
                        if (handShakeObj.has("country")) {
                            HandShake.getInstance().setCountryIso(handShakeObj.getString("country"));
                            Utils.saveStringToSettings(EllariaApplication.getAppContext(), "country_iso", handShakeObj.getString("country"));
                        }

                        // Each sub-object is optional, and within it every field is set only when
                        // its key is present.
                        if (handShakeObj.has("s3")) {
                            JSONObject subObject = handShakeObj.getJSONObject("s3");
                            if (subObject.has("key")) {
                                HandShake.getInstance().setS3AccessKey(subObject.getString("key"));
                            }

                            if (subObject.has("secret")) {
                                HandShake.getInstance().setS3SecretKey(subObject.getString("secret"));
                            }

                            if (subObject.has("bucketName")) {
                                HandShake.getInstance().setBucketName(subObject.getString("bucketName"));
                            }
                        }

                        if (handShakeObj.has("configuration")) {
                            JSONObject subObject = handShakeObj.getJSONObject("configuration");
                            if (subObject.has("enable_anon_sms")) {
                                HandShake.getInstance().setShowAnonymousSMS(subObject.getBoolean("enable_anon_sms"));
                            }

                            if (subObject.has("anonymous_photo")) {
                                HandShake.getInstance().setAnonymousPhotoUrl(subObject.getString("anonymous_photo"));
                            }
                        }

                        if (handShakeObj.has("pm")) {
                            JSONObject subObject = handShakeObj.getJSONObject("pm");
                            if (subObject.has("pm_key")) {
                                HandShake.getInstance().setS3PMAccessKey(subObject.getString("pm_key"));
                            }

                            if (subObject.has("pm_secret")) {
                                HandShake.getInstance().setS3PMSecretKey(subObject.getString("pm_secret"));
                            }

                            if (subObject.has("private_bucket_upload_name")) {
                                HandShake.getInstance().setPrivateBucketName(subObject.getString("private_bucket_upload_name"));
                            }

                            if (subObject.has("private_bucket_download")) {
                                HandShake.getInstance().setPrivateBucket(subObject.getString("private_bucket_download"));
                            }
                        }

                        if (handShakeObj.has("links")) {
                            JSONObject subObject = handShakeObj.getJSONObject("links");
                            if (subObject.has("bucket")) {
                                HandShake.getInstance().setBucket(subObject.getString("bucket"));
                            }

                            if (subObject.has("deploy")) {
                                HandShake.getInstance().setDeploy(subObject.getString("deploy"));
                            }

                            if (subObject.has("flash")) {
                                HandShake.getInstance().setFlash(subObject.getString("flash"));
                            }

                            if (subObject.has("webPhoto")) {
                                HandShake.getInstance().setWebPhoto(subObject.getString("webPhoto"));
                            }
                        }

                        if (handShakeObj.has("ask")) {
                            JSONObject subObject = handShakeObj.getJSONObject("ask");
                            if (subObject.has("show_ask_button")) {
                                HandShake.getInstance().setShowAskButton(subObject.getBoolean("show_ask_button"));
                            }
                        }

                        // Reached even for an empty data object: {"success":true,"data":{}}
                        // returns true without changing anything.
                        return true;
                    }
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }

        return false;
    }
}
