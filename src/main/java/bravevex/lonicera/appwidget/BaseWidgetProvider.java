/*
 * Removes the stored configuration of each deleted widget id from the app settings. Also wraps
 * every received broadcast in a context set to the app's chosen language.
 */
package bravevex.lonicera.appwidget;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import bravevex.lonicera.personalized.AppSettings;
import bravevex.lonicera.util2.LocaleUtils2;

/**
 * 窗口小部件基类，用来自动清理窗口小部件的一些内部数据
 */
public class BaseWidgetProvider extends AppWidgetProvider {

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        //清空被删除的窗口小部件的配置项
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            AppSettings settings = AppSettings.getInstance(context);
            for (int i = 0; i < appWidgetIds.length; i++) {
                int appWidgetId = appWidgetIds[i];
                settings.removeAppWidgetConfig(appWidgetId);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context is replaced before super.onReceive, so every widget callback dispatched from
        // it gets the localized context.
        context = LocaleUtils2.createLocaleContext(context, AppSettings.getInstance(context).getAppLanguage().getLocale());
        super.onReceive(context, intent);
    }
}
