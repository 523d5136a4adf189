/*
 * Opens the JsonCache database file at schema version 1 and creates its single table on first use;
 * upgrades only log.
 */
package bravevex.lonicera.g.json;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

import bravevex.lonicera.util2.VersionedDatabaseHelper;

public class JsonCacheDbHelper extends VersionedDatabaseHelper {
    private static final String TAG = "f";

    public JsonCacheDbHelper(File file) {
        super(file, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    /**
     * These column names are the ones JsonCacheDao reads by name. Because id is declared long
     * rather than INTEGER, it is not SQLite's rowid alias, so ids come from JsonCacheDao.nextId
     * instead. In SQLite the declared type long gives these columns NUMERIC affinity.
     */
    private void createTable(SQLiteDatabase db) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("CREATE TABLE IF NOT EXISTS JsonCache(")
                .append("id")
                .append("                       long   primary  key,")
                .append("category                 text,")
                .append("cacheId                  text,")
                .append("content                  text,")
                .append("createTime               long,")
                .append("updateTime      \t        long")
                .append(");");

        db.execSQL(sqlBuilder.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion
                + " to " + newVersion);
    }

}
