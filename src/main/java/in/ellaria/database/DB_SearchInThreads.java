/*
 * Searches chat threads by the start of a user name on a background thread and hands the matching
 * threads to a callback on the UI thread. doInBackground opens the shared DatabaseManager database
 * and picks one of two private search methods by schema version. Each search method appends
 * UserThread objects to the userRows list owned by this task. onPostExecute then passes that list
 * to the callback.
 */
package in.ellaria.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import in.ellaria.model.UserThread;

import java.util.ArrayList;

public class DB_SearchInThreads extends AsyncTask<String, Void, Void> {
    private DatabaseManager mOH;
    public LoadUserThreadsCallback response;
    private Context mContext;
    private SQLiteDatabase mDB;
    /**
     * Filled only by the search methods during doInBackground, and read in onPostExecute after the
     * background work has finished.
     */
    private ArrayList<UserThread> userRows;

    public DB_SearchInThreads(Context mContext, LoadUserThreadsCallback response) {
        this.mContext = mContext;
        this.userRows = new ArrayList<>();
        this.response = response;
    }

    @Override
    protected Void doInBackground(String... strings) {
        try {
            mOH = DatabaseManager.getInstance(mContext);
            mDB = mOH.getWritableDatabase();

            // Schema version 2 keeps threads in THREADS. Every other version uses THREADS2, which
            // has the date, counter and type columns.
            switch (mDB.getVersion()) {
                case 2:
                    searchInThreads1(strings);
                    break;
                default:
                    searchInThreads2(strings);
                    break;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }catch (RuntimeException e){

        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Success is always reported as true. If a query failed and the exception was swallowed,
        // the list is just empty or partial.
        if (response != null)
            response.usersThreadsLoaded(true, userRows);
    }

    private void searchInThreads1(String... strings) {

        Cursor c;
        // A missing, null or empty search term lists every thread. Otherwise the term becomes a
        // prefix pattern, so "ann" is sent as "ann%" through a bound argument.
        if (strings == null || strings.length <= 0 || strings[0] == null || strings[0].equals(""))
            c = mDB.rawQuery("SELECT * FROM THREADS", null);
        else
            c = mDB.rawQuery("SELECT * FROM THREADS WHERE USER_NAME LIKE ?", new String[]{strings[0] + "%"});

        if (c != null) {
            int cnt = c.getCount();
            if (cnt > 0) {
                // Walks the cursor from its last row back to its first, so rows come out in the
                // reverse of the table's natural order.
                c.moveToLast();
                for (int q = cnt; q > 0; q--) {
                    int id = c.getInt(0);                                    //ID
                    Long sourceId = c.getLong(1);                                    //SOURCE_ID
                    String userName = c.getString(3);                    //USER_NAME_FIELD
                    // The old table has no date or counter here, so every thread gets a null date,
                    // counter 0 and a fixed type of 1.
                    String date = null;
                    int status = c.getInt(9);
                    int counter = 0;
                    boolean isFavorite = ThreadStatus.isFavorite(status);
                    UserThread userRow = new UserThread(sourceId, userName, id, counter, date, isFavorite, 1, null, status);
                    userRows.add(userRow);
                    c.moveToPrevious();
                }
            }
            c.close();
        }
    }

    private void searchInThreads2(String... strings) {

        Cursor c;
        if (strings == null || strings.length <= 0 || strings[0] == null || strings[0].equals(""))
            c = mDB.rawQuery("SELECT * FROM THREADS2 ORDER BY FAVORITE DESC, DATE DESC LIMIT 200", null);
        else
            c = mDB.rawQuery("SELECT * FROM THREADS2 WHERE USER_NAME LIKE ? ORDER BY FAVORITE DESC, DATE DESC LIMIT 80", new String[]{strings[0] + "%"});

        if (c != null) {
            int cnt = c.getCount();
            if (cnt > 0) {
                // Rows are read in query order, so the favorite and date sorting carries straight
                // into userRows.
                c.moveToFirst();
                for (int q = 0; q < cnt; q++) {
                    int id = c.getInt(0);                                    //ID
                    Long sourceId = c.getLong(1);                                    //SOURCE_ID
                    int type = c.getInt(2);                                    //THREAD_TYPE
                    String userName = c.getString(3);                    //USER_NAME_FIELD
                    String date = c.getString(8);                      //DATE
                    int counter = c.getInt(7);
                    int status = c.getInt(9);
                    boolean isFavorite = ThreadStatus.isFavorite(status);
                    UserThread userRow = new UserThread(sourceId, userName, id, counter, date, isFavorite, type, null, status);
                    userRows.add(userRow);

                    c.moveToNext();
                }
            }
            c.close();
        }
    }
}
