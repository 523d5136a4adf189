/*
 * Background task that fills a new account book's main database with initial data, then records
 * the book through SyncManager as INIT content for the current user. After that it hands control
 * to the next queued task.
 */
package bravevex.lonicera.task;

import android.database.sqlite.SQLiteDatabase;

import com.buxiang.jizhang.R;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.accountbook.chunk.BookChunk;
import bravevex.lonicera.database.AccountBookInitializer;
import bravevex.lonicera.database.SyncManager;
import bravevex.lonicera.util2.BackgroundTask;

public class InitAccountBookTask extends BackgroundTask {

    private LoniceraApplication app;
    private AccountBook accountBook;

    public InitAccountBookTask(LoniceraApplication app, AccountBook accountBook) {
        super(app);
        this.app = app;
        this.accountBook = accountBook;
    }

    private void initAccountBook(AccountBook book) {
        SQLiteDatabase db = app.getMainDatabaseByName(book.id);
        AccountBookInitializer.importInitialData(app, book, db);

        long userId = app.getSettings().getUserId();
        // Runs after the import so that what it records includes the freshly imported data.
        SyncManager.syncAll(app, userId, book.id, BookChunk.ContentType.INIT);
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.init_accountbook_description);
    }

    @Override
    public void run() {
        initAccountBook(accountBook);

        // Completion is signalled before the next task in the chain is started.
        notifyComplete();
        executeNext();
    }

}
