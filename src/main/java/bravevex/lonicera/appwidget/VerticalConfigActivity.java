/*
 * Configures the vertical three-row widget by filling in the hooks of
 * AbstractSelectDisplayDataActivity: the selectable data items, a fixed count of three, a live
 * preview, saving, and pushing the result to the widget. The preview is an ordinary inflated View
 * that mirrors what VerticalWidgetProvider draws with RemoteViews, built from the same layout and
 * skin. A change to the widget's layout or row handling therefore has to be made in both classes.
 * computeMaxRadius reuses the preview to bound the corner radius the user may choose.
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

public class VerticalConfigActivity extends AbstractSelectDisplayDataActivity {

    @Override
    public List<WidgetItem> getDataItems() {
        // The candidates are the same default item list that the preview and the provider fall
        // back to when a config has no items.
        return Arrays.asList(AppSettings.appWidgetTypes);
    }

    @Override
    public boolean isDataFixed() {
        return false;
    }

    @Override
    public int getMinItemCount() {
        // Minimum and maximum are both 3, so the selection must hold exactly three items, one per
        // row of the layout.
        return 3;
    }

    @Override
    public int getMaxItemCount() {
        return 3;
    }

    @Override
    public View createPreview(WidgetConfig config) {
        LayoutInflater widgetLayoutInflater = new WidgetLayoutInflater(this);
        // The skin is applied to the inflater before inflate, so the views are created under the
        // chosen style rather than restyled afterwards.
        SkinInstaller.applySkin(widgetLayoutInflater, config.style);
        View previewView = widgetLayoutInflater.inflate(R.layout.appwidget_layout_vertical, null);
        List<WidgetItem> items = config.items;
        // A config with a null or empty list still previews three rows, matching what the provider
        // falls back to for a widget with no saved config.
        if (items == null || items.isEmpty()) {
            //没有设置数据，显示默认的数据
            items = Arrays.asList(AppSettings.appWidgetTypes);
        }

        // The title is the name of this activity's account book, where the provider reads the
        // application's current book.
        ViewUtils.setViewText(previewView, R.id.title_tv, getAccountBook().name);

        //第一项
        if (items.size() >= 1) {
            ViewUtils.setViewVisibility(previewView, R.id.layout0, View.VISIBLE);
            WidgetItem item0 = items.get(0);
            ViewUtils.setViewText(previewView, R.id.name0_tv, item0.buildTitle(getApplicationContext()));
            ViewUtils.setViewText(previewView, R.id.amount0_tv, item0.getAmountText(getApplicationContext()));
            applyTextStyle(getApplicationContext(), item0, previewView, R.id.amount0_tv, item0.amount, config.style);
        } else {
            ViewUtils.setViewVisibility(previewView, R.id.layout0, View.GONE);
        }

        //第二项
        if (items.size() >= 2) {
            ViewUtils.setViewVisibility(previewView, R.id.divider0, View.VISIBLE);
            ViewUtils.setViewVisibility(previewView, R.id.layout1, View.VISIBLE);
            WidgetItem item = items.get(1);
            ViewUtils.setViewText(previewView, R.id.name1_tv, item.buildTitle(getApplicationContext()));
            ViewUtils.setViewText(previewView, R.id.amount1_tv, item.getAmountText(getApplicationContext()));
            applyTextStyle(getApplicationContext(), item, previewView, R.id.amount1_tv, item.amount, config.style);
        } else {
            ViewUtils.setViewVisibility(previewView, R.id.divider0, View.GONE);
            ViewUtils.setViewVisibility(previewView, R.id.layout1, View.GONE);
        }

        //第三项
        if (items.size() >= 3) {
            ViewUtils.setViewVisibility(previewView, R.id.divider1, View.VISIBLE);
            ViewUtils.setViewVisibility(previewView, R.id.layout2, View.VISIBLE);
            WidgetItem item2 = items.get(2);
            ViewUtils.setViewText(previewView, R.id.name2_tv, item2.buildTitle(getApplicationContext()));
            ViewUtils.setViewText(previewView, R.id.amount2_tv, item2.getAmountText(getApplicationContext()));
            applyTextStyle(getApplicationContext(), item2, previewView, R.id.amount2_tv, item2.amount, config.style);
        } else {
            ViewUtils.setViewVisibility(previewView, R.id.divider1, View.GONE);
            ViewUtils.setViewVisibility(previewView, R.id.layout2, View.GONE);
        }

        // Opacity is a percentage turned into a 0 to 255 alpha, e.g. 100 gives 255 and 50 gives
        // 127 after truncating 127.5.
        ViewUtils.setImageViewAlpha(previewView, R.id.background_iv, (int) (config.opacity / 100f * 255));
        ViewUtils.setCornerRadius(previewView, R.id.background_iv, config.radius);

        ViewUtils.setImageViewAlpha(previewView, R.id.title_background_iv, (int) (config.opacity / 100f * 255));
        // Only the two top corners of the title background are rounded, so it joins the
        // square-cornered rows below it.
        ViewUtils.setCornerRadii(previewView, R.id.title_background_iv, config.radius, config.radius, 0, 0);

        ViewUtils.setImageViewAlpha(previewView, R.id.divider0, (int) (config.opacity / 100f * 255));
        ViewUtils.setImageViewAlpha(previewView, R.id.divider1, (int) (config.opacity / 100f * 255));

        // With the default skin the text colors are set again with the config's background alpha;
        // amounts use getItemColor, names the skin foreground.
        if (config.style == Skin.DEFAULT) {
            ViewUtils.setViewTextColor(getApplicationContext(), previewView, R.id.name0_tv, R.color.skin_content_foreground, config.style, config.getBackgroundAlpha());
            ViewUtils.setViewTextColor(getApplicationContext(), previewView, R.id.amount0_tv, getItemColor(items.get(0)), config.style, config.getBackgroundAlpha());
            ViewUtils.setViewTextColor(getApplicationContext(), previewView, R.id.name1_tv, R.color.skin_content_foreground, config.style, config.getBackgroundAlpha());
            ViewUtils.setViewTextColor(getApplicationContext(), previewView, R.id.amount1_tv, getItemColor(items.get(1)), config.style, config.getBackgroundAlpha());
            ViewUtils.setViewTextColor(getApplicationContext(), previewView, R.id.name2_tv, R.color.skin_content_foreground, config.style, config.getBackgroundAlpha());
            ViewUtils.setViewTextColor(getApplicationContext(), previewView, R.id.amount2_tv, getItemColor(items.get(2)), config.style, config.getBackgroundAlpha());
        }
        return previewView;
    }

    @Override
    public void saveConfig(int widgetId, WidgetConfig config) {
        // The whole config is persisted through the app settings.
        getSettings().saveAppWidgetConfig(config);
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // Redraws the real widget through the same path the provider uses on its own updates.
        VerticalWidgetProvider.updateWidget(context, appWidgetManager, widgetId);
    }

    @Override
    public int computeMaxRadius(WidgetConfig config) {
        // The preview is detached and has no size until measureUnspecified measures it at its
        // natural size.
        View previewView = createPreview(config);
        ViewUtils.measureUnspecified(previewView);
        // Half the title bar's height is the largest radius that still fits its top corners, e.g.
        // a 120px tall title gives 60.
        return previewView.findViewById(R.id.title_ll).getMeasuredHeight() / 2;
    }

}
