/*
 * Shows one account's bills for a calendar year: a line chart of the monthly values, the year's
 * total and average, and a list of months that open the matching transactions. onCreate reads the
 * account id and year, builds the views and starts LoadBillsTask. The task computes monthly
 * balances off the main thread and then calls updateViews. The previous and next arrows change
 * year and start a new task, and onSaveInstanceState keeps id and year for recreation. updateViews
 * derives visibleBills for the chart and filteredBills for the list from bills.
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
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.g.json.StatInfo;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.DateCycle;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.LineChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 历史账单
 */
public class HistoricalBillActivity extends TitleActivity {
    /**
     * -1 when neither saved state nor the intent supplies an id.
     */
    private long accountId;
    /**
     * Starts from saved state or the intent and is shifted by the arrows. Each LoadBillsTask reads
     * it when the task runs.
     */
    private int year;

    /**
     * Holds the currency symbol found in readState and is what formatCurrency receives. It stays
     * null if the account lookup finds nothing.
     */
    private String currencyCode;
    private Account account;

    /**
     * Months as loaded. Only LoadBillsTask replaces this list.
     */
    private List<DateCycle> bills = new ArrayList<>();
    /**
     * All loaded months in their loaded order, used for the chart bars.
     */
    private List<DateCycle> visibleBills = new ArrayList<>();

    /**
     * Sum of income over every loaded bill, whether visible or not.
     */
    private double totalAmount;
    /**
     * totalAmount divided by the number of visible bills, or 0 when none are visible.
     */
    private double averageAmount;
    /**
     * Visible bills in reverse of the loaded order; this is what the list adapter shows.
     */
    private List<DateCycle> filteredBills = new ArrayList<>();
    private BaseAdapter billAdapter;

    private TextView dateTextView;
    private TextView totalAmountView;
    private TextView totalDescView;
    private TextView averageAmountView;
    private View averageIconView;
    private LineChartView chartView;

    private final class LoadBillsTask extends AsyncTask<Void, Void, Void> {
        private List<DateCycle> loadedBills = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // bills is emptied on the main thread before loading. The views still show the old
            // data until onPostExecute calls updateViews.
            bills.clear();

            showLoadingDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a background thread and reads account and year as they are when the task
            // runs.
            loadedBills = AccountDao.computeMonthlyBalances(getMainDatabase(), account, year);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dismissLoadingDialog();

            // The activity may be closing by the time loading ends, and then its views are left
            // alone.
            if (isFinishing()) {
                return;
            }

            bills.clear();
            if (loadedBills != null && !loadedBills.isEmpty()) {
                // When the cached stat record is missing or not valid, every month's income is set
                // to 0 and its rangeEnd to the current time. Totals then show 0, and a tapped row
                // filters from the present moment.
                StatInfo statInfo = JsonCacheDao.getStat(getSixthDatabase());
                if (statInfo == null || !statInfo.isValid) {
                    for (int i = 0; i < loadedBills.size(); i++) {
                        DateCycle dateCycle = loadedBills.get(i);
                        dateCycle.income = 0.0;
                        dateCycle.rangeEnd = System.currentTimeMillis();
                    }
                }
                bills.addAll(loadedBills);
            }

