/*
 * Opens and versions the app's SQLite store of messages and conversation threads as a process-wide
 * singleton, and answers a few thread and message queries. On a fresh install onCreate builds the
 * current schema directly. A version 3 upgrade instead rebuilds the thread table from the old one
 * and extends IM_TABLE in place, then links each message to its new thread row. While the upgrade
 * runs, broadcasts posted to the main thread report start, end or failure. If any upgrade step
 * throws, all tables are dropped and recreated empty.
 */
package in.ellaria.database;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import in.ellaria.EllariaApplication;
import in.ellaria.model.JsonMessage;
import in.ellaria.model.PrivateMessage;
import in.ellaria.model.UserThread;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DatabaseManager extends SQLiteOpenHelper {

    /**
     * Held for the progress broadcasts and for the settings write in onUpgradeFailed; getInstance
     * always passes the application context.
     */
    private Context mContext;

    public static final String IM_TABLE = "IM_TABLE";
    public static final String THREADS = "THREADS";
    public static final String THREADS2 = "THREADS2";

    public static final String  CREATE_IM_TABLE_V1 = "CREATE TABLE " + IM_TABLE + " (ID INTEGER PRIMARY KEY AUTOINCREMENT," +
            "SERVER_MESSAGE_ID BIGINT,SOURCE_ID BIGINT,TARGET_ID BIGINT," +
            "USER_NAME TEXT,TYPE INTEGER,STATUS INTEGER,DELETED BOOLEAN," +
            "CONTENT LONGVARCHAR,DATE_SENT TEXT, THREAD_ID INTEGER)";



    /**
     * Version 3 message schema: the V1 columns in the same order, followed by six appended
     * columns, so positional reads such as getString(8) for CONTENT work on both layouts.
     */
    public static final String CREATE_IM_TABLE_V2= "CREATE TABLE " + IM_TABLE + " (ID INTEGER PRIMARY KEY AUTOINCREMENT," +
            "SERVER_MESSAGE_ID BIGINT,SOURCE_ID BIGINT,TARGET_ID BIGINT," +
            "USER_NAME TEXT,TYPE INTEGER,STATUS INTEGER,DELETED BOOLEAN," +
            "CONTENT LONGVARCHAR,DATE_SENT TEXT, THREAD_ID INTEGER,NAME TEXT,PARENT_MESSAGE_ID BIGINT," +
            "INCOMING_MESSAGE BOOLEAN, LIKES INTEGER DEFAULT (0),GENERIC_MESSAGE_ID BIGINT " +
            "DEFAULT (0),LAST_UPDATE_TIMESTAMP BIGINT DEFAULT (-1))";

    public static final String CREATE_THREADS_V1 = "CREATE TABLE " + THREADS + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, "+
            "SOURCE_ID BIGINT, TARGET_ID BIGINT, USER_NAME TEXT)";


    /**
     * SOURCE_ID is UNIQUE, so THREADS2 holds at most one row per other party, and the upgrade must
     * remove duplicate sources before copying rows in.
     */
    public static final String CREATE_THREADS_V2 = "CREATE TABLE " + THREADS2 + " (ID INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "SOURCE_ID BIGINT UNIQUE,TYPE INTEGER DEFAULT (1),USER_NAME TEXT," +
            "NAME TEXT,LAST_MESSAGE_ID INTEGER,LAST_MESSAGE_INCOMING BOOLEAN," +
            "NEW_MESSAGES_COUNTER INTEGER,DATE TEXT,FAVORITE BOOLEAN," +
            "FOLLOWING BOOLEAN,STATUS INTEGER)";


    // VERSIONS !!! ********************************
    //
    // V1  ATTENTION: DATABASE CREATION ***************************************************
    //
    //          THREADS table :  (BEFORE UPGRADING TO DATABASE VERSION 3)
    //                  ID  SOURCE_ID  TARGET_ID  USER_NAME
    //
    //          IM_TABLE :
    //
    //                 ID   SERVER_MESSAGE_ID  SOURCE_ID  TARGET_ID  USER_NAME
    //                 TYPE   STATUS  DELETED  CONTENT  DATE_SENT  THREAD_ID
    //
    //
    // V2  ATTENTION: DATABASE UPGRADE ****************************************************
    //
    //          THREADS2 table :  (UPGRADE TO DATABASE VERSION 3)
    //              ID   SOURCE_ID  TYPE  USER_NAME  NAME  LAST_MESSAGE_ID
    //              LAST_MESSAGE_INCOMING  NEW_MESSAGES_COUNTER
    //              DATE  FAVORITE  FOLLOWING  STATUS
    //
    //
    //          IM_TABLE :  (UPGRADE TO DATABASE VERSION 3)
    //
    //              ID   SERVER_MESSAGE_ID  SOURCE_ID  TARGET_ID  USER_NAME
    //              TYPE   STATUS  DELETED  CONTENT  DATE_SENT  THREAD_ID
    //              NAME  PARENT_MESSAGE_ID  INCOMING_MESSAGE  LIKES
    //              GENERIC_MESSAGE_ID  LAST_UPDATE_TIMESTAMP



    private static final String DB_NAME = "IMDataBase";
    /**
     * Drives both the onCreate branch and SQLiteOpenHelper's decision to call onUpgrade when the
     * stored version is lower.
     */
    private static final int DATABASE_VERSION = 3;

    private static DatabaseManager instance;

    /**
     * Synchronized so concurrent first calls create one instance; the argument is not used, and
     * the helper is always built from the application context.
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(EllariaApplication.getAppContext());
        }
        return instance;
    }
    public DatabaseManager(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Utils.Log("SQLITE", "onCreate");
        // The switch is on the constant, not on a runtime value, so with version 3 only the V2
        // tables and their three indexes are created.
        switch (DATABASE_VERSION) {
            case 1:
            case 2:
                db.execSQL(CREATE_IM_TABLE_V1);
                db.execSQL(CREATE_THREADS_V1);
                break;

            case 3:
                db.execSQL(CREATE_IM_TABLE_V2);
                db.execSQL("CREATE INDEX THREAD_ID_INDEX ON IM_TABLE (THREAD_ID)");
                db.execSQL(CREATE_THREADS_V2);
                db.execSQL("CREATE INDEX LAST_MESSAGE_ID_INDEX ON THREADS2 (LAST_MESSAGE_ID)");
                db.execSQL("CREATE INDEX LAST_MESSAGE_INCOMING_INDEX ON THREADS2 (LAST_MESSAGE_INCOMING)");
                break;
            default:
                break;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only case 3 has steps, so an upgrade to any other version changes nothing.
        if (newVersion > oldVersion) {
            Utils.Log("SQLITE", "onUpgrade V" + newVersion);
            switch (newVersion) {

                case 3:
                    Utils.Log("SQLITE", "Upgrade start");
                    // The progress broadcast is posted to the main looper rather than sent here,
                    // because onUpgrade runs on whichever thread first opens the database.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(getShowDialog());
                    try {
                        // SQLITE CREATE STATMNTS
                        db.execSQL(DatabaseManager.CREATE_THREADS_V2);
                        db.execSQL("CREATE INDEX LAST_MESSAGE_ID_INDEX ON THREADS2 (LAST_MESSAGE_ID)");
                        db.execSQL("CREATE INDEX LAST_MESSAGE_INCOMING_INDEX ON THREADS2 (LAST_MESSAGE_INCOMING)");

                        //Delete duplicated
                        db.execSQL("DELETE FROM THREADS WHERE ID NOT IN (SELECT MIN(ID) FROM THREADS GROUP BY SOURCE_ID)\n");
                        // Insert Source and Username
                        db.execSQL("INSERT INTO THREADS2 (SOURCE_ID, USER_NAME) SELECT SOURCE_ID, USER_NAME FROM THREADS");

                        // Get Informations from the last messages, for each thread.
                        updateThreadsForV2(db);

                        // NOW WE UPDATE THE IM TABLE
                        db.execSQL("ALTER TABLE IM_TABLE ADD COLUMN NAME TEXT");
                        db.execSQL("ALTER TABLE IM_TABLE ADD COLUMN PARENT_MESSAGE_ID BIGINT DEFAULT 0");
                        db.execSQL("ALTER TABLE IM_TABLE ADD COLUMN INCOMING_MESSAGE BOOLEAN");
                        db.execSQL("ALTER TABLE IM_TABLE ADD COLUMN LIKES INTEGER");
                        db.execSQL("ALTER TABLE IM_TABLE ADD COLUMN GENERIC_MESSAGE_ID BIGINT DEFAULT (0)");
                        db.execSQL("ALTER TABLE IM_TABLE ADD COLUMN LAST_UPDATE_TIMESTAMP BIGINT DEFAULT (-1)");


                        db.execSQL("CREATE INDEX THREAD_ID_INDEX ON IM_TABLE (THREAD_ID)");

                        // Runs after the ALTERs because it writes the new INCOMING_MESSAGE column,
                        // and it copies the new THREADS2 IDs into THREAD_ID.
                        updateIMDataBaseForV2(db);

                        Utils.Log("SQLITE", "Finish");
                        db.execSQL("DROP TABLE IF EXISTS " + THREADS);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        onUpgradeFailed(db, handler);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        onUpgradeFailed(db, handler);
                        break;
                    }

                    handler.post(getHideDialog());

                    break;
            }


        }
    }


    /**
     * Fills the THREADS2 rows created from THREADS by copying their SOURCE_ID and USER_NAME. For
     * each old thread, read from last row to first, it loads the single newest related IM_TABLE
     * row and builds a UserThread holding that message, its direction and an unread count. It then
     * writes TYPE, NAME, last message fields, FAVORITE and NEW_MESSAGES_COUNTER to the THREADS2
     * row with the same SOURCE_ID. A thread with no matching message gets no update and keeps
     * TYPE's default of 1, with the other columns null.
     */
    private void updateThreadsForV2(SQLiteDatabase db) {

        ArrayList<UserThread> userRows = new ArrayList<UserThread>();

        Cursor cursor;
        cursor = db.rawQuery("SELECT * FROM THREADS", null);
        int size = cursor.getCount();
        if (size > 0) {
            cursor.moveToLast();
            for (int i = size; i > 0; i--) {

                // THREADS column positions: 0 ID, 1 SOURCE_ID, 3 USER_NAME.
                int threadID = cursor.getInt(0);
                Long sourceId = cursor.getLong(1);
                String userName = cursor.getString(3);

                // Query the last message.
                Cursor imCursor = db.rawQuery("SELECT * FROM IM_TABLE WHERE SOURCE_ID='" + sourceId + "' OR SOURCE_ID='" +
                        UserInstance.getInstance().getmUserId()+"'" + " AND TARGET_ID='" + sourceId + "'" + " ORDER BY ID DESC LIMIT 1 ", null);

                int imSize = imCursor.getCount();
                if (imSize > 0) {
                    imCursor.moveToLast();
                    // LIMIT 1 means this loop runs at most once per thread.
                    for (int j = imSize; j > 0; j--) {

                        int messageDataBaseID = imCursor.getInt(0);
                        int type = imCursor.getInt(5);

                        String content = imCursor.getString(8);
                        String date = imCursor.getString(9);
                        int msgStatus = imCursor.getInt(6);
                        // Collapses doubled single quotes back to one, so the stored preview
                        // matches the message text.
                        if(content.contains("''")) {
                            content = content.replaceAll("''","'");
                        }


                        PrivateMessage message = new PrivateMessage(0L, sourceId, 0L, userName, type, msgStatus, false, content, date, messageDataBaseID);


                        UserThread userThread = new UserThread(sourceId, userName, threadID, 0, date, false,1, message, 0);

                        if(type == 3){
                            JsonMessage jsonMessage = DB_LoadIUserMessages.parseJsonType3(content);
                            if(jsonMessage != null) {
                                userThread.getLastMessage().setJsonMessage(jsonMessage);
                            }
                        }
                        // Column 1 is SERVER_MESSAGE_ID; a value of 1 is read as an outgoing
                        // message and every other value as incoming.
                        if(imCursor.getLong(1) == 1){
                            userThread.getLastMessage().setIsIncomingMessage(false);
                        }else{
                            userThread.getLastMessage().setIsIncomingMessage(true);
                        }
                        int status = 0;
                        // status becomes 0 | 8 = 8, the IS_PUBLIC flag, so the count below covers
                        // rows from this source whose STATUS is exactly 0 or exactly 8.
                        status |= Status.IS_PUBLIC.getStatusValue();
                        // Query for unread messages
                        int unreadMessagesCount = 0;
                        Long serverMessageId = imCursor.getLong(1);
                        // For a last message treated as outgoing, the counter stays 0 without
                        // querying.
                        if (serverMessageId != 1) {
                            Cursor unReadCursor = db.rawQuery("SELECT COUNT(*) FROM IM_TABLE WHERE SOURCE_ID='" + sourceId + "' AND STATUS='0' OR SOURCE_ID='" + sourceId + "' AND STATUS='" + status + "'", null);

                            if (unReadCursor != null) {
                                unReadCursor.moveToFirst();
                                unreadMessagesCount = unReadCursor.getInt(0);
                                unReadCursor.close();
                            }
                        }

                        userThread.setUnReadMessages(unreadMessagesCount);

                        userRows.add(userThread);

                        imCursor.moveToPrevious();
                    }
                }
                imCursor.close();

                cursor.moveToPrevious();
            }


            // Update Threads
            for (UserThread userThread : userRows) {
                ContentValues cv = new ContentValues();

                // Old thread IDs from 10000 to 20000 inclusive map to type 2 and all others to
                // type 1; for example, 15000 gives 2 and 9999 gives 1.
                if (userThread.getThreadID() >= 10000 && userThread.getThreadID() <= 20000) {
                    cv.put("TYPE", 2);
                } else {
                    cv.put("TYPE", 1);
                }
                cv.put("NAME", userThread.getUserName());
                cv.put("LAST_MESSAGE_ID", userThread.getLastMessage().getDataBaseID());
                cv.put("LAST_MESSAGE_INCOMING", userThread.getLastMessage().isIncomingMessage());
                cv.put("FAVORITE", 0);
                cv.put("NEW_MESSAGES_COUNTER", userThread.getUnReadMessages());
                cv.put("DATE", userThread.getDate());

                db.update(THREADS2, cv, "SOURCE_ID=" + userThread.getUserId(), null);

            }
        }
        cursor.close();
    }


    /**
     * For each THREADS2 row, tags that party's messages with the new thread ID. Messages from the
     * party are marked incoming (1), and messages from the current user to the party are marked
     * outgoing (0). If the party's ID equals the current user's, the second update runs last and
     * leaves those rows at 0.
     */
    private void updateIMDataBaseForV2(SQLiteDatabase db) {

        Cursor cursor = db.rawQuery("SELECT * FROM " + THREADS2, null);
        int size = cursor.getCount();

        if (size > 0) {
            cursor.moveToLast();
            for (int i = size; i > 0; i--) {

                int ID = cursor.getInt(0);
                Long sourceId = cursor.getLong(1);


                ContentValues cv = new ContentValues();

                cv.put("THREAD_ID", ID);
                cv.put("INCOMING_MESSAGE", 1); //Set true = Incoming
                db.update(IM_TABLE, cv, "SOURCE_ID='" + sourceId + "'", null); // Received messages

                ContentValues cv1 = new ContentValues();
                cv1.put("THREAD_ID", ID);
                cv1.put("INCOMING_MESSAGE", 0); //Set false = Out coming Message
                db.update(IM_TABLE, cv1, "SOURCE_ID='" + UserInstance.getInstance().getmUserId() + "'" + " AND TARGET_ID='" + sourceId + "'", null); // Sent messages


                cursor.moveToPrevious();
            }
        }
        cursor.close();

    }

    /**
     * Leaves an empty V3 schema of THREADS2 and IM_TABLE, so local history is lost. It clears the
     * "restoredFriendList" setting and then posts the failure broadcast to the main thread.
     */
    private void onUpgradeFailed(SQLiteDatabase db, Handler handler) {
        db.execSQL("DROP TABLE IF EXISTS " + THREADS);
        db.execSQL("DROP TABLE IF EXISTS " + THREADS2);
        db.execSQL("DROP TABLE IF EXISTS " + IM_TABLE);
        Utils.saveBooleanToSettings(mContext, "restoredFriendList", false);
        // SQLITE CREATE STATMNTS
        db.execSQL(DatabaseManager.CREATE_THREADS_V2);
        db.execSQL(DatabaseManager.CREATE_IM_TABLE_V2);
        handler.post(getDataBaseUpdateFailed());
    }


    /**
     * Each of the three runnables sends a broadcast with its own action through a PendingIntent
     * that uses request code 0 and FLAG_UPDATE_CURRENT. A cancelled intent is only printed, never
     * rethrown.
     */
    private Runnable getShowDialog() {
        Runnable showDialog = new Runnable() {
            @Override
            public void run() {
                try {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction("in.ellaria.updating_database_start");
                    PendingIntent.getBroadcast(mContext, 0, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT).send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        };
        return showDialog;
    }


    private Runnable getHideDialog() {
        Runnable hideDialog = new Runnable() {
            @Override
            public void run() {
                try {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction("in.ellaria.updating_database_ended");
                    PendingIntent.getBroadcast(mContext, 0, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT).send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        };
        return hideDialog;
    }

    private Runnable getDataBaseUpdateFailed() {
        Runnable dataBaseUpdateFailed = new Runnable() {
            @Override
            public void run() {
                try {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction("in.ellaria.updating_database_failed");
                    PendingIntent.getBroadcast(mContext, 0, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT).send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        };
        return dataBaseUpdateFailed;
    }


    /**
     * Returns one UserThread per THREADS2 row, built from SOURCE_ID, USER_NAME, LAST_MESSAGE_ID
     * and TYPE. It reads these by position in the CREATE_THREADS_V2 column order, 1, 3, 5 and 2.
     */
    public List<UserThread> getThreadsForDropDown() {
        List<UserThread> recordsList = new ArrayList<UserThread>();

        // Select all non-type-2 threads
        String selectQuery = "";

            selectQuery += "SELECT * FROM " + DatabaseManager.THREADS2;

            // LIKE compares as text, so an integer TYPE of 2 matches '2' and those rows are left
            // out.
            selectQuery +=  " WHERE TYPE NOT LIKE '2'";


        // Opens through the singleton rather than this instance, so it reads the shared database
        // whichever instance it is called on.
        SQLiteDatabase  db = DatabaseManager.getInstance(EllariaApplication.getAppContext()).getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {

                String objectName = cursor.getString(3);
                long userId = cursor.getLong(1);
                int lastMsgId = cursor.getInt(5);
                int threadType = cursor.getInt(2);

                UserThread myObject = new UserThread(userId, objectName,lastMsgId);
                myObject.setThreadType(threadType);
                recordsList.add(myObject);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return recordsList;
    }


    /**
     * The count is the number of rows in the full joined result, taken from the cursor. Flags 8
     * and 256 are Status.IS_PUBLIC and Status.MESSAGE_DISMISSED.
     */
    public int getThreadsCounter(DatabaseManager dataBaseManager){
        // Count incoming public, non-dismissed messages in non-type-2 threads

        SQLiteDatabase db = dataBaseManager.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM " + DatabaseManager.IM_TABLE +" INNER JOIN "+
                DatabaseManager.THREADS2+ " ON (" + DatabaseManager.IM_TABLE + ".THREAD_ID = " +DatabaseManager.THREADS2+
                ".ID)"+ " WHERE " +DatabaseManager.THREADS2+".TYPE NOT LIKE '2'"+
                " AND " + DatabaseManager.IM_TABLE + ".INCOMING_MESSAGE='1'" +
                " AND " + DatabaseManager.IM_TABLE + ".STATUS & 8 LIKE '8'" + " AND " + DatabaseManager.IM_TABLE + ".STATUS & 256 NOT LIKE '256' ", null );

        cursor.moveToFirst();
        Utils.Log("threadload","cursor public size:  "+cursor.getCount());
        int counter = cursor.getCount();
        cursor.close();

        return counter;
    }

    /**
     * Returns true when at least one message to objTargetID without the IS_PUBLIC bit has a
     * DATE_SENT later than now minus 30 minutes. SQLite's datetime() gives UTC text 'YYYY-MM-DD
     * HH:MM:SS', so the text comparison holds only for DATE_SENT in that form. Any exception is
     * printed and the result stays false.
     */
    public boolean isLastMessageOld30Minutes(String objTargetID) {

        boolean isOld = false;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance(EllariaApplication.getAppContext()).getWritableDatabase();

            // Non-public messages sent to the target within the last 30 minutes.
            Cursor imCursor = db.rawQuery("SELECT * FROM IM_TABLE WHERE TARGET_ID = ? AND STATUS & 8 = 0 AND DATE_SENT > datetime('now','-30 minutes') ", new String[]{objTargetID});
            Utils.Log("30min", "" + imCursor.getCount());

            if (imCursor.getCount() > 0) {
                isOld = true;
            }
            imCursor.close();

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isOld;
    }


    /**
     * Picks one random TYPE 1 message whose CONTENT is at most 60 characters and returns CONTENT,
     * column 8. It returns an empty string when no row matches.
     */
    public String getRandomString(SQLiteDatabase db){

        Cursor cursor = db.rawQuery("SELECT * FROM IM_TABLE WHERE TYPE = '1'" + " AND length(CONTENT) <= 60 " + "ORDER BY Random() LIMIT 1", null);

        if (!cursor.moveToFirst()) {
            cursor.close();
            return "";
        }
        String result = cursor.getString(8);
        cursor.close();
        if(result.length()>60){
           result = getRandomString(db);
        }else{
            Utils.Log("30minn",result);
        }
        return result;
    }



}
