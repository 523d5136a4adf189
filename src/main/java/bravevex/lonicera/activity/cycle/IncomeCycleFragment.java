/*
 * Recurring-income editor: it forces the plan type to INCOME and uses the same row layout as the
 * expense editor, but without a budget row.
 */
package bravevex.lonicera.activity.cycle;

import android.os.Bundle;

import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

/**
 * 编辑周期性收入的Fragment
 */
public class IncomeCycleFragment extends BaseCycleFragment {
	/**
	 * The plan travels as a serializable argument under key "t", the same key the other cycle
	 * editors use.
	 */
	public static IncomeCycleFragment newInstance(Transaction transaction) {
		IncomeCycleFragment fragment = new IncomeCycleFragment();
		Bundle args = new Bundle();
		args.putSerializable("t", transaction);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * super.initViews runs first, then the type is overwritten with INCOME before
	 * prepareTransaction.
	 */
	@Override
	public void initViews() {
		super.initViews();
		transaction.type = TransactionType.INCOME;
		prepareTransaction();
	}

	/**
	 * Rows appear in the order they are added. The project, merchant and tag rows depend on
	 * settings, and no budget row is added.
	 */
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
	}

}
