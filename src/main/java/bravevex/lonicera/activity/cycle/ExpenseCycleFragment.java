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
		attrListView.addView(createImageAttrView());
		attrListView.addView(createRateToBaseView());
		attrListView.addView(registerImageDeleteListener());
		attrListView.addView(unregisterImageDeleteListener());
		attrListView.addView(registerViewRecreateListener());
		attrListView.addView(createCategoryAttrView());
		attrListView.addView(createAccountView());
		attrListView.addView(createRateToAccountView());
		if (getSettingsStore().isDisplayProject()) {
			attrListView.addView(createProjectView());
		}
		if (getSettingsStore().isDisplayMerchant()) {
			attrListView.addView(createMerchantView());
		}
		attrListView.addView(createNotesView());
		if (getSettingsStore().isDisplayTag()) {
			attrListView.addView(createTagView());
		}
		attrListView.addView(createBudgetView());
	}

}
