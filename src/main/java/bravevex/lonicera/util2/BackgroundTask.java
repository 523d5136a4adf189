/*
 * Runs subclass run() bodies one at a time on a single worker thread shared by every instance, and
 * sends toasts, dialog updates and listener callbacks back to the main thread through a Handler
 * bound to the context's main looper. execute() checks one static FutureTask and refuses to start
 * while it is unfinished, showing a toast titled with the running task instead. Tasks can be
 * chained through nextTask: a subclass calls executeNext(), which posts nextTask.execute() to the
 * main thread 50 ms later. All activity and listener callbacks are posted, so they run on the main
 * thread in the order they were posted.
 */
package bravevex.lonicera.util2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.buxiang.jizhang.R;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import bravevex.lonicera.activity.BaseActivity;

/**
 * 后台任务抽象类。
 */
public abstract class BackgroundTask implements Runnable {

    /**
     * 执行后续任务。
     */
    protected void executeNext() {
        // Does nothing unless a subclass calls it. If it is called from inside run(), the shared
        // future is not yet done and an immediate execute() would be refused; the 50 ms delay
        // gives run() time to return first.
        if (nextTask != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextTask.execute();
                }
            }, 50);
        }
    }

    /**
     * One thread serves every BackgroundTask, so two tasks never run at the same time and queued
     * work runs in submission order.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Static and shared by all instances: it holds the FutureTask from the last accepted
     * execute(), and is null until the first one.
     */
    private static FutureTask<Void> future = null;

    /**
     * The task last accepted by execute(); it is read only to put a title in the "please wait"
     * toast.
     */
    private static BackgroundTask runningTask;

    /**
     * Bound to the main looper in the constructor, so every Runnable posted here runs on the UI
     * thread whichever thread calls the notify methods.
     */
    private Handler handler;

    protected Context context;

    protected TaskListener listener;

    public BackgroundTask nextTask;

    public BackgroundTask(Context context) {
        handler = new Handler(context.getMainLooper());
        this.context = context;
    }

    private void showToast(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns true only when the calling thread has a Looper and that Looper is the main one; a
     * plain worker thread with no Looper gives false.
     */
    public static boolean isMainThread() {
        Looper looper = Looper.myLooper();
        return looper != null && looper == Looper.getMainLooper();
    }

    public abstract String getTitle();

    public void notifyActivity(final BaseActivity activity) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The finishing check runs when the posted Runnable runs, not when it is posted,
                // because the activity can finish in between.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                activity.dismissMessageDialog();
            }
        });
    }

    public void notifyActivityProgress(final BaseActivity activity, final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                activity.showMessageDialog(progress);
            }
        });
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    /**
     * The null check runs on the calling thread, but the posted Runnable reads the listener field
     * again when it runs, so whichever listener is set at that moment receives the call.
     */
    public void notifyProgress(final int progress) {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(progress);
                }
            });
        }
    }


    public void notifyComplete() {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete();
                }
            });
        }
    }

    /**
     * Returns false, and shows a toast if the running task has a non-empty title, while the
     * previous future is unfinished. Otherwise it records this task, wraps run() in a new
     * FutureTask with a null result and queues it, so the same instance can be executed again once
     * its earlier run has finished.
     */
    public synchronized boolean execute() {
        if (future != null && !future.isDone()) {
            if (runningTask != null && !TextUtils.isEmpty(runningTask.getTitle())) {
                showToast(context.getString(R.string.com_execute_wait, runningTask.getTitle()));
            }
            return false;
        }
        runningTask = this;
        future = new FutureTask<>(this, null);
        executor.execute(future);
        return true;
    }

    public interface TaskListener {
        void onProgress(int progress);

        void onComplete();
    }
}
