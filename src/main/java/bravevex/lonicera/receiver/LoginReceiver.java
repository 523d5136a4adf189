/*
 * Calls onLogin on the listener last given to setListener for every broadcast received; a later
 * setListener call replaces the earlier listener, and without one the broadcast does nothing.
 */
package bravevex.lonicera.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 登录成功的广播接收器，动作 "bravevex.lonicera.login"
 */
public class LoginReceiver extends BroadcastReceiver {
    private OnLoginListener listener;

    public void setListener(OnLoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onLogin();
        }
    }

    public interface OnLoginListener {
        void onLogin();
    }
}
