/*
 * Base class for the app's services. It makes their contexts use the language chosen in
 * AppSettings instead of the system locale, and it does not support binding.
 */
package bravevex.lonicera.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Locale;

import bravevex.lonicera.personalized.AppSettings;
import bravevex.lonicera.util2.LocaleUtils2;

/**
 * 服务基类，主要用来处理应用语言切换
 */
public class BaseService extends Service {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleUtils2.createLocaleContext(base, AppSettings.getInstance(base).getAppLanguage().getLocale()));
    }

    /**
     * 处理应用语言切换
     */
    @Override
    public Context getApplicationContext() {
        Context applicationContext = super.getApplicationContext();
        Locale systemLocale = LocaleUtils2.getLocale(applicationContext);
        Locale defaultLocale = AppSettings.getInstance(applicationContext).getAppLanguage().getLocale();
        // Returns the plain application context when its locale already matches, so a wrapped
        // context is created only when the languages differ.
        if (systemLocale.equals(defaultLocale)) {
            return applicationContext;
        }
        return LocaleUtils2.createLocaleContext(applicationContext, defaultLocale);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so these services can only be started.
        return null;
    }
}
