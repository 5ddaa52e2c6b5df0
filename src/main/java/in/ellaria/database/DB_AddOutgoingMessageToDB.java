/*
 * Stores one outgoing private message in the local SQLite database on a background thread, then
 * reports the stored row to a callback on completion. doInBackground picks a write path from the
 * database version: version 2 uses the THREADS table (addMessagesV1), and every other version uses
 * THREADS2 (addMessagesV2). Both paths find or create the conversation thread, skip messages
 * already stored unless toServer or forcedToAdd is set, and insert into IM_TABLE. A message is
 * returned, and the callback fires, only when the insert happened and either toServer is set or
 * the message type is 2.
 */
package in.ellaria.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import in.ellaria.model.PrivateMessage;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;

public class DB_AddOutgoingMessageToDB extends AsyncTask<PrivateMessage, Void, PrivateMessage> {

    private Context mContext;
    private DatabaseManager dbManager;
    private SQLiteDatabase mDB;
    /**
     * Written into the thread row as USER_NAME and NAME, not into the message row, which takes the
     * name from the message itself.
     */
    public String sourceUserName;
    private DatabaseCallbacks dataBaseCallbacks;
    /**
     * Passed through to the callback, and when true it forces the insert even if an identical
     * SERVER_MESSAGE_ID and SOURCE_ID pair is already stored.
     */
    private boolean toServer;
    /**
     * Also forces the insert; the constructor sets it to false and nothing in this class sets it
     * again.
     */
    private boolean forcedToAdd;

    private final int TYPE_MESSAGE = 1;
    /**
     * Messages of this type are returned after insert just like server-bound ones, so the callback
     * fires for them even when toServer is false.
     */
    private final int TYPE_VEEM = 2;

    public DB_AddOutgoingMessageToDB(Context contex, String sourceUserName,
                                     DatabaseCallbacks dataBaseCallbacks,
                                     boolean toServer) {
        this.mContext = contex;
        this.sourceUserName = sourceUserName;
        this.dataBaseCallbacks = dataBaseCallbacks;
        this.toServer = toServer;
        // forcedToAdd starts false here.
        this.forcedToAdd = false;
    }

