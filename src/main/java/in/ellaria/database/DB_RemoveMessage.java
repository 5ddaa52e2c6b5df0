/*
 * Deletes one IM_TABLE row by its local ID, passed as params[0], on a background thread. Nothing
 * is reported back, and no exception is caught, so a failure propagates out of doInBackground.
 */
package in.ellaria.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

public class DB_RemoveMessage extends AsyncTask<Integer, Void, Void> {

    private SQLiteDatabase mDB;
    private DatabaseManager mOH;
    private Context mContext;

    public DB_RemoveMessage(Context mContext) {
	super();
	this.mContext = mContext;
    }

    @Override
    protected Void doInBackground(Integer... params) {
	/*
	 * params[0] message id
	 */

	mOH = DatabaseManager.getInstance(mContext);
	mDB = mOH.getWritableDatabase();

	mDB.execSQL("DELETE FROM IM_TABLE WHERE "
		+ "ID='" + params[0] + "'");
	return null;
    }

    @Override
    protected void onPostExecute(Void result) {
	super.onPostExecute(result);
    }
}
