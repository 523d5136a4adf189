package bravevex.lonicera;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import bravevex.lonicera.personalized.AppSettings;
import bravevex.lonicera.template.AccountBookTemplates;

/**
 * The app under every Robolectric test (Robolectric picks "Test" + the manifest's application class). Each test
 * gets a new application and files folder, so the app's process-wide caches that point into the previous one
 * are dropped before the test starts.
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
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(AccountBookTemplates.class, "templates", null);
    }
}
