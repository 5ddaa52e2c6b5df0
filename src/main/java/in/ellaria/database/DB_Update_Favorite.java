/*
 * Converts THREADS2 rows whose FAVORITE column holds the literal value 1 into the bit-flag form,
 * so that only the FAVORITE flag is set. When the task finishes, the "updateFavorite" setting is
 * cleared so the conversion is not asked for again.
 */
package in.ellaria.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.Utils;

public class DB_Update_Favorite extends AsyncTask<Void, Void, Boolean> {
    private Context mContext;

    public DB_Update_Favorite(Context context){
        this.mContext = context;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Utils.Log("db_favorite_update", "start update");
        updateFavorite();
        return null;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // Set to false even if the update failed. Reading it back only logs the stored value.
        Utils.saveBooleanToSettings(mContext, "updateFavorite", false);
        Utils.Log("db_favorite_update", "end update");
        boolean s = Utils.readBooleanFromSettings(mContext, "updateFavorite", true);
        Utils.Log("db_favorite_update", "end settings: " + String.valueOf(s));
    }

    private void updateFavorite(){
        SQLiteDatabase mDB;
        DatabaseManager mOH;
        try {
            mOH = DatabaseManager.getInstance(mContext);
            mDB = mOH.getWritableDatabase();

            ContentValues cv = new ContentValues();
            int status = 0;
            // Starting from 0 means the new value carries the FAVORITE flag and no other bit.
            status |= ThreadStatus.FAVORITE.flag;

            cv.put("FAVORITE", status);

            // Only rows storing exactly 1 are rewritten. Rows already in flag form are not
            // touched.
            mDB.update("THREADS2", cv, "FAVORITE='1'", null);
            Utils.Log("db_favorite_update", "progress update");
        } catch (SQLException e1) {
            Utils.Log("db_favorite_update", "error update");
            e1.printStackTrace();
        }
    }
}
