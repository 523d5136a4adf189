/*
 * Shows a dialog with two labeled number fields and, on done, validates both and passes them as
 * doubles to a ValueConfirmListener. Tapping or focusing a field opens a NumberKeyboardDialog
 * calculator seeded with that field's text, and its result is written back into that field. When
 * the calculator appears this dialog animates upward to sit above it, and back closes the
 * calculator and lowers the dialog again. The calculator is created once on first use, its result
 * listener is rebound to whichever field asked last, and dismiss closes it too.
 */
package bravevex.lonicera.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.calculator.NumberKeyboardDialog;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.ViewUtils;

/**
 * 通过编辑框来获取两个数字的dialog
 */
public class EditDoubleValueDialog extends TitleDialog {

    private TextView labelOne;
    private EditText inputOne;
    private TextView labelTwo;
    private EditText inputTwo;

    private TextView cancelButton;
    private TextView doneButton;

    private BaseActivity activity;
    private NumberKeyboardDialog calculator;

    /**
     * When null, done still validates and closes the dialog but reports nothing.
     */
    public ValueConfirmListener listener;

    public EditDoubleValueDialog(BaseActivity context) {
        super(context);
        this.activity = context;
        // Views are bound in the constructor, so labels and values can be set right after
        // construction.
        initView();
    }

    private void initView() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setTitle(R.string.app_input_value);
        setContentView(R.layout.app_edit_double_value_dialog);

        labelOne = (TextView) findViewById(R.id.one_tv);
        inputOne = (EditText) findViewById(R.id.one_et);

        labelTwo = (TextView) findViewById(R.id.two_tv);
        inputTwo = (EditText) findViewById(R.id.two_et);

        cancelButton = (TextView) findViewById(R.id.cancel_tv);
        doneButton = (TextView) findViewById(R.id.done_tv);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed text is checked for emptiness, field one before field two; the first
                // empty field gets a toast naming its label and takes focus, and the dialog stays
                // open.
                String oneStr = inputOne.getText().toString().trim();
                String twoStr = inputTwo.getText().toString().trim();
                if (TextUtils.isEmpty(oneStr)) {
                    activity.showToast(activity.getString(R.string.com_please_enter_what, labelOne.getText().toString()));
                    inputOne.requestFocus();
                    return;
                }

                if (TextUtils.isEmpty(twoStr)) {
                    activity.showToast(activity.getString(R.string.com_please_enter_what, labelTwo.getText().toString()));
                    inputTwo.requestFocus();
                    return;
                }

                // A value that fails to parse shows a toast, takes focus, and keeps the dialog
                // open, in the same order as the empty checks.
                double one;
                double two;
                try {
                    one = Double.valueOf(oneStr);
                } catch (NumberFormatException e) {
                    activity.showToast(activity.getString(R.string.com_please_enter_what, labelOne.getText().toString()));
                    inputOne.requestFocus();
                    return;
                }
                try {
                    two = Double.valueOf(twoStr);
                } catch (NumberFormatException e) {
                    activity.showToast(activity.getString(R.string.com_please_enter_what, labelTwo.getText().toString()));
                    inputTwo.requestFocus();
                    return;
                }
                // The listener runs before the keyboard is hidden and the dialog closes.
                if (listener != null) {
                    listener.onConfirm(one, two);
                }

