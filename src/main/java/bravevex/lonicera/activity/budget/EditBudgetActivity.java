/*
 * Lets the user create a monthly expense budget, or edit a stored one, for one category or for the
 * month total. onCreate reads the budget id, period, expand state and transfer flag from saved
 * state or the intent, loads any stored budget, then wires the views. The category labels are
 * filled only by onDataRefreshed, which first builds the list of selectable categories and then
 * rebuilds the label view. Choosing a category recomputes budgetLimit, which drives both the hint
 * text and the bounds check in saveBudget. The amount is typed through a calculator dialog or
 * returned by the advice screen, then evaluated, checked and stored before the activity finishes.
 */
package bravevex.lonicera.activity.budget;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import bravevex.android.sdk.calculator.Calculator;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.calculator.NumberKeyboardDialog;
import bravevex.lonicera.database.BudgetDao;
import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.model.Budget;
import bravevex.lonicera.model.BudgetProgress;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.widget.LabelSelectView;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.parser.tree.ParseException2;

/**
 * 编辑预算的页面 
 * 
 */
public class EditBudgetActivity extends TitleActivity {

    /**
     * -1 marks a new budget. onSaveInstanceState writes the id only when it is set, so a restore
     * reads back the same -1 default.
     */
    private long budgetId = -1;//传入的预算ID 
    private Budget budget = null;//该预算信息 
    /**
     * -2 means no category is chosen, and saving and advice are refused. -1 is the month-total
     * entry built in loadCategories. Positive ids are real categories.
     */
    private long categoryId = -2;//要修改或要添加预算的分类ID 
    /**
     * Once true, refreshCategoryLabels shows the full list instead of the first eight entries plus
     * a "more" label. It is kept across recreation.
     */
    private boolean hasExpand = false;//分类是否展开 
    private int year;//年份 
    private int month;//月份 
    /**
     * Null when no category is chosen or the chosen category cannot be found. In that case
     * isAmountWithinLimit accepts any amount and no hint is shown.
     */
    private BudgetProgress budgetLimit = null;//此次添加的预算相关的预算进度 

    private AccountBook accountBook;//账本 
    /**
     * Holds only Category2 objects, typed as Object so sublists can go straight to the label view.
     * indexOfCategory casts every element.
     */
    private List<Object> categories = new ArrayList<>();//分类列表 
    /**
     * Built once in initData and used as the name of the month-total entry.
     */
    private String monthTotalText;//月度总预算文案 
    private boolean transferToNext = false;//是否自动转入下月 

    private Currency currency;//当前货币 

