/*
 * Reports connectivity changes to one listener. At start time it picks a ConnectivityManager
 * network callback on API 21 and later, or a CONNECTIVITY_ACTION broadcast receiver before that.
 * start and stop are synchronized and idempotent: each registers or unregisters at most once,
 * keyed on whether the callback or receiver field is null. stop undoes whatever start registered,
 * taking the same branch because the SDK level and the manager do not change between calls.
 */
package bravevex.lonicera.util2;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;

/**
 * 网络状态变化监控，兼容5.0之前和之后的
 */
@SuppressLint("NewApi")
public class NetworkMonitor {
    /**
     * 上下文
     */
    private Context context;
    /**
     * 监听器
     */
    private ConnectionListener listener;
    /**
     * Connectivity Manager
     */
    private ConnectivityManager connectivityManager;
    /**
     * 广播接收器，5.0以前用的
     */
    private ConnectivityReceiver receiver = null;

    /**
     * 网络连接回调，5.0以后用的
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    public NetworkMonitor(Context context, ConnectionListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("context is null.");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null.");
        }
        this.context = context;
        this.listener = listener;
        // getSystemService may return null; start and stop then fall back to the broadcast
        // receiver even on API 21 and later.
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public synchronized void start() {
        if (Build.VERSION.SDK_INT >= 21 && connectivityManager != null) {
            if (networkCallback == null) {
                // The callback is created once and kept in the field so stop can unregister the
                // same instance.
                networkCallback = new ConnectivityManager.NetworkCallback() {

                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        listener.onStateChanged(true);
                    }

                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);
                        listener.onStateChanged(false);
                    }
                };
                connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
            }
        } else {
            if (receiver == null) {
                receiver = new ConnectivityReceiver();
                // The receiver is registered on the context given to the constructor, so it stays
                // live until stop unregisters it from that context.
                context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
    }

    /**
     * 不关注网络变化可以调用此方法取消注册关注
     */
    public synchronized void stop() {
        if (Build.VERSION.SDK_INT >= 21 && connectivityManager != null) {
            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }
        } else {
            if (receiver != null) {
                context.unregisterReceiver(receiver);
                receiver = null;
            }
        }
    }

    /**
     * 网络状态变化接收器
     */
    private final class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action check filters out anything else that reaches this receiver.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // The listener gets the current availability as judged by
                // KeyboardUtils.isNetworkAvailable, not a value carried by the intent.
                listener.onStateChanged(KeyboardUtils.isNetworkAvailable(context));
            }
        }
    }

    /**
     * 网络状态监听器
     */
    public interface ConnectionListener {
        /**
         * 网络状态变化
         *
         * @param enabled true:可用，false:不可用
         */
        void onStateChanged(boolean enabled);
    }
}
