/*
 * Shows how one account's balance changes across an account-book year or month, as a header
 * balance, a line chart and a list of periods. onCreate reads the account id, period mode and
 * year/month from saved state or the intent, then runs LoadTask. LoadTask asks AccountDao for the
 * balance series off the main thread and stores it in balanceItems. bindTrendData then fills
 * displayItems for the chart and listItems, newest first, for the adapter. The arrows shift the
 * period and reload; row clicks drill down, but only for paid members.
 */
package bravevex.lonicera.activity.account;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.DateCycle;
import bravevex.lonicera.model.StatPeriod;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.g.json.StatInfo;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.DecimalUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.LineChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 账户余额变化趋势
 */
public class AccountTrendActivity extends TitleActivity {

    private TextView dateView;
    private ListView lv;
    private TrendAdapter adapter;

    /**
     * The chart and both balance views live in the list header inflated by initViews, not in the
     * activity layout itself.
     */
    private LineChartView chartView;
    private TextView balanceView;
    private TextView balanceDescView;

    /**
     * Used only by moveToPrevious and moveToNext for month arithmetic on the UI thread.
     */
    private final Calendar calendar = Calendar.getInstance();

    /**
     * 账户id
     */
    private long accountId;

    /**
     * 时间模式
     */
    private StatPeriod dateMode;

    /**
     * 时间年
     */
    private int year;

    /**
     * 时间月
     */
    private int month;

    /**
     * 所有的时间范围内的余额数据
     */
    private List<DateCycle> balanceItems = new ArrayList<>();

    /**
     * 要展示余额分布图的数据
     */
    private List<DateCycle> displayItems = new ArrayList<>();

    /**
     * 要展示的列表数据
     */
    private List<DateCycle> listItems = new ArrayList<>();

    /**
     * Stays null when the account lookup in initArguments finds nothing.
     */
    private String currencySymbol;

    /**
     * 要统计余额的账户
     */
    private Account account;

    /**
     * 账户余额
     */
    private double balance;

    /**
     * Supplies the year-start and month-start days that define every period boundary computed
     * here.
     */
    private AccountBook accountBook;

    /**
     * In month mode, the calendar is placed on the current month's start day and Calendar carries
     * the year, so January 2024 minus one month becomes December 2023; year and month are then
     * re-read through DateUtils.
     */
    private void moveToPrevious() {
        if (dateMode == StatPeriod.YEAR) {
            year--;
        } else if (dateMode == StatPeriod.MONTH) {
            calendar.set(year, month, accountBook.getMonthStart());
            calendar.add(Calendar.MONTH, -1);

            year = DateUtils.getYear(calendar.getTimeInMillis());
            month = DateUtils.getMonth(calendar.getTimeInMillis());
        }

        // Reloads from scratch; LoadTask clears balanceItems before it computes the new range.
        new LoadTask().execute();
    }

    /**
     * Mirrors moveToPrevious, so in month mode December plus one month rolls the year forward.
     */
    private void moveToNext() {
        if (dateMode == StatPeriod.YEAR) {
            year++;
        } else if (dateMode == StatPeriod.MONTH) {
            calendar.set(year, month, accountBook.getMonthStart());
            calendar.add(Calendar.MONTH, 1);

            year = DateUtils.getYear(calendar.getTimeInMillis());
            month = DateUtils.getMonth(calendar.getTimeInMillis());
        }

        new LoadTask().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_trend);
        // initArguments must run before LoadTask, which needs accountBook and account; initViews
        // must run before onPostExecute, whose bindTrendData writes into the views.
        initArguments(savedInstanceState);
        initViews();
        new LoadTask().execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys take precedence over the intent in initArguments, so a recreated activity
        // reopens the same account and period.
        outState.putLong("id", accountId);
        outState.putInt("dateMode", dateMode.value);

