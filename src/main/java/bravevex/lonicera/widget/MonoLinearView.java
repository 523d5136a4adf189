/*
 * Fills the layout with one child per BaseAdapter row and rebuilds them all whenever the adapter
 * reports a change or invalidation. Replacing the adapter detaches the observer from the old one,
 * and a null adapter empties the layout.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.BaseAdapter;

/**
 * 单宽度线性布局视图
 * <p>
 */
public class MonoLinearView extends MonospaceLayout {
    private BaseAdapter adapter;
    private DataSetObserver observer;

    public MonoLinearView(Context context) {
        this(context, null);
    }

    public MonoLinearView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void layoutChildren() {
        // Every child is removed and recreated without a convertView; the adapter must be
        // non-null.
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            addView(adapter.getView(i, null, null));
        }
    }

    /**
     * 设置适配器并添加视图组件
     */
    public void setAdapter(BaseAdapter adapter) {
        if (this.adapter != null && observer != null) {
            this.adapter.unregisterDataSetObserver(observer);
            observer = null;
        }
        this.adapter = adapter;
        if (this.adapter == null) {
            removeAllViews();
            return;
        }
        observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                layoutChildren();
            }

            @Override
            public void onInvalidated() {
                layoutChildren();
            }
        };
        this.adapter.registerDataSetObserver(observer);
        // The first set of children is built at once.
        layoutChildren();
    }
}
