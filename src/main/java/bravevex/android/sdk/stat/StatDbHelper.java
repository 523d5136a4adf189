/*
 * Opens the local statistics database and creates its single StatData table, where each row holds
 * a session id and one event's JSON text under an autoincrement key. The schema is at version 1
 * and the upgrade hook only logs, so a version bump would leave the existing table unchanged.
 */
package bravevex.android.sdk.stat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 诊断数据库
 */
public class StatDbHelper extends SQLiteOpenHelper {
	private static final String TAG = "bravevex.android.sdk.o.c";
	private static final String DB_NAME = "sprouts_stat.db";//统计数据库名称
	private static final int DB_VERSION = 1;
	
	public StatDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	private void createTables(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS StatData(_id                  integer PRIMARY KEY AUTOINCREMENT,"
				   + "sessionId             text,"
				   + "content               text"
				   + ");";
		db.execSQL(sql);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		this.createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
	}
}
