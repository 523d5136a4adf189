/*
 * Opens and caches one SQLiteDatabase for a file, or an in-memory database when the path is null,
 * and hands it out through getWritableDatabase under the instance lock. The constructor creates
 * missing parent directories first so the open can create the file. Each open runs onOpen before
 * the database is cached, and subclasses override onOpen to prepare it. A failure there leaves
 * nothing cached and closes the new handle.
 */
package bravevex.lonicera.util2;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;

public abstract class DatabaseHelper {
    private static final String tag = "ak";

    private final File path;
    private final SQLiteDatabase.CursorFactory factory;
    private final DatabaseErrorHandler errorHandler;

    private SQLiteDatabase database;

    private boolean opening;

    public DatabaseHelper(File path, SQLiteDatabase.CursorFactory factory) {
        this(path, factory, null);
    }

    public DatabaseHelper(File path, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        this.path = path;
        this.factory = factory;
        this.errorHandler = errorHandler;

        ensureParentDir();
    }

    private SQLiteDatabase openDatabase(boolean writable) {
        // A cached handle is reused while it is open, unless a writable one is wanted and it is
        // read-only; a closed handle is dropped and reopened.
        if (database != null) {
            if (!database.isOpen()) {
                database = null;
            } else if (!writable || !database.isReadOnly()) {
                return database;
            }
        }

        // Guards against onOpen reaching back into getWritableDatabase on the same thread, which
        // the instance lock alone would not stop because Java monitors are reentrant.
        if (opening) {
            throw new IllegalStateException("getDatabase called recursively");
        }

        SQLiteDatabase db = database;
        try {
            opening = true;

            String realPath = path == null ? null : path.getAbsolutePath();
            if (db != null) {
                if (writable && db.isReadOnly()) {
                    db.close();
                    // Reopens with CREATE_IF_NECESSARY only, that is read-write, after closing the
                    // read-only handle.
                    db = SQLiteDatabase.openDatabase(realPath, factory, SQLiteDatabase.CREATE_IF_NECESSARY, errorHandler);
                }
            } else if (path == null) {
                // path为null时创建内存数据库
                db = SQLiteDatabase.create(null);
            } else {
                try {
                    if (!writable) {
                        db = SQLiteDatabase.openDatabase(realPath, factory,
                                SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.OPEN_READONLY, errorHandler);
                    } else {
                        db = SQLiteDatabase.openDatabase(realPath, factory, SQLiteDatabase.CREATE_IF_NECESSARY, errorHandler);
                    }
                } catch (SQLiteException ex) {
                    if (writable) {
                        throw ex;
                    }

                    Log.e(tag, "Couldn't open " + path + " for writing (will try read-only):", ex);
                    db = SQLiteDatabase.openDatabase(realPath, factory,
                            SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.OPEN_READONLY, errorHandler);
                }
            }

            onOpen(db);

            if (db.isReadOnly()) {
                Log.w(tag, "Opened " + path + " in read-only mode");
            }

            database = db;
        } finally {
            opening = false;
            // Closes a handle that was opened but not stored, which happens when onOpen or a later
            // step throws.
            if (db != null && db != database) {
                db.close();
            }
        }

        return db;
    }

    private void ensureParentDir() {
        if (path == null) {
            return;
        }

        File dir = path.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
    }

    public SQLiteDatabase getWritableDatabase() {
        synchronized (this) {
            return openDatabase(true);
        }
    }

    public void onOpen(SQLiteDatabase db) {
    }
}
