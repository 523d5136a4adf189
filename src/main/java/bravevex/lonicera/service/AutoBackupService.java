/*
 * Runs the automatic backup as a foreground service. onStartCommand posts a notification and
 * starts BackupTask at most once per service instance. The task builds the backup files, stores
 * them in the local backup folder and uploads them to each due WebDAV target, records one result
 * per target and updates the notification as it goes. It deletes the temporary files at the end.
 * onPostExecute then leaves the foreground, stops the service and shows a toast summarising the
 * results. Progress updates reach the main thread through the handler created in onCreate.
 */
package bravevex.lonicera.service;

import android.app.Notification;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.buxiang.jizhang.R;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import bravevex.android.sdk.webdav.impl.SardineException;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.backup.BackupFiles;
import bravevex.lonicera.backup.BackupHelper;
import bravevex.lonicera.backup.BackupManager;
import bravevex.lonicera.backup.LocalBackupConfig;
import bravevex.lonicera.backup.WebDavBackupConfig;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.NotificationUtils;
import bravevex.lonicera.util2.PermissionRequester;

/**
 * 自动备份服务
 */
public class AutoBackupService extends BaseService {

    private LoniceraApplication app;
    /**
     * Created in onCreate, which runs on the main thread, so the Runnables posted by postProgress
     * run there.
     */
    private Handler handler;
    /**
     * Set before the task starts, so further start commands that reach this instance while the
     * task runs only refresh the foreground notification.
     */
    private volatile boolean running = false;
    /**
     * A random id chosen once per instance. The foreground notification and the progress updates
     * both use it, so progress text lands in the same notification slot.
     */
    private int notificationId;

    public void showToast(int textResId) {
        Toast.makeText(getApplicationContext(), textResId, Toast.LENGTH_LONG).show();
    }

    public void showToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        app = (LoniceraApplication) getApplication();

