/*
 * Calls the listener's accept for each broadcast; because the type argument is Void, null is the
 * only value it can pass, and without a listener the broadcast is ignored.
 */
package bravevex.lonicera.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bravevex.lonicera.util2.Callback;

/**
 * 取消注册的广播接收器，动作 bravevex.lonicera.signup.cancel
 */
public class SignupCancelReceiver extends BroadcastReceiver {
    private Callback<Void> listener;

    public void setListener(Callback<Void> listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.accept(null);
        }
    }
}