    private LabelSelectView categoryLabelView;//分类选择器 
    private EditText amountEt;//金额输入框 
    private NumberKeyboardDialog calculatorPopup;//计算器 
    private TextView limitTv;//限制文案显示 
    private LinearLayout transferLayout;//转入下月 
    private ImageView transferCheckIv;//转入下月选中 
    private TextView transferNoteTv;//转入下月说明 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.budget_edit);
        initData(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (calculatorPopup != null) {
            calculatorPopup.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The category id is saved as well as the id, because initData reads categoryId only from
        // saved state, never from the intent.
        if (budgetId != -1) {
            outState.putLong("id", budgetId);
        }
        outState.putInt("year", year);
        outState.putInt("month", month);
        outState.putLong("categoryId", categoryId);
        outState.putBoolean("hasExpand", hasExpand);
        outState.putBoolean("autoTransferToNext", transferToNext);
    }

    @Override
    public void onBackPressed() {
        // A back press while the calculator is open closes the calculator only and keeps the page.
        if (calculatorPopup != null && calculatorPopup.isShowing()) {
            calculatorPopup.dismiss();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        // 2000 is the request code passed to openBudgetAdviceForResult. A missing amount arrives
        // as the -1 default and is ignored. toPlainString avoids exponent notation: 1.0E7 is
        // written as "10000000".
        if (requestCode == 2000) {
            if (data != null) {
                double amount = data.getDoubleExtra("amount", -1);
                if (amount != -1) {
                    ViewUtils.setTextAndSelectEnd(amountEt, BigDecimal.valueOf(amount).toPlainString());
                }
            }
        }
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();

        // The order matters: loadCategories settles categoryId and budgetLimit, and
        // refreshCategoryLabels then reads them for the selection, the hint and the transfer
        // check.
        loadCategories();
        refreshCategoryLabels();
    }

    private void initData(Bundle savedInstanceState) {
        accountBook = getAccountBook();
        currency = Currencies.getCurrency(getApplicationContext(), accountBook.currencyCode);

        Calendar calendar = Calendar.getInstance();
        // The calendar is adjusted with the account book's month start before the current year and
        // month are read. These become the defaults for the period.
        DateUtils.setDayOfMonthStart(calendar, accountBook.getMonthStart());
        int nowYear = calendar.get(Calendar.YEAR);
        int nowMonth = calendar.get(Calendar.MONTH);
        boolean autoTransferToNext;
        // Saved state wins over the intent. On a fresh start categoryId stays -2 unless a stored
        // budget supplies one.
        if (savedInstanceState != null) {
            budgetId = savedInstanceState.getLong("id", -1);
            year = savedInstanceState.getInt("year", nowYear);
            month = savedInstanceState.getInt("month", nowMonth);
            categoryId = savedInstanceState.getLong("categoryId", -2);
            hasExpand = savedInstanceState.getBoolean("hasExpand", false);
            autoTransferToNext = savedInstanceState.getBoolean("autoTransferToNext", false);
        } else {
            Intent intent = getIntent();
            budgetId = intent.getLongExtra("id", -1);
            year = intent.getIntExtra("year", nowYear);
            month = intent.getIntExtra("month", nowMonth);
            hasExpand = intent.getBooleanExtra("hasExpand", false);
            autoTransferToNext = intent.getBooleanExtra("autoTransferToNext", false);
        }
        transferToNext = autoTransferToNext;

        if (budgetId != -1) {
            budget = BudgetDao.getBudgetById(getMainDatabase(), budgetId);
            if (budget != null) {
                // A stored budget fixes its own year and month, which override any intent or
                // saved-state values. Its transfer flag is taken on a fresh start only. On a
                // restore, the flag the user set is kept.
                year = budget.year;
                month = budget.month;
                if (savedInstanceState == null) {
                    transferToNext = budget.alert;
                }
                // The stored category fills categoryId only when it is unset, so a category the
                // user picked before recreation survives.
                if (categoryId == -2) {
                    categoryId = budget.categoryId;
                }
            }
        } else {
            budget = null;
        }

        // The month-total label leaves out the year when the period falls in the current year, and
        // shows year and month otherwise.
        monthTotalText = getString(R.string.budget_month_total,
                year == nowYear ? FormatUtils.formatMonthName(getApplicationContext(), month) :
                        FormatUtils.formatYearMonth(getApplicationContext(), year, month));
    }

    private void initViews() {
        // An id whose budget no longer exists leaves budget null, so the page behaves as a new
        // budget in its title and in saveBudget.
        setTitle(budget == null ? R.string.budget_new_budget : R.string.budget_edit_budget);

        setMoreEnabled(false);
        ImageView saveIv = addActionButton(R.drawable.ic_done_white_24dp, 0, null, getString(R.string.com_save));
        saveIv.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        saveIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                saveBudget();
            }
        });

