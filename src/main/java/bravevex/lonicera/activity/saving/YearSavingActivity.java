/*
 * Shows one accounting year of savings: a total, an average, a line chart and a list of per-period
 * amounts for the chosen year. readState must run before initViews and before any refresh, because
 * period and year feed both the database query and the date range. Each refresh clears and
 * rebuilds yearItems (every record, drawn on the chart) and displayItems (unselected records only,
 * shown in the list in reverse order), recomputes total and average, then pushes everything to the
 * views in updateViews. The previous and next arrows only change year and re-run the same refresh.
 */
package bravevex.lonicera.activity.saving;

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
import bravevex.lonicera.model.AmountRecord;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.database.SavingDao;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.LineChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

public class YearSavingActivity extends TitleActivity {
    private AccountBook period;//账期设置
    private int year;//年
    private String currencySymbol;//币种符号
    /**
     * Every record returned for the year, in query order; this list drives the chart.
     */
    private List<AmountRecord> yearItems = new ArrayList<>();//年金额列表
    /**
     * Records whose selected flag is false, in reverse query order; the list adapter reads only
     * this list.
     */
    private List<AmountRecord> displayItems = new ArrayList<>();//显示金额列表
    /**
     * Sum over all records, selected ones included.
     */
    private double total;//累计金额
    private double average;//平均值
    private BaseAdapter listAdapter;

    private TextView dateTextView;
    private LineChartView chartView;
    private TextView totalAmountView;
    private TextView averageAmountView;
    private View averageIcon;

    /**
     * Year has no lower or upper bound; the refresh simply queries the database again for the new
     * value.
     */
    private void showPreviousYear() {
        --year;
        onDataRefreshed();
    }

    private void showNextYear() {
        ++year;
        onDataRefreshed();
    }

