/*
 * Recurring-expense editor: it forces the plan type to EXPENSE and lays out the shared cycle rows
 * plus the expense-specific rows, ending with a budget row.
 */
package bravevex.lonicera.activity.cycle;

import android.os.Bundle;

import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

/**
 * 编辑周期性支出的Fragment
 */
public class ExpenseCycleFragment extends BaseCycleFragment {
	/**
	 * The plan is passed as a serializable argument under key "t".
	 */
	public static ExpenseCycleFragment newInstance(Transaction transaction) {
		ExpenseCycleFragment fragment = new ExpenseCycleFragment();
		Bundle args = new Bundle();
		args.putSerializable("t", transaction);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The type is set after super.initViews so it overrides whatever type came in, and before
	 * prepareTransaction runs.
	 */
	@Override
	public void initViews() {
		super.initViews();
		transaction.type = TransactionType.EXPENSE;
		prepareTransaction();
	}

	@Override
	protected void refreshViews() {
		attrListView.addAttr(createImageAttrView());
		attrListView.addAttr(createRateToBaseView());
		attrListView.addAttr(registerImageDeleteListener());
		attrListView.addAttr(unregisterImageDeleteListener());
		attrListView.addAttr(registerViewRecreateListener());
		attrListView.addAttr(createCategoryAttrView());
		attrListView.addAttr(createAccountView());
		attrListView.addAttr(createRateToAccountView());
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
	}

}
