/*
 * Shows a calculator keypad in a full-width dialog at the bottom of the screen, built on one
 * Calculator that holds the expression text. Each key press in onClick first checks the expression
 * and number length limits, then edits the Calculator, and then updateDisplay sends the text to
 * the ResultListener with × and ÷ in place of * and /. The OK key computes, reports the formatted
 * result and dismisses the dialog, while the equal key writes the result back into the expression.
 * When setAdjustPadding(true) is called before the dialog is shown, the activity's decor view gets
 * extra bottom padding equal to the keyboard height on attach, and the same amount is removed on
 * detach.
 */
package bravevex.lonicera.activity.calculator;

import android.app.Activity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.buxiang.jizhang.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import bravevex.android.sdk.calculator.Calculator;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.ThemedDialog;
import bravevex.parser.tree.ParseException2;

/**
 * 数字计算器
 */
public class NumberKeyboardDialog extends ThemedDialog implements View.OnClickListener {

    /**
     * Gets each display update, either the live expression, a formatted result or an error
     * message; when it is null, updates are dropped.
     */
    private ResultListener resultListener;

    /**
     * Number of decimal places handed to FormatUtils for results that are not over one hundred
     * million.
     */
    private int decimalPlaces = 4;

    //超出一亿，用科学计数法
    private final DecimalFormat scientificFormat;

    /**
     * Expression state that every key, setExpression and both compute paths read and change.
     */
    private Calculator calculator = Calculator.getInstance();

    /**
     * Only used to reach the host window's decor view for the bottom-padding adjustment.
     */
    private Activity activity;
    //是否需要dialog的高度动态顶起activity
    private boolean adjustPadding = false;

    /**
     * Set only when onAttachedToWindow really added padding, so onDetachedFromWindow removes
     * padding only in that case and never shrinks padding that another dialog added.
     */
    private boolean paddingApplied = false;

    /**
     * Only one of the two is visible at a time: OK when the expression is a plain number, equal
     * when it still needs computing.
     */
    private TextView equalButton;
    private TextView okButton;

    /**
     * The scientific format is built before initView, and the bottom dialog style is applied
     * through the super call.
     */
    public NumberKeyboardDialog(Activity activity) {
        super(activity, R.style.app_dialog_base_light_bottom);
        this.activity = activity;
        // Eight mantissa digits, with US symbols so the calculator can parse the decimal point.
        this.scientificFormat = new DecimalFormat("0.00000000E0", new DecimalFormatSymbols(Locale.US));
        initView();
    }

    private String formatNumber(double value) {
        // The check is strict, so exactly 100000000 still goes through FormatUtils; 150000000
        // gives "1.50000000E8", which is then written as "1.50000000E+8".
        if (value > 100000000D) { //大于一亿
            // the grammar wants a signed exponent ("1.5E+9"), which only Android's pattern parser writes itself
            return scientificFormat.format(value).replace("E", "E+");
        }
        // Results up to one hundred million are formatted by FormatUtils with decimalPlaces (4)
        // and false as its last argument.
        return FormatUtils.formatDecimalGrouped(value, decimalPlaces, false);
    }

    private void initView() {
        // The content view must be set before the findViewById calls and resizeKeyboard below.
        setContentView(R.layout.app_widget_number_keyboard);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
            // Keeps the dialog window from taking input focus.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.NumberKeyboard);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
        equalButton = (TextView) findViewById(R.id.bt_equal);
        okButton = (TextView) findViewById(R.id.bt_ok);
        // Sizes the keypad from the screen width before the dialog is shown, so getKeyboardHeight
        // has a value by the time onAttachedToWindow runs.
        resizeKeyboard();
        okButton.setVisibility(View.VISIBLE);
        equalButton.setVisibility(View.INVISIBLE);

        bindClickListeners();

        // Resets the shared expression with moveRight, the same call the clear key and
        // setExpression use.
        calculator.moveRight();
    }

    /**
     * 实时显示
     */
    private void updateDisplay(String expression) {
        // "12" parses as a double, so OK shows; "12+3" does not, so equal shows.
        if (isValidNumber()) {
            okButton.setVisibility(View.VISIBLE);
            equalButton.setVisibility(View.INVISIBLE);
        } else {
            okButton.setVisibility(View.INVISIBLE);
            equalButton.setVisibility(View.VISIBLE);
        }
        if (resultListener != null) {
            if (!TextUtils.isEmpty(expression)) {
                // Converts to display symbols only for the listener; the Calculator keeps * and /,
                // and setExpression converts them back.
                expression = expression.replaceAll("\\*", "×").replaceAll("/", "÷");
            }
            resultListener.onResult(expression);
        }
    }

