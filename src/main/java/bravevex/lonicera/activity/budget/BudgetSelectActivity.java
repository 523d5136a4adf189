/*
 * Lists the category budgets of one year and month so the user can pick one, and returns the
 * picked budget's id to the caller as an OK result. onCreate first runs initData, which reads the
 * year, the month and an excluded budget id from saved state or the launching intent and works out
 * how many days of the budget month have passed. It then runs initViews, which attaches
 * BudgetItemAdapter to the list. onDataRefreshed rebuilds the shared budgets list from the
 * database, leaving out the excluded budget and budgets tied to it, and switches between the list
 * and the empty text. The adapter draws each row from that list, the day counts and the currency
 * symbol set in initData.
 */
package bravevex.lonicera.activity.budget;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.model.Budget;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.database.BudgetDao;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.ProgressChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 预算选择界面
 */
public class BudgetSelectActivity extends TitleActivity {

    private ListView listView;
    private TextView emptyTv;
    private BaseAdapter adapter;
    /**
     * Filled only by onDataRefreshed and read by the adapter by position; it is cleared before
     * each rebuild so a refresh never duplicates rows.
     */
    private List<Budget> budgets = new ArrayList<Budget>();

    private AccountBook book;
    private int year;
    private int month;

    /**
     * totalDays and elapsedDays are set once in initData and give the expected-progress ratio
     * elapsedDays / totalDays, used both for the status colour and for the chart's mark line.
     */
    private int totalDays;
    private int elapsedDays;
    private String currencySymbol;
    /**
     * Id of the budget already chosen on the other side of a transfer; -1 means none, and the
     * budget is only looked up when the id is greater than zero.
     */
    private long otherBudgetId = -1;

    private void initViews() {
        setTitle(R.string.budget_transfer_select_budget);
        setMoreEnabled(false);

        listView = (ListView) findViewById(R.id.lv);
        emptyTv = (TextView) findViewById(R.id.empty_tv);

        adapter = new BudgetItemAdapter();
        listView.setAdapter(adapter);

    }

    private void initData(Bundle savedInstanceState) {
        this.book = getAccountBook();

        // Saved state takes precedence over the intent so the values survive recreation; each key
        // falls back to -1 when absent.
        if (savedInstanceState != null) {
            year = savedInstanceState.getInt("year", -1);
            month = savedInstanceState.getInt("month", -1);
            otherBudgetId = savedInstanceState.getLong("otherBudgetId", -1);
        } else {
            Intent intent = getIntent();
            year = intent.getIntExtra("year", -1);
            month = intent.getIntExtra("month", -1);
            otherBudgetId = intent.getLongExtra("otherBudgetId", -1);
        }

        currencySymbol = Currencies.getCurrency(getApplicationContext(), book.currencyCode).symbol;


        // Month boundaries follow the book's configured month start, so one budget month can span
        // two calendar months.
        totalDays = DateUtils.getDaysInMonth(year, month, book.getMonthStart());
        long now = System.currentTimeMillis();
        long monthStartTime = DateUtils.getDayStartMillis(year, month, book.getMonthStart());
        long monthEndTime = DateUtils.getEndOfMonthDay(year,
                month, book.getMonthStart());

        // Clamps elapsed days to the range 0..totalDays: a month not yet begun counts 0, a
        // finished one counts all its days, and only the current month is measured by
        // getDaysBetween from its start to now.
        if (now < monthStartTime) {
            elapsedDays = 0;
        } else if (now > monthEndTime) {
            elapsedDays = totalDays;
        } else {
            elapsedDays = DateUtils.getDaysBetween(monthStartTime, now);
        }
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();

        budgets.clear();

        // The tree is built with the account's secondary-category setting, so which budgets appear
        // follows that flag.
        List<Budget> budgetTree = BudgetDao.getBudgetTree(
                getMainDatabase(), year, month, getAccountManager().isUseSecondaryCategory());
        Budget otherBudget = null;
        // The excluded budget is loaded only for a positive id; otherwise otherBudget stays null
        // and only the id check below can skip rows.
        if (otherBudgetId > 0) {
            otherBudget = BudgetDao.getBudgetById(getMainDatabase(), otherBudgetId);
        }
        if (budgetTree != null && !budgetTree.isEmpty()) {
            for (int i = 0; i < budgetTree.size(); i++) {
                Budget budget = budgetTree.get(i);
                if (budget.id == otherBudgetId) {
                    continue;
                }

                // Budgets without a positive category id are never offered.
                if (budget.categoryId <= 0) {
                    continue;
                }

                // When the excluded budget has a category, also skip any budget whose timestamp
                // equals its categoryId or whose categoryId equals its timestamp, so budgets tied
                // to it in either direction cannot be picked.
                if (otherBudget != null && otherBudget.categoryId > 0) {
                    if (budget.timestamp == otherBudget.categoryId) {
                        continue;
                    }

                    if (budget.categoryId == otherBudget.timestamp) {
                        continue;
                    }
                }

                budgets.add(budget);
            }
        }


        // notifyDataSetChanged runs only when there are rows; an empty result just hides the list
        // and shows the empty text.
        if (!budgets.isEmpty()) {
            emptyTv.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            emptyTv.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.budget_select);

        initData(savedInstanceState);
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These three values are the ones initData reads back when the activity is recreated.
        outState.putInt("year", year);
        outState.putInt("month", month);
        outState.putLong("otherBudgetId", otherBudgetId);
    }

