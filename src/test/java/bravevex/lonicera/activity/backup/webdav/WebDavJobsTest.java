/*
 * Robolectric tests that drive the WebDAV backup screens against a local WebDAV server, which is
 * started once for the class in a temporary folder. Each test gets a fresh BackupFixture and
 * builds its server settings with nas(). It then taps through a screen and checks the toast, the
 * next started activity and, through onServer(), the backup folder on disk. Member-only actions
 * are tried twice: first they must open VipMemberActivity, then they must work after
 * TestApp.setPaid(). The server runs for the whole class, so the cleanup after each test empties
 * its backup folder and resets the app.
 */
package bravevex.lonicera.activity.backup.webdav;

import static bravevex.lonicera.activity.BookFixture.click;
import static bravevex.lonicera.activity.BookFixture.tap;
import static bravevex.lonicera.activity.backup.BackupFixture.tapIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.buxiang.jizhang.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import bravevex.lonicera.ServerTest;
import bravevex.lonicera.TestApp;
import bravevex.lonicera.activity.BookFixture;
import bravevex.lonicera.activity.backup.AddWebDavActivity;
import bravevex.lonicera.activity.backup.BackupFixture;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.backup.BackupHelper;
import bravevex.lonicera.backup.BackupManager;
import bravevex.lonicera.backup.WebDavBackupConfig;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.storage.accountbook.AccountBookDao;
import bravevex.lonicera.util2.FileUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class WebDavJobsTest extends ServerTest {

    /**
     * A class rule, so the folder exists before startServers runs and is removed only after the
     * last test; its "dav" subfolder is what the server serves.
     */
    @ClassRule
    public static TemporaryFolder serverDir = new TemporaryFolder();
    /**
     * Address returned by startDav and shared by every test, both as typed into the add form and
     * as set in nas().
     */
    private static String url;
    private BackupFixture fx;

    @BeforeClass
    public static void startServers() throws Exception {
        // Serves the "dav" folder and keeps the returned address for the forms and configs.
        url = BackupFixture.startDav(serverDir.newFolder("dav"));
    }

    @AfterClass
    public static void stopServers() {
        BackupFixture.stopDav();
    }

    @Before
    public void setUp() throws Exception {
        fx = new BackupFixture();
    }

    /**
     * Resets the app and then removes the root path that nas() uses on the server, so onServer()
     * starts empty in the next test while the server keeps running.
     */
    @After
    public void signOut() throws Exception {
        TestApp.reset();
        FileUtils.deleteRecursively(new File(serverDir.getRoot(), "dav/bravevex.lonicera.backup"));
    }

    /**
     * Settings that the server accepts: the same user as the add form with the password "secret",
     * under the root path that onServer() and signOut() read. The screens are opened with its id.
     */
    private WebDavBackupConfig nas() {
        WebDavBackupConfig config = new WebDavBackupConfig(fx.book.app.getAccount());
        config.setName("Home NAS");
        config.setServerUrl(url);
        config.setRootPath("bravevex.lonicera.backup");
        config.setUsername("lonicera");
        config.setPassword("secret");
        return config;
    }

    private List<String> onServer() {
        // Reads the server's folder straight from disk; list() gives null while the folder does
        // not exist yet, and that case becomes an empty list.
        String[] names = new File(serverDir.getRoot(), "dav/bravevex.lonicera.backup").list();
        return names == null ? Arrays.asList() : Arrays.asList(names);
    }

    /**
     * Class name of the activity that this one started last, used to see whether a member-only
     * action went to VipMemberActivity.
     */
    private static String nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    // Each field is required; a wrong password does not connect; a good one saves the server and
    // opens its backups, to be refreshed.
    @Test
    public void aServerIsAddedOnceItConnects() throws Exception {
        AddWebDavActivity add = fx.book.open(AddWebDavActivity.class, new Intent());
        // All fields are empty, and the name is the first one reported.
        click(add, R.id.connect_btn);
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.name_et)).setText("Home NAS");
        ((EditText) add.findViewById(R.id.server_et)).setText(url);
        ((EditText) add.findViewById(R.id.username_et)).setText("lonicera");
        ((EditText) add.findViewById(R.id.password_et)).setText("wrong");
        click(add, R.id.connect_btn);
        assertEquals("Could not connect to the WebDAV server", ShadowToast.getTextOfLatestToast());
        // A failed connection stores nothing, so the account still has no list of configs.
        assertNull(fx.book.app.getAccount().getWebDavBackupConfigs());

        ((EditText) add.findViewById(R.id.password_et)).setText("secret");
        click(add, R.id.connect_btn);
        WebDavBackupConfig saved = fx.book.app.getAccount().getWebDavBackupConfigs().get(0);
        assertEquals(Arrays.asList("Home NAS", url, "lonicera", "secret"),
                Arrays.asList(saved.getName(), saved.getServerUrl(), saved.getUsername(), saved.getPassword()));
        // A successful connect saves the config and starts the group screen with its id and a
        // refresh request, then closes the add screen.
        Intent group = shadowOf(add).getNextStartedActivity();
        assertEquals(saved.getId(), group.getStringExtra("id"));
        assertTrue(group.getBooleanExtra("isNeedRefresh", false));
        assertTrue(add.isFinishing());
    }

    // Members back every book up to the server; a refresh lists what the server holds; a group is
    // removed there; Exit forgets the server.
    @Test
    public void booksAreBackedUpRefreshedRemovedAndTheServerLeft() throws Exception {
        WebDavBackupConfig nas = nas();
        WebDavBackupGroupActivity groups = fx.book.open(WebDavBackupGroupActivity.class, new Intent().putExtra("id", nas.getId()));
        tap(groups, "Back up now");
        // Without membership, the backup opens the member screen instead of uploading.
        assertEquals(VipMemberActivity.class.getName(), nextScreen(groups));

        TestApp.setPaid();
        tap(groups, "Back up now");
        assertEquals("Data backed up", ShadowToast.getTextOfLatestToast());
        // Two entries, one for each of the fixture's books, which the list below shows as Default
        // book and Travel with one backup each.
        assertEquals(2, onServer().size());
        // Drops the local cache, so the refresh has to rebuild the list from what the server
        // holds.
        FileUtils.deleteRecursively(new File(nas.getLocalCachePath(fx.book.app, fx.book.app.getSettings().getUserId())));
        click(groups, R.id.overflow_iv);
        tapIn(true, "Refresh");
        assertEquals("Refreshed", ShadowToast.getTextOfLatestToast());
        ListView list = groups.findViewById(R.id.backup_group_lv);
        assertNotNull(TestApp.row(list, "Default book(1)"));

        // Long-press to open the row's menu; idle lets it appear before its items are tapped.
        TestApp.row(list, "Travel(1)").performLongClick();
        BookFixture.idle();
        tapIn(true, "Delete");
        // The second Delete answers the confirmation; only then is Travel's folder removed,
        // leaving one on the server.
        tapIn(false, "Delete");
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertNull(TestApp.row(list, "Travel(1)"));
        assertEquals(1, onServer().size());

        click(groups, R.id.overflow_iv);
        tapIn(true, "Exit");
        tapIn(false, "Exit");
        assertTrue(groups.isFinishing());
        // Exit removes the server's config from the account.
        assertNull(fx.book.app.getAccount().getWebDavBackupConfigs());
    }

    // Automatic backup to the server is switched on by members only, with its interval and count.
    @Test
    public void serverAutoBackupIsConfigured() throws Exception {
        WebDavBackupConfig nas = nas();
        WebDavBackupSettingActivity settings = fx.book.open(WebDavBackupSettingActivity.class, new Intent().putExtra("id", nas.getId()));
        tap(settings, "Automatic backup");
        assertEquals(VipMemberActivity.class.getName(), nextScreen(settings));

        TestApp.setPaid();
        tap(settings, "Automatic backup");
        tap(settings, "Backup interval");
        // Picks a one-day interval from the choices shown.
        tapIn(false, "Days: 1");
        tap(settings, "Automatic backups to keep");
        tapIn(false, "3");
        // Reads the config back from the account, because the screen saved its changes there and
        // the local object no longer reflects them.
        nas = fx.book.app.getAccount().findById(nas.getId());
        assertTrue(nas.isAutoBackupEnabled(fx.book.app.getDefaultBackupDatabase()));
        assertEquals(1, nas.getIntervalDays());
        assertEquals(3, nas.getRetainAutoBackupCount());
    }

    // A backup on the server is restored (members only) as a new book with its entries, then deleted there.
    @Test
    public void aServerBackupIsRestoredAndDeleted() throws Exception {
        WebDavBackupConfig nas = nas();
        AccountBook home = AccountBookDao.queryById(fx.book.app.getDefaultDatabase(), fx.book.app.getCurrentBook().id);
        BackupManager manager = new BackupManager(fx.book.app, nas);
        // Creates the remote folder before uploading, so the file screen finds one backup of the
        // current book without going through the UI.
        manager.ensureRemoteDirectory();
        manager.uploadBackup(BackupHelper.createBackup(fx.book.app, home, fx.book.app.getMainDatabaseByName(home.id), false));

        // The file screen is keyed by the config id, the book id and the book name.
        WebDavBackupFileActivity files = fx.book.open(WebDavBackupFileActivity.class, new Intent()
                .putExtra("settingId", nas.getId()).putExtra("bookId", home.id).putExtra("name", home.name));
        tap(files, "Restore");
        assertEquals(VipMemberActivity.class.getName(), nextScreen(files));
        TestApp.setPaid();
        tap(files, "Restore");
        tapIn(false, "Restore");
        assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
        List<AccountBook> books = AccountBookDao.queryAll(fx.book.app.getDefaultDatabase());
        // The two fixture books plus the restored copy, whose name starts with the home book's
        // name and a dash; the test does not rely on its position, so it checks both the first and
        // the last entry.
        assertEquals(3, books.size());
        AccountBook restored = books.get(0).name.startsWith(home.name + "-") ? books.get(0) : books.get(2);
        assertEquals(1, TransactionDao.countAll(fx.book.app.getMainDatabaseByName(restored.id)));

        ListView list = files.findViewById(R.id.backup_file_lv);
        // Backup rows are labelled with their transaction count; the only backup holds one.
        TestApp.row(list, "Transactions: 1").performLongClick();
        BookFixture.idle();
        tapIn(true, "Delete");
        tapIn(false, "Delete");
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        // Deleting the only backup leaves the server folder empty.
        assertTrue(onServer().isEmpty());
    }
}
