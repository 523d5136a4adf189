/*
 * Shows one year of transactions grouped by category, as a pie chart of top-level categories above
 * a list of categories with percentage bars. The year, transaction type and account are held in
 * fields. Changing any of them sets the field and calls loadStatistics, which clears and refills
 * the shared lists, color map and total before redrawing. onCreate must run initArgs, then
 * initViews, then loadStatistics, because loading reads those fields and views. The list adapter
 * opens and closes subcategory groups by filtering allCategories into categoryList, and tapping a
 * row opens the matching transactions under a filter.
 */
package bravevex.lonicera.activity.stat;

import android.graphics.Typeface;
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
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.TransactionStatistics;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.RankedItem;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.util2.ColorUtils;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.widget.ListDialog2;
import bravevex.lonicera.widget.PieChartView;
import bravevex.lonicera.widget.ProgressChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

public class YearCategoryStatActivity extends TitleActivity {
    /**
     * 类型和账户视图
     */
    private LinearLayout typeLayout, accountLayout;

    /**
     * 账户名称文本视图
     */
    private TextView accountTv;

    /**
     * 交易类型文本视图
     */
    private TextView typeTv;

    /**
     * 日期文本视图
     */
    private TextView dateTv;


    /**
     * 总金额文本视图
     */
    private TextView totalAmountTv;

    /**
     * 总金额描述文本视图
     */
    private TextView totalDescTv;

    /**
     * 上一年按钮
     */
    private ImageView lastMonthIv;

    /**
     * 下一年按钮
     */
    private ImageView nextMonthIv;

    /**
     * 当前显示在列表中的分类数据
     */
    private List<RankedItem> categoryList = new ArrayList<RankedItem>();

    /**
     * 全部分类数据，包含所有级别
     */
    private List<RankedItem> allCategories = new ArrayList<RankedItem>();

    /**
     * 一级分类数据
     */
    private List<RankedItem> topCategories = new ArrayList<RankedItem>();

    /**
     * 分类饼状图背景颜色集合
     */
    private Map<Long, Integer> categoryColors = new HashMap<Long, Integer>();

    /**
     * 分类列表
     */
    private ListView categoryListView;

    /**
     * 分类列表适配器
     */
    private BaseAdapter adapter;

    /**
     * 交易类型对话框
     */
    private ListDialog2 typeDialog;

    /**
     * 饼状图
     */
    private PieChartView pieChart;

    /**
     * 账户对话框
     */
    private ListDialog2 accountDialog;

    /**
     * 总金额
     */
    private double totalAmount;

    /**
     * 统计类型
     */
    private TransactionType transactionType;
    /**
     * 账户ID
     */
    private long accountId;
    /**
     * 统计年份，以及年度起始的月和日
     */
    private int year, month, day;

    /**
     * 上一年
     */
    private void previousYear() {
        // Only the year changes; loadStatistics derives the date window again from year plus the
        // book's start month and day, so the window keeps the same start month and day.
        year--;
        loadStatistics();
    }

    /**
     * 下一年
     */
    private void nextYear() {
        year++;
        loadStatistics();
    }