        categoryLabelView = (LabelSelectView) findViewById(R.id.category_lsv);
        categoryLabelView.setLabelTextSize(14);
        categoryLabelView.setSingleSelect(true);
        categoryLabelView.setMinSelectCount(1);
        categoryLabelView.setOnLabelCreateListener(new LabelSelectView.OnLabelCreateListener() {
            @Override
            public void onLabelCreate(TextView labelView, Object label, int position,
                    boolean selected) {
                // Only unselected labels for subcategories, those with a positive id and a
                // positive parent, get the muted colour. The month-total entry with id -1 and
                // top-level categories keep the default colour.
                if (selected) {
                    return;
                }

                if (label == null) {
                    return;
                }

                if (!(label instanceof Category2)) {
                    return;
                }
                Category2 category = (Category2) label;
                if (category.categoryId > 0 && category.parentId > 0) {
                    labelView.setTextColor(getResources().getColor(R.color.skin_content_foreground_cap));
                }
            }
        });
        categoryLabelView.setOnLabelSelectedListener(new LabelSelectView.OnLabelSelectedListener() {
            @Override
            public void onLabelSelected(LabelSelectView labelSelectView, int labelIndex,
                    Object label, View labelView, boolean selectState) {
                // The "more" label is a plain String matched by its text. It is removed, and
                // categories from index 8 onward are appended after the eight already shown, so
                // the full list appears in order. clearDisabled first lifts the disable that
                // refreshCategoryLabels set on position 8.
                if (label.equals(getString(R.string.com_more))) {
                    hasExpand = true;
                    categoryLabelView.clearDisabled();
                    categoryLabelView.removeLabel(label);
                    categoryLabelView.addLabels(categories.subList(8, categories.size()));
                    categoryLabelView.layoutChildren();
                } else {
                    // A subcategory label that loses its selection gets back the muted colour
                    // given in onLabelCreate.
                    if (!selectState) {
                        if (label instanceof Category2) {
                            Category2 category = (Category2) label;
                            if (category.categoryId > 0 && category.parentId > 0) {
                                ((TextView) labelView).setTextColor(getResources()
                                        .getColor(R.color.skin_content_foreground_cap));
                            }
                        }
                    }
                    // Only a selection, not a deselection, changes categoryId. budgetLimit must be
                    // recomputed before refreshLimit, which reads it.
                    if (selectState) {
                        if (label instanceof Category2) {
                            Category2 category = (Category2) label;
                            categoryId = category.categoryId;
                            budgetLimit = createBudgetLimit();
                            refreshLimit();
                            refreshTransferCheck();
                        }
                    }
                }
            }
        });
        categoryLabelView.layoutChildren();

        amountEt = (EditText) findViewById(R.id.amount_et);
        amountEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        // An edited budget starts with its stored amount as plain text, with the cursor at the
        // end.
        if (budget != null) {
            ViewUtils.setTextAndSelectEnd(amountEt, BigDecimal.valueOf(budget.amount).toPlainString());
        }

