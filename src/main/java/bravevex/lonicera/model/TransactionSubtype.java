package bravevex.lonicera.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.util2.StringUtils;

/**
 * Transaction subtype.
 */
public enum TransactionSubtype {

    /**
     * None
     */
    NONE(0),

    /**
     * Expense as missing
     */
    EXPENSE_MISSING(20),

    /**
     * Expense as borrowing interest
     */
    EXPENSE_BORROWING_INTEREST(21),

    /**
     * Expense as lending bad debt
     */
    EXPENSE_LENDING_BAD_DEBT(22),

    /**
     * Expense as reimbursement bad debt
     */
    EXPENSE_REIMBURSEMENT_BAD_DEBT(23),

    /**
     * Expense as refund
     */
    EXPENSE_REFUND(24),

    /**
     * Expense as handling charge
     */
    EXPENSE_HANDLING_CHARGE(25),

    /**
     * Expense as installment service charge
     */
    EXPENSE_INSTALLMENT_CHARGE(26),


    /**
     * Income as missing
     */
    INCOME_MISSING(40),

    /**
     * Income as debt relief
     */
    INCOME_DEBT_RELIEF(41),

    /**
     * Income as lending interest
     */
    INCOME_LENDING_INTEREST(42),

    /**
     * Income as reimbursement allowance
     */
    INCOME_REIMBURSEMENT_ALLOWANCE(43),

    /**
     * Income as refund
     */
    INCOME_REFUND(44),


    /**
     * Transfer as borrowing
     */
    TRANSFER_BORROWING(61),

    /**
     * Transfer as lending
     */
    TRANSFER_LENDING(62),

    /**
     * Transfer as repayment
     */
    TRANSFER_REPAYMENT(63),

    /**
     * Transfer as receipt
     */
    TRANSFER_RECEIPT(64),

    /**
     * Transfer as reimbursement lending
     */
    TRANSFER_REIMBURSEMENT_LENDING(65),

    /**
     * Transfer as reimbursement receipt
     */
    TRANSFER_REIMBURSEMENT_RECEIPT(66),

    /**
     * Transfer as installment principal
     */
    TRANSFER_INSTALLMENT_PRINCIPAL(67);


    /**
     * Codes are grouped: 2x expense, 4x income, 6x transfer. fromCode, getName and getCategory
     * each branch on them, so a new constant needs a branch in all three or they throw
     * IllegalArgumentException.
     */
    public final int code;


    TransactionSubtype(int code) {
        this.code = code;
    }

    /**
     * Get the codes of the subtypes whose name matches the given text
     *
     * @param context
     * @param name    subtype name
     * @return subtype code list, or null if none matches
     */
    public static List<Integer> getCodesByName(Context context, String name) {
        // Matching is by case-insensitive substring of the localized name, so one text can match
        // several subtypes. A subtype whose name lookup throws is skipped instead of failing the
        // search.
        TransactionSubtype[] values = TransactionSubtype.values();
        List<Integer> codes = new ArrayList<Integer>();
        for (int i = 0; i < values.length; i++) {
            TransactionSubtype item = values[i];
            try {
                if (StringUtils.containsIgnoreCase(item.getName(context), name)) {
                    codes.add(item.code);
                }
            } catch (Throwable ignored) {
            }
        }
        // Returns null, never an empty list, so callers must check for null.
        if (codes.isEmpty()) {
            return null;
        }

        return codes;
    }


    /**
     * Get a subtype by its integer code
     *
     * @param code Integer code of the subtype
     * @return The corresponding subtype
     */
    public static TransactionSubtype fromCode(int code) {
        // Gaps in the numbering are not filled. Codes such as 27 or 60 throw
        // IllegalArgumentException.
        if (code == 0) {
            return TransactionSubtype.NONE;
        } else if (code == 20) {
            return TransactionSubtype.EXPENSE_MISSING;
        } else if (code == 21) {
            return TransactionSubtype.EXPENSE_BORROWING_INTEREST;
        } else if (code == 22) {
            return TransactionSubtype.EXPENSE_LENDING_BAD_DEBT;
        } else if (code == 23) {
            return TransactionSubtype.EXPENSE_REIMBURSEMENT_BAD_DEBT;
        } else if (code == 24) {
            return TransactionSubtype.EXPENSE_REFUND;
        } else if (code == 25) {
            return TransactionSubtype.EXPENSE_HANDLING_CHARGE;
        } else if (code == 26) {
            return TransactionSubtype.EXPENSE_INSTALLMENT_CHARGE;
        } else if (code == 40) {
            return TransactionSubtype.INCOME_MISSING;
        } else if (code == 41) {
            return TransactionSubtype.INCOME_DEBT_RELIEF;
        } else if (code == 42) {
            return TransactionSubtype.INCOME_LENDING_INTEREST;
        } else if (code == 43) {
            return TransactionSubtype.INCOME_REIMBURSEMENT_ALLOWANCE;
        } else if (code == 44) {
            return TransactionSubtype.INCOME_REFUND;
        } else if (code == 61) {
            return TransactionSubtype.TRANSFER_BORROWING;
        } else if (code == 62) {
            return TransactionSubtype.TRANSFER_LENDING;
        } else if (code == 63) {
            return TransactionSubtype.TRANSFER_REPAYMENT;
        } else if (code == 64) {
            return TransactionSubtype.TRANSFER_RECEIPT;
        } else if (code == 65) {
            return TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING;
        } else if (code == 66) {
            return TransactionSubtype.TRANSFER_REIMBURSEMENT_RECEIPT;
        } else if (code == 67) {
            return TransactionSubtype.TRANSFER_INSTALLMENT_PRINCIPAL;
        } else {
            throw new IllegalArgumentException("unknown value:" + code);
        }
    }