    private void initViews() {
        setTitle(R.string.main_stat_year_pie);
        setSwipeBackEnabled(true);
        setMoreEnabled(true);
        setShareEnabled(true);

        typeTv = (TextView) findViewById(R.id.type_tv);
        accountTv = (TextView) findViewById(R.id.account_tv);
        dateTv = (TextView) findViewById(R.id.date_tv);

        typeLayout = (LinearLayout) findViewById(R.id.type_ll);
        accountLayout = (LinearLayout) findViewById(R.id.account_ll);

        totalDescTv = (TextView) findViewById(R.id.total_desc_tv);

        categoryListView = (ListView) findViewById(R.id.stat_category_lv);
        // The header is inflated without a parent and added before setAdapter, which older
        // ListView versions require; from then on adapter positions and ListView positions differ
        // by the header count.
        View headerView = LayoutInflater.from(this).inflate(R.layout.stat_category_list_header, null);
        categoryListView.addHeaderView(headerView);

        pieChart = (PieChartView) headerView.findViewById(R.id.pie_chart);
        totalAmountTv = (TextView) headerView.findViewById(R.id.total_amount_tv);
        // This replaces the reference found in the content layout above, so text set later in
        // loadStatistics goes to the copy inside the list header.
        totalDescTv = (TextView) headerView.findViewById(R.id.total_desc_tv);

        // The chart is set up for display only: it cannot be rotated, and it is disabled so it
        // does not react to touches.
        pieChart.setDrawOutterCircle(true);
        pieChart.setOutterCircleColor(getResources().getColor(R.color.skin_content_background_press));
        pieChart.setInnerCircleColor(getResources().getColor(R.color.skin_content_background));
        pieChart.setInnerCircleRadiusRatio(0.76f);
        pieChart.setRotatable(false);
        pieChart.setGravity(Gravity.CENTER);
        pieChart.setEnabled(false);

        adapter = new CategoryAdapter();
        categoryListView.setAdapter(adapter);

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
                previousYear();
            }
        });
        nextMonthIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                nextYear();
            }
        });
    }

    /**
     * 加载统计记录
     */
    private void loadStatistics() {
        // All derived state is reset first, so repeated loads never pile up rows. Any opened
        // subcategory groups are closed again, because categoryList is refilled with top-level
        // rows only.
        allCategories.clear();
        categoryList.clear();
        topCategories.clear();
        categoryColors.clear();
        totalAmount = 0;

        // The same window is computed again in the row click filter, so the transactions list
        // covers exactly the period summed here.
        long minDate = DateUtils.getMonthDayStartMillis(year, month, day);
        long maxDate = DateUtils.getEndMillisOfMonthDay(year, month, day);
        // The last argument uses the account manager's setting to decide whether subcategory rows
        // come back with their parents.
        List<RankedItem> categorySummaries = TransactionStatistics.loadCategoryStats(getMainDatabase(),
                transactionType, accountId, minDate, maxDate, getAccountManager().isUseSecondaryCategory());
        // A null or empty result leaves every list empty and the total at 0, giving an empty chart
        // and list.
        if (categorySummaries != null && !categorySummaries.isEmpty()) {
            allCategories.addAll(categorySummaries);
        }
        // Only rows with parentCategoryId <= 0 are summed and shown at first. For example, a top
        // row A of 100 with children of 60 and 40, plus a top row B of 50, gives a total of 150,
        // not 250.
        for (int i = 0; i < allCategories.size(); i++) {
            RankedItem category = allCategories.get(i);
            if (category.parentCategoryId <= 0) {
                totalAmount += category.amount;
                topCategories.add(category);
                categoryList.add(category);
            }
        }

        // There is one color per top-level category, matched by index. Subcategory bars later take
        // their parent's entry from this map, because the map holds only top-level ids.
        List<Integer> colors = ColorUtils.createPieColors(getApplicationContext(), topCategories.size());
        for (int i = 0; i < topCategories.size(); i++) {
            RankedItem category = topCategories.get(i);
            categoryColors.put(category.categoryId, colors.get(i));
        }

        typeTv.setText(transactionType.getName(getApplicationContext()));
        // Any id <= 0 means all accounts, matching the -1 set by the dialog and by initArgs. An id
        // with no stored account shows the invalid-account label.
        if (accountId <= 0) {
            accountTv.setText(getString(R.string.app_all_accounts));
        } else {
            Account account = AccountDao.findById(getMainDatabase(), accountId);
            if (account != null) {
                accountTv.setText(account.name);
            } else {
                accountTv.setText(getString(R.string.app_invalid_account));
            }
        }

        totalDescTv.setText(getString(R.string.app_total_amount, transactionType.getName(getApplicationContext())));

        dateTv.setText(FormatUtils.formatYearStart(getApplicationContext(), year));

        pieChart.clearBlocks();
        for (int i = 0; i < topCategories.size(); i++) {
            RankedItem category = topCategories.get(i);
            // Slices are sized by absolute amount, so negative amounts still give a positive
            // share.
            pieChart.addColorBlock(new PieChartView.ColorBlock(
                    categoryColors.get(category.categoryId),
                    Math.abs(category.amount), category));
        }
        // invalidate() redraws the chart with the new blocks.
        pieChart.invalidate();

        // The total text is fitted after the new total is known. fitTextSize throws if the
        // formatted string is empty.
        fitTextSize(totalAmountTv, FormatUtils.formatCurrency(
                this, totalAmount, 2, getCurrencySymbol()
        ));
        // The list is told about the changes only after categoryList has been rebuilt.
        adapter.notifyDataSetChanged();
    }

    /**
     * 显示交易类型对话框
     */
    private void showTypeDialog() {
        // Any earlier dialog is closed before a new one is built, so only one is open. The
        // reference is kept so that onDestroy can dismiss it.
        if (typeDialog != null) {
            typeDialog.dismiss();
        }
        typeDialog = new ListDialog2(this);
        typeDialog.setCancelable(true);
        typeDialog.setCanceledOnTouchOutside(true);
        typeDialog.setTitle(R.string.app_transaction_type);
        TransactionType[] transactionTypes = TransactionType.values();
        for (int i = 0; i < transactionTypes.length; i++) {
            final TransactionType type = transactionTypes[i];
            // PUBLIC is never offered as a statistics type.
            if (type == TransactionType.PUBLIC) {
                continue;
            }
            typeDialog.addItem(type.getName(getApplicationContext()), new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // A choice only sets the field and reloads. The account and year stay as they
                    // were.
                    transactionType = type;
                    loadStatistics();
                }
            });
        }
        typeDialog.show();
    }

    /**
     * 显示账户对话框
     */
    private void showAccountDialog() {
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
        accountDialog = new ListDialog2(this);
        accountDialog.setCancelable(true);
        accountDialog.setCanceledOnTouchOutside(true);
        accountDialog.setTitle(R.string.app_account);

        // The all-accounts item is always added first and sets accountId to -1, which
        // loadStatistics reads as no account filter.
        accountDialog.addItem(getString(R.string.app_all_accounts), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                accountId = -1;
                loadStatistics();
            }
        });

        List<Account> accounts = AccountDao.listByAccessTime(getMainDatabase());
        // With no stored accounts, the dialog still opens with just the all-accounts item.
        if (accounts == null || accounts.isEmpty()) {
            accountDialog.show();
            return;
        }

        // Accounts are listed in the order AccountDao.listByAccessTime returns them.
        for (int i = 0; i < accounts.size(); i++) {
            final Account account = accounts.get(i);
            accountDialog.addItem(account.name, new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    accountId = account.id;
                    loadStatistics();
                }
            });
        }
        accountDialog.show();
    }

    private void initArgs(Bundle savedInstanceState) {
        AccountBook accountBook = getAccountBook();
        // The book's year-start month and month-start day fix where each statistics year begins.
        month = accountBook.getYearStart();
        day = accountBook.getMonthStart();

        // currentYear is the year of a calendar set to now and then moved by
        // DateUtils.setMonthWithDay to the book's start month and day.
        Calendar c = Calendar.getInstance();
        DateUtils.setMonthWithDay(c, month, day);
        int currentYear = DateUtils.getYear(c.getTimeInMillis());

        // These keys match those written in onSaveInstanceState. A missing key falls back to the
        // same defaults as a fresh start: expense, all accounts, current year.
        if (savedInstanceState != null) {
            transactionType = TransactionType.fromCode(
                    savedInstanceState.getInt("type", TransactionType.EXPENSE.code));
            accountId = savedInstanceState.getLong("accountId", -1);
            year = savedInstanceState.getInt("year", currentYear);
        } else {
            transactionType = TransactionType.EXPENSE;
            accountId = -1;
            year = currentYear;
        }
    }

    /**
     * 根据宽度，适当调整字号，使得文字能填充整个viewExcludePadding
     *
     * @param amount 金额
     */
    private void fitTextSize(TextView textView, String amount) {
        // A null or empty amount is rejected with NullPointerException before any measuring.
        if (TextUtils.isEmpty(amount)) {
            throw new NullPointerException();
        }
        // The limits are 14sp to 44sp in 1sp steps, all turned into pixels so they can be compared
        // with measured widths.
        float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, getResources().getDisplayMetrics());
        float maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 44f, getResources().getDisplayMetrics());
        float updateStep = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, getResources().getDisplayMetrics());
        // The width to fill is the view's measured width after ViewUtils.measureFixedWidth.
        ViewUtils.measureFixedWidth(textView);
        int width = textView.getMeasuredWidth();
        float currentTextSize = textView.getTextSize();
        // The first check uses the view's own paint. The search loops below measure with a bold
        // copy, so the result is sized for bold text.
        float textWidth = textView.getPaint().measureText(amount);
        final TextPaint paint = new TextPaint();
        paint.set(textView.getPaint());
        paint.setFakeBoldText(true);
        // Shrinking stops at the first step that fits. If nothing fits, the size ends at the
        // smallest step still >= min. For example, at 2px per step, 60px text that is too wide
        // tries 58, 56 and so on, stopping no lower than 28px.
        if (textWidth > width) {
            float updateSize = currentTextSize - updateStep;
            while (updateSize >= minTextSize) {
                paint.setTextSize(updateSize);
                if (paint.measureText(amount) <= width) {
                    currentTextSize = updateSize;
                    break;
                }
                currentTextSize = updateSize;
                updateSize -= updateStep;
            }
        } else if (textWidth < width) {
            float updateSize = currentTextSize + updateStep;
            while (updateSize <= maxTextSize) {
                paint.setTextSize(updateSize);
                if (paint.measureText(amount) <= width) {
                    currentTextSize = updateSize;
                    updateSize += updateStep;
                } else {
                    break;
                }
            }
        }
        // The computed sizes are in pixels, so the unit is given as PX.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);
        textView.setText(amount);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stat_category);
        // initArgs must come first: loadStatistics calls transactionType.getName and would fail on
        // a null type.
        initArgs(savedInstanceState);
        initViews();
        loadStatistics();
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed here, since they are tied to this activity's window.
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
        // Each field is saved only when set. accountId is saved unless it is 0, so the
        // all-accounts value -1 is kept.
        if (outState != null) {
            if (transactionType != null) {
                outState.putInt("type", transactionType.code);
            }
            if (accountId != 0) {
                outState.putLong("accountId", accountId);
            }
            if (year > 0) {
                outState.putInt("year", year);
            }
        }
    }

    /**
     * 分类列表适配器
     */
    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Only the rows now shown are counted; rows of closed groups stay in allCategories
            // alone.
            return categoryList.size();
        }

        @Override
        public Object getItem(int position) {
            return categoryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids shift whenever a group opens or closes.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row, so every setting and listener below is applied to a
            // fresh view.
            View view = LayoutInflater.from(YearCategoryStatActivity.this).inflate(R.layout.stat_category_list_item, null);
            final RankedItem category = categoryList.get(position);

            TextView categoryTv = (TextView) view.findViewById(R.id.category_tv);
            TextView amountTv = (TextView) view.findViewById(R.id.amount_tv);
            ImageView shiftIv = (ImageView) view.findViewById(R.id.shift_iv);
            ImageView arrowIv = (ImageView) view.findViewById(R.id.arrow_iv);
            shiftIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
            arrowIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));

            // The shift icon appears only on rows that have a parent.
            if (category.parentCategoryId > 0) {
                shiftIv.setVisibility(View.VISIBLE);
            } else {
                shiftIv.setVisibility(View.GONE);
            }

            // For rows with children, favorite serves as the open flag here, and it picks which
            // arrow icon is shown.
            if (category.hasSubcategories) {
                arrowIv.setVisibility(View.VISIBLE);
                arrowIv.setImageResource(category.favorite ? R.drawable.icon_expand_light_up : R.drawable.icon_expand_light);
            } else {
                arrowIv.setVisibility(View.GONE);
            }

            // Tapping the arrow flips the flag and rebuilds the list. When opening, it scrolls
            // only if the new children would end below the last visible row. For example, position
            // 2 with one header gives row 3. With rows 0 to 5 visible and 4 children, visibleToTop
            // = 3+4-5 = 2 and newTop = 3, so setSelection(3) puts the opened row at the top.
            arrowIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    category.favorite = !category.favorite;
                    expandCategory(category);

                    if (category.favorite) {
                        int firstVisibleItem = position + categoryListView.getHeaderViewsCount();
                        int top = categoryListView.getFirstVisiblePosition();
                        int visibleToTop = firstVisibleItem + category.subcategoryCount - categoryListView.getLastVisiblePosition();
                        int newTop = top + visibleToTop + 1;
                        if (newTop <= firstVisibleItem) {
                            firstVisibleItem = newTop;
                        }
                        if (visibleToTop > 0) {
                            categoryListView.setSelection(firstVisibleItem);
                        }
                    }
                }
            });

            ProgressChartView chartView = (ProgressChartView) view.findViewById(R.id.category_chart);
            chartView.setRoundX(DensityUtils.dpToPx(getApplicationContext(), 2));
            chartView.setRoundY(DensityUtils.dpToPx(getApplicationContext(), 2));

            String label = category.categoryName;
            if (!TextUtils.isEmpty(label)) {
                label = label + "";
            } else {
                // Rows with an empty name fall back to the no-category label. The transaction
                // count is then appended, giving labels like "Food (12)".
                label = getString(R.string.app_no_category);
            }
            label += " (" + category.count + ")";
            categoryTv.setText(label);

            String amount = FormatUtils.formatCurrency(getApplicationContext(), category.amount, 2, getCurrencySymbol());
            amountTv.setText(amount);

            chartView.setBarHeight(DensityUtils.dpToPx(getApplicationContext(), 20));
            chartView.setBarBackgroundColor(getResources().getColor(R.color.skin_content_background_press));
            chartView.setMarkLineColor(getResources().getColor(R.color.skin_content_foreground_third));
            chartView.setMarkLineWdith(DensityUtils.dpToPx(getApplicationContext(), 1));
            chartView.setDrawMarkLine(false);
            chartView.setDrawMarkLineComment(false);
            chartView.setDrawProgressComment(true);
            chartView.setProgressCommentFontBold(true);
            chartView.setProgressCommentLeftPadding(DensityUtils.dpToPx(getApplicationContext(), 10));
            chartView.setProgressCommentColor(getResources().getColor(R.color.white));
            chartView.setProgressCommentSize(11);
            chartView.setProgressCommentTypeface(Typeface.DEFAULT_BOLD);
            chartView.setFirstDrawWithAniming(false);
            // A subcategory's share is taken against its parent's absolute amount, and a top-level
            // share against the absolute total. A zero divisor leaves 0. Expense values are
            // negated: an expense row of -30 under a parent of -120 gives -0.25, then 0.25.
            double actualProgress = 0;
            if (category.parentAmount != 0 && category.parentCategoryId > 0) {
                actualProgress = category.amount / Math.abs(category.parentAmount);
            } else if (totalAmount != 0) {
                actualProgress = category.amount / Math.abs(totalAmount);
            }
            if (transactionType == TransactionType.EXPENSE) {
                actualProgress = -actualProgress;
            }

            // The saturation is clamped for color only. A share below 0.1 uses 0.3 so small bars
            // stay visible, and a share above 1 uses 1. So 0.25 stays 0.25, and 0.05 becomes 0.3.
            double saturation = Math.abs(actualProgress);
            if (saturation < 0.1) {
                saturation = 0.3;
            } else if (saturation > 1) {
                saturation = 1;
            }
            // A subcategory is drawn in its parent's pie color with the alpha scaled by
            // saturation; top-level rows use their own pie color.
            chartView.setActualProgressColor(category.parentCategoryId > 0 ? ColorUtils.withAlphaScale(categoryColors.get(category.parentCategoryId), saturation) : categoryColors.get(category.categoryId));
            // The bar length is always the absolute share, while the comment text is formatted
            // from the signed value.
            chartView.setActualProgress((float) Math.abs(actualProgress));
            chartView.setProgressComment(FormatUtils.formatPercent(actualProgress, 2, false));

            chartView.invalidate();

            view.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // The filter reuses the statistics window and type. includeParentCategory is
                    // true only for top-level rows.
                    TransactionFilter filter = new TransactionFilter();
                    filter.label = category.categoryName;
                    filter.type = transactionType;
                    filter.addCategoryId(category.categoryId);
                    filter.includeParentCategory = category.parentCategoryId <= 0;
                    filter.minDatePosted = DateUtils.getMonthDayStartMillis(year, month, day);
                    filter.maxDatePosted = DateUtils.getEndMillisOfMonthDay(year, month, day);
                    // With a single account chosen, expense and income rows filter on accountId.
                    // Transfers match the account on either the out side or the in side. Other
                    // types get no account condition.
                    if (accountId > 0) {
                        if (transactionType == TransactionType.EXPENSE || transactionType == TransactionType.INCOME) {
                            filter.accountId = accountId;
                        } else if (transactionType == TransactionType.TRANSFER) {
                            filter.whereClause = "outAccountId=" + String.valueOf(accountId)
                                    + " or inAccountId=" + String.valueOf(accountId);
                        }
                    }
                    ActivityNavigator.openTransactions(YearCategoryStatActivity.this, filter);
                }
            });
            return view;
        }

        /**
         * 展开或收起分类
         *
         * @param category 待展开或收起的分类记录
         */
        private void expandCategory(RankedItem category) {
            // Rows without children, or an empty source list, leave the visible list as it is.
            if (category == null || !category.hasSubcategories || allCategories == null || allCategories.isEmpty()) {
                return;
            }
            // Children of the tapped category get archived set to its open flag. The visible list
            // is then rebuilt from allCategories as top-level rows plus archived children. Because
            // archived is stored on the items, groups opened earlier stay open when another group
            // is toggled.
            categoryList.clear();
            for (int i = 0; i < allCategories.size(); i++) {
                RankedItem temp = allCategories.get(i);
                if (temp.parentCategoryId == category.categoryId) {
                    temp.archived = category.favorite;
                }
                if (temp.parentCategoryId <= 0 || temp.archived) {
                    categoryList.add(temp);
                }
            }
            notifyDataSetChanged();
        }
    }
}
