/*
 * Shows one installment plan: its total, principal and service-charge amounts, a per-period list,
 * and actions to stop or delete the plan. The installment id comes from saved state or the
 * launching intent, and onDataRefreshed uses it to load the installment, its account's currency
 * and its periods, then fills the views. PeriodAdapter reads the shared periods list and
 * accountSettings, so both must be filled by onDataRefreshed before rows are drawn. Tapping a
 * period opens the transaction list filtered to that period's transaction ids.
 */
package bravevex.lonicera.activity.installment;

import android.os.Bundle;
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
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.Installment;
import bravevex.lonicera.model.InstallmentItem;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.database.InstallmentDao;
import bravevex.lonicera.database.InstallmentPeriodDao;
import bravevex.lonicera.database.InstallmentTransactionDao;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.StringUtils;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 分期详情
 */
public class InstallmentDetailActivity extends TitleActivity {

    /**
     * Null until onDataRefreshed finds the row for installmentId; both dialogs return early while
     * it is null.
     */
    private Installment installment;
    /**
     * Currency of the installment's account; its symbol formats every amount on the screen and in
     * each row.
     */
    private Currency accountSettings;

    private TextView totalRepaymentTv;
    private TextView stopTv;
    private TextView principalTv;
    private TextView chargeTv;
    private LinearView listView;
    private BaseAdapter adapter;
    /**
     * Backing list shared with PeriodAdapter; it is cleared and refilled in place, so the
     * adapter's reference never goes stale.
     */
    private List<InstallmentItem> periods = new ArrayList<>();
    /**
     * A value of zero or below means no installment, and onDataRefreshed then loads nothing.
     */
    private long installmentId;
    private ConfirmDialog deleteDialog;
    private ConfirmDialog stopDialog;

