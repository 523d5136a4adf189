package bravevex.lonicera.receiver;

import android.content.Context;

import bravevex.lonicera.personalized.AppSettings;

/**
 * 每日记账提醒的闹钟
 */
public class AlarmScheduler {

    /**
     * Sets the daily reminder alarm at the hour the current user chose in
     * BookkeepingReminderActivity (ReminderTime.NONE, hour -1, cancels it).
     */
    public static void scheduleReminderAlarm(Context context) {
        BookkeepingReminderReceiver.schedule(context, AppSettings.getInstance(context).getSyncSettings().getDailyReminder().hour);
    }
}
