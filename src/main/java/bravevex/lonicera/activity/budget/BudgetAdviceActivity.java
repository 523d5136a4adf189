/*
 * Shows a budget suggestion for one category, or for the month total, in a chosen year and month.
 * The suggestion is built from a SpendingReport loaded off the main thread. onCreate reads the
 * category, year and month from the saved state or the launching Intent, wires the views, and
 * starts AdviceLoadTask. That task stores the report in budgetAdvice and copies its transactions
 * into the list the adapter reads. refresh then redraws every section from that shared state, and
 * runs again whenever the new-expense text changes or a transaction's split flag is toggled.
 * Pressing accept returns the computed suggestion to the caller as the "amount" result extra.
 */
package bravevex.lonicera.activity.budget;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.android.sdk.calculator.Calculator;
import bravevex.android.sdk.stats.DescriptiveStatistics;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.calculator.NumberKeyboardDialog;
import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.SpendingReport;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.widget.LinearView;

public class BudgetAdviceActivity extends TitleActivity {
    /**
     * Account book from getAccountBook(), set in initArguments before initViews runs, since both
     * the currency lookup and the load task read it.
     */
    private AccountBook settings;
    private Currency currency;

    private long categoryId;
    private int year;
    private int month;

    private ScrollView contentView;
    private TextView emptyView;

    /**
     * Null until AdviceLoadTask finishes, and stays null if SpendingReport.load returns null;
     * refresh shows the empty view in that case.
     */
    private SpendingReport budgetAdvice;

    private TextView acceptView;
    private TextView newExpenseAmountView;

    private TextView estimatedAmountView;

    private TextView unconventionalTotalView;
    private LinearView unconventionalView;

    /**
     * Backing list for TransactionAdapter; it is cleared and refilled in place, never replaced, so
     * the adapter keeps reading the same object.
     */
    private List<Transaction> transactions = new ArrayList<Transaction>();
    private TransactionAdapter transactionAdapter;

    private TextView rewardsView;

    private EditText newExpenseEdit;
    private NumberKeyboardDialog calculatorDialog;

    private LinearLayout unconventionalLayout;
    private LinearLayout recommendedLayout;
    private LinearLayout rewardsLayout;

    /**
     * Loads the report in doInBackground and hands it to the activity's fields only in
     * onPostExecute, so budgetAdvice and transactions are changed on the main thread alone.
     */
    private class AdviceLoadTask extends AsyncTask<Void, Void, Void> {
        private SpendingReport budget = null;

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            budget = SpendingReport.load(getMainDatabase(), categoryId, year, month, settings.getMonthStart());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The loading dialog is dismissed before the isFinishing check, so it is closed even
            // when the results are dropped.
            dismissLoadingDialog();

            if (isFinishing()) {
                return;
            }

            budgetAdvice = budget;

