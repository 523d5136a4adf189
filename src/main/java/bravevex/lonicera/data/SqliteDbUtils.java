/*
 * Helpers that work on SQLite database files and their contents. They copy a database and its side
 * files into a backup folder, delete a database with all its side files, detect a schema with no
 * user tables, and drop or empty every user table. The table-walking methods read table names from
 * sqlite_master and skip android_metadata and sqlite_sequence, the bookkeeping tables that Android
 * and AUTOINCREMENT create. execSqlQuietly runs a statement and logs SQL errors instead of passing
 * them on.
 */
package bravevex.lonicera.data;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;

import bravevex.lonicera.util2.FileUtils;

public class SqliteDbUtils {

    /**
     * beginTransactionNonExclusive starts an IMMEDIATE transaction, which takes SQLite's write
     * lock. No other connection can commit while the files are copied, so the copies come from one
     * consistent state.
     */
    public static void backupDatabase(SQLiteDatabase db, File backupDir) throws IOException {
        if (!backupDir.exists()) {
            // If the backup folder can't be created, this throws FileNotFoundException before any
            // transaction is opened.
            boolean ret = backupDir.mkdirs();
            if (!ret) {
                throw new FileNotFoundException();
            }
        }
        db.beginTransactionNonExclusive();
        try {
            // Side files are found by appending SQLite's fixed suffixes to the database path, and
            // each is copied under its own name only if it exists. For example, a database in WAL
            // mode usually yields copies of the database, -shm and -wal files.
            File dbFile = new File(db.getPath());
            File journalFile = new File(db.getPath() + "-journal");
            File shmFile = new File(db.getPath() + "-shm");
            File walFile = new File(db.getPath() + "-wal");
            if (dbFile.exists()) {
                FileUtils.copyFileStreams(dbFile, new File(backupDir, dbFile.getName()));
            }
            if (journalFile.exists()) {
                FileUtils.copyFileStreams(journalFile, new File(backupDir, journalFile.getName()));
            }
            if (shmFile.exists()) {
                FileUtils.copyFileStreams(shmFile, new File(backupDir, shmFile.getName()));
            }
            if (walFile.exists()) {
                FileUtils.copyFileStreams(walFile, new File(backupDir, walFile.getName()));
            }
            // Nothing is written inside the transaction, so marking it successful only commits an
            // empty transaction and releases the lock. The finally block also releases the lock
            // when a copy throws.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void execSqlQuietly(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false at the first table other than the two bookkeeping tables and true when there
     * is none; for example, a fresh database holding only android_metadata gives true. The cursor
     * is closed on both return paths.
     */
    public static boolean hasNoUserTables(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select name from sqlite_master where type=?", new String[]{"table"});
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            if (!"android_metadata".equalsIgnoreCase(name) && !"sqlite_sequence".equalsIgnoreCase(name)) {
                cursor.close();
                return false;
            }
        }
        cursor.close();
        return true;
    }

    /**
     * Returns true if at least one file was removed, and false when none of them could be deleted.
     * Using |= makes every delete run even after an earlier one succeeds.
     */
    public static boolean deleteDatabaseFiles(File file) {
        if (file == null) {
            throw new IllegalArgumentException("file must not be null");
        }
        boolean deleted = false;
        deleted |= file.delete();
        deleted |= new File(file.getPath() + "-journal").delete();
        deleted |= new File(file.getPath() + "-shm").delete();
        deleted |= new File(file.getPath() + "-wal").delete();

        File dir = file.getParentFile();
        if (dir != null) {
            // SQLite master journal files are named "<db>-mj..."
            final String prefix = file.getName() + "-mj";
            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File candidate) {
                    return candidate.getName().startsWith(prefix);
                }
            };

            // listFiles returns null when the parent can't be listed as a directory, which is why
            // the loop is guarded.
            File[] files = dir.listFiles(filter);
            if (files != null) {
                for (File masterJournal : files) {
                    deleted |= masterJournal.delete();
                }
            }
        }
        return deleted;
    }

    /**
     * Each DROP runs as its own statement outside any transaction, so an exception partway through
     * leaves the tables handled before it already dropped. A null database or cursor simply
     * returns.
     */
    public static void dropAllTables(SQLiteDatabase db) {
        if (db == null) {
            return;
        }
        Cursor cursor = db.rawQuery("select name from sqlite_master where type=?", new String[]{"table"});
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            if ("android_metadata".equalsIgnoreCase(name) || "sqlite_sequence".equalsIgnoreCase(name)) {
                continue;
            }
            db.execSQL("DROP TABLE IF EXISTS " + name);
        }
        cursor.close();
    }

    /**
     * All the DELETE statements run in one transaction, so either every user table is emptied or,
     * if one statement throws, none is. Skipping sqlite_sequence keeps AUTOINCREMENT counters at
     * their current values.
     */
    public static void clearAllTables(SQLiteDatabase db) {
        if (db == null) {
            return;
        }
        Cursor cursor = db.rawQuery("select name from sqlite_master where type=?", new String[]{"table"});
        if (cursor == null) {
            return;
        }

        db.beginTransaction();
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                if ("android_metadata".equalsIgnoreCase(name) || "sqlite_sequence".equalsIgnoreCase(name)) {
                    continue;
                }
                db.execSQL("DELETE FROM " + name);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        cursor.close();
    }

}
