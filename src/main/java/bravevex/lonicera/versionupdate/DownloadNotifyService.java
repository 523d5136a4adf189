/*
 * Downloads an update APK in the background and shows its progress in one notification. Starting
 * the service with a serialized VersionInfo under the "version" extra deletes any earlier "apk"
 * download for that URL and starts a fresh one. The inner listener turns progress callbacks into
 * percentages. On failure it shows a tappable notification that restarts the download. On success
 * it installs the file, or only shows a toast on Android 8.0+ when install permission is missing,
 * and then stops the service. The notification manager is obtained in onCreate, and onStartCommand
 * and onDestroy rely on it.
 */
package bravevex.lonicera.versionupdate;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.buxiang.jizhang.R;

import java.io.File;

import bravevex.android.sdk.download.DownloadUtils;
import bravevex.lonicera.receiver.NotificationClickReceiver;
import bravevex.lonicera.service.BaseService;
import bravevex.lonicera.util2.ApkInstaller;
import bravevex.lonicera.util2.NotificationUtils;

/**
 * 版本下载通知服务
 *
 */
public class DownloadNotifyService extends BaseService {
    /**
     * The start, progress and failure notifications all use this one id, so each replaces the one
     * before it, and a single cancel removes whichever is showing.
     */
    private final int notifyId = 0;
    private NotificationManager notificationManager;
    private VersionInfo versionInfo;

    public DownloadNotifyService() {

    }

    public void showStartNotification() {
        NotificationUtils.showNotification(getApplicationContext(), notifyId, getString(R.string.version_download_start),
                getString(R.string.version_update_title), getString(R.string.version_download_start));
    }

    /**
     * progress is a whole percentage from 0 to 100. It is used both as the bar value and as the
     * text, for example "35%".
     */
    public void showProgressNotification(int progress) {
        NotificationUtils.showProgressNotification(getApplicationContext(), notifyId, getString(R.string.version_downloading),
                getString(R.string.version_update_title), progress + "%", progress);
    }

    /**
     * The listener runs when the user taps the failure notification; the download listener uses it
     * to retry.
     */
    public void showFailedNotification(NotificationClickReceiver.NotificationClickListener listener) {
        NotificationUtils.showClickableNotification(getApplicationContext(), notifyId, getString(R.string.version_download_failed),
                getString(R.string.version_update_title), getString(R.string.version_download_failed), listener);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the progress or failure notification once the service goes away, including after
        // stopSelf in onSuccess.
        notificationManager.cancel(notifyId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This works only because VersionInfo implements Serializable;
            // UpdateChecker.startDownload puts it under the same "version" key.
            versionInfo = (VersionInfo) intent.getSerializableExtra("version");
            if (versionInfo != null) {
                // Clears any earlier notification and deletes any earlier download of the same
                // URL, so the new download starts from zero.
                notificationManager.cancel(notifyId);
                showStartNotification();
                DownloadUtils.deleteDownload(getApplicationContext(), versionInfo.url, "apk");
                DownloadUtils.startDownload(getApplicationContext(), versionInfo.url, new ApkDownloadListener(), "apk");
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private final class ApkDownloadListener implements bravevex.android.sdk.download.DownloadListener {
        /**
         * Highest percentage already shown, used to skip repeated updates. The retry path resets
         * it to 0 so the restarted download shows progress again.
         */
        private int lastProgress = 0;

        @Override
        public void onFailure(int errorCode, Exception exception) {
            showFailedNotification(new NotificationClickReceiver.NotificationClickListener() {
                @Override
                public void onNotificationClick() {
                    if (versionInfo != null) {
                        lastProgress = 0;
                        DownloadUtils.startDownload(getApplicationContext(), versionInfo.url, ApkDownloadListener.this, "apk");
                    }
                }
            });
        }

        @Override
        public void onProgress(long currSize, long totalSize) {
            int progress;
            if (totalSize != 0) {
                // Example: 3,500,000 of 10,000,000 bytes gives 0.35 * 100 = 35. The int cast
                // truncates, so 99.9 shows as 99. A totalSize of 0 gives 0 instead of dividing by
                // zero.
                progress = (int) ((double) currSize / (double) totalSize * 100);
            } else {
                progress = 0;
            }

            // Posts only when the percentage rises, so many callbacks within the same percent do
            // not re-post the notification.
            if (progress > this.lastProgress) {
                showProgressNotification(progress);
                this.lastProgress = progress;
            }
        }

        @Override
        public void onSuccess(File file) {
            /*
             * Android8.0以上需要开启权限授权
             */
            if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
                // Without install permission the service only shows a toast; it neither installs
                // nor asks for the permission, and it still stops below.
                Toast.makeText(getApplicationContext(), R.string.version_install_need_permission, Toast.LENGTH_SHORT).show();
            } else {
                ApkInstaller.install(getApplicationContext(), file.getAbsolutePath());
            }

            // Runs on both paths, so the service ends after any successful download; onDestroy
            // then cancels the notification.
            stopSelf();
        }
    }
}
