/*
 * Loads either the conversation list or the public feed as UserThread rows on a background thread
 * and returns them through LoadUserThreadsCallback.usersThreadsLoaded. Version 2 databases use
 * loadThreadsV1, which pairs recent THREADS rows with their latest message. Newer databases use
 * loadPublic when isFeed is set, and loadThreadsV2 otherwise. userRows is filled in the background
 * and read in onPostExecute, after the load has finished.
 */
package in.ellaria.database;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import in.ellaria.model.JsonMessage;
import in.ellaria.model.PrivateMessage;
import in.ellaria.model.UserThread;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.util.ArrayList;

public class DB_LoadUserThreads extends AsyncTask<String, Void, Void> {

	private SQLiteDatabase mDB;
	private Activity mContext;
	private LoadUserThreadsCallback response;
	private ArrayList<UserThread> userRows;
	/**
	 * Only loadPublic uses this, as its LIMIT; privateLimit, publicLimit and loadMore appear in
	 * this class only in toString.
	 */
	int limit = 50;
	int privateLimit = 0;
	int publicLimit = 0;

	private boolean loadMore;

	boolean isFeed ;

	public DB_LoadUserThreads(Activity mContext,
			LoadUserThreadsCallback response, boolean loadMore, int limit, boolean isFeed) {
		super();
		this.mContext = mContext;
		this.response = response;
		this.loadMore = loadMore;
		// The caller's value is raised by 50: passing 100 gives LIMIT 150.
		this.limit = limit+50;
		this.isFeed = isFeed;
		this.userRows = new ArrayList<UserThread>();

	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			DatabaseManager mOH = DatabaseManager.getInstance(mContext);
			// Open the database for writing
			mDB = mOH.getWritableDatabase();
			int dbVersion = mDB.getVersion();
			switch (dbVersion) {
			case 2:
				loadThreadsV1();
				break;
			default:
				if(isFeed){
					loadPublic();
				}else {
					loadThreadsV2();
				}

				break;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		if (response != null) {
			response.usersThreadsLoaded(true, userRows);
		}

	}

	private void loadThreadsV1() throws RuntimeException {
		// Takes the 80 highest thread IDs and walks them from the last row back, so the oldest of
		// those is handled first.
		Cursor cThreads = mDB.rawQuery("SELECT * FROM "
				+ "THREADS ORDER BY ID"
				+ " DESC LIMIT " + 80, null);

		int size = cThreads.getCount();
		if (size > 0) {
			cThreads.moveToLast();
			for (int i = size; i > 0; i--) {
				int threadID = cThreads.getInt(0);
				Long source_id = cThreads.getLong(1);

				String user_name = cThreads.getString(3);
				Long target_id = 1L;
				String content = "";
				int unreadMessagesCount = 0;
				int status = cThreads.getInt(9);

				// AND binds before OR: this matches the newest message from the source, or from
				// the current user to the source, and LIMIT 1 keeps at most one row.
				Cursor cMessages = mDB.rawQuery("SELECT * FROM "
						+ "IM_TABLE WHERE "
						+ "SOURCE_ID='" + source_id
						+ "' OR SOURCE_ID='"
						+ UserInstance.getInstance().getmUserId() + "' AND "
						+ "TARGET_ID='" + source_id
						+ "' ORDER BY ID DESC LIMIT 1 ",
						null);

				int size_message = cMessages.getCount();
				if (size_message > 0) {
					cMessages.moveToLast();

					for (int x = size_message; x > 0; x--) {
						int messageDatabaseID = cMessages.getInt(0);
						int type = cMessages.getInt(5);
						content = cMessages.getString(8);
						String message_date = cMessages.getString(9);
						int msgStatus = cMessages.getInt(6);
						Long message_id = cMessages.getLong(1);

						// Collapses doubled single quotes, so "it''s" becomes "it's".
						if (content.contains("''")) {
							content = content.replaceAll("''", "'");
						}
						PrivateMessage privateMessage = new PrivateMessage(
								message_id, source_id, 0L, user_name, type,
								msgStatus, false, content, message_date,
								messageDatabaseID);

						UserThread userrow = new UserThread(source_id,
								user_name, threadID, unreadMessagesCount,
								message_date, false,
								1, privateMessage,
								status);

						if (type == 3) {
							JsonMessage jsonMessage = DB_LoadIUserMessages
									.parseJsonType3(content);
							if (jsonMessage != null) {
								userrow.getLastMessage().setJsonMessage(
										jsonMessage);
							}
						}

						// A value of 1 in column 1 marks the message as outgoing; any other value
						// marks it incoming.
						if (cMessages.getLong(1) == 1) {
							userrow.getLastMessage().setIsIncomingMessage(false);
						} else {
							userrow.getLastMessage().setIsIncomingMessage(true);
						}

						// Only threads whose latest message is incoming and not dismissed get an
						// unread count, and only those are added below.
						if (userrow.getLastMessage().isIncomingMessage()
								&& !userrow.getLastMessage()
										.isMessageDismissed()) {
							int inpublicStatus = in.ellaria.database.Status.IS_PUBLIC.flag;

							// /// get count unread messages
							if (Long.valueOf(cMessages.getLong(1)) != 1) {
								// Counts this source's messages whose STATUS is exactly 0 or
								// exactly the IS_PUBLIC flag; any other combined status is not
								// counted.
								Cursor c_count1 = mDB.rawQuery(
										"SELECT COUNT(*) FROM "
												+ "IM_TABLE"
												+ " WHERE "
												+ "SOURCE_ID"
												+ "='" + source_id + "' AND "
												+ "STATUS"
												+ "='" + 0 + "' OR "
												+ "SOURCE_ID"
												+ "='" + source_id + "' AND "
												+ "STATUS='"
												+ inpublicStatus + "'", null);

								if (c_count1 != null) {
									c_count1.moveToFirst();
									unreadMessagesCount = c_count1.getInt(0);
									c_count1.close();
								}
							}
							userrow.setUnReadMessages(unreadMessagesCount);
						}

						if (userrow.getLastMessage().isIncomingMessage()
								&& !userrow.getLastMessage()
										.isMessageDismissed()) {
							userRows.add(userrow);
						}
						cMessages.moveToPrevious();
					}
				}

				cMessages.close();

				cThreads.moveToPrevious();
			}
		}

		cThreads.close();
	}

	/**
	 * V2 load threads
	 */
	private void loadThreadsV2() throws RuntimeException {
		// The join keeps threads that have a message with status bit 8 clear, excludes type '2'
		// and source '300', and requires a thread DATE within seven days of datetime('now'). GROUP
		// BY then leaves one row per source.
		Cursor cThreads = mDB
				.rawQuery(
						"SELECT * FROM THREADS2 INNER JOIN IM_TABLE"
								+ " ON (THREADS2.ID = IM_TABLE.THREAD_ID)"
								+ " WHERE IM_TABLE.STATUS & 8 = 0"
								+ " AND THREADS2.TYPE NOT LIKE '2'"
								+ " AND (THREADS2.SOURCE_ID NOT LIKE '300')"
								+ " AND THREADS2.DATE >= datetime('now','-7 days')"
								+ " GROUP BY  THREADS2.SOURCE_ID"
								+ " ORDER BY  THREADS2.DATE DESC "
								, null);

		int size = cThreads.getCount();
		Utils.Log("threadload", "cursor private size:  "
				+ cThreads.getCount());
		if (size > 0) {

			cThreads.moveToFirst();
			for (int i = 0; i < size; i++) {

				Utils.Log("threadload", "cursor   "
						+ cThreads.getInt(0) + " "
						+ cThreads.getString(3));

				// SELECT * puts the THREADS2 columns first, so these positions read thread fields.
				int threadID = cThreads.getInt(0);
				Long source_id = cThreads.getLong(1);
				int type = cThreads.getInt(2);
				String user_name = cThreads.getString(3);
				boolean isPublic = cThreads.getInt(6) > 0 ? true : false;
				Long target_id = 1L;
				int unreadMessagesCount = cThreads.getInt(7);
				int status = cThreads.getInt(9);
				boolean isFav = ThreadStatus.isFavorite(status)  ;
				// Each row carries an empty date and a placeholder message. The ids, name, type,
				// unread count and favourite status come from the cursor.
				UserThread userrow = new UserThread(source_id, user_name,
						threadID, unreadMessagesCount, "", isFav, type,
						new PrivateMessage(1), status);
				// The cursor advances in both branches, so each row is visited exactly once; rows
				// with source 300 or 200, or with type 2, are skipped.
				if (!(source_id == 300 || source_id == 200
						|| type == 2 )) {

					userRows.add(userrow);
					cThreads.moveToNext();
				}else {
					cThreads.moveToNext();
				}

			}

		}
		cThreads.close();

	}

	/**
	 * Loads the public feed messages
	 */
	private void loadPublic() throws RuntimeException {


		// Selects messages from non-type-2 threads that are incoming or sent by the current user,
		// with status bit 8 set and bit 256 clear, newest DATE_SENT first and capped at limit. The
		// LIKE tests compare the text of the masked value, which is either the bit or 0.
		Cursor cMessages = mDB
				.rawQuery(
						"SELECT * FROM IM_TABLE INNER JOIN THREADS2"
								+ " ON (IM_TABLE.THREAD_ID = THREADS2.ID)"
								+ " WHERE THREADS2.TYPE NOT LIKE '2'"
								+ " AND (IM_TABLE.INCOMING_MESSAGE='1'"
								+ " OR IM_TABLE.SOURCE_ID='"
								+ UserInstance.getInstance().getmUserId()
								+ "')"
								+ " AND IM_TABLE.STATUS & 8 LIKE '8'"
								+ " AND IM_TABLE.STATUS & 256 NOT LIKE '256'"
								+ " ORDER BY IM_TABLE.DATE_SENT DESC"
								+ " LIMIT " + limit, null);

		cMessages.moveToFirst();

		Utils.Log("threadload", "cursor public size:  "
				+ cMessages.getCount());
		int size_private = cMessages.getCount();

		if (size_private > 0) {
			cMessages.moveToFirst();
			for (int ii = 0; ii < size_private; ii++) {
				Utils.Log("************db", "");
				int messageDataBaseID = cMessages.getInt(0);

				Long serverMessageIdd = cMessages.getLong(1);
				Long msgUserID = cMessages.getLong(2);
				Long targetMsgId = cMessages.getLong(3);
				String msgUserName = cMessages.getString(4);
				int msgType = cMessages.getInt(5);

				int msgStatus = cMessages.getInt(6);
				String content = cMessages.getString(8);
				String date = cMessages.getString(9);
				int threadId = cMessages.getInt(10);
				String name = cMessages.getString(11);
				boolean isPublic = (cMessages.getInt(13) > 0);

				int likes = cMessages.getInt(14);

				long genericMessageID = cMessages.getLong(15);
				long lastUpdateTimeStamp = cMessages.getLong(16);
				// Positions past the IM_TABLE columns come from THREADS2, so this depends on the
				// column order of both tables.
				long threadUserId = cMessages.getLong(18);
				int threadType = cMessages.getInt(19);

				int threadStatus = cMessages.getInt(26);

				PrivateMessage pMessage = new PrivateMessage(serverMessageIdd,
						msgUserID, targetMsgId, msgUserName, msgType,
						msgStatus, false, content, date, messageDataBaseID,
						threadId, isPublic, genericMessageID, likes,
						lastUpdateTimeStamp, threadType, name);

				pMessage.setOriginalUserID(threadUserId);
				// The original user id comes from the thread, while the name is the message's
				// column 11.
				pMessage.setOriginalUserName(cMessages.getString(11));

				UserThread userrow = new UserThread(
						msgUserID,
						cMessages.getString(21),
						threadId,
						0,
						date,
						ThreadStatus.isFavorite(threadStatus), threadType,
						pMessage, threadStatus);

				if (msgType == 3) {
					JsonMessage jsonMessage = DB_LoadIUserMessages
							.parseJsonType3(content);
					if (jsonMessage != null) {
						userrow.getLastMessage().setJsonMessage(jsonMessage);
					}
				}

				// Rows are kept only if column 13 is positive, so fewer than limit rows may be
				// returned.
				if (pMessage.isPublic()) {
					userRows.add(userrow);
				}
				cMessages.moveToNext();
			}
		}
		Utils.Log("threadload", "after loaded " + this.toString());

		cMessages.close();
	}

	@Override
	public String toString() {
		return "DB_LoadUserThreads{" + ", userRows=" + userRows.size()
				+ ", limit=" + limit + ", privateLimit=" + privateLimit
				+ ", publicLimit=" + publicLimit + ", loadMore=" + loadMore
				+ '}';
	}
}
