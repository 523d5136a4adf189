/*
 * Shows an installment plan passed in by intent as a list of periods, lets the user edit each
 * period's principal and service charge, and saves the plan with all its periods in one database
 * transaction. onCreate restores the plan and period list from saved state or the intent, building
 * periods from the plan only when none were saved, and then builds the list. onDataRefreshed loads
 * the plan's account and its currency, whose symbol every row uses to format amounts. Edits change
 * the InstallmentItem objects in periods directly, so both saving to the database and saving
 * instance state see them.
 */
package bravevex.lonicera.activity.installment;

import android.database.sqlite.SQLiteDatabase;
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

import bravevex.android.sdk.event.EventBus;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.InstallmentDao;
import bravevex.lonicera.database.InstallmentPeriodDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.Installment;
import bravevex.lonicera.model.InstallmentItem;
import bravevex.lonicera.util2.DecimalUtils;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.EditDoubleValueDialog;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 分期预览
 */
public class InstallmentPreviewActivity extends TitleActivity {
    /**
     * Plan being previewed; it is saved under the key "in" and restored from it, or from the
     * intent extra with the same key.
     */
    private Installment plan;
    private ListView listView;
    /**
     * Holds one item per period, indices 0 through plan.periodCount; the adapter shows and edits
     * these same objects, and savePlan inserts them.
     */
    private ArrayList<InstallmentItem> periods;
    private Account account;
    /**
     * Set from the account's currency code in onDataRefreshed; getView reads its symbol for every
     * row.
     */
    private Currency currency;
    private BaseAdapter adapter;
    private EditDoubleValueDialog valueDialog;

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();
        if (plan == null) {
            return;
        }

