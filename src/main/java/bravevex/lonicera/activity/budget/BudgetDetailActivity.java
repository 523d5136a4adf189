/*
 * Shows one budget in detail: its amount, spent and remaining sums, a short list of its expense
 * transactions, a daily expense chart for the budget's month and a monthly chart over six months,
 * each with a green budget-average line and a red expense-average line. onCreate resolves the
 * budget id and builds the views. Each onDataRefreshed then runs loadBudget, which refills the
 * shared lists and averages from the database, and bindBudget, which pushes them into the views;
 * that order is required because binding only reads the fields. Title buttons open transfer or
 * edit screens, or hide the budget after a confirmation dialog.
 */
package bravevex.lonicera.activity.budget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.database.AttachFileDao;
import bravevex.lonicera.database.BudgetDao;
import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.database.TransactionStatistics;
import bravevex.lonicera.model.Budget;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.DailyExpense;
import bravevex.lonicera.model.MonthStat;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.ConfirmDialog2;
import bravevex.lonicera.widget.LineChartView;
import bravevex.lonicera.widget.LinearView;

public class BudgetDetailActivity extends TitleActivity {

    private AccountBook account;
    /**
     * Budget to show; -1 means no id was given or saved, and loadBudget then leaves budget null.
     */
    private long budgetId;
    /**
     * Null when no id is known or the database has no row for it; every click handler checks this
     * before using it.
     */
    private Budget budget;
    /**
     * Currency of the account book, used for the summary and average texts; transaction rows look
     * up their own currency instead.
     */
    private Currency currency;

    private ImageView transferIv;
    private ConfirmDialog2 deleteDialog;
    /**
     * Reads the transactions list directly, so notifyDataSetChanged is enough after loadBudget
     * refills that list.
     */
    private TransactionAdapter transactionAdapter;

    /**
     * Pixel width, green and red colors for the indicator lines, resolved once in initViews before
     * any chart update reads them.
     */
    private int lineWidth;
    private int greenColor;
    private int redColor;

    private LineChartView dayChart;
    /**
     * Filled by loadBudget, one entry per day of the budget month returned by the statistics
     * query, and drawn by updateDayChart.
     */
    private List<DailyExpense> dailyExpenses = new ArrayList<>();
    private double dayExpenseAverage;
    private double dayBudgetAverage;
    private TextView dayExpenseAverageTv;
    private TextView dayBudgetAverageTv;

    private LineChartView monthChart;
    /**
     * Per-month expense sums for the six-month window, filled by loadBudget and drawn by
     * updateMonthChart.
     */
    private List<MonthStat> monthlyExpenses = new ArrayList<>();
    private double monthExpenseAverage;
    private double monthBudgetAverage;
    private TextView monthExpenseAverageTv;
    private TextView monthBudgetAverageTv;

    private TextView budgetTv;
    private TextView usedTv;
    private TextView leftTv;

    /**
     * The same list instance is kept and refilled in place because the adapter holds no copy of
     * its own.
     */
    private List<Transaction> transactions = new ArrayList<>();

