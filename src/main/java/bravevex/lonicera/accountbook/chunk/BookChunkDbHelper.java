/*
 * Creates and upgrades the SQLite file holding the AccountBookChunk table at schema version 2. A
 * new file gets the full table from onCreate. A file at version 1 gains the nMerged column in
 * onUpgrade.
 */
package bravevex.lonicera.accountbook.chunk;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

import bravevex.lonicera.data.SqliteDbUtils;
import bravevex.lonicera.util2.VersionedDatabaseHelper;

public class BookChunkDbHelper extends VersionedDatabaseHelper {

    private final static String TAG = "bravevex.lonicera.g.c.c";

    public BookChunkDbHelper(File file) {
        // Schema version 2; raising it needs a matching step in onUpgrade.
        super(file, null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        addMergedColumn(db, oldVersion, newVersion);
    }

    private void addMergedColumn(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only for an upgrade that starts at exactly version 1; any other starting version
        // changes nothing.
        if (oldVersion != 1 || newVersion < 2) {
            return;
        }

        // 增加合并列，默认为已合并
        SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE AccountBookChunk ADD nMerged integer default 1");
    }

    private void createTable(SQLiteDatabase db) {
        // Includes nMerged with default 1 from the start, so new files have the same columns as
        // files upgraded from version 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS AccountBookChunk("
                +
                "id                   text   primary  key," +
                "userId      \t        long," +
                "bookId               text," +
                "version      \t    integer," +
                "contentType          integer," +
                "data                 text," +
                "description          text," +
                "createTime           long," +
                "nSync                integer," +
                "nMerged              integer default 1" +
                ");");
    }

}
