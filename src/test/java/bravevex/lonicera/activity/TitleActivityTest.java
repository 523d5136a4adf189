/*
 * Checks the shared title-bar screen through a small subclass built by Robolectric. One test
 * checks that the title bar exists and shows the title resource. The other turns on the numeric
 * passcode in the app-wide AppSettings. It then checks that the guard screen is started on the
 * first setup but not again after a quick pause and resume.
 */
package bravevex.lonicera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import bravevex.lonicera.activity.security.LockTime;
import bravevex.lonicera.activity.security.NumericPasswordGuardActivity;
import bravevex.lonicera.personalized.AppSettings;
import bravevex.lonicera.util2.ClickThrottle;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TitleActivityTest {

    /**
     * A concrete screen to build: any layout works, and the expected "Date" below is the English
     * text of R.string.app_date.
     */
    public static class Screen extends TitleActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.advance_config);
            setTitle(R.string.app_date);
        }
    }

    @Test
    public void aScreenOpensWithItsTitleBar() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertNotNull(screen.getTitleView());
        assertEquals("Date", ((TextView) screen.getTitleView().findViewById(R.id.title_tv)).getText().toString());
    }

    @Test
    public void thePasscodeGuardShowsOnResumeOnlyAfterTheLockTime() {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setNumericPasswordEnabled(true);
        // S60 is chosen so the pause and resume done straight away below still falls inside the
        // lock time.
        settings.setPasscodeLockTime(LockTime.S60);
        ClickThrottle.clearTime();
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        // getNextStartedActivity removes the intent from the shadow's queue, so the later null
        // check sees only what the resume started.
        Intent guard = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(NumericPasswordGuardActivity.class.getName(), guard.getComponent().getClassName());
        // Leaving and coming back within the lock time shows no guard.
        controller.pause().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
