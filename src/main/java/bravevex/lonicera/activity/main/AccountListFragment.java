/*
 * Shows the current account book's accounts in one of two lists and lets the user reorder them by
 * dragging. onContentReady reads visible accounts from the main database, adds up net, positive
 * and negative balances, fills the flat accounts list and builds one AccountSummary per account
 * type, then calls onVisible. onVisible picks the stream list or the grouped summary list from the
 * account layout setting and refreshes that list's adapter. Both outer adapters put a totals
 * header at position 0 and a footer after the last row, so adapter position p maps to list index p
 * - 1 in binding and in every drag callback. Each drag swaps stored order values in the database
 * and marks the account book changed before moving the rows in memory.
 */
package bravevex.lonicera.activity.main;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.database.AccountBookConfigStore;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountSummary;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.util2.ColorUtils;
import bravevex.lonicera.util2.DecimalUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * State lives in fields that onContentReady fills and that the adapters, decorations and drag
 * callbacks read; onVisible dereferences emptyText and both lists, so it relies on initData having
 * run first.
 */
public class AccountListFragment extends BaseFragment {
    private RecyclerView streamList;
    /**
     * Accounts whose included flag is false, in the order listVisibleByOrder returned them; the
     * stream list shows them at adapter positions 1..size, and AccountDragCallback reorders this
     * list in place to match the screen.
     */
    private List<Account> accounts = new ArrayList<>();

    private RecyclerView summaryList;
    /**
     * One AccountSummary per account type that kept at least one listed account, sorted by
     * sortIndex; the summary list shows entry i at adapter position i + 1.
     */
    private List<AccountSummary> groups = new ArrayList<>();

    private TextView emptyText;
    private StreamAdapter streamAdapter;
    private SummaryAdapter summaryAdapter;
    /**
     * Number of accounts returned by the query, including ones left out of accounts; a positive
     * count keeps the header and footer showing even when accounts or groups is empty.
     */
    private int accountCount = 0;
    /**
     * Sum of totalBalance over accounts whose hidden flag is false; totalAssets holds the positive
     * part and totalDebt the zero-or-negative part, so before rounding netAssets equals their sum.
     */
    private double netAssets = 0;
    private double totalAssets = 0;
    private double totalDebt = 0;

    /**
     * Picks a text color by sign: zero and positive amounts are green, negative ones are red_light
     * when negativeUseRed is set and the plain foreground color otherwise. For example -5 with
     * negativeUseRed false gives skin_content_foreground, while the header passes true so a
     * negative net worth shows red.
     */
    private int resolveAmountColor(double amount, boolean negativeUseRed) {
        if (amount >= 0) {
            return getResources().getColor(R.color.green);
        }
        if (negativeUseRed) {
            return getResources().getColor(R.color.red_light);
        }
        return getResources().getColor(R.color.skin_content_foreground);
    }

    private void applyAmountColor(TextView textView, double amount, boolean negativeUseRed) {
        textView.setTextColor(resolveAmountColor(amount, negativeUseRed));
    }

    @Override
    public void initViews() {

    }