        notificationId = new Random().nextInt(Integer.MAX_VALUE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification notification = NotificationUtils.buildNotification(getApplicationContext(),
                getApplicationContext().getString(R.string.notify_backup_ticker),
                getApplicationContext().getString(R.string.notify_backup_title),
                getApplicationContext().getString(R.string.notify_backup_content),
                notificationIntent, false);

        // If building the notification returns null, neither startForeground nor the task runs for
        // this command.
        if (notification != null) {
            startForeground(notificationId, notification);
            if (!running) {
                running = true;
                new BackupTask().execute();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private final class BackupTask extends AsyncTask<Void, Void, Void> {

        /**
         * Set only when something outside the per-target try blocks throws, such as
         * createAutoBackups. Failures of a single target go into results instead.
         */
        private Throwable error;
        private List<BackupResult> results = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... voids) {
            List<File> autoBackupFiles = null;
            try {
                autoBackupFiles = BackupHelper.createAutoBackups((LoniceraApplication)AutoBackupService.this.getApplication(), true);
                // With no files, every target is skipped. Because error stays null and results
                // stays empty, the toast falls back to backup_data_backed_up.
                if (autoBackupFiles == null || autoBackupFiles.isEmpty()) {
                    return null;
                }

                // The due state is checked again because time has passed since the handler's
                // check, and the handler needed only one target to be due.
                if (shouldBackupLocal()) {
                    backupLocal(autoBackupFiles);
                }

                backupAllRemote(autoBackupFiles);
            } catch (Throwable e) {
                e.printStackTrace();
                error = e;
            } finally {
                // Runs after success and failure alike, so the temporary files are removed either
                // way. The return value of delete is not checked.
                if (autoBackupFiles != null && !autoBackupFiles.isEmpty()) {
                    for (int i = 0; i < autoBackupFiles.size(); i++) {
                        autoBackupFiles.get(i).delete();
                    }
                }
            }
            return null;
        }

        private void backupAllRemote(List<File> autoBackupFiles) {
            List<WebDavBackupConfig> webDAVBackupConfigs = app.getAccount().getWebDavBackupConfigs();
            if (webDAVBackupConfigs == null || webDAVBackupConfigs.isEmpty()) {
                return;
            }

            for (int i = 0; i < webDAVBackupConfigs.size(); i++) {
                WebDavBackupConfig config = webDAVBackupConfigs.get(i);
                // Targets that are not due are skipped one by one. A failing target does not stop
                // the others, because backupRemote catches its own errors.
                if (!shouldBackupRemote(config)) {
                    continue;
                }

                backupRemote(config, autoBackupFiles);
            }
        }

        private void backupLocal(List<File> autoBackupFiles) {
            try {
                LocalBackupConfig backupConfig = app.getAccount().getLocalBackupConfig();
                String backupPath = backupConfig.getBackupPath(getApplicationContext(), app.getSettings().getUserId());
                // Old backups in the folder are pruned to the configured retain count before the
                // new files are written.
                BackupFiles.deleteOldBackups(backupPath, backupConfig.getRetainAutoBackupCount());

                for (int i = 0; i < autoBackupFiles.size(); i++) {
                    // Progress is 1-based. With three files the calls pass 1, 2 and 3, each with a
                    // count of 3, under the local label.
                    postProgress(app.getString(R.string.com_local), i + 1, autoBackupFiles.size());
                    BackupFiles.saveBackup(backupPath, autoBackupFiles.get(i));
                }
                // The time is stored only after every file has been saved, and it is then
                // persisted through the account. A failure partway through leaves the local target
                // due at the next check.
                backupConfig.setLastBackupTime(System.currentTimeMillis());
                app.getAccount().saveLocalBackupConfig(backupConfig);
                results.add(new BackupResult(app.getString(R.string.com_local), true, null));
            } catch (Throwable e) {
                e.printStackTrace();
                // Local failures go through getErrorText, which only tells a missing storage
                // permission apart from an unknown error.
                results.add(new BackupResult(app.getString(R.string.com_local), false, getErrorText(e)));
            }
        }

        private boolean shouldBackupLocal() {
            LocalBackupConfig backupConfig = app.getAccount().getLocalBackupConfig();
            boolean autoBackupEnabled = backupConfig.isAutoBackupEnabled(app.getDefaultBackupDatabase());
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
            // Same due rule as the handler. If getDaysBetween returns 3 and the interval is 2,
            // days is 2 and the backup runs.
            return (lastBackupTime <= 0 || days >= backupIntervalDays) && lastBackupTime <= currentTime;
        }

        private boolean shouldBackupRemote(WebDavBackupConfig backupConfig) {
            boolean autoBackupEnabled = backupConfig.isAutoBackupEnabled(app.getDefaultBackupDatabase());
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

        private void backupRemote(WebDavBackupConfig backupConfig, List<File> autoBackupFiles) {
            try {
                BackupManager backupManager = new BackupManager(getApplicationContext(), backupConfig);
                // Old remote backups are cleaned up and the remote directory is ensured before any
                // upload.
                backupManager.cleanOldBackups();
                backupManager.ensureRemoteDirectory();

                for (int i = 0; i < autoBackupFiles.size(); i++) {
                    postProgress(backupConfig.getName(), i + 1, autoBackupFiles.size());
                    backupManager.uploadBackup(autoBackupFiles.get(i));
                }
                // Reached only when every upload has returned without throwing.
                backupConfig.setLastBackupTime(System.currentTimeMillis());
                results.add(new BackupResult(backupConfig.getName(), true, null));
            } catch (Throwable e) {
                e.printStackTrace();
                // Remote failures use describeBackupError, which also separates network, timeout
                // and WebDAV connection failures.
                results.add(new BackupResult(backupConfig.getName(), false, describeBackupError(e)));
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground returns. The service leaves the
            // foreground and stops itself before the toast is shown.
            stopForeground(true);
            AutoBackupService.this.stopSelf();
            // A task-level error replaces the whole summary with one message.
            if (error == null) {
                String resultText = buildResultSummary();
                if (!TextUtils.isEmpty(resultText)) {
                    showToast(resultText);
                } else {
                    showToast(R.string.backup_data_backed_up);
                }
            } else {
                showToast(getErrorText(error));
            }
        }

        private void postProgress(final String target, final int progress, final int count) {
            // The caller runs on the worker thread, so the notification update is posted to the
            // main-thread handler. The parameters are final so the Runnable can capture them.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String text = app.getString(R.string.notify_backup_progress, target, progress, count);
                    NotificationUtils.showLowPriorityNotification(app, notificationId, app.getString(R.string.notify_backup_ticker), app.getString(R.string.notify_backup_title), text);
                }
            });
        }

        /**
         * Writes one line per result, in the order the targets ran. Example: two results give
         * "label : success text" and "label : error text", joined by a single newline with none at
         * the end. An empty list returns null, and the caller then shows the generic message.
         */
        private String buildResultSummary() {
            if (results == null || results.isEmpty()) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < results.size(); i++) {
                BackupResult result = results.get(i);
                builder.append(result.label).append(" : ");
                if (result.success) {
                    builder.append(app.getString(R.string.backup_success));
                } else if (!TextUtils.isEmpty(result.errorMessage)) {
                    builder.append(result.errorMessage);
                } else {
                    builder.append(app.getString(R.string.backup_failed));
                }
                if (i != results.size() - 1) {
                    builder.append("\n");
                }
            }
            return builder.toString();
        }

        private String describeBackupError(Throwable error) {
            if (error == null) {
                return null;
            }
            // The first matching branch wins. With no network the message is app_no_network
            // whatever the exception. Next come timeouts, then WebDAV library failures, then I/O
            // errors while storage permission is missing. Anything else maps to com_unknown_error.
            if (!KeyboardUtils.isNetworkAvailable(getApplicationContext())) {
                return app.getString(R.string.app_no_network);
            } else if (error instanceof SocketTimeoutException) {
                return app.getString(R.string.backup_webdav_connect_timeout);
            } else if (error instanceof SardineException) {
                return app.getString(R.string.backup_webdav_connect_failed);
            } else if (error instanceof IOException
                    && !PermissionRequester.hasStoragePermissions(getApplicationContext())) {
                return app.getString(R.string.com_lack_storage_permission);
            }

            return app.getString(R.string.com_unknown_error);
        }

        private String getErrorText(Throwable error) {
            if (error == null) {
                return null;
            }
            int errorTextResId = R.string.com_unknown_error;
            // An IOException while storage permission is missing maps to
            // com_lack_storage_permission, and every other error maps to com_unknown_error.
            if (error instanceof IOException && !PermissionRequester.hasStoragePermissions(getApplicationContext())) {
                errorTextResId = R.string.com_lack_storage_permission;
            }

            return app.getString(errorTextResId);
        }

        /**
         * One entry per attempted target. The label is the name shown in the summary, and
         * errorMessage is null on success.
         */
        private class BackupResult {

            final String label;
            final boolean success;
            final String errorMessage;

            BackupResult(String label, boolean success, String errorMessage) {
                this.label = label;
                this.success = success;
                this.errorMessage = errorMessage;
            }
        }
    }
}
