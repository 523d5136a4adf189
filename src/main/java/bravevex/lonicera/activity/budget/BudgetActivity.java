/*
 * Shows the budgets of one accounting month, whose start day comes from the account book. The user
 * can step between months, expand parent budgets to show their child budgets, and open, transfer,
 * edit or delete a budget. onCreate reads the month from saved state or the intent and then builds
 * the views. onDataRefreshed reloads the budget tree from BudgetDao into allBudgets and
 * visibleBudgets and recomputes the elapsed-day fraction that the inner adapter uses to colour
 * each progress bar. The menu and confirm dialogs are kept in fields, so opening one dismisses its
 * predecessor and onDestroy can close them.
 */
package bravevex.lonicera.activity.budget;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.database.BudgetDao;
import bravevex.lonicera.model.Budget;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.ConfirmDialog2;
import bravevex.lonicera.widget.ListDialog;
import bravevex.lonicera.widget.ProgressChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 预算列表界面
 */
public class BudgetActivity extends TitleActivity {

    /**
     * The shown accounting month. month is passed straight to Calendar.set, so it uses Calendar's
     * zero-based numbering; both values are saved to and restored from the instance state.
     */
    private int year;
    private int month;

    private TextView dateView;
    private TextView emptyView;
    private ListView listView;
    private BudgetAdapter adapter;

    private ListDialog actionMenu;
    private ConfirmDialog2 confirmDialog2;

    /**
     * Holds the currency symbol looked up in readArguments, not the code itself; every row passes
     * it to formatCurrency.
     */
    private String currencyCode;
    /**
     * Set in readArguments. Its getMonthStart day defines where every accounting month begins, so
     * it must be set before any month navigation or refresh.
     */
    private AccountBook monthConfig;
    /**
     * Scratch calendar for month navigation; it is reset with set() before each use, so its
     * previous value never matters.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * allBudgets holds every row of the last load, including hidden child rows; visibleBudgets is
     * the subset the adapter shows. onDataRefreshed refills both, and toggleChildren rebuilds
     * visibleBudgets from allBudgets.
     */
    private List<Budget> allBudgets = new ArrayList<>();
    private List<Budget> visibleBudgets = new ArrayList<>();

    /**
     * Together with totalDays this gives the elapsed fraction used for the bar's mark line and by
     * progressStatus; onDataRefreshed clamps it to the range 0 to totalDays.
     */
    private int elapsedDays; // 当前已经过去的天数
    private int totalDays; // 当前月的总天数

    /**
     * Passed as the last argument of BudgetDao.getBudgetTree; its value comes from the account
     * manager's isUseSecondaryCategory setting.
     */
    private boolean shouldShowDeleted() {
        return getAccountManager().isUseSecondaryCategory();
    }

    /**
     * Anchors the calendar on the configured start day of the shown month, steps one month back,
     * derives year and month from that instant through DateUtils, then reloads.
     */
    private void showPreviousMonth() {
        calendar.set(year, month, monthConfig.getMonthStart());
        calendar.add(Calendar.MONTH, -1);
        year = DateUtils.getYear(calendar.getTimeInMillis());
        month = DateUtils.getMonth(calendar.getTimeInMillis());
        onDataRefreshed();
    }

    /**
     * Same steps as showPreviousMonth, but one month forward.
     */
    private void showNextMonth() {
        calendar.set(year, month, monthConfig.getMonthStart());
        calendar.add(Calendar.MONTH, 1);
        year = DateUtils.getYear(calendar.getTimeInMillis());
        month = DateUtils.getMonth(calendar.getTimeInMillis());
        onDataRefreshed();
    }

    /**
     * Returns -1 when the budget is overspent (remaining below zero), 1 when it is on track and 0
     * when spending runs ahead of time. dailyAverage is compared as a spent fraction against the
     * elapsed fraction expect.
     */
    private int progressStatus(double remaining, double dailyAverage) {
        if (remaining < 0) {
            return -1;
        }
        double expect = elapsedDays / (double) totalDays;
        // On track if nothing is spent, or if spending exceeds expect by at most a third of the
        // time still left. Example: 15 of 30 days gives expect 0.5 and an allowance of 0.5/3 ≈
        // 0.167, so 0.6 returns 1 and 0.7 returns 0.
        if (dailyAverage <= 0
                || (dailyAverage - expect) <= (1d - expect) / 3d) { // 正好在1/3的标准内
            return 1;

        }
        return 0;
    }

