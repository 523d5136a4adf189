/*
 * Checks that the bookkeeping reminder screen saves the chosen hour in the synced settings and
 * schedules a daily alarm for it, and that "Off" removes the alarm. The screen is opened and
 * tapped through the helpers StatReportsTest exposes, and the alarm is read from Robolectric's
 * shadow AlarmManager.
 */
package bravevex.lonicera.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import bravevex.lonicera.activity.stat.StatReportsTest;
import bravevex.lonicera.model.ReminderTime;
import bravevex.lonicera.personalized.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class BookkeepingReminderActivityTest {

    // The hour picked on the screen is kept and the daily alarm set for it; "Off" cancels it.
    @Test
    public void thePickedHourSetsTheDailyAlarm() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The shadow records the alarms the app schedules, so they can be inspected without
        // firing.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        BookkeepingReminderActivity screen = StatReportsTest.open(BookkeepingReminderActivity.class,
                new Intent(app, BookkeepingReminderActivity.class));
        StatReportsTest.tap(screen, "Daily reminder");
        // Picks 22:00 from the times that the daily reminder row offers.
        StatReportsTest.tap(screen, "22:00");
        assertEquals(ReminderTime.H22, AppSettings.getInstance(app).getSyncSettings().getDailyReminder());
        assertTrue(StatReportsTest.texts(screen).contains("22:00"));
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
        // The trigger time is read in the local calendar, so its hour should be 22.
        assertEquals(22, trigger.get(Calendar.HOUR_OF_DAY));
        // The alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());

        // Tapping the current value opens the choices again.
        StatReportsTest.tap(screen, "22:00");
        StatReportsTest.tap(screen, "Off");
        assertTrue(StatReportsTest.texts(screen).contains("Off"));
        // After "Off" no alarm is left scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
