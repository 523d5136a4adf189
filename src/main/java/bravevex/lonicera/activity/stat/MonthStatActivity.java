/*
 * Shows a yearly report broken down by month, for the chosen transaction type (or surplus when
 * none), account filter and year. It loads per-month statistics, draws them as a bar chart in the
 * list header, and lists each month with its transaction count, amount and share of the yearly
 * total. loadState fills the filter fields before initViews builds the widgets. Every change of
 * type, account or year writes those fields and then calls onDataRefreshed, which rebuilds items,
 * positiveItems and total and then calls refreshViews to redraw the labels, chart and list.
 * Tapping a listed month opens the transaction list filtered to that month.
 */
package bravevex.lonicera.activity.stat;

import android.content.res.Resources;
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
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.MonthStat;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.TransactionStatistics;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.BarChartView;
import bravevex.lonicera.widget.ListDialog2;
import bravevex.lonicera.widget.ProgressChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 按月统计Activity
 */
public class MonthStatActivity extends TitleActivity {
    /**
     * 所有的可分类汇总条目
     */
    private List<MonthStat> items = new ArrayList<>();
    /**
     * 所有交易笔数大于0的月份
     */
    private List<MonthStat> positiveItems = new ArrayList<>();
    /**
     * 汇总总收支
     */
    private double total;

    /**
     * Selector labels, selector layouts and year arrows; they are looked up in initViews and their
     * text is written in refreshViews.
     */
    private TextView typeTv;
    private TextView accountTv;
    private TextView dateTv;
    private LinearLayout typeLayout;
    private LinearLayout accountLayout;
    private ImageView lastMonthIv;
    private ImageView nextMonthIv;
    private ListView listView;

    /**
     * At most one of each dialog is kept. A new one is created only after dismissing the old one,
     * and both are dismissed in onDestroy so no dialog stays attached to a finished activity.
     */
    private ListDialog2 typeDialog;
    private ListDialog2 accountDialog;

    /**
     * Reads positiveItems, so months with no transactions appear in the chart but not in the list.
     */
    private BaseAdapter adapter;

    /**
     * chartView, totalAmountTv and totalDescTv are taken from the list header view inflated in
     * initViews.
     */
    private BarChartView chartView;
    private TextView totalAmountTv;
    private TextView totalDescTv;

