/*
 * Shows a filtered list of transactions in one of two layouts: a flat list when the filter sorts
 * by amount, or an expandable list grouped by date otherwise. Both are fed page by page from the
 * filter's page iterator. reloadTransactions makes a new iterator; with exactMatch, LoadTask
 * computes the totals header first, otherwise state is cleared and onVisible loads the first page
 * at once. Scrolling to the end at rest pulls more pages. Edits from the long-press menu are
 * written to the database and stored in the data manager as an action plus the transaction, and
 * the "work.refresh" listener reads that pair back to patch the loaded rows in place or fall back
 * to a full reload.
 */
package bravevex.lonicera.activity.transactions;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bravevex.android.sdk.event.Event;
import bravevex.android.sdk.event.EventBus;
import bravevex.android.sdk.event.EventListener;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.activity.repayment.CategorySelectDialog;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.AttachFileDao;
import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.database.TransactionLinkDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AmountSummary;
import bravevex.lonicera.model.CalendarDate;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.DailyExpense;
import bravevex.lonicera.model.HandingChargeType;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.ConfirmDialog2;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.ListDialog2;

/**
 * 交易列表
 */
public class TransactionsFragment extends BaseFragment {
    private TextView emptyView;
    private ListView listView;
    private ExpandableListView groupListView;
    private TextView countView;
    private TextView incomeView;
    private TextView expenseView;
    private TextView surplusView;

    /**
     * Only the adapter matching isAmountSort is replaced on each setupListViews call. Both
     * adapters read the shared collections below directly, so nothing is copied into them.
     */
    private BaseAdapter listAdapter;
    private BaseExpandableListAdapter groupAdapter;
    /**
     * Insertion-ordered, so groups appear in the order their first row was added, which is the
     * sorted order of transactions. GroupAdapter maps group positions onto this key order.
     */
    private Map<CalendarDate, List<Transaction>> groupedTransactions = new LinkedHashMap<CalendarDate, List<Transaction>>();
    /**
     * Per-date totals for the group headers. Filled together with groupedTransactions by
     * groupTransactions and always cleared together with it, so every group key has a summary.
     */
    private Map<CalendarDate, DailyExpense> groupSummaries = new LinkedHashMap<CalendarDate, DailyExpense>();
    /**
     * Every loaded row in display order. The flat adapter reads it directly, and grouping is
     * rebuilt from it whenever rows are re-sorted.
     */
    private List<Transaction> transactions = new ArrayList<Transaction>();
    /**
     * Id index of transactions, used to drop rows already shown from later pages. Every add to or
     * removal from transactions is mirrored here.
     */
    private Map<Long, Transaction> transactionsById = new HashMap<Long, Transaction>();
    /**
     * Set by setFilter when filter.sequence is positive. When set, totals use account amounts,
     * groups use the account's currency and rows show the time instead of the account name.
     */
    private Account account = null;
    /**
     * Header totals, filled only by loadSummary on a background task and shown only when
     * filter.exactMatch is set.
     */
    private AmountSummary summary = null;

    private EventListener workListener;

    private ConfirmDialog2 confirmDialog;
    private CategoryDialog categoryDialog;
    protected CategorySelectDialog repaymentDialog;
    private ProjectDialog projectDialog;
    private ListDialog2 actionDialog;

    /**
     * Must be set through setFilter before content is shown; most methods read it without a null
     * check.
     */
    private TransactionFilter filter;
    /**
     * Null until reloadTransactions runs, and onContentReady treats null as nothing loaded yet.
     * loadNextPage calls hasNext on it directly, so a load must come first.
     */
    private Iterator<List<Transaction>> pageIterator;

    /**
     * Totals header, inflated anew on each setupListViews call when exactMatch is set. The
     * previous one is removed from both lists first, so at most one is attached.
     */
    private View headerView;

    /**
     * Shared by both lists: loads the next page once scrolling settles with the last row in view.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Loading only at rest avoids pulling pages mid-fling.
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                return;
            }

            // Both values count header rows, so they share one range; for example 20 rows plus a
            // header give a count of 21, and the end is reached at position 20.
            if (view.getLastVisiblePosition() != view.getCount() - 1) {
                return;
            }

            loadNextPage();
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * A null filter or a sequence of 0 or less leaves account null, which selects the
     * multi-account paths in loadSummary, refreshSummary, groupTransactions and the adapters.
     */
    public void setFilter(TransactionFilter filter) {
        this.filter = filter;
        this.account = (this.filter != null && this.filter.sequence > 0) ? AccountDao.findById(getMainDatabase(), this.filter.sequence) : null;
    }

    /**
     * Same as the other overload, but the account is read from the given database instead of
     * getMainDatabase().
     */
    public void setFilter(TransactionFilter filter, SQLiteDatabase db) {
        this.filter = filter;
        this.account = (this.filter != null && this.filter.sequence > 0) ? AccountDao.findById(db, this.filter.sequence) : null;
    }

    @Override
    public void initViews() {
        // Clearing the iterator makes onContentReady start a first load.
        this.pageIterator = null;
    }

