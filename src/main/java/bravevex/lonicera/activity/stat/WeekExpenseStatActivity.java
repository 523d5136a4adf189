/*
 * Shows one week of expenses: the total, a pie chart of top-level categories, a category list with
 * sub-category shading, a per-day bar chart and list, and a short list of transactions. The week
 * is held in weekStart and weekEnd. onCreate sets these from saved state, intent extras or the
 * current week, then builds the views. onDataRefreshed reloads every list from the database for
 * that range and then calls refreshViews, which pushes the data into the charts and notifies the
 * adapters. The adapters read the activity's lists directly, so those lists must be filled before
 * any notify call.
 */
package bravevex.lonicera.activity.stat;

import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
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
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.analytics.AnalyticsManager;
import bravevex.lonicera.database.AttachFileDao;
import bravevex.lonicera.database.DailyStatsDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.database.TransactionStatistics;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.DailyExpense;
import bravevex.lonicera.model.RankedItem;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util2.ColorUtils;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.widget.BarChartView;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.PieChartView;

/**
 * 当周支出分析页
 */
public class WeekExpenseStatActivity extends TitleActivity {


    /**
     * 当前周的起始时间
     */
    private long weekStart;

    /**
     * 当前周的结束时间
     */
    private long weekEnd;


    /**
     * Arrow that moves the shown range back seven days through showPreviousWeek.
     */
    private ImageView lastIv;

    /**
     * Arrow that moves the shown range forward seven days through showNextWeek.
     */
    private ImageView nextIv;

    /**
     * Shows the formatted weekStart to weekEnd range. It is rewritten on every refresh.
     */
    private TextView dateTv;


    /**
     * 分类分析饼图控件
     */
    private PieChartView pieChart;

    /**
     * 分类总金额控件
     */
    private TextView totalTv;

    /**
     * 分类分析列表控件
     */
    private LinearView categoryLv;


    /**
     * One bar per dayStats entry. Each bar's value is the negated daily amount.
     */
    private BarChartView dayChart;

    /**
     * List fed by DayAdapter from dayStats. Each row shows one day's amount and its share of the
     * week.
     */
    private LinearView dayLv;

    /**
     * 流水列表控件
     */
    private LinearView transLv;


    /**
     * 支出总金额
     */
    private double totalAmount = 0;

    /**
     * 支出分类统计数据
     */
    private List<RankedItem> categoryStats = new ArrayList<RankedItem>();

    /**
     * 支出父分类统计数据
     */
    private List<RankedItem> expenseCategories = new ArrayList<RankedItem>();

    /**
     * 支出分类适配器
     */
    private CategoryAdapter categoryAdapter;

    /**
     * 每日统计数据
     */
    private List<DailyExpense> dayStats = new ArrayList<DailyExpense>();


    /**
     * 每日收支适配器
     */
    private DayAdapter dayAdapter;


    /**
     * 收支流水数据
     */
    private List<Transaction> transactions = new ArrayList<Transaction>();


    /**
     * 流水适配器
     */
    private TransactionAdapter transAdapter;

    /**
     * 分类分析的颜色
     */
    private Map<Long, Integer> categoryColors = new HashMap<Long, Integer>();

