/*
 * Debounces sync requests and starts AutoSyncService only when every check passes: the throttle is
 * not busy, auto sync is on, the user is logged in, some account book data has changed and, if
 * Wi-Fi-only is set, Wi-Fi is connected. The checks run when the message is handled, not when it
 * is scheduled.
 */
package bravevex.lonicera.service;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.util2.ClickThrottle;
import bravevex.lonicera.util2.KeyboardUtils;

public class AutoSyncHandler extends Handler {
    private LoniceraApplication application;

    public AutoSyncHandler(LoniceraApplication application) {
        this.application = application;
    }

    private boolean shouldSync() {
        if (ClickThrottle.isBusy()) {
            return false;
        }

        if (!application.getAccount().isAutoSync()) {
            return false;
        }
        if (!application.getSettings().isLoggedIn()) {
            return false;
        }
        if (!application.getAccount().isAnyAccountBookDataChanged()) {
            return false;
        }
        if (application.getAccount().isOnlyWifiSync() && !KeyboardUtils.isWifiConnected(application)) {
            return false;
        }
        return true;
    }

    public void scheduleSync() {
        // Removing the pending message first turns calls within 500 ms into one check.
        removeMessages(1);
        sendEmptyMessageDelayed(1, 500);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            if (!shouldSync()) {
                return;
            }

            Intent service = new Intent(application, AutoSyncService.class);
            // From API 26 a background start needs startForegroundService, and AutoSyncService
            // calls startForeground in onStartCommand.
            if (Build.VERSION.SDK_INT < 26) {
                application.startService(service);
            } else {
                application.startForegroundService(service);
            }
        }
    }
}
