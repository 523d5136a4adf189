/*
 * Creates the on-device SQLite schema for chat sessions and their messages, kept in the given file
 * at schema version 1. On first creation it runs two CREATE TABLE IF NOT EXISTS statements,
 * Session first and then Message, whose column names are the ones SessionDao and MessageDao read
 * and write. An upgrade only logs the old and new version numbers and leaves every table as it is.
 */
package bravevex.lonicera.message;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

import bravevex.lonicera.util2.VersionedDatabaseHelper;

public class DatabaseHelper extends VersionedDatabaseHelper {

    private static final String TAG = "d";

    public DatabaseHelper(File file) {
        super(file, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createSessionTable(db);
        createMessageTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

    }

    private void createSessionTable(SQLiteDatabase db) {
        // SQLite accepts "long" as a column type but gives it NUMERIC affinity, not INTEGER, so
        // this id is an ordinary primary key and not an alias for the rowid; the lowercase
        // unreadcount name must match the key SessionDao uses.
        String sql = "CREATE TABLE IF NOT EXISTS Session(" +
                "id                       long   primary  key," +
                "sessionType              integer," +
                "extraLong                long," +
                "extraString              text," +
                "action                   text," +
                "content                  text," +
                "time                     long," +
                "unreadcount      \t    integer);";
        db.execSQL(sql);
    }

    private void createMessageTable(SQLiteDatabase db) {
        // Message ids are text keys chosen by the caller, so inserting a second row with an
        // existing id is rejected by the primary key; read holds 1 or 0.
        String sql = "CREATE TABLE IF NOT EXISTS Message(" +
                "id                       text   primary  key," +
                "sessionId                long," +
                "sessionType              integer," +
                "boxType                  integer," +
                "senderId                 long," +
                "receiverId               long," +
                "action                   text," +
                "content                  text," +
                "extraInt                 integer," +
                "extraLong                long," +
                "extraString              text," +
                "time                     long," +
                "read      \t            integer);";
        db.execSQL(sql);
    }
}
