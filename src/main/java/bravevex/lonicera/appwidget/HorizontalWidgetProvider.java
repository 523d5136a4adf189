/*
 * Renders a home-screen widget that shows up to three amount columns plus an add button, and
 * builds a local preview of the same layout. Refreshes flow from onUpdate or updateAllWidgets into
 * updateWidget. updateWidget loads the per-widget config, falls back to default items, and forces
 * the default skin when the cached stat is missing or invalid, then fills RemoteViews. applyStyle
 * sizes the background from getWidth and getHeight, and getHeight measures the view built by
 * createPreview, so the preview and the remote layout must stay in step. Text colours are set in
 * layers: skin colour first, then per-item colour, then alpha-aware colours under the default
 * skin.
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
import bravevex.lonicera.g.json.StatInfo;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.personalized.AppSettings;
import bravevex.lonicera.skin.Skin;
import bravevex.lonicera.skin.SkinInstaller;
import bravevex.lonicera.skin.SkinUtils;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.widget.WidgetLayoutInflater;

/**
 * 横向布局的小部件（最多展示三列）
 */
public class HorizontalWidgetProvider extends BaseWidgetProvider {

    /**
     * 获取小部件的宽度（像素）
     */
    private static int getWidth(Context context, AppWidgetManager appWidgetManager,
                                WidgetConfig widgetConfig, int appWidgetId) {
        // Starts at 0 so that a missing option, or a platform below Jelly Bean where options are
        // not read, falls through to the screen-width fallback.
        int width = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // Bundle.getInt yields 0 when the key is absent, which leaves width at 0 and triggers
            // the fallback below.
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            width = DensityUtils.dpToPx(context, minWidth);
        }

        if (width <= 0) {
            // Fallback is the full screen width minus a 16 dp margin; e.g. if 16 dp converts to 48
            // px on a 1080 px screen, width is 1032 px.
            width = context.getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(context, 16.0F);
        }