    /**
     * Adapter over the budgets list; item ids are positions, and every row is bound again in
     * getView.
     */
    private class BudgetItemAdapter extends BaseAdapter {

        /**
         * 获取预算进度的状态
         *
         * @return <ul><li>-1 超支
         * <li>0 疑似超支
         * <li>1 预算健康
         * </ul>
         */
        private int getProgressStatus(double remaining, double dailyAverage) {
            // Treats dailyAverage as the fraction spent and compares it with the expected fraction
            // elapsedDays / totalDays. The budget stays healthy while its lead over the expected
            // pace is at most a third of the share not yet expected. Example: 10 of 30 days gives
            // 0.333 expected and 0.667 / 3 = 0.222 allowance, so up to 0.555 returns 1 and 0.6
            // returns 0. A negative remaining returns -1 before any of this.
            if (remaining < 0) {
                return -1;
            }
            double actualProgress = dailyAverage;
            double expectProgress = elapsedDays / (double) totalDays;
            if (actualProgress <= 0 || (actualProgress - expectProgress <= (1 - expectProgress) / 3)) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getCount() {
            return budgets.size();
        }

        @Override
        public Object getItem(int position) {
            return budgets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Rows are recycled: only a null view is inflated, and every field below is set again
            // on a reused one.
            if (null == v) {
                v = LayoutInflater.from(BudgetSelectActivity.this).inflate(R.layout.budget_select_list_item, null);
            }
            LinearLayout contentLL = (LinearLayout) v.findViewById(R.id.category_budget_chart_ll);
            TextView categoryTv = (TextView) v.findViewById(R.id.category_tv);
            TextView leftTv = (TextView) v.findViewById(R.id.left_tv);
            TextView stateTv = (TextView) v.findViewById(R.id.state_tv);
            ProgressChartView chartView = (ProgressChartView) v.findViewById(R.id.category_chart);

            final Budget budget = budgets.get(position);

            stateTv.setText(budget.remaining < 0 ? R.string.app_over : R.string.app_left);
            leftTv.setText(FormatUtils.formatCurrency(getApplicationContext(), budget.remaining, 2,
                    currencySymbol));

            String title = budget.getDisplayTitle(getApplicationContext(), book);
            // The strike-through flag is set in all three branches because a recycled row's paint
            // keeps the previous row's setting; a deleted (INVISIBLE) budget takes priority over a
            // recurring one.
            if (budget.state == Visibility.INVISIBLE) {
                categoryTv.getPaint().setStrikeThruText(true);
                categoryTv.setText(getString(R.string.budget_category_deleted, title));
            } else if (budget.recurring) {
                categoryTv.getPaint().setStrikeThruText(true);
                categoryTv.setText(getString(R.string.budget_category_deprecated, title));
            } else {
                categoryTv.getPaint().setStrikeThruText(false);
                categoryTv.setText(title);
            }

            chartView.setRoundX(DensityUtils.dpToPx(getApplicationContext(), 2));
            chartView.setRoundY(DensityUtils.dpToPx(getApplicationContext(), 2));
            chartView.setBarHeight(DensityUtils.dpToPx(getApplicationContext(), 18));
            chartView.setBarBackgroundColor(getResources().getColor(R.color.skin_content_background_press));
            chartView.setMarkLineColor(getResources().getColor(R.color.skin_content_foreground_third));
            chartView.setMarkLineWdith(DensityUtils.dpToPx(getApplicationContext(), 1));
            chartView.setDrawMarkLine(true);
            chartView.setDrawMarkLineComment(false);
            chartView.setDrawProgressComment(true);

            chartView.setProgressCommentFontBold(false);
            chartView.setProgressCommentLeftPadding(DensityUtils.dpToPx(getApplicationContext(), 4));
            chartView.setProgressCommentColor(getResources().getColor(R.color.white));
            chartView.setProgressCommentSize(10);
            chartView.setProgressCommentTypeface(Typeface.DEFAULT_BOLD);

            chartView.setFirstDrawWithAniming(false);

            // The status picks the bar colour: 0 gives yellow, -1 red and 1 green.
            int progressStatus = getProgressStatus(budget.remaining, budget.dailyAverage);

            if (0 == progressStatus) {
                chartView.setActualProgressColor(getResources().getColor(R.color.yellow));
            } else if (-1 == progressStatus) {
                chartView.setActualProgressColor(getResources().getColor(R.color.red));
            } else {
                chartView.setActualProgressColor(getResources().getColor(R.color.green));
            }
            // The bar length is dailyAverage and the mark line is the elapsed-day fraction, the
            // same two values compared in getProgressStatus; the label shows dailyAverage as a
            // percent next to the budget amount.
            chartView.setActualProgress((float) budget.dailyAverage);
            chartView.setExpectProgress((float) elapsedDays / (float) totalDays);
            chartView.setProgressComment(FormatUtils.formatPercent(budget.dailyAverage, 2, false)
                    + "  of  " + FormatUtils.formatNumber(budget.amount, 2));
            chartView.invalidate();
            // A tap returns this row's budget id under "id" and closes the picker.
            contentLL.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("id", budget.id);
                    setResult(RESULT_OK, intent);
                    BudgetSelectActivity.this.finish();
                }
            });
            return v;
        }
    }

}
