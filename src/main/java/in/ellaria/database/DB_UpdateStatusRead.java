/*
 * Marks unread data as handled, either for one source ID passed as the first string argument or
 * for all sources. On schema version 2, each unread IM_TABLE row gets the SENT bit added to its
 * status. On later versions, the thread's new-message counters are reset to 0 and
 * updateThreadStatusV2 then clears the PRIVATE bit for the given source. SQL and null-pointer
 * failures are logged rather than passed on.
 */
package in.ellaria.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import in.ellaria.utils.AsyncTask;

public class DB_UpdateStatusRead extends AsyncTask<String, Void, Void> {
    private SQLiteDatabase mDB;
    private DatabaseManager dbManager;
    private Context mContext;
    /**
     * Chooses between every row and only the rows whose SOURCE_ID equals the first string
     * argument.
     */
    private boolean forAllUsers;

    /**
     * update database status for all messages with the current logged user that are unread.
     * @param context - application context
     */
    public DB_UpdateStatusRead(Context context){
        this.mContext = context;
        forAllUsers = false;
    }

    /**
     * update database status for messages that are unread with the current user or all users
     * @param context - application context
     * @param forAllUsers - true to update all users;
     */
    public DB_UpdateStatusRead(Context context, boolean forAllUsers){
        this.mContext = context;
        this.forAllUsers = forAllUsers;
    }

    @Override
    protected Void doInBackground(String... strings) {
        try {
            dbManager = DatabaseManager.getInstance(mContext);
            mDB = dbManager.getWritableDatabase();

            // Only version 2 changes message rows. Other versions work on the THREADS2 counters
            // and flags.
            switch (mDB.getVersion()){
                case 2:
                    Cursor c;
                    if(forAllUsers)
                        c = mDB.rawQuery("SELECT * FROM IM_TABLE", null);
                    else
                        c = mDB.rawQuery("SELECT * FROM IM_TABLE WHERE SOURCE_ID=?", new String[]{String.valueOf(strings[0])});

                    int cnt = c.getCount();
                    if(cnt > 0){
                        // Goes through the rows from last to first and updates each row by its ID
                        // as it goes.
                        c.moveToLast();
                        for (int q = cnt; q>0; q--){
                            int status = c.getInt(6);                                                    //STATUS
                            int id = c.getInt(0);
                            c.getInt(10);
                            // Rows that are already read are left alone. For an unread row only
                            // the SENT bit is added, so all other status bits stay.
                            if(!in.ellaria.database.Status.isMessageRead(status)){
                                status |= in.ellaria.database.Status.SENT.flag;
                                mDB.execSQL("UPDATE IM_TABLE SET STATUS='" + status + "' WHERE ID='" + id + "'");
                            }
                            c.moveToPrevious();
                        }
                    }
                    c.close();
                    break;

                default:
                    // Both branches pass strings[0] on to updateThreadStatusV2, so a source ID is
                    // needed even when every counter is reset.
                    if(forAllUsers) {
                        mDB.execSQL("UPDATE THREADS2 SET NEW_MESSAGES_COUNTER='0'");
                        updateThreadStatusV2(strings[0]);
                    }else {
                        mDB.execSQL("UPDATE THREADS2 SET NEW_MESSAGES_COUNTER='0' " +
                                "WHERE SOURCE_ID=?", new Object[]{String.valueOf(strings[0])});
                        updateThreadStatusV2(strings[0]);
                    }
                    break;
            }
        } catch (SQLException | NullPointerException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }

    /**
     * clear read threads status
     * @param source_id
     */
    public void updateThreadStatusV2(String source_id){
        try {
            Cursor c = mDB.rawQuery("SELECT * FROM THREADS2 WHERE SOURCE_ID=?", new String[]{String.valueOf(source_id)});

            int cnt = c.getCount();
            if(cnt > 0) {
                c.moveToFirst();

                // The flags are read from the first row with this source ID and written back to
                // every row sharing that ID.
                int status = c.getInt(9);

                // Only the PRIVATE bit is cleared. For example, a word holding both FAVORITE and
                // PRIVATE keeps just FAVORITE.
                status &= ~(ThreadStatus.PRIVATE.flag);

                try {
                    ContentValues cv = new ContentValues();
                    cv.put("FAVORITE", status);
                    mDB.update("THREADS2", cv, "SOURCE_ID=?", new String[]{String.valueOf(source_id)});
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                c.close();
            }
        }catch (RuntimeException e){
            e.printStackTrace();
        }
    }
}
