package bravevex.lonicera.activity.transactions.add;

import android.os.Bundle;

import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

public class IncomeAddFragment extends TransactionAddFragment {
    public static IncomeAddFragment newInstance(Transaction t) {
        IncomeAddFragment fragment = new IncomeAddFragment();
        Bundle bundle = new Bundle();
        // Same argument key as the expense and transfer fragments.
        bundle.putSerializable("t", t);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initViews() {
        super.initViews();
        // Forces the type after super.initViews() and before prepareTransaction().
        transaction.type = TransactionType.INCOME;
        prepareTransaction();
    }

    @Override
    protected void refreshViews() {
        // Same order as the expense form, without the budget row.
        attrListView.addItem(createImageAttrView());
        attrListView.addItem(createRateToBaseView());
        attrListView.addItem(createCategoryListView());
        attrListView.addItem(createAccountView().setDivider(false));
        attrListView.addItem(createRateToAccountView());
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
        attrListView.addItem(createRefundView());
    }

}
