/*
 * Shows one borrowing, lending or reimbursement record, loaded as a Transfer by id. The screen
 * lists its remaining balance, its total, the amount paid so far and the transactions linked to
 * it, and it lets the user rename, settle or hide the record. loadState reads the id, the account
 * book, the currency symbol and the exchange rates, and initViews then builds the title buttons,
 * the three lists and their click handlers. onDataRefreshed reloads the record from RepaymentDao
 * and repaints every label and list. Each dialog writes its change to the database and calls
 * refreshData(true) so that the screen is repainted.
 */
package bravevex.lonicera.activity.repayment;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.AttachFileDao;
import bravevex.lonicera.database.RepaymentDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.ThrottledClickListener;

public class RepaymentDetailActivity extends TitleActivity {

    /**
     * 表单ID
     */
    private long repaymentId = -1;

    /**
     * Reloaded on every refresh. It is null when the id is not positive or no record was found, so
     * each handler that needs it returns early on null.
     */
    private Transfer repayment = null;

    /**
     * These are the header views for the balance, the total and the paid amount, followed by three
     * sections. The lend section holds the opening transfers, the payment section holds the
     * repayment or receipt transfers, and the settle section holds every other linked record.
     */
    private TextView leftLabelTv;
    private TextView leftAmountTv;
    private TextView settleTv;
    private TextView totalTv;
    private TextView totalAmountTv;
    private TextView paymentTv;
    private TextView paymentAmountTv;
    private TextView lendTransTv;
    private ImageView lendTransAddIv;
    private LinearView lendTransLv;
    private View lendTransDivider;
    private TextView lendTransMoreTv;
    private TextView paymentTransTv;
    private ImageView paymentTransAddIv;
    private LinearView paymentTransLv;
    private View paymentTransDivider;
    private TextView paymentTransMoreTv;
    private LinearLayout settleTransLl;
    private TextView settleTransTv;
    private LinearView settleTransLv;
    private View settleTransDivider;
    private TextView settleTransMoreTv;

    /**
     * Current account book. Its currencyCode is the currency for every settle record and is used
     * to find or create the offset account.
     */
    private AccountBook book;
    /**
     * Holds the currency symbol taken from Currencies in loadState, not the code, and is passed as
     * the unit to each formatCurrency call on this screen.
     */
    private String currencyCode;

    /**
     * Each dialog is kept so it can be dismissed before a new one replaces it and again in
     * onDestroy.
     */
    private EditDialog renameDialog;
    private ConfirmCheckDialog deleteDialog;
    private ConfirmDialog settleDialog;

    private TransactionAdapter lendTransAdapter;
    private TransactionAdapter paymentTransAdapter;
    private TransactionAdapter settleTransAdapter;

