/*
 * Adds one chat thread row per given user to the local SQLite database on a background thread,
 * then broadcasts a notice on the main thread. doInBackground touches the database only when the
 * list is non-empty. addUsersToDB opens the writable database and picks the write path by schema
 * version: version 2 uses the THREADS table and every other version uses THREADS2. Both paths
 * first look up existing rows by SOURCE_ID and keep column 0 of the last match. onPostExecute
 * sends the MESSAGE_ADDED_TO_DB broadcast only when doInBackground returned true.
 */
package in.ellaria.database;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.squareup.okhttp.OkHttpClient;

import in.ellaria.model.UserWithRoomType;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DB_AddChatRooms extends AsyncTask<String, Void, Boolean> {

	private Context mContext;

	private DatabaseManager mOH;
	private SQLiteDatabase mDB;

	private ArrayList<UserWithRoomType> usersArrayList;

	private OkHttpClient client = Utils.getDefaultClient();

	public DB_AddChatRooms(Context context, ArrayList<UserWithRoomType> usersArrayList) {
		mContext = context;

		this.usersArrayList = usersArrayList;

	}

	@Override
	protected Boolean doInBackground(String... params) {
		// True means the writes were attempted, not that rows were inserted. SQL errors are caught
		// and printed inside the add methods, so any non-empty list yields true even if its
		// inserts failed.
		boolean addSuccessfull = false;

		if (usersArrayList.size() > 0) {

			addUsersToDB();
			addSuccessfull = true;

		}

		return addSuccessfull;
	}

	@Override
	protected void onPostExecute(Boolean addSuccessfull) {
		super.onPostExecute(addSuccessfull);

		if (addSuccessfull) {
			Intent msgIntent = new Intent();
			msgIntent.setAction("in.ellaria.MESSAGE_ADDED_TO_DB");

			try {
				// The action is wrapped in a PendingIntent with request code 0 and
				// FLAG_UPDATE_CURRENT, then sent as a broadcast; a cancelled PendingIntent is only
				// printed.
				PendingIntent.getBroadcast(mContext, 0, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT).send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}

		// This is logged on every completion, including the empty-list case where no broadcast is
		// sent.
		Utils.Log("Chat", "New chat added to THREADS2");

	}

	private void addUsersToDB() {
		mOH = DatabaseManager.getInstance(mContext);
		mDB = mOH.getWritableDatabase();
		Utils.Log("test", "add");
		// Schema version 2 selects the THREADS layout; any other version, for example 3, falls to
		// default and writes THREADS2.
		switch (mDB.getVersion()) {
			case 2:
				addV1();
				break;
			default:
				addV2();
				break;
		}
	}
	private void addV1(){
		String sql;
		// The try wraps the whole loop, so the first SQLException stops processing for every
		// remaining user.
		try {
			for (UserWithRoomType user : usersArrayList) {
				sql = "SELECT * FROM THREADS WHERE SOURCE_ID=?";
				Cursor cursor = mDB.rawQuery(sql, new String[] { String.valueOf(user.getUserID()) });
				// count stays -1 when rawQuery returns no cursor, so the row walk is skipped and
				// threadID stays null.
				int count = -1;
				if (cursor != null) {
					count = cursor.getCount();
				}
				Long threadID = null;
				if (count > 0) {
					cursor.moveToFirst();
					// Every matching row is visited, so threadID ends as column 0 of the last one;
					// with two rows holding 4 and 9 there, threadID becomes 9.
					for (int i = 0; i < count; i++) {
						threadID = cursor.getLong(0);
						cursor.moveToNext();
					}
				}
				if (cursor != null)
					cursor.close();

				String userName = user.getUserName();

				// When a thread exists, its value is passed as ID so the write refers to that same
				// row; otherwise ID is left out of the insert.
				if (threadID != null)
					mDB.execSQL("INSERT OR REPLACE INTO THREADS (ID, SOURCE_ID, TARGET_ID, USER_NAME) VALUES (?,?,?,?)", new Object[] { String.valueOf(threadID),
							String.valueOf(user.getUserID()), String.valueOf(UserInstance.getInstance().getmUserId()), userName });
				else
					mDB.execSQL("INSERT OR REPLACE INTO THREADS (SOURCE_ID, TARGET_ID, USER_NAME) VALUES (?,?,?)", new Object[] { String.valueOf(user.getUserID()),
							String.valueOf(UserInstance.getInstance().getmUserId()), userName });
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	private void addV2(){
		Utils.Log("test", "add V2");
		// The try wraps the whole loop, so the first SQLException or NullPointerException stops
		// processing for every remaining user.
		try {
			SimpleDateFormat gmtDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			Calendar c = Calendar.getInstance();
			// DATE is stored as GMT text in yyyy-MM-dd HH:mm:ss form. Calendar.getInstance
			// captures the time once, so every row inserted in one run carries the same timestamp.
			gmtDateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			for (UserWithRoomType user : usersArrayList) {
				String sql = "SELECT * FROM THREADS2 WHERE SOURCE_ID=?";

				Cursor cursor = mDB.rawQuery(sql, new String[] { String.valueOf(user.getUserID()) });
				int count = -1;
				if (cursor != null) {
					count = cursor.getCount();
				}
				Long threadID = null;
				if (count > 0) {
					cursor.moveToFirst();
					for (int i = 0; i < count; i++) {
						threadID = cursor.getLong(0);
						cursor.moveToNext();
					}
				}
				if (cursor != null)
					cursor.close();

				// Only users without an existing THREADS2 row get one; existing threads are left
				// untouched, so running the task again for the same user adds nothing.
				if (threadID == null) {
					String gmtDateTime = gmtDateTimeFormat.format(c.getTime());
					// A new thread starts with no last message (-1), an unread counter of 0, and
					// FAVORITE, FOLLOWING and STATUS all set to 0.
					ContentValues cv = new ContentValues();
					cv.put("SOURCE_ID", Long.valueOf(user.getUserID()));
					cv.put("TYPE", Integer.valueOf(user.getChatRoomType()));
					cv.put("USER_NAME", user.getUserName());
					cv.put("NAME", user.getUserName());
					cv.put("LAST_MESSAGE_ID", -1);
					cv.put("LAST_MESSAGE_INCOMING", false);
					cv.put("NEW_MESSAGES_COUNTER", 0);
					cv.put("DATE", gmtDateTime);
					cv.put("FAVORITE", 0);
					cv.put("FOLLOWING", 0);
					cv.put("STATUS",0);

					mDB.insert("THREADS2", null, cv);
					Utils.Log("test", "added chat room type " + user.getChatRoomType());
				}
			}		
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}
}