    /**
     * Builds a fresh long-press menu and dismisses any open one first. The transfer item appears
     * only when categoryId is not -1; delete goes through confirmDelete instead of acting at once.
     */
    private void showBudgetMenu(Budget budget) {
        if (actionMenu != null) {
            actionMenu.dismiss();
        }
        actionMenu = new ListDialog(this);
        actionMenu.setCancelable(true);
        actionMenu.setCanceledOnTouchOutside(true);
        actionMenu.setTitle(budget.getTitle(getApplicationContext()));

        actionMenu.addItem(getString(R.string.app_view_transaction), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Lists expenses inside this budget's month window, largest first. The category
                // filter is added only for a positive categoryId, so a total budget lists every
                // expense in the window.
                TransactionFilter filter = new TransactionFilter();
                filter.label = budget.getDisplayTitle(getApplicationContext(), monthConfig);
                filter.type = TransactionType.EXPENSE;
                filter.minDatePosted = budget.monthStartTime;
                filter.maxDatePosted = budget.monthEndTime;
                if (budget.categoryId > 0) {
                    filter.addCategoryId(budget.categoryId);
                }
                filter.includeParentCategory = true;
                filter.includeInBudget = false;
                filter.sortOrder = TransactionFilter.SortOrder.AMOUNT_DESC;
                ActivityNavigator.openTransactions(BudgetActivity.this, filter);
            }
        });

        if (budget.categoryId != -1) {
            actionMenu.addItem(getString(R.string.budget_transfer), new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Passes the shown year and month along with the budget id.
                    ActivityNavigator.openBudgetTransfer(BudgetActivity.this, year, month, budget.id);
                }
            });
        }

        actionMenu.addItem(getString(R.string.com_edit), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Edits an existing budget by id, with -1 for year and month; the add button
                // instead passes id -1 together with the shown month.
                ActivityNavigator.openEditBudget(BudgetActivity.this, budget.id, -1, -1);
            }
        });
        actionMenu.addItem(getString(R.string.com_delete), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                confirmDelete(budget);
            }
        });
        actionMenu.show();
    }

    /**
     * The message differs for a category budget (positive categoryId) and a total budget. On
     * confirm the budget is hidden in the main database through BudgetDao.hideBudget and the data
     * is refreshed with refreshData(true).
     */
    private void confirmDelete(final Budget budget) {
        if (confirmDialog2 != null) {
            confirmDialog2.dismiss();
        }
        confirmDialog2 = new ConfirmDialog2(this);
        String title = budget.getTitle(getApplicationContext());
        if (budget.categoryId > 0) {
            confirmDialog2.setMessage(getString(R.string.budgets_delete_budget_hint, title));
        } else {
            confirmDialog2.setMessage(getString(R.string.budgets_delete_budget_hint2, title));
        }
        confirmDialog2.setDoneButton(R.string.app_delete, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog2.dismiss();
                BudgetDao.hideBudget(getMainDatabase(), budget.id);
                showToast(R.string.com_deleted);
                refreshData(true);
            }
        });
        confirmDialog2.show();
    }

    @Override
    public void onDataRefreshed() {
        // Both lists are cleared first, so a null or empty result from the DAO leads to the empty
        // view.
        visibleBudgets.clear();
        allBudgets.clear();

        totalDays = DateUtils.getDaysInMonth(year, month, monthConfig.getMonthStart());
        long currentTime = System.currentTimeMillis();
        long monthStartTime = DateUtils.getDayStartMillis(year, month, monthConfig.getMonthStart());
        long monthEndTime = DateUtils.getEndOfMonthDay(year, month, monthConfig.getMonthStart());
        // A future month counts 0 days, a past month counts all totalDays, and only the current
        // month counts the days from its start until now.
        if (currentTime < monthStartTime) {
            elapsedDays = 0;
        } else if (currentTime > monthEndTime) {
            elapsedDays = totalDays;
        } else {
            elapsedDays = DateUtils.getDaysBetween(monthStartTime, currentTime);
        }

        // The rows come back as a flat list; a positive timestamp on a row holds the categoryId of
        // its parent budget.
        List<Budget> result = BudgetDao.getBudgetTree(getMainDatabase(), year, month, shouldShowDeleted());
        if (result != null && !result.isEmpty()) {
            //建立父子节点之间的联系
            Map<Long, Budget> parentMap = new HashMap<>();
            for (int i = 0; i < result.size(); i++) {
                Budget budget = result.get(i);
                parentMap.put(budget.categoryId, budget);
            }
            for (int i = 0; i < result.size(); i++) {
                Budget budget = result.get(i);
                // Each budget with at least one child gets overBudgetAlert, which enables its
                // expand arrow and toggleChildren. Example: a child with timestamp 5 flags the
                // budget whose categoryId is 5.
                if (budget.timestamp > 0) {
                    Budget parentBudget = parentMap.get(budget.timestamp);
                    if (parentBudget != null) {
                        parentBudget.overBudgetAlert = true;
                    }
                }
                // Hidden rows start collapsed: they stay in allBudgets and reach visibleBudgets
                // only when their parent is expanded.
                if (!budget.hidden) {
                    this.visibleBudgets.add(budget);
                }
                this.allBudgets.add(budget);
            }
        }

        // A month starting on day 1 is labelled by year and month. Any other start day shows the
        // explicit start-to-end date range, because that period spans two calendar months.
        if (monthConfig.getMonthStart() != 1) {
            long startTime = DateUtils.getDayStartMillis(year, month, monthConfig.getMonthStart());
            long endTime = DateUtils.getEndOfMonthDay(year, month, monthConfig.getMonthStart());
            dateView.setText(FormatUtils.formatLocalizedDate(getApplicationContext(), startTime)
                    + " - "
                    + FormatUtils.formatLocalizedDate(getApplicationContext(), endTime));
        } else {
            dateView.setText(FormatUtils.formatYearMonth(getApplicationContext(), year, month));
        }

        // With no visible rows the list itself is hidden in favour of the empty text, so the
        // adapter is notified only in the non-empty case.
        if (!visibleBudgets.isEmpty()) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Must run after setContentView because it looks views up by id. The add button opens the
     * editor with id -1 and the shown year and month, meaning a new budget for that month.
     */
    public void initViews() {
        setMoreEnabled(false);
        setTitle(R.string.app_budget);
        ImageView addButton = addActionButton(R.drawable.ic_add_black_24dp, 0, null, getString(R.string.com_add));
        addButton.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        addButton.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        addButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openEditBudget(BudgetActivity.this, -1L, year, month);
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.leftMargin = DensityUtils.dpToPx(getApplicationContext(), 16);
        params.rightMargin = DensityUtils.dpToPx(getApplicationContext(), 16);

        listView = (ListView) findViewById(R.id.budget_lv);

        //列表尾部的复制预算提示
        TextView footer = (TextView) LayoutInflater.from(BudgetActivity.this).inflate(R.layout.app_list_footer_16_20_12sp, null);
        footer.setText(R.string.budget_copy_hint);
        int padding = DensityUtils.dpToPx(BudgetActivity.this, 24);
        int paddingTB = DensityUtils.dpToPx(BudgetActivity.this, 14);
        footer.setPadding(padding, paddingTB, padding, paddingTB);
        footer.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
        listView.addFooterView(footer);

        dateView = (TextView) findViewById(R.id.date_tv);
        ImageView lastIv = (ImageView) findViewById(R.id.last_iv);
        ImageView nextIv = (ImageView) findViewById(R.id.next_iv);
        lastIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        nextIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        // The arrows only change year and month and reload; the adapter and footer are reused.
        lastIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                showPreviousMonth();
            }
        });
        nextIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                showNextMonth();
            }
        });

        emptyView = (TextView) findViewById(R.id.empty_tv);
        adapter = new BudgetAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Must run before initViews and any refresh, since it sets monthConfig and currencyCode. "now"
     * is shifted by the start day so that the default names the current accounting month. Saved
     * state takes precedence over intent extras, and each falls back to that default.
     */
    public void readArguments(Bundle savedInstanceState) {
        monthConfig = getAccountBook();
        currencyCode = Currencies.getCurrency(getApplicationContext(), monthConfig.currencyCode).symbol;

        Calendar now = Calendar.getInstance();
        DateUtils.setDayOfMonthStart(now, monthConfig.getMonthStart());
        int currentYear = DateUtils.getYear(now.getTimeInMillis());
        int currentMonth = DateUtils.getMonth(now.getTimeInMillis());
        if (savedInstanceState != null) {
            year = savedInstanceState.getInt("year", currentYear);
            month = savedInstanceState.getInt("month", currentMonth);
        } else {
            Intent intent = getIntent();
            year = intent.getIntExtra("year", currentYear);
            month = intent.getIntExtra("month", currentMonth);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.budget);
        readArguments(savedInstanceState);
        initViews();
    }

    @Override
    public void onDestroy() {
        // Dismisses any open menu or confirm dialog and drops the references.
        super.onDestroy();
        if (actionMenu != null) {
            actionMenu.dismiss();
            actionMenu = null;
        }
        if (confirmDialog2 != null) {
            confirmDialog2.dismiss();
            confirmDialog2 = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only when year is above zero and the zero-based month is zero or more; otherwise
        // readArguments falls back to the intent or the current month.
        if (outState != null && year > 0 && month >= 0) {
            outState.putInt("year", year);
            outState.putInt("month", month);
        }
    }

    /**
     * Rows read the activity's lists directly and rely on currencyCode, elapsedDays and totalDays,
     * which readArguments and onDataRefreshed set.
     */
    private class BudgetAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return visibleBudgets.size();
        }

        @Override
        public Object getItem(int i) {
            return visibleBudgets.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are list positions, so they shift when children are expanded or collapsed.
            return i;
        }

        /**
         * Follows the parent's warned flag. Each child whose timestamp equals the parent's
         * categoryId copies warned into finished. visibleBudgets is then rebuilt in allBudgets
         * order from every row that is not hidden or is finished. Budgets without overBudgetAlert
         * are ignored.
         */
        private void toggleChildren(Budget budget) {
            if (budget == null || !budget.overBudgetAlert) {
                return;
            }
            if (allBudgets == null || allBudgets.isEmpty()) {
                return;
            }
            visibleBudgets.clear();
            for (int j = 0; j < allBudgets.size(); j++) {
                Budget child = allBudgets.get(j);
                if (child.timestamp == budget.categoryId) {
                    child.finished = budget.warned;
                }
                if (!child.hidden || child.finished) {
                    visibleBudgets.add(child);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so no state
            // carries over between rows.
            convertView = LayoutInflater.from(BudgetActivity.this).inflate(R.layout.budget_list_item2, null);

            LinearLayout layout = convertView.findViewById(R.id.category_budget_chart_ll);
            TextView categoryView = convertView.findViewById(R.id.category_tv);
            TextView rightAmountView = convertView.findViewById(R.id.left_tv);
            TextView ratioView = convertView.findViewById(R.id.state_tv);
            ProgressChartView progressView = (ProgressChartView) convertView.findViewById(R.id.category_chart);

            ImageView shiftIv = convertView.findViewById(R.id.shift_iv);
            ImageView arrowIv = convertView.findViewById(R.id.arrow_iv);
            arrowIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
            shiftIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));

            final Budget budget = visibleBudgets.get(position);
            // The shift icon marks rows that load as hidden, which are the child rows revealed by
            // expanding.
            if (budget.hidden) {
                shiftIv.setVisibility(View.VISIBLE);
            } else {
                shiftIv.setVisibility(View.GONE);
            }

            // Only parents show the arrow; warned is the expanded state and selects the up icon.
            if (budget.overBudgetAlert) {
                arrowIv.setVisibility(View.VISIBLE);
                arrowIv.setImageResource(budget.warned ? R.drawable.icon_expand_light_up : R.drawable.icon_expand_light);
            } else {
                arrowIv.setVisibility(View.GONE);
            }

            arrowIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is flipped before toggleChildren, so the children follow the new
                    // state.
                    budget.warned = !budget.warned;
                    toggleChildren(budget);
                }
            });


            ratioView.setText(budget.remaining < 0 ? R.string.app_over : R.string.app_left);
            rightAmountView.setText(FormatUtils.formatCurrency(BudgetActivity.this, budget.remaining, 2, currencyCode));
            String title = budget.categoryName;
            // A categoryId of zero or below denotes the total budget, which gets a fixed title.
            if (budget.categoryId <= 0) { //总预算
                title = getString(R.string.budget_total);
            }
            // Strike-through is set explicitly in every branch, and a deleted category (INVISIBLE
            // state) takes precedence over the recurring flag.
            if (budget.state == Visibility.INVISIBLE) {
                categoryView.getPaint().setStrikeThruText(true);
                title = getString(R.string.budget_category_deleted, title);
            } else if (budget.recurring) {
                categoryView.getPaint().setStrikeThruText(true);
                title = getString(R.string.budget_category_deprecated, title);
            } else {
                categoryView.getPaint().setStrikeThruText(false);
            }
            categoryView.setText(title);


            progressView.setRoundX(DensityUtils.dpToPx(getApplicationContext(), 2));
            progressView.setRoundY(DensityUtils.dpToPx(getApplicationContext(), 2));
            progressView.setBarHeight(DensityUtils.dpToPx(getApplicationContext(), 18));
            progressView.setBarBackgroundColor(getResources().getColor(R.color.skin_content_background_press));
            progressView.setMarkLineColor(getResources().getColor(R.color.skin_content_foreground_third));
            progressView.setMarkLineWdith(DensityUtils.dpToPx(getApplicationContext(), 1));
            progressView.setDrawMarkLine(true);
            progressView.setDrawMarkLineComment(false);
            progressView.setDrawProgressComment(true);
            progressView.setProgressCommentFontBold(false);
            progressView.setProgressCommentLeftPadding(DensityUtils.dpToPx(getApplicationContext(), 4));
            progressView.setProgressCommentColor(getResources().getColor(R.color.white));
            progressView.setProgressCommentSize(10);
            progressView.setProgressCommentTypeface(Typeface.DEFAULT_BOLD);
            progressView.setFirstDrawWithAniming(false);

            // -1 gives red, 0 gives yellow and any other status gives green.
            int status = progressStatus(budget.remaining, budget.dailyAverage);
            progressView.setActualProgressColor(status == 0 ? getResources().getColor(R.color.yellow)
                    : (status == -1 ? getResources().getColor(R.color.red)
                    : getResources().getColor(R.color.green)));
            // The bar fills to the spent fraction and the mark sits at the elapsed fraction, so a
            // fill past the mark means spending is faster than time. Example: fill 0.6 with mark
            // 0.5.
            progressView.setActualProgress((float) budget.dailyAverage);
            progressView.setExpectProgress(elapsedDays / (float) totalDays);
            // The label shows the spent percentage and then the budget amount, each to two
            // decimals.
            progressView.setProgressComment(FormatUtils.formatPercent(budget.dailyAverage, 2, false) + "  of  " + FormatUtils.formatNumber(Double.valueOf(budget.amount), 2));
            progressView.invalidate();

            layout.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View view) {
                    ActivityNavigator.openBudgetDetail(BudgetActivity.this, budget.id);
                }
            });

            // Returning true consumes the long press, so the click that opens the detail does not
            // also fire.
            layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showBudgetMenu(budget);
                    return true;
                }
            });

            return convertView;
        }
    }

}
