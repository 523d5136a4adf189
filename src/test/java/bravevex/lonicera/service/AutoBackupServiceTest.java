/*
 * Checks that sending the app to the background starts the automatic backup service when a backup
 * is due, and that the service writes the book locally and to a WebDAV server and prunes old
 * automatic backups. One WebDAV server runs for the whole class in a temporary folder, and the app
 * state is reset after each test so the paid, signed-in user does not carry over. The helper
 * leaves the app and returns the service started then, or null when nothing was due.
 */
package bravevex.lonicera.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import bravevex.lonicera.ServerTest;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.TestApp;
import bravevex.lonicera.activity.backup.BackupFixture;
import bravevex.lonicera.activity.backup.BackupGroupActivity;
import bravevex.lonicera.backup.BackupInfo;
import bravevex.lonicera.backup.LocalBackupConfig;
import bravevex.lonicera.backup.WebDavBackupConfig;
import bravevex.lonicera.util2.ClickThrottle;
import bravevex.lonicera.util2.ZipUtils;

@RunWith(RobolectricTestRunner.class)
public class AutoBackupServiceTest extends ServerTest {

    /**
     * A class rule, so the server's root folder lasts for all tests of the class and is deleted
     * after them.
     */
    @ClassRule
    public static TemporaryFolder serverDir = new TemporaryFolder();
    private static String url;

    @BeforeClass
    public static void startServers() throws Exception {
        // Keeps the server URL the fixture returns for the WebDAV config below.
        url = BackupFixture.startDav(serverDir.newFolder("dav"));
    }

    @AfterClass
    public static void stopServers() {
        BackupFixture.stopDav();
    }

    @After
    public void signOut() {
        TestApp.reset();
    }

    /** The app goes to the background: its last screen stops; the backup check runs 500 ms later. */
    private static Intent leaveApp(LoniceraApplication app) {
        // Screens from earlier tests may have left the click throttle's static counter above zero.
        ReflectionHelpers.setStaticField(ClickThrottle.class, "pendingCount", 0); // screens of earlier tests
        // Pausing and stopping the only screen is what puts the app in the background.
        Robolectric.buildActivity(BackupGroupActivity.class).setup().pause().stop();
        // 600 ms covers the 500 ms delay before the backup check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return shadowOf(app).getNextStartedService();
    }

    // Leaving the app with automatic backup due starts the service, which backs every book up
    // locally (keeping 2 automatic backups a book: the oldest goes) and to the server and sums up;
    // right after, nothing is due.
    @Test
    public void leavingTheAppBacksUpWhatIsDue() throws Exception {
        BackupFixture fx = new BackupFixture();
        LoniceraApplication app = fx.book.app;
        // Before the user is paid and has switched automatic backup on, leaving starts no service.
        assertNull(leaveApp(app));
        TestApp.setPaid();
        LocalBackupConfig local = app.getAccount().getLocalBackupConfig();
        local.setAutoBackup(true);
        local.setRetainAutoBackupCount(2);
        app.getAccount().saveLocalBackupConfig(local);
        File dir = new File(local.getBackupPath(app, app.getSettings().getUserId()));
        File junk = new File(dir, "junk");
        assertTrue(dir.mkdirs() && junk.createNewFile());
        // Writes two earlier automatic backups, 2 and 3 days old, each a zip of an empty file with
        // its backup info as JSON; with 2 kept per book, the new backup must push out the 3-day
        // one.
        for (int days = 2; days <= 3; days++) { // earlier automatic backups of the default book
            BackupInfo old = new BackupInfo(app.getCurrentBook().id, "Default book", System.currentTimeMillis() - days * 86400000L, 1, "SPE", true);
            ZipUtils.zip(junk, old.toJson().toString(), dir, "old" + days + ".ab");
        }
        junk.delete();
        WebDavBackupConfig nas = new WebDavBackupConfig(app.getAccount());
        nas.setName("Home NAS");
        nas.setServerUrl(url);
        nas.setRootPath("bravevex.lonicera.backup");
        nas.setUsername("lonicera");
        nas.setPassword("secret");
        nas.setAutoBackup(true);

        Intent service = leaveApp(app);
        assertEquals(AutoBackupService.class.getName(), service.getComponent().getClassName());
        // Runs one start of the service (flags 0, start id 1); idling the main looper lets its
        // summary toast show.
        Robolectric.buildService(AutoBackupService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Local : Succeeded\nHome NAS : Succeeded", ShadowToast.getTextOfLatestToast());
        assertEquals(3, dir.list().length);
        // The oldest automatic backup is the one removed.
        assertFalse(new File(dir, "old3.ab").exists());
        assertEquals(2, new File(serverDir.getRoot(), "dav/bravevex.lonicera.backup").list().length);

        // Right after the backup nothing is due, so leaving again starts no service.
        assertNull(leaveApp(app));
    }
}
