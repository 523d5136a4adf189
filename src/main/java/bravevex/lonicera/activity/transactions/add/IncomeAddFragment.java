/*
 * Income screen of the add-transaction flow: it marks the transaction as income and lists the
 * attribute rows for it.
 */
package bravevex.lonicera.activity.transactions.add;

import android.os.Bundle;

import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

public class IncomeAddFragment extends TransactionAddFragment {
    /**
     * Passes the transaction as a serializable argument under the key "t", as the expense and
     * transfer screens do.
     */
    public static IncomeAddFragment newInstance(Transaction t) {
        IncomeAddFragment fragment = new IncomeAddFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("t", t);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The type is set between the base setup and prepareTransaction, so the preparation sees the
     * income type.
     */
    @Override
    public void initViews() {
        super.initViews();
        transaction.type = TransactionType.INCOME;
        prepareTransaction();
    }

    /**
     * Uses the same row order as the expense screen except that no budget row is added, and the
     * refund row comes last.
     */
    @Override
    protected void refreshViews() {
        attrListView.addAttr(createImageAttrView());
        attrListView.addAttr(createRateToBaseView());
        attrListView.addAttr(createCategoryListView());
        attrListView.addAttr(createAccountView().setDivider(false));
        attrListView.addAttr(createRateToAccountView());
        attrListView.addAttr(createDateView());

        if (getSettingsStore().isDisplayTransactionTime()) {
            attrListView.addAttr(createTimeView());
        }
        if (getSettingsStore().isDisplayProject()) {
            attrListView.addAttr(createProjectView());
        }
        if (getSettingsStore().isDisplayMerchant()) {
            attrListView.addAttr(createMerchantView());
        }
        attrListView.addAttr(createNotesView());

        if (getSettingsStore().isDisplayTag()) {
            attrListView.addAttr(createTagView());
        }
        attrListView.addAttr(createRefundView());
    }

}
