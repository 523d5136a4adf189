/*
 * Shows a dialog for picking an account: recently used accounts plus a "no account" entry and,
 * when more than six accounts are shown overall, collapsible per-type groups of all accounts under
 * two section headers. The constructors load data in initView and then build the views and row
 * lists in initViews and rebuildItems. displayItems holds every row, and visibleItems holds the
 * rows the adapter currently shows; visibleItems is recomputed whenever a type header is tapped.
 * Tapping an account dismisses the dialog and reports it to the listener. The add button opens an
 * add-account screen with request code 1000, and the host must pass that result into
 * handleActivityResult.
 */
package bravevex.lonicera.activity.account;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountSummary;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.widget.WideTitleDialog;

public class AccountPickerDialog extends WideTitleDialog {
    /**
     * Header markers stored as Integer rows in the item lists. getView tells the two headers apart
     * by these values and throws on any other integer.
     */
    private final int recentGroupId = 1;
    private final int allGroupId = 2;

    private ListView listView;
    private BaseAdapter adapter;
    private OnAccountSelectedListener listener;

    private BaseActivity activity;
    private SQLiteDatabase database;

    private Fragment fragment;

    /**
     * Recent accounts followed by the placeholder entry, filled once by initView at construction.
     */
    private List<Account> accounts = new ArrayList<>();

    /**
     * Per-type groups. The list stays empty when six or fewer accounts are shown, which removes
     * every header and group from the dialog.
     */
    private List<AccountSummary> summaries = new ArrayList<>();
    /**
     * Every row in order: Integer headers, recent Account rows, AccountSummary headers and grouped
     * accounts, including grouped accounts while their group is collapsed.
     */
    private List<Object> displayItems = new ArrayList<>();
    /**
     * Ordered subset of displayItems that the adapter reads. The position passed to getView
     * indexes straight into this list.
     */
    private List<Object> visibleItems = new ArrayList<>();

    /**
     * Selects the debt variant: it changes the recent-accounts query, skips payable and receivable
     * groups and opens a different add screen.
     */
    private boolean forDebt;

    public AccountPickerDialog(BaseActivity activity, SQLiteDatabase database) {
        super(activity);
        this.activity = activity;
        this.database = database;

        // initView has to run first, because rebuildItems (called from initViews) reads the
        // accounts and summaries it fills.
        initView();
        initViews();
    }

    public AccountPickerDialog(Fragment fragment, SQLiteDatabase database) {
        super(fragment.getActivity());
        this.fragment = fragment;
        this.activity = (BaseActivity) fragment.getActivity();
        this.database = database;

        initView();
        initViews();
    }

    public AccountPickerDialog(BaseActivity activity, SQLiteDatabase database, boolean forDebt) {
        super(activity);
        this.activity = activity;
        this.database = database;
        // Set before initView so the recent-accounts query already sees the debt flag.
        this.forDebt = forDebt;

        initView();
        initViews();
    }

    private void initView() {
        // With six or fewer shown accounts, up to six recent ones are listed and grouping is
        // skipped. Otherwise four recent ones are listed plus the grouped view. For example, a
        // count of 10 gives maxCount 4 and summaries are loaded, while a count of 5 gives 6 and
        // summaries stay empty.
        int count = AccountDao.countShown(database);
        int maxCount = 4;
        if (count <= 6) {
            maxCount = 6;
        }

        accounts.clear();
        List<Account> details;
        if (forDebt) {
            details = AccountDao.listOtherRecent(database, maxCount);
        } else {
            details = AccountDao.listRecent(database, maxCount);
        }

        if (details != null && !details.isEmpty()) {
            accounts.addAll(details);
        }

        // Placeholder row. Its selected flag hides its balance, and a tap on it reports null
        // instead of an Account.
        Account noAccount = new Account();
        noAccount.selected = true;
        noAccount.name = getContext().getResources().getString(R.string.trans_no_accounts);
        accounts.add(noAccount);

        summaries.clear();
        // maxCount is 6 only in the small-list case, which leaves summaries cleared so no groups
        // or headers are built.
        if (maxCount == 6) {
            return;
        }

        List<AccountSummary> summarizeList = AccountDao.summarizeByType(database);
        if (summarizeList != null && !summarizeList.isEmpty()) {
            summaries.addAll(summarizeList);
        }
    }

