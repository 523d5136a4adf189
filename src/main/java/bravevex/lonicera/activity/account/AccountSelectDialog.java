/*
 * Shows a dialog listing the accounts of one type and reports the account the user picks. The
 * constructor loads the accounts from the ledger database, builds the list view and then switches
 * between the list and an empty-state message. Tapping a row dismisses the dialog and passes that
 * account to the listener. The Done button instead opens the add-account screen and closes the
 * dialog. The new account comes back only if the host activity forwards its onActivityResult to
 * this same instance.
 */
package bravevex.lonicera.activity.account;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.WideTitleDialog;

/**
 * 账户选择对话框
 */
public class AccountSelectDialog extends WideTitleDialog {

    /**
     * Filled only by initView during construction, and read directly by the adapter; accounts
     * added later do not appear in this list.
     */
    private List<Account> accounts = new ArrayList<Account>();
    private BaseAdapter adapter;
    private ListView accountListView;
    private TextView emptyView;

    private AccountType accountType;

    private BaseActivity activity;
    private SQLiteDatabase db;

    /**
     * 构造函数
     *
     * @param activity    父Activity
     * @param db          当前账本数据库连接对象
     * @param accountType 账户类型
     */
    public AccountSelectDialog(BaseActivity activity, SQLiteDatabase db, AccountType accountType) {
        super(activity);
        this.activity = activity;
        this.db = db;
        this.accountType = accountType;
        // Order matters: accounts must be loaded before the adapter is attached, and
        // updateEmptyState uses the views that initViews looks up, so calling it earlier would
        // dereference null fields.
        initView();
        initViews();
        updateEmptyState();
    }

    /**
     * 加载指定类型的账户
     */
    private void initView() {
        accounts.clear();
        List<Account> queriedAccounts = AccountDao.listByType(db, accountType);
        // A null or empty query result leaves the list empty, which updateEmptyState then shows as
        // the empty-state text.
        if (queriedAccounts != null && !queriedAccounts.isEmpty()) {
            accounts.addAll(queriedAccounts);
        }
    }

    /**
     * 更新空状态显示
     */
    private void updateEmptyState() {
        if (accounts.isEmpty()) {
            accountListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            accountListView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        setTitle(this.accountType.getName(activity));
        setContentView(R.layout.account_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        accountListView = (ListView) findViewById(R.id.account_lv);
        emptyView = (TextView) findViewById(R.id.empty_tv);

        adapter = new AccountListAdapter();
        accountListView.setAdapter(adapter);

        // The empty-state message names the requested account type.
        emptyView.setText(activity.getString(R.string.account_no_account_of_type, accountType.getName(activity)));

        TextView doneTv = (TextView) findViewById(R.id.done_tv);
        doneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed right after starting the add screen, so the host must
                // keep this instance and call its onActivityResult with the result.
                ActivityNavigator.openAddAccountForActivityResult(activity, REQUEST_ADD_ACCOUNT);
                dismiss();
            }
        });
    }

    /**
     * Only REQUEST_ADD_ACCOUNT is handled; a cancelled result, missing data or a missing "account"
     * extra is ignored. An account of another type shows a toast and is not reported.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ADD_ACCOUNT) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Account account = (Account) data.getSerializableExtra("account");
                if (account == null) {
                    return;
                }
                if (account.type != accountType) {
                    activity.showToast(activity.getString(R.string.account_request_select_account_of_type,
                            accountType.getName(activity)));
                    return;
                }
                if (listener != null) {
                    listener.onAccountSelected(account);
                }
            }
        }
    }

    /**
     * Must match the request code the host passes back into onActivityResult.
     */
    private static final int REQUEST_ADD_ACCOUNT = 1001;
    private OnAccountSelectListener listener;

    /**
     * 设置账户选择监听器
     *
     * @param listener 账户选择监听器
     */
    public void setListener(OnAccountSelectListener listener) {
        this.listener = listener;
    }

    /**
     * 账户选择监听器
     */
    public interface OnAccountSelectListener {
        /**
         * 账户被选中时回调
         *
         * @param account 被选中的账户
         */
        void onAccountSelected(Account account);
    }

    private class AccountListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int i) {
            return accounts.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is just the row position.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final Account account = accounts.get(i);

            if (view == null) {
                // A layout is inflated only when no recycled view is given. A recycled row has its
                // texts, visibility and click listener reset below, so it never keeps the previous
                // account.
                view = LayoutInflater.from(getContext()).inflate(R.layout.account_dialog_list_item, null);
            }

            TextView nameTv = (TextView) view.findViewById(R.id.name_tv);
            TextView balanceTv = (TextView) view.findViewById(R.id.balance_tv);

            ImageView shiftImageView = (ImageView) view.findViewById(R.id.shift_iv);
            // The shift icon in the shared row layout is always hidden in this dialog.
            shiftImageView.setVisibility(View.GONE);

            nameTv.setText(account.name);

            // The balance column follows the user setting. When shown, it formats the account's
            // income field with 2 decimals and the symbol of the account's own currency.
            if (!activity.getSettings().isShowAccountBalance()) {
                balanceTv.setVisibility(View.GONE);
            } else {
                balanceTv.setVisibility(View.VISIBLE);
                balanceTv.setText(FormatUtils.formatCurrency(getContext(), account.income, 2, Currencies.getCurrency(activity, account.currencyCode).symbol));
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog closes before the listener runs, whether or not a listener is
                    // set.
                    AccountSelectDialog.this.dismiss();
                    if (listener != null) {
                        listener.onAccountSelected(account);
                    }
                }
            });

            return view;
        }
    }

}