    /**
     * Get the name of the subtype
     *
     * @param context
     * @return The name of the subtype
     */
    public String getName(Context context) {
        int id = 0;
        if (this.code == 0) {
            id = R.string.com_nothing;
        } else if (this.code == 20) {
            id = R.string.app_expense_missing;
        } else if (this.code == 21) {
            id = R.string.app_expense_borrowing_interest;
        } else if (this.code == 22) {
            id = R.string.app_expense_lending_bad_debt;
        } else if (this.code == 23) {
            id = R.string.app_expense_reimbursement_bad_debt;
        } else if (this.code == 24) {
            id = R.string.app_expense_refund;
        } else if (this.code == 25) {
            id = R.string.app_handling_charge;
        } else if (this.code == 26) {
            id = R.string.installment_service_charge;
        } else if (this.code == 40) {
            id = R.string.app_income_missing;
        } else if (this.code == 41) {
            id = R.string.app_income_debt_relief;
        } else if (this.code == 42) {
            id = R.string.app_income_lending_interest;
        } else if (this.code == 43) {
            id = R.string.app_income_reimbursement_allowance;
        } else if (this.code == 44) {
            id = R.string.app_income_refund;
        } else if (this.code == 61) {
            id = R.string.app_transfer_borrowing;
        } else if (this.code == 62) {
            id = R.string.app_transfer_lending;
        } else if (this.code == 63) {
            id = R.string.app_transfer_repayment;
        } else if (this.code == 64) {
            id = R.string.app_transfer_receipt;
        } else if (this.code == 65) {
            id = R.string.app_transfer_reimbursement_expense;
        } else if (this.code == 66) {
            id = R.string.app_transfer_reimbursement_receipt;
        } else if (this.code == 67) {
            id = R.string.installment_principal;
        } else {
            throw new IllegalArgumentException("unknown value:" + this.code);
        }

        return context.getString(id);
    }

    /**
     * Get the category of the subtype
     *
     * @param context
     * @param db
     * @return The category of the subtype, or null if the subtype has none
     */
    public Category2 getCategory(Context context, SQLiteDatabase db) {
        // NONE, the refund subtypes, the handling charge and both installment subtypes return null
        // without touching the database. Only the others are looked up.
        int type = 0;
        if (this.code == 0) {
            return null;
        } else if (this.code == 20) {
            type = 1;
        } else if (this.code == 21) {
            type = 1;
        } else if (this.code == 22) {
            type = 1;
        } else if (this.code == 23) {
            type = 1;
        } else if (this.code == 24) {
            return null;
        } else if (this.code == 25) {
            return null;
        } else if (this.code == 26) {
            return null;
        } else if (this.code == 40) {
            type = 2;
        } else if (this.code == 41) {
            type = 2;
        } else if (this.code == 42) {
            type = 2;
        } else if (this.code == 43) {
            type = 2;
        } else if (this.code == 44) {
            return null;
        } else if (this.code == 61) {
            type = 3;
        } else if (this.code == 62) {
            type = 3;
        } else if (this.code == 63) {
            type = 3;
        } else if (this.code == 64) {
            type = 3;
        } else if (this.code == 65) {
            type = 3;
        } else if (this.code == 66) {
            type = 3;
        } else if (this.code == 67) {
            return null;
        } else {
            throw new IllegalArgumentException("unknown value:" + this.code);
        }
        // The else branch is only reached with type 3, since every code outside 1 and 2 has
        // already returned or thrown.
        TransactionType transactionType = null;
        if (type == 1) {
            transactionType = TransactionType.EXPENSE;
        } else if (type == 2) {
            transactionType = TransactionType.INCOME;
        } else {
            transactionType = TransactionType.TRANSFER;
        }
        // The lookup uses the localized subtype name. It finds the category only if one with
        // exactly that name exists under the matching type, so the result depends on the current
        // language.
        Category2 category = CategoryDao.findByTypeParentName(db, transactionType, -1L, getName(context));
        return category;
    }


