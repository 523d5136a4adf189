package bravevex.lonicera.activity.transactions.add;

import android.os.Bundle;

import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

public class TransferAddFragment extends TransactionAddFragment {
    public static TransferAddFragment newInstance(Transaction t) {
        TransferAddFragment fragment = new TransferAddFragment();
        Bundle bundle = new Bundle();
        // Same argument key as the expense and income fragments.
        bundle.putSerializable("t", t);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initViews() {
        super.initViews();

        // Forces the type after super.initViews() and before prepareTransaction().
        transaction.type = TransactionType.TRANSFER;
        prepareTransaction();
    }

    @Override
    protected void refreshViews() {
        attrListView.addItem(createImageAttrView());
        attrListView.addItem(createRateToBaseView());
        attrListView.addItem(createCategoryListView());
        // Each account row is followed by its own rate row, in place of the single account of the
        // other forms.
        attrListView.addItem(createTransferOutView().setDivider(false));
        attrListView.addItem(createRateToOutView());
        attrListView.addItem(createTransferInView());
        attrListView.addItem(createRateToInView());
        attrListView.addItem(createDateView());

        if (getSettingsStore().isDisplayTransactionTime()) {
            attrListView.addItem(createTimeView());
        }
        if (getSettingsStore().isDisplayProject()) {
            attrListView.addItem(createProjectView());
        }
        if (getSettingsStore().isDisplayMerchant()) {
            attrListView.addItem(createMerchantView());
        }
        attrListView.addItem(createNotesView());

        if (getSettingsStore().isDisplayTag()) {
            attrListView.addItem(createTagView());
        }

        AttrItem chargeView = createChargeView();
        // The charge row gets its ids here, primary 1 and secondary 2.
        chargeView.setPrimaryId(1);
        chargeView.setSecondaryId(2);
        attrListView.addItem(chargeView);
    }
}
