/*
 * Passes each received broadcast to the listener given to setListener; with no listener set, or
 * after it is set to null, the broadcast is dropped, and the intent's content is never read.
 */
package bravevex.lonicera.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 关闭页面的广播接收器，动作 "bravevex.lonicera.close"
 */
public class CloseReceiver extends BroadcastReceiver {
    private CloseListener listener;

    public void setListener(CloseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onClose();
        }
    }

    public interface CloseListener {
        void onClose();
    }
}
