/*
 * Builds the home screen of the ledger, which shows either an empty prompt or a card of recent
 * transactions plus a card of income and expense totals per period. initData finds every view and
 * wires the gesture, pull-to-refresh and click listeners. onContentReady reads those view fields,
 * so initData has to have run first. onContentReady counts the stored transactions and, if there
 * are any, starts loadHomeData. That background task picks which transactions to list and sums
 * each period's amounts in doInBackground. It keeps the results in its own fields, which
 * onPostExecute then hands to TransactionAdapter and SurplusAdapter on the two LinearViews.
 */
package bravevex.lonicera.activity.main;

import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.network.BackgroundTask;
import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.database.AttachFileDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.DateUnit;
import bravevex.lonicera.model.Statistic;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.GestureLayout;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 首页的Fragment
 */
public class HomeFragment extends BaseFragment {

    //内容滑动的手势布局
    private GestureLayout gestureLayout;
    //可刷新的内容布局
    private SwipeRefreshLayout contentRefresh;
    //空布局
    private SwipeRefreshLayout emptyRefresh;
    //空布局跳转文本
    private TextView emptyText;
    //交易列表卡片
    private View transCard;
    //交易列表标题文本
    private TextView transTitle;
    //交易列表的LinearView
    private LinearView transList;
    //查看所有交易记录的文本
    private TextView allTransText;
    //结余汇总列表卡片
    private View sumCard;
    //结余汇总列表
    private LinearView sumList;

    /**
     * Left empty because every view lookup and listener setup happens in initData.
     */
    @Override
    public void initViews() {
    }

