/*
 * Decides on the handler's thread whether any automatic backup is due and, if so, starts
 * AutoBackupService. scheduleBackup collapses requests into one delayed message. handleMessage
 * then checks ClickThrottle.isBusy and reads the account's local and WebDAV configurations, and it
 * starts the service only when at least one target is due. AutoBackupService applies the same due
 * rule again to each target before backing it up.
 */
package bravevex.lonicera.service;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.backup.LocalBackupConfig;
import bravevex.lonicera.backup.WebDavBackupConfig;
import bravevex.lonicera.util2.ClickThrottle;
import bravevex.lonicera.util2.DateUtils;

public class AutoBackupHandler extends Handler {
    private LoniceraApplication application;

    public AutoBackupHandler(LoniceraApplication application) {
        this.application = application;
    }

    /**
     * 检查是否需要执行远程备份
     */
    private boolean shouldBackupRemote(WebDavBackupConfig backupConfig) {
        boolean autoBackupEnabled = backupConfig.isAutoBackupEnabled(application.getDefaultBackupDatabase());
        if (!autoBackupEnabled) {
            return false;
        }

        long lastBackupTime = backupConfig.getLastBackupTime();
        long currentTime = System.currentTimeMillis();

        int backupIntervalDays = backupConfig.getIntervalDays();
        int days = -1;
        if (lastBackupTime > 0) {
            days = DateUtils.getDaysBetween(lastBackupTime, currentTime) - 1;
        }
        // A stored time of zero or less counts as never backed up and is due at once. Example: if
        // getDaysBetween returns 3, days is 2, so an interval of 2 is due and an interval of 3 is
        // not. A last time later than now gives false whatever the interval.
        return (lastBackupTime <= 0 || days >= backupIntervalDays) && lastBackupTime <= currentTime;
    }

    private boolean shouldBackup() {
        // The local target is checked first and short-circuits, so the remote configurations are
        // read only when the local one is not due.
        if (shouldBackupLocal()) {
            return true;
        }

        List<WebDavBackupConfig> webDAVBackupConfigs = application.getAccount().getWebDavBackupConfigs();
        if (webDAVBackupConfigs == null || webDAVBackupConfigs.isEmpty()) {
            return false;
        }

        for (int i = 0; i < webDAVBackupConfigs.size(); i++) {
            WebDavBackupConfig config = webDAVBackupConfigs.get(i);
            if (shouldBackupRemote(config)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 是否需要执行本地备份
     */
    private boolean shouldBackupLocal() {
        LocalBackupConfig backupConfig = application.getAccount().getLocalBackupConfig();
        boolean autoBackupEnabled = backupConfig.isAutoBackupEnabled(application.getDefaultBackupDatabase());
        if (!autoBackupEnabled) {
            return false;
        }

        long lastBackupTime = backupConfig.getLastBackupTime();
        long currentTime = System.currentTimeMillis();

        int backupIntervalDays = backupConfig.getIntervalDays();
        int days = -1;
        if (lastBackupTime > 0) {
            days = DateUtils.getDaysBetween(lastBackupTime, currentTime) - 1;
        }
        return (lastBackupTime <= 0 || days >= backupIntervalDays) && lastBackupTime <= currentTime;
    }

    public void scheduleBackup() {
        // Dropping the pending message before posting a new one turns a burst of calls within 500
        // ms into a single check, run 500 ms after the last call.
        removeMessages(1);
        sendEmptyMessageDelayed(1, 500);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            // A busy throttle drops the request instead of retrying it, so only a later
            // scheduleBackup call brings another check.
            if (ClickThrottle.isBusy()) {
                return;
            }

            if (!shouldBackup()) {
                return;
            }

            Intent service = new Intent(application, AutoBackupService.class);
            // From API 26 a background start must use startForegroundService, and the service must
            // then call startForeground, which AutoBackupService does in onStartCommand.
            if (Build.VERSION.SDK_INT < 26) {
                application.startService(service);
            } else {
                application.startForegroundService(service);
            }
        }
    }
}
