/*
 * Extends ListView so that, while draggable, a long press over an item snapshots that item's view
 * into a bitmap and draws it over the list, following the finger vertically. While draggable,
 * onInterceptTouchEvent claims each gesture and feeds the GestureDetector, whose long press sets
 * dragging and calls startDrag. After that, move events in onTouchEvent reposition the bitmap and
 * scroll the list by the finger's movement, and up or cancel drops the bitmap. The gesture
 * callback, the touch handling and onDraw all share dragging, dragBitmap, dragTop and lastTouchY.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * 可拖动的ListView：
 * 长按项目时进入拖动模式，生成该项目的图片，
 * 拖动时图片会跟随手指移动
 */
public class DraggableListView extends ListView {
    //是否可以拖拽
    private boolean draggable;
    private GestureDetector gestureDetector;
    private Paint paint;
    //是否正在拖拽
    private boolean dragging;
    //拖拽图片绘制的顶部位置
    private float dragTop;
    //当前拖拽的目标
    private Bitmap dragBitmap;
    //拖拽图片背景
    private int dragBackgroundColor;
    /**
     * -1 means no move has been seen since the drag began, so the first move sets it without
     * scrolling.
     */
    private float lastTouchY = -1;
    private OnDragListener onDragListener;

    public DraggableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DraggableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint = new Paint();
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // A drag starts only when dragging is enabled, none is running, and the press lies
                // over an item; over empty space or padding pointToPosition returns
                // INVALID_POSITION.
                if (!draggable) {
                    return;
                }
                if (dragging) {
                    return;
                }
                int x = (int) e.getX();
                int y = (int) e.getY();
                int index = DraggableListView.this.pointToPosition(x, y);

                if (index == AdapterView.INVALID_POSITION) {
                    return;
                }

                // dragging is set before the snapshot so the next touch events take the drag
                // branch in onTouchEvent.
                dragging = true;

                startDrag(index);

            }
        });
        gestureDetector.setIsLongpressEnabled(true);
    }

    /**
     * Declares no methods.
     */
    public interface OnDragListener {

    }

    /**
     * Frees the snapshot's pixels and redraws so onDraw stops drawing it.
     */
    private void recycleDragBitmap() {
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        invalidate();
    }

    private void startDrag(int index) {
        // The adapter position becomes a child index by subtracting the first visible position;
        // e.g. position 12 with first visible 10 gives child 2. The cast needs item views to be
        // ViewGroups.
        View bitmapView = getChildAt(index - getFirstVisiblePosition());
        ViewGroup viewGroup = (ViewGroup) bitmapView;
        viewGroup.setDrawingCacheEnabled(true);
        // Any older snapshot is recycled before the new one replaces it; the new one starts at the
        // item's current top.
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        dragBitmap = Bitmap.createBitmap(viewGroup.getDrawingCache());
        dragTop = bitmapView.getTop();
        invalidate();
    }

    private void updateDragOffset(float dragTop) {
        // Centers the snapshot on the touch y; e.g. touch 300, top padding 10, bitmap height 80
        // gives 300 - 10 - 40 = 250.
        this.dragTop = dragTop - getPaddingTop() - dragBitmap.getHeight() / 2;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing a recycled bitmap throws, so both checks are needed.
        if (dragBitmap != null && !dragBitmap.isRecycled()) {
            canvas.drawBitmap(dragBitmap, getPaddingLeft(), dragTop, paint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (draggable) {
            gestureDetector.onTouchEvent(ev);
            // Returning true takes the gesture away from child views, and the rest of it goes to
            // onTouchEvent.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!draggable) {
            return super.onTouchEvent(event);
        }

        // The down event already reached the detector in onInterceptTouchEvent.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            gestureDetector.onTouchEvent(event);
        }

        // Until a long press fires, the list's own handling keeps scrolling and item clicks
        // working.
        if (!dragging) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE: {
                float moveTop = event.getY();
                updateDragOffset(moveTop);

                if (lastTouchY != -1) {
                    // Scrolls by the finger's movement since the last move with zero duration;
                    // e.g. 300 to 320 scrolls 20 px.
                    smoothScrollBy((int) (moveTop - lastTouchY), 0);
                }
                lastTouchY = moveTop;
                invalidate();
                break;
            }
            // ACTION_UP or ACTION_CANCEL ends the drag. It drops the bitmap and resets the move tracking.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                recycleDragBitmap();
                dragging = false;
                lastTouchY = -1;
                break;
        }


        // Every event is consumed while dragging.
        return true;
    }

    public void setDragBackgroundColor(int dragBackgroundColor) {
        this.dragBackgroundColor = dragBackgroundColor;
    }

    /**
     * 设置是否可以拖拽
     */
    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setOnDragListener(OnDragListener onDragListener) {
        this.onDragListener = onDragListener;
    }
}
