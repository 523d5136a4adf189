/*
 * Runs a numeric keypad screen that builds an arithmetic expression in a Calculator and either
 * returns the computed value or forwards it. onCreate prepares a DecimalFormat and a Handler.
 * createBitmapCache then reads the intent extras (starting value, currency, account, copied
 * transaction) and seeds the calculator, and initViews sizes the keypad, wires the keys and shows
 * the text. Key presses go through onClick, which guards input with length checks, updates the
 * calculator and redraws through showResult; showResult formats operators and thousands separators
 * and switches between the OK and = buttons. OK computes the value and either returns it with a
 * currency code as the activity result or opens the add-transaction screen when hasNextStep is
 * set.
 */
package bravevex.lonicera.activity.calculator;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import bravevex.android.sdk.calculator.Calculator;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.currency.CurrencyPickerDialog;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.TextMeasureUtils;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.parser.tree.ParseException2;

/**
 * 计算器activity
 */
public class CalculatorActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Obtained from Calculator.getInstance() when the activity object is built. The starting
     * value, every key and each = result are written into it, and its getText() is what gets
     * length-checked, validated and displayed.
     */
    private Calculator calculator = Calculator.getInstance();
    private TextView okButton, equalButton;
    private TextView valueView;//输入内容
    private TextView currencyView;
    private HorizontalScrollView valueScroll;
    private Handler scrollHandler;
    private boolean focusHandled = false;//是否已完成焦点改变
    private Currency currency;//币种
    /**
     * Kept so that reopening the picker first dismisses the old one, onActivityResult can refresh
     * an open one and onDestroy can dismiss it.
     */
    private CurrencyPickerDialog currencyDialog;
    private boolean isMultiCurrency;//是否支持多币种
    private boolean hasNextStep;//是否还有下一步，即将计算出的数值带到下一个页面去
    /**
     * Taken from the "accountId" extra, -1 when absent. Only a value above 0 triggers the account
     * lookup, and it is forwarded to the add-transaction screen when no transaction is copied.
     */
    private long accountId;
    /**
     * Transaction from the "copy" extra. When present it supplies the fallback currency code and
     * selects the copy variant of the add-transaction navigation.
     */
    private Transaction copyBill;
    /**
     * Scientific pattern with eight fraction digits and US symbols, used by formatNumber only for
     * values that String.valueOf prints with an exponent.
     */
    private DecimalFormat decimalFormat;

    /**
     * 读取页面参数并初始化计算器内容
     */
    private void createBitmapCache() {
        // The currency is chosen in this order: the "currency" extra, the copied transaction's
        // code when non-empty, the account found by a positive accountId, then
        // getAccountBookConfig(). The account-book fallback also covers an id whose account is not
        // found.
        Intent intent = getIntent();
        accountId = intent.getLongExtra("accountId", -1);
        copyBill = (Transaction) intent.getSerializableExtra("copy");
        isMultiCurrency = intent.getBooleanExtra("isMultiCurrency", true);
        currency = (Currency) intent.getSerializableExtra("currency");
        if (currency == null) {
            if (copyBill != null && !TextUtils.isEmpty(copyBill.currencyCode)) {
                currency = Currencies.getCurrency(getApplicationContext(), copyBill.currencyCode);
            } else if (accountId > 0) {
                Account account = AccountDao.findById(getMainDatabase(), accountId);
                if (account != null) {
                    currency = Currencies.getCurrency(getApplicationContext(), account.currencyCode);
                } else {
                    currency = getAccountBookConfig();
                }
            } else {
                currency = getAccountBookConfig();
            }
        }

        // With no currency from any source the picker is disabled, which also keeps
        // showCurrencyPicker from reading code on a null currency at startup.
        if (currency == null) {
            isMultiCurrency = false;
        }

        hasNextStep = intent.getBooleanExtra("hasNextStep", false);
        // A missing value defaults to 0, which formatNumber turns from "0.0" into "0" before it is
        // fed in.
        double value = intent.getDoubleExtra("value", 0);

        calculator.moveRight();
        // If the calculator rejects the formatted text, inputZero() is called instead.
        if (!calculator.inputText(formatNumber(value))) {
            calculator.inputZero();
        }
    }

    /**
     * 显示当前币种并调整币种控件位置
     */
    private void applyStatusBarStyle() {
        // Falls back to getCurrencySymbol() when no currency is set. registerCloseReceiver then
        // re-pads, because the new symbol may be a different width.
        currencyView.setText(currency != null ? currency.symbol : getCurrencySymbol());
        registerCloseReceiver();
    }

    /**
     * 调整键盘的尺寸与布局
     */
    private void applyNavigationBarColor() {
        View keyboardView = findViewById(R.id.keyboard);
        View leftLayout = findViewById(R.id.left_layout);

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        // Each key cell is a quarter of the keypad's inner width, minus 3 px; for example, a 1080
        // px screen with no padding gives (1080 - 3) / 4 = 269.25 px.
        float btSpaceWidth = (dm.widthPixels - keyboardView.getPaddingLeft() - keyboardView.getPaddingRight() - 3) / 4.0f;
        //修改左侧按键区域的宽度
        LinearLayout.LayoutParams leftGroupLp = (LinearLayout.LayoutParams) leftLayout.getLayoutParams();
        // The left block spans three cells: (int)(269.25 * 3) + 2 = 809 px in the example. Weight
        // 0 stops the LinearLayout from stretching it past this fixed width.
        leftGroupLp.width = (int) (btSpaceWidth * 3) + 2;
        leftGroupLp.weight = 0;
        leftLayout.setLayoutParams(leftGroupLp);

        //修改键盘的高度
        float btSpaceHeight = btSpaceWidth * 0.618f;
        // Cells are 0.618 of their width tall, and the keypad holds five rows: 269.25 * 0.618 =
        // 166.40, then (int)(166.40 * 5) + 4 = 835 px plus vertical padding.
        int keyboardHeight = (int) (btSpaceHeight * 5) + 4 + keyboardView.getPaddingBottom() + keyboardView.getPaddingTop();
        LinearLayout.LayoutParams keyboardLp = (LinearLayout.LayoutParams) keyboardView.getLayoutParams();
        keyboardLp.height = keyboardHeight;
        keyboardView.setLayoutParams(keyboardLp);

        // Horizontal padding is cleared before measuring so that getMeasuredWidth() reflects only
        // the symbol text.
        currencyView.setPadding(0, currencyView.getPaddingTop(), 0, currencyView.getPaddingBottom());
        ViewUtils.measureUnspecified(currencyView);
        float measuredWidth = currencyView.getMeasuredWidth();
        int zeroWidth = (int) TextMeasureUtils.measureTextWidth(valueView.getPaint(), "0");
        // Centres the symbol in the first cell with at least 8 dp on each side; a 40 px symbol in
        // a 269.25 px cell gives (269.25 - 40) / 2 = 114 px. The right padding is then reduced by
        // half the width of "0" in the value text's paint.
        int offsetX = Math.max(DensityUtils.dpToPx(getApplicationContext(), 8), (int) ((btSpaceWidth - measuredWidth) / 2));
        currencyView.setPadding(keyboardView.getPaddingLeft() + offsetX, currencyView.getPaddingTop(), offsetX - zeroWidth / 2 + 0, currencyView.getPaddingBottom());

        //修改Backspace的颜色
        ImageButton bkButton = findViewById(R.id.bt_backspace);
        // Tints the backspace icon with the skin's calculator key text colour resource.
        bkButton.setColorFilter(getResources().getColor(R.color.skin_calculator_key_text_color));
    }

    /**
     * 根据币种文本宽度调整币种控件的内边距
     */
    private void registerCloseReceiver() {
        // Repeats the cell-width and padding calculation from applyNavigationBarColor without
        // resizing the keypad. This lets it run whenever the symbol text changes, as after a
        // picker selection.
        View keyboardView = findViewById(R.id.keyboard);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        float btSpaceWidth = (dm.widthPixels - keyboardView.getPaddingLeft() - keyboardView.getPaddingRight() - 3) / 4.0f;

        currencyView.setPadding(0, currencyView.getPaddingTop(), 0, currencyView.getPaddingBottom());
        ViewUtils.measureUnspecified(currencyView);
        float measuredWidth = currencyView.getMeasuredWidth();
        int zeroWidth = (int) TextMeasureUtils.measureTextWidth(valueView.getPaint(), "0");
        int offsetX = Math.max(DensityUtils.dpToPx(getApplicationContext(), 8), (int) ((btSpaceWidth - measuredWidth) / 2));
        currencyView.setPadding(keyboardView.getPaddingLeft() + offsetX, currencyView.getPaddingTop(), offsetX - zeroWidth / 2 + 0, currencyView.getPaddingBottom());
    }

    /**
     * 初始化布局
     */
    private void initViews() {
        // applyNavigationBarColor below measures currencyView and valueView, so both must be found
        // before it runs.
        equalButton = (TextView) findViewById(R.id.bt_equal);
        okButton = (TextView) findViewById(R.id.bt_ok);
        currencyView = (TextView) findViewById(R.id.currency_tv);
        valueView = (TextView) findViewById(R.id.tv_value);

        currencyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on the symbol are ignored unless multiple currencies are allowed.
                if (isMultiCurrency) {
                    showCurrencyPicker();
                }
            }
        });

        applyNavigationBarColor();

        valueScroll = (HorizontalScrollView) findViewById(R.id.value_wrapper);

        // Tapping the space view acts like Back, including the close animation added in
        // onBackPressed.
        findViewById(R.id.space).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        valueView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                //延迟滚动到最右侧
                scrollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The delay lets the new text be laid out before fullScroll measures it,
                        // keeping the latest input visible at the right end.
                        valueScroll.fullScroll(View.FOCUS_RIGHT);
                    }
                }, 30);
            }
        });
        // This fires the text watcher, so scrollHandler and valueScroll must already be set.
        valueView.setText(calculator.getText());
        // The screen starts with OK shown and = hidden; showResult decides again after each key.
        okButton.setVisibility(View.VISIBLE);
        equalButton.setVisibility(View.INVISIBLE);

        // Runs after applyNavigationBarColor so the final symbol text is measured and padded
        // again.
        applyStatusBarStyle();
        bindKeyListeners();
    }

    /**
     * 判断当前输出框中的数据是否可以直接应用
     *
     * @return true：可用，false:不可用
     */
    private boolean isValidNumber() {
        // Double.valueOf must parse the whole raw text, so "12.5" counts as usable while "12+3" or
        // a trailing operator throws and returns false. The parsed value itself is discarded.
        try {
            double v = Double.valueOf(calculator.getText());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 绑定键盘数字和符号按钮点击事件
     */
    private void bindKeyListeners() {
        // All twenty keys share this activity's onClick, which dispatches on the view id.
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

    /**
     * 确认
     */
    private void confirm() {
        calculator.getText();
        try {
            // An ArithmeticException shows the divide-by-zero message and a ParseException2 shows
            // the format message; in both cases the screen stays open.
            double value = calculator.compute();
            // With a next step, the value, currency code and login flag go to the add-transaction
            // screen, using the copied transaction if there is one and the account id otherwise,
            // and this screen finishes. Without a next step the value returns to the caller.
            if (hasNextStep) {
                if (copyBill != null) {
                    ActivityNavigator.openAddTransactionWithCopy(this, value, getCurrencyCode2(), shouldCheckLogin(), copyBill);
                } else {
                    ActivityNavigator.openAddTransactionWithAccount(this, value, getCurrencyCode2(), shouldCheckLogin(), accountId);
                }
                finish();
            } else {
                finishWithResult(value);
            }
        } catch (ArithmeticException ae) {
            Resources res = getResources();
            showResult(res.getString(R.string.calculator_error_div_zero));
        } catch (ParseException2 pe) {
            Resources res = getResources();
            showResult(res.getString(R.string.calculator_error_format));
        }
    }

    /**
     * 获取币种码
     */
    private String getCurrencyCode2() {
        if (currency != null) {
            return currency.code;
        }
        // Without a currency, the account book's currency code is sent.
        return getAccountBookCurrencyCode();
    }

    /**
     * 检查表达式长度是否超限
     * return true: 未超限，false:已超限
     */
    private boolean checkExpressionLength() {
        // Checked before the key is applied, so a 99-character text still accepts one more key,
        // while 100 or more characters blocks it with a toast.
        String expression = calculator.getText();
        if (TextUtils.isEmpty(expression)) {
            return true;
        }

        if (expression.length() >= 100) {
            showToast(getString(R.string.calculator_exp_too_length, 100));
            return false;
        }
        return true;
    }

    /**
     * 检查小数的长度是否超限
     *
     * @return true: 未超限，false:已超限
     */
    private boolean checkDecimalLength() {
        String expression = calculator.getText();
        if (TextUtils.isEmpty(expression)) {
            return true;
        }

        String lastNumber = "";//当前表达式中最后输入的数字，忽略表达式中前面的数字
        int preCh = -1;
        // Walks backward from the end, collecting digits, dots, E/e and a sign directly after E/e.
        // "12+1.5E-3" yields "1.5E-3", and the scan stops at the '+' before it.
        for (int i = expression.length() - 1; i >= 0; i--) {
            char ch = expression.charAt(i);
            preCh = i - 1 >= 0 ? expression.charAt(i - 1) : -1;
            if (Character.isDigit(ch) || '.' == ch || 'E' == ch || 'e' == ch
                    || (('+' == ch || '-' == ch) && ('E' == preCh || 'e' == preCh))) {
                lastNumber = ch + lastNumber;
                continue;
            }
            break;
        }

        // An empty result means the text ends in a non-number character, so a new number may
        // start.
        if (lastNumber.length() <= 0) {
            return true;
        }

        // A number of 15 or more characters, dot and exponent included, is refused outright;
        // shorter ones are limited to fewer than ten characters after the dot.
        if (lastNumber.length() < 15) {
            //检查小数位是否不超过10位
            int index = lastNumber.indexOf('.');
            if (index < 0) {
                //不包含小数
                return true;
            }

            if (lastNumber.length() <= index + 1) {
                //未输入小数位数字
                return true;
            }

            String decimalStr = lastNumber.substring(index + 1, lastNumber.length());
            // Also checked before the key is applied: "3.123456789" (nine decimals) passes and
            // receives a tenth, while "3.1234567890" is refused. Everything after the dot counts,
            // including an exponent part.
            if (decimalStr.length() < 10) {
                return true;
            }
            showToast(getString(R.string.calculator_dec_too_length, 10));
            return false;
        }
        showToast(getString(R.string.calculator_number_too_length, 15));
        return false;
    }

    /**
     * 展示币种选择器对话框
     */
    private void showCurrencyPicker() {
        // An earlier picker is dismissed first so that this method does not stack two of them.
        if (currencyDialog != null) {
            currencyDialog.dismiss();
        }

        currencyDialog = new CurrencyPickerDialog(this);
        currencyDialog.setOnSelectedListener(new CurrencyPickerDialog.OnCurrencySelectedListener() {
            @Override
            public void onCurrencySelected(Currency currency) {
                // The chosen currency replaces the field and the symbol and its padding are
                // refreshed. From then on, getCurrencyCode2 returns this currency's code.
                CalculatorActivity.this.currency = currency;
                applyStatusBarStyle();
            }
        });

        // Preselects the current code. initView() runs after show(), and onActivityResult uses the
        // same call to refresh an open picker.
        currencyDialog.setCurrency(currency.code);
        currencyDialog.show();
        currencyDialog.initView();
    }

    /**
     * 带结果关闭页面
     */
    private void finishWithResult(double value) {
        // Returns the currency code and value as result extras and closes with the same slide-out
        // animation as Back.
        Intent result = new Intent();
        result.putExtra("currencyCode", getCurrencyCode2());
        result.putExtra("value", value);
        setResult(RESULT_OK, result);
        finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.design_bottom_sheet_slide_out);
    }

    /**
     * 设置带格式的文本
     */
    private void setFormattedText(String text, TextView textView) {
        String formattedStr = formatExpression(text, textView);
        textView.setText(formattedStr);
    }

    /**
     * 格式化数字
     */
    private String formatNumber(double number) {
        String text = String.valueOf(number);
        int epos = text.indexOf('E');
        // String.valueOf uses an exponent outside roughly 10^-3 to 10^7. 1.0E7 is reformatted as
        // "1.00000000E7" and becomes "1.00000000E+7". 1.0E-5 passes through "1.00000000E+-5" and
        // is repaired to "1.00000000E-5".
        if (epos != -1) {
            // the grammar wants a signed exponent ("1.5E+7"), which only Android's pattern parser writes itself
            text = decimalFormat.format(number).replace("E", "E+").replace("E+-", "E-");
        }

        // 科学计数法的尾部是指数，不能去掉其中的0
        if (epos == -1 && text.indexOf('.') >= 0) {
            //去掉尾部的0
            while (true) {
                // Trailing zeros are stripped only for plain decimals: 3.0 prints as "3.0",
                // becomes "3." and then "3", while 12.50 ends as "12.5".
                char ch = text.charAt(text.length() - 1);
                if (ch != '0') {
                    break;
                }
                text = text.substring(0, text.length() - 1);
            }

            //去掉尾部无意义的点
            char lastCh = text.charAt(text.length() - 1);
            if (lastCh == '.') {
                text = text.substring(0, text.length() - 1);
            }
        }

        int dotPos = text.indexOf('.');
        // Keeps at most ten digits after the dot by cutting, not rounding. "0.123456789012" has
        // twelve, so two are dropped, giving "0.1234567890"; exponent forms are left alone.
        if (epos == -1 && dotPos != -1) {
            int tailLen = text.length() - dotPos - 1;
            int cutPos = tailLen - 10;
            if (cutPos > 0) {
                text = text.substring(0, text.length() - cutPos);
            }
        }
        return text;
    }


    /**
     * 格式化表达式
     *
     * @param expression  表达式
     * @param displayText 显示在哪个控件上面
     */
    private String formatExpression(String expression, TextView displayText) {
        // Swaps * and / for × and ÷ before grouping. Those symbols are neither digits nor dots, so
        // addThousandsSeparators treats them as number boundaries.
        if (TextUtils.isEmpty(expression)) {
            return expression;
        }
        expression = expression.replaceAll("\\*", "×");
        expression = expression.replaceAll("\\/", "÷");
        expression = addThousandsSeparators(expression);
        return expression;
    }

    /**
     * 显示表达式运算结果
     */
    private void showResult(String text) {
        //根据当前表达式能否直接作为数值来控制"="与"OK"按钮的显示状态
        if (isValidNumber()) {
            okButton.setVisibility(View.VISIBLE);
            equalButton.setVisibility(View.INVISIBLE);
        } else {
            okButton.setVisibility(View.INVISIBLE);
            equalButton.setVisibility(View.VISIBLE);
        }

        // The string shown may be an error message rather than the expression; the button choice
        // above still follows the calculator's text, not this string.
        setFormattedText(text, valueView);
    }

    /**
     * 添加千位分隔符
     */
    private String addThousandsSeparators(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // fromPos marks the start of the current run of digits and dots, or -1 outside one. Each
        // run is grouped when a non-number character or the end closes it, so "1234567.5×89"
        // becomes "1,234,567.5×89".
        int fromPos = -1;

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (!Character.isDigit(ch) && '.' != ch) {
                if (fromPos != -1) {
                    String intStr = text.substring(fromPos, i);
                    intStr = groupDigits(intStr);
                    builder.append(intStr);
                }
                builder.append(ch);
                fromPos = -1;
                continue;
            }
            if (fromPos == -1) {
                fromPos = i;
            }
        }
        // Flushes a run that reaches the end of the text.
        if (fromPos != -1) {
            String intStr = text.substring(fromPos, text.length());
            intStr = groupDigits(intStr);
            builder.append(intStr);
        }
        return builder.toString();
    }

    /**
     * 分组数字
     */
    private String groupDigits(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }

        // index is where the integer part ends. A comma follows each character that has a multiple
        // of three integer digits to its right, so "1234567.5" gives "1,234,567.5"; fraction
        // digits, where pos is negative, get none.
        int index = text.indexOf('.');
        if (index < 0) {
            index = text.length();
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            builder.append(ch);
            int pos = index - i - 1;
            if (pos > 0 && pos % 3 == 0) {
                //整数部分,插入千位分隔符
                builder.append(',');
            }
        }
        return builder.toString();
    }

    @Override
    public boolean shouldCheckLogin() {
        // Reads the "isNeedGuard" extra, true when absent; confirm passes the same flag on when
        // opening the add-transaction screen.
        return getIntent().getBooleanExtra("isNeedGuard", true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 100. The "currencies" list is reduced to codes and saved as
        // the common currency codes (an empty list when the extra is null or empty), and an open
        // picker is rebuilt to show them.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            ArrayList<Currency> currencies = (ArrayList<Currency>) data.getSerializableExtra("currencies");
            List<String> codes = new ArrayList<String>();
            if (currencies != null && !currencies.isEmpty()) {
                for (int i = 0; i < currencies.size(); i++) {
                    Currency currency = currencies.get(i);
                    codes.add(currency.code);
                }
            }
            getAccountManager().setCommonCurrencyCodes(codes);
            if (currencyDialog != null && currencyDialog.isShowing()) {
                currencyDialog.initView();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Adds the same close animation that finishWithResult uses.
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.design_bottom_sheet_slide_out);
    }

    @Override
    public void onClick(View view) {
        // The bt_00 to bt_09 and dot keys must pass both the expression and decimal limits, the
        // operators and the parenthesis key only the expression limit, and backspace and clear
        // none. A failed check returns before the calculator or the display changes.
        switch (view.getId()) {
            case R.id.bt_00:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkDecimalLength()) {
                    return;
                }

                calculator.inputZero();
                break;
            case R.id.bt_01:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkDecimalLength()) {
                    return;
                }

                calculator.inputDigit('1');
                break;
            case R.id.bt_02:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkDecimalLength()) {
                    return;
                }

                calculator.inputDigit('2');
                break;
            case R.id.bt_03:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkDecimalLength()) {
                    return;
                }

                calculator.inputDigit('3');
                break;
            case R.id.bt_04:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkDecimalLength()) {
                    return;
                }

                calculator.inputDigit('4');
                break;
            case R.id.bt_05:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkDecimalLength()) {
                    return;
                }

                calculator.inputDigit('5');
                break;
            case R.id.bt_06:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkDecimalLength()) {
                    return;
                }

                calculator.inputDigit('6');
                break;
            case R.id.bt_07:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkDecimalLength()) {
                    return;
                }

                calculator.inputDigit('7');
                break;
            case R.id.bt_08:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkDecimalLength()) {
                    return;
                }

                calculator.inputDigit('8');
                break;
            case R.id.bt_09:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkDecimalLength()) {
                    return;
                }

                calculator.inputDigit('9');
                break;
            case R.id.bt_dot:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkDecimalLength()) {
                    return;
                }

                calculator.inputDecimal();
                break;
            case R.id.bt_add:
                if (!checkExpressionLength()) {
                    return;
                }

                calculator.pressSymbol('+');
                break;
            case R.id.bt_sub:
                if (!checkExpressionLength()) {
                    return;
                }

                calculator.pressSymbol('-');
                break;
            case R.id.bt_mul:
                if (!checkExpressionLength()) {
                    return;
                }

                calculator.pressSymbol('*');
                break;
            case R.id.bt_div:
                if (!checkExpressionLength()) {
                    return;
                }

                calculator.pressSymbol('/');
                break;
            case R.id.bt_parenthesis:
                if (!checkExpressionLength()) {
                    return;
                }

                calculator.canOpenParen();
                break;
            case R.id.bt_backspace:
                if (calculator.isAtStart()) {
                    calculator.moveLeft();
                }
                calculator.moveLeft();
                if (calculator.canDelete()) {
                    calculator.inputZero();
                }
                break;
            case R.id.bt_clear:
                calculator.moveRight();
                if (calculator.canDelete()) {
                    calculator.inputZero();
                }
                break;
            // confirm() either closes the screen or shows its own error, so the shared refresh at
            // the end is skipped.
            case R.id.bt_ok:
                confirm();
                return;
            case R.id.bt_equal: {
                String result;
                try {
                    // The result is formatted like the starting value and written back with
                    // moveRight() and inputText(), the same sequence createBitmapCache uses. On an
                    // error only the message is shown and the calculator text is not rewritten.
                    double value = calculator.compute();
                    calculator.getText();

                    result = formatNumber(value);
                    calculator.moveRight();
                    calculator.inputText(result);
                    calculator.isEnd();
                } catch (ArithmeticException ae) {
                    Resources res = getResources();
                    result = res.getString(R.string.calculator_error_div_zero);

                } catch (ParseException2 pe) {
                    Resources res = getResources();
                    result = res.getString(R.string.calculator_error_format);
                }
                showResult(result);
                return;
            }
        }
        // Refreshes the display and the OK or = choice after every key that did not return early.
        showResult(calculator.getText());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calculator);

        // decimalFormat must exist before createBitmapCache, because formatNumber uses it for
        // values that String.valueOf prints in exponent form. scrollHandler must exist before
        // initViews, whose setText fires the text watcher that posts to it.
        decimalFormat = new DecimalFormat("0.00000000E0", new DecimalFormatSymbols(Locale.US));
        scrollHandler = new Handler();
        createBitmapCache();
        initViews();
        setSwipeBackEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog's window from outliving the activity; clearing the
        // field drops the reference.
        if (currencyDialog != null) {
            currencyDialog.dismiss();
            currencyDialog = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        //首次获得焦点时只执行一次
        if (hasFocus && hasNextStep && !focusHandled) {
            // focusHandled limits getGuesser().refresh() to the first time the window gains focus.
            // Focus also returns after dialogs close or the screen resumes, and only screens with
            // a next step refresh at all.
            focusHandled = true;
            getGuesser().refresh();
        }
    }
}
