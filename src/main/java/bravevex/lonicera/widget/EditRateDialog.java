/*
 * Dialog for entering a currency rate, either directly or as an amount that is divided by a fixed
 * base value. Tapping either field highlights it, marks it active and opens a shared calculator
 * keyboard dialog. The keyboard writes its results back into that field and converts them into the
 * other field. On Done the active field is parsed into a rate and passed to the listener; a parse
 * error shows a toast and refocuses the field instead. The window slides up while the keyboard is
 * shown and slides back when Back closes the keyboard.
 */
package bravevex.lonicera.widget;

import android.animation.ObjectAnimator;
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
import bravevex.lonicera.util2.DecimalUtils;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.parser.tree.ParseException2;

public class EditRateDialog extends TitleDialog {
    /**
     * Receives the confirmed rate; when null, Done only dismisses the dialog.
     */
    public OnValueConfirmListener listener;
    private final String baseCurrency;
    private final String amountCurrency;
    /**
     * Stored as an absolute value; when it is zero, no amount-to-rate conversion happens and Done
     * reads the rate field instead.
     */
    private double baseValue;
    private BaseActivity activity;
    private ImageView amountIcon;
    private TextView amountLabel;
    private EditText amountEdit;
    private ImageView rateIcon;
    private TextView rateLabel;
    private EditText rateEdit;
    private TextView cancelView;
    private TextView doneView;
    /**
     * Which field is active: it decides the highlight in updateColors and which field
     * parseActiveValue reads. Starts on the amount field.
     */
    private boolean amountActive = true;
    /**
     * Created lazily by the first showCalculator call and reused; each call replaces its result
     * listener with one bound to the tapped field.
     */
    private NumberKeyboardDialog calculatorDialog;

    /**
     * updateColors must follow initView, which finds the views it styles.
     */
    public EditRateDialog(BaseActivity activity, double baseValue, String baseCurrency, String amountCurrency) {
        super(activity);
        this.activity = activity;
        this.baseValue = Math.abs(baseValue);
        this.baseCurrency = baseCurrency;
        this.amountCurrency = amountCurrency;
        initView();
        updateColors();
    }

    private void initView() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setTitle(R.string.app_input_value);
        setContentView(R.layout.app_edit_rate_dialog);

        // The content view must be set first, or these lookups find nothing.
        amountIcon = (ImageView) findViewById(R.id.amount_iv);
        amountLabel = (TextView) findViewById(R.id.amount_tv);
        amountEdit = (EditText) findViewById(R.id.amount_et);
        rateIcon = (ImageView) findViewById(R.id.rate_iv);
        rateLabel = (TextView) findViewById(R.id.rate_tv);
        rateEdit = (EditText) findViewById(R.id.rate_et);

