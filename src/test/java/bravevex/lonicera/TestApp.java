package bravevex.lonicera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import bravevex.android.sdk.network.ApiResult;
import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.api.ServerAddress;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.model.Membership;
import bravevex.lonicera.g.json.StatInfo;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.personalized.AppSettings;
import bravevex.lonicera.user.RegisterRequest;
import bravevex.lonicera.util2.ClickThrottle;
import server.BackendServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * For screen tests: the backend replacement server in-process (start in {@code @BeforeClass}, stop
 * in {@code @AfterClass}), users made on it, the main looper run until the app's requests (on
 * Transport's threads) have answered, and taps on list rows by their text.
 */
public final class TestApp {

    public static BackendServer server;

    private TestApp() {
    }

    public static void start() throws Exception {
        server = new BackendServer("127.0.0.1", 0);
        server.start();
        System.setProperty(ServerAddress.PROPERTY, server.getHost() + ":" + server.getPort());
    }

    public static void stop() {
        System.clearProperty(ServerAddress.PROPERTY);
        server.stop();
    }

    /**
     * Signed out, no passcode or pattern lock, just unlocked: the app's settings are kept across
     * test classes (AppSettings is a process-wide singleton), so screen tests start and end here.
     */
    public static AppSettings reset() {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.clearUser();
        settings.setNumericPasswordEnabled(false);
        settings.setNumericPassword(null);
        settings.setGesturePasswordEnabled(false);
        settings.setGesturePassword(null);
        settings.setAccountPasswordRequired(false);
        settings.markUnlocked();
        ClickThrottle.markTime();
        return settings;
    }

    /** Signs up a new user on the server, as the sign-up screen does. */
    public static UserAccount register(String email, String password) {
        RegisterRequest request = new RegisterRequest();
        request.setEmail(email);
        request.setPassword(password);
        ApiResult<UserAccount> result = Transport.executeSync(request);
        assertEquals(200, result.bizCode);
        return result.data;
    }

    /** Signs up a new user and logs the app in as that user (the settings a login leaves). */
    public static UserAccount signIn(String email, String password) {
        UserAccount account = register(email, password);
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setUserAccount(account);
        return account;
    }

    /**
     * Test-only paid state for the logged-in user: a valid membership and a valid stat record, as a
     * paid membership refresh would leave them (the billing stand-in never does).
     */
    public static void setPaid() throws Exception {
        LoniceraApplication app = (LoniceraApplication) RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        JSONObject json = new JSONObject().put("id", 1).put("userId", app.getSettings().getUserId()).put("platform", 1)
                .put("isValid", true).put("expired", now + 86400000L).put("isPermanent", false)
                .put("createTime", now).put("updateTime", now);
        app.getAccount().saveVeryUser(new Membership(json));
        JsonCacheDao.saveStat(app.getDefaultBackupDatabase(), new StatInfo(json));
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(20);
        }
    }

    /** Taps the row of the list that shows the text (the row's own click listener, as a finger would). */
    public static void tapRow(ListView list, String text) {
        View row = row(list, text);
        if (row == null) {
            throw new AssertionError("no row shows " + text);
        }
        row.performClick();
    }

    /** The row of the list that shows the text, or null. */
    public static View row(ListView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
