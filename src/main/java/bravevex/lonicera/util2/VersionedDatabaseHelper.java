/*
 * Opens a SQLite database at a given file, or in memory when the file is null, caches the open
 * handle and brings its stored version to the version given at construction. getWritableDatabase
 * is the synchronized entry; getDatabase reuses the cached handle or reopens it, calls onOpen,
 * runs onCreate, onUpgrade or onDowngrade in one transaction when versions differ, then calls
 * onConfigure. An optional VersionListener is notified around creation and upgrades.
 */
package bravevex.lonicera.util2;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;

public abstract class VersionedDatabaseHelper {

    private static final String logTag;

    static {
        logTag = "at";
    }

    private final File file;
    private final int version;
    private final SQLiteDatabase.CursorFactory factory;
    private final DatabaseErrorHandler errorHandler;
    private VersionListener upgradeListener;

    /**
     * Set while getDatabase runs, so a hook that calls back into getDatabase fails instead of
     * recursing.
     */
    private boolean opening;
    private SQLiteDatabase database;

    public VersionedDatabaseHelper(File file, SQLiteDatabase.CursorFactory factory, int version) {
        this(file, factory, version, null);
    }

    public VersionedDatabaseHelper(File file, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        // Version 0 is what a new database reports, so it is reserved to trigger onCreate.
        if (version < 1) {
            throw new IllegalArgumentException((new StringBuilder()).append("Version must be >= 1, was ").append(version).toString());
        } else {
            this.file = file;
            this.factory = factory;
            this.version = version;
            this.errorHandler = errorHandler;
            // Parent directories are made up front so opening with the create flag can create the
            // file.
            ensureDirectory();
            return;
        }
    }

    private SQLiteDatabase getDatabase(boolean writable) {
        // A cached handle is reused if open and either read-only access was asked for or it is
        // writable; a closed one is dropped.
        if (database != null) {
            if (!database.isOpen()) {
                database = null;
            } else if (!writable || !database.isReadOnly()) {
                return database;
            }
        }
        if (opening) {
            throw new IllegalStateException("getDatabase called recursively");
        }
        // db starts as the cached handle, which here is null or open read-only while writable
        // access is wanted.
        SQLiteDatabase db = database;
        try {
            opening = true;
            String s = null;
            if (file != null) {
                s = file.getAbsolutePath();
            }
            // 0x10000000 = CREATE_IF_NECESSARY, 0x10000001 additionally opens read-only
            if (db != null) {
                if (writable && db.isReadOnly()) {
                    db.close();
                    db = SQLiteDatabase.openDatabase(s, factory, 0x10000000, errorHandler);
                }
            } else {
                if (file == null) {
                    // With no file, SQLiteDatabase.create(null) gives a fresh in-memory database
                    // each time the cache is empty.
                    db = SQLiteDatabase.create(null);
                } else {
                    try {
                        db = !writable ? SQLiteDatabase.openDatabase(s, factory, 0x10000001, errorHandler)
                                : SQLiteDatabase.openDatabase(s, factory, 0x10000000, errorHandler);
                    } catch (SQLiteException e) {
                        // Read access falls back to read-only after a failed open; a failed
                        // writable open propagates.
                        if (writable) {
                            throw e;
                        }
                        Log.e(logTag, (new StringBuilder()).append("Couldn't open ").append(file).append(" for writing (will try read-only):").toString(), e);
                        db = SQLiteDatabase.openDatabase(s, factory, 0x10000001, errorHandler);
                    }
                }
            }
            onOpen(db);
            int i = db.getVersion();
            if (i != version) {
                // A read-only database whose version differs can't be brought up to date, so
                // opening fails.
                if (db.isReadOnly()) {
                    throw new SQLiteException((new StringBuilder()).append("Can't upgrade read-only database from version ").append(db.getVersion()).append(" to ").append(version).append(": ").append(file).toString());
                }
                // The hook and setVersion share one transaction: if a hook throws,
                // setTransactionSuccessful is skipped, endTransaction rolls back and the old
                // version stays, so the next open tries again. Stored version 2 and helper version
                // 4 call onUpgrade(db, 2, 4) once, then set 4.
                db.beginTransaction();
                try {
                    if (i == 0) {
                        onCreate(db);
                        db.setVersion(version);
                        if (null != upgradeListener) {
                            upgradeListener.onCreate(db);
                        }
                    } else {
                        if (i > version) {
                            // The default onDowngrade throws, rolling the transaction back unless
                            // a subclass overrides it.
                            onDowngrade(db, i, version);
                            db.setVersion(version);
                        } else {
                            if (null != upgradeListener) {
                                upgradeListener.onUpgrade(db, i, version);
                            }
                            onUpgrade(db, i, version);
                            db.setVersion(version);
                            if (null != upgradeListener) {
                                upgradeListener.onDowngrade(db, i, version);
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            onConfigure(db);
            if (db.isReadOnly()) {
                Log.w(logTag, (new StringBuilder()).append("Opened ").append(file).append(" in read-only mode").toString());
            }
            database = db;
        } finally {
            opening = false;
            // If anything threw before database was assigned, the handle opened here is closed,
            // and opening is reset so later calls can retry.
            if (db != null && db != database) {
                db.close();
            }
        }
        return db;
    }

    private void ensureDirectory() {
        if (file == null) {
            return;
        }
        File dir = file.getParentFile();
        if (null != dir && !dir.exists()) {
            dir.mkdirs();
        }
    }

    public SQLiteDatabase getWritableDatabase() {
        synchronized (this) {
            return getDatabase(true);
        }
    }

    public void onOpen(SQLiteDatabase db) {
    }

    public abstract void onCreate(SQLiteDatabase db);

    public void onDowngrade(SQLiteDatabase db, int i, int j) {
        throw new SQLiteException((new StringBuilder()).append("Can't downgrade database from version ").append(i).append(" to ").append(j).toString());
    }

    public abstract void onUpgrade(SQLiteDatabase db, int i, int j);

    public void onConfigure(SQLiteDatabase db) {
    }

    public void setUpgradeListener(VersionListener listener) {
        this.upgradeListener = listener;
    }

    public interface VersionListener {
        void onCreate(SQLiteDatabase database);

        void onUpgrade(SQLiteDatabase database, int i, int j);

        void onDowngrade(SQLiteDatabase database, int i, int j);
    };
}
