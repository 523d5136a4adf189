/*
 * Renders the single-amount home-screen widget: one titled amount with a tap target, plus an add
 * button that opens the calculator. onUpdate and updateAllWidgets route each widget id into
 * updateWidget. updateWidget loads the saved config, forces the default skin at full opacity when
 * the cached stat is missing or invalid, and fills RemoteViews. applyStyle sizes the background
 * from getWidth and getHeight, where getHeight inflates the same layout locally and measures it.
 * Text colour is layered: skin colour, then per-item colour, then alpha-aware colour under the
 * default skin.
 */
package bravevex.lonicera.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.Random;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.g.json.StatInfo;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.personalized.AppSettings;
import bravevex.lonicera.skin.Skin;
import bravevex.lonicera.skin.SkinUtils;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.widget.WidgetLayoutInflater;

/**
 * 单金额的小部件
 */
public class SimpleWidgetProvider extends BaseWidgetProvider {

    /**
     * 获取小部件的宽度（像素）
     */
    private static int getWidth(Context context, AppWidgetManager appWidgetManager,
                                WidgetConfig widgetConfig, int appWidgetId) {
        // Starts at 0 so that platforms below Jelly Bean, where options are not read, fall through
        // to the fallback.
        int width = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // A missing option reads as 0, which leaves width at 0 and selects the fallback.
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            width = DensityUtils.dpToPx(context, minWidth);
        }

        if (width <= 0) {
            // Fallback is three quarters of the screen width after a 16 dp margin is taken off;
            // e.g. if 16 dp converts to 48 px on a 1080 px screen, (1080 - 48) * 0.75 = 774 px.
            width = (int) ((context.getResources().getDisplayMetrics().widthPixels
                    - DensityUtils.dpToPx(context, 16.0F)) * 0.75f);
        }