    /**
     * Reads the budget and computes every value the views show; it draws nothing itself, so
     * bindBudget must run after it.
     */
    private void loadBudget() {
        if (budgetId != -1) {
            budget = BudgetDao.getBudgetById(getMainDatabase(), budgetId);
            if (budget == null) {
                return;
            }
            int daysInMonth = DateUtils.getDaysInMonth(budget.year, budget.month, account.getMonthStart());
            // Budget spread evenly over the month, e.g. 3000 over 30 days gives 100 per day; abs
            // makes the line positive whatever sign the amount has.
            dayBudgetAverage = Math.abs(budget.amount / daysInMonth);
            long curTime = System.currentTimeMillis();
            // Outside the budget month the expense average uses the whole month's length. Inside
            // it, only the days elapsed so far count, e.g. 500 spent after 10 days gives 50 per
            // day.
            int days = daysInMonth;
            if (curTime >= budget.monthStartTime && curTime <= budget.monthEndTime) {
                days = DateUtils.getDaysBetween(budget.monthStartTime, Math.min(curTime, budget.monthEndTime));
            }
            dayExpenseAverage = budget.spent / days;
        } else {
            budget = null;
        }
        if (budget == null) {
            return;
        }

        // Cleared before the query so that a refresh, or a query returning null or empty, leaves
        // no rows from an earlier load.
        transactions.clear();
        List<Transaction> tmpTransactions = TransactionDao.listExpensesByCategory(getMainDatabase(),
                budget.monthStartTime, budget.monthEndTime, budget.categoryId,
                true, false,
                3);
        if (tmpTransactions != null && !tmpTransactions.isEmpty()) {
            transactions.addAll(tmpTransactions);
        }

        // Daily sums are limited to the budget's own month and category.
        dailyExpenses.clear();
        List<DailyExpense> tmpDayExpenses = TransactionStatistics.loadDailyCategorySummaries(
                getMainDatabase(),
                TransactionType.EXPENSE,
                -1,
                budget.monthStartTime,
                budget.monthEndTime,
                budget.categoryId, true, false);
        if (tmpDayExpenses != null && !tmpDayExpenses.isEmpty()) {
            dailyExpenses.addAll(tmpDayExpenses);
        }

        // Monthly averages cover the current month and the five months before it.
        long monthStart = DateUtils.getDayOfMonthMillis(account.getMonthStart());
        // Moving the month start back five months gives a six-month window. It is anchored on the
        // account's month-start day, not on the budget's year and month.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(monthStart);
        c.add(Calendar.MONTH, -5);
        long pastMonthStart = c.getTimeInMillis();
        long monthEnd = DateUtils.getDayOfMonthEndMillis(account.getMonthStart());
        monthlyExpenses.clear();
        double monthExpenseSum = 0;
        // Stays 0 when the query returns nothing, so the red monthly line then sits at zero.
        monthExpenseAverage = monthExpenseSum;
        List<MonthStat> tmpMonthExpenses = TransactionStatistics.queryMonthlyCategorySummary(
                getMainDatabase(),
                TransactionType.EXPENSE,
                -1,
                pastMonthStart,
                monthEnd,
                account.getMonthStart(),
                budget.categoryId,
                true, false);
        if (tmpMonthExpenses != null && !tmpMonthExpenses.isEmpty()) {
            for (int i = 0; i < tmpMonthExpenses.size(); i++) {
                MonthStat exp = tmpMonthExpenses.get(i);
                monthExpenseSum += exp.amount;
                monthlyExpenses.add(exp);
            }
            // Always divides by 6, even when fewer months return data, and negates the sum. For
            // example, monthly sums totalling -1200 give an average of 200.
            monthExpenseAverage = -monthExpenseSum / 6;
        }
        // Total of all budgets for this category in the same window, over 6. For example, six
        // budgets of 600 give 600.
        monthBudgetAverage = Math.abs(BudgetDao.sumAmount(getMainDatabase(), pastMonthStart, monthEnd, budget.categoryId) / 6);
    }

    /**
     * A missing budget closes the screen with a toast instead of binding empty views.
     */
    private void bindBudget() {
        if (budget == null) {
            showToast(R.string.budgets_not_exists);
            finish();
            return;
        }

        setTitleText(budget.getDisplayTitle(getApplicationContext(), account));
        // The transfer button is hidden when the budget's category id is -1.
        transferIv.setVisibility(budget.categoryId != -1 ? View.VISIBLE : View.GONE);
        transactionAdapter.notifyDataSetChanged();
        updateSummary();
        updateDayChart();
        updateMonthChart();
    }

    private void updateSummary() {
        budgetTv.setText(FormatUtils.formatCurrency(getApplicationContext(), budget.amount, 2, currency.symbol));
        usedTv.setText(FormatUtils.formatCurrency(getApplicationContext(), budget.spent, 2, currency.symbol));
        leftTv.setText(FormatUtils.formatCurrency(getApplicationContext(), budget.remaining, 2, currency.symbol));
        // Zero remaining counts as green; only a negative remainder turns the text red.
        leftTv.setTextColor(getResources().getColor(budget.remaining >= 0 ? R.color.green : R.color.red));
    }

