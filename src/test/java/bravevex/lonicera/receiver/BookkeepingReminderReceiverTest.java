/*
 * Checks the daily bookkeeping reminder from end to end: choosing 21:00 schedules a repeating
 * alarm, the receiver posts a notification when it fires, and choosing none removes the alarm. The
 * scheduler reads the choice from the sync settings held by the AppSettings singleton, so the
 * setting has to change before each scheduling call.
 */
package bravevex.lonicera.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import bravevex.lonicera.model.ReminderTime;
import bravevex.lonicera.personalized.AppSettings;
import bravevex.lonicera.personalized.SyncSettings;

@RunWith(RobolectricTestRunner.class)
public class BookkeepingReminderReceiverTest {

    @Test
    public void alarmIsSetDailyForTheChosenHourAndPostsTheReminder() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        SyncSettings syncSettings = AppSettings.getInstance(context).getSyncSettings();
        syncSettings.setDailyReminder(ReminderTime.H21);
        AlarmScheduler.scheduleReminderAlarm(context);
        // The shadow manager reports the soonest scheduled alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(21, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, trigger.get(Calendar.MINUTE));
        // The trigger must be the next 21:00 within the coming day: at 22:30 it is 22.5 hours
        // away, at 20:00 one hour.
        long untilTrigger = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(untilTrigger > 0 && untilTrigger <= AlarmManager.INTERVAL_DAY);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // The receiver is called directly, as the alarm would deliver it; the first posted
        // notification must carry the app name as its title.
        new BookkeepingReminderReceiver().onReceive(context, new Intent(context, BookkeepingReminderReceiver.class));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Lonicera", shadowOf(notification).getContentTitle());

        syncSettings.setDailyReminder(ReminderTime.NONE);
        // With NONE, scheduling again must leave no alarm pending, so the earlier one is
        // cancelled.
        AlarmScheduler.scheduleReminderAlarm(context);
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
