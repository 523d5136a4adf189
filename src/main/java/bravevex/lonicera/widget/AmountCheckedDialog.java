/*
 * A dialog for entering an amount as a calculator expression together with one of two labelled
 * choices. Focusing or clicking the value field opens a NumberKeyboardDialog seeded with the
 * current text, and calculator results are written back into the field. Done evaluates the text,
 * reports the value and the choice to the listener, and closes both dialogs. While the calculator
 * is open, the dialog window is moved above it by an ObjectAnimator driving the "dialogLocation"
 * property through setDialogLocation. Back closes the calculator first and the dialog only on a
 * second press.
 */
package bravevex.lonicera.widget;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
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
 */
public class AmountCheckedDialog extends TitleDialog {
    private Activity ownerActivity;
    private EditText valueEdit;
    private TextView cancelView;
    private TextView doneView;
    private NumberKeyboardDialog calculator;
    private ImageView trueCheckView;
    private TextView trueTextView;
    private ImageView falseCheckView;
    private TextView falseTextView;
    /**
     * Which of the two options is selected; the first option is selected by default.
     */
    private boolean trueChecked = true;
    /**
     * String resource for the empty-input toast. The default of 0 means no toast, because only
     * values above 0 are shown.
     */
    private int emptyHintRes;

    public OnCheckedAmountListener listener;

    public AmountCheckedDialog(final BaseActivity activity) {
        super(activity);
        this.ownerActivity = activity;
        //初始化
        initView();
    }

    private void initView() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.app_amount_checked_dialog);

        // Each calculator result replaces the field text and puts the cursor at the end.
        calculator = new NumberKeyboardDialog(ownerActivity);
        calculator.setResultListener(new NumberKeyboardDialog.ResultListener() {
            @Override
            public void onResult(String result) {
                ViewUtils.setTextAndSelectEnd(valueEdit, result);
            }
        });
        valueEdit = (EditText) findViewById(R.id.value_et);
        cancelView = (TextView) findViewById(R.id.cancel_tv);
        doneView = (TextView) findViewById(R.id.done_tv);
        trueCheckView = (ImageView) findViewById(R.id.true_check_iv);
        falseCheckView = (ImageView) findViewById(R.id.false_check_iv);
        trueTextView = (TextView) findViewById(R.id.true_tv);
        falseTextView = (TextView) findViewById(R.id.false_tv);
        // Both check icons are tinted with the skin foreground colour, so only the drawable swap
        // in updateCheckImages shows which is selected.
        trueCheckView.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground));
        falseCheckView.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground));

        trueCheckView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trueChecked = true;
                updateCheckImages();
            }
        });

        falseCheckView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trueChecked = false;
                updateCheckImages();
            }
        });

        // Draws the initial selection before the dialog is shown.
        updateCheckImages();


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
                // On empty input the dialog stays open and focus returns to the field. If the
                // field was not focused, the focus listener opens the calculator.
                if (TextUtils.isEmpty(valueString)) {
                    if (emptyHintRes > 0) {
                        Toast.makeText(getContext(), emptyHintRes, Toast.LENGTH_SHORT).show();
                    }
                    valueEdit.requestFocus();
                    return;
                }

                double value;
                // Division by zero raises ArithmeticException and a malformed expression raises
                // ParseException2. Each shows its own toast and keeps the dialog open.
                try {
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
                    listener.onAmountChecked(value, trueChecked);
                }
                dismiss();
            }
        });

        // A click reopens the calculator when the field already has focus, because the focus
        // listener fires only on a focus change.
        valueEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCalculator();
            }
        });

        valueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused) {
                    showCalculator();
                } else {
                    hideCalculator();
                }
            }
        });

    }

    /**
     * Exactly one of the two icons shows the checked image at a time.
     */
    private void updateCheckImages() {
        if (trueChecked) {
            trueCheckView.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
            falseCheckView.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
        } else {
            trueCheckView.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
            falseCheckView.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
        }
    }

    /**
     * Called after back hides the calculator. The gap below a centred dialog is (screen height -
     * dialog height) / 2. If the keyboard was taller than that gap, the dialog is animated down
     * from keyboard height to the centred gap. Example: screen 1920 and dialog 600 give 660; a
     * keyboard of 800 animates from 800 to 660.
     */
    private void scrollForKeyboard() {
        final int keyboardHeight = calculator.getKeyboardHeight();
        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        int dialogBottomDistance = (screenHeight - getWindow().getDecorView().getHeight()) / 2;
        if (keyboardHeight > dialogBottomDistance) {
            animateDialogLocation(keyboardHeight, dialogBottomDistance);
        }
    }

    /**
     * Lifts the dialog so its bottom meets the keyboard top. Example: screen 1920 and dialog 600
     * give a gap of 660; a keyboard of 800 gives distance 140. The start is max(660, 800 - 32) =
     * 768, so the animation runs from 768 to 800. A keyboard no taller than the gap leaves the
     * dialog in place.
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

    private void showCalculator() {
        // The calculator starts from the text already typed, so the user edits it rather than
        // starting over.
        calculator.setExpression(valueEdit.getText().toString().trim());
        calculator.show();
        scrollBelowKeyboard();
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
        ViewUtils.setTextAndSelectEnd(valueEdit, FormatUtils.formatDecimalGrouped(value, 4, false));
    }

    public void setTrueLabel(int labelRes) {
        trueTextView.setText(labelRes);
    }

    /**
     * ObjectAnimator looks up setDialogLocation from the "dialogLocation" name. from and to are
     * pixel offsets from the bottom of the screen, animated over 150 ms with ease-in-out.
     */
    public void animateDialogLocation(int from, int to) {
        ObjectAnimator anim = ObjectAnimator.ofInt(this, "dialogLocation", from, to);
        anim.setDuration(150);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.start();
    }

    public void setOnAmountListener(OnCheckedAmountListener listener) {
        this.listener = listener;
    }

    public void setChecked(boolean checked) {
        // true selects the first option and false the second; the icons are redrawn at once.
        this.trueChecked = checked;
        updateCheckImages();
    }

    public void setFalseLabel(int labelRes) {
        falseTextView.setText(labelRes);
    }

    public void setEmptyHintRes(int emptyHintRes) {
        this.emptyHintRes = emptyHintRes;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (calculator != null) {
            // The calculator is a separate dialog, so it has to be closed along with this one or
            // it would stay on screen.
            calculator.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only hides the calculator and moves the dialog back down; the
        // dialog stays open.
        if (calculator != null && calculator.isShowing()) {
            hideCalculator();
            scrollForKeyboard();
            return;
        }

        super.onBackPressed();
    }

    // Target of the "dialogLocation" property animation
    public void setDialogLocation(int bottom) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // With bottom gravity, y is the offset from the screen bottom; every animation frame
        // rewrites the window attributes.
        params.gravity = Gravity.BOTTOM;
        params.y = bottom;
        window.setAttributes(params);
    }

    public interface OnCheckedAmountListener {
        /**
         * checked is true when the first option was selected.
         */
        void onAmountChecked(double value, boolean checked);
    }


}
