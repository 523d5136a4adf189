/*
 * Runs the shared screen for configuring a home screen widget; subclasses supply the data items,
 * the preview view and the maximum corner radius, and decide how the configuration is stored and
 * applied. onCreate builds a permission helper, loadData creates the WidgetConfig and the default
 * radius, and initViews wires the data, style, opacity and radius controls. Each control writes
 * into config and redraws the preview. Leaving through finish() saves the config under the widget
 * id from the launching intent, refreshes the widget and returns that id as the result.
 */
package bravevex.lonicera.appwidget;

import android.Manifest;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.Selectable;
import bravevex.lonicera.skin.Skin;
import bravevex.lonicera.skin.SkinUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.PermissionRequester;
import bravevex.lonicera.util2.TextMeasureUtils;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.widget.ListDialog2;
import bravevex.lonicera.widget.SelectDialog;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 抽象的配置界面，可供其他配置界面继承使用
 */
public abstract class AbstractSelectDisplayDataActivity extends TitleActivity {
    /**
     * 当前的所有可显示项
     */
    private final List<WidgetItem> selectedItems = new ArrayList<>();
    /**
     * 显示项的选择对话框
     */
    private SelectDialog displayDialog;
    /**
     * 皮肤样式的选择对话框
     */
    private ListDialog2 styleDialog;
    /**
     * Requests storage access so the wallpaper can be loaded. Its results arrive through
     * onRequestPermissionsResult, which forwards them here.
     */
    private PermissionRequester permissionHelper;
    /**
     * 预览窗口布局
     */
    private FrameLayout previewLayout;
    /**
     * 显示壁纸的控件
     */
    private ImageView wallpaperView;
    /**
     * 不透明度标题控件
     */
    private TextView opacityTitleView;
    /**
     * 选择不透明度的控件
     */
    private SeekBar opacitySeekBar;
    /**
     * 显示不透明度的控件
     */
    private TextView opacityView;
    /**
     * 圆角半径标题控件
     */
    private TextView radiusTitleView;
    /**
     * 选择圆角半径的控件
     */
    private SeekBar radiusSeekBar;
    /**
     * 显示圆角半径的控件
     */
    private TextView radiusView;
    /**
     * 显示数据选项布局
     */
    private LinearLayout dataLayout;
    /**
     * 显示数据选项的标题
     */
    private TextView dataView;
    /**
     * 选择风格的控件
     */
    private LinearLayout styleLayout;
    /**
     * 显示选中风格的标题
     */
    private TextView styleView;

    /**
     * Holds the one mutable configuration that every control edits and that createPreview,
     * saveConfig and refreshDataText read.
     */
    private WidgetConfig config;
    /**
     * Holds the radius that corresponds to 100% on the radius slider; it is computed once in
     * loadData.
     */
    private int maxRadius;

    private void loadData() {
        // selectedItems holds the choices offered by the data dialog and comes from the database,
        // while config starts from the subclass's getDataItems.
        selectedItems.clear();
        List<WidgetItem> savedItems = WidgetItem.getAll(getMainDatabase());
        if (savedItems != null && !savedItems.isEmpty()) {
            selectedItems.addAll(savedItems);
        }

        List<WidgetItem> items = getDataItems();
        config = new WidgetConfig(items);

        maxRadius = computeMaxRadius(config);

        config.style = getSettings().getSkinStyle();
        // The default radius is a quarter of the maximum plus one; for example, maxRadius 40 gives
        // 11. initViews later clamps it to maxRadius.
        config.radius = (maxRadius / 4) + 1;
    }

    private void initViews() {
        setMoreEnabled(false);
        setSwipeBackEnabled(false);

        setTitle(R.string.appwidget_config);
        ImageView doneButton = addActionButton(R.drawable.ic_done_white_24dp, 0, null, getString(R.string.com_done));
        doneButton.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AbstractSelectDisplayDataActivity.this instanceof SimpleConfigActivity) {
                    //简洁布局
                } else if (AbstractSelectDisplayDataActivity.this instanceof HorizontalConfigActivity) {
                    //横屏布局
                } else if (AbstractSelectDisplayDataActivity.this instanceof VerticalConfigActivity) {
                    //竖屏布局
                } else {
                    //默认布局
                }

