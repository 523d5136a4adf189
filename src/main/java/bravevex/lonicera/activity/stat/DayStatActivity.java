/*
 * Shows one month of daily totals for a chosen transaction type, or the surplus when no type is
 * chosen, for one account or all accounts. It draws them as a line chart plus a list of the days
 * that have transactions. The fields type, accountId, year and month hold the current selection.
 * The month arrows and the type and account dialogs change these fields and then call
 * onDataRefreshed. onDataRefreshed loads the daily summaries, sums the total, works out the daily
 * average and hands everything to refreshViews. Tapping a list row opens the transaction list
 * filtered to that day, type and account.
 */
package bravevex.lonicera.activity.stat;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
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
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.TransactionStatistics;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.DailyExpense;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.LineChartView;
import bravevex.lonicera.widget.ListDialog2;
import bravevex.lonicera.widget.ProgressChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 日度统计
 *
 */
public class DayStatActivity extends TitleActivity {

    private TextView typeTv;
    private TextView accountTv;
    private TextView dateTv;
    private LinearLayout typeLayout;
    private LinearLayout accountLayout;
    private ImageView lastMonthIv;
    private ImageView nextMonthIv;
    private ListView statListView;
    private BaseAdapter listAdapter;

    private ListDialog2 typeDialog;
    private ListDialog2 accountDialog;

    /**
     * A null type means surplus. refreshViews labels it that way, and the row click then excludes
     * transfers through a where clause.
     */
    private TransactionType type;
    /**
     * Any value of zero or below means all accounts. The dialog and the defaults use -1, and
     * refreshViews treats everything at or below zero the same way.
     */
    private long accountId;
    private LineChartView dayChart;
    private TextView totalAmountTv;
    private TextView totalDescTv;
    private int cycleStart;
    /**
     * This is the book's month start setting. It is passed with year and month to every statistics
     * and DateUtils call, so month boundaries follow it instead of plain calendar months.
     */
    private int cycleDay;
    private int year;
    /**
     * The month is zero-based, as Calendar uses it, because toLastMonth and toNextMonth feed it
     * straight into Calendar.set.
     */
    private int month;
    private double total;
    private double average;
    private TextView averageAmountTv;
    private TextView averageDescTv;
    private View averageIv;

