/*
 * Frame layout that lets a gesture listener watch every touch that reaches it, including touches
 * that children go on to handle.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class GestureLayout extends FrameLayout {
    private boolean gestureEnabled = true;
    private GestureDetectorCompat gestureDetector;

    public GestureLayout(Context context) {
        this(context, null);
    }

    public GestureLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector only observes: its result is ignored and normal dispatch always follows, so
        // children still get each event. With no listener set, or while disabled, no gestures are
        // detected.
        if (gestureDetector != null && gestureEnabled) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setGestureEnabled(boolean gestureEnabled) {
        this.gestureEnabled = gestureEnabled;
    }

    public void setGestureListener(GestureDetector.OnGestureListener listener) {
        // Replaces any earlier detector, so gestures stay off until this is called.
        gestureDetector = new GestureDetectorCompat(getContext(), listener);
    }
}
