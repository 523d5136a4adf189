/*
 * ScrollView that also reports long presses. Each touch event goes to a GestureDetector before
 * normal scroll handling, and a detected long press calls performLongClick when the view is
 * long-clickable. The detector's other callbacks do nothing.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 支持长按的ScrollView
 */
public class LongClickScrollView extends ScrollView {

    // 长按手势检测器
    private GestureDetector gestureDetector;

    public LongClickScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupGestureDetector();
    }

    public LongClickScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupGestureDetector();
    }

    /**
     * 设置简单手势检测监听事件
     */
    private void setupGestureDetector() {
        this.gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // onTouchEvent ignores the detector's result, so these false returns do not affect
                // dispatch.
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {//长按
                if (isLongClickable()) {
                    // GestureDetector cancels a pending long press once the finger moves past
                    // touch slop, so scrolling does not fire it.
                    performLongClick();
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });

        this.gestureDetector.setIsLongpressEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector only observes; the ScrollView still handles every event.
        this.gestureDetector.onTouchEvent(event);

        return super.onTouchEvent(event);
    }
}
