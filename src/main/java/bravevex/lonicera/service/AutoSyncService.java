package bravevex.lonicera.service;

import android.app.Notification;
import android.content.Intent;

import com.buxiang.jizhang.R;

import java.util.Random;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.task.SyncTask;
import bravevex.lonicera.util2.BackgroundTask;
import bravevex.lonicera.util2.NotificationUtils;

/**
 * 自动同步服务
 */
public class AutoSyncService extends BaseService {
    private LoniceraApplication application;
    private SyncTask syncManager;
    private volatile boolean running = false;
    private int notificationId = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        application = (LoniceraApplication) getApplication();
        syncManager = new SyncTask(application);
        // Registered once per service instance. Either callback drops the foreground state and
        // stops the service.
        syncManager.syncBook(new BackgroundTask.TaskListener() {
            @Override
            public void onComplete() {
                stopForeground(true);
                AutoSyncService.this.stopSelf();
            }

            @Override
            public void onProgress(int progress) {
                stopForeground(true);
                AutoSyncService.this.stopSelf();
            }
        });

        // Shared by every startForeground call of this instance.
        notificationId = new Random().nextInt(Integer.MAX_VALUE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification notification = NotificationUtils.buildNotification(getApplicationContext(),
                getApplicationContext().getString(R.string.notify_sync_ticker),
                getApplicationContext().getString(R.string.notify_sync_title),
                getApplicationContext().getString(R.string.notify_sync_content),
                notificationIntent, false);

        if (notification != null) {
            startForeground(notificationId, notification);

            if (!running) {
                running = true;

                // Recorded before the start attempt, so it is set even when startSync returns
                // false.
                application.getAccount().setLastSyncTime(System.currentTimeMillis());

                // If the sync does not start, stop now rather than waiting for the listener.
                boolean started = syncManager.execute();
                if (!started) {
                    stopForeground(true);
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
