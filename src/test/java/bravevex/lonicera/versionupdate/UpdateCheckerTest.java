/*
 * Drives the update check from AboutActivity. Tapping Version with no newer release gives a toast.
 * A hand-built newer release shows its English change log and title and stores its version code in
 * the settings. Tapping Update then starts DownloadNotifyService, and running that service leads
 * to an activity started with the APK package type.
 */
package bravevex.lonicera.versionupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bravevex.lonicera.ServerTest;
import bravevex.lonicera.Ui;
import bravevex.lonicera.activity.setting.AboutActivity;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest extends ServerTest {

    @Test
    public void aboutSaysLatestWhenTheServerHasNoNewerRelease() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Ui.tap(about, "Version");
        Ui.waitForToast("You have the latest version");
    }

    @Test
    public void newerReleaseShowsItsChangesDownloadsAndOpensTheInstaller() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // showUpdateInfo is called directly, so no server check takes place, and only the English
        // change log holds text, which the wait on "Faster sync" relies on.
        new UpdateChecker(about, false, true).showUpdateInfo(new VersionInfo(new JSONObject()
                .put("versionCode", 9000).put("versionName", "9.0").put("url", "").put("forcedUpdate", false)
                .put("changeLog", "").put("changeLog_en", "Faster sync").put("createTime", 0)));
        Ui.waitFor(() -> Ui.shows(about, "Faster sync"));
        assertTrue(Ui.shows(about, "New version 9.0"));
        assertEquals(9000, Ui.app().getSettings().getServerVersionCode());

        // Install and storage permissions are granted before the tap, and the download intent is
        // then taken from the services the activity started.
        shadowOf(Ui.app().getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(Ui.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Ui.tap(about, "Update");
        Intent download = shadowOf(about).getNextStartedService();
        // Robolectric does not run started services by itself, so the captured intent is run by
        // hand with no flags and start id 1.
        Robolectric.buildService(DownloadNotifyService.class, download).create().startCommand(0, 1);
        Ui.waitFor(() -> shadowOf(Ui.app()).peekNextStartedActivity() != null);
        Intent installer = shadowOf(Ui.app()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }
}
