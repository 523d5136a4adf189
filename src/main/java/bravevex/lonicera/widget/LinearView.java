/*
 * Vertical LinearLayout that shows every row of a BaseAdapter at once, with no scrolling or view
 * recycling, plus an optional header, footer and dividers. setAdapter registers a DataSetObserver
 * that rebuilds all children on every change or invalidation. One divider style applies at a time:
 * colour is checked first, then resource, then drawable, and each style setter clears the other
 * two. The divider switches and layout params are applied only at the next rebuild.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * 类似于ListView的线性视图，但不支持滚动
 * <p>
 */
public class LinearView extends LinearLayout {
    private BaseAdapter adapter;
    private boolean dividersEnabled;
    private Drawable dividerDrawable;
    /**
     * -1 marks the colour and the resource as unset.
     */
    private int dividerColor = -1;
    private int dividerResource = -1;
    private View headerView;
    private View footerView;
    private boolean footerDividersEnabled;
    private boolean headerDividersEnabled;
    /**
     * One LayoutParams instance is shared by every divider; if none was set, it is created on
     * first use at full width and wrap-content height.
     */
    private LayoutParams dividerParams;
    private DataSetObserver dataSetObserver;


    public LinearView(Context context) {
        this(context, null);
    }

    public LinearView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOrientation();
    }


    private void initOrientation() {
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * 创建分割线
     */
    private View createDivider() {
        View divider = new View(getContext());
        if (this.dividerParams == null) {
            this.dividerParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        divider.setLayoutParams(dividerParams);
        //如果有设置背景颜色
        if (dividerColor != -1) {
            divider.setBackgroundColor(dividerColor);
        }
        //如果有设置背景资源
        else if (dividerResource != -1) {
            divider.setBackgroundResource(dividerResource);
        } else if (dividerDrawable != null) {
            divider.setBackgroundDrawable(dividerDrawable);
        }
        return divider;
    }

    /**
     * 创建视图
     */
    private void rebuildViews() {
        // Clearing first keeps a rebuild from appending a second copy of every row.
        removeAllViews();
        //如果头部视图不为空，添加头部视图及其分割线
        if (headerView != null) {
            //添加头部视图
            this.addView(headerView);
            // 是否激活头部分割线，如果有，将其和头部视图一起添加到视图线性组件
            if (headerDividersEnabled) {
                this.addView(createDivider());
            }
        }
        // All rows share one params object: full width, wrap-content height, centred horizontally.
        LayoutParams rowLayoutParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;


        //遍历数据列表，通过适配器获取视图，将其添加到视图线性组件
        for (int i = 0; i < adapter.getCount(); i++) {
            // No convertView is passed, so the adapter builds a new view for every row on each
            // rebuild; setAdapter ensures the adapter is non-null before this runs.
            this.addView(adapter.getView(i, null, null), rowLayoutParams);
            // Dividers go only between rows, so n rows get n - 1 of them; header and footer
            // dividers are switched separately.
            if (dividersEnabled && i != adapter.getCount() - 1) {
                this.addView(createDivider());
            }
        }

        if (footerView != null) {
            if (footerDividersEnabled) {
                this.addView(createDivider());
            }
            this.addView(footerView);
        }
    }

    public void setAdapter(BaseAdapter adapter) {
        // Detaching the observer stops the previous adapter from rebuilding this view.
        if (this.adapter != null && dataSetObserver != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
            dataSetObserver = null;
        }
        this.adapter = adapter;
        if (this.adapter == null) {
            // A null adapter leaves the view empty.
            removeAllViews();
            return;
        }
        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                rebuildViews();
            }

            @Override
            public void onInvalidated() {
                rebuildViews();
            }
        };
        this.adapter.registerDataSetObserver(dataSetObserver);

        // The rows are built at once, so no data change is needed to show them.
        rebuildViews();
    }

    /**
     * 设置视图分割线
     */
    public void setDivider(Drawable divider) {
        // Colour and resource are cleared because createDivider checks them before the drawable.
        this.dividerDrawable = divider;
        dividerResource = -1;
        dividerColor = -1;
    }

    //设置分割线的背景颜色，把该颜色设到分割线
    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
        dividerDrawable = null;
        dividerResource = -1;
    }

    //切换分割情况
    public void setDividerEnabled(boolean dividerEnabled) {
        // Applied at the next rebuild.
        this.dividersEnabled = dividerEnabled;
    }

    //设置分割线布局
    public void setDividerLayoutParams(LayoutParams dividerLayoutParams) {
        this.dividerParams = dividerLayoutParams;
    }

    public void setDividerResource(int dividerResource) {
        this.dividerResource = dividerResource;
        dividerColor = -1;
        dividerDrawable = null;
    }

    public void setFooterDividersEnabled(boolean footerDividersEnabled) {
        this.footerDividersEnabled = footerDividersEnabled;
    }

    public void setHeaderDividersEnabled(boolean headerDividersEnabled) {
        this.headerDividersEnabled = headerDividersEnabled;
    }
}
