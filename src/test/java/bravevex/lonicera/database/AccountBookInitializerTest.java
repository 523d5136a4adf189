/*
 * Robolectric test of how the first book is seeded and how its chunks sync into another copy. It
 * waits for background seeding to write init chunks into the book's ledger database, then checks
 * the seeded categories. It adds an account and runs a sync, which must leave two unsynced chunks,
 * the last holding one SQL statement for the new account. Those chunks are copied under another
 * book id, marked unmerged and merged into that copy's main database. The copy must then match the
 * original's categories and account balance.
 */
package bravevex.lonicera.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bravevex.android.sdk.schema.ChangeSqlParser;
import bravevex.android.sdk.statement.Statement;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.accountbook.chunk.BookChunk;
import bravevex.lonicera.accountbook.chunk.BookChunkDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.storage.accountbook.AccountBook;

@RunWith(RobolectricTestRunner.class)
public class AccountBookInitializerTest {

    // The first start creates the default book and seeds it in the background; the seed and
    // every later change are kept as encoded chunks that another device merges into its copy.
    @Test
    public void theFirstBookIsSeededAndItsChunksRebuildItElsewhere() throws Exception {
        LoniceraApplication app = (LoniceraApplication) RuntimeEnvironment.getApplication();
        AccountBook book = app.getCurrentBook();
        SQLiteDatabase db = app.getCurrentDatabase();
        SQLiteDatabase chunkDb = app.getLedgerDatabaseByName(book.id);
        // Polls every 20 ms for up to 20 seconds because seeding runs in the background; the
        // assert fails the test once the deadline passes.
        for (long end = System.currentTimeMillis() + 20000; !BookChunkDao.hasInitChunks(chunkDb); Thread.sleep(20)) {
            assertTrue("book not seeded", System.currentTimeMillis() < end);
        }
        List<?> expense = CategoryDao.listTopLevelVisible(db, TransactionType.EXPENSE);
        assertTrue(expense.size() > 5);
        assertEquals(9000, CategoryDao.getFirstByType(db, TransactionType.EXPENSE).categoryId);

        AccountDao.insertAccount(db, new Account(db, 1, "Wallet", AccountType.CASH, 12.5, Visibility.VISIBLE, "USD"));
        SyncManager.syncAll(app, app.getSettings().getUserId(), book.id, BookChunk.ContentType.NORMAL);
        List<BookChunk> chunks = BookChunkDao.listUnsynced(chunkDb, book.id);
        // Two chunks are expected: index 0 is taken as the seed and index 1 as the account insert,
        // which is parsed below.
        assertEquals(2, chunks.size());
        List<Statement> change = ChangeSqlParser.parse(chunks.get(1).data);
        assertEquals(1, change.size());
        assertTrue(change.get(0).getSql(), change.get(0).getSql().contains("'Wallet'"));

        // Another device checks the chunks out into its copy of the book.
        SQLiteDatabase otherChunks = app.getLedgerDatabaseByName("copy");
        for (BookChunk chunk : chunks) {
            // Each chunk is re-keyed to the copy's book id and flagged unmerged before it is
            // stored in the copy's ledger database, as if it had arrived from another device.
            chunk.bookId = "copy";
            chunk.merged = false;
            BookChunkDao.insert(otherChunks, chunk);
        }
        SyncManager.syncRecords(app, app.getSettings().getUserId(), "copy");
        SQLiteDatabase copy = app.getMainDatabaseByName("copy");
        assertEquals(expense.size(), CategoryDao.listTopLevelVisible(copy, TransactionType.EXPENSE).size());
        // A balance of 12.5 shows that the merged insert carried the account's values, not just an
        // empty row.
        assertEquals(12.5, AccountDao.findById(copy, 1).balance, 0.001);
    }
}
