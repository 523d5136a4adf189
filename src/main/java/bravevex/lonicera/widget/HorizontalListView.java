/*
 * Horizontal LinearLayout that shows every adapter item at once as plain children, with an
 * optional header, footer and dividers, and without view recycling. Registering an adapter
 * attaches an observer, so each data change removes all children and rebuilds them through
 * refreshViews. Divider settings are read only during a rebuild, so they take effect at the next
 * change or setAdapter call.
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
import android.widget.ImageView;
import android.widget.LinearLayout;

public class HorizontalListView extends LinearLayout {
    private View headerView;
    private View footerView;
    private boolean headerDividersEnabled;
    private boolean footerDividersEnabled;
    private BaseAdapter adapter;
    private DataSetObserver dataSetObserver;
    /**
     * -1 marks the color as unset; each of the three divider setters clears the other two styles,
     * so only one is set at a time.
     */
    private int dividerColor = -1;
    private int dividerWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int dividerResource = -1;
    private Drawable dividerDrawable;
    private boolean dividerEnabled;
    /**
     * One params object is shared by every divider and built on first use from dividerWidth, so
     * setDividerWidth only matters before the first divider is created, unless params are
     * supplied.
     */
    private LinearLayout.LayoutParams dividerLayoutParams;

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
    }

    private View createDivider() {
        ImageView divider = new ImageView(getContext());
        if (dividerLayoutParams == null) {
            dividerLayoutParams = new LayoutParams(dividerWidth, LayoutParams.WRAP_CONTENT);
        }
        divider.setLayoutParams(dividerLayoutParams);

        // A color wins over a resource, which wins over a drawable; with none set, the divider is
        // an empty ImageView sized by the params.
        if (dividerColor != -1) {
            divider.setBackgroundColor(dividerColor);
        } else if (dividerResource != -1) {
            divider.setImageResource(dividerResource);
        } else if (dividerDrawable != null) {
            divider.setImageDrawable(dividerDrawable);
        }
        return divider;
    }

    private void refreshViews() {
        // Needs a non-null adapter; only setAdapter and its observer call it. Example with a
        // header, header dividers, item dividers and 3 items: header, divider, item0, divider,
        // item1, divider, item2.
        removeAllViews();
        if (headerView != null) {
            addView(headerView);
            if (headerDividersEnabled) {
                addView(createDivider());
            }
        }

        for (int i = 0; i < adapter.getCount(); i++) {
            // getView gets no convertView and no parent, so every rebuild creates each item view
            // anew.
            View v = adapter.getView(i, null, null);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            if (dividerEnabled && i > 0) {
                addView(createDivider());
            }
            addView(v, lp);
        }

        if (footerView != null) {
            if (footerDividersEnabled) {
                addView(createDivider());
            }
            addView(footerView);
        }
    }

    public void setAdapter(BaseAdapter adapter) {
        // The old adapter's observer is removed first, so that adapter stops triggering rebuilds
        // of this view.
        if (this.adapter != null && dataSetObserver != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
            dataSetObserver = null;
        }
        this.adapter = adapter;
        if (this.adapter == null) {
            removeAllViews();
        } else {
            dataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    refreshViews();
                }

                @Override
                public void onInvalidated() {
                    refreshViews();
                }
            };
            this.adapter.registerDataSetObserver(dataSetObserver);
            refreshViews();
        }
    }

    public void setDivider(Drawable divider) {
        dividerDrawable = divider;
        this.dividerResource = -1;
        this.dividerColor = -1;
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
        this.dividerDrawable = null;
        this.dividerResource = -1;
    }

    public void setDividerEnabled(boolean dividerEnabled) {
        this.dividerEnabled = dividerEnabled;
    }

    public void setDividerLayoutParams(LayoutParams dividerLayoutParams) {
        this.dividerLayoutParams = dividerLayoutParams;
    }

    public void setDividerResource(int dividerResource) {
        this.dividerResource = dividerResource;
        this.dividerColor = -1;
        this.dividerDrawable = null;
    }

    public void setDividerWidth(int dividerWidth) {
        this.dividerWidth = dividerWidth;
    }

    public void setFooterDividersEnabled(boolean footerDividersEnabled) {
        this.footerDividersEnabled = footerDividersEnabled;
    }

    public void setHeaderDividersEnabled(boolean headerDividersEnabled) {
        this.headerDividersEnabled = headerDividersEnabled;
    }
}
