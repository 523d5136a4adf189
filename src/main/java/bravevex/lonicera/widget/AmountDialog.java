/*
 * A dialog for entering an amount as a calculator expression. The value field drives a
 * NumberKeyboardDialog whose results are written back into it. Unlike AmountCheckedDialog, the
 * title is fixed, the field is focused at construction, and the calculator opens 200 ms after a
 * click or focus through a Handler. The empty-input message also falls back to a default. Done
 * evaluates the text and reports the value. dismiss drops any pending calculator opening, and the
 * dialog is moved above the keyboard through the "dialogLocation" animation.
 */
package bravevex.lonicera.widget;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.calculator.Calculator;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.calculator.NumberKeyboardDialog;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.parser.tree.ParseException2;

/**
 * 输入金额对话框
 *
 */
public class AmountDialog extends TitleDialog {
    private Activity activity;
    private EditText valueEdit;
    private TextView cancelView;
    private TextView doneView;
    private NumberKeyboardDialog calculator;
    /**
     * Message for empty input; when null or empty a default balance hint is shown.
     */
    private String emptyHint;

    /**
     * Carries the delayed calculator openings; dismiss clears everything posted to it.
     */
    private Handler handler = new Handler();

    public OnAmountListener listener;

    public AmountDialog(final BaseActivity activity) {
        super(activity);
        this.activity = activity;
        initView();
    }

    private void initView() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setTitle(R.string.app_amount);
        setContentView(R.layout.app_amount_dialog);

        calculator = new NumberKeyboardDialog(activity);
        calculator.setResultListener(new NumberKeyboardDialog.ResultListener() {
            @Override
            public void onResult(String result) {
                ViewUtils.setTextAndSelectEnd(valueEdit, result);
            }
        });
        valueEdit = (EditText) findViewById(R.id.value_et);
        cancelView = (TextView) findViewById(R.id.cancel_tv);
        doneView = (TextView) findViewById(R.id.done_tv);


        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String valueString = valueEdit.getText().toString().trim();
                if (TextUtils.isEmpty(valueString)) {
                    Toast toast;
                    // Falls back to the default hint when neither setEmptyHint nor setEmptyHintRes
                    // gave one.
                    if (TextUtils.isEmpty(emptyHint)) {
                        toast = Toast.makeText(getContext(), R.string.account_input_balance_hint, Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(getContext(), emptyHint, Toast.LENGTH_SHORT);
                    }
                    toast.show();

                    valueEdit.requestFocus();
                    return;
                }

                double value;
                try {
                    // Division by zero and malformed input each show their own toast and keep the
                    // dialog open for correction.
                    value = Calculator.evaluate(valueString);
                } catch (ArithmeticException e) {
                    Toast.makeText(getContext(), R.string.calculator_error_div_zero, Toast.LENGTH_SHORT).show();
                    valueEdit.requestFocus();
                    return;
                } catch (ParseException2 parseException) {
                    Toast.makeText(getContext(), R.string.calculator_error_format, Toast.LENGTH_SHORT).show();
                    valueEdit.requestFocus();
                    return;
                }

                // The dialog closes after a valid value even when no listener is set.
                if (listener != null) {
                    listener.onAmount(value);
                }
                dismiss();
            }
        });

        // A click schedules the calculator even when the field already has focus, since the focus
        // listener fires only on a change.
        valueEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCalculatorDelayed();
            }
        });

        valueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused) {
                    showCalculatorDelayed();
                } else {
                    hideCalculator();
                }
            }
        });

        // Gives the field focus from the start; a focus gain goes through the listener above,
        // which schedules the calculator.
        if (!valueEdit.hasFocus()) {
            valueEdit.requestFocus();
        }
    }

    /**
     * Used after back hides the calculator. If the keyboard was taller than the centred gap,
     * (screen height - dialog height) / 2, the dialog is animated down from keyboard height to
     * that gap. Example: screen 1920 and dialog 600 give 660; a keyboard of 800 animates from 800
     * to 660.
     */
    private void adjustWindowLocation() {
        int keyboardHeight = calculator.getKeyboardHeight();
        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        int dialogBottomDistance = (screenHeight - getWindow().getDecorView().getHeight()) / 2;
        if (keyboardHeight > dialogBottomDistance) {
            animateDialogLocation(keyboardHeight, dialogBottomDistance);
        }
    }

    /**
     * Example: a gap of 660 and a keyboard of 800 give distance 140. The start is max(660, 768) =
     * 768, so the dialog animates from 768 to 800 and its bottom sits on the keyboard top. A
     * keyboard no taller than the gap leaves the dialog in place.
     */
    private void scrollBelowKeyboard() {
        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        int dialogBottomDistance = (screenHeight - getWindow().getDecorView().getHeight()) / 2;
        int keyboardHeight = calculator.getKeyboardHeight();
        int distance = keyboardHeight - dialogBottomDistance;
        if (distance > 0) {
            distance = Math.max(dialogBottomDistance, keyboardHeight - 32);
            animateDialogLocation(distance, keyboardHeight);
        }
    }

    private void showCalculatorDelayed() {
        // The field text is read when the runnable runs 200 ms later, not when it is posted.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                calculator.setExpression(valueEdit.getText().toString().trim());
                calculator.show();
                scrollBelowKeyboard();
            }
        }, 200);
    }

    private void hideCalculator() {
        if (calculator == null) {
            return;
        }
        if (calculator.isShowing()) {
            calculator.dismiss();
        }
    }

    public void setAmount(double value) {
        ViewUtils.setTextAndSelectEnd(valueEdit, FormatUtils.formatDecimalGrouped(value, 6, false));
    }

    public void setEmptyHintRes(int emptyHintRes) {
        // Resolved to a string at once; it shares the field with setEmptyHint, so the later of the
        // two calls wins.
        this.emptyHint = activity.getString(emptyHintRes);
    }

    public void animateDialogLocation(int from, int to) {
        // ObjectAnimator finds setDialogLocation from the "dialogLocation" name. The values are
        // pixel offsets from the screen bottom, animated over 150 ms.
        ObjectAnimator anim = ObjectAnimator.ofInt(this, "dialogLocation", from, to);
        anim.setDuration(150);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.start();
    }

    public void setEmptyHint(String emptyHint) {
        this.emptyHint = emptyHint;
    }

    public void setOnAmountListener(OnAmountListener listener) {
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        // Removes pending calculator openings first, so a delayed runnable cannot show the
        // calculator after this dialog has closed.
        handler.removeCallbacksAndMessages(null);
        super.dismiss();
        if (calculator != null) {
            calculator.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only hides the calculator and moves the dialog back; the dialog
        // closes on the next press.
        if (calculator != null && calculator.isShowing()) {
            hideCalculator();
            adjustWindowLocation();
            return;
        }

        super.onBackPressed();
    }

    // Target of the "dialogLocation" property animation
    public void setDialogLocation(int bottom) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Bottom gravity makes y an offset from the screen bottom, which matches the keyboard
        // heights passed in.
        params.gravity = Gravity.BOTTOM;
        params.y = bottom;
        window.setAttributes(params);
    }

    public interface OnAmountListener {
        void onAmount(double value);
    }


}
