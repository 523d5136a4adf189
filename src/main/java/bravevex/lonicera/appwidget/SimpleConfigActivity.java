/*
 * Configures the single-amount widget: the selectable data is fixed to one item, today's expense,
 * and exactly one item is allowed. createPreview builds a local view that mirrors what
 * SimpleWidgetProvider renders remotely, and computeMaxRadius derives the corner limit from that
 * same preview. Saving stores the config through the settings, and refreshing delegates to
 * SimpleWidgetProvider.updateWidget.
 */
package bravevex.lonicera.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.personalized.AppSettings;
import bravevex.lonicera.skin.Skin;
import bravevex.lonicera.skin.SkinInstaller;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.widget.WidgetLayoutInflater;

/**
 * 单金额小部件 选项设置
 */
public class SimpleConfigActivity extends AbstractSelectDisplayDataActivity {

    @Override
    public List<WidgetItem> getDataItems() {
        List<WidgetItem> result = new ArrayList<WidgetItem>();
        result.add(AppSettings.todayExpenseWidget);
        return result;
    }

    @Override
    public boolean isDataFixed() {
        return true;
    }

    @Override
    public int getMinItemCount() {
        return 1;
    }

    @Override
    public int getMaxItemCount() {
        return 1;
    }

    @Override
    public View createPreview(WidgetConfig cfg) {
        // Inflates with the chosen skin applied and falls back to today's expense when cfg holds
        // no item. Opacity is applied as an alpha of 0–255 to both backgrounds; e.g. opacity 80
        // gives (int)(0.8 * 255) = 204.
        LayoutInflater inflater = new WidgetLayoutInflater(this);
        SkinInstaller.applySkin(inflater, cfg.style);
        View view = inflater.inflate(R.layout.appwidget_layout_simple, null);

        TextView name_tv = (TextView) view.findViewById(R.id.name_tv);
        TextView amount_tv = (TextView) view.findViewById(R.id.amount_tv);

        WidgetItem item = cfg.getFirstItem();
        if (item == null) {
            item = AppSettings.todayExpenseWidget;
        }
        name_tv.setText(item.buildTitle(this));
        amount_tv.setText(item.getAmountText(this));
        applyTextStyle(getApplicationContext(), item, amount_tv, item.amount, cfg.style);

        ViewUtils.setImageViewAlpha(view, R.id.background_iv, (int) (cfg.opacity / 100f * 255));
        ViewUtils.setImageViewAlpha(view, R.id.add_background_iv, (int) (cfg.opacity / 100f * 255));
        ViewUtils.setCornerRadius(view, R.id.background_iv, (float) cfg.radius);

        //默认皮肤下主动设置文字颜色
        if (cfg.style == Skin.DEFAULT) {
            // Under the default skin, text colours are set again with the background alpha after
            // applyTextStyle, so these colours win.
            ViewUtils.setViewTextColor(getApplicationContext(), view, R.id.name_tv, R.color.skin_content_foreground_secondary, cfg.style, cfg.getBackgroundAlpha());
            ViewUtils.setViewTextColor(getApplicationContext(), view, R.id.amount_tv, getItemColor(item), cfg.style, cfg.getBackgroundAlpha());
        }

        return view;
    }

    @Override
    public void saveConfig(int appWidgetId, WidgetConfig cfg) {
        getSettings().saveAppWidgetConfig(cfg);
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        SimpleWidgetProvider.updateWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public int computeMaxRadius(WidgetConfig config) {
        // Half the preview's natural height is the largest radius that still fits; e.g. a view 120
        // px tall gives 60 px, which turns the short sides into semicircles.
        View view = createPreview(config);
        ViewUtils.measureUnspecified(view);
        int height = view.getMeasuredHeight();
        return height / 2;
    }
}
