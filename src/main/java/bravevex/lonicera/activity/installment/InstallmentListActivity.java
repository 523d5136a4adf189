/*
 * Lists installment plans, either for one account when a positive accountId arrives or across all
 * accounts otherwise, and lets the user add a plan, open one, or drag rows to reorder them.
 * onDataRefreshed reloads the shared installments list and switches between the empty prompt and
 * the RecyclerView. ListAdapter draws one row per installment plus a trailing footer with a drag
 * hint, and SpacingDecoration spaces every item but the last. DragCallback persists a reorder by
 * exchanging the creation-time values of the two plans involved and then swapping them in the
 * list.
 */
package bravevex.lonicera.activity.installment;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Installment;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.InstallmentDao;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 分期列表
 */
public class InstallmentListActivity extends TitleActivity {

    private TextView emptyView;
    private RecyclerView listView;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    /**
     * Shared by the adapter, the decoration and the drag callback; reloaded in place so those
     * references stay valid.
     */
    private List<Installment> installments = new ArrayList<>();
    /**
     * A positive id limits the list to that account; -1 or any other non-positive value lists all
     * plans.
     */
    private long accountId;
    private ItemTouchHelper touchHelper;

    private void initViews() {
        setTitleText(getString(R.string.installment));
        setMoreEnabled(false);
        ImageView addIv = addActionButton(R.drawable.ic_add_black_24dp, 0, null, getString(R.string.com_add));
        addIv.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        addIv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        addIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openAddInstallment(InstallmentListActivity.this, accountId);
            }
        });

        emptyView = (TextView) findViewById(R.id.empty_tv);
        emptyView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openAddInstallment(InstallmentListActivity.this, accountId);
            }
        });

        listView = (RecyclerView) findViewById(R.id.lv);
        adapter = new ListAdapter();
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.addItemDecoration(new SpacingDecoration());
        listView.setAdapter(adapter);

        DragCallback callback = new DragCallback();
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(listView);

        // Before the first data refresh the list is empty, so this draws zero items.
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the add prompt instead of the list when there are no plans; the adapter is only
     * notified when there is something to draw.
     */
    private void updateEmptyState() {
        if (installments.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Unlike the detail screen, a non-null saved state is used even if it holds -1, and the intent
     * is read only on a fresh start.
     */
    private void restoreAccountId(Bundle savedInstanceState) {
        accountId = savedInstanceState != null ?
                savedInstanceState.getLong("accountId", -1) :
                getIntent().getLongExtra("accountId", -1);
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();

        installments.clear();
        List<Installment> newInstallments;
        // Integer.MAX_VALUE is passed as the limit so every matching plan is loaded.
        if (accountId > 0) {
            newInstallments = InstallmentDao.listByAccount(getMainDatabase(), accountId, Integer.MAX_VALUE);
        } else {
            newInstallments = InstallmentDao.listRecent(getMainDatabase(), Integer.MAX_VALUE);
        }
        // A null or empty result leaves the list empty, and updateEmptyState then shows the
        // prompt.
        if (newInstallments != null && !newInstallments.isEmpty()) {
            installments.addAll(newInstallments);
        }

        updateEmptyState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installment_list);
        restoreAccountId(savedInstanceState);
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("accountId", accountId);
    }

    private class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * An empty list yields zero items so no footer appears alone; otherwise the count is one
         * more than the plans. Example: 3 plans give 4 items, and position 3 is the footer.
         */
        @Override
        public int getItemCount() {
            if (installments == null || installments.isEmpty()) {
                return 0;
            }

            return installments.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 2 is the footer at the index just past the last plan; every other position is a
            // plan row of type 1.
            if (position == installments.size()) {
                return 2;
            }

            return 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == 2) {
                FooterHolder footerHolder = (FooterHolder) holder;
                footerHolder.hintView.setText(R.string.com_drag_hint);
            } else if (viewType == 1) {
                final ItemHolder itemHolder = (ItemHolder) holder;
                final Installment installment = installments.get(position);

                // The account is looked up on every bind, and only for a positive account id.
                Account account = null;
                if (installment.accountId > 0) {
                    account = AccountDao.findById(getMainDatabase(), installment.accountId);
                }

                String accountName = null;
                String currencyCode = null;
                if (account != null) {
                    accountName = account.name;
                    // The variable holds the account currency's symbol rather than its code; with
                    // no account the activity's getCurrencySymbol value is used.
                    currencyCode = Currencies.getCurrency(getApplicationContext(), account.currencyCode).symbol;
                } else {
                    currencyCode = getCurrencySymbol();
                }

                itemHolder.nameView.setText(installment.formatSummary(getApplicationContext(), currencyCode));
                // Progress reads as startPeriod over periodCount, for example "3/12".
                itemHolder.progressView.setText(installment.startPeriod + "/" + installment.periodCount);
                // The third line shows the account name when there is one, and the creation date
                // otherwise.
                if (!TextUtils.isEmpty(accountName)) {
                    itemHolder.dateView.setText(accountName);
                } else {
                    itemHolder.dateView.setText(FormatUtils.formatDateWithLocale(getApplicationContext(), installment.createTime));
                }
                // Stopped and finished plans are greyed out; enabled is checked first, so a plan
                // that is both enabled and prepaid reads as stopped.
                if (installment.enabled || installment.prepaid) {
                    itemHolder.stateView.setText(installment.enabled ? R.string.installment_stopped : R.string.com_finished);
                    itemHolder.nameView.setTextColor(getResources().getColor(R.color.skin_content_foreground_disabled));
                    itemHolder.progressView.setTextColor(getResources().getColor(R.color.skin_content_foreground_disabled));
                } else {
                    itemHolder.stateView.setText(R.string.com_ongoing);
                    itemHolder.nameView.setTextColor(getResources().getColor(R.color.skin_content_foreground));
                    itemHolder.progressView.setTextColor(getResources().getColor(R.color.skin_content_foreground));
                }

                itemHolder.itemView.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        ActivityNavigator.openInstallmentDetail(InstallmentListActivity.this, installment.id);
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2) {
                // The footer is inflated with the application context, while plan rows use the
                // activity.
                View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.app_list_footer_16_18_12sp, parent, false);
                return new FooterHolder(view);
            }
            View view = LayoutInflater.from(InstallmentListActivity.this).inflate(R.layout.installment_list_item, parent, false);
            return new ItemHolder(view);
        }

    }

    /**
     * Holds one plan row; the icon gets a fixed white clock on a blue circle once, when the holder
     * is created.
     */
    private class ItemHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView nameView;
        private TextView progressView;
        private TextView dateView;
        private TextView stateView;

        private ItemHolder(View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.icon_iv);
            iconView.setBackgroundResource(R.drawable.app_shape_circle_blue);
            iconView.setColorFilter(getResources().getColor(R.color.white));
            iconView.setImageResource(R.drawable.ic_schedule_black_24dp);

            nameView = (TextView) itemView.findViewById(R.id.name_tv);
            progressView = (TextView) itemView.findViewById(R.id.progress_tv);
            dateView = (TextView) itemView.findViewById(R.id.date_tv);
            stateView = (TextView) itemView.findViewById(R.id.state_tv);
        }

    }

    private class FooterHolder extends RecyclerView.ViewHolder {

        private TextView hintView;

        private FooterHolder(View itemView) {
            super(itemView);

            hintView = (TextView) itemView.findViewById(R.id.hint_tv);
            int padding = DensityUtils.dpToPx(getApplicationContext(), 16);
            hintView.setPadding(padding, 0, padding, 0);
        }

    }

    /**
     * Adds 12dp below every item except the last adapter position, which is the footer whenever
     * the list has plans. Example: with 4 items, positions 0 to 2 get 12dp and position 3 gets
     * none.
     */
    private class SpacingDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int position = parent.getChildAdapterPosition(view);
            if (position == adapter.getItemCount() - 1) {
                outRect.set(0, 0, 0, 0);
            } else {
                outRect.set(0, 0, 0, DensityUtils.dpToPx(getApplicationContext(), 12));
            }
        }

    }

    /**
     * Allows dragging plan rows up and down with swiping turned off; the footer cannot be moved.
     */
    private class DragCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            if (viewHolder.getItemViewType() == 2) {
                return makeMovementFlags(0, 0);
            }

            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // A plan can't be dropped onto the footer, because the view types differ.
            if (viewHolder.getItemViewType() != target.getItemViewType()) {
                return false;
            }

            if (installments == null || installments.isEmpty()) {
                return false;
            }

            int position1 = viewHolder.getAdapterPosition();
            int position2 = target.getAdapterPosition();
            // A position past the plans is reported as handled without changing anything.
            if (position1 >= installments.size() || position2 >= installments.size()) {
                return true;
            }

            Installment installment1 = installments.get(position1);
            Installment installment2 = installments.get(position2);
            if (installment1 == null || installment2 == null) {
                return true;
            }

            // Order is persisted by exchanging the two plans' createTimeSec values and saving both
            // rows. Example: plans at 0 and 1 with times 200 and 100 trade times, and the first
            // then sits at position 1 with 100.
            int timeTmp = installment1.createTimeSec;
            installment1.createTimeSec = installment2.createTimeSec;
            installment2.createTimeSec = timeTmp;
            InstallmentDao.update(getMainDatabase(), installment1);
            InstallmentDao.update(getMainDatabase(), installment2);

            // The account book is marked changed because two stored plans were rewritten.
            getAccountManager().markCurrentAccountBookChanged(true);

            // ItemTouchHelper calls onMove once for each row the drag crosses, so a long drag is
            // applied as a chain of adjacent swaps, each saved as it happens.
            Collections.swap(installments, position1, position2);
            adapter.notifyItemMoved(position1, position2);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

    }
}
