package bravevex.lonicera.activity.cycle;

import android.os.Bundle;

import bravevex.lonicera.activity.transactions.add.AttrItem;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

/**
 * 编辑周期性转账的Fragment
 */
public class TransferCycleFragment extends BaseCycleFragment {

	/**
	 * The plan travels in the "t" argument, the same key the other cycle fragments use.
	 */
	public static TransferCycleFragment newInstance(Transaction transaction) {
		TransferCycleFragment fragment = new TransferCycleFragment();
		Bundle args = new Bundle();
		args.putSerializable("t", transaction);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void initViews() {
		super.initViews();
		// The type is set after super.initViews() and before prepareTransaction(), so the latter
		// sees a transfer.
		transaction.type = TransactionType.TRANSFER;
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
		attrListView.addView(createTransferOutView());
		attrListView.addView(createRateToOutView());
		attrListView.addView(createTransferInView());
		attrListView.addView(createRateToInView());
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
		// Only transfers get the charge row. Its ids are set before it is added to the list.
		AttrItem chargeAttrView = createChargeView();
		chargeAttrView.setPrimaryId(4);
		chargeAttrView.setSecondaryId(0);
		attrListView.addView(chargeAttrView);
	}

}
