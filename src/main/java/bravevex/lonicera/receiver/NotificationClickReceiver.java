/*
 * Forwards every received broadcast to the one NotificationClickListener held; a second
 * setListener call replaces the first listener, the intent's action and extras are ignored, and
 * with no listener nothing happens.
 */
package bravevex.lonicera.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 通知点击的广播接收器，动作 "bravevex.lonicera.intent.action.NotificationClick"
 */
public class NotificationClickReceiver extends BroadcastReceiver {
    private NotificationClickListener listener;

    public void setListener(NotificationClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onNotificationClick();
        }
    }

    public interface NotificationClickListener {
        void onNotificationClick();
    }
}