    private boolean isValidNumber() {
        try {
            // Only checks that the text parses; the value itself is ignored.
            Double.valueOf(calculator.getText());
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * The display is updated before dismiss, so the listener gets the final value, or the error
     * text in place of a number.
     */
    private void applyResult() {
        String result = "";
        try {
            double resultDouble = calculator.compute();
            result = formatNumber(resultDouble);
        } catch (ParseException2 e) {
            result = getContext().getResources().getString(R.string.calculator_error_format);
        } catch (ArithmeticException e) {  //除以0的错误
            result = getContext().getResources().getString(R.string.calculator_error_div_zero);
        }
        updateDisplay(result);
        dismiss();
    }

    /**
     * 检查表达式的长度，看是否需要继续添加字符
     * 我们限定表达式允许输入的最大字符数为100，超过部分不能继续添加
     *
     * @return true表示可以允许继续添加
     */
    private boolean checkExpressionLength() {
        // The check runs before the key's character is added.
        String expression = calculator.getText();
        if (TextUtils.isEmpty(expression)) {
            return true;
        }
        int maxLength = 100;
        int length = expression.length();
        // Text that already has 100 characters blocks further input and shows a toast; at 99
        // characters one more key is still accepted.
        if (length >= maxLength) {
            String message = getContext().getString(R.string.calculator_exp_too_length, maxLength);
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * 检查数字的位数是否超出最大长度，看是否需要继续添加字符
     * 我们限定单一小数最大长度为8位，整个数值的长度最大为15位
     *
     * @return true表示可以允许继续添加
     */
    private boolean checkNumberLength() {
        // The check runs before the key is applied, so it limits the number as it will be after
        // one more digit or point.
        String expression = calculator.getText();
        if (TextUtils.isEmpty(expression)) {
            return true;
        }

        /** 对表达式进行逆向分析，找到最后的一个数据表达式字符串component */
        String component = "";
        // Scans right to left, collecting digits, points, e/E and a sign that directly follows
        // e/E. For "12+1.5E+9" the scan collects "9", then "+" because the character before it is
        // 'E', then "E", "5", ".", "1", and stops at the "+" after "2", giving "1.5E+9".
        for (int i = expression.length() - 1; i >= 0; i--) {
            char c = expression.charAt(i);
            int preChar = -1;
            if (i - 1 >= 0) {
                preChar = expression.charAt(i - 1);
            }
            // E+3、E-3这样的结构属于科学计数法的写法
            // 关键是要拿到符号前的一个字符
            if (Character.isDigit(c)) { //数字都算
                component = c + component;
            } else if ('.' == c) { //小数点当成数字
                component = c + component;
            } else if ('e' == c || 'E' == c) { //科学计数法的写法
                component = c + component;
            } else if ('+' == c || '-' == c) { //科学计数法的写法
                if ('e' == preChar || 'E' == preChar) {
                    component = c + component;
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        // An empty component means the expression ends in an operator or parenthesis, so a new
        // number may start.
        if (component.length() <= 0) {
            return true;
        }

        String message = null;
        // Below 15 characters only the fraction is checked, so after one more key a number reaches
        // at most 15 characters.
        if (component.length() < 15) {
            //小数点后的数最大长度
            int decMaxLength = 8;
            int index = component.indexOf('.');
            // A component with no point has no fraction to limit.
            if (index < 0) {
                return true;
            }
            // Everything after the point is counted, exponent included. "3.12345678" has 8
            // fraction characters and is blocked, while 7 still allow one more, so a fraction
            // reaches at most 8 digits.
            if (component.length() > index + 1
                    && component.substring(index + 1, component.length()).length() >= decMaxLength) {
                message = getContext().getString(R.string.calculator_dec_too_length, decMaxLength);
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            //总数字的最大长度
            int maxLength = 15;
            message = getContext().getString(R.string.calculator_number_too_length, maxLength);
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void resizeKeyboard() {
        View keyboard = findViewById(R.id.keyboard);
        View leftLayout = findViewById(R.id.left_layout);

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // Splits the usable width into four columns. With 1080 pixels and no padding: (1080 - 3) /
        // 4 = 269.25.
        float buttonWidth = (dm.widthPixels - keyboard.getPaddingLeft() - keyboard.getPaddingRight() - 3) / 4.0f;

        LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) leftLayout.getLayoutParams();
        // The left block spans three columns, so 269.25 * 3 + 2 = 809.75, cut to 809. Setting the
        // weight to zero makes the fixed width apply.
        leftParams.width = (int) (buttonWidth * 3 + 2);
        leftParams.weight = 0;
        leftLayout.setLayoutParams(leftParams);

        float buttonHeight = buttonWidth * 0.618f;
        // Five rows at 0.618 of the button width: 269.25 * 0.618 = 166.39, times 5 plus 4 =
        // 835.97, so the height becomes 835 plus the vertical padding.
        float keyBoardHeight = buttonHeight * 5 + 4 + keyboard.getPaddingBottom() + keyboard.getPaddingTop();
        ViewGroup.LayoutParams params = keyboard.getLayoutParams();
        params.height = (int) keyBoardHeight;
        keyboard.setLayoutParams(params);

        ImageButton back = (ImageButton) findViewById(R.id.bt_backspace);
        // Tints the backspace icon with the key text color so it matches the text keys.
        back.setColorFilter(getContext().getResources().getColor(R.color.skin_calculator_key_text_color));
    }

    /**
     * Every key, OK and equal included, goes through onClick.
     */
    private void bindClickListeners() {
        findViewById(R.id.bt_00).setOnClickListener(this);

        findViewById(R.id.bt_01).setOnClickListener(this);

        findViewById(R.id.bt_02).setOnClickListener(this);

        findViewById(R.id.bt_03).setOnClickListener(this);

        findViewById(R.id.bt_04).setOnClickListener(this);

        findViewById(R.id.bt_05).setOnClickListener(this);

        findViewById(R.id.bt_06).setOnClickListener(this);

        findViewById(R.id.bt_07).setOnClickListener(this);

        findViewById(R.id.bt_08).setOnClickListener(this);

        findViewById(R.id.bt_09).setOnClickListener(this);

        findViewById(R.id.bt_dot).setOnClickListener(this);

        findViewById(R.id.bt_add).setOnClickListener(this);

        findViewById(R.id.bt_sub).setOnClickListener(this);

        findViewById(R.id.bt_mul).setOnClickListener(this);

        findViewById(R.id.bt_div).setOnClickListener(this);

        findViewById(R.id.bt_parenthesis).setOnClickListener(this);

        findViewById(R.id.bt_backspace).setOnClickListener(this);

        findViewById(R.id.bt_clear).setOnClickListener(this);

        findViewById(R.id.bt_ok).setOnClickListener(this);

        findViewById(R.id.bt_equal).setOnClickListener(this);
    }

    public int getKeyboardHeight() {
        // Returns the height set in resizeKeyboard, which onAttachedToWindow adds and
        // onDetachedFromWindow subtracts.
        return findViewById(R.id.keyboard).getLayoutParams().height;
    }

    /**
     * 设置表达式字符串
     */
    public void setExpression(String expression) {
        // Turns display text back into calculator syntax and drops grouping commas. For example,
        // "1,234.5×2" becomes "1234.5*2".
        String display = expression;
        if (!TextUtils.isEmpty(display)) {
            display = display.replaceAll("×", "\\*");
            display = display.replaceAll("÷", "\\/");
            display = display.replaceAll(",", "");
        }
        // Resets the old expression first, so the given text replaces it.
        calculator.moveRight();
        calculator.inputText(display);
    }

    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }


    public void setAdjustPadding(boolean adjust) {
        this.adjustPadding = adjust;
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // No padding is added unless setAdjustPadding(true) was called before the dialog was
        // attached.
        if (!adjustPadding) {
            return;
        }
        if (activity == null || activity.isFinishing()) {
            return;
        }

        int keyboardHeight = getKeyboardHeight();
        View decorView = activity.getWindow().getDecorView();
        //多个dialog相互覆盖的情况的话，只保留一次高度
        if (decorView.getPaddingBottom() >= keyboardHeight) {
            return;
        }
        decorView.setPadding(decorView.getPaddingLeft(), decorView.getPaddingTop(), decorView.getPaddingRight(),
                decorView.getPaddingBottom() + keyboardHeight);
        paddingApplied = true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.bt_00:
                // Digit and point keys check both the expression length and the current number's
                // length. Operator keys below check only the expression length, since they start a
                // new number.
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkNumberLength()) {
                    return;
                }
                calculator.inputZero();
                break;

            case R.id.bt_01:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkNumberLength()) {
                    return;
                }
                calculator.inputDigit('1');
                break;

            case R.id.bt_02:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkNumberLength()) {
                    return;
                }
                calculator.inputDigit('2');
                break;

            case R.id.bt_03:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkNumberLength()) {
                    return;
                }
                calculator.inputDigit('3');
                break;

            case R.id.bt_04:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkNumberLength()) {
                    return;
                }
                calculator.inputDigit('4');
                break;

            case R.id.bt_05:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkNumberLength()) {
                    return;
                }
                calculator.inputDigit('5');
                break;

            case R.id.bt_06:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkNumberLength()) {
                    return;
                }
                calculator.inputDigit('6');
                break;

            case R.id.bt_07:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkNumberLength()) {
                    return;
                }
                calculator.inputDigit('7');
                break;

            case R.id.bt_08:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkNumberLength()) {
                    return;
                }
                calculator.inputDigit('8');
                break;

