/*
 * Lists the accounts flagged as hidden, showing each one's icon, type, name and balance, and opens
 * that account's detail screen on tap. onCreate only builds the views; onDataRefreshed reloads the
 * shared accounts list through AccountDao.listHiddenByOrder and then switches between the empty
 * message and the list. The adapter reads that same list directly, so notifying it after each
 * reload is what updates the rows.
 */
package bravevex.lonicera.activity.account;

import android.os.Bundle;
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
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;

/**
 * 已隐藏的账户列表Activity
 */
public class HiddenAccountListActivity extends TitleActivity {
    /**
     * Backing list for the adapter; it is cleared and refilled in place so the adapter keeps the
     * same reference.
     */
    private List<Account> accounts = new ArrayList<>();

    private TextView emptyTv;
    private ListView listView;
    private BaseAdapter adapter;

    private void initViews() {
        setTitleText(getString(R.string.account_hidden_account));
        setMoreEnabled(false);

        emptyTv = (TextView) findViewById(R.id.empty_tv);
        listView = (ListView) findViewById(R.id.lv);
        TextView footerTv = (TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.app_list_footer_16_18_12sp, null);
        footerTv.setText(R.string.account_hidden_account_note);
        int padding = DensityUtils.dpToPx(getApplicationContext(), 16.0F);
        footerTv.setPadding(padding, 0, padding, 0);
        // The footer note is added before setAdapter, which older ListView versions require.
        listView.addFooterView(footerTv);

        adapter = new AccountListAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * When there are no accounts the whole list is hidden, footer note included, and the adapter
     * is notified only when rows exist.
     */
    private void updateEmptyState() {
        if (accounts.isEmpty()) {
            emptyTv.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyTv.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();
        // The list is cleared first, so a null or empty result leaves it empty rather than stale.
        accounts.clear();
        List<Account> tmpAccounts = AccountDao.listHiddenByOrder(getMainDatabase());
        if (tmpAccounts != null && !tmpAccounts.isEmpty()) {
            accounts.addAll(tmpAccounts);
        }
        updateEmptyState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_hidden_list);

        initViews();
    }

    private class AccountListAdapter extends BaseAdapter {

        /**
         * Non-negative balances map to green; negative ones map to red_light when isIncome is true
         * and to the normal content color otherwise. For example, -50 with isIncome false gives
         * skin_content_foreground.
         */
        private int colorForBalance(double balance, boolean isIncome) {
            int resId;
            if (balance >= 0) {
                resId = R.color.green;
            } else {
                if (isIncome) {
                    resId = R.color.red_light;
                } else {
                    resId = R.color.skin_content_foreground;
                }
            }
            return getResources().getColor(resId);
        }

        private void setBalanceColor(TextView tv, double balance, boolean isIncome) {
            int color = colorForBalance(balance, isIncome);
            tv.setTextColor(color);
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A recycled row is reused, and every field below is set on each call so that no
            // values from another account carry over.
            if (view == null) {
                view = LayoutInflater.from(HiddenAccountListActivity.this).inflate(R.layout.account_stream_list_item, null);
            }

            ImageView iconIv = (ImageView) view.findViewById(R.id.icon_iv);
            TextView nameTv = (TextView) view.findViewById(R.id.name_tv);
            TextView typeTv = (TextView) view.findViewById(R.id.type_tv);
            TextView balanceTv = (TextView) view.findViewById(R.id.balance_tv);

            iconIv.setColorFilter(getResources().getColor(R.color.white));

            final Account account = accounts.get(position);
            // Looks up the currency symbol for the account's own currency code, so each balance
            // shows its own currency.
            String symbol = Currencies.getCurrency(getApplicationContext(), account.currencyCode).symbol;
            iconIv.setImageResource(account.type.getIconResId());
            // The icon circle is green for an income of zero or more and red below zero, following
            // the same sign as the balance color.
            iconIv.setBackgroundResource(account.income >= 0 ? R.drawable.app_shape_circle_green : R.drawable.app_shape_circle_red);
            typeTv.setText(account.type.getName(getApplicationContext()));
            typeTv.setTextColor(getResources().getColor(R.color.skin_content_foreground_secondary));
            nameTv.setText(account.name);
            balanceTv.setText(FormatUtils.formatCurrency(getApplicationContext(), account.income, 2, symbol));

            nameTv.setTextColor(getResources().getColor(R.color.skin_content_foreground));
            // The balance is colored with isIncome false, so a negative balance shows in the
            // normal content color rather than red.
            setBalanceColor(balanceTv, account.income, false);

            // The final account is captured so that each row's click opens that row's account id.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityNavigator.openAccountDetail(HiddenAccountListActivity.this, account.id);
                }
            });
            return view;
        }
    }
}
