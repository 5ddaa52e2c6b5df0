/*
 * Sets or clears the favorite bit of a thread in THREADS2, found either by its local row ID or by
 * its SOURCE_ID. The task's type field chooses the lookup: 0 uses the row ID and 1 uses the source
 * ID. After the background work a broadcast tells listeners that thread data changed. Both static
 * methods read the current flag word first and then write the changed word back, so the other
 * flags in that word are kept.
 */
package in.ellaria.database;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.Utils;

/**
 * change favorite status to thread, by threadID or by sourceID
 */
public class DB_SetFavoriteThread extends AsyncTask<Object, Void, Boolean> {
    public static int FAVORITE = 5;
    public static int CONTAIN_PRIVATE = 3;
    public static int NOT_FAVORITE = 0;
    private boolean isFavorite;
    private int threadID;
    private int type;
    private Context mContext;

    public DB_SetFavoriteThread(Context context, boolean isFavorite, int id, int type){
        this.isFavorite = isFavorite;
        this.threadID = id;
        this.mContext = context;
        this.type = type;
    }

    @Override
    protected Boolean doInBackground(Object... objects) {
        Boolean result = null;
        // Any type other than 0 or 1 changes nothing and returns null.
        switch (type){
            case 0:
                result = setFavoriteThread(mContext, threadID, isFavorite);
                break;
            case 1:
                result = setFavoriteThreadBySourseId(mContext, threadID, isFavorite);
                break;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);


        // send broadcast receiver
        try {
            // The broadcast is sent whatever the update returned, including null or false.
            Intent in = new Intent();
            in.setAction("in.ellaria.NEW_MESSAGES_ARRIVED");
            PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
            pi.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }

    }

    public static boolean setFavoriteThread(Context mContext, int threadID, boolean isFavorite){
        boolean result = false;
        SQLiteDatabase mDB;
        DatabaseManager mOH;

        try {
            mOH = DatabaseManager.getInstance(mContext);
            mDB = mOH.getWritableDatabase();
            // Only the first matching row is used to read the current flags.
            Cursor c = mDB.rawQuery("SELECT * FROM THREADS2 WHERE ID='" + String.valueOf(threadID) + "'", null);

            int cnt = c.getCount();
            if(cnt > 0) {
                c.moveToFirst();
                // The flag word is read from column index 9, changed, and stored into the FAVORITE
                // column.
                int status = c.getInt(9);
                ContentValues cv = new ContentValues();
                if(isFavorite) {
                    // OR-ing and AND-NOT-ing the single bit can be repeated safely. Setting an
                    // already set bit leaves the value unchanged, and so does clearing an already
                    // clear bit.
                    status |= ThreadStatus.FAVORITE.flag;
                    Utils.Log("updateThreads", "favorite : " + status);
                    cv.put("FAVORITE", status);
                }else {
                    status = status & ~ThreadStatus.FAVORITE.flag;
                    cv.put("FAVORITE", status);
                    Utils.Log("updateThreads", "unFavorite : " + status);
                }
                cv.put("FAVORITE", status);

                // Returns true only if at least one row was rewritten. If no thread has this ID,
                // nothing is updated and the result stays false.
                int updatedRows = mDB.update("THREADS2", cv, "ID='" + threadID + "'", null);
                if (updatedRows > 0) {
                    result = true;
                }
            }
            c.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static boolean setFavoriteThreadBySourseId(Context mContext, int sourceID, boolean isFavorite){
        boolean result = false;
        SQLiteDatabase mDB;
        DatabaseManager mOH;

        try {
            mOH = DatabaseManager.getInstance(mContext);
            mDB = mOH.getWritableDatabase();
            Cursor c = mDB.rawQuery("SELECT * FROM THREADS2 WHERE SOURCE_ID='" + String.valueOf(sourceID) + "'", null);

            int cnt = c.getCount();
            if(cnt > 0) {
                c.moveToFirst();
                // The flags come from the first row with this source ID, but the update below
                // writes that same value to every row sharing the source ID.
                int status = c.getInt(9);
                ContentValues cv = new ContentValues();
                if(isFavorite) {
                    status |= ThreadStatus.FAVORITE.flag;
                    Utils.Log("updateThreads", "favorite : " + status);
                }else {
                    status = status & ~ThreadStatus.FAVORITE.flag;
                    Utils.Log("updateThreads", "unFavorite : " + status);
                }
                cv.put("FAVORITE", status);

                int updatedRows = mDB.update("THREADS2", cv, "SOURCE_ID='" + sourceID + "'", null);
                Utils.Log("Chat", "New chat favorited");
                if (updatedRows > 0) {
                    result = true;
                }
            }
            c.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }
}
