/*
 * Sends either a friend list or a search term to the friends update command and parses the XML
 * reply into FollowProfile objects. Each profile is stored as a conversation thread row in the
 * local database, and the change is announced with a broadcast. doInBackground does the network
 * call and the database writes off the main thread. onPostExecute wraps the result in a
 * FollowProfileList and sends the broadcast. The table written depends on the database version:
 * versions 1 and 2 use THREADS, and every other version uses THREADS2.
 */
package in.ellaria.network.asyncTaskRequests;

import android.app.Activity;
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
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import in.ellaria.EllariaApplication;
import in.ellaria.database.DatabaseManager;
import in.ellaria.network.RequestsConstants;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.FollowProfile;
import in.ellaria.utils.FollowProfileList;
import in.ellaria.utils.ParseXMLString;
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

public class AsyncAddFbFriends extends AsyncTask<String, Void, ArrayList<FollowProfile>> {

    private final String serverUrl = RequestsConstants.SERVER_URL;
    /**
     * Appended to SERVER_URL in doInBackground to form the request address.
     */
    private final String UPDATE_FB_FRIENDS_CMD = "friends/updateUserFBFriends.php";
    /**
     * Stays null when the request fails or the reply has no result; doInBackground returns it
     * unchanged.
     */
    private ArrayList<FollowProfile> mSearchResult = null;
    private OkHttpClient client;
    private Activity activity;
    private EllariaApplication instance = null;

    /**
     * When non-null, its JSON text is sent as fbids and any search parameter is ignored.
     */
    private JSONArray friendList = null;

    /**
     * If application is null, the database write and the broadcast are both skipped, but the
     * request is still sent.
     */
    public AsyncAddFbFriends(EllariaApplication application, JSONArray friends){
        client = Utils.getDefaultClient();
        instance = application;
        friendList = friends;
    }

