/*
 * Changes per-message fields in IM_TABLE, plus one thread field in THREADS2, through static
 * helpers that callers can also use directly. As an asynchronous task it applies a fixed status to
 * one PrivateMessage and then broadcasts that message statuses changed. The helpers that take a
 * PrivateMessage update the row whose ID is the message's local database ID, set the in-memory
 * status, and return that same object.
 */
package in.ellaria.database;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import in.ellaria.model.PrivateMessage;
import in.ellaria.utils.AsyncTask;

public class DB_UpdateMessagesStatus extends AsyncTask<PrivateMessage, Void, PrivateMessage> {
    private int status;
    private Context mContext;

    public DB_UpdateMessagesStatus(Context context, int status){
        this.status = status;
        this.mContext = context;
    }

    @Override
    protected PrivateMessage doInBackground(PrivateMessage... privateMessages) {
        // Only the first argument is processed. A null first message produces a null result, but
        // onPostExecute still sends the broadcast.
        return privateMessages[0] != null ? setStatus(mContext, status, privateMessages[0]) : null;
    }

    @Override
    protected void onPostExecute(PrivateMessage aVoid) {
        super.onPostExecute(aVoid);

        // send broadcast receiver
        try {
            Intent in = new Intent();
            in.setAction("in.ellaria.MESSAGE_STATUS_UPDATED");
            PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
            pi.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces the whole status word rather than combining it with flags. The in-memory status is
     * set only if the update threw no SQLException, even when no row matched.
     */
    public static PrivateMessage setStatus(Context mContext, int status, PrivateMessage privateMessage) {
        SQLiteDatabase mDB;

        try {
            DatabaseManager mOH = DatabaseManager.getInstance(mContext);
            mDB = mOH.getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("STATUS", status);

            mDB.update("IM_TABLE", cv, "ID='" + privateMessage.getDataBaseID() + "'", null);
            privateMessage.setStatus(status);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return privateMessage;
    }

    public static PrivateMessage setSentStatus(Context mContext, PrivateMessage privateMessage, boolean success) {
        SQLiteDatabase mDB;

        try {
            DatabaseManager mOH = DatabaseManager.getInstance(mContext);
            mDB = mOH.getWritableDatabase();
            // Starts from the message's in-memory status, not the stored row, so flags set only in
            // the database are overwritten by this value.
            int status = privateMessage.getStatus();
            // On success the SENDING bit is cleared and SENT is set. On failure both are cleared,
            // which leaves the message neither sending nor sent. Every other bit is kept.
            if(success) {
                status |= in.ellaria.database.Status.SENT.flag;
                status = status&~(in.ellaria.database.Status.SENDING.flag);
            }else{
                status = status&~(in.ellaria.database.Status.SENT.flag);
                status = status&~(in.ellaria.database.Status.SENDING.flag);
            }

            privateMessage.setStatus(status);

            ContentValues cv = new ContentValues();
            cv.put("STATUS", status);

            mDB.update("IM_TABLE", cv, "ID='" + privateMessage.getDataBaseID() + "'", null);
            privateMessage.setStatus(status);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return privateMessage;
    }

    /**
     * Writes the given status together with the like count already held by the message object.
     */
    public static PrivateMessage setLikesByLocalDataBaseID(Context mContext, int status, PrivateMessage privateMessage) {
        SQLiteDatabase mDB;

        try {
            DatabaseManager mOH = DatabaseManager.getInstance(mContext);
            mDB = mOH.getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("STATUS", status);
            cv.put("LIKES", privateMessage.getLikes());

            mDB.update("IM_TABLE", cv, "ID='" + privateMessage.getDataBaseID() + "'", null);
            privateMessage.setStatus(status);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return privateMessage;
    }

    /**
     * Matches on the generic message ID instead of the local ID, so every local row carrying that
     * ID gets the new likes and timestamp. Returns false if no row matched or the update failed.
     */
    public static boolean setLikesByGenericMessageID(Context mContext, int likes, long ID, long timestamp) {
        SQLiteDatabase mDB;
        DatabaseManager mOH;

        try {
            mOH = DatabaseManager.getInstance(mContext);
            mDB = mOH.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("LIKES", likes);
            cv.put("LAST_UPDATE_TIMESTAMP", timestamp);
            int updatedRows = mDB.update("IM_TABLE", cv, "GENERIC_MESSAGE_ID='" + ID + "'", null);
            if (updatedRows > 0)
                return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stores the literal value 1 instead of the FAVORITE flag. DB_Update_Favorite later rewrites
     * rows holding 1 into the flag form.
     */
    public static boolean setFavoriteThread(Context mContext, int ID) {
        SQLiteDatabase mDB;
        DatabaseManager mOH;

        try {
            mOH = DatabaseManager.getInstance(mContext);
            mDB = mOH.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("FAVORITE", 1);
            int updatedRows = mDB.update("THREADS2", cv, "ID='" + ID + "'", null);
            if (updatedRows > 0)
                return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }
}