    private void updateDayChart() {
        LineChartView.BarSet barSet = new LineChartView.BarSet();
        for (int i = 0; i < dailyExpenses.size(); i++) {
            DailyExpense dailyExpense = dailyExpenses.get(i);
            // Bars are plotted with the amount negated, and the chart's y formatter negates them
            // back for its labels.
            double v = -dailyExpense.amount;
            String label = "";
            // Only even indices get a day label, e.g. the 1st, 3rd and 5th entries, so the narrow
            // bars' labels do not crowd each other.
            if (i % 2 == 0) {
                label = dailyExpense.day + "";
            }
            barSet.add(new LineChartView.Bar(label,
                    v,
                    getRedColor(),
                    getRedColor(),
                    dailyExpense));
        }
        dayChart.setBarSet(barSet);
        // Clearing first keeps repeated refreshes from stacking extra indicator lines on the
        // chart.
        dayChart.clearIndicatorLines();

        dayChart.addIndicatorLine(new LineChartView.IndicatorLine(
                dayBudgetAverage, lineWidth, greenColor,
                DensityUtils.dpToPx(getApplicationContext(), 64),
                DensityUtils.dpToPx(getApplicationContext(), 8))
        );
        dayChart.addIndicatorLine(new LineChartView.IndicatorLine(
                dayExpenseAverage, lineWidth, redColor,
                DensityUtils.dpToPx(getApplicationContext(), 16),
                DensityUtils.dpToPx(getApplicationContext(), 64))
        );

        // A redraw is requested because the bar set and lines were replaced after the last draw.
        dayChart.invalidate();
        dayExpenseAverageTv.setText(FormatUtils.formatCurrency(getApplicationContext(), -dayExpenseAverage, 2, currency.symbol));
        dayBudgetAverageTv.setText(FormatUtils.formatCurrency(getApplicationContext(), -dayBudgetAverage, 2, currency.symbol));
    }

    private void updateMonthChart() {
        LineChartView.BarSet barSet = new LineChartView.BarSet();
        for (int i = 0; i < monthlyExpenses.size(); i++) {
            MonthStat monthStat = monthlyExpenses.get(i);
            double v = -monthStat.amount;
            // The month value is shifted by one for display, so a MonthStat month of 0 is labeled
            // 1.
            String label = "" + (monthStat.month + 1);
            barSet.add(new LineChartView.Bar(label,
                    v,
                    getRedColor(),
                    getRedColor(),
                    monthStat));
        }
        monthChart.setBarSet(barSet);
        monthChart.clearIndicatorLines();

        monthChart.addIndicatorLine(new LineChartView.IndicatorLine(
                monthBudgetAverage, lineWidth, greenColor,
                DensityUtils.dpToPx(getApplicationContext(), 64),
                DensityUtils.dpToPx(getApplicationContext(), 8))
        );
        monthChart.addIndicatorLine(new LineChartView.IndicatorLine(
                monthExpenseAverage, lineWidth, redColor,
                DensityUtils.dpToPx(getApplicationContext(), 16),
                DensityUtils.dpToPx(getApplicationContext(), 64))
        );

        monthChart.invalidate();
        monthExpenseAverageTv.setText(FormatUtils.formatCurrency(getApplicationContext(), -monthExpenseAverage, 2, currency.symbol));
        monthBudgetAverageTv.setText(FormatUtils.formatCurrency(getApplicationContext(), -monthBudgetAverage, 2, currency.symbol));
    }