                // The keyboard is hidden from whichever field holds focus.
                if (inputOne.hasFocus()) {
                    KeyboardUtils.hideKeyboard(inputOne);
                }
                if (inputTwo.hasFocus()) {
                    KeyboardUtils.hideKeyboard(inputTwo);
                }
                dismiss();
            }
        });

        inputOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCalculator(inputOne);
            }
        });
        // Gaining focus opens the calculator; the click listener above covers taps on a field that
        // already has focus.
        inputOne.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCalculator(inputOne);
                }
            }
        });

        inputTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCalculator(inputTwo);
            }
        });
        inputTwo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCalculator(inputTwo);
                }
            }
        });

        // The first field starts with focus, so input begins there.
        if (!inputOne.hasFocus()) {
            inputOne.requestFocus();
        }
    }

    private void showCalculator(final EditText input) {
        // Nothing is shown while the activity is finishing.
        if (activity.isFinishing()) {
            return;
        }

        if (calculator == null) {
            calculator = new NumberKeyboardDialog(activity);
        }

        // One calculator serves both fields, so the listener is rebound on each call to write into
        // the field that asked last.
        calculator.setResultListener(new NumberKeyboardDialog.ResultListener() {
            @Override
            public void onResult(String value) {
                //计算完成后，焦点会在输入框末尾
                ViewUtils.setTextAndSelectEnd(input, value);
            }
        });

        // A hidden calculator opens after 200 ms, seeded with the field's text at that moment, and
        // only if this dialog is still showing; one already open is just reseeded with the newly
        // chosen field's text.
        if (!calculator.isShowing()) {
            //延迟弹出计算器
            input.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isShowing()) {
                        return;
                    }
                    calculator.setExpression(input.getText().toString().trim());
                    calculator.show();
                    raiseDialogForCalculator();
                }
            }, 200);
        } else {
            calculator.setExpression(input.getText().toString().trim());
        }

    }

    private void hideCalculator() {
        if (calculator != null) {
            calculator.dismiss();
        }
    }

    private void restoreDialogLocation() {
        int targetHeight = calculator.getKeyboardHeight();
        // The value named statusBarHeight is half the gap between screen height and this window's
        // decor height; e.g. screen 2000, decor 800 gives 600, and keyboard height 900 animates
        // the dialog from 900 down to 600.
        int statusBarHeight = (getContext().getResources().getDisplayMetrics().heightPixels - getWindow().getDecorView().getHeight()) / 2;
        if (targetHeight > statusBarHeight) {
            animateLocation(targetHeight, statusBarHeight);
        }
    }

    /**
     * 当计算器弹出时，移动弹框位置，为输入键盘留出空间
     */
    private void raiseDialogForCalculator() {
        int statusBarHeight = (getContext().getResources().getDisplayMetrics().heightPixels - getWindow().getDecorView().getHeight()) / 2;
        int targetHeight = calculator.getKeyboardHeight();
        if (statusBarHeight < targetHeight) {
            // The rise starts at most 32 px below the keyboard height; e.g. 600 with keyboard 900
            // animates from 868 to 900.
            animateLocation(Math.max(statusBarHeight, targetHeight - 32), targetHeight);
        }

    }

    @Override
    public void dismiss() {
        // Closing this dialog also closes the calculator so it does not stay on screen alone.
        super.dismiss();

        if (calculator != null) {
            calculator.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Back with the calculator open closes it and lowers the dialog; a second back closes the
        // dialog.
        if (calculator != null && calculator.isShowing()) {
            hideCalculator();
            restoreDialogLocation();
            return;
        }

        super.onBackPressed();
    }

    /**
     * 设置第一个值
     */
    public void setFirstValue(double value) {
        // String.valueOf writes a double such as 12 as "12.0", and the cursor goes to the end.
        ViewUtils.setTextAndSelectEnd(inputOne, String.valueOf(value));
    }

    public void setFirstLabel(String label) {
        labelOne.setText(label);
    }

    /**
     * 设置第二个值
     */
    public void setSecondValue(double value) {
        ViewUtils.setTextAndSelectEnd(inputTwo, String.valueOf(value));
    }

    public void setSecondLabel(String label) {
        labelTwo.setText(label);
    }

    /**
     * 以动画移动弹框位置
     *
     * @param from 起始位置
     * @param to   目标位置
     */
    public void animateLocation(int from, int to) {
        // ObjectAnimator drives the "dialogLocation" property by calling setDialogLocation(int) by
        // reflection on each frame, so renaming that setter stops the animation.
        Animator animator = ObjectAnimator.ofInt(this, "dialogLocation", from, to);
        animator.setDuration(150);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    /**
     * 设置弹框显示的位置
     *
     * @param layoutY
     */
    public void setDialogLocation(int layoutY) {
        final Window window = getWindow();
        final WindowManager.LayoutParams attributes = window.getAttributes();
        // With bottom gravity, y is measured up from the bottom of the screen, so a larger value
        // raises the dialog.
        attributes.gravity = Gravity.BOTTOM;
        attributes.y = layoutY;
        window.setAttributes(attributes);
    }

    /**
     * 设置确认监听器
     */
    public void setListener(ValueConfirmListener listener) {
        this.listener = listener;
    }

    public interface ValueConfirmListener {
        void onConfirm(double value1, double value2);
    }
}
