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
		attrListView.addItem(createImageAttrView());
		attrListView.addItem(createRateToBaseView());
		attrListView.addItem(registerImageDeleteListener());
		attrListView.addItem(unregisterImageDeleteListener());
		attrListView.addItem(registerViewRecreateListener());
		attrListView.addItem(createCategoryAttrView());
		attrListView.addItem(createTransferOutView());
		attrListView.addItem(createRateToOutView());
		attrListView.addItem(createTransferInView());
		attrListView.addItem(createRateToInView());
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
		// Only transfers get the charge row. Its ids are set before it is added to the list.
		AttrItem chargeAttrView = createChargeView();
		chargeAttrView.setPrimaryId(4);
		chargeAttrView.setSecondaryId(0);
		attrListView.addItem(chargeAttrView);
	}

}