    /**
     * 刷新视图
     */
    private void refreshViews() {
        this.dateTv.setText(FormatUtils.formatDateRange(getApplicationContext(), weekStart, weekEnd));

        setFittedText(totalTv, FormatUtils.formatCurrency(this, totalAmount, 2, getCurrencySymbol()));

        // refreshViews runs after every reload, so the old blocks must be removed first or earlier
        // weeks' slices would pile up.
        pieChart.clearBlocks();
        for (int i = 0; i < expenseCategories.size(); ++i) {
            RankedItem category = expenseCategories.get(i);
            // Colors are keyed by parent category id. onDataRefreshed put a color for every entry
            // of expenseCategories, so each lookup here finds one. The absolute amount is used
            // because the slice size must be positive.
            PieChartView.ColorBlock block = new PieChartView.ColorBlock(categoryColors.get(category.categoryId),
                    Math.abs(category.amount), category);
            pieChart.addColorBlock(block);
        }
        pieChart.invalidate();

        categoryAdapter.notifyDataSetChanged();


        // A new BarSet is built on each refresh and replaces the previous one in the chart.
        BarChartView.BarSet barSet = new BarChartView.BarSet();
        for (int i = 0; i < this.dayStats.size(); ++i) {
            DailyExpense dailyExpense = dayStats.get(i);
            // The value and the color both use the negated amount. A day of -120 becomes a bar of
            // 120, which amountColor maps to the red resource because it is not below zero. The
            // true flag picks the label form for the chart, while the day list passes false.
            BarChartView.BarItem barItem = new BarChartView.BarItem(
                    FormatUtils.formatWeekdayOfDate(getApplicationContext(), dailyExpense.year, dailyExpense.month, dailyExpense.day, true),
                    -dailyExpense.amount, amountColor(-dailyExpense.amount), amountColor(-dailyExpense.amount)
            );
            barSet.addBar(barItem);
        }
        dayChart.setBarSet(barSet);
        dayChart.invalidate();

        dayAdapter.notifyDataSetChanged();

        transAdapter.notifyDataSetChanged();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        setTitle(R.string.main_stat_week_expense);

        setSwipeBackEnabled(true);

        setMoreEnabled(true);

        setShareEnabled(true);

        lastIv = (ImageView) findViewById(R.id.last_iv);
        nextIv = (ImageView) findViewById(R.id.next_iv);
        dateTv = (TextView) findViewById(R.id.date_tv);
        // Both arrows are tinted with the skin foreground color so they follow the current skin.
        lastIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        nextIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));

        lastIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviousWeek();
            }
        });
        nextIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextWeek();
            }
        });


        // The pie, total and category list views are looked up once here. refreshViews later only
        // updates their contents.
        pieChart = (PieChartView) findViewById(R.id.pie_chart);
        totalTv = (TextView) findViewById(R.id.total_tv);
        categoryLv = (LinearView) findViewById(R.id.category_lv);


        // Created once. It reads categoryStats live, so later reloads only need
        // notifyDataSetChanged.
        categoryAdapter = new CategoryAdapter();
        categoryLv.setAdapter(categoryAdapter);


        pieChart.setDrawOutterCircle(true);
        pieChart.setOutterCircleColor(getResources().getColor(R.color.skin_content_background_press));
        pieChart.setInnerCircleColor(getResources().getColor(R.color.skin_content_background));
        // The inner circle takes 76% of the radius, so the slices show as a ring around it.
        pieChart.setInnerCircleRadiusRatio(0.76f);
        pieChart.setRotatable(false);
        pieChart.setGravity(Gravity.CENTER);
        pieChart.setEnabled(false);//禁止触摸事件

        // This one LayoutParams object is passed to all three lists: a divider 1px high with 16dp
        // margins on each side. Changing it changes every list's dividers.
        LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                1);
        dividerLayoutParams.leftMargin = DensityUtils.dpToPx(getApplicationContext(), 16);
        dividerLayoutParams.rightMargin = DensityUtils.dpToPx(getApplicationContext(), 16);
        categoryLv.setDividerLayoutParams(dividerLayoutParams);
        categoryLv.setDividerEnabled(true);
        categoryLv.setDividerResource(R.color.skin_content_divider);

        dayChart = (BarChartView) findViewById(R.id.day_chart);
        dayLv = (LinearView) findViewById(R.id.day_lv);
        dayAdapter = new DayAdapter();
        dayLv.setAdapter(dayAdapter);

        // Y labels flip the sign back and truncate toward zero. A grid value of 120.7 is shown as
        // "-120".
        dayChart.setYValueDescriptor(new BarChartView.ValueFormatter() {
            @Override
            public String format(double value) {
                return "" + -(int) value;
            }
        });
        dayChart.setYLineThickness(1);
        dayChart.setXAxisThickness(1);
        dayChart.setYLineCount(3);
        dayChart.setYLineColor(getResources().getColor(R.color.skin_bar_chart_y_lines));
        dayChart.setAxisColor(getResources().getColor(R.color.skin_bar_chart_axis));
        // The left padding (60dp) is wider than the right padding (38dp), which leaves room for
        // the Y labels.
        dayChart.setBarPaddingRight(DensityUtils.dpToPx(this, 38));
        dayChart.setBarPaddingLeft(DensityUtils.dpToPx(this, 60));
        dayChart.setLabelFontSize(12f);
        dayChart.setXLabelPosGap(DensityUtils.dpToPx(this, 6));
        dayChart.setXLabelNegGap(DensityUtils.dpToPx(this, 4));
        dayChart.setLabelFontColor(
                getResources().getColor(R.color.skin_content_foreground_secondary));
        dayChart.setShowYLines(true);

        dayLv.setDividerLayoutParams(dividerLayoutParams);
        dayLv.setDividerEnabled(true);
        dayLv.setDividerResource(R.color.skin_content_divider);


        transLv = (LinearView) findViewById(R.id.trans_lv);
        transLv.setDividerLayoutParams(dividerLayoutParams);
        transLv.setDividerEnabled(true);
        transLv.setDividerResource(R.color.skin_content_divider);
        transAdapter = new TransactionAdapter();
        transLv.setAdapter(transAdapter);


        // Opens the full expense list for the week, with hidden items excluded and the largest
        // amounts first. It reads weekStart and weekEnd at click time, so it follows any week
        // navigation.
        final TextView moreTransTv = (TextView) findViewById(R.id.more_trans_tv);
        moreTransTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TransactionFilter filter = new TransactionFilter();
                filter.label = FormatUtils.formatDateRange(getApplicationContext(), weekStart, weekEnd);
                filter.type = TransactionType.EXPENSE;
                filter.minDatePosted = weekStart;
                filter.maxDatePosted = weekEnd;
                filter.showHidden = false;
                filter.sortOrder = TransactionFilter.SortOrder.AMOUNT_DESC;
                ActivityNavigator.openTransactions(WeekExpenseStatActivity.this, filter);
            }
        });

    }


    /**
     * 显示上一周的数据
     */
    private void showPreviousWeek() {

        // Both bounds move by seven calendar days. The start is then snapped to the start of its
        // day and the end to the end of its day, so the range stays whole days. onDataRefreshed
        // then reloads every list for the new range.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(weekStart);
        calendar.add(Calendar.DATE, -7);
        DateUtils.setStartOfDay(calendar);
        weekStart = calendar.getTimeInMillis();

        calendar.setTimeInMillis(weekEnd);
        calendar.add(Calendar.DATE, -7);
        DateUtils.setEndOfDay(calendar);
        weekEnd = calendar.getTimeInMillis();

        onDataRefreshed();
    }

    /**
     * 显示下一周的数据
     */
    private void showNextWeek() {

        // Mirrors showPreviousWeek but moves forward. No upper limit is applied, so weeks after
        // the current one can be shown.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(weekStart);
        calendar.add(Calendar.DATE, 7);
        DateUtils.setStartOfDay(calendar);
        weekStart = calendar.getTimeInMillis();

        calendar.setTimeInMillis(weekEnd);
        calendar.add(Calendar.DATE, 7);
        DateUtils.setEndOfDay(calendar);
        weekEnd = calendar.getTimeInMillis();

        onDataRefreshed();
    }

    /**
     * 每日支出金额列表的适配器
     */
    private class DayAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return dayStats.size();
        }

        @Override
        public Object getItem(int position) {
            return dayStats.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused.
            View view = LayoutInflater.from(WeekExpenseStatActivity.this).inflate(
                    R.layout.stat_week_day_list_item, null);
            final DailyExpense dailyExpense = dayStats.get(position);

            TextView dayTv = (TextView) view.findViewById(R.id.day_tv);
            TextView amountTv = (TextView) view.findViewById(R.id.amount_tv);

            dayTv.setText(FormatUtils.formatWeekdayOfDate(getApplicationContext(), dailyExpense.year, dailyExpense.month, dailyExpense.day, false));

            // The share is the day's negated amount over the absolute week total. With a day of
            // -30 and a total of -120, the share is 30/120 = 0.25. If either value is zero the
            // share stays 0, which avoids dividing by zero.
            double ratio = 0;
            if (Math.abs(totalAmount) > 0 && Math.abs(dailyExpense.amount) > 0) {
                ratio = -dailyExpense.amount / Math.abs(totalAmount);
            }
            amountTv.setText(FormatUtils.formatCurrency(getApplicationContext(), dailyExpense.amount, 2, getCurrencySymbol()) + "(" + FormatUtils.formatPercent(ratio, 2, false) + ")");

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Filters by the day's year, month and day fields instead of timestamps. The
                    // list it opens covers exactly that calendar day.
                    TransactionFilter filter = new TransactionFilter();
                    filter.label = FormatUtils.formatWeekdayOfDate(getApplicationContext(), dailyExpense.year, dailyExpense.month, dailyExpense.day, false);
                    filter.year = dailyExpense.year;
                    filter.month = dailyExpense.month;
                    filter.day = dailyExpense.day;
                    filter.type = TransactionType.EXPENSE;
                    filter.scope = TransactionFilter.TransactionScope.BASE;

                    ActivityNavigator.openTransactions(WeekExpenseStatActivity.this, filter);
                }
            });
            return view;
        }
    }

    /**
     * 支出分类控件的适配器
     */
    private class CategoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return categoryStats.size();
        }

        @Override
        public Object getItem(int position) {
            return categoryStats.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(WeekExpenseStatActivity.this).inflate(
                    R.layout.stat_week_category_list_item, null);
            final RankedItem item = categoryStats.get(position);

            View colorBox = view.findViewById(R.id.color_box);
            TextView categoryTv = (TextView) view.findViewById(R.id.category_tv);
            TextView amountTv = (TextView) view.findViewById(R.id.amount_tv);

            // An empty or null name falls back to the "no category" string.
            String category = (TextUtils.isEmpty(item.categoryName) ? ""
                    : item.categoryName);
            if (TextUtils.isEmpty(category)) {
                category = "" + getString(R.string.app_no_category);
            }
            // Rows for sub-categories (parentCategoryId > 0) get a non-empty note put in front, as
            // "note - name".
            if (item.parentCategoryId > 0) {
                if (!TextUtils.isEmpty(item.note)) {
                    category = item.note + " - " + category;
                }
            }
            categoryTv.setText(category);

            // A sub-category's share is measured against its parent's amount, and any other row's
            // share against the week total. A sub-category of -20 under a parent of -80 gives
            // 0.25. A top-level category of -80 in a week of -200 gives 0.4.
            double ratio = 0;
            if (item.amount != 0) {
                if (item.parentAmount != 0 && item.parentCategoryId > 0) {
                    ratio = -item.amount / Math.abs(item.parentAmount);
                } else if (totalAmount != 0) {
                    ratio = -item.amount / Math.abs(totalAmount);
                }
            }
            //子分类颜色块相应的透明度
            double backgroundAlpha = 1;
            // The share becomes the alpha of the color box. A share of 0.25 gives alpha 0.25, and
            // anything above 1 is capped at 1. A share under 0.1, such as 0.05, gets 0.3 so that
            // the box stays visible.
            if (ratio < 0.1) {//占比小于0.1时使用固定透明度
                backgroundAlpha = 0.3;
            } else if (ratio > 1) {
                backgroundAlpha = 1;
            } else {
                backgroundAlpha = ratio;
            }
            // A sub-category row uses its parent's color scaled by that alpha. A top-level row
            // uses its own color at full strength.
            colorBox.setBackgroundColor(item.parentCategoryId > 0
                    ? ColorUtils.withAlphaScale(categoryColors.get(item.parentCategoryId), backgroundAlpha)
                    : categoryColors.get(item.categoryId));

            amountTv.setText(FormatUtils.formatCurrency(getApplicationContext(), item.amount, 2, getCurrencySymbol()) + "(" + FormatUtils.formatPercent(ratio, 2, false) + ")");

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TransactionFilter filter = new TransactionFilter();
                    // The label uses only the bare category name, without the note prefix shown in
                    // the row.
                    filter.label = !TextUtils.isEmpty(item.categoryName) ? item.categoryName : getString(R.string.app_no_category);

                    // The click filter uses the same week bounds as the statistics, so the list it
                    // opens matches the row's figures.
                    filter.minDatePosted = weekStart;
                    filter.maxDatePosted = weekEnd;
                    filter.type = TransactionType.EXPENSE;
                    filter.addCategoryId(item.categoryId);

                    filter.includeParentCategory = true;
                    filter.scope = TransactionFilter.TransactionScope.BASE;
                    ActivityNavigator.openTransactions(WeekExpenseStatActivity.this, filter);
                }
            });
            return view;
        }
    }

    /**
     * 交易流水的列表适配器，使用主界面的交易流水item
     */
    private class TransactionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return transactions.size();
        }

        @Override
        public Object getItem(int position) {
            return transactions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(WeekExpenseStatActivity.this).inflate(
                    R.layout.main_home_transaction_item, null);
            final Transaction transaction = transactions.get(position);

            TextView merchantTv = (TextView) view.findViewById(R.id.merchant_tv);
            TextView amountTv = (TextView) view.findViewById(R.id.amount_tv);
            TextView categoryTv = (TextView) view.findViewById(R.id.category_tv);
            TextView timeTv = (TextView) view.findViewById(R.id.time_tv);
            ImageView imageIv = (ImageView) view.findViewById(R.id.image_iv);
            imageIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
            // Each row runs its own attachment query on the main database to decide whether to
            // show the attachment icon.
            imageIv.setVisibility(AttachFileDao.hasTransactionFiles(getMainDatabase(), transaction.id) ? View.VISIBLE : View.GONE);
            String currencyCode = transaction.currencyCode;
            // Each row uses the symbol of the transaction's own currency. The week total and the
            // category and day rows use getCurrencySymbol() instead.
            String currencySymbol = Currencies.getCurrency(getApplicationContext(), currencyCode).symbol;
            amountTv.setText(FormatUtils.formatCurrency(getApplicationContext(),
                    transaction.amount, 2, currencySymbol));

            // datePosted is multiplied by 1000L to turn it into milliseconds. The long literal
            // keeps the product in long arithmetic.
            timeTv.setText(FormatUtils.formatTimestamp(getApplicationContext(), transaction.datePosted * 1000L));
            amountTv.setTextColor(getResources().getColor(R.color.skin_content_foreground));

            // merchant_tv shows the category name and category_tv shows the transaction's name.
            merchantTv.setText(transaction.getCategoryName(getApplicationContext()));
            categoryTv.setText(transaction.getName(getApplicationContext()));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.openEditTransaction(WeekExpenseStatActivity.this, transaction.id);
                }
            });
            return view;
        }
    }


    /**
     * 设置指定视图的字体大小以适应其所处宽度的变化
     *
     * @param view 视图
     * @param text 文本
     */
    private void setFittedText(TextView view, String text) {
        // Empty or null text is rejected with a NullPointerException before anything is measured.
        if (TextUtils.isEmpty(text)) {
            throw new NullPointerException();
        }
        // The font size ranges from 14sp to 32sp in steps of 1sp. All three are converted to
        // pixels so they can be compared with getTextSize().
        final float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics());
        final float maxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32,
                getResources().getDisplayMetrics());
        final float step = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                getResources().getDisplayMetrics());
        // The view is measured at a fixed width first, so getMeasuredWidth gives the space the
        // text has to fit in.
        ViewUtils.measureFixedWidth(view);
        int maxWidth = view.getMeasuredWidth();
        float fontSize = view.getTextSize();
        float width = view.getPaint().measureText(text);

        // Trial sizes are measured on a bold copy of the view's paint, so the view itself is not
        // changed while sizes are tried. The first comparison still uses the view's own paint.
        TextPaint textPaint = new TextPaint();
        textPaint.set(view.getPaint());
        textPaint.setFakeBoldText(true);
        // Shrinking: the size drops one step at a time and stops at the first size that fits. If
        // the next step would go below 14sp it stops instead, even though the text still
        // overflows. From 20sp, text that first fits at 17sp ends at 17sp.
        if (width > maxWidth) {
            while (true) {
                float nextSize = fontSize - step;
                if (nextSize < minSize) {
                    break;
                }
                textPaint.setTextSize(nextSize);
                fontSize = nextSize;
                float ff = textPaint.measureText(text);
                if (ff <= maxWidth) {
                    break;
                }
            }
        } else if (width < maxWidth) {
            // Growing: the size rises while the next step stays at or under 32sp and still fits.
            // fontSize is only updated after a fit, so the result is the largest fitting size. If
            // the widths are already equal, neither loop runs.
            while (true) {
                float nextSize = fontSize + step;
                if (nextSize > maxSize) {
                    break;
                }
                textPaint.setTextSize(nextSize);
                float ff = textPaint.measureText(text);
                if (ff > maxWidth) {
                    break;
                }
                fontSize = nextSize;
            }
        }
        // The size is set in pixels because every value above was already converted to pixels.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        view.setText(text);
    }


    /**
     * 当收支信息发生更新时，统一在这里进行处理
     */
    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();

        // All state is reset first. A query that returns null or an empty list then leaves that
        // section empty instead of showing the previous week.
        totalAmount = 0;
        categoryStats.clear();
        expenseCategories.clear();
        dayStats.clear();
        transactions.clear();
        categoryColors.clear();

        TransactionFilter dFilter = new TransactionFilter();
        dFilter.type = TransactionType.EXPENSE;
        dFilter.minDatePosted = weekStart;
        dFilter.maxDatePosted = weekEnd;
        // The week total is the summed base amount of expenses in the range. The day and category
        // rows show their shares of this total.
        totalAmount = TransactionDao.sumBaseAmountByFilter(getMainDatabase(), dFilter);
        //计算分类分组
        List<RankedItem> categorySummaries = TransactionStatistics.loadCategoryStats(getMainDatabase(),
                TransactionType.EXPENSE, -1, weekStart, weekEnd,
                getAccountManager().isUseSecondaryCategory());
        // Only non-empty results are copied into categoryStats. The list's identity is kept
        // because CategoryAdapter reads it directly.
        if (categorySummaries != null && categorySummaries.isEmpty() == false) {
            categoryStats.addAll(categorySummaries);
        }

        // Daily rows for the range fill dayStats, which feeds both the bar chart and the day list.
        List<DailyExpense> dailyExpenses = DailyStatsDao.listDailyExpenses(getMainDatabase(),
                weekStart, weekEnd, true);
        if (dailyExpenses != null && dailyExpenses.isEmpty() == false) {
            dayStats.addAll(dailyExpenses);
        }

        // Expense rows for the range fill the transaction list, with 3 passed as the last
        // argument.
        List<Transaction> datapterTransactions = TransactionDao.listExpensesBetween(getMainDatabase(),
                weekStart, weekEnd, 3);
        if (datapterTransactions != null && !datapterTransactions.isEmpty()) {
            transactions.addAll(datapterTransactions);
        }
        //筛选出父分类
        for (int i = 0; i < categorySummaries.size(); ++i) {
            RankedItem id = categorySummaries.get(i);
            if (id.parentCategoryId <= 0) {
                expenseCategories.add(id);
            }
        }
        // One color is made per top-level category. colors.get(i) is paired with
        // expenseCategories.get(i) by index.
        List<Integer> colors = ColorUtils.createPieColors(getApplicationContext(),//各父分类对应的颜色
                expenseCategories.size());
        for (int i = 0; i < expenseCategories.size(); ++i) {
            RankedItem category = expenseCategories.get(i);
            // Keyed by the top-level category's id. Sub-category rows find their color through
            // parentCategoryId.
            categoryColors.put(category.categoryId, colors.get(i));//用父分类的id做为key
        }
        // The views are updated only after every list and the color map are filled.
        refreshViews();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, which looks up its views.
        setContentView(R.layout.stat_week_expense);
        // The range is settled before the views are built, so every listener and reload reads
        // valid bounds.
        restoreWeekRange(savedInstanceState);
        initViews();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only positive bounds are saved. Without them, restoreWeekRange falls back to the current
        // week.
        if (outState != null && weekStart > 0 && weekEnd > 0) {
            outState.putLong("weekStart", weekStart);
            outState.putLong("weekEnd", weekEnd);
        }
    }

    /**
     * 恢复或初始化当周的起止日期
     */
    private void restoreWeekRange(Bundle savedInstanceState) {
        // The current week starts on the account book's week-start day and ends at the end of the
        // day six days later. It is only used when no valid range is supplied.
        long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        DateUtils.setWeekStart(calendar, getAccountBook().getWeekStartOrDefault(getApplicationContext()));
        long currentWeekStart = calendar.getTimeInMillis();
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        DateUtils.setEndOfDay(calendar);
        long currentWeekEnd = calendar.getTimeInMillis();

        // Saved state is preferred over intent extras. The extras and the notification event are
        // only read on a fresh launch, so recreating the activity does not log the event again.
        if (savedInstanceState != null) {
            weekStart = savedInstanceState.getLong("weekStart", -1);
            weekEnd = savedInstanceState.getLong("weekEnd", -1);
        } else {
            weekStart = getIntent().getLongExtra("weekStart", -1);
            weekEnd = getIntent().getLongExtra("weekEnd", -1);
            if (getIntent().getBooleanExtra("from_notification", false)) {
                AnalyticsManager.logEvent(this, "event_week_report_active");
            }
        }
        // If either bound is missing or not positive, both are replaced by the current week so the
        // pair always stays consistent.
        if (weekStart <= 0 || weekEnd <= 0) {
            weekStart = currentWeekStart;
            weekEnd = currentWeekEnd;
        }
    }

    /**
     * 根据金额正负返回对应的颜色
     */
    private int amountColor(double amount) {
        // Zero and positive amounts get the red resource, and negative amounts get the green one.
        return amount >= 0 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.green);
    }
}
