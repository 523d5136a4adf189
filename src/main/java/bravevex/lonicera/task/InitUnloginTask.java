/*
 * Runs after login. It reads the books stored under user id -1 and registers each one in the
 * logged-in user's default database. For each book it migrates the main, ledger and pooled
 * databases and retags the book's chunks with the new user id. A book is skipped when it is the
 * untouched default book or is already present for this user, so a repeat run inserts nothing
 * twice. On both the empty path and the normal path it ends by notifying completion and starting
 * the next task.
 */
package bravevex.lonicera.task;

import android.database.sqlite.SQLiteDatabase;

import com.buxiang.jizhang.R;

import java.util.List;

import bravevex.android.sdk.schema.SchemaMigrator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.storage.accountbook.AccountBookDao;
import bravevex.lonicera.accountbook.chunk.BookChunkDao;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.BillDao;
import bravevex.lonicera.database.BudgetDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.util2.BackgroundTask;

/**
 * 将未登录状态下创建的账本迁移到当前登录用户
 */
public class InitUnloginTask extends BackgroundTask {

    private LoniceraApplication app;
    private BaseActivity activity;

    public InitUnloginTask(BaseActivity activity) {
        super(activity);
        if (!isMainThread()) {
            throw new RuntimeException("SyncTask must create in main thread.");
        }
        this.activity = activity;
        this.app = (LoniceraApplication) activity.getApplication();
    }

    /**
     * Matches on the localized default name only, so a renamed default book is handled like any
     * other book.
     */
    private boolean isDefaultBook(AccountBook book) {
        String defaultBookName = app.getString(R.string.accountbook_default);
        return defaultBookName.equals(book.name);
    }

    private boolean isBookEmpty(AccountBook book) {
        // Opens the -1 copy of the book's database and closes it after counting, so no handle is
        // left open.
        SQLiteDatabase db = app.getNamedDatabase(-1L, book.id);
        int transactionCount = TransactionDao.countAll(db);
        int accountCount = AccountDao.countVisible(db);
        int budgetCount = BudgetDao.count(db);
        int billCount = BillDao.count(db);
        db.close();
        // Empty means no transactions, visible accounts, budgets or bills; hidden accounts alone
        // still count as empty.
        return transactionCount <= 0
                && accountCount <= 0
                && budgetCount <= 0
                && billCount <= 0;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.init_unlogin_description);
    }

    @Override
    public void run() {
        long userId = app.getSettings().getUserId();

        List<AccountBook> bookList = AccountBookDao.queryAll(app.getMainDatabase(-1L));
        if (bookList == null || bookList.isEmpty()) {
            notifyComplete();
            executeNext();
            return;
        }

        notifyActivityProgress(activity, R.string.init_execute_unlogin);
        SQLiteDatabase defaultDb = app.getDefaultDatabase();
        for (int i = 0; i < bookList.size(); i++) {
            AccountBook book = bookList.get(i);
            // An unused default book is not carried over, but a default book that holds any data
            // is.
            if (isDefaultBook(book) && isBookEmpty(book)) {
                continue;
            }

            String bookId = book.id;
            // The book is already registered for this user; skipping it avoids a second insert and
            // a second migration.
            AccountBook b = AccountBookDao.queryById(defaultDb, bookId);
            if (b != null) {
                continue;
            }

            book.userId = userId;
            AccountBookDao.insert(defaultDb, book);
            SchemaMigrator.migrate(app.getNamedDatabase(userId, bookId), app.getNamedDatabase(-1L, bookId), null);
            SchemaMigrator.migrate(app.getNamedLedgerDatabase(userId, bookId), app.getNamedLedgerDatabase(-1L, bookId), null);
            SchemaMigrator.migrate(app.getDatabasePool().getDatabase(userId, bookId), app.getDatabasePool().getDatabase(-1L, bookId), null);

            BookChunkDao.updateUserId(app.getLedgerDatabaseByName(book.id), userId);
        }

        notifyComplete();
        notifyActivity(activity);
        executeNext();
    }

}
