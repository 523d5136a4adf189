/*
 * Decides the first screen at startup: the welcome screen on first launch, otherwise the main
 * screen. It then records launch state and closes itself.
 */
package bravevex.lonicera.activity.launch;

import android.os.Bundle;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.personalized.AppSettings;
import bravevex.lonicera.util2.KeyboardUtils;

/**
 * 程序默认启动界面，用于检测程序首次启动、是否需要显示欢迎界面等
 */
public class LaunchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnabled(false);
        AppSettings appSettings = getSettings();
        boolean isFirstLaunch = appSettings.isFirstLaunch();
        long appRunningVersion = appSettings.getAppRunningVersion();
        // On a later launch whose stored running version is below 8100, the currency cache is
        // deleted.
        if (!isFirstLaunch && 8100 > appRunningVersion) {
            Currencies.deleteCache(this);
        }
        if (!isFirstLaunch) {
            ActivityNavigator.openMainClearTop(this);
        } else {
            ActivityNavigator.openWelcome(this);
        }
        // Clears the first-launch flag and stores the current version code, so the welcome screen
        // and the cache check do not repeat.
        appSettings.setFirstLaunch(false);
        appSettings.setAppRunningVersion(KeyboardUtils.getVersionCode(this));
        appSettings.setAppLanguage(appSettings.getAppLanguage());
        finish();
    }

}
