/*
 * Expense screen of the add-transaction flow: it marks the transaction as an expense and lists the
 * attribute rows for it.
 */
package bravevex.lonicera.activity.transactions.add;

import android.os.Bundle;

import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

public class ExpenseAddFragment extends TransactionAddFragment {
    /**
     * The transaction is stored as a serializable argument under the key "t".
     */
    public static ExpenseAddFragment newInstance(Transaction t) {
        ExpenseAddFragment fragment = new ExpenseAddFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("t", t);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * The type is set after the base setup and before prepareTransaction, so the preparation runs
     * with the expense type.
     */
    @Override
    public void initViews() {
        super.initViews();

        transaction.type = TransactionType.EXPENSE;
        prepareTransaction();
    }

    /**
     * Rows appear in the order they are added. The time, project, merchant and tag rows depend on
     * the settings, and the budget and refund rows close the list.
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

        attrListView.addAttr(createBudgetView());
        attrListView.addAttr(createRefundView());
    }
}