    @Override
    protected ArrayList<FollowProfile> doInBackground(String... params) {
        // The first parameter only decides whether the request runs; its value is never sent. When
        // it is null, the task returns null.
        if (params[0] != null) {
            try {
                URL url = new URL(serverUrl + UPDATE_FB_FRIENDS_CMD);

                RequestBody formBody = null;
                FormEncodingBuilder builder = new FormEncodingBuilder();

                // The version, device and me fields are sent with every request.
                builder.add("version", EllariaApplication.getInstance().getVersion());
                builder.add("device", "and");
                builder.add("me", UserInstance.getInstance().getmUserId());
                // At most one of fbids or search is added. fbids is added when a friend list was
                // given; otherwise search is added when a non-null second parameter exists;
                // otherwise neither is sent.
                if ( friendList == null){
                    if (params.length > 1 && params[1] != null) {
                        builder.add("search", params[1]);
                    }
                } else{
                    builder.add("fbids", friendList.toString());
                }
                formBody = builder.build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();
                Response response = client.newCall(request).execute();
                // A non-success status closes the body and throws. The catch below only logs it,
                // so the result stays null.
                if (!response.isSuccessful()) {
                    response.body().close();
                    throw new IOException("Unexpected code " + response);
                }
                String xmlString = response.body().string();
                Utils.Log("fbfriends", xmlString);
                ParseXMLString xml = new ParseXMLString(xmlString, 4);
                // The parsed list is kept only when the parser produced one and the body was not
                // empty.
                if (xml.getSearchResult() != null && !xmlString.equals("")) {
                    mSearchResult = xml.getSearchResult();
                }
                // The database write runs here on the background thread, so the rows exist before
                // onPostExecute sends the broadcast.
                if (instance != null && mSearchResult != null)
                addUsersToDB(instance.getApplicationContext(), mSearchResult);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return mSearchResult;
    }

    @Override
    protected void onPostExecute(ArrayList<FollowProfile> result) {

        // A null result means the request failed, the reply was empty or the first parameter was
        // null; in all these cases nothing is broadcast.
        if (result != null) {

            new FollowProfileList(result);

            if (instance != null) {
                final Intent msgIntent = new Intent();
                // The broadcast is sent through a PendingIntent with request code 0 and
                // FLAG_UPDATE_CURRENT, so receivers registered for this action learn that the
                // thread table changed.
                msgIntent.setAction("in.ellaria.MESSAGE_ADDED_TO_DB");

                try {
                    PendingIntent.getBroadcast(instance, 0, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT).send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Chooses the insert routine by the SQLite user version. Versions 1 and 2 fall through to the
     * THREADS layout; any other value, including 0, uses THREADS2.
     */
    private void addUsersToDB(Context mContext, ArrayList<FollowProfile> followingArrayList) {

        DatabaseManager mOH = DatabaseManager.getInstance(mContext);
        SQLiteDatabase mDB = mOH.getWritableDatabase();
        switch (mDB.getVersion()) {
            case 1:
            case 2:
                addUsersToDBV1(mContext, followingArrayList, mDB);
                break;

            default:
                addUsersToDBV2(mContext, followingArrayList, mDB);
                break;

        }
    }

    private void addUsersToDBV1(Context mContext, ArrayList<FollowProfile> followingArrayList, SQLiteDatabase mDB) {
        try {
            // The flag is saved before any row is written, so it is set even if a later insert
            // throws.
            Utils.saveBooleanToSettings(mContext, "addedFbFriends", true);
            for (FollowProfile user : followingArrayList) {
                Long id = null;
                // Looks for existing threads with this user as source. The loop keeps the first
                // column of the last matching row, so with rows whose first columns are 5 and then
                // 9, id ends as 9.
                Cursor cursor = mDB.rawQuery("SELECT * FROM THREADS WHERE SOURCE_ID=?", new String[]{String.valueOf(user.getUserId())});
                int count = cursor.getCount();
                if (count > 0) {
                    cursor.moveToFirst();
                    for (int i = 0; i < count; i++) {
                        id = cursor.getLong(0);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                // Passing the found ID makes INSERT OR REPLACE overwrite that row with fresh
                // target and name values. Without an ID, the statement leaves ID to the table
                // definition.
                if (id != null) {
                    mDB.execSQL("INSERT OR REPLACE INTO THREADS (ID, SOURCE_ID, TARGET_ID, USER_NAME) VALUES (?,?,?,?)",
                            new Object[]{String.valueOf(id), String.valueOf(user.getUserId()), String.valueOf(UserInstance.getInstance().getmUserId()), String.valueOf(user.getUsername())});
                } else {
                    mDB.execSQL("INSERT OR REPLACE INTO THREADS (SOURCE_ID, TARGET_ID, USER_NAME) VALUES (?,?,?)",
                            new Object[]{String.valueOf(user.getUserId()), String.valueOf(UserInstance.getInstance().getmUserId()), String.valueOf(user.getUsername())});
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the THREADS routine, existing rows are left untouched; only users with no THREADS2
     * row get a new one.
     */
    private void addUsersToDBV2(Context mContext, ArrayList<FollowProfile> followingArrayList, SQLiteDatabase mDB){
        try {
            Utils.saveBooleanToSettings(mContext, "addedFbFriends", true);
            // The timestamp is formatted in GMT with a US locale. c is read once before the loop,
            // so every row inserted in one call gets the same DATE.
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Calendar c = Calendar.getInstance();
            s.setTimeZone(TimeZone.getTimeZone("GMT"));
            for (FollowProfile user : followingArrayList) {
                Long id = null;
                Cursor cursor = mDB.rawQuery("SELECT * FROM THREADS2 WHERE SOURCE_ID=?", new String[]{String.valueOf(user.getUserId())});
                // Stays -1 when the cursor is null, which skips the ID lookup, so the user is
                // inserted as new.
                int count = -1;
                if (cursor != null) {

                    count = cursor.getCount();
                }
                if (count > 0) {
                    cursor.moveToFirst();
                    for (int i = 0; i < count; i++) {
                        id = cursor.getLong(0);
                        cursor.moveToNext();
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
                if (id == null) {
                    String dt = s.format(c.getTime());
                    ContentValues cv = new ContentValues();

                    cv.put("SOURCE_ID", user.getUserId());
                    // A new row starts with type 1, no last message (-1), zero unread messages and
                    // not marked favourite; USER_NAME and NAME both get the username.
                    cv.put("TYPE", 1);
                    cv.put("USER_NAME", user.getUsername());
                    cv.put("NAME", user.getUsername());
                    cv.put("LAST_MESSAGE_ID", -1);
                    cv.put("LAST_MESSAGE_INCOMING", false);
                    cv.put("NEW_MESSAGES_COUNTER", 0);
                    cv.put("DATE", dt);
                    cv.put("FAVORITE", 0);

                    mDB.insert("THREADS2", null, cv);


                }
            }

        } catch (SQLException | NullPointerException | IllegalStateException e) {
            // SQL errors, null pointers and illegal states all end the loop here, and rows already
            // inserted are kept.
            e.printStackTrace();
        }

    }
}
