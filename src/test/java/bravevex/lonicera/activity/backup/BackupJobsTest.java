/*
 * Tests the backup screens under Robolectric for a signed-in user whose two books, "Default book"
 * with one expense and "Travel", come from BackupFixture. The tests cover choosing the books to
 * back up, the WebDAV target rows, "Back up now" and automatic backup limited to members, and
 * restoring and deleting files in the local backup folder. Screens open through the fixture's
 * BookFixture and are driven by tapping visible texts, with dialog taps going through tapIn, which
 * pauses first. Files are checked directly in the folder that the local backup config gives for
 * the current user. TestApp.reset signs out after each test.
 */
package bravevex.lonicera.activity.backup;

import static bravevex.lonicera.activity.BookFixture.tap;
import static bravevex.lonicera.activity.backup.BackupFixture.tapIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import bravevex.lonicera.ServerTest;
import bravevex.lonicera.TestApp;
import bravevex.lonicera.activity.BookFixture;
import bravevex.lonicera.activity.backup.webdav.WebDavBackupGroupActivity;
import bravevex.lonicera.activity.fs.FileType;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.backup.BackupFiles;
import bravevex.lonicera.backup.BackupHelper;
import bravevex.lonicera.backup.BackupInfo;
import bravevex.lonicera.backup.LocalBackupConfig;
import bravevex.lonicera.backup.WebDavBackupConfig;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.storage.accountbook.AccountBookDao;
import bravevex.lonicera.util2.ZipUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class BackupJobsTest extends ServerTest {

    /**
     * Made fresh for each test, so each one gets a new user and its own two books.
     */
    private BackupFixture fx;

    @Before
    public void setUp() throws Exception {
        fx = new BackupFixture();
    }

    @After
    public void signOut() {
        TestApp.reset();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Folder that the local backup config returns for the signed-in user's id; tests list and
     * write files here directly.
     */
    private String backupDir() {
        return fx.book.app.getAccount().getLocalBackupConfig().getBackupPath(fx.book.app, fx.book.app.getSettings().getUserId());
    }

    /**
     * Pauses 210 ms like tapIn, presses the restore button inside the row showing the given text,
     * then confirms "Restore" in the dialog.
     */
    private void restore(ListView list, String row) throws InterruptedException {
        Thread.sleep(210);
        TestApp.row(list, row).findViewById(R.id.recover_tv).performClick();
        tapIn(false, "Restore");
    }

    /**
     * Reads and removes the next started intent, returning its target class name.
     */
    private static String nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    // The books to back up are chosen in a dialog that keeps at least one; each WebDAV server is a row.
    @Test
    public void booksToBackUpAreChosenAndTargetsListed() throws Exception {
        // A WebDAV config named "Home NAS" with user "lonicera"; the backup list is expected to
        // show rows for both its name and its username.
        WebDavBackupConfig nas = new WebDavBackupConfig(fx.book.app.getAccount());
        nas.setName("Home NAS");
        nas.setUsername("lonicera");
        BackupActivity backup = fx.book.open(BackupActivity.class, new Intent());
        ListView options = backup.findViewById(R.id.options_lv);
        // At first both books are chosen, and the summary row joins their names with " , ".
        assertNotNull(TestApp.row(options, "Default book , Travel"));
        assertNotNull(TestApp.row(options, "lonicera"));

        tap(backup, "Account books to back up");
        tapIn(false, "Travel");
        // Unticking Default book after Travel would leave none chosen, so it is refused with a
        // toast and stays ticked.
        tapIn(false, "Default book");
        assertEquals("Select at least 1", ShadowToast.getTextOfLatestToast());
        tapIn(false, "Done");
        // Only Travel is stored as excluded from backup, and the summary row now shows just
        // "Default book".
        assertEquals(Arrays.asList(fx.travel.id), fx.book.app.getAccount().getNotAllowBackupAccountBookIds());
        assertNotNull(TestApp.row(options, "Default book"));

        TestApp.tapRow(options, "Home NAS");
        Intent group = shadowOf(backup).getNextStartedActivity();
        assertEquals(WebDavBackupGroupActivity.class.getName(), group.getComponent().getClassName());
        // The WebDAV group screen receives the config's id in the "id" extra.
        assertEquals(nas.getId(), group.getStringExtra("id"));
    }

    // Back up now is for members (others see the membership page); it writes one file per book.
    @Test
    public void backUpNowWritesEachBookForMembersOnly() throws Exception {
        BackupGroupActivity groups = fx.book.open(BackupGroupActivity.class, new Intent());
        tap(groups, "Back up now");
        // A non-member is sent to the membership page, and no backup folder exists yet, so
        // File.list returns null.
        assertEquals(VipMemberActivity.class.getName(), nextScreen(groups));
        assertEquals(null, new File(backupDir()).list());

        // After payment the backup writes one file per book: two files, and rows showing each book
        // with 1 backup.
        TestApp.setPaid();
        tap(groups, "Back up now");
        assertEquals("Data backed up", ShadowToast.getTextOfLatestToast());
        ListView list = groups.findViewById(R.id.backup_group_lv);
        assertNotNull(TestApp.row(list, "Default book(1)"));
        assertNotNull(TestApp.row(list, "Travel(1)"));
        assertEquals(2, new File(backupDir()).list().length);
    }

    // Automatic backup is switched on by members only; its interval, count and folder are stored.
    @Test
    public void autoBackupIsConfigured() throws Exception {
        BackupSettingActivity settings = fx.book.open(BackupSettingActivity.class, new Intent());
        tap(settings, "Automatic backup");
        assertEquals(VipMemberActivity.class.getName(), nextScreen(settings));
        // Without membership, automatic backup stays off and the "Backup interval" row is not
        // shown.
        assertEquals(null, BookFixture.find(settings.getWindow().getDecorView(), "Backup interval"));

        TestApp.setPaid();
        tap(settings, "Automatic backup");
        tap(settings, "Backup interval");
        tapIn(false, "Days: 7");
        tap(settings, "Automatic backups to keep");
        tapIn(false, "10");
        tap(settings, "Backup folder");
        // The folder chooser is started for a result with type DIRECTORY; returning RESULT_OK with
        // a "file" extra acts as the user's pick.
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(FileType.DIRECTORY, chooser.intent.getSerializableExtra("type"));
        File folder = new File(Environment.getExternalStorageDirectory(), "mine");
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("file", folder));

        LocalBackupConfig config = fx.book.app.getAccount().getLocalBackupConfig();
        assertTrue(config.isAutoBackupEnabled(fx.book.app.getDefaultBackupDatabase()));
        assertEquals(7, config.getIntervalDays());
        assertEquals(10, config.getRetainAutoBackupCount());
        // With the folder chosen, the backup path is that folder even for user id 0.
        assertEquals(folder.getAbsolutePath(), config.getBackupPath(fx.book.app, 0));
        ListView list = settings.findViewById(R.id.backup_setting_lv);
        assertNotNull(TestApp.row(list, "Days: 7"));
        assertNotNull(TestApp.row(list, folder.getAbsolutePath()));
    }

    // A backup is restored as a new book with its entries, a damaged one says so, and one is deleted.
    @Test
    public void aBackupIsRestoredAsANewBookOrDeleted() throws Exception {
        TestApp.setPaid();
        AccountBook home = AccountBookDao.queryById(fx.book.app.getDefaultDatabase(), fx.book.app.getCurrentBook().id);
        // A real backup of the current book, saved into the backup folder, shows "Transactions:
        // 1".
        File good = BackupHelper.createBackup(fx.book.app, home, fx.book.app.getMainDatabaseByName(home.id), false);
        BackupFiles.saveBackup(backupDir(), good);
        // An empty file zipped with metadata that claims 5 transactions and a date a day back
        // produces a "damaged.ab" row showing "Transactions: 5".
        File junk = new File(backupDir(), "junk.txt");
        new java.io.FileOutputStream(junk).close();
        BackupInfo info = new BackupInfo(home.id, home.name, System.currentTimeMillis() - 86400000L, 5, "SPE", true);
        ZipUtils.zip(junk, info.toJson().toString(), new File(backupDir()), "damaged.ab");

        BackupFileActivity files = fx.book.open(BackupFileActivity.class,
                new Intent().putExtra("id", home.id).putExtra("name", home.name));
        assertEquals(home.name, text(files, R.id.title_tv));
        ListView list = files.findViewById(R.id.backup_file_lv);
        assertNotNull(TestApp.row(list, "Transactions: 1"));
        assertNotNull(TestApp.row(list, "Transactions: 5"));

        // Restoring the damaged file reports damage, and the good file can still be restored after
        // it.
        restore(list, "Transactions: 5");
        assertEquals("The backup file is damaged", ShadowToast.getTextOfLatestToast());
        restore(list, "Transactions: 1");
        assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
        List<AccountBook> books = AccountBookDao.queryAll(fx.book.app.getDefaultDatabase());
        assertEquals(3, books.size());
        // The restored book's name is the original plus "-" and a suffix; it may sort first or
        // last among the 3 books, so both ends are checked.
        AccountBook restored = books.get(0).name.startsWith(home.name + "-") ? books.get(0) : books.get(books.size() - 1);
        assertTrue(restored.name, restored.name.startsWith(home.name + "-"));
        // The new book's own database holds the one restored transaction.
        assertEquals(1, TransactionDao.countAll(fx.book.app.getMainDatabaseByName(restored.id)));

        // A long press opens a popup; after idling, Delete is chosen there and then confirmed in
        // the dialog.
        TestApp.row(list, "Transactions: 1").performLongClick();
        BookFixture.idle();
        tapIn(true, "Delete");
        tapIn(false, "Delete");
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        // The backup file is gone from the folder, and its row is gone from the list.
        assertFalse(new File(backupDir(), good.getName()).exists());
        assertEquals(null, TestApp.row(list, "Transactions: 1"));
    }
}
