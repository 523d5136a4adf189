/*
 * Checks that settings and the signed-in account survive when the AppSettings singleton is
 * rebuilt, and that signing out is also kept. The helper forces each rebuild through reflection,
 * so every getInstance reads the stored values again.
 */
package bravevex.lonicera.personalized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bravevex.lonicera.model.UserAccount;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private static AppSettings fresh(Context context) throws Exception {
        // Nulls the private static instance field, so the next getInstance builds a new object
        // instead of returning the cached one.
        Field instance = AppSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return AppSettings.getInstance(context);
    }

    @Test
    public void settingsAndLoginAreKeptForANewInstanceUntilLogout() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings settings = fresh(context);
        UserAccount account = new UserAccount();
        account.userId = 7;
        account.token = "t0k";
        account.email = "a@mail.example";
        settings.setUserAccount(account);
        settings.setShowAccountBalance(false);

        // A new instance must see the account and the hidden-balance choice, which proves they
        // were written to storage and not only held in memory.
        AppSettings again = fresh(context);
        assertTrue(again.isLoggedIn());
        assertEquals("t0k", again.getToken());
        assertEquals("a@mail.example", again.getEmail());
        assertFalse(again.isShowAccountBalance());
        // Logged in but without a membership record: not paid.
        assertFalse(again.isPaidMember());

        // Clearing the user must reach storage too: a further rebuilt instance reports signed out.
        again.clearUser();
        assertFalse(fresh(context).isLoggedIn());
    }
}