    /**
     * Finds each view once and attaches listeners; the view fields set here are later read by
     * onContentReady and by the task started from loadHomeData.
     */
    @Override
    public void initData() {
        //得到可滑动的内容手势布局
        gestureLayout = (GestureLayout) findRootView(R.id.gesture_ll);
        //设置手势滑动的监听
        gestureLayout.setGestureListener(new GestureDetector.SimpleOnGestureListener() {
            //本次按下后是否还可以响应滑动
            private boolean scrollEnabled;

            @Override
            public boolean onDown(MotionEvent e) {
                // Every new touch resets the flag, so each gesture can show or hide the floating
                // button at most once.
                scrollEnabled = true;
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                // A gesture that has already toggled the button ignores the rest of its scroll
                // events.
                if (!scrollEnabled) {
                    return false;
                }

                // While the empty layout is showing, scrolling never touches the floating button.
                if (emptyRefresh.isShown()) {
                    return false;
                }

                // GestureDetector reports distanceY as the previous minus the current position, so
                // a value of 12 means the finger moved 12 pixels up; the button is hidden, the
                // flag is cleared and the event is consumed.
                if (distanceY >= 10) {
                    //向上滚动
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        ((MainActivity) getActivity()).hideFab();
                    }
                    scrollEnabled = false;
                    return true;
                }

                // Mirror case: a distanceY of -12 means the finger moved down, so the button is
                // shown again and the gesture stops toggling.
                if (distanceY <= -10) {
                    //向下滚动
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        ((MainActivity) getActivity()).showFab();
                    }
                    scrollEnabled = false;
                    return true;
                }
                // Moves between -10 and 10 change nothing and keep the flag set, so a larger move
                // later in the same gesture can still toggle the button.
                return false;
            }
        });
        //得到可刷新的内容布局
        contentRefresh = (SwipeRefreshLayout) findRootView(R.id.content_refresh_ll);
        //设置下拉刷新的监听
        contentRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once; a pull never reloads data here and only calls
                // requireLogin on the hosting activity.
                contentRefresh.setRefreshing(false);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ((BaseActivity) getActivity()).requireLogin();
                }

            }
        });
        //得到空布局
        emptyRefresh = (SwipeRefreshLayout) findRootView(R.id.empty_refresh_ll);
        //设置空布局下拉刷新的监听
        emptyRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Same behaviour as the content pull: stop the spinner, then ask the activity to
                // require login.
                emptyRefresh.setRefreshing(false);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ((BaseActivity) getActivity()).requireLogin();
                }
            }
        });
        //得到空布局的跳转文本
        emptyText = (TextView) findRootView(R.id.empty_tv);
        //设置点击监听
        emptyText.setOnClickListener(new ThrottledClickListener(500) {
            // The listener is created with 500 as its throttle value, so repeated taps in quick
            // succession are collapsed into one onSingleClick.
            @Override
            public void onSingleClick(View v) {
                //打开计算器界面
                ActivityNavigator.openCalculatorWithValue(getActivity(), 0.0, true);
            }
        });

        //设置分割线的布局参数
        LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        // Dividers fill the width and are 1 pixel high, inset by 16dp on each side; the same
        // params object is given to both the transaction list and the summary list.
        dividerLayoutParams.leftMargin = DensityUtils.dpToPx(getContext(), 16.0F);
        dividerLayoutParams.rightMargin = DensityUtils.dpToPx(getContext(), 16.0F);

        //得到交易列表的卡片
        transCard = (View) findRootView(R.id.trans_card);
        //得到交易列表的标题
        transTitle = (TextView) findRootView(R.id.trans_title_tv);
        //得到交易列表
        transList = (LinearView) findRootView(R.id.trans_lv);
        //交易列表设置分割线的颜色资源
        transList.setDividerResource(R.color.skin_content_divider);
        //设置交易列表的布局参数
        transList.setDividerLayoutParams(dividerLayoutParams);
        //交易列表设置显示分割线
        transList.setDividerEnabled(true);

        //得到查看所有交易记录的文本
        allTransText = (TextView) findRootView(R.id.all_trans_tv);
        //设置点击监听
        allTransText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //初始化交易筛选条件
                TransactionFilter transactionFilter = new TransactionFilter();
                //条件名称
                transactionFilter.label = getString(R.string.app_all_transactions);
                //打开交易列表的界面
                ActivityNavigator.openTransactions(getActivity(), transactionFilter);
            }
        });

        //得到结余汇总列表的卡片
        sumCard = (View) findRootView(R.id.sum_card);
        //得到结余汇总列表
        sumList = (LinearView) findRootView(R.id.sum_lv);
        //设置分割线资源
        sumList.setDividerResource(R.color.skin_content_divider);
        //设置布局参数
        sumList.setDividerLayoutParams(dividerLayoutParams);
        //设置显示分割线
        sumList.setDividerEnabled(true);
    }

    @Override
    protected void onContentReady() {

        // Returns without touching views when the fragment has no live activity.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // A count of zero or less shows the empty layout and skips the background load completely,
        // so neither card is filled.
        int count = TransactionDao.countAll(getMainDatabase());
        if (count <= 0) {
            //显示空布局
            emptyRefresh.setVisibility(View.VISIBLE);
            //隐藏内容布局
            contentRefresh.setVisibility(View.GONE);
            return;
        }
        //隐藏空布局
        emptyRefresh.setVisibility(View.GONE);
        //显示内容布局
        contentRefresh.setVisibility(View.VISIBLE);
        //执行加载首页数据操作
        loadHomeData();
    }

    @Override
    public int getLayoutId() {
        // Layout inflated by the base fragment; it must contain every id looked up in initData.
        return R.layout.main_home_fragment;
    }

    /**
     * 加载首页数据
     */
    private void loadHomeData() {

        //在后台线程加载首页数据
        Transport.executeTask(new BackgroundTask<Void>() {

            //当天是否有交易记录
            private boolean hasToday = false;
            //昨天是否有交易记录
            private boolean hasYesterday = false;
            //数据库
            private SQLiteDatabase db = getDatabase();
            //要展示的交易列表
            private List<Transaction> transactions;
            //汇总项列表
            private List<Statistic> summaries = new ArrayList<>();

            // Nothing needs preparing on the UI thread before loading.
            @Override
            public void onPreExecute() {
            }

            @Override
            public Void doInBackground() {

                // With no database, both loads are skipped; transactions stays null and summaries
                // stays empty, so onPostExecute hides both cards.
                if (db == null) {
                    return null;
                }

                //加载要展示的交易列表
                loadTransactions();

                //加载要展示的汇总项
                loadSummaries();

                // Results are passed through the task's fields, not the return value.
                return null;
            }

            @Override
            public void onPostExecute(Void v) {

                // The fragment may have been detached while the queries ran, so its views are only
                // touched when it is still added.
                if (!isAdded()) {
                    return;
                }

                //显示交易列表
                showTransactions();
                //显示结余汇总列表
                showSummaries();
            }

            /**
             * 加载要展示的交易列表
             */
            private void loadTransactions() {
                //当天的交易列表
                transactions = TransactionDao.listToday(db);
                // Today's transactions win; hasToday later selects both the list title and the
                // extra day summary.
                if (transactions != null && !transactions.isEmpty()) {
                    hasToday = true;
                    return;
                }

                //昨天的交易列表
                transactions = TransactionDao.listYesterday(db);
                // Yesterday is tried only when today has nothing.
                if (transactions != null && !transactions.isEmpty()) {
                    hasYesterday = true;
                    return;
                }

                //最近的交易列表
                transactions = TransactionDao.listRecent(db, 3);
            }

            /**
             * 加载要展示的汇总项
             */
            private void loadSummaries() {

                //当天汇总项
                if (hasToday) {
                    // At most one single-day entry is added, today or yesterday, matching the list
                    // chosen in loadTransactions; unlike the period entries, it gets no dateUnit.
                    Statistic today = new Statistic();
                    today.name = getString(R.string.time_today);
                    today.startTime = DateUtils.getStartOfToday();
                    today.endTime = DateUtils.getEndOfToday();
                    summaries.add(today);
                } else if (hasYesterday) {
                    //前一天汇总项
                    Statistic yesterday = new Statistic();
                    yesterday.name = getString(R.string.time_yesterday);
                    yesterday.startTime = DateUtils.getYesterdayStart();
                    yesterday.endTime = DateUtils.getYesterdayEnd();
                    summaries.add(yesterday);
                }
                //得到账本设置
                AccountBook setting = getAccountBook();
                //获取每周开始的日期
                int weekStartDate = setting.getWeekStartOrDefault(HomeFragment.this.getContext());
                //获取当月开始的日期
                int monthStartDay = setting.getMonthStart();
                //获取当年开始的日期
                int yearStartMonth = setting.getYearStart();
                //本周汇总项
                Statistic thisWeek = new Statistic();
                // Week, month and year entries are added unconditionally, so summaries holds 3 or
                // 4 items after this method runs.
                thisWeek.dateUnit = DateUnit.WEEK;
                thisWeek.name = getString(R.string.time_this_week);
                thisWeek.startTime = DateUtils.getWeekStartMillis(weekStartDate);
                thisWeek.endTime = DateUtils.getWeekEndMillis(weekStartDate);
                summaries.add(thisWeek);
                //本月汇总项
                Statistic thisMonth = new Statistic();
                thisMonth.dateUnit = DateUnit.MONTH;
                thisMonth.name = getString(R.string.time_this_month);
                thisMonth.startTime = DateUtils.getDayOfMonthMillis(monthStartDay);
                thisMonth.endTime = DateUtils.getDayOfMonthEndMillis(monthStartDay);
                summaries.add(thisMonth);
                //今年汇总项
                Statistic thisYear = new Statistic();
                thisYear.dateUnit = DateUnit.YEAR;
                thisYear.name = getString(R.string.time_this_year);
                // The year range is built from both the year start month and the month start day.
                thisYear.startTime = DateUtils.getMonthDayMillis(yearStartMonth, monthStartDay);
                thisYear.endTime = DateUtils.getRelativeMonthMillis(yearStartMonth, monthStartDay);
                summaries.add(thisYear);

                //计算汇总项的收入和支出总额
                for (int i = 0; i < summaries.size(); i++) {
                    Statistic summary = summaries.get(i);
                    // Times are kept in milliseconds but the DAO is queried in seconds, so
                    // 86,400,000 ms becomes 86400; each entry costs two queries, one for income
                    // and one for expense, up to 8 in all.
                    summary.income = TransactionDao.sumAmountByTypeBetween(db, TransactionType.INCOME, (int) (summary.startTime / 1000), (int) (summary.endTime / 1000));
                    summary.expense = TransactionDao.sumAmountByTypeBetween(db, TransactionType.EXPENSE, (int) (summary.startTime / 1000), (int) (summary.endTime / 1000));
                }
            }

            /**
             * 展示交易列表
             */
            private void showTransactions() {
                // Hides the card when loadTransactions found nothing or never ran.
                if (transactions == null || transactions.isEmpty()) {
                    //无要展示的交易
                    transCard.setVisibility(View.GONE);
                    return;
                }
                //有要展示的交易
                transCard.setVisibility(View.VISIBLE);
                //生成交易列表的adapter
                TransactionAdapter transAdapter = new TransactionAdapter(transactions);
                //设置adapter
                transList.setAdapter(transAdapter);
                //判断结果设置显示的标题
                if (hasToday) {
                    // The title follows the same flags as loadTransactions, so it always names the
                    // list that was actually loaded.
                    transTitle.setText(R.string.home_today_transactions);
                } else if (hasYesterday) {
                    transTitle.setText(R.string.home_yesterday_transactions);
                } else {
                    transTitle.setText(R.string.home_recent_transactions);
                }
            }

            /**
             * 显示结余汇总列表
             */
            private void showSummaries() {
                // This branch is reached only when doInBackground returned early, since
                // loadSummaries always adds at least three entries.
                if (summaries == null || summaries.isEmpty()) {
                    //无汇总项要展示
                    sumCard.setVisibility(View.GONE);
                    return;
                }
                //有汇总项要展示
                sumCard.setVisibility(View.VISIBLE);
                //生成结余汇总列表的adapter
                SurplusAdapter adapter = new SurplusAdapter(summaries);
                //设置adapter
                sumList.setAdapter(adapter);
            }
        }, 0L);
    }

    /**
     * 交易列表的Adapter
     */
    private class TransactionAdapter extends BaseAdapter {

        //交易列表
        private List<Transaction> transactions;

        public TransactionAdapter(List<Transaction> transactions) {
            // Holds the list it is given and reads it directly for count, items and rows.
            this.transactions = transactions;
        }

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
            // The row position serves as the id, so ids are not stable across data changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //生成要展示的列表项view
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.main_home_transaction_item, null);

            //得到现在的交易记录的信息
            final Transaction transaction = transactions.get(position);

            //得到存放交易商家信息的文本view
            TextView merchantText = (TextView) view.findViewById(R.id.merchant_tv);
            //得到存放交易金额信息的文本view
            TextView amountText = (TextView) view.findViewById(R.id.amount_tv);
            //得到存放交易分类信息的文本view
            TextView categoryText = (TextView) view.findViewById(R.id.category_tv);
            //得到存放时间的文本view
            TextView timeText = (TextView) view.findViewById(R.id.time_tv);
            //得到存放图片标识的ImageView
            ImageView imageIv = (ImageView) view.findViewById(R.id.image_iv);

            //设置图片标识的颜色
            imageIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
            //设置是否显示照片标识
            imageIv.setVisibility(AttachFileDao.hasTransactionFiles(getMainDatabase(), transaction.id) ? View.VISIBLE : View.GONE);

            //通过货币类型id，找到货币类型，并得到货币代码
            String currencyCode = Currencies.getCurrency(getContext(), transaction.currencyCode).code;
            //设置显示的金额
            amountText.setText(FormatUtils.formatCurrency(getActivity(), transaction.amount, 2, currencyCode));
            //设置显示的时间
            timeText.setText(FormatUtils.formatHourMinute(transaction.datePosted * 1000L));

            //设置金额字体的颜色
            if (transaction.type == TransactionType.INCOME) {
                // Income is green, expense uses the normal foreground and transfer its own colour;
                // any other type keeps the layout's default colour.
                amountText.setTextColor(getResources().getColor(R.color.green));
            } else if (transaction.type == TransactionType.EXPENSE) {
                amountText.setTextColor(getResources().getColor(R.color.skin_content_foreground));
            } else if (transaction.type == TransactionType.TRANSFER) {
                amountText.setTextColor(getResources().getColor(R.color.transaction_transfer_color));
            }

            //设置商家文本的显示
            if (!getSettingsStore().isDisplayMerchant()) {
                // When the merchant display setting is off, the transaction's own name is shown;
                // otherwise its merchant field is shown.
                merchantText.setText(transaction.getName(getActivity()));
            } else {
                merchantText.setText(transaction.merchant);
            }

            //设置交易分类的显示文本
            categoryText.setText(transaction.getCategoryName(getActivity()));

            //设置单击监听
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //打开编辑交易记录的界面
                    ActivityNavigator.openEditTransaction(getActivity(), transaction.id);
                }
            });

            return view;
        }
    }

    /**
     * 结余汇总的列表Adapter
     */
    private class SurplusAdapter extends BaseAdapter {

        //汇总项的列表
        private List<Statistic> items;

        public SurplusAdapter(List<Statistic> items) {
            // Holds the summary list built by loadSummaries, read directly by position.
            this.items = items;
        }

        @Override
        public int getCount() {
            // Between 3 and 4 rows for any list built by loadSummaries.
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Same position-as-id rule as the transaction adapter.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //生成要展示的列表项view
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.main_home_surplus_item, null);

            //得到现在的汇总项
            final Statistic summary = items.get(position);

            //得到汇总项的名字文本view
            TextView nameText = (TextView) view.findViewById(R.id.name_tv);
            //得到汇总项的时间文本view
            TextView descText = (TextView) view.findViewById(R.id.desc_tv);
            //得到汇总项的收入文本view
            TextView incomeText = (TextView) view.findViewById(R.id.income_tv);
            //得到汇总项的支出文本view
            TextView expenseText = (TextView) view.findViewById(R.id.expense_tv);

            //设置汇总项的名字
            nameText.setText(summary.name);
            //设置汇总项的时间
            String descStr = null;
            // A range inside one day shows a single localized date, a range inside one year shows
            // two localized dates, and anything longer uses formatDateWithLocale for both ends.
            if (DateUtils.isSameDay(summary.startTime, summary.endTime)) {
                descStr = FormatUtils.formatLocalizedDate(getContext(), summary.startTime);
            } else if (DateUtils.isSameYear(summary.startTime, summary.endTime)) {
                descStr = FormatUtils.formatLocalizedDate(getContext(), summary.startTime) + " - "
                        + FormatUtils.formatLocalizedDate(getContext(), summary.endTime);
            } else {
                descStr = FormatUtils.formatDateWithLocale(getContext(), summary.startTime) + " - "
                        + FormatUtils.formatDateWithLocale(getContext(), summary.endTime);
            }
            // The description is always one of the three strings chosen above.
            descText.setText(descStr);

            //设置汇总项的收入文本
            incomeText.setText(FormatUtils.formatCurrency(getActivity(),
                    summary.income, 2, getCurrencySymbolOrNull()));

            //设置汇总项的支出文本
            expenseText.setText(FormatUtils.formatCurrency(getActivity(),
                    summary.expense, 2, getCurrencySymbolOrNull()));

            //设置单击事件监听
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //生成筛选条件
                    TransactionFilter filter = new TransactionFilter();
                    //条件名称
                    filter.label = summary.name;
                    //时间范围的起始日期
                    filter.minDatePosted = summary.startTime;
                    //时间范围的截至日期
                    filter.maxDatePosted = summary.endTime;

                    //打开交易列表的界面
                    ActivityNavigator.openTransactions(getActivity(), filter);
                }
            });
            // Each row carries its own click listener bound to its summary.
            return view;
        }
    }
}
