/*
 * Loads a page of messages for one conversation from SQLite on a background thread and hands them,
 * oldest first, to a DatabaseCallbacks on the UI thread. doInBackground picks the query by
 * database version. Version 2 filters IM_TABLE by sender and target ids. Later versions first look
 * up the THREADS2 row for the source id to get the thread id and type, then select that thread's
 * messages whose status bit 8 is clear. Each row becomes a PrivateMessage, and type 3 rows also
 * get a JsonMessage built by parseJsonType3, which DB_LoadMyFeed and DB_LoadUserThreads reuse.
 */
package in.ellaria.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import in.ellaria.model.AutoReply;
import in.ellaria.model.JsonMessage;
import in.ellaria.model.PrivateMessage;
import in.ellaria.utils.UserInstance;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DB_LoadIUserMessages extends AsyncTask<String, Void, Void> {

	private SQLiteDatabase mDB;
	private DatabaseManager mOH;
	private Context mContext;

	/**
	 * When true, the newest loaded message is flagged for autoplay, but only if it is addressed to
	 * the current user.
	 */
	private boolean playLastVeem;
	private DatabaseCallbacks dataBaseCallbacks;
	/**
	 * Filled in doInBackground and read in onPostExecute; AsyncTask runs the second only after the
	 * first returns.
	 */
	private ArrayList<PrivateMessage> privateMessages;

	/**
	 * Starts as the constructor value; the THREADS2 lookup may overwrite it, and it is stamped on
	 * every message and passed to the callback.
	 */
	private int threadType;

	/**
	 * @param mContext
	 * @param playLastVeem
	 *            autoplay last veeem
	 */
	public DB_LoadIUserMessages(Context mContext, boolean playLastVeem,
			DatabaseCallbacks dataBaseCallbacks, int threadType) {
		super();
		this.mContext = mContext;
		this.privateMessages = new ArrayList<PrivateMessage>();
		this.playLastVeem = playLastVeem;
		this.dataBaseCallbacks = dataBaseCallbacks;
		this.threadType = threadType;
	}

	/**
	 * params[1] and params[2] are parsed as ints, so non-numeric text throws
	 * NumberFormatException, which the RuntimeException handler catches.
	 */
	@Override
	protected Void doInBackground(String... params) {
		/*
		 * params[0] source_id params[1] num_of_messages params[2] thread_id
		 */
		try {
			mOH = DatabaseManager.getInstance(mContext);
			mDB = mOH.getWritableDatabase();
			Cursor c = null;
			switch (mDB.getVersion()) {
			case 2:
				// AND binds tighter than OR, so this matches rows with SOURCE_ID = params[0] plus
				// rows from the current user whose TARGET_ID = params[0], newest ID first.
				c = mDB.rawQuery("SELECT * FROM IM_TABLE WHERE "
						+ "SOURCE_ID=? OR SOURCE_ID='"
						+ UserInstance.getInstance().getmUserId()
						+ "' AND TARGET_ID=? ORDER BY "
						+ "ID DESC LIMIT " + Integer.parseInt(params[1]),
						new String[] { String.valueOf(params[0]),
								String.valueOf(params[0]) });
				break;
			default:

				// params[2] is used only when THREADS2 has no row for the source id, but it is
				// parsed on every call.
				int threadID = Integer.parseInt(params[2]);
				Cursor c1 = mDB.rawQuery("SELECT * FROM "
						+ "THREADS2 WHERE "
						+ "SOURCE_ID=?",
						new String[] { String.valueOf(params[0]) });

				if (c1.getCount() > 0) {
					c1.moveToFirst();
					// Only the first matching row is used; column 0 is taken as the thread id.
					threadID = c1.getInt(0);
					threadType = c1.getInt(c1.getColumnIndex("TYPE"));

				}
				c1.close();
				c = mDB.rawQuery("SELECT * FROM IM_TABLE"
						+ " WHERE THREAD_ID='"
						+ threadID +"'"
						 + " AND STATUS & 8 = 0 ORDER BY "
						+ "ID DESC LIMIT " + Integer.parseInt(params[1]),
						null);
				break;
			}

			int size = c.getCount();
			if (size > 0) {
				// With ID DESC ordering the last row is the oldest, so walking backward builds the
				// list oldest first: IDs 10, 9, 8 come out as 8, 9, 10.
				c.moveToLast();

				for (int i = size; i > 0; i--) {
					// Columns 0 to 9 are read by position, so this depends on IM_TABLE's column
					// order; the rest are looked up by name.
					int id = c.getInt(0);
					Long serverMessageId = c.getLong(1);
					Long sourceId = c.getLong(2);
					Long targetId = c.getLong(3);
					String userName = c.getString(4);
					int type = c.getInt(5);
					int status = c.getInt(6);
					boolean isPrivate = (c.getInt(7) > 0);
					String content = c.getString(8);
					String date = c.getString(9);
					String name = c.getString(c
							.getColumnIndex("NAME"));
					int threadID = c.getInt(c
							.getColumnIndex("THREAD_ID"));
					int likes = c.getInt(c
							.getColumnIndex("LIKES"));
					boolean incomingMessage = c.getInt(c
							.getColumnIndex("INCOMING_MESSAGE")) > 0 ? true
							: false;

					long genericMessageID = c
							.getLong(c
									.getColumnIndex("GENERIC_MESSAGE_ID"));
					long lastUpdateTimeStamp = c
							.getLong(c
									.getColumnIndex("LAST_UPDATE_TIMESTAMP"));

					// The private flag is always passed as false. The thread type is the field,
					// which the THREADS2 lookup may have replaced.
					PrivateMessage privateMessage = new PrivateMessage(
							serverMessageId, sourceId, targetId, userName, type,
							status, false, content, date, id, threadID,
							incomingMessage, genericMessageID, likes,
							lastUpdateTimeStamp, this.threadType, name);

					// If the JSON fails to parse, the message is still kept, just without a
					// JsonMessage.
					if (type == 3) {
						JsonMessage jsonMessage = parseJsonType3(content);
						if (jsonMessage != null) {
							privateMessage.setJsonMessage(jsonMessage);
						}
					}

					// i reaches 1 on the final pass, which is the first cursor row and therefore
					// the newest message; targetId is unboxed, so the values are compared.
					if (i == 1) {
						if (playLastVeem) {
							if (targetId == Long.parseLong(UserInstance
									.getInstance().getmUserId())) {
								privateMessage.setAutoPlayVeem(true);
							}

						}
					}
					if (privateMessages != null) {
						privateMessages.add(privateMessage);
					}

					c.moveToPrevious();
				}
			}

			c.close();
		} catch (SQLException e) {
			e.printStackTrace();

		} catch (RuntimeException ee) {
			ee.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		if (dataBaseCallbacks != null) {
			dataBaseCallbacks.loadMessagesDone(true, privateMessages,
					threadType);
		}
	}

	/**
	 * Every key is optional: a missing key or a JSON null leaves text fields null, isBlogger false
	 * and action 0. Invalid JSON or a wrongly typed field returns null.
	 */
	public static JsonMessage parseJsonType3(String jString) {

		JSONObject json;
		JsonMessage jsonMessage = null;
		try {
			json = new JSONObject(jString);

			String text = null;
			String url = null;
			String photo = null;
			String veem = null;
			String followedUserName = null;
			String followedUserId = null;
			boolean isBlogger = false;
			String call_to_action = null;
			if (json.has("text")) {
				if (!json.isNull("text"))
					text = json.getString("text");

			}
			if (json.has("url")) {
				if (!json.isNull("url"))
					url = json.getString("url");

			}
			if (url != null) {
				if (!url.startsWith("https://") && !url.startsWith("http://"))
					url = "http://" + url;
			}
			if (json.has("photo")) {
				if (!json.isNull("photo"))
					photo = json.getString("photo");

			}
			if (photo != null) {
				if (!photo.startsWith("https://") && !photo.startsWith("http://"))
					photo = "http://" + photo;
			}
			if (json.has("followed_user_name")) {
				if (!json.isNull("followed_user_name"))
					followedUserName = json.getString("followed_user_name");

			}
			if (json.has("followed_user_id")) {
				if (!json.isNull("followed_user_id"))
					followedUserId = json.getString("followed_user_id");

			}
			if (json.has("veem")) {
				if (!json.isNull("veem"))
					veem = json.getString("veem");
			}

			// A JSON null leaves isBlogger false. A value that is neither a boolean nor
			// "true"/"false" throws JSONException and the whole message becomes null.
			if (json.has("isBlogger")) {

				if (!json.isNull("isBlogger"))
					isBlogger = json.getBoolean("isBlogger");

			}
			if (json.has("call_to_action")) {
				if (!json.isNull("call_to_action"))
					call_to_action = json.getString("call_to_action");

			}

			// Built before the auto replies so each reply can be appended to its list in array
			// order.
			jsonMessage = new JsonMessage(text, photo, veem, url,
					followedUserName, followedUserId, isBlogger, call_to_action);

			if (json.has("auto_replies")) {
				if (!json.isNull("auto_replies")) {
					JSONArray array = json.getJSONArray("auto_replies");

					for (int i = 0; i < array.length(); i++) {
						// An element that is not an object throws JSONException, which discards
						// the whole message and not just that reply.
						JSONObject jsonObject = array.getJSONObject(i);
						String name = null;
						int action = 0;
						String url1 = null;
						if (jsonObject.has("name")) {
							if (!jsonObject.isNull("name"))
								name = jsonObject.getString("name");
						}
						if (jsonObject.has("action")) {
							if (!jsonObject.isNull("action"))
								action = jsonObject.getInt("action");
						}
						if (jsonObject.has("url")) {
							if (!jsonObject.isNull("url"))
								url1 = jsonObject.getString("url");
						}
						if (url1 != null) {
							if (!url1.startsWith("https://")
									&& !url1.startsWith("http://"))
								url1 = "http://" + url1;
						}
						jsonMessage.getAutoReplies().add(
								new AutoReply(name, action, url1));
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// This applies even after the JsonMessage was built, so an auto reply error also
			// yields null.
			jsonMessage = null;
		}

		return jsonMessage;
	}
}
