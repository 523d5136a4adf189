/*
 * Shows a card of installments from InstallmentDao, cut to three rows unless isTagChecked() is
 * true, with buttons to add one and to open the full list. loadData fills the installments field,
 * and refreshView passes that list to InstallmentAdapter and sets which parts are visible. Each
 * row opens that installment's detail screen on tap. While drawing a row, the adapter looks up the
 * linked account to choose a currency symbol and a subtitle.
 */
package bravevex.lonicera.activity.main.panel;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.InstallmentDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Installment;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.BaseWidget;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.ThrottledClickListener;

public class RecordCard extends BaseWidget {
    private LinearLayout contentLayout;
    private View dividerView;
    private TextView moreView;
    private InstallmentAdapter adapter;
    /**
     * Set by loadData and read by refreshView; it is null when the DAO returns null.
     */
    private List<Installment> installments;

    public RecordCard(BaseActivity owner) {
        super(owner);
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected void initLayout() {
        TextView titleTV = (TextView) findViewById(R.id.title_tv);
        ImageView addView = (ImageView) findViewById(R.id.add_iv);
        contentLayout = (LinearLayout) findViewById(R.id.content_ll);
        LinearView lv = (LinearView) findViewById(R.id.lv);
        dividerView = findViewById(R.id.more_divider);
        moreView = (TextView) findViewById(R.id.more_tv);

        titleTV.setText(R.string.installment);
        addView.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        // Dividers are 1 px tall and inset 16 dp on each side, the same as on the recurring-plan
        // card.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lp.leftMargin = DensityUtils.dpToPx(getContext(), 16.0f);
        lp.rightMargin = DensityUtils.dpToPx(getContext(), 16.0f);
        lv.setDividerLayoutParams(lp);
        lv.setDividerEnabled(true);
        lv.setDividerResource(R.color.skin_content_divider);

        addView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Both buttons pass -1L as the id argument as it stands, while the row tap passes
                // a real installment id.
                ActivityNavigator.openAddInstallment(getActivity(), -1L);
            }
        });
        moreView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                ActivityNavigator.openInstallmentList(getActivity(), -1L);
            }
        });

        adapter = new InstallmentAdapter();
        lv.setAdapter(adapter);
    }

    @Override
    protected void loadData() {
        // Asks for up to Integer.MAX_VALUE rows, then cuts the list to three here while
        // isTagChecked() is false. subList returns a view of the fetched list.
        installments = InstallmentDao.listRecent(getWorkDatabase(), Integer.MAX_VALUE);
        if (installments != null && !installments.isEmpty()) {
            if (!isTagChecked() && installments.size() > 3) {
                installments = installments.subList(0, 3);
            }
        }
    }

    @Override
    protected void refreshView() {
        // A null or empty list hides the content area. Otherwise More and its divider show
        // whenever isTagChecked() is false, even when there are fewer than four installments.
        adapter.setItems(installments);
        if (installments != null && installments.size() > 0) {
            contentLayout.setVisibility(View.VISIBLE);
            if (isTagChecked()) {
                dividerView.setVisibility(View.GONE);
                moreView.setVisibility(View.GONE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
                moreView.setVisibility(View.VISIBLE);
            }
        } else {
            contentLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean isAsync() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.main_advance_panel_installment;
    }

    private class InstallmentAdapter extends BaseAdapter {
        /**
         * The adapter holds its own list: setItems clears it, copies in any non-empty input, and
         * redraws.
         */
        private List<Installment> items = new ArrayList<>();

        public void setItems(List<Installment> items) {
            this.items.clear();
            if (items != null && !items.isEmpty()) {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are row positions, not installment ids.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.installment_list_item_no_icon, null);
            }
            TextView nameTV = (TextView) convertView.findViewById(R.id.name_tv);
            TextView progressTV = (TextView) convertView.findViewById(R.id.progress_tv);
            TextView dateTV = (TextView) convertView.findViewById(R.id.date_tv);
            TextView stateTV = (TextView) convertView.findViewById(R.id.state_tv);

            final Installment installment = items.get(position);
            // The symbol comes from the account's currency when accountId is positive and the
            // account exists. If that yields null or empty, the activity's default symbol is used.
            // Example: accountId 0 skips the lookup and uses the default.
            Account account = null;
            String currencySymbol = null;
            if (installment.accountId > 0) {
                account = AccountDao.findById(getWorkDatabase(), installment.accountId);
                if (account != null) {
                    currencySymbol = Currencies.getCurrency(getContext(), account.currencyCode).symbol;
                }
            }
            if (TextUtils.isEmpty(currencySymbol)) {
                currencySymbol = getActivity().getCurrencySymbol();
            }
            nameTV.setText(installment.formatSummary(getActivity(), currencySymbol));
            // Progress shows as startPeriod/periodCount, for example 3/12.
            progressTV.setText(installment.startPeriod + "/" + installment.periodCount);
            // The subtitle is the account name when an account was found, and the start date
            // otherwise.
            dateTV.setText(account != null ? account.name : FormatUtils.formatDateWithLocale(getActivity(), installment.startTime));
            // Either flag greys out the name and progress. enabled selects the installment_stopped
            // label, prepaid alone selects com_finished, and with neither flag set the row shows
            // com_ongoing.
            if (installment.enabled || installment.prepaid) {
                stateTV.setText(installment.enabled ? R.string.installment_stopped : R.string.com_finished);
                nameTV.setTextColor(getResources().getColor(R.color.skin_content_foreground_disabled));
                progressTV.setTextColor(getResources().getColor(R.color.skin_content_foreground_disabled));
            } else {
                stateTV.setText(R.string.com_ongoing);
                nameTV.setTextColor(getResources().getColor(R.color.skin_content_foreground));
                progressTV.setTextColor(getResources().getColor(R.color.skin_content_foreground));
            }
            // The listener is set again on every bind so that a recycled row opens the detail
            // screen of the installment it now shows.
            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    ActivityNavigator.openInstallmentDetail(activity, installment.id);
                }
            });

            return convertView;
        }
    }
}
