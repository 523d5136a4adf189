package bravevex.lonicera.activity.account;

import org.robolectric.RuntimeEnvironment;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.TestApp;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.model.Membership;
import bravevex.lonicera.model.UserAccount;

/**
 * Test-only paid state (the billing stand-in never grants one): a signed-in user with a valid
 * membership and a valid stat record, as a paid membership refresh leaves them. Whatever the app
 * sends while signed in goes to the in-process backend replacement.
 */
public final class Paid {

    private Paid() {
    }

    public static void on() throws Exception {
        TestApp.start();
        LoniceraApplication app = (LoniceraApplication) RuntimeEnvironment.getApplication();
        UserAccount user = new UserAccount();
        user.userId = 4242;
        user.token = "token";
        app.getSettings().setUserAccount(user);
        TestApp.setPaid();
    }

    public static void off() {
        LoniceraApplication app = (LoniceraApplication) RuntimeEnvironment.getApplication();
        JsonCacheDao.saveStat(app.getDefaultBackupDatabase(), null);
        app.getAccount().saveVeryUser((Membership) null);
        app.getSettings().clearUser();
        TestApp.stop();
    }
}