                // finish() is overridden to call saveResult first, so this button both stores the
                // configuration and returns the widget id.
                finish();
            }
        });
        doneButton.setVisibility(View.VISIBLE);

        dataLayout = findViewById(R.id.data_ll);
        dataView = findViewById(R.id.data_tv);
        dataLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showDataDialog();
            }
        });

        styleLayout = findViewById(R.id.style_ll);
        styleView = findViewById(R.id.style_tv);
        styleLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showStyleDialog();
            }
        });
        styleView.setText(config.style.getLabel(getApplicationContext()));

        opacityTitleView = findViewById(R.id.opacity_title_tv);
        opacitySeekBar = findViewById(R.id.opacity_sb);
        opacityView = findViewById(R.id.opacity_tv);
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled here. The setProgress calls in this class arrive
                // with fromUser false, so resetting the bar below does not loop back.
                if (fromUser) {
                    // For non-paid users the bar snaps back to the saved opacity, so their drags
                    // leave config.opacity unchanged.
                    if (!getSettings().isPaidMember()) {
                        //免费版本不能调整不透明度
                        opacitySeekBar.setProgress(config.opacity);
                        return;
                    }

                    opacityView.setText(progress + "%");
                    config.opacity = progress;
                    refreshPreview();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the bar as a non-paid user opens the VIP page; the drag itself is
                // undone in onProgressChanged.
                if (!getSettings().isPaidMember()) {
                    ActivityNavigator.openVipMember(AbstractSelectDisplayDataActivity.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        opacitySeekBar.setProgress(config.opacity);
        opacityView.setText(config.opacity + "%");
        ViewUtils.setTouchForward(findViewById(R.id.opacity_sb_ll), opacitySeekBar);

        radiusTitleView = findViewById(R.id.radius_title_tv);
        radiusSeekBar = findViewById(R.id.radius_sb);
        radiusView = findViewById(R.id.radius_tv);
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (!getSettings().isPaidMember()) {
                        //免费版本不能调整圆角半径
                        radiusSeekBar.setProgress((int) (config.radius / (float) maxRadius * 100));
                        return;
                    }

                    radiusView.setText(progress + "%");
                    // Progress maps linearly onto maxRadius and is truncated; with maxRadius 40,
                    // 50% gives 20 and 33% gives 13.
                    config.radius = (int) (progress / 100f * maxRadius);
                    refreshPreview();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (!getSettings().isPaidMember()) {
                    ActivityNavigator.openVipMember(AbstractSelectDisplayDataActivity.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        ViewUtils.setTouchForward(findViewById(R.id.radius_sb_ll), radiusSeekBar);


        // Keeps the loadData default within range when computeMaxRadius is small; for example,
        // maxRadius 2 gives a default of 1, while maxRadius 0 gives 1, clamped to 0.
        if (config.radius > maxRadius) {
            config.radius = maxRadius;
        }
        // Example: radius 11 of 40 gives 27.5, cast down to 27%. With maxRadius 0 the division is
        // 0/0f, which is NaN, and the cast yields 0.
        int radiusProgress = (int) (config.radius / (float) maxRadius * 100);
        radiusSeekBar.setProgress(radiusProgress);
        radiusView.setText(radiusProgress + "%");

        wallpaperView = findViewById(R.id.wallpaper_iv);
        previewLayout = findViewById(R.id.preview_ll);
        // The wallpaper is loaded into the preview background only if storage permission is
        // granted. Otherwise the preview has no wallpaper and a toast reports the missing
        // permission.
        permissionHelper.requestWithCallback(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionRequester.Callback() {
            @Override
            public void onGranted() {
                //壁纸
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                Drawable wallpaperDrawable = wallpaperManager.getDrawable();
                wallpaperView.setImageDrawable(wallpaperDrawable);
            }

            @Override
            public void onDenied() {
                showToast(R.string.com_lack_storage_permission);
            }
        });

        // Runs after all title and percent views are bound, because it resizes them.
        alignTitleWidths();

        refreshPreview();
        refreshDataText();
    }

    /**
     * 调整所有标题文字宽度，保证它们一样长，不要参差不齐
     */
    private void alignTitleWidths() {
        // Both titles get the width of the wider label plus 16 dp, and both percent fields get the
        // width of "100%" plus 16 dp, so the two slider rows line up in any language.
        float titleWidth = Math.max(TextMeasureUtils.measureTextWidth(opacityTitleView.getPaint(), getString(R.string.com_opacity)), TextMeasureUtils.measureTextWidth(radiusTitleView.getPaint(), getString(R.string.com_corner_radius)));
        titleWidth += DensityUtils.dpToPx(getApplicationContext(), 16);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams((int) titleWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        opacityTitleView.setLayoutParams(titleParams);
        radiusTitleView.setLayoutParams(titleParams);

        float percentWidth = Math.max(TextMeasureUtils.measureTextWidth(opacityView.getPaint(), "100%"), TextMeasureUtils.measureTextWidth(radiusView.getPaint(), "100%"));
        percentWidth += DensityUtils.dpToPx(getApplicationContext(), 16);
        LinearLayout.LayoutParams percentViewTitleParams = new LinearLayout.LayoutParams((int) percentWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        opacityView.setLayoutParams(percentViewTitleParams);
        radiusView.setLayoutParams(percentViewTitleParams);
    }

    /**
     * 更新预览布局
     */
    private void refreshPreview() {
        // The old preview is removed first so that repeated refreshes do not stack previews in the
        // container.
        previewLayout.removeAllViews();

        //预览窗口
        View preview = createPreview(config);
        ViewUtils.measureUnspecified(preview);

        int previewMinHeight = preview.getMeasuredHeight();
        previewMinHeight += DensityUtils.dpToPx(getApplicationContext(), 64);
        // The height is the preview's natural height plus 64 dp, but at least 38.2% of the screen
        // height. For example, on a 2000 px tall screen the floor is 764 px, so a 300 px preview
        // with a 192 px margin still gets 764.
        previewMinHeight = Math.max(previewMinHeight, (int) (getResources().getDisplayMetrics().heightPixels * 0.382d));
        FrameLayout.LayoutParams previewlP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, previewMinHeight);
        // Only the wallpaper image gets this size; the preview is added with its own layout.
        wallpaperView.setLayoutParams(previewlP);

        previewLayout.addView(preview);
    }

    /**
     * 更新显示内容文字
     */
    private void refreshDataText() {
        if (config.items == null || config.items.isEmpty()) {
            dataView.setText(null);
            return;
        }

        StringBuilder sb = new StringBuilder();
        // Titles are joined with commas and no spaces; for example, three items give "A,B,C".
        for (int i = 0; i < config.items.size(); i++) {
            WidgetItem widgetItem = config.items.get(i);
            sb.append(widgetItem.buildTitle(getApplicationContext()));
            if (i < config.items.size() - 1) {
                sb.append(",");
            }
        }
        dataView.setText(sb.toString());
    }

    /**
     * 保存配置
     */
    private void saveResult() {
        Bundle extras = getIntent().getExtras();
        // Without extras nothing is saved and no RESULT_OK is set.
        if (extras != null) {
            // If the extras lack the id, INVALID_APPWIDGET_ID is still stored and returned.
            int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

            config.appWidgetId = appWidgetId;
            saveConfig(appWidgetId, config);

            updateWidget(getApplicationContext(), appWidgetManager, appWidgetId);

            //注意一定要设置窗口小部件id为返回结果，否则，窗口小部件无法添加到桌面
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
        }
    }

    private void showStyleDialog() {
        // The style dialog is built once and reused; its entries cover every Skin value in enum
        // order.
        if (styleDialog == null) {
            styleDialog = new ListDialog2(this);
            styleDialog.setTitle(R.string.setting_skin_style);
            Skin[] skins = Skin.values();
            for (int i = 0; i < skins.length; i++) {
                final int index = i;
                styleDialog.addItem(skins[index].getLabel(getApplicationContext()), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Skin skin = skins[index];
                        // The NIGHT skin needs a paid membership; otherwise the VIP page opens and
                        // the style stays unchanged.
                        if (skin == Skin.NIGHT && !getSettings().isPaidMember()) {
                            ActivityNavigator.openVipMember(AbstractSelectDisplayDataActivity.this);
                            return;
                        }
                        config.style = skin;
                        styleView.setText(config.style.getLabel(getApplicationContext()));

                        refreshPreview();
                    }
                });
            }
            styleDialog.setCancelable(true);
            styleDialog.setCanceledOnTouchOutside(true);
        }
        styleDialog.show();
    }

    private void showDataDialog() {
        // Unlike the style dialog, this one is rebuilt on every open so that its checked states
        // reflect the current config.
        if (displayDialog != null) {
            displayDialog.dismiss();
        }

        displayDialog = new SelectDialog(this);
        displayDialog.setItems(selectedItems);
        for (int i = 0; i < selectedItems.size(); i++) {
            WidgetItem widgetItem = selectedItems.get(i);
            // Each offered item is checked only if config already contains it, which depends on
            // WidgetItem's equality; with no current items, all are unchecked.
            if (config.items == null || config.items.isEmpty()) {
                widgetItem.checked = false;
            } else {
                widgetItem.checked = config.items.contains(widgetItem);
            }
        }
        // A fixed data set gets no count limits; otherwise the subclass's minimum and maximum
        // bound the selection.
        if (isDataFixed()) {
            displayDialog.initView();
        } else {
            displayDialog.setMinCount(getMinItemCount());
            displayDialog.setMaxCount(getMaxItemCount());
        }
        displayDialog.setTitle(R.string.appwidget_display_data);
        displayDialog.setOnSelectListener(new SelectDialog.OnSelectListener() {
            @Override
            public void onSelected(List<Selectable> results) {
                // The selection replaces config's items in the order returned; a null or empty
                // result leaves config with no items.
                if (results != null && !results.isEmpty()) {
                    config.clearItems();
                    for (int i = 0; i < results.size(); i++) {
                        Selectable selectable = results.get(i);
                        config.addItem((WidgetItem) selectable);
                    }
                } else {
                    config.clearItems();
                }

                refreshDataText();
                refreshPreview();
            }
        });
        displayDialog.show();
    }

    /**
     * 获取子类提供的所有数据
     */
    public abstract List<WidgetItem> getDataItems();

    /**
     * 数据项是否固定
     */
    public abstract boolean isDataFixed();

    /**
     * 当数据项不固定时，提供最少的选择项数量
     */
    public abstract int getMinItemCount();

    /**
     * 当数据项不固定时，提供最大的选择项数量
     */
    public abstract int getMaxItemCount();

    /**
     * 获取按显示项分的颜色
     */
    protected int getItemColor(WidgetItem item) {
        // Returns a color resource id, not a color. Transfer types map to the transfer color.
        // Expense types, and any item whose amount is not above zero (zero, negatives and NaN),
        // map to the skin foreground. All other items map to green.
        if (item.type == WidgetType.TODAY_TRANSFER || item.type == WidgetType.WEEK_TRANSFER || item.type == WidgetType.MONTH_TRANSFER) {
            return R.color.transaction_transfer_color;
        } else if (item.type == WidgetType.TODAY_EXPENSE || item.type == WidgetType.WEEK_EXPENSE || item.type == WidgetType.MONTH_EXPENSE || !(item.amount > 0)) {
            return R.color.skin_content_foreground;
        } else {
            return R.color.green;
        }
    }

    /**
     * 创建预览窗口
     */
    public abstract View createPreview(WidgetConfig config);

    /**
     * 保存配置
     */
    public abstract void saveConfig(int appWidgetId, WidgetConfig config);

    /**
     * 更新窗口小部件
     */
    public abstract void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    /**
     * Looks up the TextView by id under parent, then applies the same coloring rule using the
     * given amount instead of item.amount.
     */
    protected void applyTextStyle(Context context, WidgetItem item, View parent, int id, double amount, Skin style) {
        TextView widgetNameView = parent.findViewById(id);
        applyTextStyle(context, item, widgetNameView, amount, style);
    }

    /**
     * 设置文字的颜色和样式
     *
     * @param amount 显示的金额
     */
    protected void applyTextStyle(Context context, WidgetItem item, TextView textView, double amount, Skin style) {
        // Applies the same three-way rule as getItemColor, but driven by the amount argument. Only
        // the foreground case goes through SkinUtils, so it follows the chosen style. For example,
        // an income of 12.5 turns green, and an income of 0 uses the skin foreground.
        if (item.type == WidgetType.TODAY_TRANSFER || item.type == WidgetType.WEEK_TRANSFER || item.type == WidgetType.MONTH_TRANSFER) {
            textView.setTextColor(context.getResources().getColor(R.color.transaction_transfer_color));
        } else if (item.type == WidgetType.TODAY_EXPENSE || item.type == WidgetType.WEEK_EXPENSE || item.type == WidgetType.MONTH_EXPENSE || !(amount > 0)) {
            SkinUtils.applyTextColor(textView, context, R.color.skin_content_foreground, style);
        } else {
            textView.setTextColor(context.getResources().getColor(R.color.green));
        }
    }

    /**
     * Called once from loadData with the config built from getDataItems. The value becomes the
     * radius at 100% on the slider, and the default radius is derived from it.
     */
    public abstract int computeMaxRadius(WidgetConfig config);

    @Override
    public boolean shouldCheckLogin() {
        //不需要检查登录状态
        return false;
    }

    @Override
    public void finish() {
        // Every finish() call, from the done button or elsewhere, saves the config and sets the
        // result before the activity closes.
        saveResult();
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appwidget_select_display_data);

        // The helper is created before initViews, which uses it to request storage permission.
        // loadData must also come before initViews, because the views read config's style and
        // radius.
        permissionHelper = new PermissionRequester(this);

        loadData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dialogs still showing when the activity is destroyed would leak their windows, so both
        // are dismissed and cleared here.
        if (displayDialog != null) {
            displayDialog.dismiss();
            displayDialog = null;
        }

        if (styleDialog != null) {
            styleDialog.dismiss();
            styleDialog = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding here is what delivers the onGranted or onDenied callback requested in
        // initViews.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