        findViewById(R.id.ok_tv).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                saveBudget();
            }
        });
        findViewById(R.id.manage_category_tv).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                ActivityNavigator.openCategoryManage(EditBudgetActivity.this);
            }
        });
        findViewById(R.id.advice_tv).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Advice needs a chosen category. Its result returns through onActivityResult
                // under code 2000.
                if (categoryId == -2) {
                    showToast(R.string.budget_select_category);
                    return;
                }
                ActivityNavigator.openBudgetAdviceForResult(EditBudgetActivity.this, 2000,
                        categoryId, year, month);
            }
        });

        TextView currencyTv = (TextView) findViewById(R.id.currency_tv);
        currencyTv.setText(Currencies.getCurrency(getApplicationContext(), accountBook.currencyCode).symbol);
        limitTv = (TextView) findViewById(R.id.limit_tv);

        transferLayout = (LinearLayout) findViewById(R.id.transfer_ll);
        transferCheckIv = (ImageView) findViewById(R.id.transfer_check_iv);
        transferLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideCalculator();
                // The toggle is mirrored into a loaded budget so the flag stays in step.
                // saveBudget assigns it again before writing.
                transferToNext = !transferToNext;
                if (budget != null) {
                    budget.alert = transferToNext;
                }
                refreshTransferCheck();
            }
        });
        transferCheckIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        transferNoteTv = (TextView) findViewById(R.id.transfer_note_tv);
    }

    private void loadCategories() {
        // The list is rebuilt from scratch on every refresh.
        categories.clear();
        List<Category2> expenseCategories = CategoryDao
                .listByType(getMainDatabase(), TransactionType.EXPENSE, getAccountManager().isUseSecondaryCategory());
        if (expenseCategories == null) {
            expenseCategories = new ArrayList<>();
        }
        // The synthetic month-total entry with id -1 is inserted at index 0, so it becomes the
        // fallback selection while it has no budget.
        Category2 allCategory = new Category2();
        allCategory.categoryId = -1;
        allCategory.name = monthTotalText;
        expenseCategories.add(0, allCategory);

        Map<Long, Budget> budgetMap = BudgetDao.getBudgetMap(getMainDatabase(), year, month);
        for (int i = 0; i < expenseCategories.size(); i++) {
            Category2 category = expenseCategories.get(i);
            boolean hasBudget = budgetMap != null && budgetMap.containsKey(category.categoryId);
            // A category is offered only when it has no budget for this year and month, except the
            // category of the budget being edited. Example: editing category 5 while the map holds
            // 5 and 7 shows 5 and hides 7. The month-total entry passes the same test under key
            // -1.
            if (!hasBudget || (budget != null && category.categoryId == budget.categoryId)) {
                categories.add(category);
            }
        }

        // If the current id is not offered, the first entry is chosen. An empty list sets -2, so
        // saving and advice are refused.
        if (!categories.isEmpty()) {
            int index = indexOfCategory(categoryId);
            if (index < 0) {
                categoryId = ((Category2) categories.get(0)).categoryId;
            }
        } else {
            categoryId = -2;
        }

        budgetLimit = createBudgetLimit();
    }

    private void refreshCategoryLabels() {
        // Disabled state, selection and labels are all cleared so nothing from the previous list
        // remains.
        categoryLabelView.clearDisabled();
        categoryLabelView.clearSelection();
        categoryLabelView.clearLabels();

        // When every category already has a budget, one disabled placeholder label is shown
        // instead.
        if (categories.isEmpty()) {
            categoryLabelView.addLabel(getString(R.string.budget_have_budget_all));
            categoryLabelView.disablePosition(0);
        } else if (categories.size() > 8 && !hasExpand && indexOfCategory(categoryId) < 8) {
            categoryLabelView.addLabels(categories.subList(0, 8));
            categoryLabelView.addLabel(getString(R.string.com_more));
            categoryLabelView.disablePosition(8);
        } else {
            categoryLabelView.addLabels(categories);
        }

        if (!categories.isEmpty()) {
            int index = indexOfCategory(categoryId);
            if (index >= 0) {
                categoryLabelView.computeMeasuredHeight(index);
            }
        }
        categoryLabelView.layoutChildren();
        refreshLimit();
        refreshTransferCheck();
    }

    private BudgetProgress createBudgetLimit() {
        // An id of 0 or less, in practice the month-total entry -1, uses the whole-month summary.
        // A positive id uses the summary scoped to that category. A category that no longer exists
        // yields null.
        if (categoryId == -2) {
            return null;
        }
        if (categoryId <= 0) {
            return BudgetDao.getSummary(getMainDatabase(), year, month);
        } else {
            Category2 category = CategoryDao.findById(getMainDatabase(), categoryId);
            if (category == null) {
                return null;
            }
            return BudgetDao.getSummaryByScope(getMainDatabase(), year, month, category);
        }
    }

    private void saveBudget() {
        if (categoryId == -2) {
            showToast(R.string.budget_select_category);
            return;
        }

        // The text may be an expression: Calculator.evaluate turns "100+50" into 150. Division by
        // zero and malformed input get separate toasts, and results of zero or less are rejected.
        String amountText = amountEt.getText().toString().trim();
        if (TextUtils.isEmpty(amountText)) {
            showToast(R.string.budget_input_amount);
            amountEt.requestFocus();
            return;
        }
        double amount;
        try {
            amount = Calculator.evaluate(amountText);
            if (amount <= 0) {
                showToast(R.string.budget_amount_must_more_zero);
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

        // An amount outside the bounds keeps the page open. The hint is shown as a dialog only
        // when buildLimitHint returns text, so a failed ceiling with no enclosing budget only
        // refocuses the field.
        if (!isAmountWithinLimit(amount)) {
            String limitText = buildLimitHint();
            if (!TextUtils.isEmpty(limitText)) {
                showMessageDialog(limitText);
            }
            amountEt.requestFocus();
            return;
        }

        // An edit updates the stored row in place and may move it to the newly chosen category.
        if (budget != null) {
            budget.categoryId = categoryId;
            budget.amount = amount;
            budget.alert = transferToNext;
            BudgetDao.updateBudget(getMainDatabase(), budget);
        } else {
            Budget newBudget = new Budget(BudgetDao.generateId(getMainDatabase()),
                    year, month, categoryId, amount, accountBook.getMonthStart());
            newBudget.alert = transferToNext;
            // Any existing budget for the same year, month and category is deleted before the
            // insert, so a new budget replaces it instead of duplicating it.
            BudgetDao.deleteBudget(getMainDatabase(), year, month, categoryId);
            BudgetDao.insertBudget(getMainDatabase(), newBudget);
        }
        refreshAllData();
        finish();
    }

    private void showCalculator() {
        // A finishing activity must not open a dialog.
        if (isFinishing()) {
            return;
        }
        // The dialog is created once and reused. onDestroy dismisses it.
        if (calculatorPopup == null) {
            calculatorPopup = new NumberKeyboardDialog(this);
            calculatorPopup.setAdjustPadding(true);
            calculatorPopup.setResultListener(new NumberKeyboardDialog.ResultListener() {
                @Override
                public void onResult(String result) {
                    ViewUtils.setTextAndSelectEnd(amountEt, result);
                }
            });
        }
        // The dialog is seeded with the current text, so the calculator continues from what the
        // user typed.
        calculatorPopup.setExpression(amountEt.getText().toString().trim());
        calculatorPopup.show();
    }

    private void hideCalculator() {
        if (calculatorPopup != null) {
            calculatorPopup.dismiss();
        }
    }

    /**
     * Linear search by id that returns the list position, or -1 when the id is absent, for example
     * -2.
     */
    private int indexOfCategory(long categoryId) {
        for (int i = 0; i < categories.size(); i++) {
            if (((Category2) categories.get(i)).categoryId == categoryId) {
                return i;
            }
        }
        return -1;
    }

    private String formatAmount(double value) {
        // Two decimal places with the account book's currency symbol.
        return FormatUtils.formatCurrency(getApplicationContext(), value, 2, currency.symbol);
    }

    private void refreshTransferCheck() {
        // The note under the transfer row is shown only while the flag is on.
        if (transferToNext) {
            transferCheckIv.setImageResource(com.r0adkll.slidr.R.drawable.abc_btn_check_to_on_mtrl_015);
            transferNoteTv.setVisibility(View.VISIBLE);
        } else {
            transferCheckIv.setImageResource(com.r0adkll.slidr.R.drawable.abc_btn_check_to_on_mtrl_000);
            transferNoteTv.setVisibility(View.GONE);
        }
    }

    private void refreshLimit() {
        // The hint line is hidden whenever buildLimitHint returns null or empty text.
        String limitText = buildLimitHint();
        if (TextUtils.isEmpty(limitText)) {
            limitTv.setVisibility(View.GONE);
            return;
        }
        limitTv.setVisibility(View.VISIBLE);
        limitTv.setText(limitText);
    }

    private String buildLimitHint() {
        if (budgetLimit == null) {
            return null;
        }
        // A hint appears only when the progress reports an extra amount or a remaining amount, and
        // at least one of these values is non-negative.
        if (!budgetLimit.hasExtra && !budgetLimit.hasRemaining) {
            return null;
        }
        double restAmount = budgetLimit.getRemaining();
        double shortAmount = budgetLimit.getExtra();
        if (restAmount < 0 && shortAmount < 0) {
            return null;
        }

        Budget totalBudget = budgetLimit.budget;
        // A non-negative remaining amount with an enclosing budget gives the maximum hint, listing
        // that budget's title, its amount, the amount spent and what remains.
        if (restAmount >= 0 && totalBudget != null) {
            return getString(R.string.budget_max_hint,
                    totalBudget.getTitle(getApplicationContext()),
                    formatAmount(totalBudget.amount),
                    formatAmount(budgetLimit.spent),
                    formatAmount(restAmount));
        }
        // Otherwise a non-negative extra amount gives the minimum hint.
        if (shortAmount >= 0) {
            return getString(R.string.budget_min_hint,
                    formatAmount(shortAmount), formatAmount(shortAmount));
        }
        return null;
    }

    private boolean isAmountWithinLimit(double amount) {
        if (budgetLimit == null) {
            return true;
        }
        if (!budgetLimit.hasExtra && !budgetLimit.hasRemaining) {
            return true;
        }
        // The same values as in buildLimitHint set the bounds here, but the ceiling applies even
        // when the progress carries no enclosing budget.
        double restAmount = budgetLimit.getRemaining();
        double shortAmount = budgetLimit.getExtra();
        // A non-negative remaining amount is a ceiling. Example: with 500 remaining, 600 fails and
        // 500 passes.
        if (restAmount >= 0 && amount > restAmount) {
            return false;
        }
        // A non-negative extra amount is a floor. Example: with an extra of 200, 150 fails and 200
        // passes. A negative value skips its check.
        return !(shortAmount >= 0) || !(amount < shortAmount);
    }
}
