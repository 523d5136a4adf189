/*
 * Moves an amount from one budget to another within the same year and month. The source and target
 * rows each open the budget picker with a request code (100 for the source, 200 for the target)
 * and the other side's id to exclude. onActivityResult loads the picked budget, and
 * onDataRefreshed then redraws both labels, recomputes the transfer cap in calculateMaxTransfer
 * and refreshes the limit hint. The amount is typed through a NumberKeyboardDialog and evaluated
 * in doTransfer, which checks it with canTransfer, adjusts both budgets and any linked budgets in
 * memory, and writes them in one database transaction before closing.
 */
package bravevex.lonicera.activity.budget;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.model.Budget;
import bravevex.lonicera.model.BudgetProgress;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.database.BudgetDao;
import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.activity.calculator.NumberKeyboardDialog;
import bravevex.android.sdk.calculator.Calculator;
import bravevex.parser.tree.ParseException2;

/**
 * 预算结转界面
 */
public class BudgetTransferActivity extends TitleActivity {

    private int year;
    private int month;

    private Budget fromBudget;
    private Budget toBudget;

    /**
     * -1 means no cap beyond the source's remaining and amount; any other value is the cap set by
     * calculateMaxTransfer.
     */
    private double maxTransfer = -1;
    /**
     * The kept-back part shown next to the cap in the limit hint; it is reset to 0 on each
     * calculateMaxTransfer.
     */
    private double reservedAmount = 0;

    private AccountBook book;
    private String currencySymbol;
    private TextView fromTv;
    private TextView toTv;
    private TextView limitTv;
    private EditText amountEt;
    private NumberKeyboardDialog calculatorDialog;

