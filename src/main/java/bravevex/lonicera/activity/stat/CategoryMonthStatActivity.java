/*
 * Shows one category's totals for one transaction type across a year, as a bar chart in the list
 * header plus a list of the months that have transactions, each with its share of the year's
 * total. onCreate runs readArguments before initViews, so type, category, year and the period
 * start days are set before any view or listener reads them. Each change of year, type or category
 * goes through onDataRefreshed, which reloads items, rebuilds visibleItems and totalAmount, then
 * calls refreshViews. The adapter reads that shared state. Tapping a row opens a transaction list
 * filtered to that month and category.
 */
package bravevex.lonicera.activity.stat;

import android.content.Intent;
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
import bravevex.lonicera.activity.transactions.CategoryDialog;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.MonthStat;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.database.TransactionStatistics;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.BarChartView;
import bravevex.lonicera.widget.ListDialog2;
import bravevex.lonicera.widget.ProgressChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

public class CategoryMonthStatActivity extends TitleActivity {

    //分类ID
    private long categoryId;

    //年份
    private int year;

    //自定义月起始日
    private int startDay;
    /**
     * Filled from the account book's month start while startDay comes from its year start; both go
     * to the period queries, and endDay alone sets the day of month that bounds a row's
     * transaction filter.
     */
    private int endDay;

    //交易类型
    private TransactionType type;

    /**
     * A CategoryMonthAdapter whose rows come from visibleItems, not items.
     */
    private BaseAdapter adapter;

    private ListView listView;
    private BarChartView barChart;

    private TextView typeText;
    private TextView accountText;
    private TextView dateText;

    private LinearLayout typeLayout;
    private LinearLayout accountLayout;
    private ImageView lastMonthIcon;
    private ImageView nextMonthIcon;

    private TextView totalDescText;
    private TextView totalAmountText;

    //当前列表项
    private List<MonthStat> items = new ArrayList<MonthStat>();

    private ListDialog2 typeDialog;

    private CategoryDialog accountDialog;

    /**
     * Holds only the items with a nonzero count, in reverse of the order the query returned them,
     * because onDataRefreshed walks items backwards.
     */
    private List<MonthStat> visibleItems = new ArrayList<>();

    /**
     * Sum of every item's amount, zero-count months included; the adapter divides by its absolute
     * value to get each row's share.
     */
    private double totalAmount;

    /**
     * Steps the shown year back by one, not a month, then reloads every figure for that year.
     */
    private void previousMonth() {
        year--;
        onDataRefreshed();
    }

    /**
     * Steps the shown year forward by one and reloads, as previousMonth does in the other
     * direction.
     */
    private void nextMonth() {
        year++;
        onDataRefreshed();
    }

