/*
 * Robolectric test of the backup flow against the app's own databases. It writes an account into
 * the current book, then toggles a paid flag that is stored as a stat row in the default backup
 * database. Automatic backups and restores must take effect only while that flag is set. A restore
 * must add a second book to the book list, whose name starts with the current book's name and a
 * dash and whose main database holds the account.
 */
package bravevex.lonicera.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.g.json.StatInfo;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.storage.accountbook.AccountBookDao;

@RunWith(RobolectricTestRunner.class)
public class BackupHelperTest {

    /**
     * Overwrites the stat row with id 1 in the default backup database. The test expects backup
     * and restore to follow its isValid field.
     */
    private static void setPaid(LoniceraApplication app, boolean paid) throws Exception {
        JsonCacheDao.saveStat(app.getDefaultBackupDatabase(),
                new StatInfo(new JSONObject().put("id", 1).put("isValid", paid)));
    }

    // Backing up and restoring needs the paid state; restored, the book comes back as a new
    // book with its data.
    @Test
    public void aBackupRestoresAsANewBookOnlyWhenPaid() throws Exception {
        LoniceraApplication app = (LoniceraApplication) RuntimeEnvironment.getApplication();
        AccountBook book = app.getCurrentBook();
        SQLiteDatabase db = app.getCurrentDatabase();
        AccountDao.insertAccount(db, new Account(db, 1, "Wallet", AccountType.CASH, 7, Visibility.VISIBLE, "CNY"));
        SQLiteDatabase books = app.getDefaultDatabase();

        // Before any paid stat has been saved, the helper must return an empty list and write no
        // backup file.
        assertTrue(BackupHelper.createAutoBackups(app, false).isEmpty());
        setPaid(app, true);
        List<File> files = BackupHelper.createAutoBackups(app, false);
        assertEquals(1, files.size());

        // A restore while unpaid must leave the book list at its single default book.
        setPaid(app, false);
        BackupHelper.restoreBackup(app, files.get(0));
        assertEquals(1, AccountBookDao.count(books));

        setPaid(app, true);
        BackupHelper.restoreBackup(app, files.get(0));
        List<AccountBook> all = AccountBookDao.queryAll(books);
        assertEquals(2, all.size());
        // The order of the list is not assumed: the restored book is whichever entry has an id
        // other than the current book's.
        AccountBook restored = all.get(0).id.equals(book.id) ? all.get(1) : all.get(0);
        assertTrue(restored.name, restored.name.startsWith(book.name + "-"));
        assertEquals("Wallet", AccountDao.findById(app.getMainDatabaseByName(restored.id), 1).name);
    }
}
