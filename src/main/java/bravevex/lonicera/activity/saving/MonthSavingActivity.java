/*
 * Shows savings for one month period that starts on the account book's month-start day, as a line
 * chart, a total, an average and a list of days. restoreState fixes that start day and picks year
 * and month from the saved bundle, the intent or the current period. initViews then builds the
 * chart header, the list, and the previous and next buttons. onDataRefreshed loads per-day entries
 * from SavingDao into items, sums their balances into total, keeps entries with a positive id in
 * posItems, and averages the total over them; updateViews then redraws everything. The chart plots
 * all items while the list shows only posItems, and tapping a row opens that day's saving screen.
 */
package bravevex.lonicera.activity.saving;

import android.content.Intent;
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
import bravevex.lonicera.database.SavingDao;
import bravevex.lonicera.model.SimpleDate;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.LineChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

public class MonthSavingActivity extends TitleActivity {

    /**
     * Year and month of the period shown. day holds the account book's month-start day, and
     * navigation never changes it.
     */
    private int year;
    private int month;
    private int day;

    /**
     * total is the sum of every loaded balance, and average is that sum divided by the count of
     * entries with a positive id. Both reset to 0 on each refresh.
     */
    private double total;
    private double average;

    /**
     * Reused by previousMonth and nextMonth for month arithmetic; restoreState uses its own local
     * Calendar.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Holds the currency symbol captured in restoreState, used for the average and the list rows.
     */
    private String currencyCode;

    /**
     * items feeds the chart with every entry in the period. posItems is the subset with id above 0
     * and feeds both the list and the divisor of the average.
     */
    private List<SimpleDate> items = new ArrayList<>();
    private List<SimpleDate> posItems = new ArrayList<>();

    private TextView dateTv;
    private LineChartView chart;
    private TextView totalAmountTv;
    private TextView averageAmountTv;
    private BaseAdapter adapter;
    private View averageIv;

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();

        // Everything is cleared before loading, so a null or empty query leaves a zero total and
        // an empty chart and list instead of stale data.
        items.clear();
        posItems.clear();
        total = 0;
        average = 0;

        List<SimpleDate> sds = SavingDao.listMonthSavings(getMainDatabase(), year, month, day);
        if (sds != null && !sds.isEmpty()) {
            items.addAll(sds);

            // Walking backwards puts posItems in reverse order of the DAO's list. Example:
            // balances 10, -4 and 6 with ids 1, 0 and 2 give a total of 12, two entries in
            // posItems, and an average of 6; the zero-id entry still counts toward the total.
            for (int i = sds.size() - 1; i >= 0; i--) {
                SimpleDate sd = sds.get(i);

                total += sd.balance;

                if (sd.id > 0) {
                    posItems.add(sd);
                }
            }

            // Guards the division: with no positive-id entries the average stays 0.
            if (!posItems.isEmpty()) {
                average = total / posItems.size();
            }
        }

        updateViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saving_month);
        restoreState(savedInstanceState);
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // day is not stored, because restoreState always recomputes it from the account book.
        outState.putInt("year", year);
        outState.putInt("month", month);
    }

    private void previousMonth() {
        calendar.set(year, month, day);
        // Calendar.add rolls the year when needed and clamps the day if the target month is
        // shorter. Only year and month are copied back, so day keeps the month-start value.
        calendar.add(Calendar.MONTH, -1);
        year = DateUtils.getYear(calendar.getTimeInMillis());
        month = DateUtils.getMonth(calendar.getTimeInMillis());
        onDataRefreshed();
    }

    private void nextMonth() {
        calendar.set(year, month, day);
        // Same steps as previousMonth, one month forward.
        calendar.add(Calendar.MONTH, 1);
        year = DateUtils.getYear(calendar.getTimeInMillis());
        month = DateUtils.getMonth(calendar.getTimeInMillis());
        onDataRefreshed();
    }

    private void initViews() {
        setTitle(R.string.saving);
        setSwipeBackEnabled(true);
        setMoreEnabled(true);
        setShareEnabled(true);

        dateTv = (TextView) findViewById(R.id.date_tv);

        ListView lv = (ListView) findViewById(R.id.lv);
        View topView = LayoutInflater.from(MonthSavingActivity.this).inflate(
                R.layout.saving_month_list_header, null);
        // The header holding the chart and the total scrolls with the list. It is added before
        // setAdapter, as ListView required on older platform versions.
        lv.addHeaderView(topView);

        chart = (LineChartView) topView.findViewById(R.id.chart);
        totalAmountTv = (TextView) topView.findViewById(R.id.total_amount_tv);

        chart.setYValueDescriptor(new LineChartView.ValueFormatter() {
            @Override
            public String format(double value) {
                // Y-axis labels drop the fraction by casting to int, so 12.9 shows as 12 and -3.7
                // as -3.
                int val = (int) value;
                return val + "";
            }
        });
        chart.setYLineThickness(1);
        chart.setXAxisThickness(1);
        chart.setYLineColor(getResources().getColor(R.color.skin_bar_chart_y_lines));
        chart.setAxisColor(getResources().getColor(R.color.skin_bar_chart_axis));
        chart.setBarPaddingRight(DensityUtils.dpToPx(getApplicationContext(), 4.0F));
        chart.setBarPaddingLeft(DensityUtils.dpToPx(getApplicationContext(), 4.0F));
        chart.setLabelFontSize(8.0F);
        chart.setXLabelPosGap(DensityUtils.dpToPx(getApplicationContext(), 6.0F));
        chart.setXLabelNegGap(DensityUtils.dpToPx(getApplicationContext(), 4.0F));
        chart.setLabelFontColor(getResources().getColor(R.color.skin_content_foreground_secondary));

        chart.setBarSelected(false);
        chart.setMinBarWidth(DensityUtils.dpToPx(getApplicationContext(), 0.0F));
        chart.setMinBarGap(DensityUtils.dpToPx(getApplicationContext(), 0.0F));
        chart.setPolylineThickness(DensityUtils.dpToPx(getApplicationContext(), 1.0F));
        chart.setDotRadius(DensityUtils.dpToPx(getApplicationContext(), 2.0F));

        adapter = new MonthListAdapter();
        lv.setAdapter(adapter);

        ImageView lastIv = (ImageView) findViewById(R.id.last_iv);
        ImageView nextIv = (ImageView) findViewById(R.id.next_iv);
        lastIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        nextIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        // Each button's onSingleClick moves one month and triggers a full reload through
        // onDataRefreshed.
        lastIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                previousMonth();
            }
        });
        nextIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                nextMonth();
            }
        });

        averageAmountTv = (TextView) findViewById(R.id.average_amount_tv);
        averageIv = findViewById(R.id.average_iv);
    }

    private void updateViews() {
        totalAmountTv.setTextColor(getAmountColor(total));
        // The total goes through setFittedText, so its font size is adjusted to the available
        // width before the text is set.
        setFittedText(totalAmountTv, FormatUtils.formatCurrency(MonthSavingActivity.this, total, 2, getCurrencySymbol()));
        // The date range runs from the month-start day of this month to the end given by
        // DateUtils.getEndOfMonthDay, both formatted as localized dates.
        long start = DateUtils.getDayStartMillis(year, month, day);
        long end = DateUtils.getEndOfMonthDay(year, month, day);
        String startStr = FormatUtils.formatLocalizedDate(getApplicationContext(), start);
        String endStr = FormatUtils.formatLocalizedDate(getApplicationContext(), end);
        dateTv.setText(startStr + " - " + endStr);

        averageAmountTv.setTextColor(getAmountColor(average));
        averageAmountTv.setText(FormatUtils.formatCurrency(getApplicationContext(), average, 2, currencyCode));
        averageIv.setBackgroundColor(getAmountColor(average));

        LineChartView.BarSet barSet = new LineChartView.BarSet();
        for (int i = 0; i < items.size(); i++) {
            SimpleDate sd = items.get(i);
            double value = sd.balance;
            // Only even indexes get a label, the day of month: index 0 is labelled, 1 blank, 2
            // labelled, and so on.
            String label = i % 2 == 0 ? "" + sd.day : "";
            barSet.add(new LineChartView.Bar(label, value, getItemColor(sd), getItemColor(sd), sd));
        }
        chart.setBarSet(barSet);

        // Lines are cleared first, so repeated refreshes or navigation do not stack average lines.
        // The new one is 1 dp thick at the average's height, coloured by its sign, with two 16 dp
        // values passed in.
        chart.clearIndicatorLines();
        chart.addIndicatorLine(new LineChartView.IndicatorLine(
                average, DensityUtils.dpToPx(getApplicationContext(), 1.0F), getAmountColor(average),
                DensityUtils.dpToPx(getApplicationContext(), 16.0F), DensityUtils.dpToPx(getApplicationContext(), 16.0F)));
        chart.invalidate();

        adapter.notifyDataSetChanged();
    }

    private int getAmountColor(double amount) {
        // Zero counts as non-negative and is shown green.
        return amount >= 0 ? getResources().getColor(R.color.green) : getResources().getColor(R.color.red);
    }

    private int getItemColor(SimpleDate sd) {
        return getResources().getColor(R.color.green);
    }

    private void restoreState(Bundle savedInstanceState) {
        // day is read from the account book first, because the default period and all later
        // navigation depend on it. A calendar at the current time is adjusted with that start day,
        // and the year and month read from it become the defaults.
        day = getAccountBook().getMonthStart();
        Calendar calendar = Calendar.getInstance();
        DateUtils.setDayOfMonthStart(calendar, day);
        int curYear = DateUtils.getYear(calendar.getTimeInMillis());
        int curMonth = DateUtils.getMonth(calendar.getTimeInMillis());

        // Saved state wins over the intent, and each missing key falls back to the current period.
        if (savedInstanceState != null) {
            year = savedInstanceState.getInt("year", curYear);
            month = savedInstanceState.getInt("month", curMonth);
        } else {
            Intent intent = getIntent();
            year = intent.getIntExtra("year", curYear);
            month = intent.getIntExtra("month", curMonth);
        }

        // Read once here, while the total calls getCurrencySymbol again on every update.
        currencyCode = getCurrencySymbol();
    }

    // Shrinks or grows the text size step by step so the text fits the available width.
    private void setFittedText(TextView textView, String text) {
        // Null or empty text throws a NullPointerException before any measuring.
        if (TextUtils.isEmpty(text)) {
            throw new NullPointerException();
        }

        // The bounds and step are 16 sp, 32 sp and 1 sp converted to pixels, so the size changes
        // in whole-sp steps.
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics());
        float maxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32,
                getResources().getDisplayMetrics());
        float step = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                getResources().getDisplayMetrics());

        float padding = 32;
        // Available width is the full screen width minus 32 dp; for example, 1080 px at density 3
        // leaves 1080 - 96 = 984 px.
        int maxWidth = getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(this, padding);

        float defaultTextSize = textView.getTextSize();
        float textWidth = textView.getPaint().measureText(text);

        // Growing and shrinking measure with a bold copy of the view's paint, while the first fit
        // check uses the view's own paint.
        TextPaint textPaint = new TextPaint();
        textPaint.set(textView.getPaint());
        textPaint.setFakeBoldText(true);
        if (textWidth <= maxWidth) {
            if (textWidth < maxWidth) {
                // Grows one step at a time up to 32 sp and undoes the last step once the text no
                // longer fits. For example, starting at 48 px with 3 px steps, 51 and 54 fit, 57
                // overflows, and it settles on 54 px.
                while (defaultTextSize + step <= maxSize) {
                    defaultTextSize += step;
                    textPaint.setTextSize(defaultTextSize);
                    if (textPaint.measureText(text) <= maxWidth) {
                        continue;
                    }
                    defaultTextSize -= step;
                    break;
                }
            }
        } else {
            // Shrinks until the text fits or the next step would go below 16 sp, so very long text
            // may still be wider than maxWidth at the smallest size reached.
            while (defaultTextSize - step >= minSize) {
                defaultTextSize -= step;
                textPaint.setTextSize(defaultTextSize);
                if (textPaint.measureText(text) <= maxWidth) {
                    break;
                }
            }
        }
        // Sizes here are already in pixels, so COMPLEX_UNIT_PX keeps them from being scaled a
        // second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
        textView.setText(text);
    }

    private int getAmountListColor(double amount) {
        return amount >= 0 ? getResources().getColor(R.color.green) : getResources().getColor(R.color.red);
    }


    /**
     * The list shows only posItems, so entries without a positive id appear in the chart and the
     * total but get no row.
     */
    private class MonthListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return posItems.size();
        }

        @Override
        public Object getItem(int i) {
            return posItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Rows are recycled, so every field and the click listener are set again for each
            // position.
            if (convertView == null) {
                convertView = LayoutInflater.from(MonthSavingActivity.this).inflate(R.layout.saving_month_list_item, null);
            }

            final SimpleDate item = posItems.get(i);

            TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            TextView amountTv = (TextView) convertView.findViewById(R.id.amount_tv);

            // The row label joins the formatted date and its weekday with a space.
            nameTv.setText(FormatUtils.formatDate(getApplicationContext(), item.year, item.month, item.day)
                    + " " + FormatUtils.formatWeekdayOfDate(getApplicationContext(), item.year, item.month, item.day, false));
            amountTv.setTextColor(getAmountListColor(item.balance));
            amountTv.setText(FormatUtils.formatCurrency(getApplicationContext(), item.balance, 2, currencyCode));

            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // item is final, so the click opens the day-saving screen for this row's own
                    // date.
                    ActivityNavigator.openDaySaving(MonthSavingActivity.this, item.year, item.month, item.day);
                }
            });

            return convertView;
        }
    }

}
