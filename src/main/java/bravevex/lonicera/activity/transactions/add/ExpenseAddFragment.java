package bravevex.lonicera.activity.transactions.add;

import android.os.Bundle;

import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

public class ExpenseAddFragment extends TransactionAddFragment {
    public static ExpenseAddFragment newInstance(Transaction t) {
        ExpenseAddFragment fragment = new ExpenseAddFragment();

        Bundle bundle = new Bundle();
        // The income and transfer fragments use the same argument key.
        bundle.putSerializable("t", t);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void initViews() {
        super.initViews();

        // Forces the type whatever the passed transaction carried. It is set after
        // super.initViews() and before prepareTransaction().
        transaction.type = TransactionType.EXPENSE;
        prepareTransaction();
    }

    @Override
    protected void refreshViews() {
        // Rows appear in the order they are added. Time, project, merchant and tag rows depend on
        // the settings. Only expenses get a budget row.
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

        attrListView.addItem(createBudgetView());
        attrListView.addItem(createRefundView());
    }
}
