/*
 * Caches one writable SQLiteDatabase for each book id and token pair. When no open handle is
 * cached, it opens one from that book's work backup file.
 */
package bravevex.lonicera.database2;

import android.database.sqlite.SQLiteDatabase;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.data.AccountBookFiles;
import bravevex.parser.util.Table;

public class DatabasePool {
    private final Table<Long, String, SQLiteDatabase> databases = new Table<>();
    private final LoniceraApplication app;

    public DatabasePool(LoniceraApplication app) {
        this.app = app;
    }


    public SQLiteDatabase getDatabase(long bookId, String token) {
        // The lock is held across lookup, open and put so that two callers can't open the same
        // pair twice. A cached handle that has since closed is replaced.
        synchronized (databases) {
            SQLiteDatabase db = databases.get(bookId, token);
            if (db != null && db.isOpen()) {
                return db;
            }

            db = new BookDatabase(AccountBookFiles.getWorkBackupFile(app, bookId, token)).getWritableDatabase();

            databases.put(bookId, token, db);
            return db;
        }
    }

    public SQLiteDatabase getCurrentDatabase(String token) {
        // The user id from settings is used as the book id.
        return getDatabase(app.getSettings().getUserId(), token);
    }
}
