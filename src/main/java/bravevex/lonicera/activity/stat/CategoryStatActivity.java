/*
 * Shows one month's transactions of one type and one account, broken down by category, as a pie
 * chart in a list header and a ranked list below it. loadStatistics drives the data path: it
 * reloads allItems, keeps the top-level entries in topItems and categoryItems, assigns their
 * colors, and then refreshes the header and the adapter. CategoryAdapter draws each row's share
 * bar and rebuilds categoryItems from allItems to expand or collapse subcategories. The type
 * dialog, the account dialog and the month arrows change the shared fields and call loadStatistics
 * again. onCreate must run readArguments and initViews before the first load, because loading
 * writes into views.
 */
package bravevex.lonicera.activity.stat;

import android.content.Intent;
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
import bravevex.lonicera.util2.ColorUtils;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.widget.ListDialog2;
import bravevex.lonicera.widget.PieChartView;
import bravevex.lonicera.widget.ProgressChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

public class CategoryStatActivity extends TitleActivity {

    /**
     * Selected type, set from arguments or the type dialog; it also decides the sign of every
     * row's percentage and how the account filter is built on a row click.
     */
    private TransactionType transactionType;
    /**
     * Zero or below means all accounts: the label shows "all accounts", and row clicks add no
     * account filter; the dialog writes -1 for that choice.
     */
    private long accountId;
    /**
     * Month start day read once in readArguments and used for the date range of row-click filters;
     * loadStatistics reads the start day again on each load.
     */
    private int startDay;
    private int year;
    /**
     * Zero-based month, as in Calendar, paired with year to pick the period.
     */
    private int month;
    /**
     * Scratch calendar reused by previousMonth and nextMonth for month arithmetic.
     */
    private final Calendar calendar = Calendar.getInstance();

    private TextView typeTv;
    private TextView accountTv;
    private TextView dateTv;
    private LinearLayout typeLayout;
    private LinearLayout accountLayout;
    private ListView listView;
    private ImageView lastMonthIv;
    private ImageView nextMonthIv;
    private TextView totalDescTv;
    private TextView totalAmountTv;
    private PieChartView pieChartView;
    private ListDialog2 typeDialog;
    private ListDialog2 accountDialog;

    private BaseAdapter adapter;
    /**
     * Rows currently shown: top-level items plus children of expanded parents, in allItems order.
     */
    private List<RankedItem> categoryItems = new ArrayList<>();
    /**
     * Full query result, children included; expandChildren filters this list, so it must stay
     * filled between reloads.
     */
    private List<RankedItem> allItems = new ArrayList<>();
    /**
     * Top-level items only; they alone are summed, drawn as pie slices and given colors.
     */
    private List<RankedItem> topItems = new ArrayList<>();
    private double totalAmount;
    /**
     * Pie color per top-level categoryId; child rows look up their parent's entry.
     */
    private Map<Long, Integer> colorMap = new HashMap<>();

