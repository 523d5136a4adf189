/*
 * Shows how one project's transactions split across categories, as a ring-shaped pie chart above
 * an expandable list, filtered by transaction type, account and project. onCreate restores or
 * defaults the three filters, builds the views and calls loadData. loadData queries the statistics
 * and rebuilds the shared lists, colors, total, labels and chart. Each selector dialog changes one
 * filter field and calls loadData again. The adapter draws rows from shownStats. Tapping a row's
 * arrow expands or collapses its subcategories, and tapping the row opens the matching transaction
 * list.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.ProjectDao;
import bravevex.lonicera.database.TransactionStatistics;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.RankedItem;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util2.ColorUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.widget.ListDialog2;
import bravevex.lonicera.widget.PieChartView;
import bravevex.lonicera.widget.ProgressChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 项目类别统计（饼状图）
 */
public class ProjectCategoryStatActivity extends TitleActivity {

    private TextView typeTextView;
    private TextView accountTextView;
    private TextView projectTextView;
    private LinearLayout typeLayout;
    private LinearLayout accountLayout;
    private LinearLayout projectLayout;

    private TextView totalAmountTextView;
    private TextView totalDescTextView;
    private PieChartView pieChartView;
    private ListView listView;

    private CategoryAdapter adapter;

    /**
     * Current filter. readArguments always sets transactionType, and loadData needs it to be
     * non-null. An id of zero or below means no specific account or project.
     */
    private TransactionType transactionType;
    private long accountId;
    private long projectId;
    /**
     * Maps a top-level category id to its pie color. Child rows look up their parent's id here, so
     * their bar color follows the parent's slice.
     */
    private Map<Long, Integer> colorMap = new HashMap<>();
    private ListDialog2 typeDialog;
    private ListDialog2 accountDialog;
    private ListDialog2 projectDialog;
    /**
     * Full query result, with top-level and child items mixed, in the order the statistics query
     * returns them.
     */
    private List<RankedItem> allStats = new ArrayList<RankedItem>();
    /**
     * Rows the list displays: every top-level item plus the children of each expanded parent. It
     * is rebuilt by loadData and expandCategory.
     */
    private List<RankedItem> shownStats = new ArrayList<RankedItem>();
    /**
     * Items whose parentCategoryId is zero or below. Only these feed the pie chart and the color
     * map.
     */
    private List<RankedItem> topStats = new ArrayList<RankedItem>();
    /**
     * Sum of top-level amounts only, so child amounts already counted in their parent are not
     * added twice.
     */
    private double totalAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stat_project);
        // Filters must be set before loadData runs, because loadData reads transactionType without
        // a null check. initViews must also come first, because loadData writes into the views and
        // the adapter.
        readArguments(savedInstanceState);
        initViews();
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any dialog still showing is dismissed here, so no dialog window outlives the activity.
        if (typeDialog != null) {
            typeDialog.dismiss();
        }
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
        if (projectDialog != null) {
            projectDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState == null) {
            return;
        }
        // These keys are the ones readArguments reads back. A zero id is not stored, so the
        // restore falls back to -1.
        if (transactionType != null) {
            outState.putInt("type", transactionType.code);
        }
        if (accountId != 0) {
            outState.putLong("accountId", accountId);
        }
        if (projectId != 0) {
            outState.putLong("projectId", projectId);
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        setTitle(R.string.main_stat_project_pie);
        setSwipeBackEnabled(true);
        setMoreEnabled(true);
        setShareEnabled(true);

        typeTextView = (TextView) findViewById(R.id.type_tv);
        accountTextView = (TextView) findViewById(R.id.account_tv);
        projectTextView = (TextView) findViewById(R.id.project_tv);

        typeLayout = (LinearLayout) findViewById(R.id.type_ll);
        accountLayout = (LinearLayout) findViewById(R.id.account_ll);
        projectLayout = (LinearLayout) findViewById(R.id.project_ll);

        totalDescTextView = (TextView) findViewById(R.id.total_desc_tv);

        listView = (ListView) findViewById(R.id.stat_category_lv);

        // The header holding the chart and the total scrolls with the rows. It also shifts list
        // positions by getHeaderViewsCount(), which the expand-scroll logic accounts for.
        View header = LayoutInflater.from(this).inflate(
                R.layout.stat_category_list_header, null);
        listView.addHeaderView(header);

        pieChartView = (PieChartView) header.findViewById(R.id.pie_chart);
        totalAmountTextView = (TextView) header
                .findViewById(R.id.total_amount_tv);
        // The header's total label is the one loadData later writes to.
        totalDescTextView = (TextView) header.findViewById(R.id.total_desc_tv);

        pieChartView.setDrawOutterCircle(true);
        pieChartView.setOutterCircleColor(getResources().getColor(
                R.color.skin_content_background_press));
        pieChartView.setInnerCircleColor(getResources().getColor(
                R.color.skin_content_background));
        // The inner circle covers 76% of the radius, which draws the chart as a ring with the
        // total shown inside. The chart is disabled and not rotatable, so it only displays data.
        pieChartView.setInnerCircleRadiusRatio(0.76f);
        pieChartView.setRotatable(false);
        pieChartView.setGravity(Gravity.CENTER);
        pieChartView.setEnabled(false);

        adapter = new CategoryAdapter();
        listView.setAdapter(adapter);

        // Each selector row opens a freshly built dialog for its filter.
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
        projectLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showProjectDialog();
            }
        });

        ImageView typeArrowImageView = (ImageView) findViewById(R.id.type_arrow_iv);
        ImageView accountArrowImageView = (ImageView) findViewById(R.id.account_arrow_iv);
        ImageView projectArrowImageView = (ImageView) findViewById(R.id.project_arrow_iv);

        typeArrowImageView.setColorFilter(getResources().getColor(
                R.color.skin_content_foreground));
        accountArrowImageView.setColorFilter(getResources().getColor(
                R.color.skin_content_foreground));
        projectArrowImageView.setColorFilter(getResources().getColor(
                R.color.skin_content_foreground));

    }

    private void loadData() {
        // Every derived collection and the total are reset, because loadData runs again after each
        // filter choice. Without this, stale rows would accumulate.
        allStats.clear();
        shownStats.clear();
        topStats.clear();
        colorMap.clear();
        totalAmount = 0;

        List<RankedItem> list = TransactionStatistics
                .loadProjectCategoryStats(getMainDatabase(),
                        transactionType, accountId, projectId, getAccountManager().isUseSecondaryCategory());
        if (list != null && !list.isEmpty()) {
            allStats.addAll(list);
        }
        // Only top-level items go into the total, the pie and the initial shown list, so the list
        // starts collapsed. Example: allStats [Food(top,300), Lunch(child of Food,200),
        // Rent(top,500)] gives totalAmount 800, and topStats and shownStats both become [Food,
        // Rent].
        for (int i = 0; i < allStats.size(); i++) {
            RankedItem stat = allStats.get(i);
            if (stat.parentCategoryId <= 0) {
                totalAmount += stat.amount;
                topStats.add(stat);
                shownStats.add(stat);
            }
        }

        // One color is requested per top-level item. Colors are assigned in list order and keyed
        // by category id, so the pie slice and the list bar of a category share a color.
        List<Integer> colors = ColorUtils.createPieColors(getApplicationContext(), topStats.size());
        for (int i = 0; i < topStats.size(); i++) {
            RankedItem stat = topStats.get(i);
            colorMap.put(stat.categoryId, colors.get(i));
        }

        typeTextView.setText(transactionType.getName(getApplicationContext()));
        // accountId of zero or below shows the all-accounts label. A specific id that no longer
        // resolves shows the invalid-account text.
        if (accountId <= 0) {
            accountTextView.setText(getString(R.string.app_all_accounts));
        } else {
            Account account = AccountDao.findById(getMainDatabase(), accountId);
            if (account != null) {
                accountTextView.setText(account.name);
            } else {
                accountTextView.setText(getString(R.string.app_invalid_account));
            }
        }

        totalDescTextView.setText(getString(R.string.app_total_amount,
                transactionType.getName(getApplicationContext())));

        // The no-project label is used both when no project is set and when the stored id no
        // longer resolves.
        if (projectId > 0) {
            Project project = ProjectDao.getById(getMainDatabase(), projectId);
            if (project != null) {
                projectTextView.setText(project.name);
            } else {
                projectTextView.setText(getString(R.string.app_no_project));
            }
        } else {
            projectTextView.setText(getString(R.string.app_no_project));
        }

        pieChartView.clearBlocks();
        for (int i = 0; i < topStats.size(); i++) {
            RankedItem stat = topStats.get(i);
            // Slice sizes use the absolute amount, so a negative amount still draws a slice of
            // positive size.
            pieChartView.addColorBlock(new PieChartView.ColorBlock(
                    colorMap.get(stat.categoryId), Math.abs(stat.amount), stat));
        }
        pieChartView.invalidate();

        // The total is formatted with two decimals and the currency symbol, then sized to fit the
        // header width.
        String totalAmountStr = FormatUtils.formatCurrency(this, totalAmount, 2,
                getCurrencySymbol());
        setAutoSizeText(totalAmountTextView, totalAmountStr);

        // Redraws the list after shownStats has been rebuilt.
        adapter.notifyDataSetChanged();
    }

    private void showTypeDialog() {
        // A new dialog is built each time, so its items reflect current data. Any previous
        // instance is dismissed first.
        if (typeDialog != null) {
            typeDialog.dismiss();
        }
        typeDialog = new ListDialog2(this);
        typeDialog.setCancelable(true);
        typeDialog.setCanceledOnTouchOutside(true);
        typeDialog.setTitle(R.string.app_transaction_type);

        final TransactionType[] types = TransactionType.values();
        for (int i = 0; i < types.length; i++) {
            final TransactionType itemType = types[i];
            // PUBLIC is never offered as a type choice.
            if (itemType == TransactionType.PUBLIC) {
                continue;
            }
            typeDialog.addItem(itemType.getName(getApplicationContext()),
                    new ThrottledClickListener() {
                        @Override
                        public void onSingleClick(View v) {
                            // The choice takes effect by updating the filter field and rerunning
                            // the whole load.
                            transactionType = itemType;
                            loadData();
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

        // The first entry sets -1, which loadData treats as all accounts.
        accountDialog.addItem(getString(R.string.app_all_accounts),
                new ThrottledClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        accountId = -1L;
                        loadData();
                    }
                });
        // Accounts are listed in the order listByAccessTime returns them.
        List<Account> list = AccountDao.listByAccessTime(getMainDatabase());
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                final Account account = list.get(i);
                accountDialog.addItem(account.name, new ThrottledClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        accountId = account.id;
                        loadData();
                    }
                });
            }
        }

        accountDialog.show();
    }

    private void showProjectDialog() {
        if (projectDialog != null) {
            projectDialog.dismiss();
        }
        projectDialog = new ListDialog2(this);
        projectDialog.setCancelable(true);
        projectDialog.setCanceledOnTouchOutside(true);
        projectDialog.setTitle(R.string.app_project);

        // Only projects from getVisibleByTransactionCount are offered. Unlike the account dialog,
        // there is no entry that clears the project filter.
        List<Project> list = ProjectDao.getVisibleByTransactionCount(getMainDatabase());
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                final Project project = list.get(i);
                projectDialog.addItem(project.name, new ThrottledClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        projectId = project.id;
                        loadData();
                    }
                });
            }
        }

        projectDialog.show();
    }

    private void readArguments(Bundle savedInstanceState) {
        // Restored values default to EXPENSE and -1 when a key is absent. A fresh start uses the
        // same defaults.
        if (savedInstanceState != null) {
            transactionType = TransactionType.fromCode(savedInstanceState.getInt(
                    "type",
                    TransactionType.EXPENSE.code));
            accountId = savedInstanceState.getLong("accountId", -1L);
            projectId = savedInstanceState.getLong("projectId", -1L);
        } else {
            transactionType = TransactionType.EXPENSE;
            accountId = -1L;
            projectId = -1L;
        }
        // When no project is chosen, the first visible project is preselected. If there is none,
        // projectId stays -1 and the no-project label shows.
        if(projectId <= 0) {
            Project project = ProjectDao.getFirstVisible(getMainDatabase());
            if(project != null) {
                projectId = project.id;
            }
        }
    }

    /**
     * 根据可用宽度调整字体大小
     */
    private void setAutoSizeText(final TextView textView, String text) {
        // Empty text is rejected by throwing NullPointerException.
        if (TextUtils.isEmpty(text)) {
            throw new NullPointerException();
        }

        // Font size is searched between 14sp and 44sp in 1sp steps, each converted to pixels for
        // the current display.
        float spMin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                14, getResources().getDisplayMetrics());
        float spMax = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                44, getResources().getDisplayMetrics());
        float spStep = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                getResources().getDisplayMetrics());

        // Measures the view to get the width the text must fit into.
        ViewUtils.measureFixedWidth(textView);
        int viewWidth = textView.getMeasuredWidth();
        float textSize = textView.getTextSize();
        float valueWidth = textView.getPaint().measureText(text);
        // Sizes are measured on a bold copy of the paint, so the view's own paint is left
        // unchanged.
        TextPaint paint = new TextPaint();
        paint.set(textView.getPaint());
        paint.setFakeBoldText(true);
        // Shrinking sets textSize before testing, so the loop ends at the first size that fits. If
        // nothing fits, it ends at the last size tried, which is at or above the minimum. Example:
        // if widths at 29 and 28 exceed the view and 27 fits, the result is 27.
        if (valueWidth > viewWidth) {
            for (float size = textSize - spStep; size >= spMin; size -= spStep) {
                paint.setTextSize(size);
                textSize = size;
                float newWidth = paint.measureText(text);
                if (newWidth <= viewWidth) {
                    break;
                }
            }
        } else if (valueWidth < viewWidth) {
            for (float size = textSize + spStep; size <= spMax; size += spStep) {
                paint.setTextSize(size);
                float newWidth = paint.measureText(text);
                if (newWidth > viewWidth) {
                    break;
                }
                textSize = size;
            }
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setText(text);
    }

    /**
     * Positions here are counted within shownStats. They exclude the list header, so the header
     * count is added when converting to list positions.
     */
    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return shownStats.size();
        }

        @Override
        public Object getItem(int position) {
            return shownStats.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // Recycled rows are reused. Every view property is set again below, so nothing from a
            // previous item carries over.
            View rowView =
                    convertView != null ? convertView : LayoutInflater
                            .from(ProjectCategoryStatActivity.this).inflate(
                                    R.layout.stat_category_list_item, null);
            final RankedItem item = shownStats.get(position);
            ImageView shiftImageView = (ImageView) rowView
                    .findViewById(R.id.shift_iv);
            final ImageView arrowImageView = (ImageView) rowView
                    .findViewById(R.id.arrow_iv);
            shiftImageView.setColorFilter(getResources().getColor(
                    R.color.skin_content_foreground));
            arrowImageView.setColorFilter(getResources().getColor(
                    R.color.skin_content_foreground_secondary));

            // The shift icon indents child rows.
            if (item.parentCategoryId > 0) {
                shiftImageView.setVisibility(View.VISIBLE);
            } else {
                shiftImageView.setVisibility(View.GONE);
            }
            // item.favorite acts as the expanded flag for a parent with subcategories. The arrow
            // points up while expanded.
            if (item.hasSubcategories) {
                arrowImageView.setVisibility(View.VISIBLE);
                arrowImageView.setImageResource(item.favorite ?
                        R.drawable.icon_expand_light_up : R.drawable.icon_expand_light);
            } else {
                arrowImageView.setVisibility(View.GONE);
            }
            arrowImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the flag first, because expandCategory reads it to decide whether
                    // the children are shown or hidden.
                    item.favorite = !item.favorite;
                    expandCategory(item);
                    //展开后尽量让子类别滚动到可见区域
                    if(item.favorite) {
                        // After expanding, the list scrolls so the children that follow the parent
                        // are visible, without scrolling the parent row off the top.
                        int headerCount = listView.getHeaderViewsCount();
                        int last = listView.getLastVisiblePosition();
                        int first = listView.getFirstVisiblePosition();
                        int selected = headerCount + position;
                        // bottomOffset counts how many child rows would fall below the last
                        // visible position. Example: 1 header, position 3 gives selected 4. With 5
                        // children, last 6 and first 2, bottomOffset is 3 and offset is 6, which
                        // is clamped to 4, so the parent becomes the top row. With first 0 and
                        // last 8, bottomOffset is 1 and offset is 2, so the list scrolls by two
                        // rows.
                        int bottomOffset = selected + item.subcategoryCount - last;
                        if(bottomOffset > 0) {
                            int offset = first + bottomOffset + 1;
                            if(offset > selected) {
                                offset = selected;
                            }
                            listView.setSelection(offset);
                        }
                    }
                }
            });

            TextView categoryTextView = (TextView) rowView
                    .findViewById(R.id.category_tv);
            TextView amountTextView = (TextView) rowView
                    .findViewById(R.id.amount_tv);
            ProgressChartView categoryChartView = (ProgressChartView) rowView
                    .findViewById(R.id.category_chart);
            categoryChartView.setRoundX(DensityUtils.dpToPx(getApplicationContext(), 2));
            categoryChartView.setRoundY(DensityUtils.dpToPx(getApplicationContext(), 2));

            // The label reads "name (count)" and falls back to the no-category string when the
            // name is empty.
            categoryTextView
                    .setText((!TextUtils.isEmpty(item.categoryName) ? "" + item.categoryName
                            : "" + getString(R.string.app_no_category)) + " ("
                            + item.count + ")");
            amountTextView.setText(FormatUtils.formatCurrency(
                    getApplicationContext(), item.amount, 2, getCurrencySymbol()));
            categoryChartView.setBarHeight(DensityUtils.dpToPx(getApplicationContext(), 20));
            categoryChartView.setBarBackgroundColor(getResources().getColor(
                    R.color.skin_content_background_press));
            categoryChartView.setMarkLineColor(getResources().getColor(
                    R.color.skin_content_foreground_third));
            categoryChartView.setMarkLineWdith(DensityUtils.dpToPx(getApplicationContext(), 1));
            categoryChartView.setDrawMarkLine(false);
            categoryChartView.setDrawMarkLineComment(false);
            categoryChartView.setDrawProgressComment(true);
            categoryChartView.setProgressCommentFontBold(true);
            categoryChartView.setProgressCommentLeftPadding(DensityUtils.dpToPx(getApplicationContext(), 10));
            categoryChartView.setProgressCommentColor(getResources().getColor(
                    R.color.white));
            categoryChartView.setProgressCommentSize(11);
            categoryChartView.setProgressCommentTypeface(Typeface.DEFAULT_BOLD);
            categoryChartView.setFirstDrawWithAniming(false);
            // A child row's ratio is its share of its parent. A top-level row's ratio is its share
            // of the total. The ratio stays 0 when the denominator is zero. Example: Lunch 200
            // under Food 300 gives 0.667, Food 300 of total 800 gives 0.375.
            double ratio = 0;
            if (item.parentAmount != 0 && item.parentCategoryId > 0) {
                ratio = item.amount / Math.abs(item.parentAmount);
            } else if (totalAmount != 0) {
                ratio = item.amount / Math.abs(totalAmount);
            }
            //如果是支出，进度条的数值取反
            if (transactionType == TransactionType.EXPENSE) {
                ratio = -ratio;
            }

            // Alpha lightens only child bars. Shares under 10% get 0.3, shares above 1 are capped
            // at 1, and values in between are used as is. Example: a 5% share gives alpha 0.3, and
            // 0.667 stays 0.667.
            double alpha = Math.abs(ratio);
            if (alpha < 0.1) {
                alpha = 0.3;
            } else if (alpha > 1) {
                alpha = 1;
            }

            int color;
            // A child bar takes its parent's pie color scaled by alpha. A top-level bar uses its
            // own color unchanged.
            if (item.parentCategoryId > 0) {
                color = colorMap.get(item.parentCategoryId);
                color = ColorUtils.withAlphaScale(color, alpha);
            } else {
                color = colorMap.get(item.categoryId);
            }
            categoryChartView.setActualProgressColor(color);
            categoryChartView.setActualProgress((float) Math.abs(ratio));
            categoryChartView.setProgressComment(FormatUtils.formatPercent(ratio, 2, false));
            categoryChartView.invalidate();

            rowView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // The row opens a transaction list limited to this category, type and project.
                    // A top-level row sets includeParentCategory to true and a child row sets it
                    // to false.
                    TransactionFilter filter = new TransactionFilter();
                    filter.label = item.categoryName;
                    filter.type = transactionType;
                    filter.addCategoryId(item.categoryId);
                    if (item.parentCategoryId > 0) {
                        filter.includeParentCategory = false;
                    } else {
                        filter.includeParentCategory = true;
                    }
                    filter.projectId = projectId;
                    // The account filter applies only when a specific account is chosen. Expense
                    // and income filter by accountId. Transfers match either the outgoing or the
                    // incoming account through a raw where clause. Other types get no account
                    // filter.
                    if (accountId > 0) {
                        if (transactionType == TransactionType.EXPENSE
                                || transactionType == TransactionType.INCOME) {
                            filter.accountId = accountId;
                        } else if (transactionType == TransactionType.TRANSFER) {
                            filter.whereClause = "outAccountId="
                                    + String.valueOf(accountId) + " or inAccountId="
                                    + String.valueOf(accountId);
                        }
                    }
                    ActivityNavigator.openTransactions(ProjectCategoryStatActivity.this, filter);
                }
            });

            return rowView;
        }

        /**
         * The list is rebuilt from allStats rather than by inserting rows, which keeps the query
         * order. Nothing happens when the item has no subcategories or allStats is empty.
         */
        private void expandCategory(RankedItem category) {
            if (category == null || !category.hasSubcategories || allStats == null || allStats.isEmpty()) {
                return;
            }
            shownStats.clear();
            for (int i = 0; i < allStats.size(); i++) {
                RankedItem stat = allStats.get(i);
                // A child's archived flag mirrors its parent's expanded flag. Children of other
                // parents keep their flags, so those parents stay expanded.
                if (stat.parentCategoryId == category.categoryId) {
                    stat.archived = category.favorite;
                }
                // A row is shown when it is top-level or when its archived flag is set.
                if (stat.parentCategoryId <= 0 || stat.archived) {
                    shownStats.add(stat);
                }
            }

            notifyDataSetChanged();
        }
    }

}