    /**
     * Expects the summary's visible flag to be flipped already. Copies that flag to the group's
     * accounts, then rebuilds visibleItems from displayItems. Headers and rows marked
     * excludedFromTotal (the recent section) are always kept, and other accounts only when
     * visible. Other groups keep their state because each account carries its own visible flag.
     */
    private void toggleGroup(AccountSummary summary) {
        if (summary == null) {
            return;
        }

        if (displayItems == null || displayItems.isEmpty()) {
            return;
        }

        if (summary.scopes != null && !summary.scopes.isEmpty()) {
            for (int i = 0; i < summary.scopes.size(); i++) {
                Account c = summary.scopes.get(i);
                c.visible = summary.visible;
            }
        }

        visibleItems.clear();
        for (int i = 0; i < displayItems.size(); i++) {
            Object item = displayItems.get(i);
            if (item instanceof Integer) {
                visibleItems.add(item);
                continue;
            }

            if (item instanceof AccountSummary) {
                visibleItems.add(item);
                continue;
            }

            if (!(item instanceof Account)) {
                continue;
            }

            Account account = (Account) item;
            if (account.excludedFromTotal) {
                visibleItems.add(account);
                continue;
            }

            if (account.visible) {
                visibleItems.add(account);
            }
        }

        adapter.notifyDataSetChanged();
    }