        outState.putInt("year", year);
        outState.putInt("month", month);
    }

    private void initViews() {
        setTitle(R.string.account_balance_trends);
        setSwipeBackEnabled(true);
        setMoreEnabled(false);
        setShareEnabled(true);

        dateView = findViewById(R.id.date_tv);

        lv = findViewById(R.id.lv);

        // Header and footer are added before setAdapter, which ListView required on older platform
        // versions.
        View header = LayoutInflater.from(this).inflate(R.layout.account_trend_list_header, null);
        lv.addHeaderView(header);

        View footer = LayoutInflater.from(this).inflate(R.layout.app_list_footer_16_20_12sp, null);
        TextView hintTv = footer.findViewById(R.id.hint_tv);
        hintTv.setText(R.string.account_trends_amount_note);
        lv.addFooterView(footer);

        balanceView = header.findViewById(R.id.balance_tv);
        balanceDescView = header.findViewById(R.id.balance_desc_tv);
        chartView = header.findViewById(R.id.chart);


        // Y labels are truncated to int. Credit and payable accounts are plotted negated in
        // bindTrendData, so the label negates again to show the stored sign: a plotted 1500.7
        // becomes "-1500".
        chartView.setYValueDescriptor(new LineChartView.ValueFormatter() {
            @Override
            public String format(double v) {
                if (account.type == AccountType.CREDIT || account.type == AccountType.PAYABLE) {
                    return (-(int) v) + "";
                }
                return (int) v + "";
            }
        });


        chartView.setYLineThickness(1);
        chartView.setXAxisThickness(1);
        chartView.setYLineColor(getResources().getColor(R.color.skin_bar_chart_y_lines));
        chartView.setAxisColor(getResources().getColor(R.color.skin_bar_chart_axis));
        chartView.setBarPaddingRight(DensityUtils.dpToPx(getApplicationContext(), 4));
        chartView.setBarPaddingLeft(DensityUtils.dpToPx(getApplicationContext(), 4));
        chartView.setLabelFontSize(8);
        chartView.setXLabelPosGap(DensityUtils.dpToPx(getApplicationContext(), 6));
        chartView.setXLabelNegGap(DensityUtils.dpToPx(getApplicationContext(), 4));
        chartView.setLabelFontColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        chartView.setBarSelected(false);
        chartView.setMinBarWidth(DensityUtils.dpToPx(getApplicationContext(), 0));
        chartView.setMinBarGap(DensityUtils.dpToPx(getApplicationContext(), 0));
        chartView.setPolylineThickness(DensityUtils.dpToPx(getApplicationContext(), 1));
        chartView.setDotRadius(DensityUtils.dpToPx(getApplicationContext(), 2));

        // The adapter reads listItems directly, so bindTrendData must call notifyDataSetChanged
        // after rebuilding that list.
        adapter = new TrendAdapter();
        lv.setAdapter(adapter);

        ImageView lastIv = findViewById(R.id.last_iv);
        ImageView nextIv = findViewById(R.id.next_iv);
        lastIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        nextIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        lastIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                moveToPrevious();
            }
        });

        nextIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                moveToNext();
            }
        });
    }

    /**
     * Rebuilds everything from balanceItems. A null account only shows a toast and leaves the
     * previous views as they were.
     */
    private void bindTrendData() {
        if (account == null) {
            showToast(R.string.account_not_exists);
            return;
        }

        // The range text is computed with the same DateUtils calls LoadTask uses, so the label
        // matches the loaded span.
        if (dateMode == StatPeriod.YEAR) {
            long start = DateUtils.getMonthDayStartMillis(year, accountBook.getYearStart(), accountBook.getMonthStart());
            long end = DateUtils.getEndMillisOfMonthDay(year, accountBook.getYearStart(), accountBook.getMonthStart());
            dateView.setText(FormatUtils.formatLocalizedDate(getApplicationContext(), start) + " - " + FormatUtils.formatLocalizedDate(getApplicationContext(), end));
        } else if (dateMode == StatPeriod.MONTH) {
            long start = DateUtils.getDayStartMillis(year, month, accountBook.getMonthStart());
            long end = DateUtils.getEndOfMonthDay(year, month, accountBook.getMonthStart());
            dateView.setText(FormatUtils.formatLocalizedDate(getApplicationContext(), start) + " - " + FormatUtils.formatLocalizedDate(getApplicationContext(), end));
        }

        // Resetting first means an empty load shows a zero balance and an empty list instead of
        // stale rows.
        balance = 0;
        this.displayItems.clear();
        this.listItems.clear();

        //展示数据
        if (balanceItems != null && !balanceItems.isEmpty()) {
            this.displayItems.addAll(balanceItems);


            // Walking backwards puts the newest period at the top of the list. Items with visible
            // false stay in the chart data but are left out of the list.
            for (int i = balanceItems.size() - 1; i >= 0; i--) {
                DateCycle item = balanceItems.get(i);
                if (!item.visible) {
                    continue;
                }
                listItems.add(item.copy());
            }
        }
        // The header balance is the income field of the newest visible period, rounded through
        // DecimalUtils with precision 6.
        if (!listItems.isEmpty()) {
            balance = listItems.get(0).income;
            balance = DecimalUtils.roundToMinPrecision(balance, 6);
        }

        //没有有效的统计信息时列表中的余额清零
        StatInfo statInfo = JsonCacheDao.getStat(getSixthDatabase());
        if (statInfo == null || !statInfo.isValid) {
            for (int i = 0; i < listItems.size(); i++) {
                DateCycle item = listItems.get(i);
                item.income = 0;
                item.rangeEnd = System.currentTimeMillis();
            }
        }

        balanceDescView.setText(getString(R.string.account_balance_of, getResources().getString(R.string.app_account)));
        // getSignColor treats zero as positive, so a zero balance is green.
        balanceView.setTextColor(getSignColor(balance));
        setFittedText(balanceView, FormatUtils.formatCurrency(this, balance, 2, currencySymbol));

        LineChartView.BarSet barSet = new LineChartView.BarSet();
        for (int i = 0; i < displayItems.size(); i++) {
            DateCycle item = displayItems.get(i);
            double value = item.income;
            // Credit and payable values are negated so their series plots with the opposite sign;
            // the Y formatter undoes this for labels.
            if (account.type == AccountType.CREDIT || account.type == AccountType.PAYABLE) {
                value = -value;
            }
            String label = null;
            // Year mode labels points item.month + 1. Month mode labels only even indexes, so
            // points 0, 2, 4 show their day and 1, 3 stay blank, halving label crowding.
            if (dateMode == StatPeriod.YEAR) {
                label = (item.month + 1) + "";
            } else if (dateMode == StatPeriod.MONTH) {
                if (i % 2 != 0) {
                    label = "";
                } else {
                    label = (item.day + "");
                }
            }
            int color = getAccountColor(item.income);
            // A color of 0 is fully transparent, so hidden items keep their place on the axis but
            // are not drawn.
            if (!item.visible) {
                color = 0;
            }
            barSet.add(new LineChartView.Bar(label, value, color, color, item));
        }
        chartView.setBarSet(barSet);
        chartView.invalidate();

        adapter.notifyDataSetChanged();
    }

    /**
     * The amount is not consulted; the color depends only on account type: red for credit and
     * payable, green otherwise.
     */
    private int getAccountColor(double amount) {
        if (this.account.type == AccountType.CREDIT || this.account.type == AccountType.PAYABLE) {
            return getResources().getColor(R.color.red);
        }
        return getResources().getColor(R.color.green);
    }


    /**
     * The defaults are the current account-book year and month from DateUtils. Saved state wins
     * over the intent, and the intent over these defaults.
     */
    private void initArguments(Bundle savedInstanceState) {
        accountBook = getAccountBook();
        int year = DateUtils.getYearOfMonthDay(accountBook.getYearStart(), accountBook.getMonthStart());
        int month = DateUtils.getMonthOfDay(accountBook.getMonthStart());

        if (savedInstanceState != null) {
            this.dateMode = StatPeriod.fromValue(savedInstanceState.getInt("dateMode", StatPeriod.YEAR.value));
            this.accountId = savedInstanceState.getLong("id", 0);

            this.year = savedInstanceState.getInt("year", year);
            this.month = savedInstanceState.getInt("month", month);
        } else {
            Intent intent = getIntent();
            this.dateMode = StatPeriod.fromValue(intent.getIntExtra("dateMode", StatPeriod.YEAR.value));
            this.accountId = getIntent().getLongExtra("id", 0);

            this.year = intent.getIntExtra("year", year);
            this.month = intent.getIntExtra("month", month);
        }

        // Out-of-range values fall back to the defaults. Year mode checks only the year, because
        // the month is unused there.
        if (dateMode == StatPeriod.YEAR) {
            if (this.year <= 0) {
                this.year = year;
            }
        } else if (dateMode == StatPeriod.MONTH) {
            if (this.year <= 0 || this.month < 0) {
                this.year = year;
                this.month = month;
            }
        }


        // When no account matches the id, account stays null; LoadTask then skips loading and
        // bindTrendData reports it.
        this.account = AccountDao.findById(getMainDatabase(), this.accountId);
        if (this.account != null) {
            this.currencySymbol = Currencies.getCurrency(getApplicationContext(), account.currencyCode).symbol;
        }
    }

    /**
     * loadedItems is written in doInBackground and read in onPostExecute on the UI thread;
     * balanceItems itself is touched only on the UI thread.
     */
    private final class LoadTask extends AsyncTask<Void, Void, Void> {
        private List<DateCycle> loadedItems = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing here keeps data from the previous period from mixing with the new load.
            balanceItems.clear();
            showLoadingDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Leaves loadedItems null, so onPostExecute binds an empty series and bindTrendData
            // shows the missing-account toast.
            if (account == null) {
                return null;
            }

            int yearStartDay = accountBook.getYearStart();
            int monthStartDay = accountBook.getMonthStart();


            long start = 0;
            List<Long> dates = null;
            // Year mode gets one timestamp per month, on the month-start day, across the
            // account-book year. Month mode gets one timestamp per day.
            if (dateMode == StatPeriod.YEAR) {
                start = DateUtils.getMonthDayStartMillis(year, yearStartDay, monthStartDay);
                long end = DateUtils.getEndMillisOfMonthDay(year, yearStartDay, monthStartDay);
                dates = DateUtils.getMonthTimestampsOnDay(start, end, monthStartDay);
            } else {
                start = DateUtils.getDayStartMillis(year, month, monthStartDay);
                long end = DateUtils.getEndOfMonthDay(year, month, monthStartDay);
                dates = DateUtils.getDayTimestamps(start, end);
            }

            // The series is bounded by the end of the current account-book month in year mode, or
            // by the end of today in month mode.
            long futureEnd = 0;
            if (dateMode == StatPeriod.YEAR) {
                futureEnd = DateUtils.getDayOfMonthEndMillis(accountBook.getMonthStart());
            } else {
                futureEnd = DateUtils.getEndOfToday();
            }
            // balanceTime is multiplied by 1000 so it is in milliseconds, like the other bounds.
            loadedItems = AccountDao.computeBalanceSeries(getMainDatabase(), accountId, start, dates
                    , 1000L * account.balanceTime, futureEnd);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dismissLoadingDialog();
            // The loading dialog is dismissed first in every case; binding is then skipped if the
            // activity is closing.
            if (isFinishing()) {
                return;
            }

            if (loadedItems != null && !loadedItems.isEmpty()) {
                balanceItems.addAll(loadedItems);
            }

            bindTrendData();
        }
    }

    /**
     * 设置文本自适应显示大小
     */
    private void setFittedText(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            throw new NullPointerException();
        }

        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        float maxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32, getResources().getDisplayMetrics());
        float protentialSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics()); //探测的大小

        int maxWidthPixels = getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(this, 32);
        float currentSize = textView.getTextSize();
        // The first check uses the view's own paint. Later checks use a fake-bold copy, so the
        // wider bold rendering is accounted for.
        float currentWidth = textView.getPaint().measureText(text);
        TextPaint testPaint = new TextPaint();
        testPaint.set(textView.getPaint());
        testPaint.setFakeBoldText(true);

        // Shrinking steps down until the text fits or the next step would fall below the minimum.
        // At density 2, a 60px size on a 1016px limit tries 58, 56 and so on, stopping at the
        // first size that fits.
        if (currentWidth > maxWidthPixels) {
            while (true) {
                float nextSize = currentSize - protentialSize;
                if (!(nextSize >= minSize)) {
                    break;
                }
                testPaint.setTextSize(nextSize);
                currentSize = nextSize;
                if (testPaint.measureText(text) <= maxWidthPixels) {
                    break;
                }
            }
        } else if (currentWidth < maxWidthPixels) {
            // Growing keeps only sizes that still fit and stay at or below the maximum; the first
            // oversize step stops the loop. A width exactly equal to the limit leaves the size
            // unchanged.
            while (true) {
                float nextSize = currentSize + protentialSize;
                if (!(nextSize <= maxSize)) {
                    break;
                }
                testPaint.setTextSize(nextSize);
                if (!(testPaint.measureText(text) <= maxWidthPixels)) {
                    break;
                }
                currentSize = nextSize;
            }
        }

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
        textView.setText(text);
    }

    /**
     * Zero and positive values are green; only negative values are red.
     */
    private int getSignColor(double value) {
        if (value >= 0) {
            return getResources().getColor(R.color.green);
        }
        return getResources().getColor(R.color.red);
    }

    /**
     * Backed by listItems, newest period first; item ids are simply positions.
     */
    private class TrendAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return listItems.size();
        }

        @Override
        public Object getItem(int position) {
            return listItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Views are reused when possible, but the child views are looked up again on every
            // bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(AccountTrendActivity.this).inflate(R.layout.account_trend_list_item, null);
            }

            final DateCycle cycle = listItems.get(position);

            TextView dateTv = convertView.findViewById(R.id.date_tv);
            TextView surplusTv = convertView.findViewById(R.id.surplus_tv);
            TextView balanceTv = convertView.findViewById(R.id.balance_tv);
            TextView vipTv = convertView.findViewById(R.id.vip_tv);

            // Non-members see the vip text in place of the balance column.
            if (getSettings().isPaidMember()) {
                vipTv.setVisibility(View.GONE);
                balanceTv.setVisibility(View.VISIBLE);
            } else {
                vipTv.setVisibility(View.VISIBLE);
                balanceTv.setVisibility(View.GONE);
            }

            // The month is derived with the account-book month-start day, so the row shows the
            // book month its date belongs to.
            int cycleMonth = DateUtils.getMonthOfDayAt(cycle.date, accountBook.getMonthStart());
            if (dateMode == StatPeriod.YEAR) {
                String text = FormatUtils.formatMonthName(getApplicationContext(), cycleMonth);
                dateTv.setText(text);
            } else if (dateMode == StatPeriod.MONTH) {
                String text = FormatUtils.formatMonthDay(getApplicationContext(), cycle.day);
                dateTv.setText(text);
            }

            // Rounding is written back into the list item on every bind, so the stored values
            // change after display.
            cycle.budget = DecimalUtils.roundToMinPrecision(cycle.budget, 6);
            cycle.income = DecimalUtils.roundToMinPrecision(cycle.income, 6);

            // The surplus column shows the budget field and the balance column shows the income
            // field, each colored by its sign.
            surplusTv.setTextColor(getSignColor(cycle.budget));
            surplusTv.setText(FormatUtils.formatCurrency(getApplicationContext(), cycle.budget, 2, currencySymbol));

            balanceTv.setTextColor(getSignColor(cycle.income));
            balanceTv.setText(FormatUtils.formatCurrency(getApplicationContext(), cycle.income, 2, currencySymbol));

            // Paid members in year mode open this screen in month mode for the row's month. The
            // date is first aligned to the month-start day so the year and month passed follow the
            // account book. In month mode they open transactions for that day where the account is
            // the main, outgoing or incoming account. Non-members go to the membership screen.
            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (getSettings().isPaidMember()) {

                        if (dateMode == StatPeriod.YEAR) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(cycle.date);
                            DateUtils.setDayOfMonthStart(calendar, accountBook.getMonthStart());
                            ActivityNavigator.openAccountTrend(AccountTrendActivity.this, accountId, StatPeriod.MONTH, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
                            return;
                        }

                        if (dateMode == StatPeriod.MONTH) {
                            TransactionFilter filter = new TransactionFilter();
                            filter.label = account.name;
                            filter.sequence = account.id;
                            filter.whereClause = "accountId=" + account.id + " or outAccountId=" + account.id + " or inAccountId=" + account.id;
                            filter.scope = TransactionFilter.TransactionScope.ACCOUNT;
                            filter.year = cycle.year;
                            filter.month = cycle.month;
                            filter.day = cycle.day;
                            ActivityNavigator.openTransactions(AccountTrendActivity.this, filter);
                        }
                    } else {
                        ActivityNavigator.openVipMember(AccountTrendActivity.this);
                    }
                }
            });

            return convertView;
        }
    }
}
