/*
 * Recurring-transfer editor: it forces the plan type to TRANSFER and replaces the single account
 * row with transfer-out and transfer-in rows, each followed by its rate row. It is the only cycle
 * editor that adds the handling-charge row.
 */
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
	 * The plan travels as a serializable argument under key "t".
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
		// The type is overwritten with TRANSFER only after super.initViews, and before
		// prepareTransaction.
		super.initViews();
		transaction.type = TransactionType.TRANSFER;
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
		// The outgoing and incoming account rows each come right after their own rate rows'
		// counterparts, replacing the account and account-rate pair of the other editors.
		attrListView.addAttr(createTransferOutView());
		attrListView.addAttr(createRateToOutView());
		attrListView.addAttr(createTransferInView());
		attrListView.addAttr(createRateToInView());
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
		// The charge row is added last and given primary id 4 and secondary id 0.
		AttrItem chargeAttrView = createChargeView();
		chargeAttrView.setPrimaryId(4);
		chargeAttrView.setSecondaryId(0);
		attrListView.addAttr(chargeAttrView);
	}

}