        // Tapping an icon only focuses its field; that field's focus listener below then switches
        // the active field and opens the calculator.
        amountIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amountEdit.requestFocus();
            }
        });

        rateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateEdit.requestFocus();
            }
        });

        amountLabel.setText(activity.getResources().getString(R.string.app_amount_of, amountCurrency));
        // The argument is the pair joined by a slash, for example "USD/CNY" for base USD and
        // amount CNY.
        rateLabel.setText(activity.getResources().getString(R.string.app_rate_of, baseCurrency + "/" + amountCurrency));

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
                // Null means an empty field or an error that parseActiveValue already reported, so
                // the dialog stays open.
                Double value = parseActiveValue();
                if (value == null) {
                    return;
                }
                if (listener != null) {
                    listener.onValueConfirm(value);
                }
                dismiss();
            }
        });

        // Both click and focus listeners are needed, because a tap on an already focused field
        // fires no focus change and only the click reopens the calculator.
        amountEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amountActive = true;
                updateColors();
                showCalculator(amountEdit);
            }
        });

        amountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    amountActive = true;
                    updateColors();
                    showCalculator(amountEdit);
                }
            }
        });

        rateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amountActive = false;
                updateColors();
                showCalculator(rateEdit);
            }
        });

        rateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    amountActive = false;
                    updateColors();
                    showCalculator(rateEdit);
                }
            }
        });

        // Focusing the amount field runs its focus listener, which opens the calculator on it; if
        // the field already has focus, that listener does not fire.
        if (!amountEdit.hasFocus()) {
            amountEdit.requestFocus();
        }
    }

    private void showCalculator(final EditText editText) {
        // No keyboard is opened once the activity is finishing.
        if (activity.isFinishing()) {
            return;
        }

        if (calculatorDialog == null) {
            calculatorDialog = new NumberKeyboardDialog(activity);
        }

        // Keeps the other field in sync through the base value.
        calculatorDialog.setResultListener(new NumberKeyboardDialog.ResultListener() {
            @Override
            public void onResult(String result) {
                // Example with baseValue 100: an amount of 720 puts 720 / 100 = 7.2 into the rate
                // field, and a rate of 7.2 puts 7.2 × 100 = 720 into the amount field, both
                // rounded to 6 decimals. An empty field leaves the other one unchanged, and any
                // evaluation error is only logged.
                ViewUtils.setTextAndSelectEnd(editText, result);
                try {
                    if (editText == amountEdit) {
                        Double amount = parseAmount();
                        if (amount == null) {
                            return;
                        }

                        // With a zero base the division is skipped and the rate field keeps its
                        // text.
                        if (!DecimalUtils.isEqual(baseValue, 0)) {
                            rateEdit.setText(String.valueOf(DecimalUtils.round(DecimalUtils.divide2(amount, baseValue), 6)));
                        }
                    } else if (editText == rateEdit) {
                        Double rate = parseRate();
                        if (rate == null) {
                            return;
                        }

                        amountEdit.setText(String.valueOf(DecimalUtils.round(DecimalUtils.multiply2(rate, baseValue), 6)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The field's current trimmed text is handed to the keyboard as its starting expression.
        calculatorDialog.setExpression(editText.getText().toString().trim());

        if (!calculatorDialog.isShowing()) {
            // The 200 ms delay postpones showing, and the check inside skips it if this dialog has
            // closed meanwhile. When the keyboard is already showing, only its listener and
            // expression change.
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isShowing()) {
                        return;
                    }
                    calculatorDialog.show();
                    raiseDialogForCalculator();
                }
            }, 200);
        }
    }

    /**
     * The active field gets the checked icon and full foreground color, the other the unchecked
     * icon and hint color; this runs after every switch of amountActive.
     */
    private void updateColors() {
        if (amountActive) {
            amountIcon.setImageResource(com.r0adkll.slidr.R.drawable.abc_btn_check_to_on_mtrl_015);
            rateIcon.setImageResource(com.r0adkll.slidr.R.drawable.abc_btn_check_to_on_mtrl_000);

            amountIcon.setColorFilter(activity.getResources().getColor(R.color.skin_content_foreground));
            amountLabel.setTextColor(activity.getResources().getColor(R.color.skin_content_foreground));
            amountEdit.setTextColor(activity.getResources().getColor(R.color.skin_content_foreground));
            rateIcon.setColorFilter(activity.getResources().getColor(R.color.skin_content_foreground_hint));
            rateLabel.setTextColor(activity.getResources().getColor(R.color.skin_content_foreground_hint));
            rateEdit.setTextColor(activity.getResources().getColor(R.color.skin_content_foreground_hint));
        } else {
            amountIcon.setImageResource(com.r0adkll.slidr.R.drawable.abc_btn_check_to_on_mtrl_000);
            rateIcon.setImageResource(com.r0adkll.slidr.R.drawable.abc_btn_check_to_on_mtrl_015);

            amountIcon.setColorFilter(activity.getResources().getColor(R.color.skin_content_foreground_hint));
            amountLabel.setTextColor(activity.getResources().getColor(R.color.skin_content_foreground_hint));
            amountEdit.setTextColor(activity.getResources().getColor(R.color.skin_content_foreground_hint));
            rateIcon.setColorFilter(activity.getResources().getColor(R.color.skin_content_foreground));
            rateLabel.setTextColor(activity.getResources().getColor(R.color.skin_content_foreground));
            rateEdit.setTextColor(activity.getResources().getColor(R.color.skin_content_foreground));
        }
    }

    /**
     * Always yields a rate. In amount mode with a nonzero base it returns amount / baseValue (720
     * with base 100 gives 7.2); otherwise, including amount mode with a zero base, it returns the
     * rate field. A blank field returns null with no toast; a division-by-zero or format error
     * shows a toast, refocuses that field and returns null.
     */
    private Double parseActiveValue() {
        if (amountActive && !DecimalUtils.isEqual(baseValue, 0)) {
            try {
                Double amount = parseAmount();
                if (amount == null) {
                    return null;
                }
                return DecimalUtils.divideAbs(amount, baseValue);
            } catch (ArithmeticException e) {
                Toast.makeText(getContext(), R.string.calculator_error_div_zero, Toast.LENGTH_SHORT).show();
            } catch (ParseException2 e) {
                Toast.makeText(getContext(), R.string.calculator_error_format, Toast.LENGTH_SHORT).show();
            }
            amountEdit.requestFocus();
        } else {
            try {
                return parseRate();
            } catch (ArithmeticException e) {
                Toast.makeText(getContext(), R.string.calculator_error_div_zero, Toast.LENGTH_SHORT).show();
            } catch (ParseException2 e) {
                Toast.makeText(getContext(), R.string.calculator_error_format, Toast.LENGTH_SHORT).show();
            }
            rateEdit.requestFocus();
        }
        return null;
    }

    /**
     * Evaluates the field as a calculator expression and returns its absolute value, so a result
     * of -2 becomes 2. Returns null for blank text; ParseException2 propagates to the caller.
     */
    private Double parseRate() throws ParseException2 {
        String text = rateEdit.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        return Math.abs(Calculator.evaluate(text));
    }

    /**
     * Same as parseRate but for the amount field; both callers treat null as nothing entered.
     */
    private Double parseAmount() throws ParseException2 {
        String text = amountEdit.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        return Math.abs(Calculator.evaluate(text));
    }

    private void dismissCalculator() {
        if (calculatorDialog != null) {
            calculatorDialog.dismiss();
        }
    }

    /**
     * Inverse of raiseDialogForCalculator: when the keyboard is taller than the gap below the
     * centered dialog, the bottom offset animates from the keyboard height back to that gap. Needs
     * calculatorDialog to exist; it is only called while the keyboard is showing.
     */
    private void resetDialogLocation() {
        int keyboardHeight = this.calculatorDialog.getKeyboardHeight();
        int diff = (getContext().getResources().getDisplayMetrics().heightPixels -
                getWindow().getDecorView().getHeight()) / 2;
        if (keyboardHeight > diff) {
            animateLocation(keyboardHeight, diff);
        }
    }

    // Moves the dialog up so that it stays above the calculator keyboard.
    private void raiseDialogForCalculator() {
        // Half of screen height minus dialog height is the gap below a centered dialog. Example:
        // screen 1920 and dialog 800 give 560; a 700 px keyboard exceeds it, so the offset
        // animates from max(560, 668) = 668 to 700, a 32 px slide. A keyboard of 560 or less
        // leaves the dialog in place.
        int canvasHeightDiff = (getContext().getResources().getDisplayMetrics().heightPixels -
                getWindow().getDecorView().getHeight()) / 2;
        int kbHeight = calculatorDialog.getKeyboardHeight();
        if (canvasHeightDiff < kbHeight) {
            int alignHeightDiff = Math.max(canvasHeightDiff, kbHeight - 32);
            animateLocation(alignHeightDiff, kbHeight);
        }
    }

    /**
     * Writes the absolute amount rounded to 6 decimals with the cursor at the end; the rate field
     * is not recomputed, since only calculator results trigger syncing.
     */
    public void setAmount(double amount) {
        ViewUtils.setTextAndSelectEnd(amountEdit, String.valueOf(DecimalUtils.round(Math.abs(amount), 6)));
    }

    public void animateLocation(int from, int to) {
        // ObjectAnimator finds the setter from the property name, so "dialogLocation" must keep
        // matching the public setDialogLocation(int); renaming either one stops the animation.
        ObjectAnimator va = ObjectAnimator.ofInt(this, "dialogLocation", from, to);
        va.setDuration(150);
        va.setInterpolator(new AccelerateDecelerateInterpolator());
        va.start();
    }

    public void setListener(OnValueConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * Same formatting as setAmount, for the rate field; the amount field is not recomputed.
     */
    public void setRate(double rate) {
        ViewUtils.setTextAndSelectEnd(rateEdit, String.valueOf(DecimalUtils.round(Math.abs(rate), 6)));
    }

    /**
     * The keyboard is a separate dialog, so it is closed here too, or it would stay on screen
     * after this one.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (calculatorDialog != null) {
            calculatorDialog.dismiss();
        }
    }

    /**
     * The first Back closes only the keyboard and moves the dialog back down; the next Back goes
     * to the default handling, which cancels this cancelable dialog.
     */
    @Override
    public void onBackPressed() {
        if (calculatorDialog != null && calculatorDialog.isShowing()) {
            dismissCalculator();
            resetDialogLocation();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Anchors the window to the bottom edge with a y offset in pixels above it; animateLocation
     * calls this on every frame.
     */
    public void setDialogLocation(int location) {
        Window dlg = getWindow();
        WindowManager.LayoutParams lp = dlg.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.y = location;
        dlg.setAttributes(lp);
    }

    /**
     * Called on Done with the parsed rate, which is never negative.
     */
    public interface OnValueConfirmListener {
        void onValueConfirm(double value);
    }
}
