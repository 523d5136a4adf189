package bravevex.lonicera.activity.account;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.api.ServerAddress;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.g.json.StatInfo;
import bravevex.lonicera.model.Membership;
import bravevex.lonicera.model.UserAccount;
import server.BackendServer;

/**
 * Test-only paid state (the billing stand-in never grants one): a signed-in user with a valid
 * membership and a valid stat record, as a paid membership refresh leaves them. Whatever the app
 * sends while signed in goes to the in-process backend replacement.
 */
public final class Paid {

    private static BackendServer server;

    private Paid() {
    }

    public static void on() throws Exception {
        server = new BackendServer("127.0.0.1", 0);
        server.start();
        System.setProperty(ServerAddress.PROPERTY, server.getHost() + ":" + server.getPort());
        LoniceraApplication app = (LoniceraApplication) RuntimeEnvironment.getApplication();
        UserAccount user = new UserAccount();
        user.userId = 4242;
        user.token = "token";
        app.getSettings().setUserAccount(user);
        long now = System.currentTimeMillis();
        JSONObject json = new JSONObject().put("id", 1).put("userId", 4242).put("platform", 1).put("isValid", true)
                .put("expired", now + 86400000L).put("isPermanent", false).put("createTime", now).put("updateTime", now);
        app.getAccount().saveVeryUser(new Membership(json));
        JsonCacheDao.saveStat(app.getDefaultBackupDatabase(), new StatInfo(json));
    }

    public static void off() {
        LoniceraApplication app = (LoniceraApplication) RuntimeEnvironment.getApplication();
        JsonCacheDao.saveStat(app.getDefaultBackupDatabase(), null);
        app.getAccount().saveVeryUser((Membership) null);
        app.getSettings().clearUser();
        System.clearProperty(ServerAddress.PROPERTY);
        server.stop();
    }
}
