/*
 * Stores a batch of received private messages in the local SQLite database on a background thread,
 * then on the main thread raises notifications, confirms receipt and broadcasts the result.
 * doInBackground opens the writable database and uses the THREADS and IM_TABLE layout for schema
 * version 2, and the THREADS2 and IM_TABLE layout for any other version. Each write path finds or
 * creates the conversation thread, keyed by the sender ID, or by the target ID when the current
 * user sent the message. It then inserts messages not already stored and fills the shared fields
 * messagesAdded, privateExist, updateMessageArrived and confirmMessages, which onPostExecute reads
 * afterwards. fromServer selects the NEW_MESSAGES_ARRIVED action with notification extras;
 * otherwise the action is MESSAGE_ADDED_TO_DB.
 */
package in.ellaria.database;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import in.ellaria.EllariaApplication;
import in.ellaria.im.AsyncConfirmMessageReceived;
import in.ellaria.model.PrivateMessage;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DB_AddMessagesFromServerToDB extends AsyncTask<Void, Void, Boolean> {

	private Context mContext;

	private DatabaseManager mOH;
	private SQLiteDatabase mDB;

	private boolean fromServer;
	private ArrayList<PrivateMessage> messagesArrayList;
	/**
	 * Holds the server IDs that will be confirmed. An ID is added even when its message was
	 * already stored, but not when that message's SQL step threw.
	 */
	private ArrayList<String> confirmMessages;

	/**
	 * Set only by the V2 path, when a newly inserted message is not public or belongs to chat room
	 * type 3; it switches notifications to private mode.
	 */
	private boolean privateExist = false;
	/**
	 * Set only when a type 6 update message actually changed a local IM_TABLE row.
	 */
	private boolean updateMessageArrived;

	/**
	 * Becomes true once any message in the batch was not yet in IM_TABLE.
	 */
	private boolean messagesAdded;

	public DB_AddMessagesFromServerToDB(Context mContext, ArrayList<PrivateMessage> messagesArrayList, boolean fromServer) {
		this.mContext = mContext;
		this.messagesArrayList = messagesArrayList;
		this.fromServer = fromServer;

		this.messagesAdded = false;
		this.updateMessageArrived = false;

	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean addSuccessfull;

		try {
			confirmMessages = new ArrayList<String>();

			mOH = DatabaseManager.getInstance(mContext);
			mDB = mOH.getWritableDatabase();

			switch (mDB.getVersion()) {
				case 2:
					addMessagesV1();
					break;
				default:
					addMessagesV2();
					break;
			}

			addSuccessfull = true;

		} catch (RuntimeException e) {
			// Only exceptions that escape the per-message SQLException catches reach here, which
			// ends the batch early. Messages written before the failure stay in the database, and
			// their IDs stay queued for confirmation.
			e.printStackTrace();

			addSuccessfull = false;
		}

		return addSuccessfull;
	}

	@Override
	protected void onPostExecute(Boolean addSuccessfull) {
		super.onPostExecute(addSuccessfull);

		Intent msgIntent = new Intent();
		if (fromServer) {
			if (updateMessageArrived) {
				msgIntent.putExtra("updateMessageArrived", true);
			}

			msgIntent.setAction("in.ellaria.NEW_MESSAGES_ARRIVED");
			if (messagesAdded) {
				// Private content always notifies in private mode. Otherwise a notification is
				// raised only when Utils.isAppNotOpened24hours is true and the app is not in the
				// foreground.
				if (privateExist) {
					Utils.generateNotifications(mContext, messagesArrayList, true);
				} else if (Utils.isAppNotOpened24hours() && !EllariaApplication.getInstance().isAppInForeground()) {
					Utils.generateNotifications(mContext, messagesArrayList, false);
				}

			}
			if (privateExist) {
				msgIntent.putExtra("privateExist", true);
				Utils.Log("newMsgA", "send brodcast private exist");
			} else {
				msgIntent.putExtra("privateExist", false);
				Utils.Log("newMsgA", "send brodcast not private exist");
			}
		} else {
			msgIntent.setAction("in.ellaria.MESSAGE_ADDED_TO_DB");
		}

		if (messagesArrayList != null && messagesArrayList.size() > 0) {
			// The userId extra comes from the last message in the list; with messages from users 5
			// then 8, the receiver gets 8.
			msgIntent.putExtra("userId", messagesArrayList.get(messagesArrayList.size() - 1).getSourceUserId());
		}

		if (confirmMessages != null && confirmMessages.size() > 0) {
			new AsyncConfirmMessageReceived(confirmMessages).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}

		try {
			// The broadcast is sent whatever doInBackground returned, because addSuccessfull is
			// not checked here.
			PendingIntent.getBroadcast(mContext, 0, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT).send();
		} catch (PendingIntent.CanceledException | NullPointerException e) {
			e.printStackTrace();
		}

	}

	private void addMessagesV1() {

		for (PrivateMessage privateMessage : messagesArrayList) {
			String sql;

			try {

				long sourceID;
				sourceID = privateMessage.getSourceUserId();
				// Messages sent by the current user are filed under the recipient, so both
				// directions of a conversation share one SOURCE_ID. For a message from 7 to 3 when
				// the current user is 7, sourceID becomes 3.
				if (sourceID == Long.valueOf(UserInstance.getInstance().getmUserId()).longValue()) {
					sourceID = privateMessage.getTargetUserId();
				}

				Long threadID = null;
				String userName = privateMessage.getUserName();
				String content;
				content = privateMessage.getContent();

				// threadID is always null here, so each message deletes and re-inserts the THREADS
				// row for sourceID, then reads column 0 of it back as the thread ID.
				if (threadID == null) {

					mDB.execSQL("DELETE FROM THREADS WHERE SOURCE_ID=?", new Object[] { String.valueOf(sourceID) });

					mDB.execSQL("INSERT OR REPLACE INTO THREADS (SOURCE_ID, TARGET_ID, USER_NAME) VALUES (?,?,?)", new Object[] { String.valueOf(sourceID),
							String.valueOf(UserInstance.getInstance().getmUserId()), userName });

					sql = "SELECT * FROM THREADS WHERE SOURCE_ID=?";
					Cursor cursor = mDB.rawQuery(sql, new String[] { String.valueOf(sourceID) });
					int count = cursor.getCount();
					if (count > 0) {
						cursor.moveToFirst();
						for (int i = 0; i < count; i++) {
							threadID = cursor.getLong(0);
							cursor.moveToNext();
						}
					}
					cursor.close();
				}

				sql = "SELECT * FROM IM_TABLE WHERE SERVER_MESSAGE_ID=? AND SOURCE_ID=?";
				// A message counts as a duplicate when both its server message ID and its sender
				// ID match a stored row.
				Cursor cursor = mDB.rawQuery(sql, new String[] { String.valueOf(privateMessage.getServerMessageId()), String.valueOf(privateMessage.getSourceUserId()) });
				int count = cursor.getCount();
				if (count < 1) {

					userName = privateMessage.getUserName();

					messagesAdded = true;
					// Rows with the same server message ID from another sender are removed first,
					// so after the insert exactly one row holds that server ID.
					mDB.execSQL("DELETE FROM IM_TABLE WHERE SERVER_MESSAGE_ID=?", new Object[] { String.valueOf(privateMessage.getServerMessageId()) });

					mDB.execSQL("INSERT INTO IM_TABLE (SERVER_MESSAGE_ID ," + "SOURCE_ID ," + "TARGET_ID ," + "USER_NAME ," + "TYPE ," + "STATUS ," + "DELETED ," + "CONTENT ,"
							+ "DATE_SENT, THREAD_ID) VALUES (?,?,?,?,?,?,?,?,?,?)", new Object[] { String.valueOf(privateMessage.getServerMessageId()),
							String.valueOf(privateMessage.getSourceUserId()), String.valueOf(privateMessage.getTargetUserId()), userName,
							String.valueOf(privateMessage.getType()), String.valueOf(privateMessage.getStatus()), String.valueOf(privateMessage.isDeleted()), content,
							String.valueOf(privateMessage.getDate()), String.valueOf(threadID) });
				}
				cursor.close();

				confirmMessages.add(String.valueOf(privateMessage.getServerMessageId()));
			} catch (android.database.SQLException e) {
				e.printStackTrace();
			}
		}
	}

	private void addMessagesV2() {

		for (PrivateMessage privateMessage : messagesArrayList) {
			String sql;
			try {

				// Type 6 messages carry a JSON command instead of chat text. They are never stored
				// as rows; they only patch an existing local message.
				if (privateMessage.getType() == 6) {
					Utils.Log("test", "Update Message!!  = " + privateMessage.getContent());
					handleUpdateMessageType6(privateMessage.getContent(), mDB);
				} else {

					long sourceID;
					sourceID = privateMessage.getSourceUserId();
					if (sourceID == Long.valueOf(UserInstance.getInstance().getmUserId()).longValue()) {
						sourceID = privateMessage.getTargetUserId();
					}

					int count;
					int newMessagesCounter = 0;
					Long threadID = null;
					String userName = privateMessage.getUserName();
					sql = "SELECT * FROM THREADS2 WHERE SOURCE_ID='" + String.valueOf(sourceID) + "'";
					Cursor cursor = mDB.rawQuery(sql, null);
					count = cursor.getCount();
					if (count > 0) {
						cursor.moveToFirst();
						for (int i = 0; i < count; i++) {
							// Column 0 is read as the thread ID and column 7 as the unread
							// counter, so this depends on the THREADS2 column order; with several
							// matching rows, the last one wins.
							threadID = cursor.getLong(0);
							newMessagesCounter = cursor.getInt(7);
							cursor.moveToNext();
						}
					}
					cursor.close();

					if (threadID == null) {

						ContentValues cv = new ContentValues();
						cv.put("SOURCE_ID", sourceID);
						cv.put("TYPE", privateMessage.getChatRoomType());
						cv.put("USER_NAME", userName);
						cv.put("NAME", userName);
						cv.put("LAST_MESSAGE_ID", -1);
						cv.put("LAST_MESSAGE_INCOMING", false);
						cv.put("NEW_MESSAGES_COUNTER", 0);
						cv.put("DATE", "");
						cv.put("FAVORITE", 0);

						// A missing thread is created with an empty DATE, and the row ID returned
						// by insert becomes threadID; insert returns -1 on error.
						threadID = mDB.insert("THREADS2", null, cv);
					}

					sql = "SELECT * FROM IM_TABLE WHERE SERVER_MESSAGE_ID=? AND SOURCE_ID=?";
					// Unlike V1, duplicates are matched on the original user ID rather than on the
					// thread's sourceID.
					cursor = mDB.rawQuery(sql, new String[] { String.valueOf(privateMessage.getServerMessageId()), String.valueOf(privateMessage.getOriginalUserID()) });

					count = cursor.getCount();
					if (count < 1) {
						String generatedName = privateMessage.getOriginalUserName();
						String generatedNameForForward = privateMessage.getOriginalName();

						String content = privateMessage.getContent();
						messagesAdded = true;

						boolean containPrivate = false;

						// A non-public status marks both this message and the whole batch as
						// private.
						if (!containPrivate && !Status.isPublic(privateMessage.getStatus())) {
							containPrivate = true;
							privateExist = true;
						}

						// Chat room type 3 makes the batch private for notifications without
						// setting containPrivate, so the thread's FAVORITE flags stay as they are.
						if (privateMessage.getChatRoomType() == 3) {
							privateExist = true;
						}

						ContentValues cv = new ContentValues();
						cv.put("SERVER_MESSAGE_ID", privateMessage.getServerMessageId());
						cv.put("SOURCE_ID", Long.valueOf(privateMessage.getOriginalUserID()));
						cv.put("TARGET_ID", privateMessage.getTargetUserId());
						cv.put("USER_NAME", generatedName);
						// Forwarded messages store the original name in NAME; all other messages
						// store the message's own user name.
						if (privateMessage.isForwardedMessage()) {
							cv.put("NAME", generatedNameForForward);
						} else
							cv.put("NAME", privateMessage.getUserName());
						cv.put("TYPE", privateMessage.getType());
						cv.put("STATUS", privateMessage.getStatus());
						cv.put("DELETED", privateMessage.isDeleted());
						cv.put("CONTENT", content);
						cv.put("DATE_SENT", privateMessage.getDate());
						cv.put("THREAD_ID", threadID);
						// Each stored message is marked incoming and top-level, with
						// PARENT_MESSAGE_ID 0, and is linked to its generic message ID.
						cv.put("PARENT_MESSAGE_ID", 0);
						cv.put("INCOMING_MESSAGE",true);
						cv.put("GENERIC_MESSAGE_ID", Long.valueOf(privateMessage.getGenericMessageID()));


						long messageID = mDB.insert("IM_TABLE", null, cv);

						// Only non-public messages raise the unread counter. A thread at 2 that
						// receives one private message goes to 3, while a public message leaves it
						// at 2.
						if (!Status.isPublic(privateMessage.getStatus()))
							newMessagesCounter++;

						ContentValues cv1 = new ContentValues();
						cv1.put("USER_NAME", userName);
						cv1.put("NAME", userName);
						cv1.put("TYPE", privateMessage.getChatRoomType());
						cv1.put("LAST_MESSAGE_ID", messageID);
						cv1.put("LAST_MESSAGE_INCOMING", true);
						cv1.put("NEW_MESSAGES_COUNTER", newMessagesCounter);
						cv1.put("DATE", privateMessage.getDate());


						// The counter is re-read from THREADS2 before each message, so increments
						// from the same batch accumulate. The thread also points at the newest
						// inserted message and takes that message's date.
						mDB.update("THREADS2", cv1, "ID='" + threadID + "'", null);

						// Only private messages in chat room type 1 set the PRIVATE bit on the
						// thread.
						if (containPrivate && privateMessage.getChatRoomType() == 1) {
							updateThreadStatusV2(threadID, containPrivate);
						}
					}
					cursor.close();
				}
				confirmMessages.add(String.valueOf(privateMessage.getServerMessageId()));
			} catch (android.database.SQLException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Reads the thread row and ORs the PRIVATE flag into column 9, keeping any bits already set,
	 * then writes the result back as FAVORITE. Only the update is guarded by the SQLException
	 * catch; the lookup is not.
	 */
	public void updateThreadStatusV2(long threadId, boolean containPrivate) {
		Cursor cursor;
		String sql = "SELECT * FROM THREADS2 WHERE ID='" + String.valueOf(threadId) + "'";
		cursor = mDB.rawQuery(sql, null);

		int count = cursor.getCount();

		if (count >= 0) {
			cursor.moveToFirst();
			int favorite = cursor.getInt(9);
			Utils.Log("updateThreads", "status before update : " + favorite);
			if (containPrivate) {
				ThreadStatus flag = ThreadStatus.PRIVATE;
				favorite = favorite | flag.flag;
				try {
					ContentValues cv = new ContentValues();
					cv.put("FAVORITE", favorite);
					mDB.update("THREADS2", cv, "ID='" + threadId + "'", null);
					Utils.Log("db_favorite_update", "progress update");
					Utils.Log("updateThreads", "status after update : " + favorite);
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				}

			}

		}
		cursor.close();
	}

	/**
	 * Parses the JSON content. A missing key leaves cmd null, or the generic ID or the local row
	 * ID at -1. Only the generic_msg_id command acts: it finds the IM_TABLE row by client_msg_id,
	 * ORs in the SENT and IS_PUBLIC status bits while keeping the existing ones, and stores the
	 * generic ID. Malformed JSON or an SQL error is only printed, and the caller still confirms
	 * the message.
	 */
	public void handleUpdateMessageType6(String content, SQLiteDatabase mDB) {
		try {
			JSONObject updateMessage = new JSONObject(content);
			String cmd = null;
			if (updateMessage.has("cmd")) {
				cmd = updateMessage.getString("cmd");
			}
			long genericMessageID = -1;
			if (updateMessage.has("generic_msg_id")) {
				genericMessageID = updateMessage.getLong("generic_msg_id");
			}

			int localDataBaseID = -1;

			if (updateMessage.has("client_msg_id")) {
				localDataBaseID = updateMessage.getInt("client_msg_id");
			}

			if (cmd != null) {
				switch (cmd) {
					case "generic_msg_id":
						String sql = "SELECT * FROM IM_TABLE WHERE ID='" + localDataBaseID + "'";

						Cursor cursor = mDB.rawQuery(sql, null);

						int count = cursor.getCount();

						int status = 0;
						if (count > 0) {

							cursor.moveToFirst();

							status = cursor.getInt(cursor.getColumnIndex("STATUS"));
							// mark the message as sent
							Status sent = Status.SENT;
							status = status | sent.flag;
							Status isPublic = Status.IS_PUBLIC;
							status = status | isPublic.flag;// and make it public

							ContentValues cv = new ContentValues();
							cv.put("GENERIC_MESSAGE_ID", genericMessageID);
							cv.put("STATUS", status);

							int updated = mDB.update("IM_TABLE", cv, "ID='" + localDataBaseID + "'", null);
							// updateMessageArrived is set only when the update changed at least
							// one row, so an unknown local ID leaves it false.
							if (updated > 0) {
								updateMessageArrived = true;
							}

						}
						cursor.close();
						break;

					default:
						break;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
