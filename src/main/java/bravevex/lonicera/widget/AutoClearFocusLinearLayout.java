/*
 * Clears focus from the focused text field and hides the keyboard when a touch lands outside every
 * tracked input area. After each global layout pass, the listener set up in the constructor
 * rebuilds focusableViews by walking the whole subtree. dispatchTouchEvent then checks each new
 * finger-down against those views' screen bounds. The event is passed on to children as usual
 * afterwards, so the touch itself is never consumed.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.util2.KeyboardUtils;

/**
 * 自动清除焦点的父容器，当触摸控件区域之外时，会自动清除焦点，并隐藏软键盘
 */
public class AutoClearFocusLinearLayout extends LinearLayout {

    public AutoClearFocusLinearLayout(Context context) {
        this(context, null);
    }

    public AutoClearFocusLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoClearFocusLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The tree is rescanned after every layout so that views added, removed or moved later are
        // reflected. The list is cleared first so no view is tracked twice.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                focusableViews.clear();
                collectFocusableViews(AutoClearFocusLinearLayout.this);
            }
        });
    }

    private List<View> focusableViews = new ArrayList<>();

    private Rect hitRect = new Rect();

    private int[] location = new int[2];

    /**
     * Collects each EditText and each view whose tag is exactly ignoreTag. Other ViewGroups are
     * recursed into and other leaf views are dropped. A ViewGroup tagged with ignoreTag is added
     * whole and its children are not visited, so a touch anywhere inside it keeps focus.
     */
    private void collectFocusableViews(View view) {
        boolean isFocusableView = false;
        if (view instanceof EditText || AutoClearFocusLinearLayout.ignoreTag == view.getTag()) {
            isFocusableView = true;
        }

        if (!isFocusableView && !(view instanceof ViewGroup)) {
            return;
        }

        if (!isFocusableView) {
            ViewGroup group = (ViewGroup) view;
            if (AutoClearFocusLinearLayout.ignoreTag != view.getTag()) {
                for (int i = 0; i < group.getChildCount(); i++) {
                    collectFocusableViews(group.getChildAt(i));
                }
                return;
            }
        }

        focusableViews.add(view);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        clearFocusOnTouch(ev);

        return super.dispatchTouchEvent(ev);
    }

    private void clearFocusOnTouch(MotionEvent event) {
        // Masking strips the pointer index, so a second finger going down is checked as well as
        // the first.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_POINTER_DOWN) {
            return;
        }

        if (focusableViews == null || focusableViews.isEmpty()) {
            return;
        }
        float x = event.getRawX();
        float y = event.getRawY();
        // Raw screen coordinates match getLocationOnScreen. Each bound is widened by 16 px: for a
        // view at (100, 200) sized 300 by 50, the hit area is x 84..416 and y 184..266.
        for (int i = 0; i < focusableViews.size(); i++) {
            View view = focusableViews.get(i);
            view.getLocationOnScreen(location);
            hitRect.left = location[0] - 16;
            hitRect.right = location[0] + view.getWidth() + 16;
            hitRect.top = location[1] - 16;
            hitRect.bottom = location[1] + view.getHeight() + 16;
            if (hitRect.contains((int) x, (int) y)) {
                return;
            }
        }

        // hasFocus is also true when a descendant holds focus, so a tagged group containing the
        // focused view is cleared too. Only the first focused entry is handled.
        for (int i = 0; i < focusableViews.size(); i++) {
            View view = focusableViews.get(i);
            if (!view.hasFocus()) {
                continue;
            }
            view.clearFocus();
            KeyboardUtils.hideKeyboard(view);
            break;
        }
    }

    /**
     * Views tagged with this object through setTag are treated as touch zones that keep focus. The
     * match is by reference, so only this instance counts.
     */
    public static final Object ignoreTag = new Object();
}
