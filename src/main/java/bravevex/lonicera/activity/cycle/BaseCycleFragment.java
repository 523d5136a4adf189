/*
 * Builds the attribute rows shared by the recurring income, expense and transfer editors: start
 * date, repeat cycle, repeat count and handling charge. Each row pairs a click handler, which
 * opens a picker dialog, with an item-click callback that renders the current value from the
 * shared transaction. Every handler casts that transaction to RecurringPlan, so these fragments
 * must be given one. Picker choices write straight into the plan and then call onVisible. The
 * dialog fields are kept so that reopening a picker first closes the old one.
 */
package bravevex.lonicera.activity.cycle;

import android.text.TextUtils;
import android.view.View;

import com.buxiang.jizhang.R;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.transactions.add.AttrItem;
import bravevex.lonicera.activity.transactions.add.OnAttrClearListener;
import bravevex.lonicera.activity.transactions.add.OnAttrItemClickListener;
import bravevex.lonicera.activity.transactions.add.TransactionAddFragment;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.RecurringPlan;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.util2.DecimalUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.widget.AmountCheckedDialog;
import bravevex.lonicera.widget.ListDialog2;

public class BaseCycleFragment extends TransactionAddFragment {
    /**
     * Held so that a second open dismisses the previous cycle picker, and so that onDestroy can
     * close it.
     */
    private ListDialog2 repeatCycleDialog;
    /**
     * Held for the same reason as repeatCycleDialog, but for the repeat-count picker.
     */
    private ListDialog2 repeatTimesDialog;
    /**
     * Handling-charge row. It is built without the flags the other rows pass as true, and its
     * value text depends on keepRate and the currency fields of the plan.
     */
    @Override
    protected AttrItem createChargeView() {
        AttrItem attrView = new AttrItem(getContext(), transaction, false, false, false);
        attrView.setName(getContext().getString(R.string.app_handling_charge));
        attrView.setHint(R.string.app_no_handling_charge);
        // Clearing drops both the flag and the stored charge, so the row falls back to its
        // no-charge hint after the refresh.
        attrView.setClearer(new OnAttrClearListener() {
            @Override
            public void onClear(Transaction transaction) {
                RecurringPlan transaction1 = (RecurringPlan) transaction;
                transaction1.keepRate = false;
                transaction1.exchangeRate = 0;
                attrListView.refresh();
            }
        });
        // The list is refreshed before the charge dialog is opened.
        attrView.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attrListView.refresh();
                unregisterViewRecreateListener();
            }
        });
        attrView.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem itemView, Transaction transaction) {
                RecurringPlan transaction1 = (RecurringPlan) transaction;
                // While keepRate is false no charge has been confirmed, so a null value leaves the
                // hint visible.
                if (!transaction1.keepRate) {
                    itemView.setValue(null);
                    return;
                }
                // A converted label is used only when a base currency is set, differs from the
                // transaction currency (case-insensitive) and has a non-negative rate. Otherwise
                // the charge is formatted below in the transaction currency with two decimals.
                if (!TextUtils.isEmpty(transaction.baseCurrencyCode) && !transaction.currencyCode.equalsIgnoreCase(transaction.baseCurrencyCode) && transaction.baseRate >= 0) {
                    String label = formatConvertedAmount(transaction.currencyCode, transaction1.exchangeRate, transaction.baseCurrencyCode, transaction.baseRate);
                    itemView.setValue(label);
                    return;
                }
                String amountValue = FormatUtils.formatCurrency(getContext(), transaction1.exchangeRate, 2, Currencies.getCurrency(getContext(), transaction.currencyCode).symbol);
                itemView.setValue(amountValue);
            }
        });
        return attrView;
    }

    /**
     * 设置手续费
     */
    private void unregisterViewRecreateListener() {
        // Building a dialog needs a live activity, so nothing opens while detached or finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Closing any earlier charge dialog keeps only one instance on screen.
        if (chargeDialog != null) {
            chargeDialog.dismiss();
        }
        chargeDialog = new AmountCheckedDialog((BaseActivity) getActivity());
        chargeDialog.setTitle(R.string.app_handling_charge);
        chargeDialog.setTrueLabel(R.string.trans_charge_from_out);
        chargeDialog.setFalseLabel(R.string.trans_charge_from_in);
        chargeDialog.setEmptyHintRes(R.string.trans_charge_input_null_hint);
        final RecurringPlan transaction1 = (RecurringPlan) transaction;
        // The checked state of the dialog maps to rateAutoUpdate. The true label is
        // charge-from-out and the false label is charge-from-in.
        chargeDialog.setChecked(transaction1.rateAutoUpdate);
        // A zero charge leaves the amount box empty. Otherwise the magnitude is shown rounded to 6
        // decimals, e.g. a stored -3.5 appears as 3.5.
        if (transaction1.exchangeRate != 0) {
            chargeDialog.setAmount(DecimalUtils.round(Math.abs(transaction1.exchangeRate), 6));
        }
        chargeDialog.setOnAmountListener(new AmountCheckedDialog.OnCheckedAmountListener() {
            @Override
            public void onAmountChecked(double amount, boolean isAddition) {
                // Users who are not paid members are sent to the membership screen, and the
                // entered amount is discarded.
                if (!getSettingsStore().isPaidMember()) {
                    ActivityNavigator.openVipMember(getActivity());
                    return;
                }

                transaction1.keepRate = true;
                // The charge is always stored as a negative number whatever sign was typed: an
                // entry of 3.5 or -3.5 becomes -3.5.
                transaction1.exchangeRate = - Math.abs(amount);
                transaction1.rateAutoUpdate = isAddition;
                onVisible();
            }
        });
        chargeDialog.show();
    }

    /**
     * Start-date row. Tapping it opens the inherited date picker.
     */
    protected AttrItem registerImageDeleteListener() {
        AttrItem attrView = new AttrItem(getContext(), transaction, true, false, true);
        attrView.setName(R.string.app_start_date);
        attrView.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        attrView.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem itemView, Transaction transaction) {
                // datePosted is treated as seconds. It is converted to long before multiplying by
                // 1000, so the milliseconds are computed in 64 bits.
                String value = FormatUtils.formatRelativeDate(getContext(), ((long) transaction.datePosted) * 1000);
                itemView.setValue(value);
            }
        });
        return attrView;
    }
    /**
     * 选择重复周期的对话框
     */
    private void registerAmountListener() {
        // Same live-activity guard as the charge dialog.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (repeatCycleDialog != null) {
            repeatCycleDialog.dismiss();
        }
        repeatCycleDialog = new ListDialog2(getActivity());
        repeatCycleDialog.setTitle(R.string.cycle_repeat_cycle);
        // One entry per Cycle constant, in declaration order. The captured index makes each click
        // assign its own constant.
        final RecurringPlan.Cycle[] cycles = RecurringPlan.Cycle.values();
        for (int i = 0; i < cycles.length; i++) {
            final int index = i;
            repeatCycleDialog.addItem(cycles[i].getLabel(getContext()), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecurringPlan transaction1 = (RecurringPlan) transaction;
                    transaction1.cycle = cycles[index];
                    onVisible();
                }
            });
        }
        repeatCycleDialog.setCancelable(true);
        repeatCycleDialog.setCanceledOnTouchOutside(true);
        repeatCycleDialog.show();
    }
    /**
     * 选择重复次数的对话框
     */
    private void unregisterAmountListener() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (repeatTimesDialog != null) {
            repeatTimesDialog.dismiss();
        }
        repeatTimesDialog = new ListDialog2(getActivity());
        repeatTimesDialog.setTitle(R.string.cycle_repeat_times);
        // 366 entries, so entry i sits at position i - 1.
        for (int i = 1; i <= 366; i++) {
            final int times = i;
            repeatTimesDialog.addItem(getResources().getString(R.string.cycle_times_of, i), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecurringPlan transaction1 = (RecurringPlan) transaction;
                    transaction1.maxCount = times;
                    onVisible();
                }
            });
        }
        if (transaction != null) {
            final RecurringPlan transaction1 = (RecurringPlan) transaction;
            // Preselects the current count: maxCount 12 highlights position 11, the "12 times"
            // entry.
            repeatTimesDialog.selectItem(transaction1.maxCount - 1);
        }
        repeatTimesDialog.show();
    }

    /**
     * Repeat-cycle row. It opens registerAmountListener and shows the label of the current cycle.
     */
    protected AttrItem unregisterImageDeleteListener() {
        AttrItem attrView = new AttrItem(getContext(), transaction, true, false, true);
        attrView.setName(R.string.cycle_repeat_cycle);
        attrView.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerAmountListener();
            }
        });

        attrView.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem itemView, Transaction transaction) {
                RecurringPlan transaction1 = (RecurringPlan) transaction;
                String label = transaction1.cycle.getLabel(getContext());
                itemView.setValue(label);
            }
        });
        return attrView;
    }

    /**
     * Repeat-count row. It opens unregisterAmountListener and shows maxCount through the
     * cycle_times_of string.
     */
    protected AttrItem registerViewRecreateListener() {
        AttrItem attrView = new AttrItem(getContext(), transaction, true, false, true);
        attrView.setName(R.string.cycle_repeat_times);
        attrView.setOnAttrClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unregisterAmountListener();
            }
        });

        attrView.setItemClickListener(new OnAttrItemClickListener() {
            @Override
            public void onItemClick(AttrItem itemView, Transaction transaction) {
                RecurringPlan transaction1 = (RecurringPlan) transaction;
                itemView.setValue(getResources().getString(R.string.cycle_times_of, String.valueOf(transaction1.maxCount)));
            }
        });
        return attrView;
    }
    /**
     * Closes both repeat pickers so they do not outlive the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (repeatTimesDialog != null) {
            repeatTimesDialog.dismiss();
        }
        if (repeatCycleDialog != null) {
            repeatCycleDialog.dismiss();
        }
    }
}
