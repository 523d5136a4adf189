/*
 * One period of an installment plan, with its principal and service charge, and the means to turn
 * it into a ledger transaction. toTransaction builds a transfer for the principal or an expense
 * for the charge. It takes or creates the matching category and sets the transfer direction from
 * the period number. Last, it fills the exchange rates from the transaction's currency to each
 * currency code that was set. The transaction id comes from TransactionDao.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.buxiang.jizhang.R;

import java.io.Serializable;

import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.database.TransactionDao;

/**
 * 分期付款项目
 */
public class InstallmentItem implements Serializable, Cloneable {
    public long id;
    
    /**
     * 分期付款id
     */
    public long projectId;
    /**
     * 账户id
     */
    public long accountId;
    /**
     * 期号
     */
    public int period;
    
    /**
     * 本金（每期的本金数额）
     */
    public double principal;
    /**
     * 手续费
     */
    public double serviceCharge;
    /**
     * 已付款
     */
    public boolean paid;
    /**
     * 已结算
     */
    public boolean settled;
    public long createTime;
    /**
     * 最后修改时间
     */
    public long updateTime;

    public InstallmentItem() {
        this.paid = false;
        this.settled = false;
    }

    /**
     * Value 1 gives the order label or the principal-chargeback label. Value 2 gives the one-time
     * or the per-period service charge label. Period 0 picks the first label of each pair, and any
     * other value throws.
     */
    private String getTypeLabel(Context context, RepaymentComponent repaymentComponent) {
        switch (repaymentComponent.value) {
            case 1:
                if (this.period == 0) {
                    return context.getResources().getString(R.string.installment_order);
                }
                return context.getResources().getString(R.string.installment_principal_chargeback);
            case 2:
                if (this.period == 0) {
                    return context.getResources().getString(R.string.installment_onetime_service_charge);
                }
                return context.getResources().getString(R.string.installment_service_charge);
            default:
                throw new IllegalArgumentException("unknown value:" + repaymentComponent.value);
        }
    }

    /**
     * The principal goes to a top-level transfer category (parentId -1). Charges go under the
     * expense category named by app_handling_charge when it exists, is not deprecated and is
     * visible; otherwise they go to the top level. The leaf is fetched or created by the label
     * from getTypeLabel.
     */
    private Category2 buildCategory(Context context, SQLiteDatabase database, RepaymentComponent repaymentComponent) {
        TransactionType transactionType;
        long parentId = -1;
        if (repaymentComponent == RepaymentComponent.PRINCIPAL) {
            transactionType = TransactionType.TRANSFER;
        } else {
            transactionType = TransactionType.EXPENSE;
            Category2 category = CategoryDao.findByTypeAndName(database, transactionType, context.getString(R.string.app_handling_charge));
            if (category != null && !category.deprecated && category.visibility == Visibility.VISIBLE) {
                parentId = category.categoryId;
            }
        }

        Category2 result = CategoryDao.getOrCreate(database, transactionType, parentId, getTypeLabel(context, repaymentComponent));
        return result;
    }

    /**
     * Every rate converts from the transaction's currency. baseRate is always set. The account,
     * out and in rates are 0 when their currency code is empty.
     */
    private void fillAmounts(Transaction transaction, ExchangeRates exchangeRates) {
        transaction.baseRate = exchangeRates.convert(transaction.currencyCode, transaction.baseCurrencyCode);

        if (!TextUtils.isEmpty(transaction.accountCurrencyCode)) {
            transaction.accountRate = exchangeRates.convert(transaction.currencyCode, transaction.accountCurrencyCode);
        } else {
            transaction.accountRate = 0;
        }

        if (!TextUtils.isEmpty(transaction.outCurrencyCode)) {
            transaction.outRate = exchangeRates.convert(transaction.currencyCode, transaction.outCurrencyCode);
        } else {
            transaction.outRate = 0;
        }

        if (!TextUtils.isEmpty(transaction.inCurrencyCode)) {
            transaction.inRate = exchangeRates.convert(transaction.currencyCode, transaction.inCurrencyCode);
        } else {
            transaction.inRate = 0;
        }
    }