    private void initViews() {
        setTitle(R.string.main_stat_category_month_bar);
        setSwipeBackEnabled(true);
        setMoreEnabled(true);
        setShareEnabled(true);

        typeText = (TextView) findViewById(R.id.type_tv);
        accountText = (TextView) findViewById(R.id.account_tv);
        dateText = (TextView) findViewById(R.id.date_tv);
        typeLayout = (LinearLayout) findViewById(R.id.type_ll);
        accountLayout = (LinearLayout) findViewById(R.id.account_ll);
        totalDescText = (TextView) findViewById(R.id.total_desc_tv);

        listView = (ListView) findViewById(R.id.stat_month_lv);
        // The header scrolls with the list and holds the bar chart and the total texts.
        View header_view = LayoutInflater.from(CategoryMonthStatActivity.this)
                .inflate(R.layout.stat_month_list_header, null);
        listView.addHeaderView(header_view);
        barChart = header_view.findViewById(R.id.month_chart);
        totalAmountText = header_view.findViewById(R.id.total_amount_tv);
        // Replaces the lookup made above, so refreshViews writes the total label into the header's
        // copy of this view.
        totalDescText = header_view.findViewById(R.id.total_desc_tv);

        //设置MonthBar Y坐标轴数值描述指示器
        barChart.setYValueDescriptor(new BarChartView.ValueFormatter() {
            @Override
            public String format(double value) {
                // Expense bars are stored negated in refreshViews, so this flips them back for the
                // axis labels: a bar value of -250.7 prints as "250" after the int cast.
                return (type == TransactionType.EXPENSE ? -(int) value : (int) value) + "";
            }
        });
        //设置Y坐标轴的线粗细
        barChart.setYLineThickness(1);
        //设置X坐标轴的线粗细
        barChart.setXAxisThickness(1);
        //设置Y坐标轴的线颜色
        barChart.setYLineColor(getResources().getColor(R.color.skin_bar_chart_y_lines));
        //设置坐标轴的颜色
        barChart.setAxisColor(getResources().getColor(R.color.skin_bar_chart_axis));

        //设置Bar距离右侧的间隔
        barChart.setBarPaddingRight(DensityUtils.dpToPx(getApplicationContext(), 8));

        //设置Bar距离左侧的间隔
        barChart.setBarPaddingLeft(DensityUtils.dpToPx(getApplicationContext(), 32));

        //设置X坐标轴的标签字号
        barChart.setLabelFontSize(8);

        //设置X坐标轴的标签文字距离线的上截距
        barChart.setXLabelPosGap(DensityUtils.dpToPx(getApplicationContext(), 6));

        //设置X坐标轴的标签文字距离线的下截距
        barChart.setXLabelNegGap(DensityUtils.dpToPx(getApplicationContext(), 4));
        //设置Label文字颜色
        barChart.setLabelFontColor(getResources().getColor(R.color.skin_content_foreground_secondary));

        barChart.setBarSelected(false);

        // Created here but filled only once onDataRefreshed has populated visibleItems.
        adapter = new CategoryMonthAdapter();
        listView.setAdapter(adapter);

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

        lastMonthIcon = (ImageView) findViewById(R.id.last_month_iv);
        nextMonthIcon = (ImageView) findViewById(R.id.next_month_iv);

        lastMonthIcon.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        nextMonthIcon.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        ((ImageView) findViewById(R.id.type_arrow_iv)).setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        ((ImageView) findViewById(R.id.account_arrow_iv)).setColorFilter(getResources().getColor(R.color.skin_content_foreground));

        lastMonthIcon.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                previousMonth();
            }
        });

        nextMonthIcon.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View view) {
                nextMonth();
            }
        });
    }

    /**
     * A non-positive id, or an id with no matching row, both yield the generic no-category string.
     */
    private String getCategoryName() {
        if (categoryId <= 0) {
            return getString(R.string.app_no_category);
        }
        Category2 category = CategoryDao.findById(getMainDatabase(), categoryId);
        if (category != null) {
            return category.name;
        }
        return getString(R.string.app_no_category);
    }

    /**
     * Pushes the current type, category, total and year into the header, then rebuilds the chart
     * from all items, zero-count months included, while the list below shows only visibleItems.
     */
    private void refreshViews() {
        typeText.setText(type.getName(getApplicationContext()));
        accountText.setText(getCategoryName());
        totalDescText.setText(getString(R.string.app_total_amount, type.getName(getApplicationContext())));
        totalAmountText.setTextColor(getTypeColor());
        // setAdaptiveText throws on empty text, so this relies on formatCurrency returning a
        // non-empty string.
        setAdaptiveText(totalAmountText, FormatUtils.formatCurrency(this, totalAmount, 2, getCurrencySymbol()));
        dateText.setText(FormatUtils.formatYearStart(getApplicationContext(), year));

        BarChartView.BarSet barSet = new BarChartView.BarSet();
        for (int i = 0; i < items.size(); i++) {
            MonthStat item = items.get(i);
            double amount = item.amount;
            // Expense amounts are negated for drawing only; the Y-axis formatter undoes the sign
            // in the labels.
            if (type == TransactionType.EXPENSE) {
                amount = -amount;
            }
            // Month numbers are zero-based here, so month 0 is labelled "1". The colour uses the
            // amount before negation.
            barSet.addBar(new BarChartView.BarItem("" + (item.month + 1), amount, getBarColor(item.amount), getBarColor(item.amount), item));
        }
        barChart.setBarSet(barSet);
        barChart.invalidate();
        adapter.notifyDataSetChanged();
    }

    /**
     * Green for income, the transfer colour for transfers, and the normal foreground for every
     * other type.
     */
    private int getTypeColor() {
        return type == TransactionType.INCOME ? getResources().getColor(R.color.green) :
                (type == TransactionType.TRANSFER ? getResources().getColor(R.color.transaction_transfer_color) : getResources().getColor(R.color.skin_content_foreground));
    }

    /**
     * Each call dismisses any earlier dialog before building a new one, so only one type dialog is
     * shown at a time.
     */
    private void showTypeDialog() {
        if (typeDialog != null) {
            typeDialog.dismiss();
        }
        typeDialog = new ListDialog2(this);
        typeDialog.setCancelable(true);
        typeDialog.setCanceledOnTouchOutside(true);
        typeDialog.setTitle(R.string.com_type);

        TransactionType[] types = TransactionType.values();
        for (int i = 0; i < types.length; i++) {
            TransactionType itemType = types[i];
            // PUBLIC is never offered as a choice.
            if (itemType == TransactionType.PUBLIC) {
                continue;
            }
            typeDialog.addItem(itemType.getName(getApplicationContext()), new ThrottledClickListener() {
                @Override
                public void onSingleClick(View view) {
                    // Picking the type already shown does nothing. A new type resets the category,
                    // because the old one belongs to the previous type.
                    if (CategoryMonthStatActivity.this.type != itemType) {
                        CategoryMonthStatActivity.this.type = itemType;

                        // Reads the field just set above, so the lookup uses the newly chosen
                        // type.
                        Category2 category = CategoryDao.getFirstByType(getMainDatabase(), type);
                        if (category != null) {
                            categoryId = category.categoryId;
                        } else {
                            // With no category of that type, -1 makes getCategoryName show the
                            // no-category text, and the row click adds no category filter.
                            categoryId = -1;
                        }

                        onDataRefreshed();
                    }
                }
            });
        }

        typeDialog.show();
    }

    /**
     * Rebuilt on every tap with the current type, so the choices always match the type shown.
     */
    private void showAccountDialog() {
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
        accountDialog = new CategoryDialog(this, getMainDatabase(), this.type, true);
        accountDialog.setOnCategorySelectListener(new CategoryDialog.OnCategorySelectListener() {
            @Override
            public void onCategorySelected(Category2 category) {
                categoryId = category.categoryId;
                onDataRefreshed();
            }
        });
        accountDialog.show();
    }

    /**
     * Called with a row's share, which the adapter has already negated for expenses. With EXPENSE,
     * a share of -0.25 gives green and 0.25 gives red; other non-transfer types use the reverse
     * mapping.
     */
    private int getAmountColor(double amount) {
        if (type == TransactionType.EXPENSE) {
            return amount >= 0 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.green);
        } else if (type == TransactionType.TRANSFER) {
            return getResources().getColor(R.color.transaction_transfer_color);
        } else {
            return amount >= 0 ? getResources().getColor(R.color.green) : getResources().getColor(R.color.red);
        }
    }

    /**
     * Saved state takes priority over the intent. A missing type code falls back to EXPENSE, and a
     * missing year falls back to the year in which the current period, shifted by the book's start
     * days, begins.
     */
    private void readArguments(Bundle savedInstanceState) {
        AccountBook ab = getAccountBook();
        startDay = ab.getYearStart();
        endDay = ab.getMonthStart();

        Calendar calendar = Calendar.getInstance();
        DateUtils.setMonthWithDay(calendar, startDay, endDay);
        long yearStartTime = calendar.getTimeInMillis();
        int currentYear = DateUtils.getYear(yearStartTime);

        if (savedInstanceState != null) {
            int typeCode = savedInstanceState.getInt("type", -1);
            type = typeCode == -1 ? TransactionType.EXPENSE : TransactionType.fromCode(typeCode);
            categoryId = savedInstanceState.getLong("categoryId", -1);
            year = savedInstanceState.getInt("year", currentYear);
        } else {
            Intent intent = getIntent();
            int typeCode = intent.getIntExtra("type", -1);
            type = typeCode == -1 ? TransactionType.EXPENSE : TransactionType.fromCode(typeCode);
            categoryId = intent.getLongExtra("categoryId", -1);
            year = intent.getIntExtra("year", currentYear);
        }

        // Replaces a missing or non-positive category with the first category of the type. If none
        // exists, categoryId stays non-positive.
        if (categoryId <= 0) {
            Category2 category = CategoryDao.getFirstByType(getMainDatabase(), type);
            if (category != null) {
                categoryId = category.categoryId;
            }
        }
    }

    /**
     * 设置自适应大小的文本
     */
    private void setAdaptiveText(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            throw new NullPointerException();
        }

        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources()
                .getDisplayMetrics());
        float maxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32, getResources()
                .getDisplayMetrics());
        float step = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources()
                .getDisplayMetrics());
        int windowWidth = getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(CategoryMonthStatActivity.this, 32);
        float maxWidth = windowWidth;
        float textWidth = 0;
        float textSize = textView.getTextSize();
        textWidth = textView.getPaint().measureText(text);
        String textString = text;
        // The steps are measured with a fake-bold copy of the view's paint, while the first width
        // check above uses the view's own paint.
        TextPaint paint = new TextPaint();
        paint.set(textView.getPaint());
        paint.setFakeBoldText(true);
        if (textWidth > maxWidth) {
            while (textSize - step >= minSize) {
                textSize = textSize - step;
                paint.setTextSize(textSize);
                if (paint.measureText(textString) <= maxWidth) {
                    break;
                }
            }
        } else if (textWidth < maxWidth) {
            // The size is tested one step ahead and kept only if it still fits, so the loop ends
            // on the largest size that fits.
            while (textSize + step <= maxSize) {
                paint.setTextSize(textSize + step);
                if (paint.measureText(textString) > maxWidth) {
                    break;
                }
                textSize = textSize + step;
            }
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setText(text);
    }

    /**
     * Only the sign of the raw amount picks the colour; transfers always use the transfer colour.
     */
    private int getBarColor(double amount) {
        if (type == TransactionType.TRANSFER) {
            return this.getResources().getColor(R.color.transaction_transfer_color);
        }
        return amount >= 0 ? this.getResources().getColor(R.color.green) : this.getResources().getColor(R.color.red);
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();

        // Everything is cleared first, so a null or empty query result leaves an empty list, a
        // flat chart and a total of 0.
        items.clear();
        visibleItems.clear();
        totalAmount = 0;

        List<MonthStat> monthItems = TransactionStatistics.loadMonthlyCategoryTotals(getMainDatabase(), this.type, this.categoryId, year, startDay, endDay);
        if (monthItems != null && !monthItems.isEmpty()) {
            items.addAll(monthItems);
        }

        for (int i = items.size() - 1; i >= 0; i--) {
            MonthStat item = items.get(i);
            totalAmount += item.amount;
            if (item.count > 0) {
                visibleItems.add(item);
            }
        }

        refreshViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stat_month);
        // readArguments must run first, because the axis formatter and both dialogs read the type
        // it sets.
        readArguments(savedInstanceState);
        initViews();
    }

    /**
     * Dismisses whichever dialogs are still showing as the activity is torn down.
     */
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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putInt("type", type != null ? type.code : -1);
            // Only positive values are written. Otherwise readArguments falls back to -1, and then
            // to the first category, or to the current period's year.
            if (categoryId > 0) {
                outState.putLong("categoryId", categoryId);
            }
            if (year > 0) {
                outState.putInt("year", year);
            }
        }
    }

    /**
     * Each row shows a month's name with its transaction count, its amount and a progress bar of
     * its share of the year's total.
     */
    private class CategoryMonthAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Object getItem(int i) {
            return visibleItems.get(i);
        }

        /**
         * Uses the position as the id, since MonthStat exposes no id in this code.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled views are reused as they are; every field below is set again each call, so
            // a reused row shows the current item.
            if (view == null) {
                view = LayoutInflater.from(CategoryMonthStatActivity.this).inflate(R.layout.stat_month_list_item, null);
            }

            TextView monthText = (TextView) view.findViewById(R.id.month_tv);
            TextView amountText = (TextView) view.findViewById(R.id.amount_tv);
            ProgressChartView chart = (ProgressChartView) view.findViewById(R.id.month_chart);

            chart.setRoundX(DensityUtils.dpToPx(getApplicationContext(), 2));
            chart.setRoundY(DensityUtils.dpToPx(getApplicationContext(), 2));

            MonthStat item = visibleItems.get(i);


            monthText.setText(FormatUtils.formatMonthName(getApplicationContext(), item.month) + " (" + item.count + ")");
            amountText.setText(FormatUtils.formatCurrency(getApplicationContext(), item.amount, 2, getCurrencySymbol()));
            chart.setBarHeight(DensityUtils.dpToPx(getApplicationContext(), 20));
            chart.setBarBackgroundColor(getResources().getColor(R.color.skin_content_background_press));
            chart.setMarkLineColor(getResources().getColor(R.color.skin_content_foreground_third));
            chart.setMarkLineWdith(DensityUtils.dpToPx(getApplicationContext(), 1));
            chart.setDrawMarkLine(false);
            chart.setDrawMarkLineComment(false);
            chart.setDrawProgressComment(true);
            chart.setProgressCommentFontBold(true);
            chart.setProgressCommentLeftPadding(DensityUtils.dpToPx(getApplicationContext(), 10));
            chart.setProgressCommentColor(getResources().getColor(R.color.white));
            chart.setProgressCommentSize(11);
            chart.setProgressCommentTypeface(Typeface.DEFAULT_BOLD);

            chart.setFirstDrawWithAniming(false);
            // The share is amount divided by the absolute total: 300 of 1200 gives 0.25. A zero
            // total leaves 0 instead of dividing by zero.
            double progress = 0;
            if (totalAmount != 0) {
                progress = item.amount / Math.abs(totalAmount);
            }
            if (type == TransactionType.EXPENSE) {
                if (progress != 0) {
                    //消费进度为负
                    progress = -progress;
                }
            }
            // The colour and the percent text keep the signed share, while the bar length uses its
            // absolute value.
            chart.setActualProgressColor(getAmountColor(progress));
            chart.setActualProgress((float) Math.abs(progress));
            chart.setProgressComment(FormatUtils.formatPercent(progress, 2, false));
            chart.invalidate();

            view.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    TransactionFilter filter = new TransactionFilter();
                    filter.label = getCategoryName();
                    filter.type = type;
                    // Bounds the filter to the item's own year and month, using endDay as the day
                    // of month that bounds the range.
                    filter.minDatePosted = DateUtils.getDayStartMillis(item.year, item.month, endDay);
                    filter.maxDatePosted = DateUtils.getEndOfMonthDay(item.year, item.month, endDay);
                    // Filters by category only when a real id is set, and also counts transactions
                    // under the category's parent; otherwise only type and dates apply.
                    if (categoryId > 0) {
                        filter.addCategoryId(categoryId);
                        filter.includeParentCategory = true;
                    }

                    ActivityNavigator.openTransactions(CategoryMonthStatActivity.this, filter);
                }
            });

            return view;
        }
    }
}
