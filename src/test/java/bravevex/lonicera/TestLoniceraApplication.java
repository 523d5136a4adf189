package bravevex.lonicera;

import android.os.AsyncTask;

import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import bravevex.lonicera.personalized.AppSettings;
import bravevex.lonicera.template.AccountBookTemplates;

/**
 * The app under every Robolectric test (Robolectric picks "Test" + the manifest's application class). Each test
 * gets a new application and files folder, so the app's process-wide caches that point into the previous one
 * are dropped after each test, and background work a test started finishes inside that test.
 */
public class TestLoniceraApplication extends LoniceraApplication implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        ShadowLooper.idleMainLooper();
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(AccountBookTemplates.class, "templates", null);
    }
}
