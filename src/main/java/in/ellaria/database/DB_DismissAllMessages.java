/*
 * Marks a batch of stored messages as dismissed on a background thread, then announces the change
 * through a broadcast. Each message's known status gets the MESSAGE_DISMISSED bit OR-ed in and is
 * written back by row ID. The broadcast in onPostExecute is sent whether or not the updates
 * succeeded, since doInBackground swallows RuntimeExceptions.
 */
package in.ellaria.database;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import in.ellaria.utils.AsyncTask;

import java.util.ArrayList;

public class DB_DismissAllMessages extends AsyncTask<Void, Void, Void> {

	private Context mContext;
	private DatabaseManager mOH;
	private SQLiteDatabase mDB;
	private ArrayList<MessageDatabaseIDStatus> dataBaseIDs;

	public DB_DismissAllMessages(Context contex,
			ArrayList<MessageDatabaseIDStatus> handlers) {
		
		this.mContext = contex;
		this.dataBaseIDs = handlers;
	
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		try {
		
			mOH = DatabaseManager.getInstance(mContext);
			mDB = mOH.getWritableDatabase();
	
			for (MessageDatabaseIDStatus message : dataBaseIDs) {
				int status = message.getStatus();
				// The value written is the status held by the passed object plus the flag, so any
				// other STATUS change made to that row since the object was read is replaced.
				status = status | in.ellaria.database.Status.MESSAGE_DISMISSED.flag;
				String query = "UPDATE IM_TABLE SET STATUS='"
						+ status + "' WHERE ID='"
						+ message.getDataBaseID() + "'" ;

				mDB.execSQL(query);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		try {
			Intent msgIntent = new Intent();
			msgIntent
					.setAction("in.ellaria.MESSAGE_STATUS_UPDATED");
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this action;
			// send() delivers the MESSAGE_STATUS_UPDATED broadcast to registered receivers.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
					0, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}
}
