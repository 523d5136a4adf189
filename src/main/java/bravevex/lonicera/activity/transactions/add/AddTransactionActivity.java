/*
 * Adds one transaction. The default amount, currency, account and an optional transaction to copy
 * are read from the saved state or, on first start, from the intent. LoadTask then guesses a
 * template transaction and category candidates in the background, and only after that builds the
 * pager with expense, income and transfer pages. Each page's Transaction goes through
 * prepareTransaction before its fragment is created. Saving takes the visible page's transaction,
 * checks transfers, clears attributes the display settings hide, and writes the transaction,
 * handling charge and images in one database transaction. It then records last-used values, logs
 * analytics and finishes.
 */
package bravevex.lonicera.activity.transactions.add;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.analytics.AnalyticsManager;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.AttachFileDao;
import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.database.TagDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.database.TransactionLinkDao;
import bravevex.lonicera.guess.GuessCandidates;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.HandingChargeType;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.widget.TabIndicator;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 新增交易记录的Activity
 */
public class AddTransactionActivity extends TitleActivity {

    /**
     * The tabs draw one entry per transactionTypes element, and each tab's text color depends on
     * the pager's current item.
     */
    private TabIndicator tabIndicator;
    private TabAdapter tabAdapter;
    private ViewPager viewPager;
    /**
     * Stays null until LoadTask.onPostExecute runs, so saveTransaction does nothing before the
     * pages exist.
     */
    private TransactionPagerAdapter pagerAdapter;
    /**
     * The insertion order in restoreState fixes the page positions (0 expense, 1 income, 2
     * transfer), which onPostExecute's switch relies on.
     */
    private List<TransactionType> transactionTypes = new ArrayList<>(); // 可选交易类型
    private double amount;// 默认金额
    private String currencyCode; // 默认货币
    /**
     * The pager page whose type equals this transaction's type reuses this very object instead of
     * a new Transaction.
     */
    private Transaction templateTransaction = null;// 默认模版交易记录
    /**
     * Read by fillMatches for every page; it is assigned in doInBackground, which runs before the
     * pager is created in onPostExecute.
     */
    private GuessCandidates matchedTransactions = null; // 找到的智能建议
    /**
     * Kept across recreation through onSaveInstanceState; when set, LoadTask uses it as the
     * template instead of a guess.
     */
    private Transaction copyTransaction = null; // 拷贝交易记录
    /**
     * -1 means no default account; prepareTransaction applies it only when it is positive.
     */
    private long accountId; // 默认账户ID

    @Override
    public boolean shouldCheckLogin() {
        // If the intent has no "isNeedGuard" extra, the login check stays on (default true).
        Intent intent = getIntent();
        boolean needGuard = intent.getBooleanExtra("isNeedGuard",true);

        return needGuard;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.transaction_add);

        restoreState(savedInstanceState); // 恢复Activity状态
 
        initViews(); // 初始化视图

