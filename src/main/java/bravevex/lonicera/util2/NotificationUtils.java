/*
 * Builds and posts status-bar notifications through NotificationCompat, with every builder coming
 * from one of two factories. On Android O and later, alerts use a high-importance channel and
 * quiet or progress messages a low-importance one; before that the builder has no channel. Each
 * show method looks up the NotificationManager and returns silently if it is missing. It then sets
 * icon, ticker, title and text and posts under the caller's nid, so a later call with the same nid
 * replaces the shown notification. buildNotification returns the notification without posting it,
 * or null when the manager is missing.
 */
package bravevex.lonicera.util2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.buxiang.jizhang.R;

import bravevex.lonicera.receiver.NotificationClickReceiver;

/**
 * 关于通知工具类
 */
public class NotificationUtils {

    /**
     * 构建普通的Notification
     *
     * @param context   上下文
     * @param ticker    状态栏弹出的文字提示
     * @param title     title
     * @param text      text
     * @param clickTask 点击通知时要执行的操作
     * @param ongoing   是否常驻通知栏，true：常驻通知栏，false：可以主动删除通知栏
     */
    public static Notification buildNotification(Context context, String ticker, String title, String text, Intent clickTask, boolean ongoing) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return null;
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means calls whose intents are equal apart from
        // extras share one PendingIntent. The latest call's extras replace earlier ones, also in
        // notifications already shown. FLAG_IMMUTABLE is one of the mutability flags that Android
        // 12 and later require.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, clickTask, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Uses the low channel, so a built notification is shown without sound on Android O and
        // later.
        NotificationCompat.Builder builder = createLowPriorityBuilder(context, manager);
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setTicker(ticker);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(contentIntent);
        // Ongoing keeps the notification from being swiped away, while auto-cancel still removes
        // it when tapped.
        builder.setOngoing(ongoing);
        //点击后自动消失
        builder.setAutoCancel(true);

        return builder.build();
    }

    /**
     * 构建高优先级的通知构建器
     */
    public static NotificationCompat.Builder createHighPriorityBuilder(Context context, NotificationManager manager) {
        // Before Android O there are no channels, so the builder is created without one and its
        // priority is left at the default.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            return builder;
        }
        final String channelId = "high";//高优先级的通知，不至于被折叠的那种
        // The channel name shown in system settings equals its id. Creating a channel that already
        // exists does not change its importance, so the one the user set is kept.
        NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
        manager.createNotificationChannel(channel);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        return builder;
    }

    /**
     * @param ticker 状态栏弹出的文字提示
     * @param title  要显示的标题
     * @param text   要显示的文字内容
     */
    public static void showNotification(Context context, int nid, String ticker, String title, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Uses the high channel, so on Android O and later this can appear as a heads-up alert.
        NotificationCompat.Builder builder = createHighPriorityBuilder(context, manager);
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setTicker(ticker);
        builder.setContentTitle(title);
        builder.setContentText(text);
        // On Android O and later the channel's settings govern sound and vibration; these defaults
        // apply on older releases.
        builder.setDefaults(Notification.DEFAULT_ALL);//设置默认的铃声、背光、通知振动
        builder.setOngoing(false);
        builder.setAutoCancel(true);//点击后自动消失

        manager.notify(nid, builder.build());
    }


    /**
     * 在通知栏显示进度
     *
     * @param nid      通知ID
     * @param ticker   状态栏弹出的文字提示
     * @param title    title
     * @param text     text
     * @param progress 进度，0~100
     */
    public static void showProgressNotification(Context context, int nid, String ticker, String title, String text, int progress) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        // Progress uses the low channel so repeated updates stay silent on Android O and later.
        NotificationCompat.Builder builder = createLowPriorityBuilder(context, manager);
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setTicker(ticker);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setOngoing(false);
        builder.setAutoCancel(true);//点击后自动消失

        // 设置带有进度条 或者更新进度
        builder.setProgress(100, progress, false);

        manager.notify(nid, builder.build());
    }

    /**
     * 显示可点击的notification消息
     *
     * @param context  上下文
     * @param nid      消息ID
     * @param ticker   ticker
     * @param title    title
     * @param text     text
     * @param listener 监听消息事件
     */
    public static void showClickableNotification(Context context, int nid, String ticker, String title, String text,
                                                 NotificationClickReceiver.NotificationClickListener listener) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        // Each call registers another receiver for the same action, with its own category so that
        // a click broadcast reaches only the receiver of the tapped notification.
        NotificationClickReceiver clickReceiver = new NotificationClickReceiver();
        clickReceiver.setListener(listener);
        // e.g. nid 7 gives a category such as 7:123456789; nanoTime makes categories from repeated
        // calls with the same nid differ.
        String clickCategory = nid + ":" + System.nanoTime();
        IntentFilter clickFilter = new IntentFilter("bravevex.lonicera.intent.action.NotificationClick");
        clickFilter.addCategory(clickCategory);
        // From Android 13 a receiver registered at run time must say whether other apps may reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(clickReceiver, clickFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(clickReceiver, clickFilter);
        }
        // The intent carries the same action and category as the filter, which is how the click
        // matches this one receiver.
        Intent clickIntent = new Intent("bravevex.lonicera.intent.action.NotificationClick");
        clickIntent.addCategory(clickCategory);
        // The category makes each clickable notification's intent, and so its PendingIntent,
        // distinct. The broadcast carries no nid extra.
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = createHighPriorityBuilder(context, manager);
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setTicker(ticker);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(clickPendingIntent);
        builder.setDefaults(Notification.DEFAULT_ALL);//设置默认的铃声、背光、通知振动
        builder.setOngoing(false);
        builder.setAutoCancel(true);//点击后自动消失

        manager.notify(nid, builder.build());
    }

    /**
     * 显示可带有Intent的通知
     *
     * @param context    上下文
     * @param ticker     ticker
     * @param title      title
     * @param text       text
     * @param showIntent 操作通知要执行的Intent
     * @param nid        通知消息ID
     */
    public static void showIntentNotification(Context context, String ticker, String title, String text, Intent showIntent, int nid) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        // Same sharing rule as buildNotification: with request code 0, showIntent values that
        // differ only in extras map to one PendingIntent whose extras the latest call overwrites.
        PendingIntent showPendingIntent = PendingIntent.getActivity(context, 0, showIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = createHighPriorityBuilder(context, manager);
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setTicker(ticker);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(showPendingIntent);
        builder.setDefaults(Notification.DEFAULT_ALL);//设置默认的铃声、背光、通知振动
        builder.setOngoing(false);
        builder.setAutoCancel(true);//点击后自动消失

        manager.notify(nid, builder.build());
    }

    /**
     * 构建优先级较低的通知构建器
     */
    public static NotificationCompat.Builder createLowPriorityBuilder(Context context, NotificationManager manager) {
        // Mirrors createHighPriorityBuilder with the low channel; the ids high and low are
        // separate channels, so each keeps its own user settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            return builder;
        }
        final String channelId = "low";//低优先级的通知，可被折叠的那种
        NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(channel);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        return builder;
    }

    /**
     * 显示普通，可以折叠的通知消息
     */
    public static void showLowPriorityNotification(Context context, int nid, String ticker, String title, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        NotificationCompat.Builder builder = createLowPriorityBuilder(context, manager);
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setTicker(ticker);
        builder.setContentTitle(title);
        builder.setContentText(text);
        // No defaults are set, so no alert sound or vibration is requested before Android O; on O
        // and later the low channel's importance keeps it silent.
        builder.setAutoCancel(true);//点击后自动消失

        manager.notify(nid, builder.build());
    }
}