            transactions.clear();
            // A null report, or one without transactions, leaves the list empty, so the
            // unconventional section has no rows.
            if (budgetAdvice != null && budgetAdvice.hasTransactions()) {
                transactions.addAll(budget.getTransactions());
            }
            refresh();
        }
    }

    /**
     * Entry point for every redraw. It can run before the load finishes, from the text watcher,
     * and then shows only the title and the empty view. The title is refreshed on every call.
     */
    private void refresh() {
        updateTitle();

        if (budgetAdvice == null) {
            emptyView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);

            // These four updaters dereference budgetAdvice without a null check of their own, so
            // they must only run from this non-null branch.
            updateSummary();
            updateDayAverage();
            updateUnconventional();
            updateRewards();
        }

    }

    private void initViews() {
        // Assigns both the ScrollView holding the report and the TextView shown when no report
        // exists; refresh toggles between them.
        setMoreEnabled(false);
        emptyView = (TextView) findViewById(R.id.empty_tv);
        contentView = (ScrollView) findViewById(R.id.content_sv);

        recommendedLayout = (LinearLayout) findViewById(R.id.recommended_ll);
        newExpenseAmountView = (TextView) findViewById(R.id.recommended_amount_tv);

        acceptView = (TextView) findViewById(R.id.accept_tv);
        acceptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (budgetAdvice == null) {
                    return;
                }
                // Uses the same calculateSuggestion input as the last line of the summary, so the
                // returned amount matches what the user last saw.
                double suggestion = budgetAdvice.calculateSuggestion(getNewExpenseAmount());

                Intent data = new Intent();
                data.putExtra("amount", suggestion);
                setResult(RESULT_OK, data);
                finish();
            }
        });


        estimatedAmountView = (TextView) findViewById(R.id.estimated_amount_tv);

        unconventionalLayout = (LinearLayout) findViewById(R.id.trans_ll);
        unconventionalView = (LinearView) findViewById(R.id.trans_lv);
        // Dividers are 1 px high and inset 16 dp on each side, with the dp value converted to
        // pixels for this device.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        dividerParams.leftMargin = DensityUtils.dpToPx(getApplicationContext(), 16.0F);
        dividerParams.rightMargin = DensityUtils.dpToPx(getApplicationContext(), 16.0F);
        unconventionalView.setDividerLayoutParams(dividerParams);
        unconventionalView.setDividerEnabled(true);
        unconventionalView.setDividerResource(R.color.skin_content_divider);

        unconventionalTotalView = (TextView) findViewById(R.id.unconventional_total_amount_tv);
        transactionAdapter = new TransactionAdapter();
        unconventionalView.setAdapter(transactionAdapter);


        rewardsLayout = (LinearLayout) findViewById(R.id.rewards_ll);
        rewardsView = (TextView) findViewById(R.id.rewards_tv);

        // This local shadows the currency field but is resolved from the same currency code, so
        // the symbol shown matches the one used for the unconventional total.
        Currency currency = Currencies.getCurrency(getApplicationContext(), settings.currencyCode);
        TextView currencyView = (TextView) findViewById(R.id.currency_tv);
        currencyView.setText(currency.symbol);

        newExpenseEdit = (EditText) findViewById(R.id.new_expense_et);
        // Clicking and gaining focus both open the number keyboard dialog, and losing focus closes
        // it, so the field is edited through that dialog.
        newExpenseEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCalculator();
            }
        });
        newExpenseEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCalculator();
                } else {
                    hideCalculator();
                }
            }
        });
        newExpenseEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every text change redraws the whole report, so the summary and suggestion follow
                // the typed amount immediately.
                refresh();
            }
        });
    }

    // Recommended amount = estimated amount - unconventional expenses + rewards + new expense
    private void updateSummary() {
        // Builds three text lines: the formula in words, the same formula with numbers, and the
        // suggestion. The unconventional and rewards terms appear only when the report has
        // transactions or is under budget, so the words and numbers always have the same terms.
        StringBuilder totalAmountBuilder = new StringBuilder();
        totalAmountBuilder.append(("=") + " ");
        totalAmountBuilder.append(getString(R.string.budget_estimated_amount));
        if (budgetAdvice.hasTransactions()) {
            totalAmountBuilder.append(" ").append("-").append(" ")
                    .append(getString(R.string.budget_unconventional_expenses));
        }
        if (budgetAdvice.isUnderBudget()) {
            totalAmountBuilder.append(" ").append("+").append(" ")
                    .append(getString(R.string.budget_budget_performance_rewards));
        }
        totalAmountBuilder.append(" ").append("+").append(" ")
                .append(getString(R.string.budget_new_expense));

        totalAmountBuilder.append("\n\n");
        totalAmountBuilder.append(("=") + " ");
        double averageDaily = Math.abs(budgetAdvice.getAverageDaily());
        int dayOfYear = budgetAdvice.getDayOfYear();
        // Example: an average daily value of -30 over 31 days gives an absolute 30 × 31 = 930.00
        // as the estimated amount.
        double estimatedTotalAmount = averageDaily * dayOfYear;
        totalAmountBuilder.append(formatAmount(estimatedTotalAmount));
        if (budgetAdvice.hasTransactions()) {
            double recurringTotal = Math.abs(budgetAdvice.getRecurringTotal());
            totalAmountBuilder.append(" ").append("-").append(" ")
                    .append(formatAmount(recurringTotal));
        }

        if (budgetAdvice.isUnderBudget()) {
            // The sign is taken from the overflow itself, and its magnitude is scaled by the same
            // threshold used in updateRewards.
            double overflow = budgetAdvice.getOverflow();
            totalAmountBuilder.append(" ")
                    .append(overflow >= 0 ? "+" : "-")
                    .append(" ")
                    .append(formatAmount(Math.abs(overflow) * SpendingReport.getThreshold()));
        }

        double newExpenseAmount = getNewExpenseAmount();
        // A negative new expense, such as an input of -50, shows as "- 50.00" rather than "+
        // -50.00".
        totalAmountBuilder.append(newExpenseAmount >= 0 ? " " + "+" + " " : " " + "-" + " ")
                .append(formatAmount(Math.abs(newExpenseAmount)));

        totalAmountBuilder.append("\n\n");
        double suggestion = budgetAdvice.calculateSuggestion(getNewExpenseAmount());
        totalAmountBuilder.append(("≈") + " ")
                .append(formatAmount(suggestion));

        newExpenseAmountView.setText(totalAmountBuilder.toString());
    }

    /**
     * The section is hidden unless the report is under budget. When shown, it gives the rewards as
     * the leftover in the report's month times the threshold percentage, first in words, then with
     * the overflow value, then as the product.
     */
    private void updateRewards() {
        if (!budgetAdvice.isUnderBudget()) {
            rewardsLayout.setVisibility(View.GONE);
            return;
        }
        rewardsLayout.setVisibility(View.VISIBLE);

        String multiply = getString(R.string.calculator_symbol_multiply);
        String equalSign = "=" + " ";

        StringBuilder rewardsBuilder = new StringBuilder();
        rewardsBuilder.append(equalSign)
                .append(getString(R.string.budget_left_in, FormatUtils.formatMonthName(getApplicationContext(), budgetAdvice.getMonth())))
                .append(" ").append(multiply).append(" ")
                .append(FormatUtils.formatPercent(SpendingReport.getThreshold(), 0, false));

        rewardsBuilder.append("\n\n")
                .append(equalSign)
                .append(formatAmount(budgetAdvice.getOverflow()))
                .append(" ").append(multiply).append(" ")
                .append(FormatUtils.formatPercent(SpendingReport.getThreshold(), 0, false));
        rewardsBuilder.append("\n\n")
                .append(equalSign)
                .append(formatAmount(budgetAdvice.getOverflow() * SpendingReport.getThreshold()));

        rewardsView.setText(rewardsBuilder.toString());
    }

    /**
     * The null check here is redundant with refresh's, but it keeps this method usable on its own.
     * The adapter is notified so LinearView rebuilds rows from the refilled transactions list.
     */
    private void updateUnconventional() {
        if (budgetAdvice == null || !budgetAdvice.hasTransactions()) {
            unconventionalLayout.setVisibility(View.GONE);
            return;
        }

        unconventionalLayout.setVisibility(View.VISIBLE);
        unconventionalTotalView.setText(FormatUtils.formatCurrency(getApplicationContext(), budgetAdvice.getRecurringTotal(), 2, currency.symbol));
        transactionAdapter.notifyDataSetChanged();
    }

    /**
     * Shows how the estimated amount is derived: the day average for the report's month times
     * getDayOfYear, in words, with numbers, and as the product. The product equals
     * estimatedTotalAmount in updateSummary.
     */
    private void updateDayAverage() {
        String multiply = getString(R.string.calculator_symbol_multiply);
        String equalSign = "=" + " ";

        StringBuilder dayAverageBuilder = new StringBuilder();
        dayAverageBuilder.append(equalSign)
                .append(getString(R.string.budget_day_average_expense_in, FormatUtils.formatMonthName(getApplicationContext(), budgetAdvice.getMonth())))
                .append(" ").append(multiply).append(" ")
                .append(budgetAdvice.getDayOfYear());

        dayAverageBuilder.append("\n\n")
                .append(equalSign)
                .append(formatAmount(Math.abs(budgetAdvice.getAverageDaily())))
                .append(" ").append(multiply).append(" ")
                .append(budgetAdvice.getDayOfYear());

        dayAverageBuilder.append("\n\n")
                .append(equalSign)
                .append(formatAmount(Math.abs(budgetAdvice.getAverageDaily()) * budgetAdvice.getDayOfYear()));

        estimatedAmountView.setText(dayAverageBuilder.toString());
    }

    private void updateTitle() {
        // A categoryId of zero or less, including the -1 default, means the month total. Any other
        // id uses the category's display name, or a generic title if no category is found.
        Category2 category2 = CategoryDao.findById(getMainDatabase(), categoryId);
        String title;
        if (categoryId <= 0) {
            int currentYear = DateUtils.getYearOfMonthDay(settings.getYearStart(), settings.getMonthStart());
            // The year is added to the month name only when the selected year differs from the
            // current budget year, which comes from the book's year and month start.
            if (year == currentYear) {
                title = getString(R.string.budget_month_total, FormatUtils.formatMonthName(getApplicationContext(), month));
            } else {
                title = getString(R.string.budget_month_total, FormatUtils.formatYearMonth(getApplicationContext(), year, month));
            }
        } else {
            if (category2 != null) {
                title = category2.getDisplayName();
            } else {
                title = getString(R.string.budget_give_me_advice);
            }
        }
        setTitleText(title);
    }

    /**
     * Evaluates the field text as a calculator expression and passes the result through
     * DescriptiveStatistics.round with 2. Empty or invalid text makes evaluate throw, and the
     * catch leaves the amount at 0.00, so callers never see an exception.
     */
    private double getNewExpenseAmount() {
        String newExpense = newExpenseEdit.getText().toString().trim();
        double amount = 0.00;
        try {
            amount = Calculator.evaluate(newExpense);
            amount = DescriptiveStatistics.round(amount, 2);
        } catch (Throwable e) {
        }
        return amount;
    }

    private void showCalculator() {
        if (isFinishing()) {
            return;
        }

        // The dialog is created once and reused. Each time it opens it is seeded with the current
        // field text, and its result is written back to the field, which triggers refresh through
        // the text watcher.
        if (calculatorDialog == null) {
            calculatorDialog = new NumberKeyboardDialog(this);
            calculatorDialog.setAdjustPadding(true);
            calculatorDialog.setResultListener(new NumberKeyboardDialog.ResultListener() {
                @Override
                public void onResult(String text) {
                    ViewUtils.setTextAndSelectEnd(newExpenseEdit, text);
                }
            });
        }
        String amountSeed = newExpenseEdit.getText().toString().trim();
        calculatorDialog.setExpression(amountSeed);
        calculatorDialog.show();
    }

    private void hideCalculator() {
        if (calculatorDialog != null) {
            calculatorDialog.dismiss();
        }
    }


    /**
     * Supplies rows from the transactions field; item ids are simply positions.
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
            // A fresh row is inflated on every call and convertView is not reused.
            View view = LayoutInflater.from(BudgetAdviceActivity.this).inflate(R.layout.budget_advice_transaction_item, null);
            final Transaction transaction = transactions.get(position);

            TextView merchantView = (TextView) view.findViewById(R.id.merchant_tv);

            TextView amountView = (TextView) view.findViewById(R.id.amount_tv);

            TextView categoryView = (TextView) view.findViewById(R.id.category_tv);

            TextView timeView = (TextView) view.findViewById(R.id.time_tv);

            ImageView checkIv = (ImageView) view.findViewById(R.id.check_iv);
            checkIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));

            Currency currency = Currencies.getCurrency(getApplicationContext(), transaction.currencyCode);
            amountView.setText(FormatUtils.formatCurrency(getApplicationContext(), transaction.amount, 2, currency.symbol));
            // datePosted is multiplied by 1000 before formatting, so it is treated as seconds and
            // converted to milliseconds.
            timeView.setText(FormatUtils.formatLocalizedDate(getApplicationContext(), transaction.datePosted * 1000L));
            amountView.setTextColor(getResources().getColor(R.color.skin_content_foreground));

            merchantView.setText(transaction.getName(getApplicationContext()));
            categoryView.setText(transaction.getCategoryName(getApplicationContext()));
            // The check image shows the split flag of this Transaction object, and tapping it
            // flips that flag on the shared object, then redraws every section.
            checkIv.setImageResource(transaction.split ? com.r0adkll.slidr.R.drawable.abc_btn_check_to_on_mtrl_015 : com.r0adkll.slidr.R.drawable.abc_btn_check_to_on_mtrl_000);
            checkIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    transaction.split = !transaction.split;
                    refresh();
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row itself, outside the check image, opens the transaction
                    // editor for this transaction's id.
                    ActivityNavigator.openEditTransaction(BudgetAdviceActivity.this, transaction.id);
                }
            });
            return view;
        }
    }

    private String formatAmount(double amount) {
        return FormatUtils.formatDecimal(amount, 2);
    }

    private void initArguments(Bundle savedInstanceState) {
        settings = getAccountBook();
        currency = Currencies.getCurrency(getApplicationContext(), settings.currencyCode);

        // The default year and month are read after DateUtils.setDayOfMonthStart applies the
        // book's month start to now. The month is a Calendar.MONTH value.
        Calendar now = Calendar.getInstance();
        DateUtils.setDayOfMonthStart(now, settings.getMonthStart());
        int currentYear = now.get(Calendar.YEAR);
        int currentMonth = now.get(Calendar.MONTH);

        // Saved state takes priority over the Intent, so a recreated activity keeps its selection.
        // The keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            categoryId = savedInstanceState.getLong("categoryId", -1L);
            year = savedInstanceState.getInt("year", currentYear);
            month = savedInstanceState.getInt("month", currentMonth);
        } else {
            Intent intent = getIntent();
            categoryId = intent.getLongExtra("categoryId", -1L);
            year = intent.getIntExtra("year", currentYear);
            month = intent.getIntExtra("month", currentMonth);
        }
    }

    @Override
    public void onBackPressed() {
        // If the keyboard dialog is showing, the first back press only closes it, and a second
        // back press leaves the activity.
        if (calculatorDialog != null && calculatorDialog.isShowing()) {
            calculatorDialog.dismiss();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.budget_advice);
        // Arguments must be read before initViews, which needs settings for the currency lookup,
        // and before the load task, which reads categoryId, year and month.
        initArguments(savedInstanceState);
        initViews();

        new AdviceLoadTask().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the keyboard dialog from outliving the activity's window.
        if (calculatorDialog != null) {
            calculatorDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("categoryId", categoryId);
        outState.putInt("year", year);
        outState.putInt("month", month);
    }

}