    private void initViews() {
        setTitle(R.string.saving);
        setSwipeBackEnabled(true);
        setMoreEnabled(true);
        setShareEnabled(true);

        dateTextView = findViewById(R.id.date_tv);
        ListView listView = findViewById(R.id.lv);
        // The chart and the total amount sit inside this header, so they are looked up on
        // headerView rather than on the activity, and the header scrolls with the list rows.
        View headerView = LayoutInflater.from(this).inflate(R.layout.saving_year_list_header, null);
        listView.addHeaderView(headerView);
        //初始化   图表
        chartView = headerView.findViewById(R.id.chart);
        totalAmountView = headerView.findViewById(R.id.total_amount_tv);
        // Y labels drop the fraction by casting toward zero, e.g. 1234.9 gives "1234" and -0.5
        // gives "0".
        chartView.setYValueDescriptor(new LineChartView.ValueFormatter() {
            @Override
            public String format(double value) {
                return "" + (int) value;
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

        listAdapter = new YearItemAdapter();
        listView.setAdapter(listAdapter);

        ImageView preIV = findViewById(R.id.last_iv);
        ImageView nextIV = findViewById(R.id.next_iv);
        preIV.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        nextIV.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        preIV.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showPreviousYear();
            }
        });
        nextIV.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showNextYear();
            }
        });
        // Unlike the chart and total, the average views belong to the activity layout, not the
        // list header.
        averageAmountView = findViewById(R.id.average_amount_tv);
        averageIcon = findViewById(R.id.average_iv);
    }

    private void updateViews() {
        // Zero counts as non-negative, so a total of 0 is drawn green.
        totalAmountView.setTextColor(getAmountColor(total));
        // Two decimals, then the text size is fitted to the screen width by setAutoSizeText.
        setAutoSizeText(totalAmountView, FormatUtils.formatCurrency(this, total, 2, getCurrencySymbol()));

        // Both ends of the range come from DateUtils using year plus the account book's year-start
        // and month-start settings.
        long dateStart = DateUtils.getMonthDayStartMillis(year, period.getYearStart(), period.getMonthStart());
        long dateEnd = DateUtils.getEndMillisOfMonthDay(year, period.getYearStart(), period.getMonthStart());
        dateTextView.setText(FormatUtils.formatLocalizedDate(getApplicationContext(), dateStart) + " - "
                + FormatUtils.formatLocalizedDate(getApplicationContext(), dateEnd));

        averageAmountView.setTextColor(getAmountColor(average));
        averageAmountView.setText(FormatUtils.formatCurrency(getApplicationContext(), average, 2, currencySymbol));
        averageIcon.setBackgroundColor(getAmountColor(average));

        // Every record in yearItems becomes a point, selected ones included. The x label evaluates
        // sequence + 1 as an integer before appending "", so sequence 0 gives "1" and sequence 11
        // gives "12".
        LineChartView.BarSet barSet = new LineChartView.BarSet();
        for (int i = 0; i < yearItems.size(); ++i) {
            AmountRecord item = yearItems.get(i);
            double value = item.value;
            String xLab = item.sequence + 1 + "";
            barSet.add(new LineChartView.Bar(xLab, value, getGreenColor(), getGreenColor(), item));
        }
        chartView.setBarSet(barSet);
        // Clearing first keeps each refresh from stacking another line at the previous year's
        // average.
        chartView.clearIndicatorLines();
        chartView.addIndicatorLine(new LineChartView.IndicatorLine(average, DensityUtils.dpToPx(getApplicationContext(), 1), getAmountColor(average),
                DensityUtils.dpToPx(getApplicationContext(), 16), DensityUtils.dpToPx(getApplicationContext(), 16)));
        chartView.invalidate();

        // The list reads displayItems, which onDataRefreshed has already rebuilt.
        listAdapter.notifyDataSetChanged();
    }

    private int getGreenColor() {
        return getResources().getColor(R.color.green);
    }

    /**
     * Returns green for zero and positive values and red for negative ones.
     */
    private int getAmountColor(double value) {
        return value >= 0 ? getResources().getColor(R.color.green) : getResources().getColor(R.color.red);
    }

    /**
     * A saved bundle wins over the intent extra, so a recreated activity keeps the year the user
     * navigated to. Without either, it falls back to the year DateUtils derives from the book's
     * start settings.
     */
    private void readState(Bundle savedInstanceState) {
        period = getAccountBook();
        int currentYear = DateUtils.getYearOfMonthDay(period.getYearStart(), period.getMonthStart());
        if (savedInstanceState != null) {
            year = savedInstanceState.getInt("year", currentYear);
        } else {
            year = getIntent().getIntExtra("year", currentYear);
        }
        currencySymbol = getCurrencySymbol();
    }

    /**
     * Null or empty content throws. Otherwise the size moves in 1sp steps between 16sp and 32sp
     * until the text just fits the screen width minus 32dp.
     */
    private void setAutoSizeText(TextView textView, String content) {
        if (TextUtils.isEmpty(content)) {
            throw new NullPointerException();
        }

        final float MIN_TEXT_SIZE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        final float MAX_TEXT_SIZE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32, getResources().getDisplayMetrics());
        final float SP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());

        final float MIN_TEXT_WIDTH = getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(this, 16 * 2);

        // The search starts from the view's current size, so each call continues from the size the
        // previous call left behind.
        float textSize = textView.getTextSize();
        float textWidth = textView.getPaint().measureText(content);
        // Trial sizes are measured on a bold copy, which leaves the view's own paint untouched;
        // only the first width uses the view's paint as it is.
        TextPaint textPaint = new TextPaint();
        textPaint.set(textView.getPaint());
        textPaint.setFakeBoldText(true);

        // Shrinking stops at the first size that fits, or at 16sp even if the text is still too
        // wide.
        if (textWidth > MIN_TEXT_WIDTH) {
            while (textSize - SP >= MIN_TEXT_SIZE) {
                textSize -= SP;
                textPaint.setTextSize(textSize);
                if (textPaint.measureText(content) <= MIN_TEXT_WIDTH) {
                    break;
                }
            }
        } else if (textWidth < MIN_TEXT_WIDTH) {
            while (textSize + SP <= MAX_TEXT_SIZE) {
                textPaint.setTextSize(textSize + SP);
                if (textPaint.measureText(content) > MIN_TEXT_WIDTH) {
                    break;
                }
                textSize += SP;
            }
        }

        // Pixels are used here because every bound and step was already converted from sp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setText(content);
    }

    /**
     * Same green and red rule as getAmountColor; the list rows use this one.
     */
    private int getBalanceColor(double balance) {
        int color = 0;
        if (balance >= 0) {
            color = getResources().getColor(R.color.green);
        } else {
            color = getResources().getColor(R.color.red);
        }
        return color;
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();

        // Both lists and both sums are reset so nothing from the previously shown year survives,
        // even when the query returns nothing.
        yearItems.clear();
        displayItems.clear();
        total = 0;
        average = 0;
        List<AmountRecord> savedItems = SavingDao.getYearAmounts(getMainDatabase(), year, period.getYearStart(), period.getMonthStart());
        if (savedItems != null && !savedItems.isEmpty()) {
            yearItems.addAll(savedItems);
            // Walking backwards puts the list in reverse query order. Selected records still add
            // to total but are skipped from the list and from the average's divisor. For example,
            // values 100, 0 (selected) and 50 give a total of 150 over 2 shown items, so the
            // average is 75.
            for (int i = savedItems.size() - 1; i >= 0; --i) {
                AmountRecord info = savedItems.get(i);
                total += info.value;
                if (info.selected) {
                    continue;
                }
                displayItems.add(info);
            }
            if (!displayItems.isEmpty()) {
                // Selected records are the months without savings, which add 0 to the total, so
                // the average is taken over the months that have savings. It stays 0 when every
                // record is selected.
                average = total / displayItems.size();
            }
        }
        // Runs even with no data, so the views show zero amounts and an empty chart for that year.
        updateViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before initViews looks up its views.
        setContentView(R.layout.saving_year);

        readState(savedInstanceState);
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // readState reads this key back when the activity is recreated.
        outState.putInt("year", year);
    }

    /**
     * Adapts displayItems to rows. Tapping a row opens the month saving screen for that record's
     * index and sequence.
     */
    private class YearItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return displayItems.size();
        }

        @Override
        public Object getItem(int position) {
            return displayItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the labels and the click listener are set again on every bind;
            // a reused row therefore opens its new record, not the old one.
            if (convertView == null) {
                convertView = LayoutInflater.from(YearSavingActivity.this).inflate(R.layout.saving_year_list_item, null);
            }
            final AmountRecord info = displayItems.get(position);

            TextView dateTV = convertView.findViewById(R.id.name_tv);
            TextView amountView = convertView.findViewById(R.id.amount_tv);
            dateTV.setText(FormatUtils.formatYearMonth(getApplicationContext(), info.index, info.sequence));
            amountView.setTextColor(getBalanceColor(info.value));
            amountView.setText(FormatUtils.formatCurrency(getApplicationContext(), info.value, 2, currencySymbol));

            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    ActivityNavigator.openMonthSaving(YearSavingActivity.this, info.index, info.sequence);
                }
            });

            return convertView;
        }
    }
}