        return width;
    }

    /**
     * Picks the colour resource for an amount under the default skin, by the same rule as
     * applyTextStyle. Transfer types get the transfer colour, and non-expense types with a
     * positive amount get green. Everything else, including every expense type and any amount of 0
     * or below, gets the skin foreground. E.g. a non-expense, non-transfer item of 30 is green,
     * while an expense of 30 is foreground.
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

    /**
     * Inflates the horizontal layout into an ordinary View with the chosen skin, for the
     * configuration preview and for height measurement in getHeight. When cfg has no items it
     * shows AppSettings.appWidgetTypes instead. Columns beyond the item count are set to GONE, and
     * items past the third are ignored.
     */
    public static View createPreview(Context context, WidgetConfig cfg) {
        LayoutInflater inflater = new WidgetLayoutInflater(context);
        SkinInstaller.applySkin(inflater, cfg.style);
        View view = inflater.inflate(R.layout.appwidget_layout_horizontal, null);

        List<WidgetItem> items = cfg.items;
        if (items == null || items.isEmpty()) {
            items = Arrays.asList(AppSettings.appWidgetTypes);
        }

        // Column i is shown only when at least i+1 items exist; e.g. two items show layout0 and
        // layout1 and set layout2 to GONE.
        if (items.size() >= 1) {
            ViewUtils.setViewVisibility(view, R.id.layout0, View.VISIBLE);
            WidgetItem item = items.get(0);
            ViewUtils.setViewText(view, R.id.name0_tv, item.buildTitle(context));
            ViewUtils.setViewText(view, R.id.amount0_tv, item.getAmountText(context));
        } else {
            ViewUtils.setViewVisibility(view, R.id.layout0, View.GONE);
        }

        if (items.size() >= 2) {
            ViewUtils.setViewVisibility(view, R.id.layout1, View.VISIBLE);
            WidgetItem item = items.get(1);
            ViewUtils.setViewText(view, R.id.name1_tv, item.buildTitle(context));
            ViewUtils.setViewText(view, R.id.amount1_tv, item.getAmountText(context));
        } else {
            ViewUtils.setViewVisibility(view, R.id.layout1, View.GONE);
        }

        if (items.size() >= 3) {
            ViewUtils.setViewVisibility(view, R.id.layout2, View.VISIBLE);
            WidgetItem item = items.get(2);
            ViewUtils.setViewText(view, R.id.name2_tv, item.buildTitle(context));
            ViewUtils.setViewText(view, R.id.amount2_tv, item.getAmountText(context));
        } else {
            ViewUtils.setViewVisibility(view, R.id.layout2, View.GONE);
        }

        return view;
    }

    /**
     * Refreshes every placed instance of this provider, and returns early when none are placed.
     */
    public static void updateAllWidgets(Context context) {
        ComponentName cm = new ComponentName(context, HorizontalWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cm);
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
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                    int appWidgetId) {
        LoniceraApplication app;
        // When the application context cannot be cast to LoniceraApplication, the failure is
        // caught as Throwable and the static instance is used instead.
        try {
            app = (LoniceraApplication) context.getApplicationContext();
        } catch (Throwable e) {
            app = LoniceraApplication.getInstance();
        }

        // Per-widget config is looked up in the current database; a widget with no saved config
        // gets the default item list.
        WidgetConfig cfg = app.getSettings().getAppWidgetConfig(app.getCurrentDatabase(), appWidgetId);
        if (cfg == null) {
            cfg = new WidgetConfig(Arrays.asList(AppSettings.appWidgetTypes));
        }

        StatInfo statInfo = JsonCacheDao.getStat(app.getDefaultBackupDatabase());
        // Without a valid cached stat, the style is forced to the default skin at full opacity
        // before anything below reads cfg.style or cfg.opacity.
        if (statInfo == null || !statInfo.isValid) {
            cfg.style = Skin.DEFAULT;
            cfg.opacity = 100;
        }

        // Captured after the override above, so per-item colouring uses the same skin as
        // applyStyle.
        final Skin skin = cfg.style;

        List<WidgetItem> items = cfg.items;
        // Unlike createPreview, an empty item list here returns before updateAppWidget, so the
        // widget keeps whatever it last showed.
        if (items == null || items.isEmpty()) {
            return;
        }

        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.appwidget_layout_horizontal);

        // Sets skin colours on every text view first; the per-item and default-skin colour calls
        // below come later in the RemoteViews action list and so take precedence.
        applyStyle(context, appWidgetManager, views, cfg, appWidgetId);


        //点击加号图标
        Intent calculatorIntent = new Intent(context, CalculatorActivity.class);
        calculatorIntent.putExtra("hasNextStep", true);
        calculatorIntent.putExtra("isNeedGuard", false);
        calculatorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A random request code makes each refresh register its own PendingIntent instead of
        // updating one tied to a fixed code.
        PendingIntent calculatorPendingIntent = PendingIntent.getActivity(context, new Random().nextInt(),
                calculatorIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.add_iv, calculatorPendingIntent);

        // Same visibility rule as createPreview, plus a per-item amount colour and a click intent
        // for each shown column.
        if (items.size() >= 1) {
            views.setViewVisibility(R.id.layout0, View.VISIBLE);
            WidgetItem item = items.get(0);
            views.setTextViewText(R.id.name0_tv, item.buildTitle(context));
            views.setTextViewText(R.id.amount0_tv, item.getAmountText(context));
            applyTextStyle(context, item, views, R.id.amount0_tv, item.amount, skin);
            views.setOnClickPendingIntent(R.id.layout0, item.createPendingIntent(context));
        } else {
            views.setViewVisibility(R.id.layout0, View.GONE);
        }

        if (items.size() >= 2) {
            views.setViewVisibility(R.id.layout1, View.VISIBLE);
            WidgetItem item = items.get(1);
            views.setTextViewText(R.id.name1_tv, item.buildTitle(context));
            views.setTextViewText(R.id.amount1_tv, item.getAmountText(context));
            applyTextStyle(context, item, views, R.id.amount1_tv, item.amount, skin);
            views.setOnClickPendingIntent(R.id.layout1, item.createPendingIntent(context));
        } else {
            views.setViewVisibility(R.id.layout1, View.GONE);
        }

        if (items.size() >= 3) {
            views.setViewVisibility(R.id.layout2, View.VISIBLE);
            WidgetItem item = items.get(2);
            views.setTextViewText(R.id.name2_tv, item.buildTitle(context));
            views.setTextViewText(R.id.amount2_tv, item.getAmountText(context));
            applyTextStyle(context, item, views, R.id.amount2_tv, item.amount, skin);
            views.setOnClickPendingIntent(R.id.layout2, item.createPendingIntent(context));
        } else {
            views.setViewVisibility(R.id.layout2, View.GONE);
        }

        //默认皮肤下主动设置文字颜色
        if (cfg.style == Skin.DEFAULT) {
            // Under the default skin, name and amount colours are set again with the config's
            // background alpha, overriding the plain colours set earlier. getItemColor repeats the
            // applyTextStyle choice, so each amount keeps its category colour.
            if (items.size() >= 1) {
                ViewUtils.setRemoteTextColor(context, views, R.id.name0_tv,
                        R.color.skin_content_foreground_secondary, cfg.style, cfg.getBackgroundAlpha());
                ViewUtils.setRemoteTextColor(context, views, R.id.amount0_tv,
                        getItemColor(items.get(0)), cfg.style, cfg.getBackgroundAlpha());
            }
            if (items.size() >= 2) {
                ViewUtils.setRemoteTextColor(context, views, R.id.name1_tv,
                        R.color.skin_content_foreground_secondary, cfg.style, cfg.getBackgroundAlpha());
                ViewUtils.setRemoteTextColor(context, views, R.id.amount1_tv,
                        getItemColor(items.get(1)), cfg.style, cfg.getBackgroundAlpha());
            }
            if (items.size() >= 3) {
                ViewUtils.setRemoteTextColor(context, views, R.id.name2_tv,
                        R.color.skin_content_foreground_secondary, cfg.style, cfg.getBackgroundAlpha());
                ViewUtils.setRemoteTextColor(context, views, R.id.amount2_tv,
                        getItemColor(items.get(2)), cfg.style, cfg.getBackgroundAlpha());
            }
        }

        // Nothing set on views reaches the widget until this call.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Sizes the rounded background to the widget's pixel width and measured height, and scales
     * opacity from 0–100 to an alpha of 0–255 (e.g. 50 gives (int)(0.5 * 255) = 127, 100 gives
     * 255). It also tints the add icon and gives all six text views their skin colours, however
     * many columns are shown.
     */
    private static void applyStyle(Context context, AppWidgetManager appWidgetManager,
                                   RemoteViews views, WidgetConfig cfg, int appWidgetId) {
        int width = getWidth(context, appWidgetManager, cfg, appWidgetId);
        int height = getHeight(context, appWidgetManager, cfg, appWidgetId);
        //设置输背景
        ViewUtils.setRemoteBackground(context, views, R.id.background_iv,
                R.drawable.skin_content_background_round, cfg.style, (int) (cfg.opacity / 100f * 255),
                cfg.radius, width, height);
        //加号的背景
        ViewUtils.setRemoteImageResource(context, views, R.id.add_background_iv,
                R.drawable.skin_title_background_round_selector, cfg.style);
        ViewUtils.setRemoteImageAlpha(views, R.id.add_background_iv, (int) (cfg.opacity / 100f * 255));
        //加号的图标
        applyColorFilter(context, views, R.id.add_iv, R.color.skin_title_foreground, cfg.style);
        applyRemoteTextColor(context, views, R.id.name0_tv,
                R.color.skin_content_foreground_secondary, cfg.style);
        applyRemoteTextColor(context, views, R.id.amount0_tv,
                R.color.skin_content_foreground, cfg.style);
        applyRemoteTextColor(context, views, R.id.name1_tv,
                R.color.skin_content_foreground_secondary, cfg.style);
        applyRemoteTextColor(context, views, R.id.amount1_tv,
                R.color.skin_content_foreground, cfg.style);
        applyRemoteTextColor(context, views, R.id.name2_tv,
                R.color.skin_content_foreground_secondary, cfg.style);
        applyRemoteTextColor(context, views, R.id.amount2_tv,
                R.color.skin_content_foreground, cfg.style);
    }

    /**
     * Resolves the skin-specific variant of a colour resource, then sets the resolved colour on
     * the remote text view.
     */
    private static void applyRemoteTextColor(Context context, RemoteViews views, int viewId, int resId, Skin skin) {
        int textColor = SkinUtils.getSkinResourceId(context, resId, skin);
        views.setTextColor(viewId, context.getResources().getColor(textColor));
    }

    /**
     * Same category rule as getItemColor, applied directly to a RemoteViews. The transfer and
     * green colours are used as they are, while the last case goes through the skin lookup.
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
            // Reads the maximum-height option; a missing option reads as 0 and selects the
            // screen-height fallback below.
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            height = DensityUtils.dpToPx(context, minHeight);
        }

        if (height <= 0) {
            height = context.getResources().getDisplayMetrics().heightPixels -
                    DensityUtils.dpToPx(context, 16.0F);
        }

        // Measures the preview unconstrained to get the content's natural height, then caps it at
        // the available height. E.g. content measuring 200 px gives 200 in a 300 px slot and 150
        // in a 150 px slot.
        View widgetView = createPreview(context, cfg);
        ViewUtils.measureUnspecified(widgetView);
        int measuredHeight = widgetView.getMeasuredHeight();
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
        // Invokes setColorFilter(int) on the remote ImageView by name, tinting the icon with the
        // resolved skin colour.
        views.setInt(viewid, "setColorFilter", context.getResources().getColor(realid));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id is refreshed on its own through updateWidget.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

}
