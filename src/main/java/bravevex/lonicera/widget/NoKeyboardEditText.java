/*
 * Keeps an AppCompatEditText focusable and editable from code while stopping the soft keyboard
 * from appearing. Each constructor calls disableSoftInput, and onFocusChanged also hides any
 * keyboard already showing whenever the view gains focus.
 */
package bravevex.lonicera.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;

import java.lang.reflect.Method;

import bravevex.lonicera.util2.KeyboardUtils;

/**
 * An EditText that does not show the soft keyboard.
 */
public class NoKeyboardEditText extends AppCompatEditText {

    public NoKeyboardEditText(Context context) {
        super(context);
        disableSoftInput();
    }

    public NoKeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableSoftInput();
    }

    public NoKeyboardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        disableSoftInput();
    }

    /**
     * Stops the soft keyboard from showing when this view gets focus.
     */
    @SuppressLint("NewApi")
    public void disableSoftInput() {
        // From API 21 the public setter is called directly; older versions go through reflection
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            setShowSoftInputOnFocus(false);

        } else {
            //低于5.0版本的做法
            final Class<?> cls = getClass();
            final String[] methodName = {"setShowSoftInputOnFocus", "setSoftInputShownOnFocus"};
            Method setShowSoftInputOnFocus = null;
            // Tries the two method names in order and stops at the first one found; getMethod
            // finds only public methods, inherited ones included.
            for (int i = 0; i <= methodName.length - 1; i++) {
                final String _methodName = methodName[i];
                try {
                    setShowSoftInputOnFocus = cls.getMethod(_methodName, boolean.class);
                } catch (NoSuchMethodException e) {
                    setShowSoftInputOnFocus = null;
                }
                if (setShowSoftInputOnFocus != null)
                    break; // 当找到以上两个方法的其中一个就退出循环
            }
            if (setShowSoftInputOnFocus != null) {
                try {
                    setShowSoftInputOnFocus.setAccessible(true);
                    setShowSoftInputOnFocus.invoke(this, false); // 调用setShowSoftInputOnFocus方法从而避免弹出软键盘
                } catch (Exception ignored) {
                    // When the reflective call fails, or neither method exists, TYPE_NULL is set,
                    // which tells the input method the field takes no typed text.
                    setInputType(InputType.TYPE_NULL);
                }
            } else {
                setInputType(InputType.TYPE_NULL);
            }
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // The base handler runs first so focus state is updated before the keyboard is hidden.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            KeyboardUtils.hideKeyboard(this);
        }
    }
}
