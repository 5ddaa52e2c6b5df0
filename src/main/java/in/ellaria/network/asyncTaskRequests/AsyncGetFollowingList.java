/*
 * Downloads the list of users the signed-in user follows and can store them as rows in the THREADS
 * or THREADS2 table. doInBackground POSTs the user id to getFollowingList.php, and
 * parseProfileJson fills followingArrayList from the reply. Only if parsing succeeds and
 * addUsersToDB was requested does it open the database and choose addV1 or addV2 by schema
 * version. onPostExecute then broadcasts in.ellaria.MESSAGE_ADDED_TO_DB after a stored result.
 * Whatever the result, it starts AsyncNotifyReferrer when the referrer setting is true.
 */
package in.ellaria.network.asyncTaskRequests;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.EllariaApplication;
import in.ellaria.database.DatabaseManager;
import in.ellaria.model.User;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncGetFollowingList extends AsyncTask<String, Void, Boolean> {

    private final String serverUrl = "https://server.example/deploy/2.7/cmd/";
    private OkHttpClient client;
    private final String CMD = "getFollowingList.php";
    /**
     * Set by addUsersToDB just before addV1 or addV2 runs; both of those read mDB.
     */
    private DatabaseManager mOH;
    private android.database.sqlite.SQLiteDatabase mDB;
    private Context mContext;
    /**
     * Filled by parseProfileJson and read by addV1 and addV2, so parsing must come first. Entries
     * added before a parse failure stay in the list.
     */
    private ArrayList<User> followingArrayList;
    private boolean addUsersToDB;

    public AsyncGetFollowingList(Context mContext, boolean addUsersToDB) {
        client = Utils.getDefaultClient();
        this.mContext = mContext;
        followingArrayList = new ArrayList<>();
        this.addUsersToDB = addUsersToDB;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            // For user id "1" no request is made and false is returned, but onPostExecute still
            // runs the referrer check.
            if (UserInstance.getInstance().getmUserId().equals("1"))
                return false;

            URL urlAddress = new URL(serverUrl + CMD);
            FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();

            formEncodingBuilder.add("version", EllariaApplication.getInstance().getVersion());
            formEncodingBuilder.add("device", "and");

            formEncodingBuilder.add("userId", UserInstance.getInstance().getmUserId());

            Request request = new Request.Builder().url(urlAddress).
                    post(formEncodingBuilder.build()).build();

            Response response = client.newCall(request).execute();
            // A non-2xx status closes the body and throws. The IOException handler logs it and the
            // method returns false.
            if (!response.isSuccessful()) {
                response.body().close();
                throw new IOException("Unexpected code " + response);
            }

            String responce = response.body().string();
            // The database writes happen here on the background thread, before onPostExecute. The
            // broadcast there therefore goes out only after the rows are written.
            if (parseProfileJson(responce)) {
                if (addUsersToDB)
                    addUsersToDB();
                return true;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (result && addUsersToDB) {
            Intent msgIntent = new Intent();
            msgIntent.setAction("in.ellaria.MESSAGE_ADDED_TO_DB");
            try {
                // Wraps the intent in a PendingIntent with request code 0 and sends it, which
                // delivers the broadcast through the given context.
                PendingIntent.getBroadcast(mContext, 0, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT).send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }

        // This does not depend on result, so a failed or skipped fetch still triggers the referrer
        // notification.
        if (Utils.readBooleanFromSettings(mContext, "referrer", false)) {
            new AsyncNotifyReferrer(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    private boolean parseProfileJson(String dataJson) {
        try {
            JSONObject mainRes = new JSONObject(dataJson);

            // The reply must carry success set to true. A missing or false flag rejects the whole
            // list before any entry is read.
            if (!mainRes.has("success") || !mainRes.getBoolean("success")) {
                return false;
            }

            // Returns true only when data.following exists, even if the array is empty. A missing
            // data or following key falls through to false.
            if (mainRes.has("data")) {

                JSONObject dataJsonObject = mainRes.getJSONObject("data");
                if (dataJsonObject.has("following")) {
                    JSONArray listJsonArray = dataJsonObject.getJSONArray("following");

                    for (int i = 0; i < listJsonArray.length(); i++) {

                        String name = "";

                        JSONObject jsonObject = listJsonArray.getJSONObject(i);
                        long id = 0;

                        String userName = "";

                        // user_id arrives as a string and is parsed to long. A missing key leaves
                        // id at 0. A non-numeric value throws NumberFormatException, which the
                        // RuntimeException handler below catches quietly, so the method returns
                        // false.
                        if (jsonObject.has("user_id"))
                            id = Long.parseLong(jsonObject.getString("user_id"));

                        if (jsonObject.has("username"))
                            userName = jsonObject.getString("username");

                        if (jsonObject.has("name"))
                            name = jsonObject.getString("name");

                        // A non-empty name overrides the username. For example,
                        // {"user_id":"42","username":"bob","name":"Bob B"} becomes User("Bob B",
                        // 42), while a name of "" keeps "bob".
                        if (!(name == null || name.equals("")))
                            userName = name;

                        User user = new User(userName, id);
                        followingArrayList.add(user);

                    }
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {

        }

        return false;
    }

    private void addUsersToDB() {
        // Open SQLite Database
        mOH = DatabaseManager.getInstance(mContext);
        mDB = mOH.getWritableDatabase();

        Utils.Log("test", "add");

        // Database versions 1 and 2 use the THREADS layout in addV1. Any other version is written
        // with the THREADS2 layout in addV2.
        switch (mDB.getVersion()) {
            case 1:
            case 2:
                addV1();
                break;
            default:
                addV2();
        }
    }

    private void addV1() {
        try {
            for (User user : followingArrayList) {

                int numColumn;
                Long id;
                Cursor cur = mDB.rawQuery(
                        "SELECT * FROM THREADS WHERE SOURCE_ID=?",
                        new String[]{String.valueOf(user.getUserID())});

                // numColumn stays -1 when the cursor is null. That skips the row scan, so a new
                // row is inserted.
                numColumn = -1;
                id = null;
                if (cur != null)
                    numColumn = cur.getCount();

                if (numColumn > 0) {

                    cur.moveToFirst();
                    // Walks every matching row and keeps the first column of the last one. If
                    // several rows share one SOURCE_ID, only the last row's value is reused.
                    for (int j = 0; j < numColumn; j++) {
                        id = cur.getLong(0);
                        cur.moveToNext();
                    }
                }
                if (cur != null)
                    cur.close();
                // Reusing the found value as ID makes INSERT OR REPLACE overwrite that row, with
                // the current user as TARGET_ID and the fresh name. With no match, the row is
                // inserted without an ID value.
                if (id != null)
                    mDB.execSQL("INSERT OR REPLACE INTO THREADS (ID, SOURCE_ID, TARGET_ID, USER_NAME) " +
                            "VALUES (?,?,?,?)",
                            new Object[]{id, user.getUserID(),
                                    UserInstance.getInstance().getmUserId(), user.getUserName()});
                else
                    mDB.execSQL("INSERT OR REPLACE INTO THREADS (SOURCE_ID, TARGET_ID, USER_NAME)" +
                            " VALUES (?,?,?)",
                            new Object[]{user.getUserID(),
                                    UserInstance.getInstance().getmUserId(), user.getUserName()});
            }
            // Reached only when every user was written. An SQLException stops the loop and leaves
            // restoredFriendList unset.
            Utils.saveBooleanToSettings(mContext, "restoredFriendList", true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void addV2() {
        try {
            // Locale.US keeps the digits ASCII and GMT fixes the zone. The Calendar is read once,
            // here, so every row inserted in this run gets the same DATE text.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Calendar c = Calendar.getInstance();
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            for (User user : followingArrayList) {

                Cursor cur = mDB.rawQuery(
                        "SELECT * FROM THREADS2 WHERE SOURCE_ID=?",
                        new String[]{String.valueOf(user.getUserID())});

                int numColumn = -1;
                Long id = null;

                if (cur != null)
                    numColumn = cur.getCount();

                if (numColumn > 0) {
                    cur.moveToFirst();
                    for (int j = 0; j < numColumn; j++) {
                        id = cur.getLong(0);
                        cur.moveToNext();
                    }
                }
                if (cur != null)
                    cur.close();

                // Unlike addV1, this leaves an existing THREADS2 row for the SOURCE_ID untouched.
                // Only users with no row get a new one.
                if (id == null) {
                    String dateStr = simpleDateFormat.format(c.getTime());

                    ContentValues cv = new ContentValues();
                    cv.put("SOURCE_ID", Long.valueOf(user.getUserID()));
                    cv.put("TYPE", 1);
                    cv.put("USER_NAME", user.getUserName());
                    cv.put("NAME", user.getUserName());
                    cv.put("LAST_MESSAGE_ID", -1);
                    cv.put("LAST_MESSAGE_INCOMING", false);
                    cv.put("NEW_MESSAGES_COUNTER", 0);
                    cv.put("DATE", dateStr);
                    cv.put("FAVORITE", 0);
                    mDB.insert("THREADS2", null, cv);
                }
            }
            // As in addV1, the flag is set only after the whole loop finishes. Any SQLException or
            // other RuntimeException skips it.
            Utils.saveBooleanToSettings(mContext, "restoredFriendList", true);
        } catch (SQLException | NullPointerException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