    private void initViews() {
        setMoreEnabled(false);
        ImageView addIv = addActionButton(R.drawable.ic_delete_black_24dp, 0, null, getString(R.string.app_delete));
        addIv.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        addIv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        addIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });

        totalRepaymentTv = (TextView) findViewById(R.id.total_repayment_tv);
        stopTv = (TextView) findViewById(R.id.stop_tv);
        principalTv = (TextView) findViewById(R.id.principal_tv);
        chargeTv = (TextView) findViewById(R.id.charge_tv);

        listView = (LinearView) findViewById(R.id.lv);
        // Dividers are 1 pixel high with 16dp side margins, so each line is a hairline inset from
        // both row edges.
        LinearLayout.LayoutParams lvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        lvParams.leftMargin = DensityUtils.dpToPx(getApplicationContext(), 16);
        lvParams.rightMargin = DensityUtils.dpToPx(getApplicationContext(), 16);
        listView.setDividerLayoutParams(lvParams);
        listView.setDividerEnabled(true);
        listView.setDividerResource(R.color.skin_content_divider);
        adapter = new PeriodAdapter();
        listView.setAdapter(adapter);

        stopTv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                showStopDialog();
            }
        });
    }

    /**
     * Builds and shows a confirmation whose message depends on the installment's state; confirming
     * deletes the installment with its periods and closes the screen.
     */
    private void showDeleteDialog() {
        if (installment == null) {
            return;
        }

        // Dismissing any earlier instance first keeps at most one delete dialog on screen.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        deleteDialog = new ConfirmDialog(this);
        deleteDialog.setTitle(R.string.com_delete);
        // Message choice mirrors the stop button in onDataRefreshed: enabled gets the stopped
        // text, prepaid gets the finished text, and any other state is treated as ongoing.
        if (installment.enabled) {
            deleteDialog.setMessage(R.string.installment_delete_stopped_message);
        } else if (installment.prepaid) {
            deleteDialog.setMessage(R.string.installment_delete_finished_message);
        } else {
            deleteDialog.setMessage(R.string.installment_delete_ongoing_message);
        }
        deleteDialog.initView().setTextColor(getResources().getColor(R.color.red_light));
        deleteDialog.setDoneButton(R.string.app_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                // Periods are removed together with the installment, and the activity then
                // finishes because reloading installmentId would find nothing and leave stale
                // views.
                InstallmentDao.removeWithPeriods(getMainDatabase(), installment.id);
                refreshAllData();
                showToast(R.string.com_deleted);
                finish();
            }
        });
        deleteDialog.show();
    }

    /**
     * Confirming stops the installment but keeps the screen open, so the refresh afterwards
     * redraws the button and rows for the stopped state.
     */
    private void showStopDialog() {
        if (installment == null) {
            return;
        }

        if (stopDialog != null) {
            stopDialog.dismiss();
        }
        stopDialog = new ConfirmDialog(this);
        stopDialog.setTitle(R.string.installment_stop);
        stopDialog.setMessage(R.string.installment_stop_message);
        stopDialog.initView().setTextColor(getResources().getColor(R.color.red_light));
        stopDialog.setDoneButton(R.string.installment_stop, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopDialog.dismiss();
                InstallmentDao.stop(getMainDatabase(), installment.id);
                refreshData(true);
                showToast(R.string.installment_stopped);
            }
        });
        stopDialog.show();
    }

    /**
     * Saved state wins when it holds a positive id; otherwise the intent extra is used. Example: a
     * saved value of -1 falls through to getLongExtra, and a missing extra leaves -1.
     */
    private void restoreInstallmentId(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            installmentId = savedInstanceState.getLong("id", -1);
        }
        if (installmentId <= 0) {
            installmentId = getIntent().getLongExtra("id", -1);
        }
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();

        // Each early return below leaves the views and the periods list as they were when the id,
        // the installment or its account cannot be found.
        if (installmentId <= 0) {
            return;
        }

        installment = InstallmentDao.getById(getMainDatabase(), installmentId);
        if (installment == null) {
            return;
        }

        Account account = AccountDao.findById(getMainDatabase(), installment.accountId);
        if (account == null) {
            return;
        }

        // Assigned before periods is refilled, so any row the adapter draws already has a currency
        // symbol.
        accountSettings = Currencies.getCurrency(getApplicationContext(), account.currencyCode);

        // Cleared only after the account lookup succeeds, so a failed lookup keeps the previous
        // rows.
        periods.clear();
        List<InstallmentItem> newPeriods = InstallmentPeriodDao.listByInstallment(getMainDatabase(), installmentId);
        if (!newPeriods.isEmpty()) {
            periods.addAll(newPeriods);
        }

        setTitleText(installment.formatSummary(getApplicationContext(), accountSettings.symbol));

        // Total repayment is principal plus service charge; for example 1200 and 36 show as
        // 1236.00 with the account's symbol.
        totalRepaymentTv.setText(FormatUtils.formatCurrency(getApplicationContext(), installment.principal + installment.serviceCharge, 2, accountSettings.symbol));
        principalTv.setText(FormatUtils.formatCurrency(getApplicationContext(), installment.principal, 2, accountSettings.symbol));
        chargeTv.setText(FormatUtils.formatCurrency(getApplicationContext(), installment.serviceCharge, 2, accountSettings.symbol));

        // Stopped and finished plans both get a grey, disabled button, so showStopDialog can only
        // be reached for an ongoing plan.
        if (installment.enabled) {
            stopTv.setText(R.string.installment_stopped);
            stopTv.setBackgroundResource(R.drawable.skin_content_press_background_round2);
            stopTv.setTextColor(getResources().getColor(R.color.skin_content_foreground_disabled));
            stopTv.setEnabled(false);
        } else if (installment.prepaid) {
            stopTv.setText(R.string.com_finished);
            stopTv.setBackgroundResource(R.drawable.skin_content_press_background_round2);
            stopTv.setTextColor(getResources().getColor(R.color.skin_content_foreground_disabled));
            stopTv.setEnabled(false);
        } else {
            stopTv.setText(R.string.installment_stop);
            stopTv.setBackgroundResource(R.drawable.app_item_bg_round_green2);
            stopTv.setTextColor(getResources().getColor(R.color.white));
            stopTv.setEnabled(true);
        }

        // Rows are redrawn after periods and accountSettings have both been replaced.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installment_detail);
        restoreInstallmentId(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dialogs still showing are dismissed and dropped when the activity is destroyed, so none
        // outlives the window it belongs to.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        if (stopDialog != null) {
            stopDialog.dismiss();
            stopDialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that restoreInstallmentId reads back.
        outState.putLong("id", installmentId);
    }

    /**
     * Adapter over periods; the item id is just the position.
     */
    private class PeriodAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return periods.size();
        }

        @Override
        public Object getItem(int position) {
            return periods.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call without a parent, and the recycled convertView is
            // not used.
            View view = LayoutInflater.from(InstallmentDetailActivity.this).inflate(R.layout.installment_period_item, null);
            final InstallmentItem period = periods.get(position);

            TextView periodTv = (TextView) view.findViewById(R.id.period_tv);
            TextView amountTv = (TextView) view.findViewById(R.id.amount_tv);
            TextView dateTv = (TextView) view.findViewById(R.id.date_tv);
            TextView stateTv = (TextView) view.findViewById(R.id.state_tv);

            periodTv.setText(period.getPeriodLabel(getApplicationContext()));
            amountTv.setText(FormatUtils.formatCurrency(getApplicationContext(), period.principal + period.serviceCharge, 2, accountSettings.symbol));
            dateTv.setText(FormatUtils.formatDateWithLocale(getApplicationContext(), period.createTime));
            // Paid takes priority over settled: a paid period shows the stopped text, otherwise
            // settled shows recorded, and anything else shows not recorded.
            stateTv.setText(period.paid ? R.string.installment_stopped : (period.settled ? R.string.installment_recorded : R.string.installment_not_recorded));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TransactionFilter filter = new TransactionFilter();
                    filter.label = period.getPeriodLabel(getApplicationContext());
                    // The account id goes into the filter's sequence field and the period label
                    // becomes the filter label.
                    filter.sequence = installment.accountId;
                    List<Long> idList = InstallmentTransactionDao.getTransactionIdsByPeriodId(getMainDatabase(), period.id);
                    if (idList == null) {
                        idList = new ArrayList<>();
                    }
                    // An empty result is replaced by a single -1 so idList always holds at least
                    // one entry. Example: ids 5 and 9 join to "5,9", and no ids give "-1".
                    if (idList.isEmpty()) {
                        idList.add(-1L);
                    }
                    filter.idList = StringUtils.join(idList, ",");

                    ActivityNavigator.openTransactions(InstallmentDetailActivity.this, filter);
                }
            });
            return view;
        }
    }

}
