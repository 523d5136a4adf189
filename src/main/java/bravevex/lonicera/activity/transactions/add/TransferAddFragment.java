/*
 * Transfer screen of the add-transaction flow: it marks the transaction as a transfer and lists
 * rows for the outgoing and incoming sides, each followed by its rate row.
 */
package bravevex.lonicera.activity.transactions.add;

import android.os.Bundle;

import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

public class TransferAddFragment extends TransactionAddFragment {
    /**
     * Stores the transaction as a serializable argument under the key "t".
     */
    public static TransferAddFragment newInstance(Transaction t) {
        TransferAddFragment fragment = new TransferAddFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("t", t);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The type is set between the base setup and prepareTransaction, so the preparation sees the
     * transfer type.
     */
    @Override
    public void initViews() {
        super.initViews();

        transaction.type = TransactionType.TRANSFER;
        prepareTransaction();
    }

    @Override
    protected void refreshViews() {
        attrListView.addAttr(createImageAttrView());
        attrListView.addAttr(createRateToBaseView());
        attrListView.addAttr(createCategoryListView());
        // The outgoing-account row is added without a divider.
        attrListView.addAttr(createTransferOutView().setDivider(false));
        attrListView.addAttr(createRateToOutView());
        attrListView.addAttr(createTransferInView());
        attrListView.addAttr(createRateToInView());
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

        // The charge row ends the list and is the only row this method assigns ids to, 1 as
        // primary and 2 as secondary, in place of the -1 defaults.
        AttrItem chargeView = createChargeView();
        chargeView.setPrimaryId(1);
        chargeView.setSecondaryId(2);
        attrListView.addAttr(chargeView);
    }
}