    private void initViews() {
        setTitle(R.string.app_account);
        setContentView(R.layout.account_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        listView = (ListView) findViewById(R.id.account_lv);
        adapter = new AccountListAdapter();
        listView.setAdapter(adapter);

        TextView editTv = (TextView) findViewById(R.id.done_tv);
        editTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment != null) {
                    // Whenever the dialog was built from a fragment, this branch is used and
                    // forDebt is ignored. All three paths use request code 1000, which
                    // handleActivityResult checks.
                    ActivityNavigator.openAddAccountForFragmentResult(fragment, 1000);
                } else {
                    if (forDebt) {
                        ActivityNavigator.openAddNotPayableAccount(activity, 1000);
                    } else {
                        ActivityNavigator.openAddAccountForActivityResult(activity, 1000);
                    }
                }

                // Dismissing leaves the listener in place, so a later handleActivityResult can
                // still report the new account.
                dismiss();
            }
        });

        rebuildItems();
    }

    /**
     * Builds the rows from accounts and summaries. Example: 3 recent accounts plus the
     * placeholder, with groups of 2 and 3 accounts, gives recent header, 4 rows, all header,
     * summary, 2 rows, summary, 3 rows. That is 13 display rows, of which 8 are visible while both
     * groups are collapsed.
     */
    private void rebuildItems() {
        displayItems.clear();
        visibleItems.clear();

        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            // Marks rows of the recent section. toggleGroup always keeps them, and getView hides
            // their shift icon.
            account.excludedFromTotal = true;
            displayItems.add(account);
            visibleItems.add(account);
        }

        // The recent header is added only when groups may follow. In the small-list case the list
        // has no headers at all.
        if (!displayItems.isEmpty() && !summaries.isEmpty()) {
            displayItems.add(0, recentGroupId);
            visibleItems.add(0, recentGroupId);
        }

        // Index where grouped content starts, and where the all-accounts header is inserted later.
        // Up to this point visibleItems holds the same rows as displayItems, so the index is valid
        // in both lists.
        int oldDisplayItemsSize = displayItems.size();

        for (int i = 0; i < summaries.size(); i++) {
            AccountSummary summary = summaries.get(i);
            if (summary.scopes == null || summary.scopes.isEmpty() || (forDebt && (summary.type == AccountType.PAYABLE || summary.type == AccountType.RECEIVABLE))) {
                continue;
            }

            // Groups start collapsed: the summary goes into both lists, but its accounts go only
            // into displayItems.
            summary.visible = false;
            displayItems.add(summary);
            visibleItems.add(summary);

            for (int j = 0; j < summary.scopes.size(); j++) {
                Account account = summary.scopes.get(j);
                account.excludedFromTotal = false;
                displayItems.add(account);
            }
        }

        // The all-accounts header is added only if at least one group was added and the recent
        // header exists. If every group was skipped, only the recent header remains.
        if (displayItems.size() > oldDisplayItemsSize && displayItems.contains(recentGroupId)) {
            displayItems.add(oldDisplayItemsSize, allGroupId);
            visibleItems.add(oldDisplayItemsSize, allGroupId);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Must be called from the host's result handling. Only request code 1000 with RESULT_OK and an
     * "account" extra is forwarded, and the new account goes to the listener as if it had been
     * picked.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK && data != null) {
            Account account = (Account) (data.getSerializableExtra("account"));
            if (account == null) {
                return;
            }

            if (listener != null) {
                listener.onAccountSelected(account);
            }
        }
    }

    private class AccountListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Object getItem(int position) {
            return visibleItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Object item = visibleItems.get(position);
            if (item instanceof Account) {
                final Account account = (Account) item;
                // Three row layouts share this list, so a recycled view is reused only if its tag
                // shows it was inflated as an account row. The tag is set on inflation and not
                // updated afterwards.
                if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof Account)) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.account_dialog_list_item, null);
                    convertView.setTag(account);
                }

                TextView nameView = (TextView) convertView.findViewById(R.id.name_tv);
                TextView balanceView = (TextView) convertView.findViewById(R.id.balance_tv);
                ImageView shiftIv = (ImageView) convertView.findViewById(R.id.shift_iv);

                nameView.setText(account.name);
                shiftIv.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground));

                if (account.excludedFromTotal) {
                    shiftIv.setVisibility(View.GONE);
                } else {
                    shiftIv.setVisibility(View.VISIBLE);
                }

                // Balances are shown only when the setting allows it and never for the
                // placeholder. The amount is formatted with 2 decimals and the account's currency
                // symbol.
                if (activity.getSettings().isShowAccountBalance() && !account.selected) {
                    balanceView.setVisibility(View.VISIBLE);
                    balanceView.setText(FormatUtils.formatCurrency(getContext(), account.income, 2, Currencies.getCurrency(activity, account.currencyCode).symbol));
                } else {
                    balanceView.setVisibility(View.GONE);
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();

                        if (listener != null) {
                            // A null argument means the user chose "no account".
                            listener.onAccountSelected(account.selected ? null : account);
                        }
                    }
                });
            } else if (item instanceof AccountSummary) {
                final AccountSummary summary = (AccountSummary) item;
                if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof AccountSummary)) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.account_dialog_summary_item, null);
                    convertView.setTag(summary);
                }

                TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
                ImageView arrowIv = (ImageView) convertView.findViewById(R.id.arrow_iv);

                nameTv.setText(summary.type.getName(getContext()));
                arrowIv.setImageResource(summary.visible ? R.drawable.icon_expand_light_up : R.drawable.icon_expand_light);
                arrowIv.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground_secondary));

                // Toggles the group, then, when expanding, checks after 30 ms whether the new rows
                // run past the last visible position. Example: first 0, last 7, position 5, 4
                // accounts. diff is 5+4-7=2, so the list scrolls. expectedLast is 0+5+4-7+1=3,
                // which is at most 5, so row 3 is selected.
                convertView.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        summary.visible = !summary.visible;
                        toggleGroup(summary);

                        if (summary.visible) {
                            listView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int first = listView.getFirstVisiblePosition();
                                    int expectedLast = first + position + summary.scopes.size() - listView.getLastVisiblePosition() + 1;
                                    if (expectedLast > position) {
                                        // The header's own position is the furthest the list
                                        // scrolls, so the tapped header stays in view.
                                        expectedLast = position;
                                    }

                                    int diff = position + summary.scopes.size() - listView.getLastVisiblePosition();
                                    if (diff > 0) {
                                        listView.setSelection(expectedLast);
                                    }
                                }
                            }, 30L);
                        }
                    }
                });
            } else if (item instanceof Integer) {
                Integer groupId = (Integer) item;
                // Header rows are inflated anew on every call, with no reuse.
                convertView = LayoutInflater.from(activity).inflate(R.layout.account_dialog_group_item, null);
                TextView groupView = (TextView) convertView.findViewById(R.id.group_tv);
                if (groupId == recentGroupId) {
                    groupView.setText(R.string.account_recent);
                } else if (groupId == allGroupId) {
                    groupView.setText(R.string.account_all);
                } else {
                    throw new InternalError("unknown item value:" + groupId);
                }
            } else {
                throw new InternalError("unknown item:" + item);
            }

            return convertView;
        }
    }

    public interface OnAccountSelectedListener {
        void onAccountSelected(Account account);
    }

    /**
     * There is one listener at a time, and it is reached both from taps and from
     * handleActivityResult.
     */
    public void setOnAccountSelectedListener(OnAccountSelectedListener listener) {
        this.listener = listener;
    }
}
