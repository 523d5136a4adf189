package bravevex.lonicera.activity.cycle;

import android.os.Bundle;

import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

/**
 * 编辑周期性支出的Fragment
 */
public class ExpenseCycleFragment extends BaseCycleFragment {
	/**
	 * The plan travels in the "t" argument, the same key the other cycle fragments use.
	 */
	public static ExpenseCycleFragment newInstance(Transaction transaction) {
		ExpenseCycleFragment fragment = new ExpenseCycleFragment();
		Bundle args = new Bundle();
		args.putSerializable("t", transaction);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void initViews() {
		super.initViews();
		// The type is set after super.initViews() and before prepareTransaction(), so the latter
		// sees an expense.
		transaction.type = TransactionType.EXPENSE;
		prepareTransaction();
	}

	@Override
	protected void refreshViews() {
		attrListView.addItem(createImageAttrView());
		attrListView.addItem(createRateToBaseView());
		attrListView.addItem(registerImageDeleteListener());
		attrListView.addItem(unregisterImageDeleteListener());
		attrListView.addItem(registerViewRecreateListener());
		attrListView.addItem(createCategoryAttrView());
		attrListView.addItem(createAccountView());
		attrListView.addItem(createRateToAccountView());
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
	}

}
