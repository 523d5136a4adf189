/*
 * Shows one month's budgets as rows with progress bars, and lets the user step between months,
 * expand child budgets, open a budget's detail, or long-press a row to view its transactions,
 * transfer, edit or delete it. init fixes the shown year and month from the account book's
 * month-start day and computes how far through that period today is. loadData runs off the main
 * thread, as isAsync returns true. It fetches the budget tree, marks parents that have children,
 * and fills the full list and the shown list. refreshView then hands the shown list to
 * BudgetAdapter and switches header controls on isTagChecked. The adapter colours each bar by
 * comparing the spent ratio with the share of the period that has elapsed.
 */
package bravevex.lonicera.activity.main.panel;

import android.graphics.Typeface;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.Budget;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.database.BudgetDao;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.widget.BaseWidget;
import bravevex.lonicera.widget.ConfirmDialog2;
import bravevex.lonicera.widget.ListDialog;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.ProgressChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 预算页
 */
public class BudgetPanel extends BaseWidget {

    private TextView titleText;
    private ImageView lastImage;
    private ImageView nextImage;
    private LinearLayout contentLayout;
    private LinearView listView;
    private View titleDivider;
    private View moreDivider;
    private TextView moreText;
    private ListDialog menuDialog;
    private ConfirmDialog2 deleteDialog;

    private BudgetAdapter adapter;
    private AccountBook accountBook;
    private String currencySymbol;
    /**
     * Reused scratch calendar for month navigation only; init uses its own local Calendar for
     * today.
     */
    private final Calendar calendar = Calendar.getInstance();
    private int year;
    private int month;

    /**
     * Both day counts are set once in init for the period containing today; progressState and the
     * chart's expected-progress mark both read them.
     */
    private int elapsedDays; //本期已过天数
    private int totalDays; //本期天数

    /**
     * Holds every budget from the tree in tree order, hidden children included, so updateChildren
     * can later insert children under an expanded parent.
     */
    private List<Budget> allBudgets = new ArrayList<>(); //所有预算
    /**
     * Only non-hidden budgets, cut to the first three when isTagChecked is false.
     */
    private List<Budget> budgets = new ArrayList<>(); //显示的预算

    public BudgetPanel(BaseActivity activity) {
        super(activity);
    }

