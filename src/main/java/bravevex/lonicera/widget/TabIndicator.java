package bravevex.lonicera.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * A row of equally wide tabs built from an adapter, with an underline under the current tab that
 * follows the pager as it scrolls. The tabs are rebuilt whenever the adapter's data changes. An
 * underline width of 0 spans the whole tab.
 */
public class TabIndicator extends LinearLayout {
    private final Paint underlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BaseAdapter adapter;
    private int underlineHeight;
    private int underlineWidth;
    private int position;
    private float positionOffset;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            buildTabs();
        }

        @Override
        public void onInvalidated() {
            buildTabs();
        }
    };

    public TabIndicator(Context context) {
        this(context, null);
    }

    public TabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
    }

    public void setAdapter(BaseAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        buildTabs();
    }

    private void buildTabs() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            addView(adapter.getView(i, null, this), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
    }

    /**
     * Takes the pager's scroll position: the page on the left and how far, 0 to 1, the next page
     * has come in.
     */
    public void setPositionOffset(int position, float positionOffset) {
        this.position = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    public void setUnderlineColor(int color) {
        underlinePaint.setColor(color);
        invalidate();
    }

    public void setUnderlineHeight(int height) {
        this.underlineHeight = height;
        invalidate();
    }

    public void setUnderlineWidth(int width) {
        this.underlineWidth = width;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = getChildCount();
        if (count == 0 || underlineHeight <= 0) {
            return;
        }
        float tabWidth = (float) getWidth() / count;
        float lineWidth = underlineWidth > 0 ? Math.min(underlineWidth, tabWidth) : tabWidth;
        float left = (position + positionOffset) * tabWidth + (tabWidth - lineWidth) / 2;
        canvas.drawRect(left, getHeight() - underlineHeight, left + lineWidth, getHeight(), underlinePaint);
    }
}