    private final Calendar calendar = Calendar.getInstance();
    /**
     * dayItems holds every day the statistics return and feeds the chart. visibleItems holds only
     * days with at least one transaction, in reverse of dayItems order, and feeds the list.
     */
    private List<DailyExpense> dayItems = new ArrayList<>();
    private List<DailyExpense> visibleItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stat_day);
        restoreState(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Dismissing open dialogs here keeps them from outliving the activity's window.
        super.onDestroy();
        if (null != typeDialog) {
            typeDialog.dismiss();
        }
        if (null != accountDialog) {
            accountDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != outState) {
            // A null type is saved as -1, and restoreState maps -1 back to null. An accountId of 0
            // is not stored, so restoring falls back to -1, and both values mean all accounts.
            outState.putInt("type", (null == type ? -1 : type.code));
            if (accountId != 0L) {
                outState.putLong("accountId", accountId);
            }
            // Year and month are stored only when valid. Otherwise restoreState falls back to the
            // current cycle month.
            if (year > 0 && month >= 0) {
                outState.putInt("year", year);
                outState.putInt("month", month);
            }
        }
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();

        // Both lists and both sums are reset first, so repeated month or filter changes do not
        // pile up data from earlier loads.
        dayItems.clear();
        visibleItems.clear();
        total = 0;
        average = 0;
        List<DailyExpense> items;
        if (type == null) {
            items = TransactionStatistics.loadDailyAccountSummaries(getMainDatabase(), accountId, year, month, cycleDay);
        } else {
            items = TransactionStatistics.loadDailyTypeSummaries(getMainDatabase(), type, accountId, year, month, cycleDay);
        }
        // A null or empty result leaves dayItems empty, so total stays 0 and both the chart and
        // the list come out empty.
        if (items != null && !items.isEmpty()) {
            dayItems.addAll(items);
        }

        // The total counts every day, but only days with a non-zero count reach the list. Walking
        // backwards reverses the list order.
        for (int i = dayItems.size() - 1; i >= 0; i--) {
            DailyExpense dailyExpense = dayItems.get(i);

            total += dailyExpense.amount;
            if (dailyExpense.count > 0) {
                visibleItems.add(dailyExpense);
            }
        }

        // 计算日均消费 的天数 天数应该到今天为止，因为今天以后的没有消费是正常的，不能算在内
        long fromDay = DateUtils.getDayStartMillis(year, month, cycleDay);
        // The day count for the average runs from the first day of the cycle month to its last
        // day, and is capped at now for the current month. For example, a total of 300 over 10
        // elapsed days gives an average of 30.
        long toDay = DateUtils.getEndOfMonthDay(year, month, cycleDay);
        Calendar c = Calendar.getInstance();
        // The current cycle month is found the same way as in restoreState, so the comparison uses
        // the book's month start.
        DateUtils.setDayOfMonthStart(c, cycleDay);
        int currentYear = DateUtils.getYear(c.getTimeInMillis());
        int currentMonth = DateUtils.getMonth(c.getTimeInMillis());
        if (year == currentYear && month == currentMonth) {
            toDay = Math.min(toDay, System.currentTimeMillis());
        }
        int len = DateUtils.getDaysBetween(fromDay, toDay);
        average = total / (double) len;

        refreshViews();
    }

    private void toLastMonth() {
        // Moves through Calendar so the year rolls with the month. For example, month 0 minus one
        // becomes month 11 of the previous year. Day 1 keeps a late cycleDay from rolling into the
        // next month.
        calendar.set(year, month, 1);
        calendar.add(Calendar.MONTH, -1);
        year = DateUtils.getYear(calendar.getTimeInMillis());
        month = DateUtils.getMonth(calendar.getTimeInMillis());
        onDataRefreshed();
    }

    /**
     * Mirrors toLastMonth. For example, month 11 plus one becomes month 0 of the next year.
     */
    private void toNextMonth() {
        calendar.set(year, month, 1);
        calendar.add(Calendar.MONTH, 1);
        year = DateUtils.getYear(calendar.getTimeInMillis());
        month = DateUtils.getMonth(calendar.getTimeInMillis());
        onDataRefreshed();
    }

    private void initViews() {
        setTitle(R.string.main_stat_day_bar);
        setSwipeBackEnabled(true);
        setMoreEnabled(true);
        setShareEnabled(true);

        this.typeTv = (TextView) findViewById(R.id.type_tv);
        this.accountTv = (TextView) findViewById(R.id.account_tv);
        this.dateTv = (TextView) findViewById(R.id.date_tv);
        this.typeLayout = (LinearLayout) findViewById(R.id.type_ll);
        this.accountLayout = (LinearLayout) findViewById(R.id.account_ll);
        this.statListView = (ListView) findViewById(R.id.stat_day_lv);

        // The chart and total sit in a list header so they scroll with the rows. Row clicks are
        // set on each row view, not through an item click listener, so the header's position
        // offset never shifts which day is opened.
        View headerView = LayoutInflater.from(this).inflate(R.layout.stat_day_list_header, null);
        this.statListView.addHeaderView(headerView);

        dayChart = (LineChartView) headerView.findViewById(R.id.day_chart);
        totalAmountTv = (TextView) headerView.findViewById(R.id.total_amount_tv);
        totalDescTv = (TextView) headerView.findViewById(R.id.total_desc_tv);

        // Expense values are negated before plotting, so the label negates them back and truncates
        // to an int. For example, a plotted -45.7 shows as 45.
        dayChart.setYValueDescriptor(new LineChartView.ValueFormatter() {
            @Override
            public String format(double value) {
                return ((type == TransactionType.EXPENSE) ? (-(int) value) : (int) value) + "";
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
        // Zero minimum bar width and gap let a full month of days fit across the chart.
        dayChart.setMinBarWidth(DensityUtils.dpToPx(getApplicationContext(), 0));
        dayChart.setMinBarGap(DensityUtils.dpToPx(getApplicationContext(), 0));

        dayChart.setPolylineThickness(DensityUtils.dpToPx(getApplicationContext(), 1));
        dayChart.setDotRadius(DensityUtils.dpToPx(getApplicationContext(), 2));

        listAdapter = new DayAdapter();
        statListView.setAdapter(listAdapter);

        typeLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showTypeDialog();
            }
        });
        accountLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showAccountDialog();
            }
        });

        lastMonthIv = (ImageView) findViewById(R.id.last_month_iv);
        nextMonthIv = (ImageView) findViewById(R.id.next_month_iv);
        lastMonthIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        nextMonthIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        ImageView typeArrowIv = (ImageView) findViewById(R.id.type_arrow_iv);
        typeArrowIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        ImageView accountArrowIv = (ImageView) findViewById(R.id.account_arrow_iv);
        accountArrowIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));

        lastMonthIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                toLastMonth();
            }
        });
        nextMonthIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                toNextMonth();
            }
        });

        averageAmountTv = (TextView) findViewById(R.id.average_amount_tv);
        averageDescTv = (TextView) findViewById(R.id.average_desc_tv);
        averageIv = (View) findViewById(R.id.average_iv);
    }

    /**
     * The colour depends only on the selected type, not on the value. Surplus and income are
     * green, transfer uses the transfer colour, and every other type is red.
     */
    private int getBarColor(double value) {
        return (type == null || type == TransactionType.INCOME) ? getResources().getColor(R.color.green) : (type == TransactionType.TRANSFER ? getResources().getColor(R.color.transaction_transfer_color) : getResources().getColor(R.color.red));
    }

    private void refreshViews() {
        this.typeTv.setText(type == null ? getString(R.string.app_surplus) : type.getName(getApplicationContext()));
        // An account id that is no longer found in the database shows the invalid-account label
        // instead of a name.
        if (accountId <= 0L) {
            this.accountTv.setText(getString(R.string.app_all_accounts));
        } else {
            Account account = AccountDao.findById(getMainDatabase(), accountId);
            if (null != account) {
                this.accountTv.setText(account.name);
            } else {
                this.accountTv.setText(getString(R.string.app_invalid_account));
            }
        }

        this.totalDescTv.setText(type == null ? getString(R.string.app_total_amount, getString(R.string.app_surplus)) : getString(R.string.app_total_amount, type.getName(getApplicationContext())));
        this.totalAmountTv.setTextColor(getAmountColor());
        // Only the total is sized to fit the screen width. The average keeps its layout size.
        setTextFitted(totalAmountTv, FormatUtils.formatCurrency(this, total, 2, getCurrencySymbol()));

        dateTv.setText(FormatUtils.formatYearMonth(getApplicationContext(), year, month));

        averageAmountTv.setTextColor(getAmountColor());
        averageAmountTv.setText(FormatUtils.formatCurrency(getApplicationContext(), average, 2, getCurrencySymbol()));
        averageIv.setBackgroundColor(getAmountColor());

        if (type == null) {
            averageDescTv.setText(R.string.app_day_average_surplus);
        } else if (type == TransactionType.EXPENSE) {
            averageDescTv.setText(R.string.app_day_average_expense);
        } else if (type == TransactionType.INCOME) {
            averageDescTv.setText(R.string.app_day_average_income);
        } else if (type == TransactionType.TRANSFER) {
            averageDescTv.setText(R.string.app_day_average_transfer);
        }

        LineChartView.BarSet barSet = new LineChartView.BarSet();
        // The chart uses every day, including days without transactions, so the line is
        // continuous. Only even indexes get an x label, so days at index 0, 2, 4 and so on are
        // labelled.
        for (int i = 0; i < dayItems.size(); i++) {
            DailyExpense dailyExpense = dayItems.get(i);
            double value = dailyExpense.amount;
            if (type == TransactionType.EXPENSE) {
                value = -value;
            }

            String name = i % 2 == 0 ? dailyExpense.day + "" : "";
            barSet.add(new LineChartView.Bar(name, value, getBarColor(dailyExpense.amount), getBarColor(dailyExpense.amount), dailyExpense));
        }

        this.dayChart.setBarSet(barSet);
        this.dayChart.clearIndicatorLines();
        // The average line is negated for expense in the same way as the bars, so it lines up with
        // the plotted values.
        double value = average;
        if (type == TransactionType.EXPENSE) {
            value = -value;
        }
        this.dayChart.addIndicatorLine(new LineChartView.IndicatorLine(value, DensityUtils.dpToPx(getApplicationContext(), 1), getAmountColor(), DensityUtils.dpToPx(getApplicationContext(), 16), DensityUtils.dpToPx(getApplicationContext(), 16)));
        this.dayChart.invalidate();

        // The adapter reads visibleItems directly, so it must be notified after each rebuild.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * For surplus, the colour follows the sign of the total, so a total of -12.5 shows red.
     * Otherwise the colour follows the type, as in getBarColor.
     */
    private int getAmountColor() {
        if (null == type) {
            return total >= 0 ? getResources().getColor(R.color.green) : getResources().getColor(R.color.red);
        } else if (type == TransactionType.INCOME) {
            return getResources().getColor(R.color.green);
        } else if (type == TransactionType.TRANSFER) {
            return getResources().getColor(R.color.transaction_transfer_color);
        } else {
            return getResources().getColor(R.color.red);
        }
    }

    /**
     * A fresh dialog is built on each open after dismissing the old one. Its first entry selects
     * surplus, and PUBLIC is left out of the choices.
     */
    private void showTypeDialog() {
        if (null != typeDialog) {
            typeDialog.dismiss();
        }
        typeDialog = new ListDialog2(this);
        typeDialog.setCancelable(true);
        typeDialog.setCanceledOnTouchOutside(true);
        typeDialog.setTitle(R.string.com_type);

        typeDialog.addItem(getString(R.string.app_surplus), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                type = null;
                DayStatActivity.this.onDataRefreshed();
            }
        });

        TransactionType[] TransactionTypes = TransactionType.values();
        for (int i = 0; i < TransactionTypes.length; i++) {
            final TransactionType TransactionType = TransactionTypes[i];
            // The loop variable is named TransactionType, which hides the enum, so the constant
            // must be fully qualified here.
            if (TransactionType == bravevex.lonicera.model.TransactionType.PUBLIC) {
                continue;
            }
            typeDialog.addItem(TransactionType.getName(getApplicationContext()), new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    type = TransactionType;
                    DayStatActivity.this.onDataRefreshed();
                }
            });
        }

        typeDialog.show();
    }

    /**
     * All accounts sets -1. Each account entry captures its own account and stores its id before
     * refreshing.
     */
    private void showAccountDialog() {
        if (null != accountDialog) {
            accountDialog.dismiss();
        }
        accountDialog = new ListDialog2(this);
        accountDialog.setCancelable(true);
        accountDialog.setCanceledOnTouchOutside(true);
        accountDialog.setTitle(R.string.app_account);

        accountDialog.addItem(getString(R.string.app_all_accounts), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                accountId = -1L;
                DayStatActivity.this.onDataRefreshed();
            }
        });

        List<Account> accounts = AccountDao.listByAccessTime(getMainDatabase());
        if (null != accounts && !accounts.isEmpty()) {
            for (int i = 0; i < accounts.size(); i++) {
                final Account account = accounts.get(i);
                accountDialog.addItem(account.name, new ThrottledClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        accountId = account.id;
                        DayStatActivity.this.onDataRefreshed();
                    }
                });
            }
        }

        accountDialog.show();
    }

    /**
     * For expense, callers pass a percent that has already been negated. Non-negative values are
     * red and negative ones green. Transfer always uses its own colour, and other types are green
     * when non-negative.
     */
    private int getValueColor(double value) {
        if (type == TransactionType.EXPENSE) {
            return value >= 0 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.green);
        } else if (type == TransactionType.TRANSFER) {
            return getResources().getColor(R.color.transaction_transfer_color);
        } else {
            return value >= 0 ? getResources().getColor(R.color.green) : getResources().getColor(R.color.red);
        }
    }

    /**
     * The rows come from visibleItems, and the item id is simply the position.
     */
    private class DayAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Object getItem(int position) {
            return visibleItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused, which is why every chart property below is set again
            // on each bind.
            if (null == convertView) {
                convertView = LayoutInflater.from(DayStatActivity.this).inflate(R.layout.stat_day_list_item, null);
            }

            TextView dayTv = (TextView) convertView.findViewById(R.id.day_tv);
            TextView amountTv = (TextView) convertView.findViewById(R.id.amount_tv);
            ProgressChartView dayChartView = (ProgressChartView) convertView.findViewById(R.id.day_chart);
            dayChartView.setRoundX(DensityUtils.dpToPx(getApplicationContext(), 2));
            dayChartView.setRoundY(DensityUtils.dpToPx(getApplicationContext(), 2));

            final DailyExpense item = visibleItems.get(position);

            dayTv.setText(FormatUtils.formatDate(getApplicationContext(), item.year, item.month, item.day)
                    + " (" + item.count + ")");
            amountTv.setText(FormatUtils.formatCurrency(getApplicationContext(), item.amount, 2, getCurrencySymbol()));

            dayChartView.setBarHeight(DensityUtils.dpToPx(getApplicationContext(), 20));
            dayChartView.setBarBackgroundColor(getResources().getColor(R.color.skin_content_background_press));

            dayChartView.setMarkLineColor(getResources().getColor(R.color.skin_content_foreground_third));
            dayChartView.setMarkLineWdith(DensityUtils.dpToPx(getApplicationContext(), 1));

            dayChartView.setDrawMarkLine(false);
            dayChartView.setDrawMarkLineComment(false);

            dayChartView.setDrawProgressComment(true);
            dayChartView.setProgressCommentFontBold(true);
            dayChartView.setProgressCommentLeftPadding(DensityUtils.dpToPx(getApplicationContext(), 10));
            dayChartView.setProgressCommentColor(getResources().getColor(R.color.white));
            dayChartView.setProgressCommentSize(11);
            dayChartView.setProgressCommentTypeface(Typeface.DEFAULT_BOLD);

            dayChartView.setFirstDrawWithAniming(false);

            // The share is taken of the absolute total, and a zero total yields 0 instead of
            // dividing by zero. For example, an amount of 50 against a total of 200 gives 0.25, or
            // -0.25 for expense. The bar then shows 0.25 and the comment shows the signed value.
            double percent = total != 0 ? (item.amount / Math.abs(total)) : 0;
            if (type == TransactionType.EXPENSE && percent != 0) {
                percent = -percent;
            }

            dayChartView.setActualProgressColor(getValueColor(percent));
            dayChartView.setActualProgress((float) Math.abs(percent));
            dayChartView.setProgressComment(FormatUtils.formatPercent(percent, 2, false));

            dayChartView.invalidate();
            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    TransactionFilter filter = new TransactionFilter();
                    filter.label = FormatUtils.formatDateTime(getApplicationContext(), item.year, item.month, item.day);
                    filter.type = type;
                    filter.year = item.year;
                    filter.month = item.month;
                    filter.day = item.day;

                    // A surplus view leaves transfers out of the opened list.
                    if (null == type) {
                        filter.whereClause = "type!=" + String.valueOf(TransactionType.TRANSFER.code);
                    }
                    // A specific account narrows surplus, expense and income by accountId. For
                    // transfer it overwrites the where clause to match either side of the
                    // transfer.
                    if (accountId > 0L) {
                        if (type == null || type == TransactionType.EXPENSE || type == TransactionType.INCOME) {
                            filter.accountId = accountId;
                        } else if (type == TransactionType.TRANSFER) {
                            filter.whereClause = "outAccountId=" + String.valueOf(accountId) + " or inAccountId=" + String.valueOf(accountId);
                        }
                    }
                    ActivityNavigator.openTransactions(DayStatActivity.this, filter);
                }
            });

            return convertView;
        }
    }

    /**
     * 恢复保存的状态信息
     */
    private void restoreState(Bundle savedInstanceState) {
        // Reads the book's year and month start. It then takes the saved selection, filling any
        // missing key with all accounts or the current cycle month. With no saved state, it
        // defaults to expense, all accounts and the current month.
        AccountBook accountBook = getAccountBook();
        this.cycleStart = accountBook.getYearStart();
        this.cycleDay = accountBook.getMonthStart();

        Calendar c = Calendar.getInstance();
        DateUtils.setDayOfMonthStart(c, cycleDay);
        int currentYear = DateUtils.getYear(c.getTimeInMillis());
        int currentMonth = DateUtils.getMonth(c.getTimeInMillis());
        if (savedInstanceState != null) {
            int typeCode = savedInstanceState.getInt("type", -1);
            this.type = (typeCode == -1 ? null : TransactionType.fromCode(typeCode));
            this.accountId = savedInstanceState.getLong("accountId", -1L);
            this.year = savedInstanceState.getInt("year", currentYear);
            this.month = savedInstanceState.getInt("month", currentMonth);
        } else {
            this.type = TransactionType.EXPENSE;
            this.accountId = -1L;
            this.year = currentYear;
            this.month = currentMonth;
        }
    }

    /**
     * Empty text throws. The size starts at the view's current size and moves in 1sp steps,
     * measured with a bold copy of the paint against the screen width minus 32dp.
     */
    private void setTextFitted(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            throw new NullPointerException();
        }

        float textMinSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16.0F, getResources().getDisplayMetrics());
        float textMaxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32.0F, getResources().getDisplayMetrics());
        float step = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1.0F, getResources().getDisplayMetrics());
        int pxWidth = getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(this, 32.0F);
        float oldTextSize = textView.getTextSize();
        float desiredWidth = textView.getPaint().measureText(text);

        TextPaint textPaint = new TextPaint();
        textPaint.set(textView.getPaint());
        textPaint.setFakeBoldText(true);

        float realTextSize = oldTextSize;
        //当实际宽度大于控件的宽度，则缩小字体
        if (desiredWidth > pxWidth) {
            // Shrinking stops at the first size that fits, or at 16sp even if the text is still
            // too wide. It never runs if the starting size is already below 17sp.
            while (realTextSize - step >= textMinSize) {
                realTextSize -= step;
                textPaint.setTextSize(realTextSize);
                if (textPaint.measureText(text) <= pxWidth) {
                    break;
                }
            }
        } else if (desiredWidth < pxWidth) {
            //当实际宽度小于控件的宽度，则放大字体（最大放大到textMaxSize）
            while (realTextSize + step <= textMaxSize) {
                textPaint.setTextSize(realTextSize + step);
                if (textPaint.measureText(text) > pxWidth) {
                    break;
                }
                realTextSize += step;
            }
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, realTextSize);
        textView.setText(text);
    }

}