    /**
     * Any earlier menu is dismissed before a new one is built, so at most one menu dialog is
     * referenced at a time.
     */
    private void showMenu(final Budget budget) {
        if (menuDialog != null) {
            menuDialog.dismiss();
        }
        menuDialog = new ListDialog(getActivity());
        menuDialog.setCancelable(true);
        menuDialog.setCanceledOnTouchOutside(true);
        menuDialog.setTitle(budget.getTitle(getContext()));
        menuDialog.addItem(getStringRes(R.string.app_view_transaction), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Lists expense transactions inside the budget's own period, largest first. A
                // category filter is added only for positive ids, so a total budget (id zero or
                // below) matches every expense.
                TransactionFilter filter = new TransactionFilter();
                filter.label = budget.getDisplayTitle(getContext(), accountBook);
                filter.type = TransactionType.EXPENSE;
                filter.minDatePosted = budget.monthStartTime;
                filter.maxDatePosted = budget.monthEndTime;
                if (budget.categoryId > 0L) {
                    filter.addCategoryId(budget.categoryId);
                }
                filter.includeParentCategory = true;
                filter.includeInBudget = false;
                filter.sortOrder = TransactionFilter.SortOrder.AMOUNT_DESC;
                ActivityNavigator.openTransactions(getActivity(), filter);
            }
        });
        // The transfer entry is left out only for categoryId -1; other ids, including zero, still
        // get it.
        if (budget.categoryId != -1L) {
            menuDialog.addItem(getStringRes(R.string.budget_transfer), new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    ActivityNavigator.openBudgetTransfer(getActivity(), year, month, budget.id);
                }
            });
        }
        menuDialog.addItem(getStringRes(R.string.com_edit), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Editing passes the budget id with -1 for year and month, whereas the add button
                // passes -1L as id together with the shown year and month.
                ActivityNavigator.openEditBudget(getActivity(), budget.id, -1, -1);
            }
        });
        menuDialog.addItem(getStringRes(R.string.com_delete), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                confirmDelete(budget);
            }
        });
        menuDialog.show();
    }

    private void confirmDelete(final Budget budget) {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        deleteDialog = new ConfirmDialog2(getActivity());
        String budgetTitle = budget.getTitle(getContext());
        // Budgets with a positive category id get the category wording; the rest get the second
        // hint text.
        if (budget.categoryId > 0L) {
            deleteDialog.setMessage(getFormattedString(R.string.budgets_delete_budget_hint, budgetTitle));
        } else {
            deleteDialog.setMessage(getFormattedString(R.string.budgets_delete_budget_hint2, budgetTitle));
        }

        deleteDialog.setDoneButton(R.string.app_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                // Deletion goes through BudgetDao.hideBudget with the budget id rather than a row
                // delete.
                BudgetDao.hideBudget(getWorkDatabase(), budget.id);
                showToast(R.string.com_deleted);
                setProgressVisible(true);
            }
        });
        deleteDialog.show();
    }

    /**
     * Anchors the calendar on the book's month-start day in the shown month, then lets Calendar
     * roll the month back. From month index 0 this gives month 11 of the previous year, read back
     * through DateUtils before refresh reloads.
     */
    private void previousMonth() {
        calendar.set(year, month, accountBook.getMonthStart());
        calendar.add(Calendar.MONTH, -1);
        year = DateUtils.getYear(calendar.getTimeInMillis());
        month = DateUtils.getMonth(calendar.getTimeInMillis());
        refresh();
    }

    /**
     * Same as previousMonth but one month forward; month 11 rolls to month 0 of the next year.
     */
    private void nextMonth() {
        calendar.set(year, month, accountBook.getMonthStart());
        calendar.add(Calendar.MONTH, 1);
        year = DateUtils.getYear(calendar.getTimeInMillis());
        month = DateUtils.getMonth(calendar.getTimeInMillis());
        refresh();
    }

    @Override
    protected void init() {
        super.init();
        this.accountBook = getCurrentAccountBook();
        this.currencySymbol = Currencies.getCurrency(getContext(), accountBook.currencyCode).symbol;
        Calendar today = Calendar.getInstance();
        // Today is adjusted with the book's month-start day, and the period's year and month are
        // read from the adjusted calendar.
        DateUtils.setDayOfMonthStart(today, accountBook.getMonthStart());
        this.year = today.get(Calendar.YEAR);
        this.month = today.get(Calendar.MONTH);
        totalDays = DateUtils.getDaysInMonth(year, month, accountBook.getMonthStart());
        long current = System.currentTimeMillis();
        long monthStart = DateUtils.getDayStartMillis(year, month, accountBook.getMonthStart());
        long monthEnd = DateUtils.getEndOfMonthDay(year, month, accountBook.getMonthStart());
        // elapsedDays is clamped: 0 before the period starts, totalDays after it ends, otherwise
        // the days from period start to now.
        if (current < monthStart) {
            elapsedDays = 0;
        } else if (current > monthEnd) {
            elapsedDays = totalDays;
        } else {
            elapsedDays = DateUtils.getDaysBetween(monthStart, current);
        }
    }

    @Override
    protected void initLayout() {
        titleText = findViewById(R.id.title_tv);
        ImageView addImage = findViewById(R.id.add_iv);
        contentLayout = findViewById(R.id.content_ll);
        listView = findViewById(R.id.lv);
        titleDivider = findViewById(R.id.title_divider);
        moreDivider = findViewById(R.id.more_divider);
        moreText = findViewById(R.id.more_tv);

        titleText.setText(R.string.app_budget);

        addImage.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));

        {
            // Row dividers are 1 pixel high and inset 16dp on both sides.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            params.leftMargin = DensityUtils.dpToPx(getContext(), 16.0F);
            params.rightMargin = DensityUtils.dpToPx(getContext(), 16.0F);
            listView.setDividerLayoutParams(params);
        }
        listView.setDividerEnabled(true);
        listView.setDividerResource(R.color.skin_content_divider);

        addImage.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openEditBudget(getActivity(), -1L, year, month);
            }
        });

        moreText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openBudget(getActivity());
            }
        });

        adapter = new BudgetAdapter();
        listView.setAdapter(adapter);

        lastImage = findViewById(R.id.last_iv);
        nextImage = findViewById(R.id.next_iv);

        // Month arrows are tinted here but their visibility is decided in refreshView.
        lastImage.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        nextImage.setColorFilter(getResources().getColor(R.color.skin_content_foreground));

        lastImage.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                previousMonth();
            }
        });

        nextImage.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                nextMonth();
            }
        });
    }

    @Override
    protected void loadData() {
        // Both lists are cleared first, so a reload or month change never mixes in rows from the
        // last load.
        budgets.clear();
        allBudgets.clear();
        List<Budget> budgetList = BudgetDao.getBudgetTree(getWorkDatabase(), year, month, getActivity().getAccountManager().isUseSecondaryCategory());
        if (budgetList != null && !budgetList.isEmpty()) {
            // Keyed by categoryId; if two budgets share one, the later one wins.
            Map<Long, Budget> budgetMap = new HashMap<>();
            for (int index = 0; index < budgetList.size(); index++) {
                Budget budget = budgetList.get(index);
                budgetMap.put(budget.categoryId, budget);
            }
            for (int index = 0; index < budgetList.size(); index++) {
                Budget budget = budgetList.get(index);
                // A positive timestamp is used here as the parent's category id. The parent found
                // that way gets overBudgetAlert set, which the adapter uses to show the expand
                // arrow and to allow expansion.
                if (budget.timestamp > 0L) {
                    Budget parent = budgetMap.get(budget.timestamp);
                    if (parent != null) {
                        parent.overBudgetAlert = true;
                    }
                }

                //隐藏的预算先不显示，待用户展开后再显示
                if (!budget.hidden) {
                    budgets.add(budget);
                }

                //为后面展开下级做准备
                allBudgets.add(budget);
            }
        }
        // Only the shown list is cut to three; allBudgets keeps everything for later expansion.
        if (!isTagChecked() && budgets.size() > 3) {
            // After this line, budgets is a new list holding a copy of the first three entries.
            budgets = new ArrayList<>(budgets.subList(0, 3));
        }
    }

    @Override
    protected void refreshView() {
        // The adapter copies the list into its own items, so later changes to budgets need another
        // setData.
        adapter.setData(this.budgets);
        if (budgets != null && budgets.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            titleDivider.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.GONE);
            titleDivider.setVisibility(View.GONE);
        }

        titleText.setText(getFormattedString(R.string.budget_of, FormatUtils.formatMonthName(getActivity(), month)));

        int padding = DensityUtils.dpToPx(getActivity(), 16.0F);
        // With the tag checked, the panel shows month arrows and hides the "more" link. Otherwise
        // it is the reverse, and the title gets left padding.
        if (isTagChecked()) {
            moreDivider.setVisibility(View.GONE);
            moreText.setVisibility(View.GONE);
            lastImage.setVisibility(View.VISIBLE);
            nextImage.setVisibility(View.VISIBLE);
            titleText.setPadding(0, padding, 0, padding);
        } else {
            // When no budgets are shown, BudgetDao.countVisibility decides whether the "more" link
            // still appears.
            int size = budgets.size();
            if (size <= 0) {
                size = BudgetDao.countVisibility(getWorkDatabase());
            }
            if (size > 0) {
                moreDivider.setVisibility(View.VISIBLE);
                moreText.setVisibility(View.VISIBLE);
            } else {
                moreDivider.setVisibility(View.GONE);
                moreText.setVisibility(View.GONE);
            }
            lastImage.setVisibility(View.GONE);
            nextImage.setVisibility(View.GONE);
            titleText.setPadding(padding, padding, 0, padding);
        }
    }

    @Override
    protected boolean isAsync() {
        return true;
    }

    /**
     * Open dialogs are dropped on resume because they may reference a budget that another screen
     * has since changed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (menuDialog != null) {
            menuDialog.dismiss();
            menuDialog = null;
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.main_advance_panel_budget;
    }

    private class BudgetAdapter extends BaseAdapter {
        private List<Budget> items = new ArrayList<>();

        /**
         * 进度状态
         * @param remaining 剩余金额
         * @param dailyAverage 已用比例
         * @return -1:超支 0:警告 1:正常
         */
        private int progressState(double remaining, double dailyAverage) {
            if (remaining < 0) {
                return -1;
            }
            double expectProgress = BudgetPanel.this.elapsedDays / (double) BudgetPanel.this.totalDays;
            if (dailyAverage <= 0 || dailyAverage - expectProgress <= (1 - expectProgress) / 3) {
                return 1;
            }
            return 0;
        }

        /**
         * Called after the arrow toggles warned. Walks allBudgets in order and copies the parent's
         * warned flag into finished on each child whose timestamp equals its categoryId. Hidden
         * budgets are kept only when finished.
         */
        private void updateChildren(final Budget budget) {
            if (budget == null || !budget.overBudgetAlert || allBudgets == null || allBudgets.isEmpty()) {
                return;
            }
            List<Budget> data = new ArrayList<>();
            int count = 0;
            for (int index = 0; index < allBudgets.size(); index++) {
                Budget b = allBudgets.get(index);
                if (b.timestamp == budget.categoryId) {
                    b.finished = budget.warned;
                }

                if (b.hidden && !b.finished) {
                    continue;
                }

                // Only non-hidden rows count toward the three-row cap, which applies only when the
                // tag is unchecked. Once reached, the loop stops and skips every later budget,
                // hidden or not.
                if (!b.hidden) {
                    if (count >= 3 && !isTagChecked()) {
                        break;
                    }
                    data.add(b);
                    count++;
                } else {
                    data.add(b);
                }
            }
            // This replaces the adapter's items directly and leaves the panel's budgets list as it
            // was, so the next refreshView restores the collapsed list.
            setData(data);
        }

        public void setData(List<Budget> budgets) {
            items.clear();
            if (budgets != null && !budgets.isEmpty()) {
                items.addAll(budgets);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as id; ids are not stable across data changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, so no state carries over from a recycled
            // view.
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.budget_list_item, null);
            LinearLayout containerLinear = convertView.findViewById(R.id.category_budget_chart_ll);

            TextView[] texts = new TextView[]{
                    convertView.findViewById(R.id.category_tv),
                    convertView.findViewById(R.id.left_tv),
                    convertView.findViewById(R.id.state_tv),
            };

            ProgressChartView chartView = convertView.findViewById(R.id.category_chart);
            ImageView shiftImage = convertView.findViewById(R.id.shift_iv);
            final ImageView arrowImage = convertView.findViewById(R.id.arrow_iv);
            arrowImage.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
            shiftImage.setColorFilter(getResources().getColor(R.color.skin_content_foreground));

            final Budget budget = items.get(position);
            // The shift icon marks hidden child rows that are shown because their parent is
            // expanded.
            if (budget.hidden) {
                shiftImage.setVisibility(View.VISIBLE);
            } else {
                shiftImage.setVisibility(View.GONE);
            }

            if (budget.overBudgetAlert) {
                arrowImage.setVisibility(View.VISIBLE);
                // The arrow's up or down icon follows warned, which doubles as the parent's
                // expanded flag.
                arrowImage.setImageResource(budget.warned ? R.drawable.icon_expand_light_up : R.drawable.icon_expand_light);
            } else {
                arrowImage.setVisibility(View.GONE);
            }
            arrowImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling warned and rebuilding through updateChildren triggers
                    // notifyDataSetChanged, and the redrawn row shows the flipped arrow.
                    budget.warned = !budget.warned;
                    updateChildren(budget);
                }
            });

            // A negative remaining amount switches the label to "over"; the amount itself is shown
            // signed with two decimals.
            texts[2].setText(budget.remaining < 0D ? R.string.app_over : R.string.app_left);
            texts[1].setText(FormatUtils.formatCurrency(getActivity(), budget.remaining, 2, currencySymbol));

            {
                String name = budget.categoryName;
                // Rows with category id zero or below are named as the total budget. An INVISIBLE
                // state adds strikethrough and the deleted wording; recurring set to true adds
                // strikethrough and the deprecated wording. Only the remaining case clears
                // strikethrough.
                if (budget.categoryId <= 0L) {
                    name = getStringRes(R.string.budget_total);
                }
                if (budget.state == bravevex.lonicera.model.Visibility.INVISIBLE) {
                    texts[0].getPaint().setStrikeThruText(true);
                    name = getFormattedString(R.string.budget_category_deleted, name);
                } else if (!budget.recurring) {
                    texts[0].getPaint().setStrikeThruText(false);
                } else {
                    texts[0].getPaint().setStrikeThruText(true);
                    name = getFormattedString(R.string.budget_category_deprecated, name);
                }
                texts[0].setText(name);
            }

            chartView.setRoundX(DensityUtils.dpToPx(getContext(), 2.0F));
            chartView.setRoundY(DensityUtils.dpToPx(getContext(), 2.0F));
            chartView.setBarHeight(DensityUtils.dpToPx(getActivity(), 18.0F));
            chartView.setBarBackgroundColor(getResources().getColor(R.color.skin_content_background_press));
            chartView.setMarkLineColor(getResources().getColor(R.color.skin_content_foreground_third));
            chartView.setMarkLineWdith(DensityUtils.dpToPx(getActivity(), 1.0F));
            chartView.setDrawMarkLine(true);
            chartView.setDrawMarkLineComment(false);
            chartView.setDrawProgressComment(true);
            chartView.setProgressCommentFontBold(false);
            chartView.setProgressCommentLeftPadding(DensityUtils.dpToPx(getActivity(), 4.0F));
            chartView.setProgressCommentColor(getResources().getColor(R.color.white));
            chartView.setProgressCommentSize(10f);
            chartView.setProgressCommentTypeface(Typeface.DEFAULT_BOLD);

            chartView.setFirstDrawWithAniming(false);

            // State -1 maps to red, 0 to yellow and anything else to green.
            int state = progressState(budget.remaining, budget.dailyAverage);
            int progressColor;
            if (state == 0) { //警告
                progressColor = getResources().getColor(R.color.yellow);
            } else if (state == -1) { //超支
                progressColor = getResources().getColor(R.color.red);
            } else { //正常
                progressColor = getResources().getColor(R.color.green);
            }
            chartView.setActualProgressColor(progressColor);
            // The bar length is the spent ratio, and the mark line sits at the elapsed share of
            // the period. The bar's caption is that ratio as a percent, followed by the budget
            // amount, both with two decimals.
            chartView.setActualProgress((float) budget.dailyAverage);
            chartView.setExpectProgress((float) elapsedDays / totalDays);
            chartView.setProgressComment(FormatUtils.formatPercent(budget.dailyAverage, 2, false) + "  of  "
                    + FormatUtils.formatNumber(budget.amount, 2));
            chartView.invalidate();

            containerLinear.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    ActivityNavigator.openBudgetDetail(getActivity(), budget.id);
                }
            });
            // Returning true consumes the long press, so the row's click listener does not also
            // open the detail.
            containerLinear.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showMenu(budget);
                    return true;
                }
            });
            return convertView;
        }
    }
}
