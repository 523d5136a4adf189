/*
 * Robolectric tests of the launch screen's routing. Because the settings singleton lives across
 * tests in one JVM, each test sets the first-launch flag itself. The first launch goes to the
 * welcome screen, which hands on to the main screen after a delay; the test follows this by
 * polling. A later launch goes straight to the main screen, and the currency cache file is deleted
 * only when the stored running version is older than the app's.
 */
package bravevex.lonicera.activity.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.buxiang.jizhang.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.welcome.WelcomeActivity;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.personalized.AppSettings;
import bravevex.lonicera.widget.bottomnav.BottomNavView;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void aFreshStartShowsTheWelcomeScreenThenTheMainScreenWithFiveTabs() throws Exception {
        // the settings are a process-wide singleton that outlives other tests in this JVM
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setFirstLaunch(true);
        // On a first launch the screen starts the welcome screen and finishes itself.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent welcome = shadowOf(launch).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue(launch.isFinishing());

        // The splash waits a second of real time on its own thread, then hands on to the main screen.
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        Intent main = null;
        // Polls for up to 5 s: the handoff comes from another thread in real time, so the test
        // sleeps and then runs the main looper until the start intent appears.
        for (long end = System.currentTimeMillis() + 5000; main == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            main = shadowOf(splash).getNextStartedActivity();
        }
        // If the deadline passes, main is still null and this line fails with a
        // NullPointerException.
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        BottomNavView tabs = home.findViewById(R.id.bottom_nav);
        // The main screen built from that intent shows five tabs, and "Me" is the last one.
        assertEquals(5, tabs.getBottomNavItemCount());
        assertEquals("Me", tabs.getItemText(4));
    }

    @Test
    public void aLaterStartGoesStraightToTheMainScreenAndDropsTheCurrencyCacheOnlyAfterAnUpgrade() throws Exception {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setFirstLaunch(false);
        // A stored version of 8000 stands for an older install, so this launch counts as an
        // upgrade.
        settings.setAppRunningVersion(8000);
        File cache = Currencies.getCacheFile(RuntimeEnvironment.getApplication());
        // createNewFile returns false if the file already exists, so this also checks that the
        // cache starts out absent.
        assertTrue(cache.createNewFile());

        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        // The upgrade deletes the cache and stores the app's version, 8100.
        assertFalse(cache.exists());
        assertEquals(8100, settings.getAppRunningVersion());

        assertTrue(cache.createNewFile());
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // A second launch at the same version leaves a newly created cache in place.
        assertTrue(cache.exists());
    }
}