    /**
     * Adapter over categoryItems; each row is inflated fresh, so the per-row listeners capture
     * that row's item and position.
     */
    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return categoryItems.size();
        }

        @Override
        public Object getItem(int position) {
            return categoryItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rootView = LayoutInflater.from(CategoryStatActivity.this).inflate(R.layout.stat_category_list_item, null);

            RankedItem item = categoryItems.get(position);

            TextView categoryTv = (TextView) rootView.findViewById(R.id.category_tv);
            TextView amountTv = (TextView) rootView.findViewById(R.id.amount_tv);

            ImageView shiftIv = (ImageView) rootView.findViewById(R.id.shift_iv);
            ImageView arrowIv = (ImageView) rootView.findViewById(R.id.arrow_iv);
            shiftIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
            arrowIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));

            // Child rows show an indent marker; top-level rows hide it.
            if (item.parentCategoryId > 0) {
                shiftIv.setVisibility(View.VISIBLE);
            } else {
                shiftIv.setVisibility(View.GONE);
            }

            if (item.hasSubcategories) {
                arrowIv.setVisibility(View.VISIBLE);
                // item.favorite marks a parent as expanded here, and it picks the up or down
                // arrow.
                arrowIv.setImageResource(item.favorite ? R.drawable.icon_expand_light_up : R.drawable.icon_expand_light);
            } else {
                arrowIv.setVisibility(View.GONE);
            }
            // Toggles expansion and rebuilds the visible rows; when expanding, it scrolls just far
            // enough that the new children come into view, without scrolling the parent row off
            // the top.
            arrowIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.favorite = !item.favorite;
                    expandChildren(item);
                    if (item.favorite) {
                        int offsetY = position + listView.getHeaderViewsCount();
                        int listLastPos = listView.getFirstVisiblePosition();
                        // Rows that the expanded block runs past the last visible row. Example:
                        // position 3 with one header gives offsetY 4; 5 children and last visible
                        // 6 give 4+5-6 = 3.
                        int spaceCount = offsetY + item.subcategoryCount - listView.getLastVisiblePosition();
                        listLastPos = listLastPos + spaceCount + 1;
                        // Continuing the example, first visible 0 gives 0+3+1 = 4; min(4, 4) keeps
                        // 4, so the parent row becomes the top row at most.
                        listLastPos = Math.min(listLastPos, offsetY);// 保证不会超过控件坐标系
                        // Zero or negative means the children already fit, so the list is not
                        // moved.
                        if (spaceCount > 0) {
                            listView.setSelection(listLastPos);
                        }
                    }
                }
            });


            ProgressChartView categoryChart = (ProgressChartView) rootView.findViewById(R.id.category_chart);
            categoryChart.setRoundX(DensityUtils.dpToPx(getApplicationContext(), 2.0F));
            categoryChart.setRoundY(DensityUtils.dpToPx(getApplicationContext(), 2.0F));

            String label = !TextUtils.isEmpty(item.categoryName) ? item.categoryName : getString(R.string.app_no_category);
            categoryTv.setText(label + " (" + item.count + ")");
            amountTv.setText(FormatUtils.formatCurrency(getApplicationContext(), item.amount, 2, getCurrencySymbol()));

            categoryChart.setBarHeight(DensityUtils.dpToPx(getApplicationContext(), 20.0F));
            categoryChart.setBarBackgroundColor(getResources().getColor(R.color.skin_content_background_press));
            categoryChart.setMarkLineColor(getResources().getColor(R.color.skin_content_foreground_third));
            categoryChart.setMarkLineWdith(DensityUtils.dpToPx(getApplicationContext(), 1.0F));

            categoryChart.setDrawMarkLine(false);
            categoryChart.setDrawMarkLineComment(false);
            categoryChart.setDrawProgressComment(true);
            categoryChart.setProgressCommentFontBold(true);
            categoryChart.setProgressCommentLeftPadding(DensityUtils.dpToPx(getApplicationContext(), 10.0F));
            categoryChart.setProgressCommentColor(getResources().getColor(R.color.white));
            categoryChart.setProgressCommentSize(11.0F);
            categoryChart.setProgressCommentTypeface(Typeface.DEFAULT_BOLD);
            categoryChart.setFirstDrawWithAniming(false);

            // Child rows are measured against their parent's amount and top-level rows against the
            // month total; with a zero divisor the share stays 0.
            double progress = 0;
            if (item.parentAmount != 0 && item.parentCategoryId > 0) {
                // Math.abs on the divisor only keeps the sign of the item's own amount. Example:
                // amount -30 with parent -120 gives -0.25.
                progress = item.amount / Math.abs(item.parentAmount);
            } else if (totalAmount != 0) {
                progress = item.amount / Math.abs(totalAmount);
            }
            if (transactionType == TransactionType.EXPENSE) {
                // For expenses the sign is flipped, so in the example above -0.25 becomes 0.25 and
                // displays as a positive percentage.
                progress = -progress;
            }
            // Child bars fade with their share, clamped to 0.3..1. Example: a share of 0.05
            // becomes 0.3, while 0.6 stays 0.6. Top-level rows ignore this value.
            double alphaScale = Math.abs(progress);
            if (alphaScale < 0.1) {
                alphaScale = 0.3;
            } else if (alphaScale > 1) {
                alphaScale = 1;
            }

            int progressColor;
            if (item.parentCategoryId > 0) {
                // A child takes its parent's pie color, lightened by alphaScale, so the two rows
                // read as one group.
                progressColor = colorMap.get(item.parentCategoryId);
                progressColor = ColorUtils.withAlphaScale(progressColor, alphaScale);
            } else {
                progressColor = colorMap.get(item.categoryId);
            }
            categoryChart.setActualProgressColor(progressColor);
            // The bar length uses the absolute share, while the label text keeps the sign.
            categoryChart.setActualProgress((float) Math.abs(progress));
            String progressString = FormatUtils.formatPercent(progress, 2, false);
            categoryChart.setProgressComment(progressString);

            categoryChart.invalidate();

            // Opens the transaction list, filtered to this category, type and displayed period.
            rootView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    TransactionFilter filter = new TransactionFilter();
                    filter.label = item.categoryName;

                    filter.type = transactionType;
                    filter.addCategoryId(item.categoryId);
                    // Only a top-level row asks for its parent category to be included as well; a
                    // child row filters to just its own id.
                    filter.includeParentCategory = item.parentCategoryId <= 0;
                    filter.minDatePosted = DateUtils.getDayStartMillis(year, month, startDay);
                    // The range is built from the start-day field, matching the range used by
                    // loadStatistics as long as the month start has not changed.
                    filter.maxDatePosted = DateUtils.getEndOfMonthDay(year, month, startDay);

                    // Expense and income filter on one account field; transfers match the account
                    // on either the outgoing or the incoming side through a raw where clause.
                    if (accountId > 0) {
                        if (transactionType == TransactionType.EXPENSE || transactionType == TransactionType.INCOME) {
                            filter.accountId = accountId;
                        } else if (transactionType == TransactionType.TRANSFER) {
                            filter.whereClause = "outAccountId=" + String.valueOf(accountId) + " or inAccountId=" + String.valueOf(accountId);
                        }
                    }
                    ActivityNavigator.openTransactions(CategoryStatActivity.this, filter);
                }
            });

            return rootView;
        }

        /**
         * Rebuilds categoryItems from allItems: every child of the given parent takes the parent's
         * expanded flag into archived, and a row is kept if it is top-level or archived. Children
         * of other expanded parents therefore stay visible. Parents without subcategories, or an
         * empty allItems, leave the list untouched.
         */
        private void expandChildren(final RankedItem item) {
            if (item == null || !item.hasSubcategories || allItems == null || allItems.isEmpty()) {
                return;
            }

            categoryItems.clear();
            for (int i = 0; i < allItems.size(); i++) {
                RankedItem rankedItem = allItems.get(i);
                if (rankedItem.parentCategoryId == item.categoryId) {
                    rankedItem.archived = item.favorite;
                }
                if (rankedItem.parentCategoryId <= 0 || rankedItem.archived) {
                    categoryItems.add(rankedItem);
                }
            }
            notifyDataSetChanged();
        }
    }

    private void previousMonth() {
        // Month is 0-based as in Calendar. The day is set to 1 before stepping one month, so a
        // late start day cannot roll into the next month, and the new year and month are read back.
        calendar.set(this.year, this.month, 1);
        calendar.add(Calendar.MONTH, -1);
        this.year = DateUtils.getYear(calendar.getTimeInMillis());
        this.month = DateUtils.getMonth(calendar.getTimeInMillis());
        loadStatistics();
    }

    /**
     * Same steps as previousMonth, moving forward; month 11 rolls to month 0 of the next year.
     */
    private void nextMonth() {
        calendar.set(this.year, this.month, 1);
        calendar.add(Calendar.MONTH, 1);
        this.year = DateUtils.getYear(calendar.getTimeInMillis());
        this.month = DateUtils.getMonth(calendar.getTimeInMillis());
        loadStatistics();
    }

    /**
     * Finds the views, adds the list header holding the pie and the total, and wires the dialogs
     * and month arrows. The header must be added before setAdapter, and the adapter must exist
     * before loadStatistics calls notifyDataSetChanged.
     */
    private void initViews() {
        setTitle(R.string.main_stat_category_pie);
        setSwipeBackEnabled(true);
        setMoreEnabled(true);
        setShareEnabled(true);

        typeTv = findViewById(R.id.type_tv);
        accountTv = findViewById(R.id.account_tv);
        dateTv = findViewById(R.id.date_tv);
        typeLayout = findViewById(R.id.type_ll);
        accountLayout = findViewById(R.id.account_ll);
        totalDescTv = findViewById(R.id.total_desc_tv);

        listView = (ListView) findViewById(R.id.stat_category_lv);
        View header = LayoutInflater.from(this).inflate(R.layout.stat_category_list_header, null);
        // Because of this header, list positions are offset by getHeaderViewsCount in the row
        // scroll logic.
        listView.addHeaderView(header);

        pieChartView = header.findViewById(R.id.pie_chart);
        totalAmountTv = header.findViewById(R.id.total_amount_tv);
        totalDescTv = header.findViewById(R.id.total_desc_tv);
        pieChartView.setDrawOutterCircle(true);
        pieChartView.setOutterCircleColor(getResources().getColor(R.color.skin_content_background_press));
        pieChartView.setInnerCircleColor(getResources().getColor(R.color.skin_content_background));
        pieChartView.setInnerCircleRadiusRatio((float) 0.76);
        pieChartView.setRotatable(false);
        pieChartView.setGravity(Gravity.CENTER);
        // The pie only displays data: rotation and touch input are turned off.
        pieChartView.setEnabled(false);

        adapter = new CategoryAdapter();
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

        lastMonthIv = findViewById(R.id.last_month_iv);
        nextMonthIv = findViewById(R.id.next_month_iv);
        lastMonthIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        nextMonthIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        ((ImageView) findViewById(R.id.type_arrow_iv)).setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        ((ImageView) findViewById(R.id.account_arrow_iv)).setColorFilter(getResources().getColor(R.color.skin_content_foreground));

        lastMonthIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                previousMonth();
            }
        });
        nextMonthIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                nextMonth();
            }
        });
    }

    /**
     * Full reload for the current type, account and month. All lists, colors and the total are
     * cleared first, so repeated calls never accumulate rows, and every expanded parent collapses.
     */
    private void loadStatistics() {
        allItems.clear();
        categoryItems.clear();
        topItems.clear();
        colorMap.clear();
        totalAmount = 0;

        // A local start day, read fresh from the account book for the query range.
        final int startDay = getAccountBook().getMonthStart();
        long minTime = DateUtils.getDayStartMillis(year, month, startDay);
        long maxTime = DateUtils.getEndOfMonthDay(year, month, startDay);
        List<RankedItem> list = TransactionStatistics.loadCategoryStats(getMainDatabase(), transactionType, accountId,
                minTime, maxTime, getAccountManager().isUseSecondaryCategory());
        if (list != null && !list.isEmpty()) {
            allItems.addAll(list);
        }
        // Only rows without a parent are summed and listed at first, so totalAmount and the pie
        // cover top-level categories alone; children appear only through expansion.
        for (int i = 0; i < allItems.size(); i++) {
            RankedItem item = allItems.get(i);
            if (item.parentCategoryId > 0) {
                continue;
            }
            totalAmount += item.amount;
            topItems.add(item);
            categoryItems.add(item);
        }

        // One color per top-level item, assigned by index in topItems order.
        List<Integer> colors = ColorUtils.createPieColors(getApplicationContext(), topItems.size());
        for (int i = 0; i < topItems.size(); i++) {
            RankedItem item = topItems.get(i);
            colorMap.put(item.categoryId, colors.get(i));
        }

        typeTv.setText(this.transactionType.getName(getApplicationContext()));
        if (this.accountId <= 0) {
            accountTv.setText(getString(R.string.app_all_accounts));
        } else {
            // A stored account id that no longer exists shows an "invalid account" label instead
            // of a name.
            Account account = AccountDao.findById(getMainDatabase(), accountId);
            if (account != null) {
                accountTv.setText(account.name);
            } else {
                accountTv.setText(getString(R.string.app_invalid_account));
            }
        }
        totalDescTv.setText(getString(R.string.app_total_amount, transactionType.getName(getApplicationContext())));
        dateTv.setText(FormatUtils.formatYearMonth(getApplicationContext(), this.year, this.month));

        pieChartView.clearBlocks();
        for (int i = 0; i < topItems.size(); i++) {
            RankedItem item = topItems.get(i);
            int color = colorMap.get(item.categoryId);
            // Slice size uses the absolute amount, so negative totals still draw positive slices;
            // the item rides along as the block's payload.
            PieChartView.ColorBlock block = new PieChartView.ColorBlock(color, Math.abs(item.amount), item);
            pieChartView.addColorBlock(block);
        }
        pieChartView.invalidate();

        String totalText = FormatUtils.formatCurrency(this, totalAmount, 2, getCurrencySymbol());
        // Sized to fit after the header views are set up, since fitting measures the view's width.
        setFittedText(totalAmountTv, totalText);
        adapter.notifyDataSetChanged();
    }

    /**
     * Any dialog still open is dismissed before a new one is built, so only one is shown. Choosing
     * an entry sets the type and reloads.
     */
    private void showTypeDialog() {
        if (typeDialog != null) {
            typeDialog.dismiss();
        }
        typeDialog = new ListDialog2(this);
        typeDialog.setCancelable(true);
        typeDialog.setCanceledOnTouchOutside(true);
        typeDialog.setTitle(R.string.app_transaction_type);
        TransactionType[] types = TransactionType.values();
        for (int i = 0; i < types.length; i++) {
            final TransactionType type = types[i];
            // PUBLIC is left out of the choices.
            if (type == TransactionType.PUBLIC) {
                continue;
            }
            typeDialog.addItem(type.getName(getApplicationContext()), new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    transactionType = type;
                    loadStatistics();
                }
            });
        }
        typeDialog.show();
    }

    private void showAccountDialog() {
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
        accountDialog = new ListDialog2(this);
        accountDialog.setCancelable(true);
        accountDialog.setCanceledOnTouchOutside(true);
        accountDialog.setTitle(R.string.app_account);
        // The first entry clears the account filter by writing -1.
        accountDialog.addItem(getString(R.string.app_all_accounts), new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                accountId = -1;
                loadStatistics();
            }
        });
        // Accounts are listed in the order that AccountDao.listByAccessTime returns.
        List<Account> accounts = AccountDao.listByAccessTime(getMainDatabase());
        if (accounts != null && !accounts.isEmpty()) {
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
        }
        accountDialog.show();
    }

    /**
     * Saved state takes priority over the launch intent. Missing keys fall back to EXPENSE, all
     * accounts (-1), and the current period as shifted by the month start day.
     */
    private void readArguments(Bundle savedInstanceState) {
        startDay = getAccountBook().getMonthStart();
        Calendar calendar = Calendar.getInstance();
        // The current year and month are taken after applying the start day, so the default period
        // follows the account book's month start rather than the calendar month alone.
        DateUtils.setDayOfMonthStart(calendar, startDay);
        int curYear = DateUtils.getYear(calendar.getTimeInMillis());
        int curMonth = DateUtils.getMonth(calendar.getTimeInMillis());
        if (savedInstanceState != null) {
            transactionType = TransactionType.fromCode(savedInstanceState.getInt("type", TransactionType.EXPENSE.code));
            accountId = savedInstanceState.getLong("accountId", -1);
            year = savedInstanceState.getInt("year", curYear);
            month = savedInstanceState.getInt("month", curMonth);
        } else {
            Intent intent = getIntent();
            transactionType = TransactionType.fromCode(intent.getIntExtra("type", TransactionType.EXPENSE.code));
            accountId = intent.getLongExtra("accountId", -1);
            year = intent.getIntExtra("year", curYear);
            month = intent.getIntExtra("month", curMonth);
        }
    }

    /**
     * Picks a text size in 1sp steps so the text fills the view's width: it grows up to 44sp while
     * it fits, or shrinks, not below 14sp, until it fits. Empty text throws NullPointerException.
     */
    private void setFittedText(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            throw new NullPointerException();
        }
        float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics());
        float maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 44,
                getResources().getDisplayMetrics());
        float step = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                getResources().getDisplayMetrics());
        // Measures the view so that getMeasuredWidth is valid even before layout has run.
        ViewUtils.measureFixedWidth(textView);
        int textViewWidth = textView.getMeasuredWidth();
        float textSize = textView.getTextSize();
        float textWidth = textView.getPaint().measureText(text);
        TextPaint textPaint = new TextPaint();
        // Trial sizes are measured on a bold copy of the paint, leaving the view's own paint
        // unchanged until the final size is applied.
        textPaint.set(textView.getPaint());
        textPaint.setFakeBoldText(true);
        if (textWidth > textViewWidth) {
            // shrink step by step; the last tried size is kept even if it still does not fit
            float testSize = textSize - step;
            while (testSize >= minTextSize) {
                textPaint.setTextSize(testSize);
                textWidth = textPaint.measureText(text);
                textSize = testSize;
                if (textWidth <= textViewWidth) {
                    break;
                }
                testSize -= step;
            }
        } else if (textWidth < textViewWidth) {
            // Grows one step at a time and keeps the last size that fits. Example: with a 250px
            // width, if 36sp measures 240px and 37sp measures 255px, 36sp is kept.
            float testSize = textSize + step;
            while (testSize <= maxTextSize) {
                textPaint.setTextSize(testSize);
                textWidth = textPaint.measureText(text);
                if (textWidth <= textViewWidth) {
                    textSize = testSize;
                } else {
                    break;
                }
                testSize += step;
            }
        }
        // The chosen size is in pixels, because getTextSize and applyDimension both return pixels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stat_category);
        readArguments(savedInstanceState);
        initViews();
        // The first load runs only after readArguments and initViews, since it needs the type, the
        // period and the views.
        loadStatistics();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Open dialogs are dismissed so they do not outlive the activity.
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
        // Values are written only when they are set and valid; keys that are left out fall back to
        // the defaults in readArguments on restore. The all-accounts value -1 is saved, because
        // only 0 is skipped.
        if (outState != null) {
            if (transactionType != null) {
                outState.putInt("type", transactionType.code);
            }
            if (accountId != 0) {
                outState.putLong("accountId", accountId);
            }
            if (year > 0 && month >= 0) {
                outState.putInt("year", year);
                outState.putInt("month", month);
            }
        }
    }
}