        // Guessing runs off the main thread, and the pager adapter is only attached when this task
        // completes.
        new LoadTask().execute();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys mirror the ones restoreState reads back when the Activity is recreated.
        outState.putDouble("amount", amount);
        outState.putString("currencyCode", currencyCode);
        outState.putLong("accountId", accountId);
        if (copyTransaction != null) {
            outState.putSerializable("copy", copyTransaction);
        }
    }

    /**
     * 恢复Activity状态
     */
    private void restoreState(Bundle savedInstanceState) {
        // Clearing first keeps the list at exactly three types if this method runs more than once.
        transactionTypes.clear();
        transactionTypes.add(TransactionType.EXPENSE);
        transactionTypes.add(TransactionType.INCOME);
        transactionTypes.add(TransactionType.TRANSFER);

        // On recreation the saved bundle is used and the intent extras are ignored.
        if (savedInstanceState != null) {
            amount = savedInstanceState.getDouble("amount");
            currencyCode = savedInstanceState.getString("currencyCode");
            // A missing account id becomes -1, which prepareTransaction treats as no default
            // account.
            accountId = savedInstanceState.getLong("accountId", -1);
            copyTransaction = (Transaction) savedInstanceState.getSerializable("copy");
        } else {
            Intent intent = getIntent();
            amount = intent.getDoubleExtra("value", 0);
            currencyCode = intent.getStringExtra("currencyCode");
            accountId = intent.getLongExtra("accountId", -1);
            copyTransaction = (Transaction) intent.getSerializableExtra("copy");
        }

        // A null or empty currency from either source falls back to getCurrencySymbol().
        if (TextUtils.isEmpty(currencyCode)) {
            currencyCode = getCurrencySymbol();
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        setMoreEnabled(false);
        setSwipeBackEnabled(false);

        setTitle(R.string.app_add_transaction);

        View settingBtn = findViewById(R.id.accounting_setting_tv);
        settingBtn.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openDisplayOption(AddTransactionActivity.this);
            }
        });

        // The toolbar action and the bottom save button both lead to saveTransaction, each through
        // a ThrottledClickListener built with 1000.
        ImageView doneBtn = addActionButton(R.drawable.ic_done_white_24dp, 0, null, getString(R.string.com_save));
        doneBtn.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        doneBtn.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onSingleClick(View view) {
                saveTransaction();
            }
        });
        doneBtn.setColorFilter(getResources().getColor(R.color.skin_title_foreground));

        tabIndicator = (TabIndicator) findViewById(R.id.tab);
        viewPager = (ViewPager) findViewById(R.id.pager);
        tabIndicator.setUnderlineColor(getResources().getColor(R.color.skin_title_tab_light));
        tabIndicator.setUnderlineHeight(DensityUtils.dpToPx(getApplicationContext(), 2.0F));
        tabIndicator.setUnderlineWidth(DensityUtils.dpToPx(getApplicationContext(), 56.0F));

        tabAdapter = new TabAdapter();
        tabIndicator.setAdapter(tabAdapter);

        // With three pages and a limit of 3, every page stays within the offscreen range and is
        // kept attached while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Passes the page index and fraction so the tab underline follows the swipe.
                tabIndicator.setPositionOffset(i, v);

            }

            @Override
            public void onPageSelected(int i) {
                // getView colors a tab by viewPager.getCurrentItem(), so the tabs are redrawn to
                // move the highlight to the new page.
                tabAdapter.notifyDataSetChanged();

                KeyboardUtils.hideKeyboard(viewPager);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        Button saveBtn = (Button) findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onSingleClick(View v) {
                saveTransaction();
            }
        });
    }

    /**
     * 保存交易记录
     */
    private void saveTransaction() {
        // Before LoadTask finishes there is no adapter and no page, so a tap on save is ignored.
        if (pagerAdapter == null) {
            return;
        }

        Fragment currentFragment = pagerAdapter.getCurrentFragment();
        if (currentFragment == null) {
            return;
        }
        // The cast expects every page fragment to implement TransactionAddFragment.
        TransactionAddFragment transactionAddFragment = (TransactionAddFragment) currentFragment;
        // A null result from the fragment stops the save without a message from this method.
        Transaction transaction = transactionAddFragment.getTransaction();
        if (transaction == null) {
            return;
        }
        // validateTransfer shows its own toast when it rejects the transaction.
        if (!validateTransfer(transaction)) {
            return;
        }
        KeyboardUtils.hideKeyboard(getWindow().getDecorView());

        // The id is allocated before the insert, so the handling charge and image records below
        // can refer to it.
        transaction.id = TransactionDao.newId(getMainDatabase());

        // Location fields are always cleared before saving.
        transaction.latitude = -1;
        transaction.longitude = -1;
        transaction.address = null;
        // Each attribute whose display option is off is reset to null or -1, so it is not stored
        // with the transaction; for the merchant option the field reset is revision.
        if (!getSettings().isDisplayPicture()) {
            transaction.imagePaths = null;
        }
        if (!getSettings().isDisplayProject()) {
            transaction.projectId = -1;
        }
        if (!getSettings().isDisplayMerchant()) {
            transaction.revision = -1;
        }
        if (!getSettings().isDisplayTag()) {
            transaction.tags = null;
        }

        SQLiteDatabase db = getMainDatabase();
        // The insert, handling charge and images share one SQLite transaction: if any of them
        // throws, endTransaction runs without setTransactionSuccessful and all three are rolled
        // back.
        db.beginTransaction();
        try {
            //插入交易信息
            TransactionDao.insert(db, transaction);
            //插入账户手续费
            TransactionLinkDao.addHandlingCharge((LoniceraApplication) getApplication(), db, transaction, getAccountManager().isUseSecondaryCategory());
            //插入图片信息
            AttachFileDao.saveTransactionImages((LoniceraApplication) getApplication(), db, transaction);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // The times are kept in seconds, so they are multiplied by 1000 for the account manager;
        // fillTime reads them back as milliseconds on the next add.
        getAccountManager().setLastCreateTime(transaction.createTime * 1000l);
        getAccountManager().setLastDatePosted(transaction.datePosted * 1000l);
        getAccountManager().setLastProjectId(transaction.projectId);

        // The access time of the chosen category is updated after the write.
        CategoryDao.touchAccessTime(getMainDatabase(), transaction.categoryId);

        recordAnalytics(transaction);

        showToast(R.string.trans_saved);
        refreshData(true);
        finish();
    }


    /**
     * 获取交易手续费信息
     *
     * @param transaction 交易信息
     */
    private void fillHandlingCharge(Transaction transaction) {
        // Only a transfer that already has a positive id can have a linked handling charge, so
        // other input returns unchanged.
        if (transaction == null || transaction.id <= 0 || transaction.type != TransactionType.TRANSFER) {
            return;
        }

        Transaction handlingCharge = TransactionLinkDao.findLinkedTransaction(getMainDatabase(), transaction.id, HandingChargeType.HANDING_CHARGE);
        if (handlingCharge == null) {
            return;
        }

        // The charge amount is stored in exchangeRateOverride.
        transaction.exchangeRateOverride = handlingCharge.amount;
        // enabled records which side pays the charge: true when the charge's account is the out
        // account, false when it is the in account. Otherwise enabled is left unchanged.
        if (handlingCharge.accountId <= 0) {
            return;
        }
        if (handlingCharge.accountId == transaction.outAccountId) {
            transaction.enabled = true;
        } else if (handlingCharge.accountId == transaction.inAccountId) {
            transaction.enabled = false;
        }
    }

    /**
     * 填充交易信息
     *
     * @param transaction 待填充得交易信息
     */
    private void prepareTransaction(Transaction transaction, TransactionType type) {
        // The order matters: the handling charge is looked up using the transaction's stored id,
        // and fillMatches runs after amount is set.
        fillHandlingCharge(transaction);

        // The default amount and currency replace the template's values for every page, including
        // a copied transaction.
        transaction.amount = amount;
        transaction.currencyCode = currencyCode;
        fillMatches(transaction, type);

        // This is an identity check, so only the copied object itself takes this branch; a guessed
        // template or a blank transaction takes the other one.
        if (transaction == copyTransaction) {
            // A copy keeps its note, accounts and category. It is dated now for both create and
            // posted time, and its tags are reloaded from the database.
            transaction.createTime = (int) (System.currentTimeMillis() / 1000);
            transaction.datePosted = transaction.createTime;
            transaction.parentId = -1;
            fillCategory(transaction);
        } else {
            // For a template or blank transaction the note is dropped and the posted date comes
            // from fillTime. Project fields are cleared when no last project is stored.
            transaction.createTime = (int) (System.currentTimeMillis() / 1000);
            transaction.note = null;
            transaction.deleted = false;
            transaction.parentId = -1;
            if (accountId > 0) {
                if (type == TransactionType.TRANSFER) {
                    transaction.outAccountId = accountId;
                    // If the default account would also be the incoming side, another account from
                    // findOtherAccount becomes the incoming side, or -1 when none exists.
                    if (transaction.inAccountId == transaction.outAccountId) {
                        Account account = AccountDao.findOtherAccount(getMainDatabase(), transaction.outAccountId);
                        if (account != null) {
                            transaction.inAccountId = account.id;
                        } else {
                            transaction.inAccountId = -1;
                        }
                    }
                } else {
                    transaction.accountId = accountId;
                }
            }

            fillTime(transaction);
            clearWhenNoneSelected(transaction);
        }
    }

    /**
     * 填充交易时间
     *
     * @param transaction 待填充的交易
     */
    private void fillTime(Transaction transaction) {
        // These values are in milliseconds, as stored by saveTransaction after the multiplication
        // by 1000.
        long recentInputTransactionTime = getAccountManager().getLastCreateTime();
        long recentOperationTime = getAccountManager().getLastDatePosted();
        // The last posted date is reused only if the last save was within 5 minutes (300000 ms)
        // and that date was not today. Example: a transaction dated yesterday was saved 2 minutes
        // ago, so the new one is also dated yesterday; if it was saved 10 minutes ago, the new one
        // is dated now.
        if (Math.abs(System.currentTimeMillis() - recentInputTransactionTime) < 5 * 60 * 1000
                && recentOperationTime > 0 && !DateUtils.isToday(recentOperationTime)) {
            transaction.datePosted = (int) (recentOperationTime / 1000);
        } else {
            transaction.datePosted = transaction.createTime;
        }

        int now = (int) (System.currentTimeMillis() / 1000);
        // Clamps the posted date so it is never later than the current second.
        if (transaction.datePosted > now) {
            //不能跳到未来的时间
            transaction.datePosted = now;
        }
    }

    /**
     * 填充智能分类
     *
     * @param transaction 待填充的交易
     * @param type        交易类型
     */
    private void fillMatches(Transaction transaction, TransactionType type) {
        // Asks the candidates for at most 8 category suggestions for this type and the default
        // amount.
        transaction.categories = matchedTransactions.getSuggestions((LoniceraApplication)
                getApplication(), type, amount, 8);
    }

    /**
     * 没有最近使用的项目时清除项目相关信息
     */
    private void clearWhenNoneSelected(Transaction transaction) {
        // A last project id of 0 or less means no project was remembered, so project id, title and
        // project are reset.
        if (getAccountManager().getLastProjectId() <= 0) {
            transaction.projectId = -1;
            transaction.title = null;
            transaction.project = null;
        }
    }

    /**
     * 填充交易标签信息
     *
     * @param transaction 待填充信息的交易
     */
    private void fillCategory(Transaction transaction) {
        // Only a transaction that already exists (positive id) can have stored tags; the method
        // fills tags, not the category.
        if (transaction.id <= 0) {
            return;
        }

        transaction.tags = TagDao.findByTransactionId(getMainDatabase(), transaction.id);
    }

    /**
     * 记录分析统计信息
     */
    private void recordAnalytics(Transaction transaction) {
        // The handling-charge event is logged only for transfers with an override amount set.
        if (transaction != null && transaction.type == TransactionType.TRANSFER && transaction.exchangeRateOverride != null) {
            AnalyticsManager.logEvent(getApplicationContext(), "event_add_handling_charge");
        }

        AnalyticsManager.logEvent(getApplicationContext(), "event_add_transaction");

        // A correct first guess counts as both a hit and a multi-hit. Otherwise the transaction is
        // a multi-hit only if its chosen categoryId appears among the suggested categories.
        if (getGuesser().isCorrect(transaction)) {
            AnalyticsManager.logEvent(getApplicationContext(), "event_add_transaction_hit_success");
            AnalyticsManager.logEvent(getApplicationContext(), "event_add_transaction_multi_hit_success");
        } else {
            AnalyticsManager.logEvent(getApplicationContext(), "event_add_transaction_hit_failed");

            boolean isMultiHitSuccess = false;
            // With null or empty suggestions, isMultiHitSuccess stays false and the multi-hit
            // failure event is logged.
            if (transaction != null && transaction.categories != null && !transaction.categories.isEmpty()) {
                for (int i = 0; i < transaction.categories.size(); i++) {
                    if (transaction.categories.get(i).categoryId == transaction.categoryId) {
                        isMultiHitSuccess = true;
                        break;
                    }
                }
            }
            if (isMultiHitSuccess) {
                AnalyticsManager.logEvent(getApplicationContext(), "event_add_transaction_multi_hit_success");
            } else {
                AnalyticsManager.logEvent(getApplicationContext(), "event_add_transaction_multi_hit_failed");
            }
        }
    }

    /**
     * 验证转账类型的交易记录是否合法：
     *
     * @param transaction 验证的交易记录
     * @return 如果交易信息合法，返回true；如果交易信息不合法，返回false
     */
    private boolean validateTransfer(Transaction transaction) {
        // A transfer is rejected only when both sides hold the same positive account id; an unset
        // out account (0 or less) passes.
        if (transaction.type == TransactionType.TRANSFER
                && transaction.outAccountId > 0
                && transaction.outAccountId == transaction.inAccountId) {
            showToast(R.string.trans_transfer_can_not_same_account);
            return false;
        }

        return true;
    }

    //=========================================TabIndicator的适配器================================
    private class TabAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return transactionTypes.size();
        }

        @Override
        public Object getItem(int i) {
            return transactionTypes.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {

            // A new tab view is inflated on every call, so after notifyDataSetChanged each tab
            // shows the current selection.
            convertView = LayoutInflater.from(AddTransactionActivity.this).inflate(R.layout.transaction_add_tab_item, null);
            TextView titleTV = (TextView) convertView.findViewById(R.id.tab_tv);
            titleTV.setText(transactionTypes.get(position).getName(getApplicationContext()));
            // The selected tab uses the title foreground color; the others use the dark tab color.
            titleTV.setTextColor(position == viewPager.getCurrentItem() ? getResources().getColor(R.color.skin_title_foreground) : getResources().getColor(R.color.skin_title_tab_dark));

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });

            return convertView;
        }
    }

    //=========================================ViewPager的适配器================================
    private class TransactionPagerAdapter extends FragmentPagerAdapter {
        /**
         * Updated in setPrimaryItem; saveTransaction reads it to find the visible page.
         */
        private Fragment currentFragment;//当前展示的Fragement

        private TransactionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        private Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public int getCount() {
            return transactionTypes.size();
        }

        @Override
        public Fragment getItem(int i) {
            TransactionType type = transactionTypes.get(i);

            Transaction transaction = new Transaction();
            // Only the page of the template's type receives the template object; the other pages
            // start from a new Transaction.
            if (templateTransaction != null && templateTransaction.type == type) {
                transaction = templateTransaction;
            }

            Fragment fragment;
            switch (type) {
                case EXPENSE:
                    prepareTransaction(transaction, TransactionType.EXPENSE);
                    fragment = ExpenseAddFragment.newInstance(transaction);
                    break;
                case INCOME:
                    prepareTransaction(transaction, TransactionType.INCOME);
                    fragment = IncomeAddFragment.newInstance(transaction);
                    break;
                case TRANSFER:
                    prepareTransaction(transaction, TransactionType.TRANSFER);
                    fragment = TransferAddFragment.newInstance(transaction);
                    break;
                default:
                    throw new IllegalArgumentException("unknown type:" + type.getName(getApplicationContext()));
            }

            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed whenever the adapter is
            // notified.
            return POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Repeated calls for the same object are skipped, so onVisible runs once per page
            // switch.
            if (currentFragment != null && currentFragment == object) {
                return;
            }

            Fragment previousFragment = currentFragment;
            currentFragment = (Fragment) object;
            // onVisible is called only when moving from one fragment to another, not on the first
            // assignment after the adapter is attached.
            if (previousFragment != null && currentFragment != null) {
                ((TransactionAddFragment) currentFragment).onVisible();
            }
        }
    }

    /**
     * 载入页面的异步任务
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // A copied transaction takes priority; otherwise the guesser proposes one from the
            // default amount.
            templateTransaction = copyTransaction != null ? copyTransaction
                    : getGuesser().guess(amount);
            matchedTransactions = getGuesser().guessCandidates(amount, 8);
            
            // If nothing was guessed, the first expense candidate (if any) becomes the template.
            if (templateTransaction == null) {
                List<Transaction> transactionList = matchedTransactions.getByType(TransactionType.EXPENSE);
                if (transactionList != null && !transactionList.isEmpty()) {
                    templateTransaction = transactionList.get(0);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // If the Activity is already closing, no pager is built.
            if (isFinishing()) {
                return;
            }
            // With no template at all, a blank expense is used, so the expense page opens.
            if (templateTransaction == null) {
                templateTransaction = new Transaction();
            }
            if (templateTransaction.type == null) {
                templateTransaction.type = TransactionType.EXPENSE;
            }
            pagerAdapter = new TransactionPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            // The indices match the transactionTypes order from restoreState; passing false
            // switches pages without animation.
            switch (templateTransaction.type) {
                case EXPENSE:
                    viewPager.setCurrentItem(0, false);
                    break;
                case INCOME:
                    viewPager.setCurrentItem(1, false);
                    break;
                case TRANSFER:
                    viewPager.setCurrentItem(2, false);
                    break;
            }
        }
    }
}