    private void initViews() {
        // Builds the title buttons, list and charts and caches sizes and colors. It loads no data,
        // so every handler here checks budget for null at click time.
        setMoreEnabled(false);

        transferIv = addActionButton(R.drawable.ic_move_24dp, 0, null, getString(R.string.budget_transfer));
        transferIv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        transferIv.setPadding(DensityUtils.dpToPx(this, 12), 0, DensityUtils.dpToPx(this, 12), 0);
        transferIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (budget == null) {
                    showToast(R.string.budgets_not_exists);
                    return;
                }
                // The budget's year, month and id are handed on to the transfer screen.
                ActivityNavigator.openBudgetTransfer(BudgetDetailActivity.this, budget.year, budget.month, budget.id);
            }
        });


        ImageView editIv = addActionButton(R.drawable.ic_action_edit, 0, null, getString(R.string.com_edit));
        editIv.setPadding(DensityUtils.dpToPx(this, 12), 0, DensityUtils.dpToPx(this, 12), 0);
        editIv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        editIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (budget != null) {
                    ActivityNavigator.openEditBudget(BudgetDetailActivity.this, budget.id, -1, -1);
                } else {
                    showToast(R.string.budgets_not_exists);
                }
            }
        });

        ImageView deleteIv = addActionButton(R.drawable.ic_delete_black_24dp, 0, null, getString(R.string.app_delete));
        deleteIv.setPadding(DensityUtils.dpToPx(this, 12), 0, DensityUtils.dpToPx(this, 12), 0);
        deleteIv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        deleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });


        budgetTv = findViewById(R.id.budget_tv);
        usedTv = findViewById(R.id.used_tv);
        leftTv = findViewById(R.id.left_tv);


        // Dividers are 1 pixel tall with 16dp margins on each side.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        dividerParams.leftMargin = DensityUtils.dpToPx(getApplicationContext(), 16);
        dividerParams.rightMargin = DensityUtils.dpToPx(getApplicationContext(), 16);

        LinearView transactionsLV = findViewById(R.id.trans_lv);
        transactionsLV.setDividerLayoutParams(dividerParams);
        transactionsLV.setDividerEnabled(true);
        transactionsLV.setDividerResource(R.color.skin_content_divider);
        transactionAdapter = new TransactionAdapter();
        transactionsLV.setAdapter(transactionAdapter);

        TextView moreTransactionTv = findViewById(R.id.more_trans_tv);
        moreTransactionTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (budget == null) {
                    showToast(R.string.budgets_not_exists);
                    return;
                }

                // Builds a filter for the full list of this budget's expenses in its month, sorted
                // by largest amount first.
                TransactionFilter transactionFilter = new TransactionFilter();
                transactionFilter.label = budget.getDisplayTitle(getApplicationContext(), account);
                transactionFilter.type = TransactionType.EXPENSE;
                transactionFilter.minDatePosted = budget.monthStartTime;
                transactionFilter.maxDatePosted = budget.monthEndTime;
                // A category is added only when its id is positive; otherwise the filter covers
                // all expenses in the month under the budget's title.
                if (budget.categoryId > 0) {
                    transactionFilter.addCategoryId(budget.categoryId);
                }
                transactionFilter.includeParentCategory = true;
                transactionFilter.includeInBudget = false;
                transactionFilter.sortOrder = TransactionFilter.SortOrder.AMOUNT_DESC;
                ActivityNavigator.openTransactions(BudgetDetailActivity.this, transactionFilter);
            }
        });


        // These fields must be set before updateDayChart and updateMonthChart add indicator lines.
        lineWidth = DensityUtils.dpToPx(getApplicationContext(), 1);
        greenColor = getResources().getColor(R.color.green);
        redColor = getResources().getColor(R.color.red);


        dayChart = findViewById(R.id.day_chart);
        dayChart.setYValueDescriptor(new LineChartView.ValueFormatter() {
            @Override
            public String format(double v) {
                // The integer cast truncates toward zero before negating, e.g. 12.7 is labeled
                // -12, which undoes the negation applied to the bar values.
                return (-(int) v) + "";
            }
        });
        dayChart.setYLineThickness(1);
        dayChart.setXAxisThickness(1);
        dayChart.setYLineColor(getResources().getColor(R.color.skin_bar_chart_y_lines));
        dayChart.setAxisColor(getResources().getColor(R.color.skin_bar_chart_axis));
        dayChart.setBarPaddingRight(DensityUtils.dpToPx(getApplicationContext(), 4));
        dayChart.setBarPaddingLeft(DensityUtils.dpToPx(getApplicationContext(), 4));
        dayChart.setLabelFontSize(8);
        dayChart.setXLabelPosGap(DensityUtils.dpToPx(getApplicationContext(), 6));
        dayChart.setXLabelNegGap(DensityUtils.dpToPx(getApplicationContext(), 4));
        dayChart.setLabelFontColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        dayChart.setBarSelected(false);
        dayChart.setMinBarWidth(DensityUtils.dpToPx(getApplicationContext(), 0));
        dayChart.setMinBarGap(DensityUtils.dpToPx(getApplicationContext(), 0));
        dayChart.setPolylineThickness(DensityUtils.dpToPx(getApplicationContext(), 1));
        dayChart.setDotRadius(DensityUtils.dpToPx(getApplicationContext(), 2));
        dayExpenseAverageTv = findViewById(R.id.expense_day_average_amount_tv);
        dayBudgetAverageTv = findViewById(R.id.budget_day_average_amount_tv);


        // Configured the same way as the day chart, so a style change here is usually needed there
        // too.
        monthChart = findViewById(R.id.month_chart);
        monthChart.setYValueDescriptor(new LineChartView.ValueFormatter() {
            @Override
            public String format(double v) {
                return (-(int) v) + "";
            }
        });
        monthChart.setYLineThickness(1);
        monthChart.setXAxisThickness(1);
        monthChart.setYLineColor(getResources().getColor(R.color.skin_bar_chart_y_lines));
        monthChart.setAxisColor(getResources().getColor(R.color.skin_bar_chart_axis));
        monthChart.setBarPaddingRight(DensityUtils.dpToPx(getApplicationContext(), 4));
        monthChart.setBarPaddingLeft(DensityUtils.dpToPx(getApplicationContext(), 4));
        monthChart.setLabelFontSize(8);
        monthChart.setXLabelPosGap(DensityUtils.dpToPx(getApplicationContext(), 6));
        monthChart.setXLabelNegGap(DensityUtils.dpToPx(getApplicationContext(), 4));
        monthChart.setLabelFontColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        monthChart.setBarSelected(false);
        monthChart.setMinBarWidth(DensityUtils.dpToPx(getApplicationContext(), 0));
        monthChart.setMinBarGap(DensityUtils.dpToPx(getApplicationContext(), 0));
        monthChart.setPolylineThickness(DensityUtils.dpToPx(getApplicationContext(), 1));
        monthChart.setDotRadius(DensityUtils.dpToPx(getApplicationContext(), 2));
        monthExpenseAverageTv = findViewById(R.id.expense_month_average_amount_tv);
        monthBudgetAverageTv = findViewById(R.id.budget_month_average_amount_tv);
    }

    /**
     * Resolves the same color as the redColor field, but reads it from resources on each call.
     */
    private int getRedColor() {
        return getResources().getColor(R.color.red);
    }

    /**
     * Adapter over the activity's transactions list; item ids are simply positions.
     */
    private class TransactionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return transactions.size();
        }

        @Override
        public Object getItem(int position) {
            return transactions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for every call, and each row also queries the database for
            // attachments.
            View view = LayoutInflater.from(BudgetDetailActivity.this).inflate(R.layout.main_home_transaction_item, null);
            final Transaction trans = (Transaction) getItem(position);

            TextView merchantTv = view.findViewById(R.id.merchant_tv);
            TextView amountTv = view.findViewById(R.id.amount_tv);
            TextView categoryTv = view.findViewById(R.id.category_tv);
            TextView timeTv = view.findViewById(R.id.time_tv);
            ImageView imageIv = view.findViewById(R.id.image_iv);
            imageIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
            // The attachment icon appears only when the transaction has files stored.
            imageIv.setVisibility(AttachFileDao.hasTransactionFiles(getMainDatabase(), trans.id) ? View.VISIBLE : View.GONE);

            String currencySymbol = Currencies.getCurrency(getApplicationContext(), trans.currencyCode).symbol;
            amountTv.setText(FormatUtils.formatCurrency(getApplicationContext(), trans.amount, 2, currencySymbol));
            // datePosted is multiplied by 1000, from seconds to the milliseconds the formatter
            // expects.
            timeTv.setText(FormatUtils.formatLocalizedDate(getApplicationContext(), trans.datePosted * 1000L));
            amountTv.setTextColor(getResources().getColor(R.color.skin_content_foreground));
            // The merchant_tv view receives the category name and category_tv receives the
            // transaction's name.
            merchantTv.setText(trans.getCategoryName(getApplicationContext()));
            categoryTv.setText(trans.getName(getApplicationContext()));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.openEditTransaction(BudgetDetailActivity.this, trans.id);
                }
            });

            return view;
        }
    }

    /**
     * The dialog is built only once. Its message is fixed with the budget title as it stood at
     * that first call.
     */
    private void showDeleteDialog() {
        if (budget == null) {
            showToast(R.string.budgets_not_exists);
            return;
        }
        if (deleteDialog == null) {
            deleteDialog = new ConfirmDialog2(this);
            String budgetTitle = budget.getDisplayTitle(getApplicationContext(), account);
            // A positive category id selects the first hint text; all other budgets use the
            // second.
            if (budget.categoryId > 0) {
                deleteDialog.setMessage(getString(R.string.budgets_delete_budget_hint, budgetTitle));
            } else {
                deleteDialog.setMessage(getString(R.string.budgets_delete_budget_hint2, budgetTitle));
            }
            deleteDialog.setDoneButton(R.string.app_delete, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDialog.dismiss();

                    // Hides the row for budgetId, then asks all screens to refresh before this one
                    // closes.
                    BudgetDao.hideBudget(getMainDatabase(), budgetId);
                    refreshAllData();

                    finish();
                    showToast(R.string.com_deleted);
                }
            });
        }
        deleteDialog.show();
    }

    /**
     * Sets the account, its currency and budgetId. A saved "id" wins over the intent's extra, so a
     * recreated activity keeps the budget it was showing.
     */
    private void loadArguments(Bundle savedInstanceState) {
        this.account = getAccountBook();
        this.currency = Currencies.getCurrency(getApplicationContext(), account.currencyCode);

        if (savedInstanceState != null) {
            budgetId = savedInstanceState.getLong("id", -1);
        } else {
            budgetId = getIntent().getLongExtra("id", -1);
        }
        // Without a usable id, a positive "categoryId" extra is resolved to that category's budget
        // for the current month.
        if (budgetId <= 0) {
            long categoryId = getIntent().getLongExtra("categoryId", -1);
            if (categoryId > 0) {
                int monthStartDate = getAccountBook().getMonthStart();
                Calendar calendar = Calendar.getInstance();
                // The calendar is moved to the account's month start so that year and month match
                // how budget periods are keyed.
                DateUtils.setDayOfMonthStart(calendar, monthStartDate);
                int year = DateUtils.getYear(calendar.getTimeInMillis());
                int month = DateUtils.getMonth(calendar.getTimeInMillis());
                Budget budget = BudgetDao.getBudget(getMainDatabase(), year, month, categoryId);
                if (budget != null) {
                    budgetId = budget.id;
                } else {
                    Category2 category = CategoryDao.findById(getMainDatabase(), categoryId);
                    if (category != null) {
                        showToast(getString(R.string.budget_no_exists_in_this_month, category.name));
                    } else {
                        showToast(R.string.budgets_not_exists);
                    }
                    finish();
                }
            }
        }
    }

    /**
     * Reloads and rebinds on every data refresh, including after an edit or transfer made in
     * another screen.
     */
    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();
        loadBudget();
        bindBudget();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.budget_detail);

        loadArguments(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a dialog that is still showing from outliving its destroyed
        // activity window.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        super.onDestroy();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved for -1, so a restore falls back to the intent extras.
        if (budgetId != -1) {
            outState.putLong("id", budgetId);
        }
    }

}
