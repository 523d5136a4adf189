/*
 * Text field for calculator input that keeps the system soft keyboard hidden. After focus changes
 * and after each touch, once the base class has handled them, it asks the input method manager to
 * hide the keyboard when that manager is serving this view.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

/**
 * 计算器输入用的编辑框控件，获得焦点或触摸时隐藏系统软键盘
 */
public class CalculatorEditText extends AppCompatEditText {

    public CalculatorEditText(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalculatorEditText(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }

        // Runs on both gaining and losing focus, and hides through the application window token.
        if (imm.isActive(this)) {
            imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The touch is handled by the base class first. Its result is returned unchanged whether
        // or not the keyboard is hidden.
        boolean ret = super.onTouchEvent(ev);

        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return ret;
        }

        if (imm.isActive(this)) {
            imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
        }
        return ret;
    }
}