    /**
     * Check if this is a transfer subtype
     *
     * @return true if it is a transfer subtype, otherwise false
     */
    public boolean isTransfer() {
        // TRANSFER_INSTALLMENT_PRINCIPAL is not counted as a transfer here. The incoming and
        // outgoing sets below split exactly these six between them.
        return this == TRANSFER_BORROWING || this == TRANSFER_LENDING || this == TRANSFER_REPAYMENT
                || this == TRANSFER_RECEIPT || this == TRANSFER_REIMBURSEMENT_LENDING || this == TRANSFER_REIMBURSEMENT_RECEIPT;
    }


    /**
     * Check if this is an incoming transfer subtype
     *
     * @return true if it is an incoming transfer subtype, otherwise false
     */
    public boolean isIncomingTransfer() {
        return this == TRANSFER_BORROWING || this == TRANSFER_RECEIPT || this == TRANSFER_REIMBURSEMENT_RECEIPT;
    }
    /**
     * Check if this is an outgoing transfer subtype
     *
     * @return true if it is an outgoing transfer subtype, otherwise false
     */
    public boolean isOutgoingTransfer() {
        return this == TRANSFER_LENDING || this == TRANSFER_REPAYMENT || this == TRANSFER_REIMBURSEMENT_LENDING;
    }


    /**
     * Check if this is a debt related expense subtype
     *
     * @return true if it is EXPENSE_BORROWING_INTEREST, EXPENSE_LENDING_BAD_DEBT or
     * EXPENSE_REIMBURSEMENT_BAD_DEBT, otherwise false
     */
    public boolean isBadDebtExpense() {
        // Borrowing interest is counted here together with the two bad debt subtypes.
        return this == EXPENSE_BORROWING_INTEREST || this == EXPENSE_LENDING_BAD_DEBT || this == EXPENSE_REIMBURSEMENT_BAD_DEBT;
    }

    /**
     * Check if this is a debt related income subtype
     *
     * @return true if it is a debt related income subtype, otherwise false
     */
    public boolean isIncomeDebt() {
        return this == INCOME_DEBT_RELIEF || this == INCOME_LENDING_INTEREST || this == INCOME_REIMBURSEMENT_ALLOWANCE;
    }


    /**
     * Check if this is a reimbursement transfer subtype
     *
     * @return true if it is a reimbursement transfer subtype, otherwise false
     */
    public boolean isReimbursementTransfer() {
        return this == TRANSFER_REIMBURSEMENT_LENDING || this == TRANSFER_REIMBURSEMENT_RECEIPT;
    }


    /**
     * Checks if the transaction subtype represents a borrow or repay transaction.
     *
     * @return True if the transaction subtype is BORROWING or REPAYMENT; false otherwise.
     */
    public boolean isBorrowRepayment() {
        return this == TransactionSubtype.TRANSFER_BORROWING || this == TransactionSubtype.TRANSFER_REPAYMENT;
    }

    /**
     * Checks if the transaction subtype represents a lending or receipt transaction.
     *
     * @return True if the transaction subtype is LENDING or RECEIPT; false otherwise.
     */
    public boolean isLendingReceipt() {
        return this == TransactionSubtype.TRANSFER_LENDING || this == TransactionSubtype.TRANSFER_RECEIPT;
    }

    /**
     * Checks whether the current transaction subtype belongs to a reimbursement.
     *
     * @return true if the transaction subtype is one of TRANSFER_REIMBURSEMENT_LENDING,
     * TRANSFER_REIMBURSEMENT_RECEIPT, EXPENSE_REIMBURSEMENT_BAD_DEBT, or INCOME_REIMBURSEMENT_ALLOWANCE;
     * false otherwise.
     */
    public boolean isReimbursement() {
        // Covers two transfers, one expense and one income subtype. getName in Transaction relies
        // on this set to return the category label.
        return this == TRANSFER_REIMBURSEMENT_LENDING || this == TRANSFER_REIMBURSEMENT_RECEIPT
                || this == EXPENSE_REIMBURSEMENT_BAD_DEBT || this == INCOME_REIMBURSEMENT_ALLOWANCE;
    }

    /**
     * Check if this is an installment subtype
     *
     * @return true if it is EXPENSE_INSTALLMENT_CHARGE or TRANSFER_INSTALLMENT_PRINCIPAL, otherwise false
     */
    public boolean isInstallment() {
        return this == EXPENSE_INSTALLMENT_CHARGE || this == TRANSFER_INSTALLMENT_PRINCIPAL;
    }

    /**
     * Subtypes that belong to a borrowing, lending or reimbursement record (repaymentId): the six
     * transfers and the expenses and incomes that settle such a record.
     */
    public boolean hasRepayment() {
        return isTransfer() || isBadDebtExpense() || isIncomeDebt();
    }

    /**
     * The expenses and incomes that settle a record are booked on its debt account.
     */
    public boolean isAccountFixed() {
        return isBadDebtExpense() || isIncomeDebt();
    }

    /**
     * A handling charge takes its account from the transfer it belongs to.
     */
    public boolean isAccountFromLink() {
        return this == EXPENSE_HANDLING_CHARGE;
    }

}