    @Override
    protected PrivateMessage doInBackground(PrivateMessage... privateMessages) {
        PrivateMessage result;
        try {
            dbManager = DatabaseManager.getInstance(mContext);
            mDB = dbManager.getWritableDatabase();
            // Version 2 uses the THREADS table, and any other version uses THREADS2 with
            // ContentValues inserts.
            switch (mDB.getVersion()) {
                case 2: {
                    // v1
                    result = addMessagesV1(privateMessages);
                    break;
                }
                default: {
                    // v2
                    result = addMessagesV2(privateMessages);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // A failed write yields null, which onPostExecute treats as nothing to report.
            result = null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(PrivateMessage messageRow) {
        super.onPostExecute(messageRow);
        // Both paths return null when the message was a duplicate or did not need reading back, so
        // the callback only sees stored rows.
        if (dataBaseCallbacks != null && messageRow != null) {
            dataBaseCallbacks.addMessageToDBDone(true, messageRow, toServer);
        }
    }

    private PrivateMessage addMessagesV1(PrivateMessage... privateMessages) {

        // Only the first message of the varargs is stored; any further ones are ignored.
        long sourceUserId = privateMessages[0].getSourceUserId();
        Long userOfUserId = privateMessages[0].getTargetUserId();
        long tempId = sourceUserId;

        // for own messages the thread belongs to the other user
        if (sourceUserId == Long.valueOf(UserInstance.getInstance().getmUserId()).longValue())
            tempId = userOfUserId;

        sourceUserId = tempId;

        // Delete records with same source
        String query = "DELETE FROM THREADS WHERE SOURCE_ID=" + "'"
                + sourceUserId + "'";
        mDB.execSQL(query);

        query = "INSERT OR REPLACE INTO THREADS (SOURCE_ID, TARGET_ID, USER_NAME) VALUES (?,?,?)";
        mDB.execSQL(query, new Object[]{
                String.valueOf(sourceUserId),
                String.valueOf(UserInstance.getInstance().getmUserId()),
                String.valueOf(sourceUserName)});
        Long threadId = null;
        Cursor cur = mDB.rawQuery("SELECT * FROM THREADS WHERE SOURCE_ID='"
                + String.valueOf(sourceUserId) + "'", null);
        int size = cur.getCount();
        if (size > 0) {
            // get all results
            cur.moveToFirst();

            // Walks every matching row, so threadId ends up as column 0 of the last one.
            for (int i = 0; i < size; i++) {
                threadId = cur.getLong(0);
                cur.moveToNext();
            }

        }
        cur.close();
        // check whether the message is already stored
        cur = mDB.rawQuery("SELECT * FROM IM_TABLE WHERE SERVER_MESSAGE_ID='"
                + String.valueOf(privateMessages[0].getServerMessageId())
                + "' AND SOURCE_ID='"
                + String.valueOf(privateMessages[0].getSourceUserId()) + "'",
                null);
        int count = cur.getCount();
        // insert new message
        if (count < 1 || toServer ||  forcedToAdd) {
            query = "INSERT INTO IM_TABLE (SERVER_MESSAGE_ID ,SOURCE_ID ,TARGET_ID ,USER_NAME ,TYPE ,STATUS ,DELETED ,CONTENT ,DATE_SENT, THREAD_ID) VALUES "
                    + "(?,?,?,?,?,?,?,?,?,?)";
            // Every value is bound as text via String.valueOf, so DELETED is stored as the word
            // true or false.
            mDB.execSQL(query, new Object[]{
                    String.valueOf(privateMessages[0].getServerMessageId()),
                    String.valueOf(privateMessages[0].getSourceUserId()),
                    String.valueOf(privateMessages[0].getTargetUserId()),
                    String.valueOf(privateMessages[0].getUserName()),
                    String.valueOf(privateMessages[0].getType()),
                    String.valueOf(privateMessages[0].getStatus()),
                    String.valueOf(privateMessages[0].isDeleted()),
                    String.valueOf(privateMessages[0].getContent()),
                    String.valueOf(privateMessages[0].getDate()),
                    String.valueOf(threadId)});

            if (toServer || privateMessages[0].getType() == TYPE_VEEM) {
                // AND binds tighter than OR in SQL, so this matches rows sent by the other user,
                // or rows sent by the current user to that user; ORDER BY ID DESC LIMIT 1 keeps
                // only the newest.
                query = "SELECT * FROM IM_TABLE WHERE SOURCE_ID='"
                        + sourceUserId + "' OR SOURCE_ID='"
                        + UserInstance.getInstance().getmUserId() + "' "
                        + "AND TARGET_ID='" + sourceUserId + "' ORDER BY ID DESC LIMIT "
                        + 1;

                cur.close();
                cur = mDB.rawQuery(query, null);

                // read back the message just saved
                if (cur.getCount() > 0) {
                    // With LIMIT 1 the last row is also the first. Columns are read by position:
                    // ID, SERVER_MESSAGE_ID, SOURCE_ID, TARGET_ID, USER_NAME, TYPE, STATUS,
                    // DELETED, CONTENT, DATE_SENT.
                    cur.moveToLast();
                    int intID = cur.getInt(0);

                    Long serverMessageId = cur.getLong(1);
                    Long sourceId = cur.getLong(2);
                    Long targetId = cur.getLong(3);
                    String name = cur.getString(4);
                    int type = cur.getInt(5);
                    int status = cur.getInt(6);
                    // Accepts DELETED stored either as the text true or as a positive number.
                    boolean isDeleted = Boolean.parseBoolean(cur.getString(7)) || cur.getInt(7) > 0;

                    String content = cur.getString(8);
                    String date = cur.getString(9);

                    PrivateMessage privateMessage = new PrivateMessage(serverMessageId, sourceId, targetId, name,
                            type, status, isDeleted, content, date,  intID);
                    cur.close();
                    return privateMessage;
                }
            }
        }
        cur.close();
        return null;
    }

    private PrivateMessage addMessagesV2(PrivateMessage... privateMessages) {
        long sourceUserId = privateMessages[0].getSourceUserId();
        Long userOfUserId = privateMessages[0].getTargetUserId();
        long tempId = sourceUserId;

        // for own messages the thread belongs to the other user
        if (sourceUserId == Long.valueOf(UserInstance.getInstance().getmUserId()).longValue())
            tempId = userOfUserId;

        sourceUserId = tempId;

        // Stays null when THREADS2 has no row for this key, which triggers the insert below.
        Long threadId = null;
        int newMessages = 0;
        Cursor cur = mDB.rawQuery("SELECT * FROM THREADS2 WHERE SOURCE_ID='"
                + String.valueOf(sourceUserId) + "'", null);

        int size = cur.getCount();
        if (size > 0) {
            // get all results
            cur.moveToFirst();

            for (int i = 0; i < size; i++) {
                threadId = cur.getLong(0);
                // Column 7 of the thread row is read as the new-message count; the last matching
                // row wins.
                newMessages = cur.getInt(7);
                cur.moveToNext();
            }
        }
        cur.close();

        if (threadId == null) {

            ContentValues cv = new ContentValues();
            cv.put("SOURCE_ID", sourceUserId);
            cv.put("TYPE", 1);
            cv.put("USER_NAME", sourceUserName);
            cv.put("NAME", sourceUserName);
            // A new thread starts with LAST_MESSAGE_ID of -1 and an empty DATE; both are filled by
            // the update after the message insert.
            cv.put("LAST_MESSAGE_ID", -1);
            cv.put("LAST_MESSAGE_INCOMING", false);
            cv.put("NEW_MESSAGES_COUNTER", 0);
            cv.put("DATE", "");
            cv.put("FAVORITE", 0);
            // insert returns the new row id, which becomes the message's THREAD_ID.
            threadId = mDB.insert("THREADS2", null, cv);
        }

        // check whether the message is already stored
        cur = mDB.rawQuery("SELECT * FROM IM_TABLE WHERE SERVER_MESSAGE_ID='"
                + String.valueOf(privateMessages[0].getServerMessageId())
                + "' AND SOURCE_ID='"
                + String.valueOf(privateMessages[0].getSourceUserId()) + "'",
                null);

        int count = cur.getCount();
        // insert new message
        if (count < 1 || toServer ||  forcedToAdd) {
            ContentValues cv = new ContentValues();
            cv.put("SERVER_MESSAGE_ID", privateMessages[0].getServerMessageId());
            cv.put("SOURCE_ID", privateMessages[0].getSourceUserId());
            cv.put("TARGET_ID", privateMessages[0].getTargetUserId());
            cv.put("USER_NAME", privateMessages[0].getUserName());

            cv.put("TYPE", privateMessages[0].getType());
            cv.put("STATUS", privateMessages[0].getStatus());
            cv.put("DELETED", privateMessages[0].isDeleted());
            cv.put("CONTENT", privateMessages[0].getContent());
            cv.put("DATE_SENT", privateMessages[0].getDate());
            cv.put("THREAD_ID", threadId);
            cv.put("NAME", privateMessages[0].getUserName());
            cv.put("PARENT_MESSAGE_ID", 0);
            // Outgoing rows have no parent and are marked as not incoming.
            cv.put("INCOMING_MESSAGE", false);

            // lastID is the IM_TABLE row id, used below both for the thread's LAST_MESSAGE_ID and
            // as the returned message's database ID.
            long lastID = mDB.insert("IM_TABLE", null, cv);

            newMessages++;
            cv = new ContentValues();
            cv.put("USER_NAME", sourceUserName);
            cv.put("NAME", sourceUserName);
            cv.put("LAST_MESSAGE_ID", lastID);
            cv.put("LAST_MESSAGE_INCOMING", false);
            // Sending resets the thread's unread counter to 0.
            cv.put("NEW_MESSAGES_COUNTER", 0);
            // The thread DATE only advances for non-public messages, so public messages do not
            // change the thread's sort date.
            if (!Status.isPublic(privateMessages[0].getStatus())) {

                cv.put("DATE", privateMessages[0].getDate());
            }
            mDB.update("THREADS2", cv, "ID='" + threadId + "'", null);

            if (toServer || privateMessages[0].getType() == TYPE_VEEM) {
                // The caller's own object is returned with its database ID set instead of being
                // read back; the long row id is narrowed to int.
                privateMessages[0].setDataBaseID((int) lastID);
                cur.close();
                return privateMessages[0];
            }
        }
        cur.close();
        return null;
    }
}
