/*
 * Deletes IM_TABLE messages older than one day from every THREADS2 conversation on a background
 * thread, then asks the activity to reload its private messages. Exceptions are caught inside the
 * task, so the reload in onPostExecute runs even when the delete fails part way.
 */
package in.ellaria.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.Utils;

public class DB_DeleteOldMessges  extends AsyncTask<Integer, Void, Void> {
    private Context mContext;

    public DB_DeleteOldMessges(EllariaActivity ellariaActivity) {
        this.ellariaActivity = ellariaActivity;
    }


    @Override
    protected Void doInBackground(Integer... params) {
        try {
            deleteOldMessages();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }
    private EllariaActivity ellariaActivity;

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs on the main thread after the delete, so the list the activity shows reflects the
        // pruned table.
        ellariaActivity.loadPrivateMessages();
    }
    private  void deleteOldMessages(){
        DatabaseManager mOH;
        SQLiteDatabase mDB;
        mOH = DatabaseManager.getInstance(mContext);
        mDB = mOH.getWritableDatabase();

        String TAG = "DB_DeleteOldMessges";


        String  query = "SELECT * FROM THREADS2 ";
        Cursor cursor = mDB.rawQuery(query,null);
        int   size = cursor.getCount();

       Utils.Log(TAG,"founded threads sizee:  " + size);
        try {
            cursor.moveToFirst();

        cursor.moveToFirst();

            // remove messages older than one day from every thread
            while (!cursor.isAfterLast()) {
               Utils.Log(TAG,"thread id: "+cursor.getString(0));
                // DATE_SENT is compared against SQLite's datetime('now','-1 days'), which yields a
                // UTC text timestamp. Rows whose DATE_SENT sorts at or before that text are
                // removed.
                mDB.execSQL("DELETE from IM_TABLE where THREAD_ID =" + cursor.getString(0) + " and DATE_SENT <= datetime('now','-1 days') ");
                cursor.moveToNext();}

            cursor.close();
           Utils.Log(TAG,"delete complete");
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