    @Override
    public void initData() {
        emptyView = (TextView) findRootView(R.id.empty);
        listView = (ListView) findRootView(R.id.list_lv);
        groupListView = (ExpandableListView) findRootView(R.id.group_lv);
        // Indicators are hidden because every group is kept expanded by
        // GroupAdapter.notifyDataSetChanged.
        groupListView.setGroupIndicator(null);
        groupListView.setChildIndicator(null);

        // Consuming every group click stops the user from collapsing a date group.
        groupListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        groupListView.setOnScrollListener(scrollListener);
        listView.setOnScrollListener(scrollListener);

        // A pending update or delete left in the data manager before setup is discarded. Otherwise
        // the refresh listener would later patch the list with a change the first load already
        // reads.
        String action = getDataManager().getAction();
        Object data = getDataManager().getData();
        if (("update".equalsIgnoreCase(action) && data instanceof Transaction) || ("delete".equalsIgnoreCase(action) && data instanceof Transaction)) {
            getDataManager().setAction(null);
            getDataManager().setData(null);
        }

        //监听刷新事件
        workListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                // Events can arrive after the activity is gone; nothing is touched then.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                String action = getDataManager().getAction();
                Object data = getDataManager().getData();
                // Only an update or delete carrying a Transaction is applied in place. Any other
                // pending action, or none, falls through to a full reload.
                if (!TextUtils.isEmpty(action) && data != null) {
                    if ("update".equalsIgnoreCase(action) && data instanceof Transaction) {
                        getDataManager().setAction(null);
                        getDataManager().setData(null);
                        // The pending pair is cleared first so the next event does not apply it
                        // again. Totals are recomputed in the background while the rows are
                        // patched on this thread.
                        RefreshTask task = new RefreshTask();
                        task.execute();
                        applyTransactionChange(action, (Transaction) data);
                        return;
                    }
                    if ("delete".equalsIgnoreCase(action) && data instanceof Transaction) {
                        getDataManager().setAction(null);
                        getDataManager().setData(null);
                        RefreshTask task = new RefreshTask();
                        task.execute();
                        applyTransactionChange(action, (Transaction) data);
                        return;
                    }

                }
                reloadTransactions();
            }
        };
        // Matched by the unregister in onDestroy, which uses the same key and listener.
        EventBus.getInstance().register("work.refresh", workListener);
    }

    @Override
    protected void onContentReady() {
        // Starts the first load only when a filter is set and nothing has loaded yet, so later
        // calls keep the loaded pages.
        if (pageIterator == null && filter != null) {
            reloadTransactions();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.transactions_fragment;
    }

    @Override
    protected void onVisible() {
        super.onVisible();

        // Each call rebuilds the adapters and pulls one more page from the current iterator. After
        // a clear this yields the first page; calling again without clearing appends a page.
        setupListViews();
        loadNextPage();
        if (isAmountSort()) {
            groupListView.setVisibility(View.GONE);
            // The empty check runs after the page load, so an empty first page shows the empty
            // view and hides the list.
            if (transactions.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                return;
            }
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listView.setSelection(0);

            // Without exactMatch no header exists and no summary is loaded, so the totals step is
            // skipped.
            if (!filter.exactMatch) {
                return;
            }
        } else {
            listView.setVisibility(View.GONE);
            if (groupedTransactions.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                groupListView.setVisibility(View.GONE);
                return;
            }
            emptyView.setVisibility(View.GONE);
            groupListView.setVisibility(View.VISIBLE);
            groupListView.setSelection(0);

            if (!filter.exactMatch) {
                return;
            }
        }

        // Fills the header inflated by setupListViews above, and relies on summary already set by
        // loadSummary.
        refreshSummary();
    }

    @Override
    public void onDestroy() {
        // Every open dialog is dismissed so none outlives the fragment. The listener is then
        // unregistered so later events do not reach this instance.
        if (repaymentDialog != null) {
            repaymentDialog.dismiss();
        }
        if (actionDialog != null) {
            actionDialog.dismiss();
        }
        if (categoryDialog != null) {
            categoryDialog.dismiss();
        }
        if (projectDialog != null) {
            projectDialog.dismiss();
        }
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        EventBus.getInstance().unregister("work.refresh", workListener);
        super.onDestroy();
    }

    //重新加载交易数据
    public void reloadTransactions() {
        // Each reload starts from a fresh iterator. With exactMatch, clearing and the first page
        // happen in LoadTask after the totals are computed; otherwise state is cleared and
        // onVisible loads now.
        pageIterator = filter.pageIterator(getMainDatabase());
        if (filter.exactMatch) {
            new LoadTask().execute();
            return;
        }

        groupedTransactions.clear();
        groupSummaries.clear();
        transactions.clear();
        transactionsById.clear();
        onVisible();
    }

    //是否按金额排序
    private boolean isAmountSort() {
        // Any other sort order uses the grouped date layout.
        return filter.sortOrder == TransactionFilter.SortOrder.AMOUNT_ASC || filter.sortOrder == TransactionFilter.SortOrder.AMOUNT_DESC;
    }

    //设置ListView
    private void setupListViews() {
        // The header exists only with exactMatch and goes on whichever list is about to be shown.
        if (filter.exactMatch) {
            if (headerView != null) {
                listView.removeHeaderView(headerView);
                groupListView.removeHeaderView(headerView);
            }
            headerView = LayoutInflater.from(getActivity()).inflate(R.layout.transaction_fragment_list_header, null);
            countView = headerView.findViewById(R.id.count_tv);
            incomeView = headerView.findViewById(R.id.income_tv);
            expenseView = headerView.findViewById(R.id.expense_tv);
            surplusView = headerView.findViewById(R.id.surplus_tv);
            if (isAmountSort()) {
                listView.addHeaderView(headerView);
            } else {
                groupListView.addHeaderView(headerView);
            }
        }
        if (isAmountSort()) {
            listAdapter = new FlatAdapter();
            listView.setAdapter(listAdapter);
        } else {
            groupAdapter = new GroupAdapter();
            groupListView.setAdapter(groupAdapter);
        }
    }

    //加载总计
    private void loadSummary(SQLiteDatabase db) {
        // outAmount ends up holding the expense sum and inAmount the income sum. refreshSummary
        // shows them as expense and income. When filter.type selects only one of the two, the
        // other total is left as AmountSummary starts it.
        summary = new AmountSummary();

        // Works on a copy so changing f.type below leaves the fragment's filter alone. The count
        // is taken first, so it uses the filter's own type.
        TransactionFilter f = filter.copy();
        summary.count = TransactionDao.countByFilter(db, f);

        //支出
        if (filter.type == null || filter.type == TransactionType.EXPENSE) {
            f.type = TransactionType.EXPENSE;
            // With no single account, sumBaseAmountByFilter is used; with one account,
            // sumAccountAmountByFilter.
            if (account == null) {
                summary.outAmount = TransactionDao.sumBaseAmountByFilter(db, f);
            } else {
                summary.outAmount = TransactionDao.sumAccountAmountByFilter(db, f);
            }
        }
        //收入
        if (filter.type == null || filter.type == TransactionType.INCOME) {
            f.type = TransactionType.INCOME;
            if (account == null) {
                summary.inAmount = TransactionDao.sumBaseAmountByFilter(db, f);
            } else {
                summary.inAmount = TransactionDao.sumAccountAmountByFilter(db, f);
            }
        }
    }

    //刷新UI上的总计
    private void refreshSummary() {
        // Surplus is inAmount plus outAmount and is green when zero or more. For example, 100 and
        // -40 give 60 in green, while 100 and -140 give -40 in red.
        countView.setText(getResources().getString(R.string.trans_stat_count, summary.count));

        String sign;
        // 按账户筛选时使用账户的货币符号
        if (account == null) {
            // Across accounts the symbol comes from getCurrencySymbolOrNull and is passed to the
            // formatter as returned.
            sign = getCurrencySymbolOrNull();
        } else {
            Currency currency = Currencies.getCurrency(getContext(), account.currencyCode);
            sign = currency.symbol;
        }

        incomeView.setText(FormatUtils.formatSignedCurrency(getContext(), summary.inAmount, 2, sign, false, false));
        expenseView.setText(FormatUtils.formatSignedCurrency(getContext(), summary.outAmount, 2, sign, false, false));
        surplusView.setText(FormatUtils.formatSignedCurrency(getContext(), summary.inAmount + summary.outAmount, 2, sign, false, false));
        if (summary.inAmount + summary.outAmount >= 0) {
            surplusView.setTextColor(getResources().getColor(R.color.green));
        } else {
            surplusView.setTextColor(getResources().getColor(R.color.red));
        }

    }

    //根据交易变化重新调整ListView
    private void applyTransactionChange(String action, Transaction transaction) {
        // With nothing loaded there is nothing to patch, and the next load reads the change
        // anyway.
        if (transactions == null || transactions.isEmpty()) {
            return;
        }
        // Stays false when the changed row is not among the loaded pages; the list is then left
        // untouched.
        boolean update = false;
        for (int i = 0; i < transactions.size(); i++) {
            Transaction t = transactions.get(i);

            if (t.id == transaction.id) {
                transactions.remove(i);
                transactionsById.remove(t.id);

                // An update stops at the first match. The row is re-read and put back at the same
                // index; if the database no longer has it, the row stays removed.
                if ("update".equalsIgnoreCase(action)) {
                    update = true;
                    Transaction refreshed = TransactionDao.findById(getMainDatabase(), transaction.id);
                    if (refreshed != null) {
                        transactions.add(i, refreshed);
                        transactionsById.put(refreshed.id, refreshed);
                    }
                    break;
                }

                // Steps back so the element shifted into slot i is checked next. For example,
                // removing index 3 of 5 moves the old index 4 to 3.
                i--;
                update = true;
            } else if (transaction.handlingCharge != null && t.id == transaction.handlingCharge.id
                    && "delete".equalsIgnoreCase(action)) {
                // confirmDelete sets handlingCharge on the deleted transaction before storing it,
                // so its linked fee row leaves the list too.
                transactions.remove(i);
                i--;
                transactionsById.remove(t.id);

                update = true;
            }
        }

        if (!update) {
            return;
        }

        if (isAmountSort()) {
            // Sorts by absolute accountAmount, the same key isOutOfOrder uses, so an expense of
            // -50 sorts as 50.
            Collections.sort(transactions, new Comparator<Transaction>() {
                @Override
                public int compare(Transaction one, Transaction the) {
                    if (filter.sortOrder == TransactionFilter.SortOrder.AMOUNT_ASC) {
                        return Double.compare(Math.abs(one.accountAmount), Math.abs(the.accountAmount));
                    } else {
                        return -Double.compare(Math.abs(one.accountAmount), Math.abs(the.accountAmount));
                    }
                }
            });
            listAdapter.notifyDataSetChanged();
        } else {
            // Groups are rebuilt from scratch because a changed row can move to another date or
            // empty one.
            groupedTransactions.clear();
            groupSummaries.clear();

            // Any sort order other than DATE_ASC sorts newest first here. Collections.sort is
            // stable, so rows with equal dates keep their relative order.
            Collections.sort(transactions, new Comparator<Transaction>() {
                @Override
                public int compare(Transaction one, Transaction the) {
                    if (filter.sortOrder == TransactionFilter.SortOrder.DATE_ASC) {
                        return Integer.compare(one.datePosted, the.datePosted);
                    } else {
                        return -Integer.compare(one.datePosted, the.datePosted);
                    }
                }
            });
            groupTransactions(transactions);
            groupAdapter.notifyDataSetChanged();
        }
    }

    //分页加载
    private void loadNextPage() {
        // Takes one page, drops rows already loaded, appends the rest, and re-sorts everything
        // only when the page does not continue the current order.
        if (!pageIterator.hasNext()) {
            return;
        }
        List<Transaction> trans = pageIterator.next();
        // Dropping duplicates by id must happen before isOutOfOrder, so the comparison uses the
        // first row that will actually be added.
        removeExisting(trans);
        // Checked before appending, since it compares the current last row with the page's first
        // row.
        boolean outOfOrder = isOutOfOrder(trans);
        if (trans != null && !trans.isEmpty()) {
            transactions.addAll(trans);
            indexTransactions(trans);
        }

        if (isAmountSort()) {
            if (outOfOrder) {
                Collections.sort(transactions, new Comparator<Transaction>() {
                    @Override
                    public int compare(Transaction one, Transaction the) {
                        if (filter.sortOrder == TransactionFilter.SortOrder.AMOUNT_ASC) {
                            return Double.compare(Math.abs(one.accountAmount), Math.abs(the.accountAmount));
                        } else {
                            return -Double.compare(Math.abs(one.accountAmount), Math.abs(the.accountAmount));
                        }
                    }
                });
            }
            listAdapter.notifyDataSetChanged();
        } else {
            // When out of order, the whole list is re-sorted and regrouped. Otherwise only the new
            // page is added to the existing groups, and a page starting on the last group's date
            // extends that group.
            if (outOfOrder) {
                Collections.sort(transactions, new Comparator<Transaction>() {
                    @Override
                    public int compare(Transaction one, Transaction the) {
                        if (filter.sortOrder == TransactionFilter.SortOrder.DATE_ASC) {
                            return Integer.compare(one.datePosted, the.datePosted);
                        } else {
                            return -Integer.compare(one.datePosted, the.datePosted);
                        }
                    }
                });
                groupedTransactions.clear();
                groupSummaries.clear();
                trans = transactions;
            }
            // Notifying even when the page was empty lets the adapter re-expand all groups.
            groupTransactions(trans);
            groupAdapter.notifyDataSetChanged();
        }
    }

    //判断刷新的数据和当前数据是否不连续，不连续需要在功能上对数据重新排序
    private boolean isOutOfOrder(List<Transaction> trans) {
        // With no filter there is no order to compare against.
        if (this.filter == null) {
            return false;
        }

        if (transactions == null || transactions.isEmpty() || trans == null || trans.isEmpty()) {
            return false;
        }

        // Compares the last loaded row with the first new row under the current sort. For example,
        // with DATE_DESC a last row at 1000 and a new first row at 1200 is out of order. Equal
        // values count as in order, and any other sort order reports false.
        Transaction one = transactions.get(transactions.size() - 1);
        Transaction the = trans.get(0);

        if (this.filter.sortOrder == TransactionFilter.SortOrder.AMOUNT_ASC) {
            return Math.abs(one.accountAmount) > Math.abs(the.accountAmount);
        }
        if (this.filter.sortOrder == TransactionFilter.SortOrder.AMOUNT_DESC) {
            return Math.abs(one.accountAmount) < Math.abs(the.accountAmount);
        }
        if (this.filter.sortOrder == TransactionFilter.SortOrder.DATE_ASC) {
            return one.datePosted > the.datePosted;
        }
        if (this.filter.sortOrder == TransactionFilter.SortOrder.DATE_DESC) {
            return one.datePosted < the.datePosted;
        }
        return false;
    }

    //根据id判断刷新的数据存在对应的交易，存在则移除
    private void removeExisting(List<Transaction> trans) {
        // Removes in place from the page list, so the list passed in must be modifiable.
        if (trans == null || trans.isEmpty() || transactionsById == null || transactionsById.isEmpty()) {
            return;
        }
        for (int i = 0; i < trans.size(); i++) {
            Transaction t = trans.get(i);
            if (transactionsById.containsKey(t.id)) {
                trans.remove(i);
                // Steps back after each removal so the shifted element is not skipped.
                i--;
            }
        }
    }

    //根据id给数据编上索引
    private void indexTransactions(List<Transaction> trans) {
        // A repeated id within the same page overwrites the earlier entry here while both stay in
        // the list.
        if (trans == null || trans.isEmpty()) {
            return;
        }
        for (int i = 0; i < trans.size(); i++) {
            Transaction t = trans.get(i);
            transactionsById.put(t.id, t);
        }
    }

    //对交易进行分组(DailyExpense是分组后显示在groupView的实体)
    private void groupTransactions(List<Transaction> trans) {
        // Appends each row to its date group and to that date's DailyExpense; group order is
        // first-seen order. Every row adds to count, but only INCOME and EXPENSE rows add to the
        // amounts.
        if (trans == null || trans.isEmpty()) {
            return;
        }
        // When filtering by one account, groups use that account's currency. Otherwise the value
        // from getAccountBookCurrencyCode() is used as the group currency code.
        String baseCurrencyCode = null;
        // With one account, groups use that account's currency; if its code is empty, the account
        // book currency is used instead.
        if (account != null) {
            baseCurrencyCode = account.currencyCode;
        }
        // 未筛选账户，说明是不同的账户
        if (TextUtils.isEmpty(baseCurrencyCode)) {
            baseCurrencyCode = ((BaseActivity) getActivity()).getAccountBookCurrencyCode();
        }

        for (int i = 0; i < trans.size(); i++) {
            Transaction t = trans.get(i);
            // The group key and the DailyExpense are built from the same three row fields, so both
            // maps stay keyed alike.
            CalendarDate date = new CalendarDate(t.year, t.sortOrder, t.recurrence);
            List<Transaction> ts = groupedTransactions.get(date);
            if (ts == null) {
                ts = new ArrayList<Transaction>();
                groupedTransactions.put(date, ts);
            }
            ts.add(t);

            DailyExpense dailyExpense = groupSummaries.get(date);
            if (dailyExpense == null) {
                dailyExpense = new DailyExpense(t.year, t.sortOrder, t.recurrence);
                groupSummaries.put(date, dailyExpense);
                dailyExpense.hidden = false;
                // The currency is fixed when a date's summary is first created; getGroupView
                // formats the totals with it.
                dailyExpense.currencyCode = baseCurrencyCode;
            }

            dailyExpense.count++;

            if (t.type == TransactionType.INCOME || t.type == TransactionType.EXPENSE) {
                double amount;
                //判断交易货币是否一致
                if (baseCurrencyCode.equalsIgnoreCase(t.baseCurrencyCode)) {
                    amount = t.accountAmount;
                } else if (baseCurrencyCode.equalsIgnoreCase(t.accountCurrencyCode)) {
                    amount = t.baseAmount;
                } else {
                    amount = t.amount;
                }
                dailyExpense.amount += amount;
                // The sign picks the bucket. For example, rows of 200 and -35 give income 200,
                // expense -35 and amount 165; a zero amount goes to income.
                if (amount >= 0) {
                    dailyExpense.income += amount;
                } else {
                    dailyExpense.expense += amount;
                }
            }
        }
    }

    private void showTransactionMenu(final Transaction transaction) {
        // Only one menu is kept; an open one is dismissed first.
        if (actionDialog != null) {
            actionDialog.dismiss();
        }
        actionDialog = new ListDialog2(getActivity());
        actionDialog.setCancelable(true);
        actionDialog.setCanceledOnTouchOutside(true);
        actionDialog.setTitle(transaction.getCategoryName(getActivity()));

        //debtId大于0的交易不支持复制
        if (transaction.debtId <= 0) {
            actionDialog.addItem(getString(R.string.com_copy), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.openCalculatorForCopy(getActivity(), 0, true, transaction);
                }
            });
        }
        //将删除操作注册为点击事件，而不是直接在注册菜单的同时删除
        actionDialog.addItem(getString(R.string.trans_delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete(transaction);
            }
        });

        // subtype为NONE 或者 TRANSFER_REIMBURSEMENT_LENDING, 表示本次交易可编辑类别
        if (transaction.subtype == TransactionSubtype.NONE || transaction.subtype == TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING) {
            actionDialog.addItem(getString(R.string.trans_change_category), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NONE uses the general category picker; the other subtype uses the repayment
                    // picker opened on its current category.
                    if (transaction.subtype == TransactionSubtype.NONE) {
                        showCategoryDialog(transaction);
                    } else {
                        showRepaymentDialog(transaction);
                    }
                }
            });
        }

        actionDialog.addItem(getString(R.string.trans_change_project), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProjectDialog(transaction);
            }
        });
        actionDialog.show();
    }

    //确定删除
    private void confirmDelete(final Transaction transaction) {
        if (transaction == null) {
            ((BaseActivity) getActivity()).showToast(R.string.trans_not_exists);
            return;
        }
        // A second tap while the dialog is already showing is ignored.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            return;
        }
        confirmDialog = new ConfirmDialog2(getActivity());
        confirmDialog.setMessage(getString(R.string.trans_delete_alert2, transaction.getCategoryName(getActivity())));
        confirmDialog.setDoneButton(R.string.app_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();

                // The linked fee is looked up before deleting, since its link rows go with it. The
                // refresh listener then uses handlingCharge to drop the fee row from the loaded
                // list.
                transaction.handlingCharge = TransactionLinkDao.findLinkedTransaction(getMainDatabase(), transaction.id, HandingChargeType.HANDING_CHARGE);

                //删除数据
                deleteTransaction(transaction);
                //在dataManager里记录删除操作
                getDataManager().setAction("delete");
                // Storing the deleted transaction lets the refresh listener remove just that row
                // instead of reloading every page.
                getDataManager().setData(transaction);

                reloadActivity();
            }
        });
        confirmDialog.show();
    }

    //删除本交易及其手续费关联交易
    private void deleteTransaction(Transaction transaction) {
        SQLiteDatabase db = getMainDatabase();
        Transaction linked = TransactionLinkDao.findLinkedTransaction(getMainDatabase(), transaction.id, HandingChargeType.HANDING_CHARGE);

        // All deletes run in one database transaction, so either all apply or none do.
        // endTransaction in the finally block rolls back unless setTransactionSuccessful was
        // reached.
        db.beginTransaction();
        try {
            TransactionDao.deleteById(db, transaction.id);

            //级联删除手续费关联交易
            if (linked != null) {
                TransactionDao.deleteById(db, linked.id);
                // Link rows are removed only when a linked fee was found.
                TransactionLinkDao.deleteByTransaction(db, transaction.id);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    //显示项目选择框
    private void showProjectDialog(final Transaction transaction) {
        if (projectDialog != null) {
            projectDialog.dismiss();
        }
        projectDialog = new ProjectDialog(getActivity(), getMainDatabase());
        projectDialog.setListener(new ProjectDialog.OnProjectSelectListener() {
            @Override
            public void onProjectCreated(Project project) {
                // A newly created project is saved on the row but no action is recorded, so the
                // refresh listener does a full reload.
                if (project == null) {
                    return;
                }
                updateProject(transaction, project);
                showToast(R.string.trans_updated);
                reloadActivity();
            }

            @Override
            public void onProjectChosen(Project project) {
                if (project == null) {
                    return;
                }
                updateProject(transaction, project);
                showToast(R.string.trans_updated);

                // Recording the update lets the refresh listener re-read only this row.
                getDataManager().setAction("update");
                getDataManager().setData(transaction);

                reloadActivity();
            }

            @Override
            public void onProjectRenamed(Project project) {
                // A rename changes no transaction, so only the activity is reloaded.
                reloadActivity();
            }
        });
        // Opens the picker on the row's current project.
        projectDialog.selectProject(transaction.projectId);
        projectDialog.show();
    }

    private void updateProject(Transaction transaction, Project project) {
        // Skips the write when the project is unchanged. The in-memory transaction is changed
        // before saving, so the object placed in the data manager carries the new id.
        if (transaction.projectId == project.id) {
            return;
        }
        transaction.projectId = project.id;
        TransactionDao.update(getMainDatabase(), transaction);
    }

    //显示交易类别选择框
    private void showCategoryDialog(final Transaction transaction) {
        if (categoryDialog != null) {
            categoryDialog.dismiss();
        }

        // The picker lists categories for the row's own type.
        categoryDialog = new CategoryDialog((BaseActivity) getActivity(), getMainDatabase(), transaction.type, false);
        categoryDialog.setOnCategorySelectListener(new CategoryDialog.OnCategorySelectListener() {
            @Override
            public void onCategorySelected(Category2 category) {
                updateRepayment(transaction, category);
                showToast(R.string.trans_updated);

                //记录交易更新
                getDataManager().setAction("update");
                getDataManager().setData(transaction);

                //重新加载
                reloadActivity();
            }
        });
        categoryDialog.show();
    }

    private void updateRepayment(Transaction transaction, Category2 category) {
        // Used by both category pickers. The new categoryId is saved, then a real category (id
        // above 0) gets accessTime in whole seconds since the epoch and is saved too.
        transaction.categoryId = category.categoryId;
        TransactionDao.update(getMainDatabase(), transaction);

        if (category.categoryId > 0) {
            category.accessTime = (int) (System.currentTimeMillis() / 1000);
            CategoryDao.update(getMainDatabase(), category);
        }
    }

    //显示还款类别选择框
    private void showRepaymentDialog(final Transaction transaction) {
        if (repaymentDialog != null) {
            repaymentDialog.dismiss();
        }

        //初始类别id
        Category2 category = transaction.subtype.getCategory(getContext(), getMainDatabase());
        assert category != null;

        // The picker opens on the subtype's current category, taken from the subtype for this row.
        repaymentDialog = new CategorySelectDialog((BaseActivity) getActivity(), getMainDatabase(), transaction.type, category.categoryId);
        repaymentDialog.setOnCategorySelectedListener(new CategorySelectDialog.OnCategorySelectedListener() {
            @Override
            public void onCategorySelected(Category2 category) {
                updateRepayment(transaction, category);
                showToast(R.string.trans_updated);
                getDataManager().setAction("update");
                getDataManager().setData(transaction);

                reloadActivity();
            }
        });
        repaymentDialog.show();
    }

    //加载数据任务
    private class LoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            finishActivity();
        }

        @Override
        protected Void doInBackground(Void... params) {
            SQLiteDatabase db = getMainDatabase();
            if (db != null) {
                // With no database, summary keeps its earlier value.
                loadSummary(db);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            refreshActivity();

            // Clearing here, after the totals are ready, keeps the old rows in place during the
            // query; onVisible then loads the first page and fills the header.
            groupedTransactions.clear();
            groupSummaries.clear();
            transactions.clear();
            transactionsById.clear();
            onVisible();
        }
    }

    //刷新任务
    private class RefreshTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            SQLiteDatabase db = getMainDatabase();
            if (db != null) {
                loadSummary(db);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (filter.exactMatch) {
                refreshSummary();
            }
        }
    }

    //ListView适配器
    private class FlatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return transactions.size();
        }

        @Override
        public Object getItem(int i) {
            return transactions.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.transactions_list_item2, null);
            }
            LinearLayout rootLayout = view.findViewById(R.id.content_ll);
            {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rootLayout.getLayoutParams();
                int bottomMargin = 0;
                // Only the last row gets a 16dp bottom margin. Recycled views are reset to 0 so
                // the margin does not stick to a reused row, and params are reapplied only when
                // the value differs.
                if (position == getCount() - 1) {
                    bottomMargin = DensityUtils.dpToPx(getContext(), 16.0F);
                }
                if (lp.bottomMargin != bottomMargin) {
                    lp.bottomMargin = bottomMargin;
                    rootLayout.setLayoutParams(lp);
                }
            }
            TextView categoryView = view.findViewById(R.id.category_tv);
            TextView amountView = view.findViewById(R.id.amount_tv);
            TextView noteView = view.findViewById(R.id.note_tv);
            TextView accountView = view.findViewById(R.id.account_tv);
            ImageView imageView = view.findViewById(R.id.image_iv);
            imageView.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
            View divider = view.findViewById(R.id.divider);

            // Every flat row is drawn as a separate rounded card, so the divider is always hidden.
            ViewCompat.setBackground(rootLayout, DrawableFactory.createRoundedCardSelector(getContext()));
            divider.setVisibility(View.GONE);

            final Transaction t = (Transaction) getItem(position);

            // 类别识别
            if (getSettingsStore().isShowCategoryPath()) {
                categoryView.setText(t.getFullCategoryName(getActivity()));
            } else {
                categoryView.setText(t.getCategoryName(getActivity()));
            }
            // 交易文件识别
            if (AttachFileDao.hasTransactionFiles(getMainDatabase(), t.id)) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
            amountView.setTextColor(t.getColor(getContext()));
            // The flag passed to getName is true when no repayment id is set in the filter.
            noteView.setText(t.getName(getActivity(), filter.repaymentId <= 0));

            // With one account selected, the third column shows the posting time instead of the
            // account name; datePosted is scaled by 1000L to milliseconds.
            if (account != null) {
                // 配合时间显示
                accountView.setText(FormatUtils.formatHourMinute(t.datePosted * 1000L));
            } else {
                accountView.setText(t.getAccountName(getContext()));
            }

            //金额显示
            {
                String currency;
                double amount;
                // The amount and symbol depend on filter.scope. BASE shows accountAmount with the
                // base currency symbol, ACCOUNT shows the side of the row that involves
                // filter.sequence, and SELF or any other scope shows amount in the row's own
                // currency.
                if (filter.scope != TransactionFilter.TransactionScope.SELF) {
                    // MODE = BASE
                    if (filter.scope == TransactionFilter.TransactionScope.BASE) {
                        Currency c = Currencies.getCurrency(getContext(), t.baseCurrencyCode);
                        currency = c.symbol;
                        amount = t.accountAmount;
                    }
                    // MODE = ACCOUNT
                    else if (filter.scope == TransactionFilter.TransactionScope.ACCOUNT) {
                        // Checked in order: the row's own account, then inAccountId, then
                        // outAccountId. The outgoing side is always negative, so an accountBalance
                        // of 300 or -300 shows as -300.
                        if (filter.sequence == t.accountId) {
                            Currency c = Currencies.getCurrency(getContext(), t.accountCurrencyCode);
                            currency = c.symbol;
                            amount = t.baseAmount;
                        } else if (filter.sequence == t.inAccountId) {
                            Currency c = Currencies.getCurrency(getContext(), t.inCurrencyCode);
                            currency = c.symbol;
                            amount = t.inBalance;
                        } else if (filter.sequence == t.outAccountId) {
                            Currency c = Currencies.getCurrency(getContext(), t.outCurrencyCode);
                            currency = c.symbol;
                            amount = -Math.abs(t.accountBalance);
                        } else {
                            Currency c = Currencies.getCurrency(getContext(), t.currencyCode);
                            currency = c.symbol;
                            amount = t.amount;
                        }
                    }
                    // 默认
                    else {
                        Currency c = Currencies.getCurrency(getContext(), t.currencyCode);
                        currency = c.symbol;
                        amount = t.amount;
                    }
                }
                // MODE = SELF
                else {
                    Currency c = Currencies.getCurrency(getContext(), t.currencyCode);
                    currency = c.symbol;
                    amount = t.amount;
                }
                amountView.setText(FormatUtils.formatCurrency(getContext(), amount, 2, currency));
            }

            // A tap opens the editor by id, and a long press opens the action menu; both capture
            // this row's transaction.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.openEditTransaction(getActivity(), t.id);
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showTransactionMenu(t);
                    return true;
                }
            });
            return view;
        }
    }

    //GroupView适配器
    private class GroupAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int i, int i1) {
            List<CalendarDate> keys = new ArrayList<CalendarDate>(groupedTransactions.keySet());
            CalendarDate date = keys.get(i);
            if (date == null) {
                return null;
            }
            List<Transaction> transactions = groupedTransactions.get(date);
            if (transactions == null || transactions.isEmpty()) {
                return null;
            }
            return transactions.get(i1);
        }

        @Override
        public long getChildId(int i, int i1) {
            return i1;
        }

        @Override
        public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.transactions_list_item2, null);
            }

            LinearLayout rootLayout = view.findViewById(R.id.content_ll);
            {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rootLayout.getLayoutParams();
                int bottomMargin = 0;
                // Only the last child of the last group gets the 16dp bottom margin.
                if (i == getGroupCount() - 1 && i1 == getChildrenCount(i) - 1) {
                    bottomMargin = DensityUtils.dpToPx(getContext(), 16.0F);
                }
                if (lp.bottomMargin != bottomMargin) {
                    lp.bottomMargin = bottomMargin;
                    rootLayout.setLayoutParams(lp);
                }
            }
            TextView categoryView = view.findViewById(R.id.category_tv);
            TextView amountView = view.findViewById(R.id.amount_tv);
            TextView noteView = view.findViewById(R.id.note_tv);
            TextView accountView = view.findViewById(R.id.account_tv);
            ImageView imageView = view.findViewById(R.id.image_iv);
            imageView.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
            View divider = view.findViewById(R.id.divider);
            // The background depends on the row's place in its day. A lone row is fully rounded.
            // In larger groups the first row has rounded top corners, the last has rounded bottom
            // corners and no divider, and middle rows are square with a divider.
            if (getChildrenCount(i) == 1) {
                Drawable drawable = DrawableFactory.createRoundedCardSelector(getContext());
                ViewCompat.setBackground(rootLayout, drawable);
                divider.setVisibility(View.GONE);
            } else {
                //处于当天第一个item
                if (i1 == 0) {
                    Drawable drawable = DrawableFactory.createTopRoundedSelector(getContext());
                    ViewCompat.setBackground(rootLayout, drawable);
                    divider.setVisibility(View.VISIBLE);
                }
                //处于当天最后一个item
                else if (i1 == getChildrenCount(i) - 1) {
                    Drawable drawable = DrawableFactory.createBottomRoundedSelector(getContext());
                    ViewCompat.setBackground(rootLayout, drawable);
                    divider.setVisibility(View.GONE);
                } else {
                    Drawable drawable = DrawableFactory.createSelector(getContext());
                    ViewCompat.setBackground(rootLayout, drawable);
                    divider.setVisibility(View.VISIBLE);
                }
            }

            // Row content follows the same rules as FlatAdapter.getView.
            final Transaction t = (Transaction) getChild(i, i1);
            // 类别显示
            if (getSettingsStore().isShowCategoryPath()) {
                categoryView.setText(t.getFullCategoryName(getActivity()));
            } else {
                categoryView.setText(t.getCategoryName(getActivity()));
            }

            // 交易关联文件显示
            if (AttachFileDao.hasTransactionFiles(getMainDatabase(), t.id)) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
            amountView.setTextColor(t.getColor(getContext()));
            noteView.setText(t.getName(getActivity(), filter.repaymentId <= 0));
            if (account != null) {
                accountView.setText(FormatUtils.formatHourMinute(t.datePosted * 1000L));
            } else {
                accountView.setText(t.getAccountName(getContext()));
            }
            //金额显示
            {
                String currency;
                double amount;
                // Same scope rules as the flat list: BASE uses accountAmount, ACCOUNT the side
                // matching filter.sequence (outgoing shown negative), and anything else the row's
                // own amount.
                if (filter.scope != TransactionFilter.TransactionScope.SELF) {
                    if (filter.scope == TransactionFilter.TransactionScope.BASE) {
                        Currency c = Currencies.getCurrency(getContext(), t.baseCurrencyCode);
                        currency = c.symbol;
                        amount = t.accountAmount;
                    } else if (filter.scope == TransactionFilter.TransactionScope.ACCOUNT) {
                        if (filter.sequence == t.accountId) {
                            Currency c = Currencies.getCurrency(getContext(), t.accountCurrencyCode);
                            currency = c.symbol;
                            amount = t.baseAmount;
                        } else if (filter.sequence == t.inAccountId) {
                            Currency c = Currencies.getCurrency(getContext(), t.inCurrencyCode);
                            currency = c.symbol;
                            amount = t.inBalance;
                        } else if (filter.sequence == t.outAccountId) {
                            Currency c = Currencies.getCurrency(getContext(), t.outCurrencyCode);
                            currency = c.symbol;
                            amount = -Math.abs(t.accountBalance);
                        } else {
                            Currency c = Currencies.getCurrency(getContext(), t.currencyCode);
                            currency = c.symbol;
                            amount = t.amount;
                        }
                    } else {
                        Currency c = Currencies.getCurrency(getContext(), t.currencyCode);
                        currency = c.symbol;
                        amount = t.amount;
                    }
                } else {
                    Currency c = Currencies.getCurrency(getContext(), t.currencyCode);
                    currency = c.symbol;
                    amount = t.amount;
                }
                amountView.setText(FormatUtils.formatCurrency(getContext(), amount, 2, currency));
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.openEditTransaction(getActivity(), t.id);
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showTransactionMenu(t);
                    return true;
                }
            });
            return view;
        }

        @Override
        public int getChildrenCount(int i) {
            List<CalendarDate> keys = new ArrayList<CalendarDate>(groupedTransactions.keySet());
            CalendarDate date = keys.get(i);
            if (date == null) {
                return 0;
            }
            List<Transaction> transactions = groupedTransactions.get(date);
            if (transactions == null || transactions.isEmpty()) {
                return 0;
            }
            return transactions.size();
        }

        @Override
        public Object getGroup(int i) {
            List<CalendarDate> keys = new ArrayList<CalendarDate>(groupedTransactions.keySet());
            return keys.get(i);
        }

        @Override
        public int getGroupCount() {
            return groupedTransactions.size();
        }

        @Override
        public long getGroupId(int i) {
            return i;
        }

        @Override
        public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.transactions_group_item, null);
            }
            CalendarDate date = (CalendarDate) getGroup(i);
            // A summary exists for every key because groupTransactions creates both together.
            DailyExpense dailyExpense = groupSummaries.get(date);

            Currency currency = Currencies.getCurrency(getContext(), dailyExpense.currencyCode);

            TextView groupView = view.findViewById(R.id.group_tv);
            TextView incomeView = view.findViewById(R.id.income_tv);
            TextView expenseView = view.findViewById(R.id.expense_tv);

            groupView.setText(FormatUtils.formatRelativeDate(getContext(), date.toMillis()));
            // Zero totals hide their text. Expense totals are zero or negative, so they show with
            // their sign.
            if (dailyExpense.income == 0) {
                incomeView.setVisibility(View.GONE);
            } else {
                incomeView.setVisibility(View.VISIBLE);
                incomeView.setText(FormatUtils.formatSignedCurrency(getContext(), dailyExpense.income, 2, currency.symbol, false, true));
            }

            if (dailyExpense.expense == 0) {
                expenseView.setVisibility(View.GONE);
            } else {
                expenseView.setVisibility(View.VISIBLE);
                expenseView.setText(FormatUtils.formatSignedCurrency(getContext(), dailyExpense.expense, 2, currency.symbol, false, true));
            }
            return view;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, so they are not stable across changes.
            return false;
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {
            // Rows handle their own taps through listeners on the row view instead of list
            // selection.
            return false;
        }

        @Override
        public void notifyDataSetChanged() {
            // Every group is expanded again whenever data changes, so new dates appear open, since
            // group clicks that would expand them are consumed.
            for (int i = 0; i < getGroupCount(); i++) {
                groupListView.expandGroup(i);
            }
            super.notifyDataSetChanged();
        }
    }

}
