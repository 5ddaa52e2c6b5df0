/*
 * Builds a feed from one thread, the THREADS2 row whose SOURCE_ID is '300', and reports it as
 * UserThread rows to a LoadUserThreadsCallback. On version 2 databases nothing is loaded, so the
 * callback receives an empty list. Otherwise loadThreadsV2 reads up to 80 of that thread's
 * outgoing, non-sticker messages, newest first, and wraps each in its own UserThread.
 */
package in.ellaria.database;

import android.app.Activity;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import in.ellaria.model.JsonMessage;
import in.ellaria.model.PrivateMessage;
import in.ellaria.model.UserThread;

import java.util.ArrayList;

public class DB_LoadMyFeed extends AsyncTask<String, Void, Void> {

	private SQLiteDatabase mDB;
	private DatabaseManager mOH;
	private Activity mContext;
	private LoadUserThreadsCallback response;
	private ArrayList<UserThread> userRows;

	public DB_LoadMyFeed(Activity mContext, LoadUserThreadsCallback response) {
		super();
		this.mContext = mContext;
		this.response = response;
		this.userRows = new ArrayList<UserThread>();

	}

	@Override
	protected Void doInBackground(String... params) {

		try {
			mOH = DatabaseManager.getInstance(mContext);
			mDB = mOH.getWritableDatabase();
			int dbVersion = mDB.getVersion();
			switch (dbVersion) {
			case 2:

				break;
			default:
				loadThreadsV2();
				break;
			}
		} catch (SQLException e) {
			e.printStackTrace();

		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		// Reports success even if doInBackground caught an exception; the list may then be empty
		// or partial.
		if (response != null) {
			response.usersThreadsLoaded(true, userRows);
		}

	}

	private void loadThreadsV2() throws RuntimeException {
		// Stays -1 when no thread matches, and then no messages are queried.
		int threadID = -1;
		int threadStatus = 0;
		Cursor c1 = mDB
				.rawQuery(
						"SELECT * FROM THREADS2"
								+ " WHERE SOURCE_ID"
								+ "='300'", null);

		if (c1.getCount() > 0) {
			c1.moveToFirst();
			threadID = c1.getInt(0);
			// The thread's flags are in THREADS2's FAVORITE column.
			threadStatus = c1.getInt(9);

		}
		c1.close();

		if (threadID != -1) {
			// In LIKE, _ matches any single character, so any content whose 2nd through 8th
			// characters spell "sticker", followed by at least one more character, is excluded.
			// For example, "Asticker1" is excluded.
			Cursor c = mDB
					.rawQuery(
							"SELECT * FROM IM_TABLE"
									+ " WHERE THREAD_ID"
									+ "='"
									+ threadID
									+ "' AND INCOMING_MESSAGE"
									+ "='0' AND CONTENT"
									+ " NOT LIKE '_sticker_%' ORDER BY "
									+ "DATE_SENT DESC LIMIT "
									+ 80, null);
			int size = c.getCount();

			if (size > 0) {
				c.moveToFirst();
				for (int i = 0; i < size; i++) {

					// Every row gets the same source id; the actual sender's id from SOURCE_ID is
					// kept on the message.
					long sourceId = 300;

					int messageDataBaseID = c.getInt(0);
					long serverMessageId = c.getLong(1);
					int msgStatus = c.getInt(6);

					int type = c.getInt(5);
					String content = c.getString(8);
					String date = c.getString(9);
					String name = c.getString(c
							.getColumnIndex("NAME"));
					String msgUserName = c.getString(c
							.getColumnIndex("USER_NAME"));

					long msgUserID = c
							.getLong(c
									.getColumnIndex("SOURCE_ID"));
					int likes = c.getInt(c
							.getColumnIndex("LIKES"));

					long genericMessageID = c
							.getLong(c
									.getColumnIndex("GENERIC_MESSAGE_ID"));
					long lastUpdateTimeStamp = c
							.getLong(c
									.getColumnIndex("LAST_UPDATE_TIMESTAMP"));

					// The message gets target 0, incoming false and thread type 1, whatever the
					// stored row holds.
					PrivateMessage privateMessage = new PrivateMessage(
							serverMessageId, msgUserID, 0L, msgUserName, type,
							msgStatus , false, content, date,
							messageDataBaseID, threadID, false,
							genericMessageID, likes, lastUpdateTimeStamp,
							1, name);

					UserThread userrow = new UserThread(sourceId, msgUserName,
							threadID, 0, date, false,
							1, privateMessage,
							threadStatus);

					// Type 3 content is parsed as JSON; a null result leaves the message without a
					// JsonMessage.
					if (type == 3) {
						JsonMessage jsonMessage = DB_LoadIUserMessages
								.parseJsonType3(content);
						if (jsonMessage != null) {
							userrow.getLastMessage().setJsonMessage(jsonMessage);
						}
					}
					userRows.add(userrow);

					c.moveToNext();
				}
			}

			c.close();

		}
	}
}