        return width;
    }

    /**
     * Colour resource for the amount under the default skin, chosen by the same rule as
     * applyTextStyle. Transfers get the transfer colour, non-expense items above 0 get green, and
     * the rest get the skin foreground.
     */
    private static int getItemColor(WidgetItem item) {
        if (item.type == WidgetType.TODAY_TRANSFER
                || item.type == WidgetType.WEEK_TRANSFER
                || item.type == WidgetType.MONTH_TRANSFER) {
            return R.color.transaction_transfer_color;
        } else if (item.type != WidgetType.TODAY_EXPENSE
                && item.type != WidgetType.WEEK_EXPENSE
                && item.type != WidgetType.MONTH_EXPENSE
                && item.amount > 0) {
            return R.color.green;
        }
        return R.color.skin_content_foreground;
    }

    public static void updateAllWidgets(Context context) {
        ComponentName cm = new ComponentName(context, SimpleWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cm);
        // Returns early when no instance of this provider is placed; otherwise each id is
        // refreshed in turn.
        if (appWidgetIds == null || appWidgetIds.length <= 0) {
            return;
        }

        for (int i = 0; i < appWidgetIds.length; i++) {
            updateWidget(context, appWidgetManager, appWidgetIds[i]);
        }
    }


    /**
     * 刷新widget
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        LoniceraApplication app;
        try {
            // A context whose application is not LoniceraApplication makes the cast throw, and the
            // static instance is used instead.
            app = (LoniceraApplication) context.getApplicationContext();
        } catch (Throwable e) {
            app = LoniceraApplication.getInstance();
        }

        WidgetConfig cfg = app.getSettings().getAppWidgetConfig(app.getCurrentDatabase(), appWidgetId);
        // A widget without a saved config shows today's expense.
        if (cfg == null) {
            cfg = new WidgetConfig(AppSettings.todayExpenseWidget);
        }

        StatInfo statInfo = JsonCacheDao.getStat(app.getDefaultBackupDatabase());
        // Overrides style and opacity before they are read, so skin below and every later colour
        // step use the default skin.
        if (statInfo == null || !statInfo.isValid) {
            cfg.style = Skin.DEFAULT;
            cfg.opacity = 100;
        }

        final Skin skin = cfg.style;

        WidgetItem item = cfg.getFirstItem();
        // With no item the method returns before updateAppWidget, so the widget keeps its previous
        // content.
        if (item == null) {
            return;
        }


        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.appwidget_layout_simple);

        // Sets base skin colours first; applyTextStyle and the default-skin block below add later
        // actions that override them.
        applyStyle(context, appWidgetManager, views, cfg, appWidgetId);

        //点击区域
        views.setOnClickPendingIntent(R.id.amount_ll, item.createPendingIntent(context));

        //点击加号图标
        Intent calculatorIntent = new Intent(context, CalculatorActivity.class);
        calculatorIntent.putExtra("hasNextStep", true);
        calculatorIntent.putExtra("isNeedGuard", false);
        calculatorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A random request code gives each refresh its own PendingIntent instead of updating one
        // tied to a fixed code.
        PendingIntent calculatorPendingIntent = PendingIntent.getActivity(context, new Random().nextInt(),
                calculatorIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.add_iv, calculatorPendingIntent);

        views.setTextViewText(R.id.name_tv, item.buildTitle(context));
        views.setTextViewText(R.id.amount_tv, item.getAmountText(context));
        applyTextStyle(context, item, views, R.id.amount_tv, item.amount, skin);


        //默认皮肤下主动设置文字颜色
        if (cfg.style == Skin.DEFAULT) {
            // Under the default skin, both texts are recoloured with the config's background
            // alpha, overriding the colours set above.
            ViewUtils.setRemoteTextColor(context, views, R.id.name_tv,
                    R.color.skin_content_foreground_secondary, cfg.style, cfg.getBackgroundAlpha());
            ViewUtils.setRemoteTextColor(context, views, R.id.amount_tv,
                    getItemColor(item), cfg.style, cfg.getBackgroundAlpha());
        }


        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Opacity 0–100 becomes an alpha of 0–255 for the background and the add button's background;
     * e.g. 60 gives (int)(0.6 * 255) = 153.
     */
    private static void applyStyle(Context context, AppWidgetManager appWidgetManager,
                                   RemoteViews views, WidgetConfig cfg, int appWidgetId) {
        int width = getWidth(context, appWidgetManager, cfg, appWidgetId);
        int height = getHeight(context, appWidgetManager, cfg, appWidgetId);
        //设置背景
        ViewUtils.setRemoteBackground(context, views, R.id.background_iv,
                R.drawable.skin_content_background_round, cfg.style, (int) (cfg.opacity / 100f * 255),
                cfg.radius, width, height);
        //加号的背景
        ViewUtils.setRemoteImageResource(context, views, R.id.add_background_iv,
                R.drawable.skin_title_background_round_selector, cfg.style);
        ViewUtils.setRemoteImageAlpha(views, R.id.add_background_iv, (int) (cfg.opacity / 100f * 255));
        //文字颜色
        applyRemoteTextColor(context, views, R.id.amount_tv,
                R.color.skin_content_foreground, cfg.style);
        applyRemoteTextColor(context, views, R.id.name_tv,
                R.color.skin_content_foreground_secondary, cfg.style);
        //加号的图标
        applyColorFilter(context, views, R.id.add_iv, R.color.skin_title_foreground, cfg.style);
    }

    private static void applyRemoteTextColor(Context context, RemoteViews views, int viewId, int resId, Skin skin) {
        int textColor = SkinUtils.getSkinResourceId(context, resId, skin);
        views.setTextColor(viewId, context.getResources().getColor(textColor));
    }

    /**
     * Colours the amount text directly. Transfer types use the transfer colour, non-expense types
     * with a positive value use green, and the rest use the skin foreground via
     * applyRemoteTextColor.
     */
    private static void applyTextStyle(Context context, WidgetItem item, RemoteViews views, int viewId, double value, Skin skin) {
        if (item.type == WidgetType.TODAY_TRANSFER
                || item.type == WidgetType.WEEK_TRANSFER
                || item.type == WidgetType.MONTH_TRANSFER) {
            views.setTextColor(viewId, context.getResources().getColor(R.color.transaction_transfer_color));
        } else if (item.type != WidgetType.TODAY_EXPENSE
                && item.type != WidgetType.WEEK_EXPENSE
                && item.type != WidgetType.MONTH_EXPENSE
                && value > 0) {
            views.setTextColor(viewId, context.getResources().getColor(R.color.green));
        } else {
            applyRemoteTextColor(context, views, viewId, R.color.skin_content_foreground, skin);
        }
    }

    //获取小部件的高度
    private static int getHeight(Context context, AppWidgetManager appWidgetManager,
                                 WidgetConfig cfg, int appWidgetId) {
        int height = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // Reads the maximum-height option; an absent option reads as 0 and selects the
            // screen-height fallback.
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            height = DensityUtils.dpToPx(context, minHeight);
        }

        if (height <= 0) {
            height = context.getResources().getDisplayMetrics().heightPixels -
                    DensityUtils.dpToPx(context, 16.0F);
        }

        // Inflates the layout locally, without applying a skin, and fills in the real title and
        // amount so the measured height reflects the text that will be shown.
        LayoutInflater inflater = new WidgetLayoutInflater(context);
        View view = inflater.inflate(R.layout.appwidget_layout_simple, null);

        TextView name_tv = (TextView) view.findViewById(R.id.name_tv);
        TextView amount_tv = (TextView) view.findViewById(R.id.amount_tv);

        WidgetItem item = cfg.getFirstItem();
        if (item == null) {
            item = AppSettings.todayExpenseWidget;
        }
        name_tv.setText(item.buildTitle(context));
        amount_tv.setText(item.getAmountText(context));

        ViewUtils.measureUnspecified(view);
        int measuredHeight = view.getMeasuredHeight();

        // The natural content height is capped at the available height; e.g. 180 px of content in
        // a 120 px slot yields 120.
        return Math.min(measuredHeight, height);
    }

    /**
     * 以滤镜方式设置颜色
     *
     * @param context 上下文
     * @param views   RemoteViews
     * @param viewid  View id
     * @param resid   颜色的R资源id
     */
    private static void applyColorFilter(Context context, RemoteViews views, int viewid, int resid, Skin skin) {
        int realid = SkinUtils.getSkinResourceId(context, resid, skin);
        // Calls setColorFilter(int) on the remote image view by name, tinting the add icon with
        // the resolved skin colour.
        views.setInt(viewid, "setColorFilter", context.getResources().getColor(realid));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Refreshes each requested id through updateWidget.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

}
