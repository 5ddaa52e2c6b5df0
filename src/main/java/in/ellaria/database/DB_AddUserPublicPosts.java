/*
 * Restores a list of public posts into IM_TABLE on a background thread. This only happens when the
 * database version is not 2; on version 2 nothing is written. For each post, the matching THREADS2
 * conversation row is found or created, the post is skipped if the same SERVER_MESSAGE_ID and
 * SOURCE_ID pair is already stored, and otherwise it is inserted with public and sent status
 * flags. The thread then points at the new row. A RuntimeException ends the loop, and posts
 * written before it stay in the database.
 */
package in.ellaria.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import in.ellaria.model.PrivateMessage;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.util.ArrayList;

public class DB_AddUserPublicPosts extends AsyncTask<Void, Void, Void> {

	private Context mContext;
	private DatabaseManager mOH;
	private SQLiteDatabase mDB;
	private ArrayList<PrivateMessage> privatemessagess;
	
	public DB_AddUserPublicPosts(Context contex,
			 ArrayList<PrivateMessage> privatemessages) {
		this.mContext = contex;
		this.privatemessagess = privatemessages;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		try {
			mOH = DatabaseManager.getInstance(mContext);
			mDB = mOH.getWritableDatabase();
			
			// Version 2 databases have only the THREADS table, so this case deliberately writes
			// nothing.
			switch (mDB.getVersion()) {
			case 2: {
				// v1
				break;
			}
			default: {

				addPublicPostsV2(privatemessagess);
			}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return null;

	}
	
	private void addPublicPostsV2(ArrayList<PrivateMessage> privateMessages) {
		for (PrivateMessage privateMessage : privateMessages) {
			Long threadId = null;
			long sourceUserId = privateMessage.getSourceUserId();
			Long userOfUserId = privateMessage.getTargetUserId();
			long tempId = sourceUserId;

			// for own messages the thread belongs to the other user
			if (sourceUserId == Long.valueOf(UserInstance.getInstance().getmUserId()).longValue())
				tempId = userOfUserId;

			sourceUserId = tempId;

			String sourceUserName = privateMessage.getUserName();
					
			Cursor cur = mDB.rawQuery("SELECT * FROM THREADS2 WHERE SOURCE_ID='"
					+ String.valueOf(sourceUserId) + "'", null);
			int size = cur.getCount();
			Utils.Log("publicMessageRestore", "thread cursor " + size + " " + cur);

				if (size > 0) {
					// get all results
					cur.moveToFirst();

					// With several matching rows, the id of the last one is kept.
					for (int i = 0; i < size; i++) {
						threadId = cur.getLong(0);
						cur.moveToNext();
					}
				}
				cur.close();
				Utils.Log("publicMessageRestore", "threadId " + threadId);

					if (threadId == null) {

						ContentValues cv = new ContentValues();
						cv.put("SOURCE_ID", sourceUserId);
						// Unlike outgoing messages, which always use type 1, the thread type here
						// comes from the post's chat room type.
						cv.put("TYPE", privateMessage.getChatRoomType());
						
						// A thread key of 300 gets the fixed name EllariaCast instead of the
						// post's user name.
						if (sourceUserId == 300) {
							cv.put("USER_NAME", "EllariaCast");
							cv.put("NAME", "EllariaCast");
						} else {
							cv.put("USER_NAME", sourceUserName);
							cv.put("NAME", sourceUserName);
						}
						
						
						cv.put("LAST_MESSAGE_ID", -1);
						cv.put("LAST_MESSAGE_INCOMING", 0);
						cv.put("NEW_MESSAGES_COUNTER", 0);
						cv.put("DATE", "");
						cv.put("FAVORITE", 0);
						threadId = mDB.insert("THREADS2", null, cv);
						
					}			
					Utils.Log("publicMessageRestore", "threadId after null " + threadId);

					// check whether the message is already stored
					cur = mDB.rawQuery("SELECT * FROM IM_TABLE WHERE SERVER_MESSAGE_ID='"
							+ String.valueOf(privateMessage.getServerMessageId())
							+ "' AND SOURCE_ID='"
							+ String.valueOf(privateMessage.getSourceUserId()) + "'", null);

					int count = cur.getCount();
					cur.close();
					Utils.Log("publicMessageRestore", "db cursor size " + count);

					// Here a duplicate is always skipped; there is no flag to override the check.
					if (count < 1) {
			
						String originalUserName;
						String originalUserSpecialName;
						// The special name is chosen by the post's target id, whereas the thread
						// name above was chosen by the thread key.
						if (privateMessage.getTargetUserId() == 300) {
							originalUserName = "EllariaCast";
							originalUserSpecialName = "EllariaCast";
						} else {
							originalUserName = privateMessage.getOriginalUserName();
							originalUserSpecialName = privateMessage.getOriginalName();
						}								
						String content = privateMessage.getContent();

						int status = privateMessage.getStatus();
						
						// Bitwise OR keeps whatever flags the post already had. Example: an
						// incoming status with no flags set becomes SENT|IS_PUBLIC, plus STICKER
						// when the type is 2.
						status = status | in.ellaria.database.Status.SENT.flag;
						status = status | in.ellaria.database.Status.IS_PUBLIC.flag;
						
						if (privateMessage.getType() == 2) {
							status = status | in.ellaria.database.Status.STICKER.flag;
						}						

						ContentValues cv = new ContentValues();
						cv.put("SERVER_MESSAGE_ID", privateMessage.getServerMessageId());
						cv.put("SOURCE_ID", privateMessage.getSourceUserId());
						cv.put("TARGET_ID", privateMessage.getTargetUserId());
						cv.put("USER_NAME", originalUserName);
						cv.put("NAME", originalUserSpecialName);
						cv.put("TYPE", privateMessage.getType());
						cv.put("STATUS", status);
						cv.put("DELETED", privateMessage.isDeleted());
						cv.put("CONTENT", content);
						cv.put("DATE_SENT", privateMessage.getDate());
						cv.put("THREAD_ID", threadId);
						cv.put("NAME", privateMessage.getUserName());
						cv.put("PARENT_MESSAGE_ID", 0);
						cv.put("INCOMING_MESSAGE", false);
						cv.put("GENERIC_MESSAGE_ID", privateMessage.getGenericMessageID());

						
						// insert message and update thread
						long messageId = mDB.insert("IM_TABLE", null, cv);
						Utils.Log("publicMessageRestore", "db " + cv.toString());
						cv = new ContentValues();
					
						// Only LAST_MESSAGE_ID and DATE are updated; the thread's unread counter
						// is left unchanged.
						cv.put("LAST_MESSAGE_ID", messageId);
						cv.put("DATE", privateMessage.getDate());			
						
						mDB.update("THREADS2", cv, "ID='" + threadId + "'", null);
				
			}
		}	
}
}
