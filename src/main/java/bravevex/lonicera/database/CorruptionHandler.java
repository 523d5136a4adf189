/*
 * Recovers from SQLite corruption by deleting the damaged database files and asking the subclass
 * to rebuild them through onCreate. When the handle is still open, it reads the attached databases
 * first and then closes the handle. It then deletes each of their files, and uses the main path
 * when that list could not be read.
 */
package bravevex.lonicera.database;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.util.List;

import bravevex.lonicera.data.SqliteDbUtils;

public abstract class CorruptionHandler implements DatabaseErrorHandler {
    private static final String TAG = "z";

    private void deleteDatabaseFile(String fileName) {
        // In-memory and blank paths have no file, so nothing is deleted.
        if (fileName.equalsIgnoreCase(":memory:") || fileName.trim().length() == 0) {
            return;
        }

        Log.e(TAG, "deleting the database file: " + fileName);
        File file = new File(fileName);
        SqliteDbUtils.deleteDatabaseFiles(file);
    }

    @Override
    public void onCorruption(SQLiteDatabase dbObj) {
        Log.e(TAG, "Corruption reported by sqlite on database: " + dbObj.getPath());
        if (!dbObj.isOpen()) {
            deleteDatabaseFile(dbObj.getPath());
            onCreate(dbObj);
            return;
        }

        List<Pair<String, String>> attachedDbs = null;
        try {
            try {
                // getAttachedDbs also lists the main database, so deleting every listed file
                // removes the main file as well.
                attachedDbs = dbObj.getAttachedDbs();
            } catch (SQLiteException e) {
                /* ignore */
            }

            try {
                dbObj.close();
            } catch (SQLiteException e) {
                /* ignore */
            }
        } finally {
            if (attachedDbs != null) {
                for (Pair<String, String> p : attachedDbs) {
                    deleteDatabaseFile(p.second);
                }
            } else {
                deleteDatabaseFile(dbObj.getPath());
            }
        }
        onCreate(dbObj);
    }

    public abstract void onCreate(SQLiteDatabase db);
}
