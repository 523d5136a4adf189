/*
 * Shows the splash screen while a background thread copies account book template assets, then
 * opens the main screen and closes itself. The thread pads the total time to about one second,
 * stays held while the activity is paused, and skips navigation once onDestroy sets the cancel
 * flag. onPause and onResume flip the paused flag under a shared lock. Resume also interrupts the
 * thread, so its wait restarts.
 */
package bravevex.lonicera.activity.welcome;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.buxiang.jizhang.R;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.template.AccountBookTemplates;

public class WelcomeActivity extends BaseActivity {

    private Handler handler;
    private SplashThread splashThread = new SplashThread();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        setSwipeBackEnabled(false);
        // The handler is created on the UI thread, so the navigation posted from the splash thread
        // runs on the main thread.
        handler = new Handler();
        splashThread.start();
    }

    private class SplashThread extends Thread {
        private final Object LOCK = new Object();
        private volatile boolean paused = false;
        private volatile boolean cancelled = false;

        public void pauseSplash() {
            synchronized (LOCK) {
                paused = true;
            }
        }

        public void resumeSplash() {
            synchronized (LOCK) {
                paused = false;
                splashThread.interrupt();
            }
        }

        @Override
        public void run() {
            long ticks = System.currentTimeMillis();

            Context context = getApplicationContext();
            AccountBookTemplates.copyTemplateAssets(context);

            long elapsedTime = System.currentTimeMillis() - ticks;
            // Example: if copying took 300 ms, the thread waits 700 ms more; if it took 1500 ms,
            // the value is negative and no timed wait happens.
            long remainingTime = 1000 - elapsedTime;

            synchronized (LOCK) {
                //被中断时，重新按剩余时间开始等待
                while (true) {
                    long waitTime = remainingTime;
                    try {
                        // The timed wait runs once. After it, the loop polls every 200 ms while
                        // paused, and a cancel is noticed at the next check.
                        while ((waitTime > 0 || paused) && !cancelled) {
                            if (waitTime > 0) {
                                LOCK.wait(waitTime);
                                waitTime = 0;
                            } else {
                                LOCK.wait(200);
                            }
                        }
                        break;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (cancelled) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    ActivityNavigator.openMainClearTop(WelcomeActivity.this);
                    WelcomeActivity.this.finish();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        splashThread.pauseSplash();
    }

    @Override
    protected void onResume() {
        super.onResume();
        splashThread.resumeSplash();
    }

    @Override
    protected void onDestroy() {
        splashThread.cancelled = true;
        super.onDestroy();
    }
}
