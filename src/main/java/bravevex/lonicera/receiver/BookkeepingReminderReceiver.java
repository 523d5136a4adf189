package bravevex.lonicera.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.buxiang.jizhang.R;

import java.util.Calendar;

import bravevex.lonicera.util2.NotificationUtils;

/**
 * 每日记账提醒：闹钟到点时显示通知，点击打开主页面
 */
public class BookkeepingReminderReceiver extends BroadcastReceiver {
    private static final int NOTIFICATION_ID = 1089;

    /**
     * Sets the daily alarm that fires this receiver at the given hour (0-23), or cancels it when
     * the hour is negative.
     */
    public static void schedule(Context context, int hour) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Intent intent = new Intent(context, BookkeepingReminderReceiver.class);
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (hour < 0) {
            alarmManager.cancel(operation);
            return;
        }

        // The next occurrence of the hour: today if it is still ahead, else tomorrow.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, operation);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // After a reboot the process start (LoniceraApplication.onCreate) has already set the
        // alarm again; only the alarm itself shows the notification.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        Intent clickTask = new Intent().setClassName(context, "bravevex.lonicera.activity.main.MainActivity")
                .putExtra("from_notification", true);
        String title = context.getString(R.string.app_name);
        String text = context.getString(R.string.notify_bookkeeping_reminder_content);
        Notification notification = NotificationUtils.buildNotification(context, text, title, text, clickTask, false);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notification != null && manager != null) {
            manager.notify(NOTIFICATION_ID, notification);
        }
    }
}
