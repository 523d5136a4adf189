/*
 * Draws the vertical home-screen widget: up to three rows, each a data item's title and amount,
 * under a title bar with the current book's name and an add button. updateWidget is the path for
 * every refresh. It loads the widget's saved config or a default, forces the default skin and full
 * opacity when the cached stat info is invalid, and styles backgrounds and text through
 * applyWidgetStyle. It then fills rows and click intents into RemoteViews and hands them to the
 * AppWidgetManager. Background sizing needs pixel dimensions, so getWidgetHeight measures a plain
 * View copy of the layout built by inflateWidgetView.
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

import com.buxiang.jizhang.R;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.g.json.StatInfo;
import bravevex.lonicera.personalized.AppSettings;
import bravevex.lonicera.skin.Skin;
import bravevex.lonicera.skin.SkinInstaller;
import bravevex.lonicera.skin.SkinUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.widget.WidgetLayoutInflater;

public class VerticalWidgetProvider extends BaseWidgetProvider {

    /**
     * Width in px used to size the background. It prefers the host-reported min width (API 16+,
     * given in dp). If that is unavailable or 0, it uses 75% of the screen width minus 16dp, e.g.
     * 1080px at density 3 -> (1080 - 48) * 0.75 = 774.
     */
    private static int getWidgetWidth(Context context, AppWidgetManager appWidgetManager, WidgetConfig config, int widgetId) {
        int width = 0;
        if (Build.VERSION.SDK_INT >= 16) {
            Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
            width = DensityUtils.dpToPx(context, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
        }
        // Bundle.getInt returns 0 for a missing key, so this covers both API levels below 16 and
        // hosts that never report a width.
        if (width <= 0) {
            width = (int) ((context.getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(context, 16)) * 0.75f);
        }
        return width;
    }

    /**
     * Applies the same rule as applyAmountColor but returns a resource id, for the default-skin
     * pass in updateWidget. Transfers get the transfer color, non-expense items with a positive
     * amount get green, and everything else gets the skin foreground, including expenses and
     * amounts of zero, below zero or NaN. E.g. a non-expense item with amount 12.5 is green and an
     * expense of 12.5 uses the foreground.
     */
    private static int getAmountColorRes(WidgetItem item) {
        if (item.type == WidgetType.TODAY_TRANSFER || item.type == WidgetType.WEEK_TRANSFER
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

    /**
     * Builds a plain View with the widget's layout, skin, title and rows but no click handlers or
     * amount colors; within this class getWidgetHeight uses it only to measure the content height.
     */
    public static View inflateWidgetView(Context context, WidgetConfig config) {
        LayoutInflater widgetLayoutInflater = new WidgetLayoutInflater(context);
        SkinInstaller.applySkin(widgetLayoutInflater, config.style);
        View view = widgetLayoutInflater.inflate(R.layout.appwidget_layout_vertical, null);

        List<WidgetItem> items = config.items;
        if (items == null || items.isEmpty()) {
            //没有设置数据，显示默认的数据
            items = Arrays.asList(AppSettings.appWidgetTypes);
        }

        LoniceraApplication app = null;
        try {
            // If the application context is not a LoniceraApplication, the ClassCastException is
            // caught and the static instance is used instead.
            app = (LoniceraApplication) context.getApplicationContext();
        } catch (Throwable e) {
            app = LoniceraApplication.getInstance();
        }

        // When no application object is found the title text is left as the layout defines it.
        if (app != null) {
            ViewUtils.setViewText(view, R.id.title_tv, app.getCurrentBook().name);
        }
        //第一项
        if (items.size() >= 1) {
            ViewUtils.setViewVisibility(view, R.id.layout0, View.VISIBLE);
            WidgetItem item0 = items.get(0);
            ViewUtils.setViewText(view, R.id.name0_tv, item0.buildTitle(context));
            ViewUtils.setViewText(view, R.id.amount0_tv, item0.getAmountText(context));
        } else {
            ViewUtils.setViewVisibility(view, R.id.layout0, View.GONE);
        }

        //第二项
        if (items.size() >= 2) {
            ViewUtils.setViewVisibility(view, R.id.divider0, View.VISIBLE);
            ViewUtils.setViewVisibility(view, R.id.layout1, View.VISIBLE);
            WidgetItem item1 = items.get(1);
            ViewUtils.setViewText(view, R.id.name1_tv, item1.buildTitle(context));
            ViewUtils.setViewText(view, R.id.amount1_tv, item1.getAmountText(context));
        } else {
            ViewUtils.setViewVisibility(view, R.id.divider0, View.GONE);
            ViewUtils.setViewVisibility(view, R.id.layout1, View.GONE);
        }

        //第三项
        if (items.size() >= 3) {
            ViewUtils.setViewVisibility(view, R.id.divider1, View.VISIBLE);
            ViewUtils.setViewVisibility(view, R.id.layout2, View.VISIBLE);
            WidgetItem item2 = items.get(2);
            ViewUtils.setViewText(view, R.id.name2_tv, item2.buildTitle(context));
            ViewUtils.setViewText(view, R.id.amount2_tv, item2.getAmountText(context));
        } else {
            ViewUtils.setViewVisibility(view, R.id.divider1, View.GONE);
            ViewUtils.setViewVisibility(view, R.id.layout2, View.GONE);
        }
        return view;
    }

    public static void updateAllWidgets(Context context) {
        ComponentName componentName = new ComponentName(context, VerticalWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(componentName);
        // No widgets of this provider are placed, so there is nothing to refresh.
        if (widgetIds == null || widgetIds.length <= 0) {
            return;
        }
        for (int i = 0; i < widgetIds.length; i++) {
            updateWidget(context, appWidgetManager, widgetIds[i]);
        }
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        LoniceraApplication app = null;
        try {
            app = (LoniceraApplication) context.getApplicationContext();
        } catch (Throwable e) {
            app = LoniceraApplication.getInstance();
        }
        // Configs are looked up per widget id in the current database; a widget without a saved
        // config gets the default item list with default skin, opacity 100 and radius 16.
        WidgetConfig config = app.getSettings().getAppWidgetConfig(app.getCurrentDatabase(),
                widgetId);
        if (config == null) {
            config = new WidgetConfig(Arrays.asList(AppSettings.appWidgetTypes));
        }

        StatInfo statInfo = JsonCacheDao.getStat(app.getDefaultBackupDatabase());
        //统计信息无效时，只能使用默认主题和100%不透明度
        if (statInfo == null || !statInfo.isValid) {
            config.style = Skin.DEFAULT;
            config.opacity = 100;
        }

        Skin style = config.style;

        List<WidgetItem> items = config.items;
        // With no items the method returns before updateAppWidget, so the widget keeps whatever it
        // showed before.
        if (items == null || items.isEmpty()) {
            return;
        }

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_layout_vertical);
        // Styling runs before the rows are filled, so the amount colors applied per row below
        // replace the foreground color set here for shown rows.
        applyWidgetStyle(context, appWidgetManager, remoteViews, config, widgetId);

        //添加记账
        Intent addIntent = new Intent(context, CalculatorActivity.class);
        addIntent.putExtra("hasNextStep", true);
        addIntent.putExtra("isNeedGuard", false);
        // NEW_TASK is needed to start an activity from the widget host's context; CLEAR_TASK
        // starts the calculator in a fresh task.
        addIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A random request code gives each PendingIntent its own identity instead of matching an
        // existing one with an equal intent; FLAG_UPDATE_CURRENT refreshes the extras of any
        // match.
        PendingIntent addPendingIntent = PendingIntent.getActivity(context,
                new Random().nextInt(), addIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.add_iv, addPendingIntent);

        //点击账本名进入主页面
        Intent titleIntent = new Intent(context, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP returns to an existing main screen instead of stacking another
        // copy on top.
        titleIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent titlePendingIntent = PendingIntent.getActivity(context,
                new Random().nextInt(), titleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.title_tv, titlePendingIntent);
        remoteViews.setTextViewText(R.id.title_tv, app.getCurrentBook().name);


        //第一项
        if (items.size() >= 1) {
            remoteViews.setViewVisibility(R.id.layout0, View.VISIBLE);
            WidgetItem item0 = items.get(0);
            remoteViews.setTextViewText(R.id.name0_tv, item0.buildTitle(context));
            remoteViews.setTextViewText(R.id.amount0_tv, item0.getAmountText(context));
            applyAmountColor(context, item0, remoteViews, R.id.amount0_tv, item0.amount, style);
            // Each row opens whatever the item's own PendingIntent targets.
            remoteViews.setOnClickPendingIntent(R.id.layout0, item0.createPendingIntent(context));
        } else {
            remoteViews.setViewVisibility(R.id.layout0, View.GONE);
        }

        //第二项
        if (items.size() >= 2) {
            remoteViews.setViewVisibility(R.id.divider0, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.layout1, View.VISIBLE);
            WidgetItem item = items.get(1);
            remoteViews.setTextViewText(R.id.name1_tv, item.buildTitle(context));
            remoteViews.setTextViewText(R.id.amount1_tv, item.getAmountText(context));
            applyAmountColor(context, item, remoteViews, R.id.amount1_tv, item.amount, style);
            remoteViews.setOnClickPendingIntent(R.id.layout1, item.createPendingIntent(context));
        } else {
            remoteViews.setViewVisibility(R.id.divider0, View.GONE);
            remoteViews.setViewVisibility(R.id.layout1, View.GONE);
        }

        //第三项
        if (items.size() >= 3) {
            remoteViews.setViewVisibility(R.id.divider1, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.layout2, View.VISIBLE);
            WidgetItem item2 = items.get(2);
            remoteViews.setTextViewText(R.id.name2_tv, item2.buildTitle(context));
            remoteViews.setTextViewText(R.id.amount2_tv, item2.getAmountText(context));
            applyAmountColor(context, item2, remoteViews, R.id.amount2_tv, item2.amount, style);
            remoteViews.setOnClickPendingIntent(R.id.layout2, item2.createPendingIntent(context));
        } else {
            remoteViews.setViewVisibility(R.id.divider1, View.GONE);
            remoteViews.setViewVisibility(R.id.layout2, View.GONE);
        }

        // Runs after all other color calls, so for the default skin these colors, which take the
        // background alpha into account, are the last applied to the names and amounts.
        if (config.style == Skin.DEFAULT) {
            if (items.size() >= 1) {
                ViewUtils.setRemoteTextColor(context, remoteViews, R.id.name0_tv, R.color.skin_content_foreground, config.style, config.getBackgroundAlpha());
                ViewUtils.setRemoteTextColor(context, remoteViews, R.id.amount0_tv, getAmountColorRes(items.get(0)), config.style, config.getBackgroundAlpha());
            }
            if (items.size() >= 2) {
                ViewUtils.setRemoteTextColor(context, remoteViews, R.id.name1_tv, R.color.skin_content_foreground, config.style, config.getBackgroundAlpha());
                ViewUtils.setRemoteTextColor(context, remoteViews, R.id.amount1_tv, getAmountColorRes(items.get(1)), config.style, config.getBackgroundAlpha());
            }
            if (items.size() >= 3) {
                ViewUtils.setRemoteTextColor(context, remoteViews, R.id.name2_tv, R.color.skin_content_foreground, config.style, config.getBackgroundAlpha());
                ViewUtils.setRemoteTextColor(context, remoteViews, R.id.amount2_tv, getAmountColorRes(items.get(2)), config.style, config.getBackgroundAlpha());
            }
        }
        // Nothing reaches the screen until this call; all the setters above only record actions on
        // the RemoteViews.
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * Both background images get bitmaps sized in pixels; the title background is a quarter of the
     * content height tall and rounds only its top corners. Alpha comes from opacity, e.g. 80
     * percent gives 204.
     */
    private static void applyWidgetStyle(Context context, AppWidgetManager appWidgetManager, RemoteViews rv, WidgetConfig config, int widgetId) {
        int width = getWidgetWidth(context, appWidgetManager, config, widgetId);
        int height = getWidgetHeight(context, appWidgetManager, config, widgetId);
        ViewUtils.setRemoteBackground(context, rv, R.id.background_iv, R.drawable.skin_content_background_round, config.style,
                (int) (config.opacity / 100f * 255), config.radius, width, height);
        ViewUtils.setRemoteRoundedBackground(context, rv, R.id.title_background_iv, R.drawable.skin_widget_title_round, config.style,
                (int) (config.opacity / 100f * 255), config.radius, config.radius, 0, 0, width, height / 4);

        // Divider images follow the skin and the same alpha as the backgrounds, so they fade
        // together with the widget.
        ViewUtils.setRemoteImageResource(context, rv, R.id.divider0, R.drawable.skin_content_divider, config.style);
        ViewUtils.setRemoteImageResource(context, rv, R.id.divider1, R.drawable.skin_content_divider, config.style);
        ViewUtils.setRemoteImageAlpha(rv, R.id.divider0, (int) (config.opacity / 100f * 255));
        ViewUtils.setRemoteImageAlpha(rv, R.id.divider1, (int) (config.opacity / 100f * 255));

        //标题文字颜色
        setTextColorFromSkin(context, rv, R.id.title_tv, R.color.skin_title_foreground, config.style);
        //添加按钮颜色
        setIconColorFilter(context, rv, R.id.add_iv, R.color.skin_title_foreground, config.style);

        //第一项
        setTextColorFromSkin(context, rv, R.id.name0_tv, R.color.skin_content_foreground, config.style);
        // Amount colors set here are only a base; applyAmountColor replaces them for each row that
        // is shown.
        setTextColorFromSkin(context, rv, R.id.amount0_tv, R.color.skin_content_foreground, config.style);

        //第二项
        setTextColorFromSkin(context, rv, R.id.name1_tv, R.color.skin_content_foreground, config.style);
        setTextColorFromSkin(context, rv, R.id.amount1_tv, R.color.skin_content_foreground, config.style);

        //第三项
        setTextColorFromSkin(context, rv, R.id.name2_tv, R.color.skin_content_foreground, config.style);
        setTextColorFromSkin(context, rv, R.id.amount2_tv, R.color.skin_content_foreground, config.style);
    }

    private static void setTextColorFromSkin(Context context, RemoteViews rv, int viewId, int colorResId, Skin skin) {
        // SkinUtils maps the generic color resource to the chosen skin's variant before it is
        // resolved to a color value.
        rv.setTextColor(viewId, context.getResources().getColor(SkinUtils.getSkinResourceId(context, colorResId, skin)));
    }

    /**
     * Transfer types always use the fixed transfer color. Expense types, and any amount that is
     * not above zero, take the skin foreground; the negated test also sends NaN there. Only
     * remaining items with a positive amount are green.
     */
    private static void applyAmountColor(Context context, WidgetItem item, RemoteViews rv, int amountViewId, double amount, Skin style) {
        if (item.type == WidgetType.TODAY_TRANSFER || item.type == WidgetType.WEEK_TRANSFER
                || item.type == WidgetType.MONTH_TRANSFER) {
            rv.setTextColor(amountViewId, context.getResources().getColor(R.color.transaction_transfer_color));
        } else if (item.type == WidgetType.TODAY_EXPENSE
                || item.type == WidgetType.WEEK_EXPENSE
                || item.type == WidgetType.MONTH_EXPENSE
                || !(amount > 0)) {
            setTextColorFromSkin(context, rv, amountViewId, R.color.skin_content_foreground, style);
        } else {
            rv.setTextColor(amountViewId, context.getResources().getColor(R.color.green));
        }
    }

    /**
     * Unlike the width, this starts from the host's maximum height, e.g. 300dp at density 3 gives
     * 900px. The result is then capped by the layout's natural height, so a 450px tall layout
     * returns 450.
     */
    private static int getWidgetHeight(Context context, AppWidgetManager appWidgetManager, WidgetConfig config, int widgetId) {
        int height = 0;
        if (Build.VERSION.SDK_INT >= 16) {
            Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
            height = DensityUtils.dpToPx(context, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
        }
        if (height <= 0) {
            // Fallback when no height is reported: the screen height less 16dp, which the measured
            // height below normally caps.
            height = context.getResources().getDisplayMetrics().heightPixels - DensityUtils.dpToPx(context, 16);
        }

        //取布局实际高度与最大高度中的较小值
        View view = inflateWidgetView(context, config);
        ViewUtils.measureUnspecified(view);
        int wrapHeight = view.getMeasuredHeight();
        height = Math.min(wrapHeight, height);
        return height;
    }

    private static void setIconColorFilter(Context context, RemoteViews rv, int viewId, int colorResId, Skin skin) {
        // RemoteViews invokes the named method with the int, tinting the add icon with the skin's
        // title color.
        rv.setInt(viewId, "setColorFilter", context.getResources().getColor(SkinUtils.getSkinResourceId(context, colorResId, skin)));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // The host passes the ids due for refresh; each one runs through the same full
            // updateWidget path.
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