            case R.id.bt_09:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkNumberLength()) {
                    return;
                }
                calculator.inputDigit('9');
                break;

            case R.id.bt_clear:
                // Clears the expression with moveRight, the same call used when the dialog is
                // built.
                calculator.moveRight();
                break;

            case R.id.bt_ok:
                applyResult();
                // Returns here because applyResult already updated the display and dismissed the
                // dialog.
                return;

            case R.id.bt_equal:
                String result = null;
                try {
                    // On success the formatted result replaces the expression, so later keys
                    // continue from it. On a parse or divide-by-zero error the expression stays as
                    // it was, and only the listener sees the message.
                    double resultDouble = calculator.compute();
                    result = formatNumber(resultDouble);
                    calculator.moveRight();
                    calculator.inputText(result);
                    calculator.isEnd();
                } catch (ParseException2 e) {
                    result = getContext().getResources().getString(R.string.calculator_error_format);
                } catch (ArithmeticException e) {  //除以0的错误
                    result = getContext().getResources().getString(R.string.calculator_error_div_zero);
                }
                updateDisplay(result);
                // Returns early so the result or error text is not overwritten by the general
                // update at the end.
                return;

            case R.id.bt_add:
                if (!checkExpressionLength()) {
                    return;
                }
                calculator.pressSymbol('+');
                break;

            case R.id.bt_backspace:
                // At the start position moveLeft is called twice, otherwise once.
                if (calculator.isAtStart()) {
                    calculator.moveLeft();
                }
                calculator.moveLeft();
                break;

            case R.id.bt_div:
                if (!checkExpressionLength()) {
                    return;
                }
                calculator.pressSymbol('/');
                break;

            case R.id.bt_dot:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkNumberLength()) {
                    return;
                }
                calculator.inputDecimal();
                break;

            case R.id.bt_mul:
                if (!checkExpressionLength()) {
                    return;
                }
                calculator.pressSymbol('*');
                break;

            case R.id.bt_parenthesis:
                if (!checkExpressionLength()) {
                    return;
                }
                calculator.canOpenParen();
                break;

            case R.id.bt_sub:
                if (!checkExpressionLength()) {
                    return;
                }
                calculator.pressSymbol('-');
                break;
            default:
        }
        // Every key that does not return early ends here, so the listener sees the expression
        // after each edit.
        updateDisplay(calculator.getText());
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!adjustPadding) {
            return;
        }
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Padding is removed only when this dialog added it, which keeps the decor view's padding
        // balanced when several dialogs overlap.
        if(!paddingApplied){
            return;
        }
        paddingApplied = false;
        int keyboardHeight = getKeyboardHeight();
        View decorView = activity.getWindow().getDecorView();
        // Subtracts the same getKeyboardHeight value that onAttachedToWindow added, since the
        // layout height is not changed after resizeKeyboard.
        decorView.setPadding(decorView.getPaddingLeft(), decorView.getPaddingTop(), decorView.getPaddingRight(),
                decorView.getPaddingBottom() - keyboardHeight);
    }

    /**
     * Receives each display string: the expression with × and ÷, a formatted result, or an error
     * message.
     */
    public interface ResultListener {
        void onResult(String result);
    }
}
