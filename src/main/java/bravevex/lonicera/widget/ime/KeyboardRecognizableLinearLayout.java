package bravevex.lonicera.widget.ime;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A root layout that tells when the soft keyboard opens or closes. With the window resized for the
 * keyboard, the layout loses height when the keyboard opens and gets it back when it closes; a
 * change of at least a quarter of the screen height at the same width counts as the keyboard.
 */
public class KeyboardRecognizableLinearLayout extends LinearLayout {

    public interface SoftKeyboardListener {
        void onKeyboardShown();

        void onKeyboardHidden();
    }

    private SoftKeyboardListener listener;

    public KeyboardRecognizableLinearLayout(Context context) {
        super(context);
    }

    public KeyboardRecognizableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSoftKeyboardListener(SoftKeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener == null || oldh == 0 || w != oldw) {
            return;
        }
        int threshold = getResources().getDisplayMetrics().heightPixels / 4;
        if (oldh - h >= threshold) {
            listener.onKeyboardShown();
        } else if (h - oldh >= threshold) {
            listener.onKeyboardHidden();
        }
    }
}