            updateViews();
        }
    }

    private void loadPreviousYear() {
        // year changes before the task starts, so the background query loads the new year. No
        // bound is applied here.
        year -= 1;
        new LoadBillsTask().execute();
    }

    private void loadNextYear() {
        year += 1;
        new LoadBillsTask().execute();
    }

    private void initViews() {
        setTitle(R.string.account_historical_bills);
        setSwipeBackEnabled(true);
        setMoreEnabled(false);
        setShareEnabled(true);

        dateTextView = (TextView) findViewById(R.id.date_tv);

        ListView lv = (ListView) findViewById(R.id.lv);
        // The chart, total and description sit in a list header, so they scroll with the month
        // rows.
        View header = LayoutInflater.from(this).inflate(R.layout.account_historical_bill_list_header, null);
        lv.addHeaderView(header);

        chartView = (LineChartView) header.findViewById(R.id.chart);
        totalAmountView = (TextView) header.findViewById(R.id.total_amount_tv);
        totalDescView = (TextView) header.findViewById(R.id.total_desc_tv);

        totalDescView.setText(getResources().getString(R.string.app_total_amount, getResources().getString(R.string.account_bill)));

        //线上的数值符号要反转，在这里处理
        chartView.setYValueDescriptor(new LineChartView.ValueFormatter() {
            @Override
            public String format(double yValue) {
                // The cast truncates toward zero before negating, so a plotted 120.7 is labelled
                // -120.
                int y = (int) yValue;
                return -y + "";
            }
        });
        chartView.setYLineThickness(1);
        chartView.setXAxisThickness(1);
        chartView.setYLineColor(getResources().getColor(R.color.skin_bar_chart_y_lines));
        chartView.setAxisColor(getResources().getColor(R.color.skin_bar_chart_axis));
        chartView.setBarPaddingRight(DensityUtils.dpToPx(getApplicationContext(), 4.0F));
        chartView.setBarPaddingLeft(DensityUtils.dpToPx(getApplicationContext(), 4.0F));
        chartView.setLabelFontSize(8.0F);
        chartView.setXLabelPosGap(DensityUtils.dpToPx(getApplicationContext(), 6.0F));
        chartView.setXLabelNegGap(DensityUtils.dpToPx(getApplicationContext(), 4.0F));
        chartView.setLabelFontColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        chartView.setBarSelected(false);
        chartView.setMinBarWidth(DensityUtils.dpToPx(getApplicationContext(), 0.0F));
        chartView.setMinBarGap(DensityUtils.dpToPx(getApplicationContext(), 0.0F));
        chartView.setPolylineThickness(DensityUtils.dpToPx(getApplicationContext(), 1.0F));
        chartView.setDotRadius(DensityUtils.dpToPx(getApplicationContext(), 2.0F));

        billAdapter = new BillListAdapter();
        lv.setAdapter(billAdapter);

        ImageView lastIv = (ImageView) findViewById(R.id.last_iv);
        ImageView nextIv = (ImageView) findViewById(R.id.next_iv);

        lastIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        nextIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));

        lastIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                loadPreviousYear();
            }
        });

        nextIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                loadNextYear();
            }
        });

        averageAmountView = (TextView) findViewById(R.id.average_amount_tv);
        averageIconView = findViewById(R.id.average_iv);
    }

    private void updateViews() {
        // Months are zero-based here: 0 and 11 span the whole year. The bar labels add 1 for
        // display.
        dateTextView.setText(FormatUtils.formatYearMonth(getApplicationContext(), year, 0)
                + " - " + FormatUtils.formatYearMonth(getApplicationContext(), year, 11));

        visibleBills.clear();
        filteredBills.clear();
        totalAmount = 0;
        averageAmount = 0;

        if (bills != null && !bills.isEmpty()) {
            visibleBills.addAll(bills);

            // Walks backwards, so filteredBills comes out reversed. Example: incomes -100, -200
            // and 0, with the last not visible, give a total of -300, two filtered bills and an
            // average of -150.
            for (int i = bills.size() - 1; i >= 0; i--) {
                DateCycle bill = bills.get(i);
                totalAmount += bill.income;
                if (bill.visible) {
                    filteredBills.add(bill);
                }
            }

            if (!filteredBills.isEmpty()) {
                averageAmount = totalAmount / filteredBills.size();
            }
        }

        // getAmountColor returns green only for positive amounts; zero counts as red.
        totalAmountView.setTextColor(getAmountColor(totalAmount));
        setFittedText(totalAmountView, FormatUtils.formatCurrency(this, totalAmount, 2, currencyCode));

        averageAmountView.setTextColor(getAmountColor(averageAmount));
        averageAmountView.setText(FormatUtils.formatCurrency(getApplicationContext(), averageAmount, 2, currencyCode));
        averageIconView.setBackgroundColor(getAmountColor(averageAmount));

        LineChartView.BarSet barSet = new LineChartView.BarSet();
        for (int i = 0; i < visibleBills.size(); i++) {
            final DateCycle bill = visibleBills.get(i);
            // Values are plotted negated. The Y formatter and the indicator line at -averageAmount
            // negate as well, so labels and the line match the plotted points.
            double billAmount = -bill.income;

            String barText = (bill.month + 1) + "";
            int color = getRedColor();
            if (!bill.visible) {
                // A bill that is not visible still gets a bar slot, but color 0 is fully
                // transparent as an ARGB int, so nothing shows.
                color = 0;
            }
            barSet.add(new LineChartView.Bar(barText, billAmount, color, color, bill));
        }

        chartView.setBarSet(barSet);
        chartView.clearIndicatorLines();
        // Horizontal line at the average, 1 dp thick, colored like the average amount text.
        chartView.addIndicatorLine(new LineChartView.IndicatorLine(-averageAmount, DensityUtils.dpToPx(getApplicationContext(), 1.0F), getAmountColor(averageAmount),
                DensityUtils.dpToPx(getApplicationContext(), 16.0F), DensityUtils.dpToPx(getApplicationContext(), 16.0F)));
        chartView.invalidate();

        billAdapter.notifyDataSetChanged();
    }

    private int getRedColor() {
        return getResources().getColor(R.color.red);
    }

    private int getAmountColor(double amount) {
        return amount > 0 ? getResources().getColor(R.color.green) : getResources().getColor(R.color.red);
    }

    private class BillListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return filteredBills.size();
        }

        @Override
        public Object getItem(int position) {
            return filteredBills.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The view is reused as is. Every field and the click listener are rebound below
                // for the new position.
                convertView = LayoutInflater.from(HistoricalBillActivity.this).inflate(R.layout.account_historical_bill_list_item, null);
            }

            final DateCycle bill = filteredBills.get(position);

            TextView nameView = (TextView) convertView.findViewById(R.id.name_tv);
            TextView amountView = (TextView) convertView.findViewById(R.id.amount_tv);

            nameView.setText(getResources().getString(R.string.account_bills_of, FormatUtils.formatYearMonth(getApplicationContext(), bill.year, bill.month)));
            amountView.setTextColor(getAmountTextColor(bill.income));
            amountView.setText(FormatUtils.formatCurrency(getApplicationContext(), bill.income, 2, currencyCode));

            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Opens the transaction list for this month. rangeEnd is used as the lower
                    // bound and date as the upper bound of posting dates, and the where clause
                    // matches the account as main, outgoing or incoming account.
                    TransactionFilter filter = new TransactionFilter();
                    filter.label = getResources().getString(R.string.account_bills_of, FormatUtils.formatYearMonth(getApplicationContext(), bill.year, bill.month));
                    filter.minDatePosted = bill.rangeEnd;
                    filter.maxDatePosted = bill.date;
                    filter.sequence = account.id;
                    filter.whereClause = "accountId=" + account.id + " or outAccountId=" + account.id + " or inAccountId=" + account.id;
                    filter.scope = TransactionFilter.TransactionScope.ACCOUNT;

                    ActivityNavigator.openTransactions(HistoricalBillActivity.this, filter);
                }
            });

            return convertView;
        }
    }

    private int getAmountTextColor(double amount) {
        return amount > 0 ? getResources().getColor(R.color.green) : getResources().getColor(R.color.red);
    }

    /**
     * Saved state wins over the intent. The id defaults to -1, and the year defaults to the
     * current year; a year of 0 or less is also replaced by the current year.
     */
    private void readState(Bundle savedInstanceState) {
        int currentYear = DateUtils.getCurrentYear();
        if (savedInstanceState != null) {
            accountId = savedInstanceState.getLong("id", -1L);
            year = savedInstanceState.getInt("year", currentYear);
        } else {
            Intent intent = getIntent();
            accountId = intent.getLongExtra("id", -1L);
            year = intent.getIntExtra("year", currentYear);
        }

        if (year <= 0) {
            year = currentYear;
        }

        account = AccountDao.findById(getMainDatabase(), accountId);
        if (account != null) {
            // Only the symbol is kept, so every amount on screen shows this account's currency
            // symbol.
            currencyCode = Currencies.getCurrency(getApplicationContext(), account.currencyCode).symbol;
        }
    }

    /**
     * 设置自适应字号的文字，目的是保证在不同的机型上尽量显示所有数字
     *
     * @param text 要显示的文字
     */
    private void setFittedText(TextView tv, String text) {
        // Null or empty text is rejected with a NullPointerException before any measuring.
        if (TextUtils.isEmpty(text)) {
            throw new NullPointerException();
        }

        // Example: with 1 sp as 3 px, the size ranges over 48 to 96 px in 3 px steps. Text too
        // wide for the available width shrinks one step at a time until it fits or reaches 48 px.
        // Narrower text grows while the next step still fits, up to 96 px.
        float fontMinSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        float fontMaxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32, getResources().getDisplayMetrics());
        float fontGapSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
        // Starts from the view's current size, so repeated calls continue from the size the last
        // call left.
        float currentFontSize = tv.getTextSize();
        float textWidth = tv.getPaint().measureText(text);
        float actualWidth = getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(this, 32);
        TextPaint textPaint = new TextPaint();
        // Trial sizes are measured on a bold copy of the view's paint, which leaves the view's own
        // paint unchanged during the search.
        textPaint.set(tv.getPaint());
        textPaint.setFakeBoldText(true);
        if (textWidth > actualWidth) {
            while (currentFontSize - fontGapSize >= fontMinSize) {
                currentFontSize -= fontGapSize;
                textPaint.setTextSize(currentFontSize);
                if (textPaint.measureText(text) <= actualWidth) {
                    break;
                }
            }
        } else if (textWidth < actualWidth) {
            while (currentFontSize + fontGapSize <= fontMaxSize) {
                textPaint.setTextSize(currentFontSize + fontGapSize);
                // Stops before a step that would overflow, so currentFontSize keeps the last size
                // that fit.
                if (textPaint.measureText(text) > actualWidth) {
                    break;
                }
                currentFontSize += fontGapSize;
            }
        }

        // Set in pixels, because every size above was computed in pixels.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentFontSize);
        tv.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_historical_bill);

        // readState needs no views, while initViews needs the content view set just above. The
        // task starts last because updateViews writes to those views.
        readState(savedInstanceState);

        initViews();

        new LoadBillsTask().execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys that readState reads back.
        outState.putLong("id", accountId);
        outState.putInt("year", year);
    }
}
