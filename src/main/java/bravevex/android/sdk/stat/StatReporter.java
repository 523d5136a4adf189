/*
 * Collects analytics events and uploads them. The report methods build a StatEvent, and send
 * stamps app fields on it and queues a save through StatStore. flush queues an upload that reads
 * stored records grouped by session, posts each group and deletes it on success. Saves and uploads
 * share one executor, and init installs a crash handler that passes uncaught throwables to
 * AnalyticsManager before the previous handler.
 */
package bravevex.android.sdk.stat;

import android.content.Context;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.analytics.AnalyticsManager;
import bravevex.lonicera.stat.CommitStatRequest;
import bravevex.lonicera.util2.KeyboardUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计上报器
 */
public class StatReporter {
    /**
     * With zero core threads and an unbounded queue, the pool only starts a thread when none is
     * running, so queued tasks run one at a time in submission order; a save queued before a flush
     * is therefore stored before that upload reads. The discard policy only applies once the
     * executor is shut down, because the queue never fills.
     */
    private static final ExecutorService executor = new ThreadPoolExecutor(0, 8, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardPolicy());

    /**
     * 用户传入的，用于识别用户的id
     */
    private static volatile String sessionId = null;

    public static void init(Context context) {
        installCrashHandler(context);
    }


    /**
     * 上报一个异常
     */
    public static void reportException(Context context, Throwable throwable) {
        try {
            StatEvent stat = StatEvent.newException(context, sessionId, throwable);
            send(context, stat);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The flush is queued after the save, so the exception event goes out in the same upload
        // when the network is available; otherwise it stays stored for a later flush.
        flush(context);
    }


    private static void send(final Context context, StatEvent event) {
        try {
            // The app id and category are fixed for every event sent through this reporter.
            event.setAppId(1000);
            event.setAppCategory("android");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                StatStore.saveEvent(context, event);
            }
        });
    }


    /**
     * 设置当前用户ID
     */
    public static void setSessionId(String userId) {
        // The value is passed as each event's userId, not as the StatStore session id used to
        // group uploads.
        sessionId = userId;
    }

    /**
     * 上报一个session事件
     */
    public static void reportSession(Context context) {
        try {
            StatEvent stat = StatEvent.newSession(context, sessionId);
            send(context, stat);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void flush(final Context context) {
        if (!KeyboardUtils.isNetworkAvailable(context)) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                uploadPending(context);
            }
        });
    }


    /**
     * 尝试上传诊断数据
     */
    private static synchronized void uploadPending(Context context) {
        // Loading also rotates the store's current session id, so events saved during this upload
        // fall under a new key and are not deleted along with the groups sent here.
        Map<String, List<StatRecord>> sessionStat = StatStore.loadRecords(context);
        if (sessionStat == null || sessionStat.isEmpty()) {
            return;
        }

        for (Iterator<Map.Entry<String, List<StatRecord>>> it = sessionStat.entrySet().iterator(); it.hasNext(); ) {
            try {
                Map.Entry<String, List<StatRecord>> entry = it.next();
                String key = entry.getKey();
                List<StatRecord> records = entry.getValue();
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < records.size(); ++i) {
                    // Each stored content string is parsed back into a JSONObject so the group is
                    // sent as one JSON array of objects, not an array of strings.
                    jsonArray.put(new JSONObject(records.get(i).content));
                }

                CommitStatRequest request = new CommitStatRequest();
                request.setSessionId(key);
                request.setContent(jsonArray.toString());

                // Records are deleted only when the code is 200; any other result or thrown error
                // leaves the group stored for the next flush, and the catch lets later groups
                // still be tried.
                if (Transport.executeSync(request).code == 200) {
                    StatStore.deleteRecord(context, key);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 程序因未捕获异常崩溃或退出时，自动保存应用诊断数据
     */
    private static void installCrashHandler(final Context context) {
        // The previous default handler is captured before replacement so the crash still reaches
        // it after reporting.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                AnalyticsManager.reportError(context, throwable);
                defaultHandler.uncaughtException(thread, throwable);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
    }
}