        account = AccountDao.findById(getMainDatabase(), plan.accountId);
        // With no matching account, account stays null and savePlan then does nothing.
        if (account == null) {
            return;
        }
        currency = Currencies.getCurrency(getApplicationContext(), account.currencyCode);

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installment_preview);
        // Must run before initViews because the adapter's count reads periods.
        restoreState(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any open edit dialog so it does not outlive the activity.
        if (valueDialog != null) {
            valueDialog.dismiss();
            valueDialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (plan != null) {
            outState.putSerializable("in", plan);
        }
        // Saving periods keeps user edits across recreation, and restoreState then uses them
        // instead of rebuilding them from the plan.
        if (periods != null) {
            outState.putSerializable("periods", periods);
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        setMoreEnabled(false);
        setTitleText(getString(R.string.installment_accounting_plan));
        ImageView saveBtn = addActionButton(R.drawable.ic_done_white_24dp, 0, null, getString(R.string.com_save));
        saveBtn.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        saveBtn.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Non-members are sent to the membership screen and nothing is saved.
                if (!getSettings().isPaidMember()) {
                    ActivityNavigator.openVipMember(InstallmentPreviewActivity.this);
                    return;
                }
                savePlan();
            }
        });
        saveBtn.setColorFilter(getResources().getColor(R.color.skin_title_foreground));

        listView = findViewById(R.id.lv);

        View headerView = LayoutInflater.from(this).inflate(R.layout.installment_preview_list_header, null);
        listView.addHeaderView(headerView);
        adapter = new InstallmentAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * 保存分期计划
     */
    private void savePlan() {
        // Needs both the plan and the account loaded by onDataRefreshed; otherwise the tap does
        // nothing.
        if (plan == null || account == null) {
            return;
        }
        SQLiteDatabase db = getMainDatabase();
        // The account lookup or creation, the plan insert and the period inserts commit together;
        // if any step throws, endTransaction runs without setTransactionSuccessful and rolls all
        // of them back, and the toast, event and finish are skipped.
        db.beginTransaction();
        try {
            Account savedAccount = AccountDao.getOrCreateInstallmentAccount(getApplicationContext(), getMainDatabase(), account);
            // The plan's projectId becomes the id of the account returned by
            // getOrCreateInstallmentAccount for the plan's account.
            plan.projectId = savedAccount.id;
            InstallmentDao.insertIfEnabled((LoniceraApplication) getApplication(), db, plan);

            InstallmentPeriodDao.insertAll(getMainDatabase(), periods);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        showToast(R.string.com_saved);
        // Posts installment.add.finish on the event bus before refreshing data and closing.
        EventBus.getInstance().postEvent("installment.add.finish");
        refreshAllData();
        finish();
    }

    /**
     * 创建各分期
     *
     * @return 分期数据
     */
    private ArrayList<InstallmentItem> createPeriods() {
        if (plan == null) {
            return null;
        }
        ArrayList<InstallmentItem> list = new ArrayList<>();
        // The loop is inclusive, so a plan with periodCount 3 yields four items, periods 0 to 3,
        // each taking its payment, service charge and time for that index from the plan.
        for (int i = 0; i <= plan.periodCount; i++) {
            InstallmentItem period = new InstallmentItem();
            period.id = InstallmentPeriodDao.nextId(getMainDatabase());
            period.accountId = plan.id;
            period.projectId = plan.accountId;
            period.period = i;
            period.principal = plan.getPeriodPayment(i);
            period.serviceCharge = plan.getPeriodServiceCharge(i);
            period.createTime = plan.getPeriodTime(i);
            period.updateTime = System.currentTimeMillis();
            list.add(period);
        }
        return list;
    }

    /**
     * 恢复界面状态
     *
     * @param savedInstanceState
     */
    private void restoreState(Bundle savedInstanceState) {
        // Saved state takes priority over the intent, so edited periods survive recreation;
        // periods are rebuilt only when they are absent.
        if (savedInstanceState != null) {
            plan = (Installment) savedInstanceState.getSerializable("in");
            periods = (ArrayList<InstallmentItem>) savedInstanceState.getSerializable("periods");
        } else {
            plan = (Installment) getIntent().getSerializableExtra("in");
        }
        if (periods == null && plan != null) {
            periods = createPeriods();
        }
        // Falls back to an empty list so the adapter never sees null when the plan is missing.
        if (periods == null) {
            periods = new ArrayList<InstallmentItem>();
        }
    }

    /**
     * 显示编辑界面
     */
    private void showEditDialog(final InstallmentItem item) {
        // Keeps only one edit dialog at a time by closing any open one before the new one replaces
        // it.
        if (valueDialog != null) {
            valueDialog.dismiss();
        }
        valueDialog = new EditDoubleValueDialog(this);
        valueDialog.setTitle(item.getPeriodLabel(this));
        valueDialog.setFirstLabel(getString(R.string.installment_principal));
        valueDialog.setSecondLabel(getString(R.string.app_handling_charge));
        valueDialog.setFirstValue(DecimalUtils.roundToMinPrecision(item.principal, 8));
        valueDialog.setSecondValue(DecimalUtils.roundToMinPrecision(item.serviceCharge, 8));
        valueDialog.setListener(new EditDoubleValueDialog.ValueConfirmListener() {
            @Override
            public void onConfirm(double firstValue, double secondValue) {
                // Absolute values are stored, so entering -50 keeps 50; the change lives only in
                // periods until savePlan writes it.
                item.principal = Math.abs(firstValue);
                item.serviceCharge = Math.abs(secondValue);
                adapter.notifyDataSetChanged();
            }
        });
        valueDialog.show();
    }

    private class InstallmentAdapter extends BaseAdapter {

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
            // Rows are recycled, so texts and the click listener are set on every call; otherwise
            // a reused row could show another period's data.
            if (convertView == null) {
                convertView = LayoutInflater.from(InstallmentPreviewActivity.this).inflate(R.layout.installment_preview_list_item, null);
            }

            TextView periodTv = convertView.findViewById(R.id.period_tv);
            TextView principalTv = convertView.findViewById(R.id.principal_tv);
            TextView chargeTv = convertView.findViewById(R.id.charge_tv);

            final InstallmentItem item = periods.get(position);

            periodTv.setText(item.getPeriodLabel(getApplicationContext()));
            // Amounts are shown with two decimal places and the currency symbol loaded in
            // onDataRefreshed.
            principalTv.setText(FormatUtils.formatCurrency(getApplicationContext(), item.principal, 2, currency.symbol));
            chargeTv.setText(FormatUtils.formatCurrency(getApplicationContext(), item.serviceCharge, 2, currency.symbol));

            // The period 0 row cannot be edited, and its listener is cleared so a recycled row
            // does not keep another row's edit handler.
            if (position > 0) {
                convertView.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        showEditDialog(item);
                    }
                });
            } else {
                convertView.setOnClickListener(null);
            }
            return convertView;
        }
    }
}
