/*
 * Opens the account-book database at a given file and keeps its AccountBook table schema at
 * version 2. onCreate builds the full table, and onUpgrade adds the four period columns to tables
 * created at version 1. Both are the hooks this class overrides from VersionedDatabaseHelper.
 */
package bravevex.lonicera.storage.accountbook;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

import bravevex.lonicera.data.SqliteDbUtils;
import bravevex.lonicera.util2.VersionedDatabaseHelper;

public class AccountBookOpenHelper extends VersionedDatabaseHelper {

    /**
     * createTable must hold every column of this version, because only databases coming from
     * version 1 get the ALTER TABLE steps.
     */
    private static final int VERSION = 2;

    public AccountBookOpenHelper(File dbFile) {
        super(dbFile, null, VERSION);
    }

    private void createTable(SQLiteDatabase db) {
        // The tabs inside the SQL are only whitespace to SQLite. The period columns default to -1,
        // the value AccountBook treats as unset. IF NOT EXISTS leaves an existing table untouched.
        db.execSQL("CREATE TABLE IF NOT EXISTS AccountBook(id                   text   primary  key," +
                "userId               long,name                 text,type                 integer," +
                "coverId      \t    text,logoId      \t        text,currencyCode         text," +
                "description          text,createTime           long," +
                "updateTime           long," +
                "weekStart            integer default -1,monthStart           integer default -1,yearStart            integer default -1,orderNumber          integer default -1," +
                "nOnline      \t    integer,nCoverUri      \t    text,nLogoUri      \t    text);");
    }

    private void addPeriodColumns(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade from version 1 adds columns. execSqlQuietly logs and skips a failing
        // ALTER, such as one for a column that already exists, so the remaining columns are still
        // added.
        if (oldVersion == 1 && newVersion >= 2) {
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE AccountBook ADD weekStart   integer default -1");
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE AccountBook ADD monthStart  integer default -1");
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE AccountBook ADD yearStart   integer default -1");
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE AccountBook ADD orderNumber integer default -1");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("AccountBookHelper", "Upgrading database from version " + oldVersion + " to " + newVersion);
        addPeriodColumns(db, oldVersion, newVersion);
    }
}