    /**
     * Wires up both lists once: each gets a fixed-size linear layout, a spacing decoration, its
     * adapter and an ItemTouchHelper for vertical drags. Both are built here even though onVisible
     * shows only one at a time. Tapping the empty text opens the add-account screen.
     */
    @Override
    public void initData() {
        summaryList = (RecyclerView) findRootView(R.id.summary_lv);
        summaryAdapter = new SummaryAdapter();
        summaryList.setHasFixedSize(true);
        summaryList.setLayoutManager(new LinearLayoutManager(getContext()));
        summaryList.addItemDecoration(new SummarySpacingDecoration());
        summaryList.setAdapter(summaryAdapter);
        SummaryDragCallback callback = new SummaryDragCallback();
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(summaryList);

        streamList = (RecyclerView) findRootView(R.id.stream_lv);
        streamAdapter = new StreamAdapter();
        streamList.setHasFixedSize(true);
        streamList.setLayoutManager(new LinearLayoutManager(getContext()));
        streamList.addItemDecoration(new StreamSpacingDecoration());
        streamList.setAdapter(streamAdapter);
        AccountDragCallback accountDragCallback = new AccountDragCallback();
        ItemTouchHelper accountHelper = new ItemTouchHelper(accountDragCallback);
        accountHelper.attachToRecyclerView(streamList);
        emptyText = (TextView) findRootView(R.id.empty_tv);
        emptyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openAddAccount(getActivity());
            }
        });
    }

    /**
     * Drag rules for the stream list, where item view type 1 is the header and 3 the footer.
     */
    private class AccountDragCallback extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, ViewHolder viewHolder) {
            int type = viewHolder.getItemViewType();
            // Header and footer get no movement flags, so only account rows can be picked up;
            // swipe flags are 0 for every row.
            if (type == 1 || type == 3) {
                return makeMovementFlags(0, 0);
            } else {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, ViewHolder viewHolder, ViewHolder target) {
            // Refuses to let a row be dropped onto a row of another view type, such as the header
            // or footer.
            if (viewHolder.getItemViewType() != target.getItemViewType()) {
                return false;
            }
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            if (accounts == null || accounts.isEmpty()) {
                return false;
            }
            // Adapter positions are shifted by one for the header, so valid positions run from 1
            // to accounts.size(). An out-of-range move is reported as handled while data and rows
            // stay untouched.
            if (fromPosition < 1 || fromPosition > accounts.size() || toPosition < 1 || toPosition > accounts.size()) {
                return true;
            }
            // Example: dragging the row at position 2 onto position 3 swaps accounts at indexes 1
            // and 2; if their order values were 5 and 7 they become 7 and 5, and both accounts are
            // written back.
            Account fromAccount = accounts.get(fromPosition - 1);
            Account toAccount = accounts.get(toPosition - 1);
            int tempOrder = fromAccount.order;
            fromAccount.order = toAccount.order;
            toAccount.order = tempOrder;
            // updateTime is set in whole seconds since the epoch, cast to int, for both accounts
            // before they are written.
            fromAccount.updateTime = (int) (System.currentTimeMillis() / 1000);
            toAccount.updateTime = (int) (System.currentTimeMillis() / 1000);
            AccountDao.updateAccount(getMainDatabase(), fromAccount);
            AccountDao.updateAccount(getMainDatabase(), toAccount);

            // Flags the current account book as changed only after both database writes.
            getConfigManager().markCurrentAccountBookChanged(true);

            // The in-memory list is swapped and the adapter told of the move last, so the indexes
            // used above still refer to the pre-move positions.
            Collections.swap(accounts, fromPosition - 1, toPosition - 1);
            recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);

            return true;
        }

        @Override
        public void onSwiped(ViewHolder viewHolder, int i) {

        }

        /**
         * With swiping disabled here and no swipe directions in the movement flags, onSwiped above
         * has nothing to handle.
         */
        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

    }


    /**
     * Drag rules for the account rows inside one summary card's nested list, where position 0 is
     * the group header (view type 1) and there is no footer. It holds the GroupAdapter rather than
     * the group, so a group swapped in later through setGroup is the one reordered.
     */
    private class GroupDragCallback extends ItemTouchHelper.Callback {
        private GroupAdapter group;

        private GroupDragCallback(GroupAdapter group) {
            this.group = group;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, ViewHolder viewHolder) {
            if (viewHolder.getItemViewType() == 1) {
                return makeMovementFlags(0, 0);
            } else {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, ViewHolder viewHolder, ViewHolder target) {
            if (viewHolder.getItemViewType() != target.getItemViewType()) {
                return false;
            }
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();

            // The group is read at move time; a missing adapter, group or account list refuses the
            // move.
            if (group == null || group.group == null) {
                return false;
            }

            List<Account> scopes = group.group.scopes;
            if (scopes == null || scopes.isEmpty()) {
                return false;
            }
            // Same one-row header offset as the stream list: valid positions are 1 to
            // scopes.size(), and anything else is accepted without change.
            if (fromPosition < 1 || fromPosition > scopes.size() || toPosition < 1 || toPosition > scopes.size()) {
                return true;
            }
            // Swaps order values of the two accounts within this type's scopes list, persists both
            // and then moves the row, as AccountDragCallback does but on the group's own list.
            Account fromAccount = scopes.get(fromPosition - 1);
            Account toAccount = scopes.get(toPosition - 1);
            int tempOrder = fromAccount.order;
            fromAccount.order = toAccount.order;
            toAccount.order = tempOrder;
            fromAccount.updateTime = (int) (System.currentTimeMillis() / 1000);
            toAccount.updateTime = (int) (System.currentTimeMillis() / 1000);
            AccountDao.updateAccount(getMainDatabase(), fromAccount);
            AccountDao.updateAccount(getMainDatabase(), toAccount);

            getConfigManager().markCurrentAccountBookChanged(true);

            Collections.swap(scopes, fromPosition - 1, toPosition - 1);
            recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);

            return true;
        }

        @Override
        public void onSwiped(ViewHolder viewHolder, int i) {

        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

    }

    /**
     * Rebuilds every list and total from the database. All fields are reset first so a repeated
     * call does not add to old sums or duplicate rows.
     */
    @Override
    protected void onContentReady() {
        accountCount = 0;
        accounts.clear();
        groups.clear();
        netAssets = 0;
        totalAssets = 0;
        totalDebt = 0;
        // Stored per-type ordering; types missing from it fall back to their type code as
        // sortIndex.
        Map<AccountType, Integer> orderMap = AccountBookConfigStore.getAccountTypeOrder(getMainDatabase());
        // LinkedHashMap keeps types in the order their first account appears, which decides the
        // order of groups with equal sortIndex because the sort below is stable.
        Map<AccountType, AccountSummary> scopeMap = new LinkedHashMap<>();
        List<Account> scopeAccounts = AccountDao.listVisibleByOrder(getMainDatabase());
        if (scopeAccounts != null && !scopeAccounts.isEmpty()) {
            accountCount = scopeAccounts.size();
            for (int i = 0; i < scopeAccounts.size(); i++) {
                Account account = scopeAccounts.get(i);
                // Both amounts pass through roundToMinPrecision with precision 6 before any
                // summing or display.
                account.totalBalance = DecimalUtils.roundToMinPrecision(account.totalBalance, 6);
                account.income = DecimalUtils.roundToMinPrecision(account.income, 6);

                // Only accounts whose hidden flag is false count toward the totals. Example:
                // balances 100, -30 and 0 give netAssets 70, totalAssets 100 and totalDebt -30,
                // the zero balance taking the debt branch and adding nothing.
                if (!account.hidden) {
                    netAssets += account.totalBalance;
                    if (account.totalBalance > 0) {
                        totalAssets += account.totalBalance;
                    } else {
                        totalDebt += account.totalBalance;
                    }
                }

                // Accounts with included set still count toward accountCount, their type's sums
                // and, unless hidden, the totals, but get no row in either list.
                if (!account.included) {
                    accounts.add(account);
                }

                AccountSummary scope = scopeMap.get(account.type);
                if (scope == null) {
                    scope = new AccountSummary();
                    scope.type = account.type;

                    // Example: with no stored entry for a type whose code is 4, its summary sorts
                    // at index 4 among the stored values.
                    Integer index = orderMap.get(account.type);
                    scope.sortIndex = index == null ? account.type.code : index;

                    scopeMap.put(account.type, scope);
                }
                // Within the summary, the flag named hidden is set when the group holds at least
                // one account whose own hidden flag is false, and balance sums those accounts;
                // excluded and initialBalance do the same for accounts whose hidden flag is true.
                // The group header in GroupAdapter chooses its total from these flags.
                if (!account.hidden) {
                    scope.hidden = true;
                    scope.balance += account.totalBalance;
                } else {
                    scope.excluded = true;
                    scope.initialBalance += account.totalBalance;
                }
                if (!account.included) {
                    scope.scopes.add(account);
                }
            }
        }

        // Drop account types that have no listed accounts.
        if (!scopeMap.isEmpty()) {
            // Iterates over a copy of the key set so entries can be removed from scopeMap inside
            // the loop without a ConcurrentModificationException.
            List<AccountType> types = new ArrayList<>(scopeMap.keySet());
            for (int i = 0; i < types.size(); i++) {
                AccountType type = types.get(i);
                AccountSummary scope = scopeMap.get(type);
                if (scope == null) {
                    continue;
                }
                if (scope.scopes == null || scope.scopes.isEmpty()) {
                    scopeMap.remove(type);
                }
            }
        }

        // Copies surviving summaries into groups with their sums rounded like the account values;
        // a summary with neither flag set is skipped.
        if (!scopeMap.isEmpty()) {
            Collection<AccountSummary> collection = scopeMap.values();
            for (AccountSummary scope : collection) {
                if (!scope.hidden && !scope.excluded) {
                    continue;
                }
                scope.initialBalance = DecimalUtils.roundToMinPrecision(scope.initialBalance, 6);
                scope.balance = DecimalUtils.roundToMinPrecision(scope.balance, 6);
                groups.add(scope);
            }
        }

        // Orders groups by sortIndex ascending; Collections.sort is stable, so ties keep the map's
        // first-seen order.
        if (groups != null && !groups.isEmpty()) {
            Collections.sort(groups, new Comparator<AccountSummary>() {
                @Override
                public int compare(AccountSummary o1, AccountSummary o2) {
                    return Integer.compare(o1.sortIndex, o2.sortIndex);
                }
            });
        }

        // Totals are rounded once more after summing, since adding doubles can bring back long
        // fractions.
        netAssets = DecimalUtils.roundToMinPrecision(netAssets, 6);
        totalAssets = DecimalUtils.roundToMinPrecision(totalAssets, 6);
        totalDebt = DecimalUtils.roundToMinPrecision(totalDebt, 6);

        // Pushes the new data to whichever list is active.
        onVisible();
    }


    @Override
    public int getLayoutId() {
        return R.layout.account_fragment;
    }

    /**
     * Chooses what to show on each call: with no accounts only the empty text, otherwise the
     * summary list when the account layout setting is 1 and the stream list for any other value.
     * Only the shown list's adapter is refreshed here.
     */
    @Override
    protected void onVisible() {
        super.onVisible();

        if (accountCount <= 0) {
            emptyText.setVisibility(View.VISIBLE);
            streamList.setVisibility(View.GONE);
            summaryList.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);

            if (getSettingsStore().getAccountLayout() == 1) {
                summaryList.setVisibility(View.VISIBLE);
                streamList.setVisibility(View.GONE);
                summaryAdapter.notifyDataSetChanged();
            } else {
                summaryList.setVisibility(View.GONE);
                streamList.setVisibility(View.VISIBLE);
                streamAdapter.notifyDataSetChanged();
            }
        }


    }

    /**
     * Flat list of accounts: header with totals at 0, one row per entry of accounts, and a footer
     * last.
     */
    private class StreamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.account_list_header, parent, false);
                return new HeaderViewHolder(view);
            } else if (viewType == 3) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.account_list_footer, parent, false);
                return new FooterViewHolder(view);
            } else {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.account_stream_list_item, parent, false);
                return new StreamItemViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type == 1) {
                HeaderViewHolder h = (HeaderViewHolder) holder;

                // Net assets use red for negative values, unlike rows, which use the plain
                // foreground color.
                applyAmountColor(h.netAssetsText, netAssets, true);

                // When amounts are masked, fixed asterisk strings replace all three totals and the
                // eye icon shows closed.
                if (!getSettingsStore().isAmountHidden()) {
                    // The value of getCurrencySymbolOrNull() serves as the currency symbol for
                    // the totals. Each account row uses its own currency's symbol instead.
                    String currencySymbol = getCurrencySymbolOrNull();
                    h.netAssetsText.setText(FormatUtils.formatCurrency(getContext(), netAssets, 2, currencySymbol));
                    h.assetsText.setText(FormatUtils.formatCurrency(getContext(), totalAssets, 2, currencySymbol));
                    h.debtText.setText(FormatUtils.formatCurrency(getContext(), totalDebt, 2, currencySymbol));
                    h.eyeIcon.setImageResource(R.drawable.ic_eye_open);
                } else {
                    h.netAssetsText.setText("* * * * * *");
                    h.assetsText.setText("* * *");
                    h.debtText.setText("* * *");
                    h.eyeIcon.setImageResource(R.drawable.ic_eye_close);
                }

                // The eye icon flips the masking setting and rebinds the whole list so every row
                // follows it; the listener is set on each bind, replacing the previous one.
                h.eyeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getSettingsStore().setAmountHidden(!getSettingsStore().isAmountHidden());
                        streamAdapter.notifyDataSetChanged();
                    }
                });
            } else if (type == 2) {
                StreamItemViewHolder realHolder = (StreamItemViewHolder) holder;
                // Row position p shows accounts[p - 1] because of the header at 0.
                Account account = accounts.get(position - 1);
                // Each row formats its amount with the symbol of the account's own currency code.
                String currencySymbol = Currencies.getCurrency(getContext(), account.currencyCode).symbol;

                realHolder.iconView.setImageResource(account.type.getIconResId());
                // Icon background: hidden accounts get the hide background, others a green circle
                // when income is zero or positive and a red one when negative.
                if (account.hidden) {
                    realHolder.iconView.setBackgroundResource(R.drawable.skin_account_icon_hide_background);
                } else if (account.income >= 0) {
                    realHolder.iconView.setBackgroundResource(R.drawable.app_shape_circle_green);
                } else {
                    realHolder.iconView.setBackgroundResource(R.drawable.app_shape_circle_red);
                }

                realHolder.typeText.setText(account.type.getName(AccountListFragment.this.getContext()));
                if (account.hidden) {
                    realHolder.typeText.setTextColor(ColorUtils.withAlphaScale(getResources().getColor(R.color.skin_content_foreground), 0.3));
                } else {
                    realHolder.typeText.setTextColor(getResources().getColor(R.color.skin_content_foreground_secondary));
                }
                realHolder.nameText.setText(account.name);
                if (getSettingsStore().isAmountHidden()) {
                    realHolder.balanceText.setText("* * *");
                } else {
                    // Rows show income, while the header totals are built from totalBalance.
                    realHolder.balanceText.setText(FormatUtils.formatCurrency(getContext(), account.income, 2, currencySymbol));
                }

                // Hidden accounts are drawn at 0.3 alpha scale: the name in the foreground color,
                // the balance in its sign color.
                if (account.hidden) {
                    realHolder.nameText.setTextColor(ColorUtils.withAlphaScale(getResources()
                            .getColor(R.color.skin_content_foreground), 0.3));
                    int color = resolveAmountColor(account.income, false);
                    realHolder.balanceText.setTextColor(ColorUtils.withAlphaScale(color, 0.3));
                } else {
                    realHolder.nameText.setTextColor(getResources()
                            .getColor(R.color.skin_content_foreground));
                    applyAmountColor(realHolder.balanceText, account.income, false);
                }

                // Tapping a row opens the account detail screen for that account's id.
                realHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityNavigator.openAccountDetail(getActivity(), account.id);
                    }
                });
            }
        }

        // 1 = header, 2 = account item, 3 = footer
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 1;
            } else if (position == accounts.size() + 1) {
                return 3;
            }
            return 2;
        }

        /**
         * With accounts present the count is accounts.size() + 2 for header and footer. If
         * accounts is empty but accountCount is positive, for instance when every account has
         * included set, the count is 2 and getItemViewType maps position 1 to the footer because
         * accounts.size() + 1 is 1.
         */
        @Override
        public int getItemCount() {
            if (accounts == null || accounts.isEmpty()) {
                if (accountCount > 0) {
                    return 2;
                } else {
                    return 0;
                }
            }
            return accounts.size() + 2;
        }
    }


    /**
     * Drag rules for the summary list: whole group cards move, while the header (1) and footer (3)
     * stay put.
     */
    private class SummaryDragCallback extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, ViewHolder viewHolder) {
            int type = viewHolder.getItemViewType();
            if (type == 1 || type == 3) {
                return makeMovementFlags(0, 0);
            } else {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, ViewHolder viewHolder, ViewHolder target) {
            if (viewHolder.getItemViewType() != target.getItemViewType()) {
                return false;
            }
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            if (groups == null || groups.isEmpty()) {
                return false;
            }
            // Valid positions run from 1 to groups.size(); other moves are accepted without
            // change.
            if (fromPosition < 1 || fromPosition > groups.size() || toPosition < 1 || toPosition > groups.size()) {
                return true;
            }
            // The two summaries exchange sortIndex values and both are written with
            // setAccountTypeOrder, the same store onContentReady reads through
            // getAccountTypeOrder. Example: cards at positions 1 and 2 with sortIndex 0 and 3 end
            // with 3 and 0.
            AccountSummary fromAccount = groups.get(fromPosition - 1);
            AccountSummary toAccount = groups.get(toPosition - 1);
            int tempOrder = fromAccount.sortIndex;
            fromAccount.sortIndex = toAccount.sortIndex;
            toAccount.sortIndex = tempOrder;

            AccountBookConfigStore.setAccountTypeOrder(getMainDatabase(), fromAccount.type, fromAccount.sortIndex);
            AccountBookConfigStore.setAccountTypeOrder(getMainDatabase(), toAccount.type, toAccount.sortIndex);

            getConfigManager().markCurrentAccountBookChanged(true);

            Collections.swap(groups, fromPosition - 1, toPosition - 1);
            // summaryAdapter is notified directly; it is the adapter attached to the list this
            // helper serves.
            summaryAdapter.notifyItemMoved(fromPosition, toPosition);


            return true;
        }

        @Override
        public void onSwiped(ViewHolder viewHolder, int i) {

        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        /**
         * Runs when a dragged card is released, after ItemTouchHelper's own view cleanup.
         */
        @Override
        public void clearView(RecyclerView recyclerView, ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            resetGroupHighlight(viewHolder);
        }

        // Expands the group again once a drag has finished.
        private void resetGroupHighlight(ViewHolder viewHolder) {
            // Only summary item cards have a nested list, so header and footer return early. A
            // card that is already expanded, or has no adapter or group yet, is left alone.
            int type = viewHolder.getItemViewType();
            if (type == 1 || type == 3) {
                return;
            }
            SummaryItemViewHolder itemHolder = (SummaryItemViewHolder) viewHolder;
            GroupAdapter groupAdapter = (GroupAdapter) itemHolder.childList.getAdapter();
            if (groupAdapter == null) {
                return;
            }
            AccountSummary group = groupAdapter.group;
            if (group == null) {
                return;
            }
            if (group.visible) {
                return;
            }
            group.visible = true;
            groupAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Grouped list: header with totals at 0, one card per AccountSummary in groups, and a footer
     * last. Each card hosts its own nested list driven by a GroupAdapter.
     */
    private class SummaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.account_list_header, parent, false);
                return new HeaderViewHolder(view);
            } else if (viewType == 3) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.account_list_footer, parent, false);
                return new FooterViewHolder(view);
            } else {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.account_summary_item, parent, false);
                return new SummaryItemViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type == 1) {
                HeaderViewHolder h = (HeaderViewHolder) holder;
                // Header binding matches StreamAdapter's, but the eye toggle here refreshes this
                // adapter.
                applyAmountColor(h.netAssetsText, netAssets, true);

                if (!getSettingsStore().isAmountHidden()) {
                    String currencySymbol = getCurrencySymbolOrNull();
                    h.netAssetsText.setText(FormatUtils.formatCurrency(getContext(), netAssets, 2, currencySymbol));
                    h.assetsText.setText(FormatUtils.formatCurrency(getContext(), totalAssets, 2, currencySymbol));
                    h.debtText.setText(FormatUtils.formatCurrency(getContext(), totalDebt, 2, currencySymbol));
                    h.eyeIcon.setImageResource(R.drawable.ic_eye_open);
                } else {
                    h.netAssetsText.setText("* * * * * *");
                    h.assetsText.setText("* * *");
                    h.debtText.setText("* * *");
                    h.eyeIcon.setImageResource(R.drawable.ic_eye_close);
                }

                h.eyeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getSettingsStore().setAmountHidden(!getSettingsStore().isAmountHidden());
                        summaryAdapter.notifyDataSetChanged();
                    }
                });
            } else if (type == 2) {
                SummaryItemViewHolder h = (SummaryItemViewHolder) holder;
                // Card position p shows groups[p - 1] because of the header at 0.
                AccountSummary group = groups.get(position - 1);

                // A recycled card already has its adapter, decoration, touch listener and drag
                // helper, so only the group is swapped and rebound; setting them up again would
                // stack a second decoration and helper on the same nested list.
                if (h.childList.getAdapter() != null) {
                    GroupAdapter adapter = (GroupAdapter) h.childList.getAdapter();
                    adapter.setGroup(group);
                    h.childList.getAdapter().notifyDataSetChanged();
                } else {
                    // First bind of this holder: the nested list gets its layout, a divider
                    // between rows and a GroupAdapter for this group.
                    h.childList.setLayoutManager(new LinearLayoutManager(getContext()));
                    h.childList.addItemDecoration(new DividerDecoration());

                    GroupAdapter adapter = new GroupAdapter(group);
                    h.childList.setAdapter(adapter);

                    // The gesture detector watches touches on the nested list to spot a long press
                    // on the group header.
                    GestureDetectorCompat gestureDetector;
                    gestureDetector = new GestureDetectorCompat(h.childList.getContext(),
                            new SummaryLongPressListener(h.childList));
                    h.childList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                        @Override
                        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                            // The detector only observes; returning false lets the event continue
                            // to the rows and to the drag helper.
                            gestureDetector.onTouchEvent(e);
                            return false;
                        }

                        @Override
                        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                        }

                        @Override
                        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

                        }
                    });

                    // A separate ItemTouchHelper lets accounts be reordered inside this group,
                    // apart from the outer card drag.
                    GroupDragCallback callback = new GroupDragCallback(adapter);
                    ItemTouchHelper helper = new ItemTouchHelper(callback);
                    helper.attachToRecyclerView(h.childList);
                }
            }
        }

        // 1 = header, 2 = group item, 3 = footer
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 1;
            } else if (position == groups.size() + 1) {
                return 3;
            }
            return 2;
        }

        @Override
        public int getItemCount() {
            // Same count rule as the stream list: groups.size() + 2, or 2 for a bare header and
            // footer when accounts exist but no group survived.
            if (groups == null || groups.isEmpty()) {
                if (accountCount > 0) {
                    return 2;
                } else {
                    return 0;
                }
            }
            return groups.size() + 2;
        }

        // A long press on a group header collapses the group so it can be dragged.
        private class SummaryLongPressListener extends GestureDetector.SimpleOnGestureListener {
            /**
             * The nested list whose touches are watched; its adapter is read at press time, so a
             * group swapped in with setGroup is picked up.
             */
            private RecyclerView listView;

            private SummaryLongPressListener(RecyclerView listView) {
                this.listView = listView;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Finds the row under the press point; presses on empty space or on account rows
                // do nothing.
                View view = listView.findChildViewUnder(e.getX(), e.getY());
                if (view == null) {
                    return;
                }
                ViewHolder viewHolder = listView.getChildViewHolder(view);
                if (viewHolder instanceof GroupHeaderViewHolder) {
                    resetHighlight();
                }
            }

            /**
             * Clearing visible drops GroupAdapter.getItemCount to 1 so only the header row stays;
             * SummaryDragCallback.clearView sets it back after the drag. An already collapsed
             * group is left as is.
             */
            private void resetHighlight() {
                GroupAdapter groupAdapter = (GroupAdapter) listView.getAdapter();
                if (groupAdapter == null) {
                    return;
                }
                AccountSummary group = groupAdapter.group;
                if (group == null) {
                    return;
                }
                if (!group.visible) {
                    return;
                }
                group.visible = false;
                groupAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Totals header shared by both outer lists; the eye icon is tinted with the secondary
     * foreground color once, on creation.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView netAssetsText;
        private TextView assetsText;
        private TextView debtText;
        private ImageView eyeIcon;

        private HeaderViewHolder(View itemView) {
            super(itemView);

            netAssetsText = (TextView) itemView.findViewById(R.id.net_assets_tv);
            assetsText = (TextView) itemView.findViewById(R.id.assets_tv);
            debtText = (TextView) itemView.findViewById(R.id.debt_tv);
            eyeIcon = (ImageView) itemView.findViewById(R.id.eye_iv);

            eyeIcon.setColorFilter(AccountListFragment.this.getResources().getColor(R.color.skin_content_foreground_secondary));
        }
    }

    /**
     * Footer row whose link opens the hidden-account list; ThrottledClickListener routes the click
     * through onSingleClick.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {
        private FooterViewHolder(View itemView) {
            super(itemView);

            itemView.findViewById(R.id.look_tv).setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View view) {
                    ActivityNavigator.openHiddenAccountList(getActivity());
                }
            });
        }
    }

    /**
     * Card in the summary list; its nested list is configured on first bind by SummaryAdapter.
     */
    private class SummaryItemViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView childList;

        private SummaryItemViewHolder(View itemView) {
            super(itemView);
            childList = (RecyclerView) itemView.findViewById(R.id.child_lv);
        }
    }

    /**
     * Rows of one summary card: the type header at position 0, then the group's scopes accounts at
     * positions 1..size. The group is replaced with setGroup when the card is reused.
     */
    private class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private AccountSummary group;

        private GroupAdapter(AccountSummary group) {
            this.group = group;
        }

        private void setGroup(AccountSummary group) {
            this.group = group;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.account_group_item, parent, false);
                return new GroupHeaderViewHolder(view);
            } else {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.account_list_item, parent, false);
                return new AccountItemViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type == 1) {
                GroupHeaderViewHolder h = (GroupHeaderViewHolder) holder;

                // Group totals use the symbol from getCurrencySymbolOrNull, as the outer header
                // does, not the accounts' own currencies.
                String currencySymbol = getCurrencySymbolOrNull();
                h.typeText.setText(group.type.getName(getContext()));
                String initialBalanceText = FormatUtils.formatCurrency(getContext(), group.initialBalance, 2, currencySymbol);
                String balanceText = FormatUtils.formatCurrency(getContext(), group.balance, 2, currencySymbol);

                // Colors: balance by its sign; initialBalance by its sign at 0.3 alpha scale, the
                // same fading used for hidden rows.
                int initialColor = ColorUtils.withAlphaScale(resolveAmountColor(group.initialBalance, false), 0.3);
                int balanceColor = resolveAmountColor(group.balance, false);

                // Masked or not, the total follows the summary flags: with hidden set it shows
                // balance in its sign color; with only excluded set it shows initialBalance faded;
                // with neither it shows plain foreground asterisks when masked and a formatted
                // zero in green otherwise.
                if (getSettingsStore().isAmountHidden()) {
                    h.totalText.setText("* * *");
                    if (group.hidden) {
                        h.totalText.setTextColor(balanceColor);
                    } else if (!group.excluded) {
                        h.totalText.setTextColor(getResources().getColor(R.color.skin_content_foreground));
                    } else {
                        h.totalText.setTextColor(initialColor);
                    }
                } else {
                    if (group.hidden) {
                        h.totalText.setText(balanceText);
                        h.totalText.setTextColor(balanceColor);
                    } else if (!group.excluded) {
                        h.totalText.setText(FormatUtils.formatCurrency(getContext(), 0, 2, currencySymbol));
                        applyAmountColor(h.totalText, 0, false);
                    } else {
                        h.totalText.setText(initialBalanceText);
                        h.totalText.setTextColor(initialColor);
                    }
                }
            } else if (type == 2) {
                AccountItemViewHolder h = (AccountItemViewHolder) holder;
                // Position p maps to scopes[p - 1] because of the type header at 0.
                Account account = group.scopes.get(position - 1);
                String currencySymbol = Currencies.getCurrency(getContext(), account.currencyCode).symbol;

                h.nameText.setText(account.name);
                if (getSettingsStore().isAmountHidden()) {
                    h.balanceText.setText("* * *");
                } else {
                    h.balanceText.setText(FormatUtils.formatCurrency(getContext(), account.income, 2, currencySymbol));
                }
                if (account.hidden) {
                    h.nameText.setTextColor(ColorUtils.withAlphaScale(getResources()
                            .getColor(R.color.skin_content_foreground), 0.3));
                    int color = resolveAmountColor(account.income, false);
                    h.balanceText.setTextColor(ColorUtils.withAlphaScale(color, 0.3));
                } else {
                    h.nameText.setTextColor(getResources()
                            .getColor(R.color.skin_content_foreground));
                    applyAmountColor(h.balanceText, account.income, false);
                }

                // The click target is the inner item layout rather than the whole row view.
                h.accountItemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityNavigator.openAccountDetail(getActivity(), account.id);
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 1;
            }
            return 2;
        }

        /**
         * Example: a group of 3 accounts gives 4 rows when expanded and 1 when collapsed; a group
         * with no accounts gives 0, so not even its header is drawn.
         */
        @Override
        public int getItemCount() {
            if (group == null || group.scopes == null || group.scopes.isEmpty()) {
                return 0;
            }

            // A collapsed group only shows its header.
            if (!group.visible) {
                return 1;
            }

            return group.scopes.size() + 1;
        }
    }

    private class GroupHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView typeText;
        private TextView totalText;

        private GroupHeaderViewHolder(View itemView) {
            super(itemView);
            typeText = (TextView) itemView.findViewById(R.id.type_tv);
            totalText = (TextView) itemView.findViewById(R.id.total_tv);
        }
    }

    private class AccountItemViewHolder extends RecyclerView.ViewHolder {
        private View accountItemLayout;
        private TextView nameText;
        private TextView balanceText;

        private AccountItemViewHolder(View itemView) {
            super(itemView);

            accountItemLayout = itemView.findViewById(R.id.account_item_ll);
            nameText = (TextView) itemView.findViewById(R.id.name_tv);
            balanceText = (TextView) itemView.findViewById(R.id.balance_tv);

        }
    }


    /**
     * Draws a 1-pixel line under rows of a nested group list, inset 16 dp from both sides.
     */
    private class DividerDecoration extends RecyclerView.ItemDecoration {
        private Paint dividerPaint;

        private DividerDecoration() {
            dividerPaint = new Paint();
            dividerPaint.setAntiAlias(true);
            dividerPaint.setStrokeWidth(1);
            dividerPaint.setColor(getResources().getColor(R.color.skin_content_divider));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // A bottom offset of 1 pixel makes room for the line; the row whose adapter position
            // equals the last visible child index gets none.
            if (parent.getChildAdapterPosition(view) == (parent.getChildCount() - 1)) {
                outRect.set(0, 0, 0, 0);
            } else {
                outRect.set(0, 0, 0, 1);
            }
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);

            int childCount = parent.getChildCount();
            // Loops to childCount - 1 so no line is drawn below the last visible child; each line
            // starts at the child's bottom edge.
            for (int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);
                int left = child.getLeft() + DensityUtils.dpToPx(getContext(), 16);
                int top = child.getBottom();
                int right = child.getRight() - DensityUtils.dpToPx(getContext(), 16);
                int bottom = top + 1;
                c.drawLine(left, top, right, bottom, dividerPaint);
            }
        }
    }


    /**
     * Adds card_padding below every summary list item except the final adapter position, which is
     * the footer whenever the list has items.
     */
    private class SummarySpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // Reads the count from summaryAdapter, the adapter of the list this decoration is
            // added to.
            int itemCount = summaryAdapter.getItemCount();
            if (parent.getChildAdapterPosition(view) == itemCount - 1) {
                outRect.set(0, 0, 0, 0);
            } else {
                outRect.set(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.card_padding));
            }
        }
    }

    /**
     * Same spacing rule for the stream list, using streamAdapter's count.
     */
    private class StreamSpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            int itemCount = streamAdapter.getItemCount();
            if (parent.getChildAdapterPosition(view) == itemCount - 1) {
                outRect.set(0, 0, 0, 0);
            } else {
                outRect.set(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.card_padding));
            }
        }
    }

    /**
     * Row of the stream list; the icon is tinted white once at creation, and each bind sets only
     * its image and background.
     */
    private class StreamItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView nameText;
        private TextView typeText;
        private TextView balanceText;

        private StreamItemViewHolder(View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.icon_iv);
            nameText = (TextView) itemView.findViewById(R.id.name_tv);
            typeText = (TextView) itemView.findViewById(R.id.type_tv);
            balanceText = (TextView) itemView.findViewById(R.id.balance_tv);

            iconView.setColorFilter(getResources().getColor(R.color.white));
        }
    }
}
