/*
 * Deletes one conversation and its messages on a background thread, then passes the source id to
 * OnUserDeleted on the UI thread. Version 2 deletes by source id; later versions delete by the
 * constructor's thread id, and params[0] is used only for the callback.
 */
package in.ellaria.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import in.ellaria.utils.UserInstance;

public class DB_RemoveThreadAndMessages extends AsyncTask<Long, Void, Void> {
	private SQLiteDatabase mDB;
	private DatabaseManager mOH;
	private Context mContext;
	private OnUserDeleted callback;
	private Long source_id;
	private int threadID;

	public interface OnUserDeleted {
		void result(long source_id);
	}

	public DB_RemoveThreadAndMessages(Context mContext, int threadID,
			OnUserDeleted callback) {
		super();
		this.mContext = mContext;
		this.callback = callback;
		this.threadID = threadID;
	}

	@Override
	protected Void doInBackground(Long... params) {
		source_id = params[0];
		mOH = DatabaseManager.getInstance(mContext);
		mDB = mOH.getWritableDatabase();
		switch (mDB.getVersion()) {
		case 2:
			mDB.execSQL("DELETE FROM THREADS WHERE "
					+ "SOURCE_ID='" + params[0] + "'");
			// AND binds before OR: this removes the source's messages plus the messages the
			// current user sent to it.
			mDB.execSQL("DELETE FROM IM_TABLE WHERE "
					+ "SOURCE_ID='" + params[0] + "' OR "
					+ "SOURCE_ID='"
					+ UserInstance.getInstance().getmUserId() + "' AND "
					+ "TARGET_ID='" + params[0] + "'");
			break;
		default:
			mDB.execSQL("DELETE FROM THREADS2 WHERE "
					+ "ID='" + threadID + "'");
			mDB.execSQL("DELETE FROM IM_TABLE WHERE "
					+ "THREAD_ID='" + threadID + "'");
			break;
		}


		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		// callback
		if (callback != null) {
			// source_id is set in doInBackground, which AsyncTask completes before calling
			// onPostExecute.
			callback.result(source_id);
		}

	}
}