    /**
     * 交易类型，默认为null，表示收支平衡
     */
    private TransactionType type;
    /**
     * 账户id，小于等于0时表示所有账户
     */
    private long accountId;
    /**
     * 汇总的年份
     */
    private int year;
    /**
     * 当前账本中设置的一年的开始
     */
    private int settingYear;
    /**
     * 当前账本中设置的一年的开始月份
     */
    private int settingMonth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stat_month);

        // loadState must run before the first refresh, because the queries and labels read type,
        // accountId, year and the book's year start that it sets.
        loadState(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (typeDialog != null) {
            typeDialog.dismiss();
        }
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();
        // The three aggregates are reset so that a reload after changing type, account or year
        // never adds onto the previous results.
        items.clear();
        positiveItems.clear();
        total = 0;

        List<MonthStat> monthStats = null;
        // With no type (surplus), the account summary query is used; otherwise the summary for
        // that single type. Both queries also receive the book's year-start year and month.
        if (type == null) {
            monthStats = TransactionStatistics.loadMonthlyAccountSummaries(getMainDatabase(), accountId,
                    year, settingYear, settingMonth);
        } else {
            monthStats = TransactionStatistics.loadMonthlySummaries(getMainDatabase(), type,
                    accountId, year, settingYear, settingMonth);
        }
        // A null or empty result leaves items empty, so total stays 0 and both the chart and the
        // list show nothing.
        if (monthStats != null && !monthStats.isEmpty()) {
            items.addAll(monthStats);
        }

        // Walking from the end stores positiveItems in the reverse of the query order, which is
        // the order the list shows. total sums every month's amount, including months whose count
        // is zero.
        for (int i = items.size() - 1; i >= 0; i--) {
            MonthStat item = items.get(i);
            this.total += item.amount;

            if (item.count > 0) {
                this.positiveItems.add(item);
            }
        }

        refreshViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // The type is stored by its code, with -1 for surplus, matching the sentinel that
            // loadState reads back.
            outState.putInt("type", type != null ? type.code : -1);
            // An accountId of 0 and a non-positive year are not written; on restore the missing
            // keys fall back to -1 and the current year in loadState.
            if (accountId != 0) {
                outState.putLong("accountId", accountId);
            }
            if (year > 0) {
                outState.putInt("year", year);
            }
        }
    }

    /**
     * 跳转到上一年
     */
    private void toLastMonth() {
        // Only the year changes; the type and account filters stay as they are before the reload.
        year--;
        onDataRefreshed();
    }

    /**
     * 跳转到下一年
     */
    private void toNextMonth() {
        year++;
        onDataRefreshed();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        setTitle(R.string.main_stat_month_bar);
        setSwipeBackEnabled(true);
        setMoreEnabled(true);
        setShareEnabled(true);

        typeTv = (TextView) findViewById(R.id.type_tv);
        accountTv = (TextView) findViewById(R.id.account_tv);
        dateTv = (TextView) findViewById(R.id.date_tv);
        typeLayout = (LinearLayout) findViewById(R.id.type_ll);
        accountLayout = (LinearLayout) findViewById(R.id.account_ll);

        totalDescTv = (TextView) findViewById(R.id.total_desc_tv);

        listView = (ListView) findViewById(R.id.stat_month_lv);
        // The header is inflated without a parent and added before setAdapter, so the chart and
        // total scroll together with the month rows.
        View headerView = LayoutInflater.from(this).inflate(R.layout.stat_month_list_header, null);
        listView.addHeaderView(headerView);

        this.chartView = (BarChartView) headerView.findViewById(R.id.month_chart);
        this.totalAmountTv = (TextView) headerView.findViewById(R.id.total_amount_tv);
        this.totalDescTv = (TextView) headerView.findViewById(R.id.total_desc_tv);

        // Expense amounts are negated before they reach the chart (see refreshViews), so the
        // formatter negates them back and shows labels with the stored sign, truncated to an
        // integer. For example, a plotted 350.7 is labelled -350 for expenses.
        chartView.setYValueDescriptor(new BarChartView.ValueFormatter() {
            @Override
            public String format(double value) {
                if (type == TransactionType.EXPENSE) {
                    return -(int) value + "";
                }
                return (int) value + "";
            }
        });
        chartView.setYLineThickness(1);
        chartView.setXAxisThickness(1);
        chartView.setYLineColor(getResources().getColor(R.color.skin_bar_chart_y_lines));
        chartView.setAxisColor(getResources().getColor(R.color.skin_bar_chart_axis));
        // Paddings and gaps are given in dp and converted to pixels for the chart.
        chartView.setBarPaddingRight(DensityUtils.dpToPx(this.getApplicationContext(), 8));
        chartView.setBarPaddingLeft(DensityUtils.dpToPx(this.getApplicationContext(), 32));
        chartView.setLabelFontSize(8);
        chartView.setXLabelPosGap(DensityUtils.dpToPx(this.getApplicationContext(), 6));
        chartView.setXLabelNegGap(DensityUtils.dpToPx(this.getApplicationContext(), 4));
        chartView.setLabelFontColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        chartView.setBarSelected(false);

        this.adapter = new StatAdapter();
        listView.setAdapter(adapter);

        // ThrottledClickListener delivers taps through onSingleClick; each tap on a selector
        // builds a fresh dialog.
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
        ImageView arrowIv1 = (ImageView) findViewById(R.id.type_arrow_iv);
        arrowIv1.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        ImageView arrowIv2 = (ImageView) findViewById(R.id.account_arrow_iv);
        arrowIv2.setColorFilter(getResources().getColor(R.color.skin_content_foreground));

        // Each arrow steps the year by one and reloads.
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
    }

    /**
     * 刷新UI
     */
    private void refreshViews() {
        if (this.type == null) {
            typeTv.setText(getString(R.string.app_surplus));
        } else {
            typeTv.setText(this.type.getName(getApplicationContext()));
        }
        // An accountId at or below 0 means all accounts. A positive id that no longer resolves
        // shows the invalid account label instead of a name.
        if (this.accountId <= 0) {
            accountTv.setText(getString(R.string.app_all_accounts));
        } else {
            Account account = AccountDao.findById(getMainDatabase(), accountId);
            if (account != null) {
                accountTv.setText(account.name);
            } else {
                accountTv.setText(getString(R.string.app_invalid_account));
            }
        }

        if (this.type == null) {
            totalDescTv.setText(getString(R.string.app_total_amount, getString(R.string.app_surplus)));
        } else {
            totalDescTv.setText(getString(R.string.app_total_amount, this.type.getName(getApplicationContext())));
        }
        totalAmountTv.setTextColor(getTotalColor());
        // The total is formatted with two decimals and the currency symbol, then sized to fit the
        // screen width by setAutoSizeText.
        setAutoSizeText(totalAmountTv, FormatUtils.formatCurrency(this, total, 2, getCurrencySymbol()));

        this.dateTv.setText(FormatUtils.formatYearStart(getApplicationContext(), year));

        // Bars follow items in query order and include empty months, while the list skips those
        // months. For expenses the plotted height is negated. The label is month + 1, so a month
        // value of 0 is labelled "1". The colour is chosen from the sign of the stored amount, not
        // the plotted one.
        BarChartView.BarSet barSet = new BarChartView.BarSet();
        for (int i = 0; i < items.size(); i++) {
            MonthStat entity = items.get(i);
            double amount = entity.amount;
            if (this.type == TransactionType.EXPENSE) {
                amount = -amount;
            }
            barSet.addBar(new BarChartView.BarItem((entity.month + 1) + "", amount,
                    getBarColor(entity.amount), getBarColor(entity.amount), entity));
        }

        this.chartView.setBarSet(barSet);
        // The chart is redrawn and the adapter notified only after items, positiveItems and total
        // are final.
        this.chartView.invalidate();

        this.adapter.notifyDataSetChanged();
    }

    /**
     * 根据交易类型type获取图表条目颜色
     *
     * @param amount 金额
     * @return 柱状条颜色
     */
    private int getBarColor(double amount) {
        // Transfers get one fixed colour whatever the sign. Otherwise zero and positive amounts
        // are green and negative ones red.
        if (type == TransactionType.TRANSFER) {
            return getResources().getColor(R.color.transaction_transfer_color);
        }
        if (amount >= 0) {
            return getResources().getColor(R.color.green);
        }
        return getResources().getColor(R.color.red);
    }

    /**
     * @return 获取总收支的颜色
     */
    private int getTotalColor() {
        // In surplus mode only a strictly positive total is green; a zero or negative total uses
        // the normal foreground colour. Income is green, transfer uses its own colour, and expense
        // falls through to the foreground colour.
        if (this.type == null) {
            if (total > 0) {
                return getResources().getColor(R.color.green);
            }
            return getResources().getColor(R.color.skin_content_foreground);
        }

        if (this.type == TransactionType.INCOME) {
            return getResources().getColor(R.color.green);
        } else if (this.type == TransactionType.TRANSFER) {
            return getResources().getColor(R.color.transaction_transfer_color);
        }
        return getResources().getColor(R.color.skin_content_foreground);
    }

    /**
     * 弹出选择交易类型的对话框
     */
    private void showTypeDialog() {
        if (typeDialog != null) {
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
                onDataRefreshed();
            }
        });
        // PUBLIC is left out of the choices. Each other type gets an item that stores that type
        // and reloads; the loop variable is final so each listener keeps its own type.
        for (final TransactionType transactionType : TransactionType.values()) {
            if (transactionType == TransactionType.PUBLIC) {
                continue;
            }
            typeDialog.addItem(transactionType.getName(getApplicationContext()), new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    type = transactionType;
                    onDataRefreshed();
                }
            });
        }
        typeDialog.show();
    }

    /**
     * 弹出选择账户的对话框
     */
    private void showAccountDialog() {
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
        accountDialog = new ListDialog2(this);
        accountDialog.setCancelable(true);
        accountDialog.setCanceledOnTouchOutside(true);
        accountDialog.setTitle(R.string.app_account);

        accountDialog.addItem(getString(R.string.app_all_accounts), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Choosing all accounts stores -1, which refreshViews and the row click treat like
                // any non-positive id.
                accountId = -1;
                onDataRefreshed();
            }
        });

        // Accounts are listed in the order listByAccessTime returns. A null or empty list leaves
        // only the all accounts item.
        List<Account> accounts = AccountDao.listByAccessTime(getMainDatabase());
        if (accounts != null && !accounts.isEmpty()) {
            for (int i = 0; i < accounts.size(); i++) {
                final Account account = accounts.get(i);
                accountDialog.addItem(account.name, new ThrottledClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        accountId = account.id;
                        onDataRefreshed();
                    }
                });
            }
        }

        accountDialog.show();
    }

    /**
     * 获取金额颜色
     *
     * @param amount 金额值
     * @return 金额对应的颜色值
     */
    private int getAmountColor(double amount) {
        // For expenses the sign meaning is flipped: a rate made positive by the adapter's negation
        // is shown red, and a negative one green. Transfers ignore the sign. Every other case
        // shows non-negative as green and negative as red.
        if (this.type == TransactionType.EXPENSE) {
            if (amount >= 0) {
                return getResources().getColor(R.color.red);
            } else {
                return getResources().getColor(R.color.green);
            }
        } else if (this.type == TransactionType.TRANSFER) {
            return getResources().getColor(R.color.transaction_transfer_color);
        } else {
            if (amount >= 0) {
                return getResources().getColor(R.color.green);
            } else {
                return getResources().getColor(R.color.red);
            }
        }
    }

    /**
     * Load the target state (aggregate type, account and year).
     */
    private void loadState(Bundle savedInstanceState) {
        // The book's year-start year and month set up a calendar whose year becomes currentYear.
        // That year is the default when none is saved or passed in.
        AccountBook accountBook = getAccountBook();
        this.settingYear = accountBook.getYearStart();
        this.settingMonth = accountBook.getMonthStart();
        Calendar calendar = Calendar.getInstance();
        DateUtils.setMonthWithDay(calendar, settingYear, settingMonth);
        int currentYear = DateUtils.getYear(calendar.getTimeInMillis());

        // A saved state takes priority over the launching intent. Both use -1 for no type and for
        // all accounts, with the same keys onSaveInstanceState writes.
        if (savedInstanceState != null) {
            int typeCode = savedInstanceState.getInt("type", -1);
            this.type = typeCode == -1 ? null : TransactionType.fromCode(typeCode);
            this.accountId = savedInstanceState.getLong("accountId", -1);
            this.year = savedInstanceState.getInt("year", currentYear);
        } else {
            int typeCode = getIntent().getIntExtra("type", -1);
            type = typeCode == -1 ? null : TransactionType.fromCode(typeCode);
            accountId = getIntent().getLongExtra("accountId", -1);
            year = getIntent().getIntExtra("year", currentYear);
        }
    }

    /**
     * 从16sp到32sp自适应文字大小
     *
     * @param textView 目标控件
     * @param text     要显示的文字
     */
    private void setAutoSizeText(TextView textView, String text) {
        // Empty or null text is rejected with a NullPointerException, so callers must pass already
        // formatted text.
        if (TextUtils.isEmpty(text)) {
            throw new NullPointerException();
        }
        // The bounds and the step are given in sp and converted to pixels, so the search range
        // scales with the user's font setting.
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics());
        float maxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32,
                getResources().getDisplayMetrics());
        float gap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                getResources().getDisplayMetrics());
        // The target width is the display's width in pixels minus 32dp.
        int widthPx = getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(this, 32);

        // The search starts from the view's current size, so repeated calls adjust from the last
        // result rather than from a fixed base.
        float curTextSize = textView.getTextSize();
        float textWidth = textView.getPaint().measureText(text);

        // Trial sizes are measured on a fake-bold copy of the view's paint, so the view's own
        // paint is not changed while sizes are tried.
        TextPaint paint = new TextPaint();
        paint.set(textView.getPaint());
        paint.setFakeBoldText(true);
        // Shrinking lowers the size 1sp per step and stops at the first size that fits, or before
        // going under 16sp. For example, text at 30sp that fits only at 27sp steps through 29 and
        // 28 and stops at 27.
        if (textWidth > widthPx) {
            // 文字超长时，缩小字体
            while (curTextSize - gap >= minSize) {
                paint.setTextSize(curTextSize - gap);
                if (paint.measureText(text) > widthPx) {
                    curTextSize -= gap;
                } else {
                    curTextSize -= gap;
                    break;
                }
            }
        } else if (textWidth < widthPx) {
            // 文字未超长时，放大字体
            while (curTextSize + gap <= maxSize) {
                paint.setTextSize(curTextSize + gap);
                if (paint.measureText(text) <= widthPx) {
                    curTextSize += gap;
                } else {
                    break;
                }
            }
        }
        // The size is applied in pixels because curTextSize was computed in pixels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, curTextSize);
        textView.setText(text);
    }

    /**
     * 列表适配器
     */
    private class StatAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Only months with at least one transaction become rows; the ListView adds the header
            // on its own, outside this count.
            return positiveItems.size();
        }

        @Override
        public Object getItem(int position) {
            return positiveItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public android.view.View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every text, chart setting and listener below is set again on
            // each call. This keeps a reused view from showing a previous month's values.
            if (convertView == null) {
                convertView = LayoutInflater.from(MonthStatActivity.this).inflate(R.layout.stat_month_list_item, null);
            }

            TextView monthTv = (TextView) convertView.findViewById(R.id.month_tv);
            TextView amountTv = (TextView) convertView.findViewById(R.id.amount_tv);
            ProgressChartView itemChartView = (ProgressChartView) convertView.findViewById(R.id.month_chart);
            itemChartView.setRoundX(DensityUtils.dpToPx(getApplicationContext(), 2));
            itemChartView.setRoundY(DensityUtils.dpToPx(getApplicationContext(), 2));

            final MonthStat stat = positiveItems.get(position);
            // The month name is followed by the transaction count in parentheses.
            monthTv.setText(FormatUtils.formatMonthName(getApplicationContext(), stat.month) + " (" + stat.count + ")");
            amountTv.setText(FormatUtils.formatCurrency(getApplicationContext(), stat.amount, 2, getCurrencySymbol()));
            itemChartView.setBarHeight(DensityUtils.dpToPx(getApplicationContext(), 20));
            itemChartView.setBarBackgroundColor(getResources().getColor(R.color.skin_content_background_press));
            itemChartView.setMarkLineColor(getResources().getColor(R.color.skin_content_foreground_third));
            itemChartView.setMarkLineWdith(DensityUtils.dpToPx(getApplicationContext(), 1));
            itemChartView.setDrawMarkLine(false);
            itemChartView.setDrawMarkLineComment(false);
            itemChartView.setDrawProgressComment(true);
            itemChartView.setProgressCommentFontBold(true);
            itemChartView.setProgressCommentLeftPadding(DensityUtils.dpToPx(getApplicationContext(), 10));
            itemChartView.setProgressCommentColor(getResources().getColor(R.color.white));
            itemChartView.setProgressCommentSize(11);
            itemChartView.setProgressCommentTypeface(Typeface.DEFAULT_BOLD);
            itemChartView.setFirstDrawWithAniming(false);

            // The share is the month amount over the absolute yearly total, so the sign is kept:
            // with an income total of 1000, a month of 250 gives 0.25. For expenses the sign is
            // flipped: a month of -100 against a total of -500 gives -0.2, then 0.2, which
            // getAmountColor shows red. A zero total leaves the rate at 0.
            double rate = 0;
            if (total != 0) {
                rate = stat.amount / Math.abs(total);
            }
            if (type == TransactionType.EXPENSE && rate != 0) {
                rate = -rate;
            }
            itemChartView.setActualProgressColor(getAmountColor(rate));
            // The bar length uses the absolute rate, while the percent text keeps the sign.
            itemChartView.setActualProgress((float) Math.abs(rate));
            itemChartView.setProgressComment(FormatUtils.formatPercent(rate, 2, false));
            itemChartView.invalidate();

            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // The filter is built when the row is tapped, so it uses the type and
                    // accountId held at that moment.
                    final TransactionFilter filter = new TransactionFilter();
                    filter.label = FormatUtils.formatYearMonth(getApplicationContext(), stat.year, stat.month);
                    filter.type = type;
                    // The start and end of the range are computed from the row's year and month
                    // together with the book's start month.
                    filter.minDatePosted = DateUtils.getDayStartMillis(stat.year, stat.month, settingMonth);
                    filter.maxDatePosted = DateUtils.getEndOfMonthDay(stat.year, stat.month, settingMonth);

                    if (type == null) {
                        //条件为收支平衡时，应排除转账记录
                        filter.whereClause = "type!=" + String.valueOf(TransactionType.TRANSFER.code);
                    }

                    // A positive account narrows the list. For surplus, expense and income this is
                    // done through accountId; for surplus the transfer exclusion clause stays in
                    // place. For transfers a clause matches the account on either the outgoing or
                    // the incoming side.
                    if (accountId > 0) {
                        if (type == null || type == TransactionType.EXPENSE || type == TransactionType.INCOME) {
                            filter.accountId = accountId;
                        } else if (type == TransactionType.TRANSFER) {
                            filter.whereClause = "outAccountId=" + String.valueOf(accountId) + " or inAccountId=" + String.valueOf(accountId);
                        }
                    }

                    ActivityNavigator.openTransactions(MonthStatActivity.this, filter);
                }
            });

            return convertView;
        }
    }
}
