/*
 * Opens the read-message database file at schema version 2. It creates the ReadMessage table on
 * first use and adds the isMutable and hasRead columns when upgrading from version 1. Fresh
 * databases get both columns from the create statement instead, so that statement and the
 * migration must declare the same columns with the same defaults.
 */
package bravevex.lonicera.g.message;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

import bravevex.lonicera.data.SqliteDbUtils;
import bravevex.lonicera.util2.VersionedDatabaseHelper;

/**
 * 已读消息数据库帮助类
 */
public class ReadMessageDbHelper extends VersionedDatabaseHelper {
    public ReadMessageDbHelper(File file) {
        super(file, null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    /**
     * These column names are the ones ReadMessageDao reads by name. id is declared long, not
     * INTEGER, so it is not SQLite's rowid alias, and ReadMessageDao.nextId supplies the ids. The
     * two flag columns default to 0, so a row written without them reads as not mutable and
     * unread.
     */
    private void createTable(SQLiteDatabase db) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("CREATE TABLE IF NOT EXISTS ReadMessage(")
                .append("id")
                .append("                   long  primary  key,")
                .append("messageId            ")
                .append("text,")
                .append("type                 ")
                .append("integer,")
                .append("readTime             ")
                .append("long,")
                .append("year      \t        ")
                .append("integer,")
                .append("month      \t        ")
                .append("integer,")
                .append("day                  ")
                .append("integer,")
                .append("data                 ")
                .append("text,")
                .append("isMutable            ")
                .append("integer default 0,")
                .append("hasRead              ")
                .append("integer default 0")
                .append(");");

        db.execSQL(sqlBuilder.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("TempDataBaseHelper", "Upgrading database from version " + oldVersion
                + " to " + newVersion);

        migrate(db, oldVersion, newVersion);
    }

    /**
     * 这里 1 升级到 2
     */
    private void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the exact change from version 1 to 2 is handled, and any other version pair leaves
        // the table as it is. Each ALTER adds one column with default 0, so rows that existed
        // before the upgrade read as not mutable and unread.
        if (oldVersion == 1 && newVersion == 2) {
            String messageMutable = "ALTER TABLE ReadMessage ADD isMutable integer default 0";
            SqliteDbUtils.execSqlQuietly(db, messageMutable);

            String messageRead = "ALTER TABLE ReadMessage ADD hasRead   integer default 0";
            SqliteDbUtils.execSqlQuietly(db, messageRead);
        }
    }
}
