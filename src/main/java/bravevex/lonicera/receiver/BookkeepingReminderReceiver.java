package bravevex.lonicera.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.buxiang.jizhang.R;

import bravevex.lonicera.util2.NotificationUtils;

/**
 * 每日记账提醒：闹钟到点时显示通知，点击打开主页面
 */
public class BookkeepingReminderReceiver extends BroadcastReceiver {
    private static final int NOTIFICATION_ID = 1089;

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
