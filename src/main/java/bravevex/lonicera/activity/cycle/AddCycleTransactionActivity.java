/*
 * Lets the user create a recurring expense, income or transfer plan, or edit an existing one, in a
 * pager with one page per type and a tab strip above it. onCreate fills transactionTypes before
 * initViews runs: one type when editing, all three when creating. Both adapters read that shared
 * list. The pager adapter tracks which fragment is in front. The save button takes that fragment's
 * plan, checks it, writes the plan and its images in one database transaction, then refreshes data
 * and closes.
 */
package bravevex.lonicera.activity.cycle;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.transactions.add.TransactionAddFragment;
import bravevex.lonicera.database.AttachFileDao;
import bravevex.lonicera.database.CycleTransactionDao;
import bravevex.lonicera.database.TagDao;
import bravevex.lonicera.model.AttachFile;
import bravevex.lonicera.model.RecurringPlan;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.widget.TabIndicator;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 新建或编辑周期交易（支出、收入、转账）。编辑时通过extra "old"传入计划，只显示该计划的类型。
 */
public class AddCycleTransactionActivity extends TitleActivity {

    private TabIndicator tabIndicator;
    private TabAdapter tabAdapter;
    private ViewPager viewPager;
    private CyclePagerAdapter pagerAdapter;
    /**
     * Shared by the tab strip and the pager, so tab i always names page i.
     */
    private List<TransactionType> transactionTypes = new ArrayList<>();
    private RecurringPlan old; // 编辑的计划，新建时为null

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cycle_transaction_add);

        old = (RecurringPlan) getIntent().getSerializableExtra("old");
        if (old != null) {
            transactionTypes.add(old.type);
            // Tags and image paths are read from the database by the plan's id and set on the plan
            // before any page is built from it.
            old.tags = TagDao.findByTransactionId(getMainDatabase(), old.id);
            old.imagePaths = AttachFileDao.getFilePaths(getMainDatabase(), String.valueOf(old.id),
                    AttachFile.TargetType.CYCLE_TRANSACTION, AttachFile.FileType.IMAGE);
            // Restarting a finished plan runs it again from today with its full count.
            if (old.isFinished()) {
                old.generatedCount = 0;
                old.generatedIds = null;
                old.datePosted = (int) (System.currentTimeMillis() / 1000);
            }
        } else {
            transactionTypes.add(TransactionType.EXPENSE);
            transactionTypes.add(TransactionType.INCOME);
            transactionTypes.add(TransactionType.TRANSFER);
        }

        // Must come after transactionTypes is filled, because both adapters size themselves from
        // that list.
        initViews();
    }

    private void initViews() {
        setMoreEnabled(false);
        setSwipeBackEnabled(false);
        setTitle(R.string.app_cycle_transaction);

        tabIndicator = (TabIndicator) findViewById(R.id.tab);
        viewPager = (ViewPager) findViewById(R.id.pager);
        tabIndicator.setUnderlineColor(getResources().getColor(R.color.skin_title_tab_light));
        tabIndicator.setUnderlineHeight(DensityUtils.dpToPx(getApplicationContext(), 2.0F));
        tabIndicator.setUnderlineWidth(DensityUtils.dpToPx(getApplicationContext(), 56.0F));
        tabAdapter = new TabAdapter();
        tabIndicator.setAdapter(tabAdapter);

        // There are at most three pages, so a limit of three keeps every page created and none
        // loses its input when the user swipes away from it.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Slides the tab underline along with the swipe; for example, halfway from page 0
                // to page 1 gives i as 0 and v as 0.5.
                tabIndicator.setPositionOffset(i, v);
            }

            @Override
            public void onPageSelected(int i) {
                // Redraws the tabs so that getView recolours the newly current one.
                tabAdapter.notifyDataSetChanged();
                KeyboardUtils.hideKeyboard(viewPager);
            }
        });
        pagerAdapter = new CyclePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        Button saveBtn = (Button) findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onSingleClick(View v) {
                saveCycle();
            }
        });
    }

    private void saveCycle() {
        // currentFragment is set only by setPrimaryItem, so it is null until the pager has shown a
        // page; a null fragment or a null transaction ends the save without any message.
        TransactionAddFragment fragment = (TransactionAddFragment) pagerAdapter.getCurrentFragment();
        if (fragment == null || fragment.getTransaction() == null) {
            return;
        }
        RecurringPlan plan = (RecurringPlan) fragment.getTransaction();
        // A plan needs at least one run; a count of 0 or below shows the times-empty toast and
        // keeps the screen open.
        if (plan.maxCount <= 0) {
            showToast(R.string.cycle_times_empty);
            return;
        }
        // Same-account transfers are refused only when an out account is set (id above 0), so two
        // unset accounts pass this check.
        if (plan.type == TransactionType.TRANSFER && plan.outAccountId > 0 && plan.outAccountId == plan.inAccountId) {
            showToast(R.string.trans_transfer_can_not_same_account);
            return;
        }
        KeyboardUtils.hideKeyboard(getWindow().getDecorView());

        // A plan is named after its category, as LedgerRebuilder names it on every rebuild.
        plan.name = plan.category != null ? plan.category.getDisplayName() : getString(R.string.app_no_category);
        SQLiteDatabase db = getMainDatabase();
        LoniceraApplication app = (LoniceraApplication) getApplication();
        if (old == null) {
            // Only a new plan gets a fresh id and a creation time in seconds since the epoch; an
            // edited plan keeps the id it was loaded with.
            plan.id = CycleTransactionDao.nextId(db);
            plan.createTime = (int) (System.currentTimeMillis() / 1000);
        }
        // The plan row, its tags and its images commit together.
        db.beginTransaction();
        try {
            CycleTransactionDao.save(db, plan);
            if (old == null) {
                // A new plan only adds its images; an edited plan syncs them against what is
                // already stored for its id.
                AttachFileDao.saveCycleTransactionImages(app, db, plan);
            } else {
                AttachFileDao.syncCycleTransactionImages(app, db, plan);
            }
            db.setTransactionSuccessful();
        } finally {
            // Without setTransactionSuccessful, for example when save throws, endTransaction rolls
            // back every write, and the exception leaves before the toast and finish.
            db.endTransaction();
        }

        showToast(R.string.com_saved);
        refreshData(true);
        finish();
    }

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
            // convertView is not reused; every call inflates a fresh tab view, and there are at
            // most three of them.
            convertView = LayoutInflater.from(AddCycleTransactionActivity.this).inflate(R.layout.transaction_add_tab_item, null);
            TextView titleTV = (TextView) convertView.findViewById(R.id.tab_tv);
            titleTV.setText(transactionTypes.get(position).getName(getApplicationContext()));
            // The current page's tab gets the foreground colour and the others get the dark tab
            // colour; onPageSelected triggers the redraw that updates this.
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

    private class CyclePagerAdapter extends FragmentPagerAdapter {
        private Fragment currentFragment;

        private CyclePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Null until the first setPrimaryItem call; saveCycle relies on this to detect that no
         * page is showing yet.
         */
        private Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public int getCount() {
            return transactionTypes.size();
        }

        /**
         * Each page edits its own plan: the old plan when editing, otherwise a new one starting
         * now in the book's currency.
         */
        @Override
        public Fragment getItem(int i) {
            // When editing there is only one page, and it is built on old itself; otherwise every
            // call makes a separate plan, so pages don't share edits.
            RecurringPlan plan = old;
            if (plan == null) {
                plan = new RecurringPlan();
                plan.currencyCode = getAccountBookCurrencyCode();
                plan.datePosted = (int) (System.currentTimeMillis() / 1000);
            }
            switch (transactionTypes.get(i)) {
                case INCOME:
                    return IncomeCycleFragment.newInstance(plan);
                case TRANSFER:
                    return TransferCycleFragment.newInstance(plan);
                // EXPENSE, and any type not matched above, gets the expense page.
                default:
                    return ExpenseCycleFragment.newInstance(plan);
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // setPrimaryItem can be called again for the page already in front; the identity check
            // keeps the code below to real page changes.
            if (currentFragment == object) {
                return;
            }
            Fragment previousFragment = currentFragment;
            currentFragment = (Fragment) object;
            // onVisible fires only when switching from an earlier page, not for the first page the
            // pager shows.
            if (previousFragment != null) {
                ((TransactionAddFragment) currentFragment).onVisible();
            }
        }
    }
}
