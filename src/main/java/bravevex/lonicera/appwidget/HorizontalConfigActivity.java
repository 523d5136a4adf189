/*
 * Configures the horizontal widget, which always shows exactly three data items. It supplies the
 * base selection screen with the candidate items, the fixed count limits, a live preview, storage
 * of the config and the refresh hook. The preview inflates the widget layout under the chosen
 * skin, fills up to three slots, applies opacity and corner radius, and recolors text under the
 * default skin. computeMaxRadius builds that same preview to measure it.
 */
package bravevex.lonicera.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.buxiang.jizhang.R;

import java.util.Arrays;
import java.util.List;

import bravevex.lonicera.personalized.AppSettings;
import bravevex.lonicera.skin.Skin;
import bravevex.lonicera.skin.SkinInstaller;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.widget.WidgetLayoutInflater;

/**
 * 横向组件配置界面
 *
 */
public class HorizontalConfigActivity extends AbstractSelectDisplayDataActivity {

    @Override
    public List<WidgetItem> getDataItems() {
        // The candidates come from AppSettings.appWidgetTypes, the same array the preview falls
        // back to.
        return Arrays.asList(AppSettings.appWidgetTypes);
    }

    @Override
    public boolean isDataFixed() {
        return false;
    }

    @Override
    public int getMinItemCount() {
        // The minimum and maximum are both 3, so a selection must contain exactly three items.
        return 3;
    }

    @Override
    public int getMaxItemCount() {
        return 3;
    }

    @Override
    public View createPreview(WidgetConfig config) {
        // The skin is applied to the inflater before inflating, so the layout picks up
        // config.style.
        LayoutInflater inflater = new WidgetLayoutInflater(this);

        SkinInstaller.applySkin(inflater, config.style);

        View view = inflater.inflate(R.layout.appwidget_layout_horizontal, null);

        List<WidgetItem> itemTypes = config.items;
        // A null or empty selection falls back to the full AppSettings list. Only its first three
        // entries are used.
        if (itemTypes == null || itemTypes.isEmpty()) {
            itemTypes = Arrays.asList(AppSettings.appWidgetTypes);
        }

        // Each slot is shown only when the list has enough entries. Otherwise that slot's layout
        // is hidden.
        if (itemTypes.size() >= 1) {
            ViewUtils.setViewVisibility(view, R.id.layout0, View.VISIBLE);
            WidgetItem item = itemTypes.get(0);
            ViewUtils.setViewText(view, R.id.name0_tv, item.buildTitle(getApplicationContext()));
            ViewUtils.setViewText(view, R.id.amount0_tv, item.getAmountText(getApplicationContext()));
            applyTextStyle(getApplicationContext(), item, view, R.id.amount0_tv, item.amount, config.style);
        } else {
            ViewUtils.setViewVisibility(view, R.id.layout0, View.GONE);
        }

        if (itemTypes.size() >= 2) {
            ViewUtils.setViewVisibility(view, R.id.layout1, View.VISIBLE);
            WidgetItem item = itemTypes.get(1);
            ViewUtils.setViewText(view, R.id.name1_tv, item.buildTitle(getApplicationContext()));
            ViewUtils.setViewText(view, R.id.amount1_tv, item.getAmountText(getApplicationContext()));
            applyTextStyle(getApplicationContext(), item, view, R.id.amount1_tv, item.amount, config.style);
        } else {
            ViewUtils.setViewVisibility(view, R.id.layout1, View.GONE);
        }

        if (itemTypes.size() >= 3) {
            ViewUtils.setViewVisibility(view, R.id.layout2, View.VISIBLE);
            WidgetItem item = itemTypes.get(2);
            ViewUtils.setViewText(view, R.id.name2_tv, item.buildTitle(getApplicationContext()));
            ViewUtils.setViewText(view, R.id.amount2_tv, item.getAmountText(getApplicationContext()));
            applyTextStyle(getApplicationContext(), item, view, R.id.amount2_tv, item.amount, config.style);
        } else {
            ViewUtils.setViewVisibility(view, R.id.layout2, View.GONE);
        }

        // Opacity is a 0–100 percentage mapped to 0–255 alpha. For example, 60 gives 0.6 × 255 =
        // 153 after truncation. The same value is applied to both background images.
        ViewUtils.setImageViewAlpha(view, R.id.background_iv, (int) (config.opacity / 100f * 255f));
        ViewUtils.setImageViewAlpha(view, R.id.add_background_iv, (int) (config.opacity / 100f * 255f));
        ViewUtils.setCornerRadius(view, R.id.background_iv, (float) config.radius);

        // Only the default skin gets explicit text colors. Names use the secondary foreground
        // color and amounts use each item's own color. Indexes 0 to 2 are read directly, so at
        // least three items are required here.
        if (config.style == Skin.DEFAULT) {
            ViewUtils.setViewTextColor(getApplicationContext(), view, R.id.name0_tv, R.color.skin_content_foreground_secondary, config.style, config.getBackgroundAlpha());
            ViewUtils.setViewTextColor(getApplicationContext(), view, R.id.amount0_tv, getItemColor(itemTypes.get(0)), config.style, config.getBackgroundAlpha());

            ViewUtils.setViewTextColor(getApplicationContext(), view, R.id.name1_tv, R.color.skin_content_foreground_secondary, config.style, config.getBackgroundAlpha());
            ViewUtils.setViewTextColor(getApplicationContext(), view, R.id.amount1_tv, getItemColor(itemTypes.get(1)), config.style, config.getBackgroundAlpha());

            ViewUtils.setViewTextColor(getApplicationContext(), view, R.id.name2_tv, R.color.skin_content_foreground_secondary, config.style, config.getBackgroundAlpha());
            ViewUtils.setViewTextColor(getApplicationContext(), view, R.id.amount2_tv, getItemColor(itemTypes.get(2)), config.style, config.getBackgroundAlpha());
        }

        return view;
    }

    @Override
    public void saveConfig(int widgetId, WidgetConfig config) {
        getSettings().saveAppWidgetConfig(config);
    }

    @Override
    public void updateWidget(Context ctx, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Redrawing is delegated to the provider's static updateWidget for the given widget id.
        HorizontalWidgetProvider.updateWidget(ctx, appWidgetManager, appWidgetId);
    }

    @Override
    public int computeMaxRadius(WidgetConfig config) {
        // A full preview is built only to measure it. Measuring with unspecified constraints gives
        // its natural height, and half of that is the largest usable corner radius. For example, a
        // measured height of 120px allows a radius of 60.
        View view = createPreview(config);
        ViewUtils.measureUnspecified(view);
        return view.getMeasuredHeight() / 2;
    }

}
