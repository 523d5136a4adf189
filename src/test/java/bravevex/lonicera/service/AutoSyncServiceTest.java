package bravevex.lonicera.service;

import static bravevex.lonicera.Ui.app;
import static bravevex.lonicera.Ui.tap;
import static bravevex.lonicera.Ui.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import com.buxiang.jizhang.R;

import bravevex.lonicera.ServerTest;
import bravevex.lonicera.Server;
import bravevex.lonicera.Ui;
import bravevex.lonicera.activity.accountbook.AccountBookDetailActivity;
import bravevex.lonicera.activity.setting.SyncActivity;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.storage.accountbook.AccountBookDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AutoSyncServiceTest extends ServerTest {

    /** The settings outlive a test (a process-wide singleton): the next test starts signed out. */
    @After
    public void signOut() {
        app().getSettings().clearUser();
    }

    /** The user leaves the app from a screen; the sync service started then, if any. */
    private static Intent leaveTheApp() {
        Robolectric.buildActivity(AccountBookDetailActivity.class).setup().pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (Intent service; (service = shadowOf(app()).getNextStartedService()) != null; ) {
            if (service.getComponent().getClassName().equals(AutoSyncService.class.getName())) {
                return service;
            }
        }
        return null;
    }

    // With "Sync only on Wi-Fi" on, leaving the app on a mobile network syncs nothing;
    // with it off, leaving the app starts the sync service, which puts the changed book online.
    @Test
    public void leavingTheAppSyncsChangedBooks() throws Exception {
        Server.signIn(Server.register("fay@mail.example"));
        String bookId = Server.book().id;
        app().getAccount().markCurrentAccountBookChanged(true);
        SyncActivity settings = Robolectric.buildActivity(SyncActivity.class).setup().get();
        tap(settings, "Sync only on Wi-Fi");
        assertTrue(app().getAccount().isOnlyWifiSync());
        assertNull(leaveTheApp());

        tap(settings, "Sync only on Wi-Fi");
        Intent sync = leaveTheApp();
        ServiceController<AutoSyncService> service = Robolectric.buildService(AutoSyncService.class, sync).create().startCommand(0, 1);
        waitFor(() -> AccountBookDao.queryById(app().getDefaultDatabase(), bookId).online);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertFalse(app().getAccount().isAnyAccountBookDataChanged());

        tap(settings, "Automatic sync");
        assertFalse(app().getAccount().isAutoSync());
    }

    // A sync with a session that ended elsewhere signs the user out and opens the sign-in screen.
    @Test
    public void aSyncWithAnEndedSessionLeadsToSignIn() throws Exception {
        UserAccount user = Server.register("gus@mail.example");
        user.token = "ended";
        Server.signIn(user);
        Server.book();
        AccountBookDetailActivity screen = Robolectric.buildActivity(AccountBookDetailActivity.class).setup().get();
        Ui.press(screen.findViewById(R.id.overflow_iv));
        tap(screen, "Sync");
        Ui.waitForToast("Your sign-in has expired, please sign in again");
        waitFor(() -> ".activity.login.LoginActivity".equals(Ui.started(screen)));
        assertFalse(app().getSettings().isLoggedIn());
    }
}