    private void initViews() {
        setMoreEnabled(false);
        setTitle(R.string.budget_transfer);

        LinearLayout fromLL = (LinearLayout) findViewById(R.id.from_ll);
        fromTv = (TextView) findViewById(R.id.from_tv);
        LinearLayout toLL = (LinearLayout) findViewById(R.id.to_ll);
        toTv = (TextView) findViewById(R.id.to_tv);
        limitTv = (TextView) findViewById(R.id.limit_tv);

        // Passing the target's id makes the picker leave it out, so the same budget is not
        // normally offered on both sides; -1 is passed while no target is set.
        fromLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openBudgetSelectForResult(BudgetTransferActivity.this,
                        100, year, month, null != toBudget ? toBudget.id : -1);
            }
        });

        toLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openBudgetSelectForResult(BudgetTransferActivity.this,
                        200, year, month, null != fromBudget ? fromBudget.id : -1);
            }
        });


        TextView currencyTv = (TextView) findViewById(R.id.currency_tv);
        currencyTv.setText(Currencies.getCurrency(getApplicationContext(), book.currencyCode).symbol);

        TextView okTv = (TextView) findViewById(R.id.ok_tv);
        okTv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                doTransfer();
            }
        });

        amountEt = (EditText) findViewById(R.id.amount_et);

        // A click and gaining focus both open the keypad, and losing focus closes it, so the
        // dialog follows the amount field.
        amountEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalculator();
            }
        });
        amountEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCalculator();
                } else {
                    hideCalculator();
                }
            }
        });

    }

    private void doTransfer() {
        // Checks run in this order: source, target, non-empty text, evaluation, positive result,
        // then limits. Each failure shows a toast and returns before any budget is changed.
        if (null == fromBudget) {
            showToast(R.string.budget_transfer_select_out_budget_hint);
            return;
        }

        if (null == toBudget) {
            showToast(R.string.budget_transfer_select_in_budget_hint);
            return;
        }

        String amountText = amountEt.getText().toString().trim();
        if (TextUtils.isEmpty(amountText)) {
            showToast(R.string.budget_transfer_amount_hint);
            amountEt.requestFocus();
            return;
        }

        double amount = 0;
        // The text is evaluated as an expression, so input such as "20+30" yields 50; arithmetic
        // errors and parse errors get separate messages, and zero or negative results are refused.
        try {
            amount = Calculator.evaluate(amountText);
            if (amount <= 0) {
                showToast(R.string.budget_transfer_must_more_zero);
                amountEt.requestFocus();
                return;
            }
        } catch (ArithmeticException e) {
            showToast(R.string.calculator_error_div_zero);
            amountEt.requestFocus();
            return;
        } catch (ParseException2 e) {
            showToast(R.string.calculator_error_format);
            amountEt.requestFocus();
            return;
        }

        // A refused amount repeats the limit hint as a toast, and no toast appears when there is
        // no hint.
        if (!canTransfer(amount)) {
            String limitHint = getLimitHint();
            if (!TextUtils.isEmpty(limitHint)) {
                showToast(limitHint);
            }
            return;
        }

        //减少源预算金额
        fromBudget.amount -= amount;

        //增加目标预算金额
        toBudget.amount += amount;


        // When the two budgets have different timestamps, a hidden side also moves the same amount
        // on the budget that BudgetDao.getBudget finds for its year, month and timestamp. Example:
        // moving 50 from a hidden source with timestamp 7 to a target with timestamp 9 lowers the
        // source by 50, lowers the budget found for timestamp 7 by 50 and raises the target by 50.
        // Equal timestamps touch no linked budget.
        Budget otherFromBudget = null;
        Budget otherToBudget = null;
        if (toBudget.timestamp != fromBudget.timestamp) {
            if (fromBudget.hidden) {
                otherFromBudget = BudgetDao.getBudget(getMainDatabase(), fromBudget.year, fromBudget.month, fromBudget.timestamp);
                if (null != otherFromBudget) {
                    otherFromBudget.amount -= amount;
                }
            }

            if (toBudget.hidden) {
                otherToBudget = BudgetDao.getBudget(getMainDatabase(), toBudget.year, toBudget.month, toBudget.timestamp);
                if (null != otherToBudget) {
                    otherToBudget.amount += amount;
                }
            }
        }


        // All updates share one transaction, so they are committed together; if an update throws
        // before setTransactionSuccessful, none is committed.
        SQLiteDatabase database = getMainDatabase();
        database.beginTransaction();
        try {
            BudgetDao.updateBudget(database, fromBudget);
            BudgetDao.updateBudget(database, toBudget);
            if (null != otherFromBudget) {
                BudgetDao.updateBudget(database, otherFromBudget);
            }
            if (null != otherToBudget) {
                BudgetDao.updateBudget(database, otherToBudget);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // After the commit a data refresh is requested and the screen closes.
        showToast(R.string.budget_transferred);
        refreshData(true);
        finish();
    }

    private void refreshLimitText() {
        // An empty hint hides the limit line entirely.
        String limitHint = getLimitHint();
        if (TextUtils.isEmpty(limitHint)) {
            limitTv.setVisibility(View.GONE);
            return;
        }
        limitTv.setVisibility(View.VISIBLE);
        limitTv.setText(limitHint);
    }

    /**
     * Builds the text that tells how much the source may give, and returns null when there is no
     * source. With no cap, a remaining above the amount gives the hint built from the amount, and
     * a negative remaining gives the hint with the remaining and 0. Otherwise the general hint
     * shows the amount, the remaining, the kept-back part and the transferable amount.
     */
    private String getLimitHint() {
        if (null == fromBudget) {
            return null;
        }

        String limit2 = getString(R.string.budget_transfer_max_hint2, fromBudget.categoryName,
                formatAmount(fromBudget.remaining), formatAmount(fromBudget.remaining < 0 ? 0 : fromBudget.remaining));

        String limit3 = getString(R.string.budget_transfer_max_hint3, fromBudget.categoryName,
                formatAmount(fromBudget.amount), formatAmount(fromBudget.amount));

        if (maxTransfer == -1 && fromBudget.remaining > fromBudget.amount) {
            return limit3;
        }

        if (maxTransfer == -1 && fromBudget.remaining < 0) {
            return limit2;
        }

        // The transferable amount is the remaining, limited by the cap when one is set and never
        // below 0. Example: remaining 300 with cap 200 gives 200, and remaining -20 with cap 100
        // gives 0.
        double canTransferAmount = Math.max(0, maxTransfer
                != -1 ? Math.min(fromBudget.remaining, maxTransfer) : fromBudget.remaining);

        return getString(R.string.budget_transfer_max_hint, fromBudget.categoryName,
                formatAmount(fromBudget.amount), formatAmount(fromBudget.remaining),
                formatAmount(reservedAmount), formatAmount(canTransferAmount));
    }

    /**
     * 计算源预算最多可以转出多少
     */
    private void calculateMaxTransfer() {
        // Reset first so that an early return leaves no reserved value from a previous source.
        reservedAmount = 0;
        if (null == fromBudget) {
            maxTransfer = -1;
            return;
        }

        // No cap applies to a source without a positive category, to a hidden source, to one with
        // a positive timestamp, or to one whose category is not found.
        if (fromBudget.categoryId <= 0) {
            maxTransfer = -1;
            return;
        }

        if (fromBudget.hidden || fromBudget.timestamp > 0) {
            maxTransfer = -1;
            return;
        }

        Category2 category = CategoryDao.findById(getMainDatabase(), fromBudget.categoryId);
        if (null == category) {
            maxTransfer = -1;
            return;
        }

        // When the scope summary has a non-negative extra, that extra is kept back from the
        // source, so the cap is the amount minus the extra. Example: amount 1000 and extra 300
        // give a cap of 700 and reservedAmount 300.
        BudgetProgress progress = BudgetDao.getSummaryByScope(getMainDatabase(),
                year, month, category);
        if (progress.hasExtra && progress.getExtra() >= 0) {
            maxTransfer = fromBudget.amount - progress.getExtra();
            reservedAmount = progress.extra;
        } else {
            maxTransfer = -1;
        }
    }

    private void showCalculator() {
        // No dialog is opened while the activity is finishing.
        if (isFinishing()) {
            return;
        }
        // The dialog is created once and then reused; its result is written into the amount field
        // with the cursor placed at the end.
        if (null == this.calculatorDialog) {
            calculatorDialog = new NumberKeyboardDialog(this);
            calculatorDialog.setAdjustPadding(true);
            calculatorDialog.setResultListener(new NumberKeyboardDialog.ResultListener() {
                @Override
                public void onResult(String v) {
                    ViewUtils.setTextAndSelectEnd(amountEt, v);
                }
            });
        }
        // The dialog starts from the field's current text so editing continues the existing
        // expression.
        String expression = amountEt.getText().toString().trim();
        calculatorDialog.setExpression(expression);
        calculatorDialog.show();
    }

    private void hideCalculator() {
        if (null != calculatorDialog) {
            calculatorDialog.dismiss();
        }
    }

    private void initData(Bundle savedInstanceState) {
        // A positive "fromId" extra preselects the source budget; the target always starts empty.
        long fromId = getIntent().getLongExtra("fromId", -1);
        if (fromId > 0) {
            fromBudget = BudgetDao.getBudgetById(getMainDatabase(), fromId);
        }

        this.book = getAccountBook();
        currencySymbol = Currencies.getCurrency(getApplicationContext(), book.currencyCode).symbol;

        // Only year and month come from saved state; the preselected source is read from the
        // intent again on recreation.
        if (savedInstanceState != null) {
            year = savedInstanceState.getInt("year", -1);
            month = savedInstanceState.getInt("month", -1);
        } else {
            Intent intent = getIntent();
            year = intent.getIntExtra("year", -1);
            month = intent.getIntExtra("month", -1);
        }
    }

    /**
     * 判断源预算是否可以转出该金额
     *
     * @param amount 转出金额
     */
    private boolean canTransfer(double amount) {
        // Called only after doTransfer has made sure fromBudget is set. The amount must not exceed
        // the source's remaining, its whole amount, or the cap when one is set. Example: amount
        // 1000, remaining 400 and cap 700 refuse 500 on the remaining check and accept 400.
        if (amount > fromBudget.remaining) {
            return false;
        }

        if (amount > fromBudget.amount) {
            return false;
        }

        if (maxTransfer != -1 && amount > maxTransfer) {
            return false;
        }

        return true;
    }

    private String formatAmount(double amount) {
        return FormatUtils.formatCurrency(getApplicationContext(), amount, 2, currencySymbol);
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();

        // Each label shows the budget's title followed by its remaining amount in brackets; a
        // missing side clears its label.
        if (null != fromBudget) {
            fromTv.setText(fromBudget.getDisplayTitle(getApplicationContext(), book)
                    + " ( " + FormatUtils.formatCurrency(getApplicationContext(),
                    fromBudget.remaining, 2, currencySymbol) + " )");
        } else {
            fromTv.setText(null);
        }

        if (null != toBudget) {
            toTv.setText(toBudget.getDisplayTitle(getApplicationContext(), book)
                    + " ( " + FormatUtils.formatCurrency(getApplicationContext(),
                    toBudget.remaining, 2, currencySymbol) + " )");
        } else {
            toTv.setText(null);
        }
        // The cap must be recomputed before the hint, because getLimitHint reads maxTransfer and
        // reservedAmount.
        calculateMaxTransfer();
        refreshLimitText();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result, missing data, an id of -1 or an id no longer found leaves both sides
        // unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (null == data) {
            return;
        }

        long id = data.getLongExtra("id", -1);
        if (id == -1) {
            return;
        }

        Budget budget = BudgetDao.getBudgetById(getMainDatabase(), id);
        if (null == budget) {
            return;
        }

        // Picking the budget already chosen for the other side clears that side, so source and
        // target never end up as the same budget.
        if (requestCode == 100) {
            fromBudget = budget;
            if (null != toBudget && toBudget.id == fromBudget.id) {
                toBudget = null;
            }
        } else if (requestCode == 200) {
            toBudget = budget;
            if (null != fromBudget && fromBudget.id == toBudget.id) {
                fromBudget = null;
            }
        }

        // Called directly so the labels and limits update at once for the new choice.
        onDataRefreshed();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open keypad instead of leaving the screen.
        if (calculatorDialog != null && calculatorDialog.isShowing()) {
            calculatorDialog.dismiss();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.budget_transfer);
        initData(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog's window does not outlive the activity.
        if (calculatorDialog != null) {
            calculatorDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only year and month are saved here; the chosen budgets are not kept in this bundle.
        outState.putInt("year", year);
        outState.putInt("month", month);
    }

}