    /**
     * Stays null if the rates fail to load. buildSettleRecord then writes -1 as the account rate.
     */
    private ExchangeRates store;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reapyment_detail);

        // Sets repaymentId, the book, the symbol and the rates, which the click handlers and
        // onDataRefreshed read later.
        loadState(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any dialog still showing so that it does not stay attached to a window that is
        // closing.
        if (settleDialog != null) {
            settleDialog.dismiss();
            settleDialog = null;
        }

        if (renameDialog != null) {
            renameDialog.dismiss();
            renameDialog = null;
        }

        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a positive id is stored. On restore, a bundle without the key gives -1, and the
        // intent is not consulted once a bundle exists.
        if (repaymentId > 0) {
            outState.putLong("repaymentId", repaymentId);
        }
    }

    private void initViews() {
        // Turns off the title's "more" menu and adds rename and delete buttons. The buttons get
        // 12dp and 16dp of side padding and the title foreground tint.
        setMoreEnabled(false);
        ImageView renameIV = addActionButton(R.drawable.ic_action_edit,
                0, null, getString(R.string.com_rename));
        renameIV.setPadding(DensityUtils.dpToPx(RepaymentDetailActivity.this, 12), 0,
                DensityUtils.dpToPx(RepaymentDetailActivity.this, 12), 0);
        renameIV.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        renameIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });

        ImageView deleteIv = addActionButton(R.drawable.ic_delete_black_24dp, 0, null,
                getString(R.string.app_delete));
        deleteIv.setPadding(DensityUtils.dpToPx(this, 16), 0,
                DensityUtils.dpToPx(this, 16), 0);
        deleteIv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        deleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });

        leftLabelTv = (TextView) findViewById(R.id.left_tv);
        leftAmountTv = (TextView) findViewById(R.id.left_amount_tv);

        settleTv = (TextView) findViewById(R.id.settle_tv);
        totalTv = (TextView) findViewById(R.id.total_tv);
        totalAmountTv = (TextView) findViewById(R.id.total_amount_tv);
        paymentTv = (TextView) findViewById(R.id.payment_tv);
        paymentAmountTv = (TextView) findViewById(R.id.payment_amount_tv);

        lendTransTv = (TextView) findViewById(R.id.lend_trans_tv);
        lendTransAddIv = (ImageView) findViewById(R.id.lend_trans_add_iv);
        lendTransAddIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        lendTransLv = (LinearView) findViewById(R.id.lend_trans_lv);
        lendTransDivider = (View) findViewById(R.id.lend_trans_divider);
        lendTransMoreTv = (TextView) findViewById(R.id.lend_trans_more_tv);

        paymentTransTv = (TextView) findViewById(R.id.payment_trans_tv);
        paymentTransAddIv = (ImageView) findViewById(R.id.payment_trans_add_iv);
        paymentTransAddIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        paymentTransLv = (LinearView) findViewById(R.id.payment_trans_lv);
        paymentTransDivider = (View) findViewById(R.id.payment_trans_divider);
        paymentTransMoreTv = (TextView) findViewById(R.id.payment_trans_more_tv);

        settleTransLl = (LinearLayout) findViewById(R.id.settle_trans_ll);
        settleTransTv = (TextView) findViewById(R.id.settle_trans_tv);
        settleTransLv = (LinearView) findViewById(R.id.settle_trans_lv);
        settleTransDivider = findViewById(R.id.settle_trans_divider);
        settleTransMoreTv = (TextView) findViewById(R.id.settle_trans_more_tv);

        // A single 1px-high divider layout with 16dp side margins, shared by all three transaction
        // lists.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        layoutParams.leftMargin = DensityUtils.dpToPx(getApplicationContext(), 16);
        layoutParams.rightMargin = DensityUtils.dpToPx(getApplicationContext(), 16);
        lendTransLv.setDividerLayoutParams(layoutParams);
        lendTransLv.setDividerEnabled(true);
        lendTransLv.setDividerResource(R.color.skin_content_divider);
        lendTransAdapter = new TransactionAdapter();
        lendTransLv.setAdapter(lendTransAdapter);

        paymentTransLv.setDividerLayoutParams(layoutParams);
        paymentTransLv.setDividerEnabled(true);
        paymentTransLv.setDividerResource(R.color.skin_content_divider);
        paymentTransAdapter = new TransactionAdapter();
        paymentTransLv.setAdapter(paymentTransAdapter);

        settleTransLv.setDividerLayoutParams(layoutParams);
        settleTransLv.setDividerEnabled(true);
        settleTransLv.setDividerResource(R.color.skin_content_divider);
        settleTransAdapter = new TransactionAdapter();
        settleTransLv.setAdapter(settleTransAdapter);

        // If the remaining amount is exactly 0, the record is marked settled directly and no extra
        // transaction is needed. Any other amount, such as 50 still owed or -20 overpaid, opens
        // the confirm dialog, which also books the difference.
        settleTv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (repayment == null) {
                    return;
                }
                if (repayment.remaining == 0) {
                    repayment.settled = true;
                    RepaymentDao.update(getMainDatabase(), repayment);
                    refreshData(true);
                } else {
                    showSettleDialog();
                }
            }
        });

        // Maps the record type to the subtype of its opening transfer: BORROWING to
        // TRANSFER_BORROWING, LENDING to TRANSFER_LENDING and REIMBURSEMENT to
        // TRANSFER_REIMBURSEMENT_LENDING. The record's endTime and id are passed along. Any other
        // type does nothing.
        lendTransAddIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (repayment == null) {
                    return;
                }
                if (repayment.type == Transfer.TransferType.BORROWING) {
                    ActivityNavigator.openAddRepaymentTransaction(RepaymentDetailActivity.this, TransactionSubtype.TRANSFER_BORROWING,
                            repayment.endTime, repayment.id);
                } else if (repayment.type == Transfer.TransferType.LENDING) {
                    ActivityNavigator.openAddRepaymentTransaction(RepaymentDetailActivity.this,
                            TransactionSubtype.TRANSFER_LENDING,
                            repayment.endTime, repayment.id);
                } else if (repayment.type == Transfer.TransferType.REIMBURSEMENT) {
                    ActivityNavigator.openAddRepaymentTransaction(RepaymentDetailActivity.this,
                            TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING,
                            repayment.endTime, repayment.id);
                }
            }
        });
        // Maps the type to the paying-back subtype: BORROWING to TRANSFER_REPAYMENT, LENDING to
        // TRANSFER_RECEIPT and REIMBURSEMENT to TRANSFER_REIMBURSEMENT_RECEIPT.
        paymentTransAddIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (repayment == null) {
                    return;
                }
                if (repayment.type == Transfer.TransferType.BORROWING) {
                    ActivityNavigator.openAddRepaymentTransaction(RepaymentDetailActivity.this,
                            TransactionSubtype.TRANSFER_REPAYMENT,
                            repayment.endTime, repayment.id);
                } else if (repayment.type == Transfer.TransferType.LENDING) {
                    ActivityNavigator.openAddRepaymentTransaction(RepaymentDetailActivity.this,
                            TransactionSubtype.TRANSFER_RECEIPT,
                            repayment.endTime, repayment.id);
                } else if (repayment.type == Transfer.TransferType.REIMBURSEMENT) {
                    ActivityNavigator.openAddRepaymentTransaction(RepaymentDetailActivity.this,
                            TransactionSubtype.TRANSFER_REIMBURSEMENT_RECEIPT,
                            repayment.endTime, repayment.id);
                }
            }
        });
        // Opens the full list, newest first, limited to transfers of this record with the same
        // opening subtype that the add button uses. The section's current heading becomes the
        // filter label.
        lendTransMoreTv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (repayment == null) {
                    return;
                }
                TransactionFilter filter = new TransactionFilter();
                filter.label = lendTransTv.getText().toString().trim();
                filter.type = TransactionType.TRANSFER;
                filter.repaymentId = repaymentId;
                filter.sortOrder = TransactionFilter.SortOrder.DATE_DESC;
                if (repayment.type == Transfer.TransferType.BORROWING) {
                    filter.subtype = TransactionSubtype.TRANSFER_BORROWING;
                } else if (repayment.type == Transfer.TransferType.LENDING) {
                    filter.subtype = TransactionSubtype.TRANSFER_LENDING;
                } else if (repayment.type == Transfer.TransferType.REIMBURSEMENT) {
                    filter.subtype = TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING;
                }
                ActivityNavigator.openTransactions(RepaymentDetailActivity.this, filter);
            }
        });
        // Same as the lend link, but it filters on the paying-back subtype of each type.
        paymentTransMoreTv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (repayment == null) {
                    return;
                }
                TransactionFilter filter = new TransactionFilter();
                filter.label = paymentTransTv.getText().toString().trim();
                filter.type = TransactionType.TRANSFER;
                filter.repaymentId = repaymentId;
                filter.sortOrder = TransactionFilter.SortOrder.DATE_DESC;
                if (repayment.type == Transfer.TransferType.BORROWING) {
                    filter.subtype = TransactionSubtype.TRANSFER_REPAYMENT;
                } else if (repayment.type == Transfer.TransferType.LENDING) {
                    filter.subtype = TransactionSubtype.TRANSFER_RECEIPT;
                } else if (repayment.type == Transfer.TransferType.REIMBURSEMENT) {
                    filter.subtype = TransactionSubtype.TRANSFER_REIMBURSEMENT_RECEIPT;
                }
                ActivityNavigator.openTransactions(RepaymentDetailActivity.this, filter);
            }
        });
        // Needs no null check because it uses only repaymentId. The where clause keeps linked
        // records whose type is anything but TRANSFER.
        settleTransMoreTv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                TransactionFilter filter = new TransactionFilter();
                filter.label = settleTransTv.getText().toString().trim();
                filter.whereClause = "type!=" + String.valueOf(TransactionType.TRANSFER.code);
                filter.repaymentId = repaymentId;
                filter.sortOrder = TransactionFilter.SortOrder.DATE_DESC;
                ActivityNavigator.openTransactions(RepaymentDetailActivity.this, filter);
            }
        });
    }

    /**
     * 显示结清对话框
     */
    private void showSettleDialog() {
        // A dialog left over from an earlier tap is dismissed before the new one replaces the
        // field.
        if (settleDialog != null) {
            settleDialog.dismiss();
        }

        // Null when there is no record or nothing remains, and then no dialog is shown.
        final Transaction settleRecord = buildSettleRecord();
        if (settleRecord == null) {
            return;
        }

        String message;
        // Each of the six subtypes that buildSettleRecord can assign selects its own message.
        int messageResId = 0;
        if (settleRecord.subtype == TransactionSubtype.INCOME_DEBT_RELIEF) {
            messageResId = R.string.repayment_settle_debt_relief;
        }
        if (settleRecord.subtype == TransactionSubtype.EXPENSE_BORROWING_INTEREST) {
            messageResId = R.string.repayment_settle_borrowing_interest;
        }
        if (settleRecord.subtype == TransactionSubtype.EXPENSE_LENDING_BAD_DEBT) {
            messageResId = R.string.repayment_settle_lending_bad_debt;
        }
        if (settleRecord.subtype == TransactionSubtype.INCOME_LENDING_INTEREST) {
            messageResId = R.string.repayment_settle_lending_interest;
        }
        if (settleRecord.subtype == TransactionSubtype.EXPENSE_REIMBURSEMENT_BAD_DEBT) {
            messageResId = R.string.repayment_settle_reimbursement_bad_debt;
        }
        if (settleRecord.subtype == TransactionSubtype.INCOME_REIMBURSEMENT_ALLOWANCE) {
            messageResId = R.string.repayment_settle_reimbursement_allowance;
        }
        // The message gets three arguments: the absolute amount, the signed amount and the subtype
        // name. For a record amount of -50 these are 50 and -50, both formatted to 2 decimals with
        // the book's symbol.
        message = getString(messageResId, FormatUtils.formatCurrency(getApplicationContext(), Math.abs(settleRecord.amount), 2, currencyCode),
                FormatUtils.formatCurrency(getApplicationContext(), settleRecord.amount, 2, currencyCode),
                settleRecord.subtype.getName(getApplicationContext()));

        settleDialog = new ConfirmDialog(this);
        settleDialog.setTitle(R.string.repayment_settle);
        settleDialog.setMessage(message);
        // The record is built before the dialog opens, so its id and timestamps are fixed at that
        // moment. Confirming inserts the record, marks the transfer settled, saves it and repaints
        // the screen.
        settleDialog.setDoneButton(R.string.com_ok, new ThrottledClickListener() {
            @Override
            public void onSingleClick(View v) {
                settleDialog.dismiss();

                TransactionDao.insert(getMainDatabase(), settleRecord);

                repayment.settled = true;
                RepaymentDao.update(getMainDatabase(), repayment);

                refreshData(true);
            }
        });
        settleDialog.show();
    }

    /**
     * Builds, but does not save, the transaction that closes the gap between what was agreed and
     * what was paid. The sign of remaining chooses between income and expense.
     */
    private Transaction buildSettleRecord() {
        if (repayment == null || repayment.remaining == 0) {
            return null;
        }

        Transaction result = new Transaction();
        // A fresh id comes from TransactionDao. The create time and posted date are both the
        // current time in whole seconds, cast to int.
        result.id = TransactionDao.newId(getMainDatabase());
        result.createTime = (int) (System.currentTimeMillis() / 1000);
        result.datePosted = result.createTime;
        // debtId links the record back to this transfer. installmentId takes the transfer's
        // endTime, the same value the add buttons pass.
        result.debtId = repayment.id;
        result.installmentId = repayment.endTime;
        Account account = null;
        // remaining equals total minus paid, as onDataRefreshed shows. For example, borrowing 1000
        // and repaying 900 leaves remaining at 100, which becomes INCOME_DEBT_RELIEF, while
        // repaying 1050 leaves -50, which becomes EXPENSE_BORROWING_INTEREST. Lending and
        // reimbursement reverse this: a positive remaining is a bad-debt expense and a negative
        // one is interest or allowance income.
        if (repayment.type == Transfer.TransferType.BORROWING) {
            if (repayment.remaining > 0) {
                result.type = TransactionType.INCOME;
                result.subtype = TransactionSubtype.INCOME_DEBT_RELIEF;
            } else {
                result.type = TransactionType.EXPENSE;
                result.subtype = TransactionSubtype.EXPENSE_BORROWING_INTEREST;
            }
            account = AccountDao.getOrCreateBorrowingAccount(getApplicationContext(), getMainDatabase(), book.currencyCode);
        } else if (repayment.type == Transfer.TransferType.LENDING) {
            if (repayment.remaining > 0) {
                result.type = TransactionType.EXPENSE;
                result.subtype = TransactionSubtype.EXPENSE_LENDING_BAD_DEBT;
            } else {
                result.type = TransactionType.INCOME;
                result.subtype = TransactionSubtype.INCOME_LENDING_INTEREST;
            }
            account = AccountDao.getOrCreateLendingAccount(getApplicationContext(), getMainDatabase(), book.currencyCode);
        } else if (repayment.type == Transfer.TransferType.REIMBURSEMENT) {
            if (repayment.remaining > 0) {
                result.type = TransactionType.EXPENSE;
                result.subtype = TransactionSubtype.EXPENSE_REIMBURSEMENT_BAD_DEBT;
            } else {
                result.type = TransactionType.INCOME;
                result.subtype = TransactionSubtype.INCOME_REIMBURSEMENT_ALLOWANCE;
            }
            account = AccountDao.getOrCreateReimbursementAccount(getApplicationContext(), getMainDatabase(), book.currencyCode);
        }

        // The sign follows the chosen type. The debt-relief example gives +100, and a lending bad
        // debt of 100 gives -100.
        if (result.type == TransactionType.INCOME) {
            result.amount = Math.abs(repayment.remaining);
        } else if (result.type == TransactionType.EXPENSE) {
            result.amount = -Math.abs(repayment.remaining);
        }

        // When the subtype has no category, categoryId keeps its default value.
        Category2 category = result.subtype.getCategory(getApplicationContext(), getMainDatabase());
        if (category != null) {
            result.categoryId = category.categoryId;
        }

        // The record is kept in the book's currency, and that is also its base currency, so the
        // base rate is 1.
        result.currencyCode = book.currencyCode;
        result.baseCurrencyCode = book.currencyCode;
        result.baseRate = 1;

        if (account != null) {
            result.accountId = account.id;
            result.accountCurrencyCode = account.currencyCode;
            // Converts from the book currency to the offset account's currency using the loaded
            // rates, or stores -1 when the rates could not be read.
            result.accountRate = store != null ? store.convert(result.currencyCode, account.currencyCode) : -1;
        }

        return result;
    }

    /**
     * Opens a confirm dialog with a checkbox. Confirming hides the record and, when the box is
     * ticked, also deletes its linked transactions.
     */
    private void showDeleteDialog() {
        if (repayment == null) {
            return;
        }

        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }

        deleteDialog = new ConfirmCheckDialog(this);
        deleteDialog.setTitle(repayment.name);
        // Reimbursement records get their own message and checkbox text. Borrowing and lending
        // share the other pair.
        if (repayment.type == Transfer.TransferType.REIMBURSEMENT) {
            deleteDialog.setMessage(R.string.repayment_reimbursement_delete_message);
            deleteDialog.setCheckText(R.string.repayment_reimbursement_delete_check_text);
        } else {
            deleteDialog.setMessage(R.string.repayment_delete_message);
            deleteDialog.setCheckText(R.string.repayment_delete_check_text);
        }
        // Unsettled records start with the box ticked, so their linked transactions are deleted by
        // default. Settled records start unticked.
        deleteDialog.setChecked(!repayment.settled);
        deleteDialog.getDoneView().setTextColor(getResources().getColor(R.color.red_light));

        deleteDialog.setDoneButton(R.string.app_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();

                // The record is marked INVISIBLE rather than removed from the database.
                // Transactions are deleted only when the box is ticked at the moment of the click.
                RepaymentDao.updateVisibility(getMainDatabase(), repayment.id, Visibility.INVISIBLE);
                if (deleteDialog.isChecked()) {
                    TransactionDao.deleteByRepayment(getMainDatabase(), repayment.id);
                }

                // Runs after both database changes, so the refresh sees the hidden record and any
                // deleted transactions before the screen closes.
                refreshAllData();

                finish();

                showToast(R.string.com_deleted);
            }
        });
        deleteDialog.show();
    }

    /**
     * 从缓存和Intent中载入状态参数
     */
    private void loadState(Bundle savedInstanceState) {
        // A saved bundle takes priority over the launching intent, and both default to -1.
        repaymentId = savedInstanceState != null ? savedInstanceState.getLong("repaymentId", -1)
                : getIntent().getLongExtra("repaymentId", -1);

        book = getAccountBook();
        // Only the symbol is kept. The book's code itself is read from book wherever it is needed.
        currencyCode = Currencies.getCurrency(getApplicationContext(), book.currencyCode).symbol;
        // A failed read is only logged, and store stays null.
        try {
            store = ExchangeRates.load(getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();

        // Reloads the record on every refresh, so changes saved from other screens appear here. If
        // the record is missing, the views keep whatever they showed before.
        repayment = repaymentId > 0 ? RepaymentDao.getById(getMainDatabase(), repaymentId) : null;
        if (repayment == null) {
            return;
        }

        setTitleText(repayment.name);

        // Borrowing shows the amount in red and the other types show it in green. The label
        // depends on the sign of remaining, and the amount is shown as an absolute value: a
        // lending record with remaining -30 reads as over-received by 30.00.
        if (repayment.type == Transfer.TransferType.BORROWING) {
            leftAmountTv.setTextColor(getResources().getColor(R.color.red));
            if (repayment.remaining >= 0) {
                leftLabelTv.setText(R.string.repayment_remaining_payable);
            } else {
                leftLabelTv.setText(R.string.repayment_repayment_over);
            }
        } else {
            leftAmountTv.setTextColor(getResources().getColor(R.color.green));
            if (repayment.remaining >= 0) {
                leftLabelTv.setText(R.string.repayment_remaining_receivable);
            } else {
                leftLabelTv.setText(R.string.repayment_receipt_over);
            }
        }
        leftAmountTv.setText(FormatUtils.formatCurrency(getApplicationContext(), Math.abs(repayment.remaining), 2, currencyCode));

        if (repayment.type == Transfer.TransferType.BORROWING) {
            totalTv.setText(R.string.repayment_total_borrowing);
        } else if (repayment.type == Transfer.TransferType.LENDING) {
            totalTv.setText(R.string.repayment_total_lending);
        } else if (repayment.type == Transfer.TransferType.REIMBURSEMENT) {
            totalTv.setText(R.string.repayment_total_reimbursement);
        }
        totalAmountTv.setText(FormatUtils.formatCurrency(getApplicationContext(), repayment.amount, 2, currencyCode));

        if (repayment.type == Transfer.TransferType.BORROWING) {
            paymentTv.setText(R.string.repayment_amount_repaid);
        } else if (repayment.type == Transfer.TransferType.LENDING || repayment.type == Transfer.TransferType.REIMBURSEMENT) {
            paymentTv.setText(R.string.repayment_amount_received);
        }
        // The paid amount is total minus remaining. For example, a total of 1000 with 100
        // remaining shows 900, and -50 remaining shows 1050.
        paymentAmountTv.setText(FormatUtils.formatCurrency(getApplicationContext(), repayment.amount - repayment.remaining, 2, currencyCode));

        if (repayment.type == Transfer.TransferType.BORROWING) {
            lendTransTv.setText(R.string.app_transfer_borrowing);
            paymentTransTv.setText(R.string.app_transfer_repayment);
        } else if (repayment.type == Transfer.TransferType.LENDING) {
            lendTransTv.setText(R.string.app_transfer_lending);
            paymentTransTv.setText(R.string.app_transfer_receipt);
        } else if (repayment.type == Transfer.TransferType.REIMBURSEMENT) {
            lendTransTv.setText(R.string.app_transfer_reimbursement);
            paymentTransTv.setText(R.string.app_transfer_receipt);
        }

        // A settled record shows a grey, disabled button, so the settle handler can run only for
        // unsettled records.
        if (repayment.settled) {
            settleTv.setText(R.string.repayment_settled);
            settleTv.setBackgroundResource(R.drawable.skin_content_press_background_round2);
            settleTv.setTextColor(getResources().getColor(R.color.skin_content_foreground_disabled));
            settleTv.setEnabled(false);
        } else {
            settleTv.setText(R.string.repayment_settle);
            settleTv.setBackgroundResource(R.drawable.app_item_bg_round_green2);
            settleTv.setTextColor(getResources().getColor(R.color.white));
            settleTv.setEnabled(true);
        }

        List<Transaction> lendTransList = new ArrayList<>();
        List<Transaction> paymentTransList = new ArrayList<>();
        List<Transaction> settleTransList = new ArrayList<>();

        // Linked transactions are split by subtype in the order listByRepayment returns them.
        // Anything that is neither an opening nor a paying-back transfer, such as a settle record,
        // goes to the third group.
        List<Transaction> records = TransactionDao.listByRepayment(getMainDatabase(), repaymentId);
        if (records != null && !records.isEmpty()) {
            for (int i = 0; i < records.size(); i++) {
                Transaction record = records.get(i);
                if (record.subtype == TransactionSubtype.TRANSFER_BORROWING
                        || record.subtype == TransactionSubtype.TRANSFER_LENDING
                        || record.subtype == TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING) {
                    lendTransList.add(record);
                } else if (record.subtype == TransactionSubtype.TRANSFER_RECEIPT
                        || record.subtype == TransactionSubtype.TRANSFER_REPAYMENT
                        || record.subtype == TransactionSubtype.TRANSFER_REIMBURSEMENT_RECEIPT) {
                    paymentTransList.add(record);
                } else {
                    settleTransList.add(record);
                }
            }
        }

        // At most three rows are shown. With five records, for example, the first three appear
        // along with the divider and the "more" link, which opens the full list.
        if (lendTransList.size() > 3) {
            lendTransDivider.setVisibility(View.VISIBLE);
            lendTransMoreTv.setVisibility(View.VISIBLE);
            lendTransList = lendTransList.subList(0, 3);
        } else {
            lendTransDivider.setVisibility(View.GONE);
            lendTransMoreTv.setVisibility(View.GONE);
        }
        lendTransAdapter.setItems(lendTransList);


        if (paymentTransList.size() > 3) {
            paymentTransDivider.setVisibility(View.VISIBLE);
            paymentTransMoreTv.setVisibility(View.VISIBLE);
            paymentTransList = paymentTransList.subList(0, 3);
        } else {
            paymentTransDivider.setVisibility(View.GONE);
            paymentTransMoreTv.setVisibility(View.GONE);
        }
        // setItems copies the rows into the adapter's own list, so the subList view is not kept.
        paymentTransAdapter.setItems(paymentTransList);

        // With no other records the whole block is hidden, and its adapter keeps whatever items it
        // held before.
        if (settleTransList.isEmpty()) {
            settleTransLl.setVisibility(View.GONE);
        } else {
            settleTransLl.setVisibility(View.VISIBLE);
            if (settleTransList.size() > 3) {
                this.settleTransDivider.setVisibility(View.VISIBLE);
                this.settleTransMoreTv.setVisibility(View.VISIBLE);
                settleTransList = settleTransList.subList(0, 3);
                settleTransAdapter.setItems(settleTransList);
            } else {
                this.settleTransDivider.setVisibility(View.GONE);
                this.settleTransMoreTv.setVisibility(View.GONE);
                settleTransAdapter.setItems(settleTransList);
            }
        }
    }

    /**
     * 显示重命名对话框
     */
    public void showRenameDialog() {
        if (repayment == null) {
            return;
        }

        if (renameDialog != null) {
            renameDialog.dismiss();
        }

        renameDialog = new EditDialog(RepaymentDetailActivity.this, true);
        renameDialog.setTitle(R.string.com_rename);
        // Names are limited to 128 characters. The current name is placed in the field with the
        // cursor at its end.
        renameDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        ViewUtils.setTextAndSelectEnd(renameDialog.getEditText(), repayment.name);
        renameDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = renameDialog.getText();
                // An empty name shows a hint and leaves the dialog open, so the record is never
                // saved with an empty name.
                if (TextUtils.isEmpty(name)) {
                    showToast(R.string.repayment_input_reimbursement_form_name_hint);
                    return;
                }

                renameDialog.dismiss();

                // The name is changed on the loaded object, the whole record is written back, and
                // the screen is repainted so the title shows the new name.
                repayment.name = name;
                RepaymentDao.update(getMainDatabase(), repayment);
                refreshData(true);
            }
        });
        renameDialog.show();
    }

    /**
     * Backs one of the three short lists with its own private list of transactions. Each row shows
     * one transaction and opens its editor when tapped.
     */
    private class TransactionAdapter extends BaseAdapter {
        private List<Transaction> items = new ArrayList<>();

        /**
         * Clears first, so a null or empty argument leaves the list empty before views are told to
         * redraw.
         */
        public void setItems(List<Transaction> items) {
            this.items.clear();
            if (items != null && !items.isEmpty()) {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the recycled view is ignored. Each list
            // holds at most three rows.
            View result = LayoutInflater.from(RepaymentDetailActivity.this)
                    .inflate(R.layout.main_home_transaction_item, null);
            final Transaction record = items.get(i);

            final TextView merchantTv = (TextView) result.findViewById(R.id.merchant_tv);
            final TextView amountTv = (TextView) result.findViewById(R.id.amount_tv);
            final TextView categoryTv = (TextView) result.findViewById(R.id.category_tv);
            TextView timeTv = (TextView) result.findViewById(R.id.time_tv);
            final ImageView imageIv = (ImageView) result.findViewById(R.id.image_iv);
            imageIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));

            // Runs a database lookup for each row to decide whether to show the attachment icon.
            boolean hasImage = AttachFileDao.hasTransactionFiles(getMainDatabase(), record.id);
            if (hasImage) {
                imageIv.setVisibility(View.VISIBLE);
            } else {
                imageIv.setVisibility(View.GONE);
            }

            // Each row uses its own transaction's currency symbol rather than the screen's book
            // symbol.
            String currencyUnit = Currencies.getCurrency(getApplicationContext(), record.currencyCode).symbol;
            amountTv.setText(FormatUtils.formatCurrency(getApplicationContext(), record.amount, 2, currencyUnit));
            // The layout's time, merchant and category views show the account name, the category
            // name and the transaction name respectively.
            timeTv.setText(record.getAccountName(getApplicationContext()));
            amountTv.setTextColor(record.getColor(RepaymentDetailActivity.this));
            merchantTv.setText(record.getCategoryName(getApplicationContext()));
            categoryTv.setText(record.getName(getApplicationContext(), false));

            // Tapping a row opens the editor for that transaction's id.
            result.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityNavigator.openEditTransaction(RepaymentDetailActivity.this, record.id);
                }
            });

            return result;
        }

    }
}