    public String getPeriodLabel(Context context) {
        if (this.period == 0) {
            return context.getResources().getString(R.string.installment_order);
        } else {
            return context.getResources().getString(R.string.installment_period_which, this.period);
        }
    }

    /**
     * A field-by-field copy through Object.clone. Every field is a primitive, so the copy shares
     * no state with this item. Because the class implements Cloneable, the catch is there only to
     * satisfy the compiler.
     */
    public InstallmentItem copy() {
        try {
            return (InstallmentItem) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Delegates to copy, so both methods give the same result.
     */
    @Override
    public Object clone() {
        return copy();
    }

    public Transaction toTransaction(Context context, SQLiteDatabase database, AccountBook accountBook, Account account, Account targetAccount,
                                     ExchangeRates exchangeRates, RepaymentComponent repaymentComponent) {
        // A fee of zero or less produces no charge transaction, and the caller gets null. A
        // principal transaction is built whatever its amount.
        if (repaymentComponent == RepaymentComponent.CHARGE && serviceCharge <= 0) {
            return null;
        }
        Transaction transaction = new Transaction();
        transaction.id = TransactionDao.newId(database);
        // The posting date is this item's createTime in seconds, while the transaction's own
        // createTime is the current time.
        transaction.datePosted = (int) (this.createTime / 1000);
        transaction.createTime = (int) (System.currentTimeMillis() / 1000);
        transaction.baseCurrencyCode = accountBook.currencyCode;
        // Without an account, the account book's currency is used as the transaction currency.
        transaction.currencyCode = account != null ? account.currencyCode : accountBook.currencyCode;
        Category2 category = buildCategory(context, database, repaymentComponent);
        if (category != null) {
            transaction.categoryId = category.categoryId;
            transaction.categoryName = category.name;
        }
        // All three account ids start at -1, and only the sides that apply are filled in below.
        transaction.accountId = -1;
        transaction.outAccountId = -1;
        transaction.inAccountId = -1;

        if (repaymentComponent == RepaymentComponent.PRINCIPAL) {
            transaction.type = TransactionType.TRANSFER;
            transaction.subtype = TransactionSubtype.TRANSFER_INSTALLMENT_PRINCIPAL;
            // Principal transfers are stored as positive amounts.
            transaction.amount = Math.abs(this.principal);
            if (account != null) {
                // Period 0 moves money from targetAccount into account. Later periods move it from
                // account into targetAccount. A null account or targetAccount leaves that side at
                // -1.
                if (this.period > 0) {
                    // 还款
                    transaction.outAccountId = account.id;
                    transaction.outCurrencyCode = account.currencyCode;
                } else {
                    // 放款
                    transaction.inAccountId = account.id;
                    transaction.inCurrencyCode = account.currencyCode;
                }
            }
            if (targetAccount != null) {
                if (this.period > 0) {
                    // 还款
                    transaction.inAccountId = targetAccount.id;
                    transaction.inCurrencyCode = targetAccount.currencyCode;
                } else {
                    // 放款
                    transaction.outAccountId = targetAccount.id;
                    transaction.outCurrencyCode = targetAccount.currencyCode;
                }
            }
        } else {
            transaction.type = TransactionType.EXPENSE;
            transaction.subtype = TransactionSubtype.EXPENSE_INSTALLMENT_CHARGE;
            // Charge expenses are stored as negative amounts, whatever the sign of serviceCharge.
            transaction.amount = -Math.abs(this.serviceCharge);
            if (account != null) {
                transaction.accountId = account.id;
                transaction.accountCurrencyCode = account.currencyCode;
            }
        }

        // Runs last because the rates depend on the currency codes set above.
        fillAmounts(transaction, exchangeRates);

        return transaction;
    }

}
