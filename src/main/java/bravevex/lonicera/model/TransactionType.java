package bravevex.lonicera.model;

import android.content.Context;
import android.content.res.Resources;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.util2.StringUtils;

/**
 * Transaction type.
 */
public enum TransactionType {


    /**
     * Public type. It has no name of its own.
     */
    PUBLIC(0),

    /**
     * Expense transaction
     */
    EXPENSE(1),

    /**
     * Income transaction
     */
    INCOME(2),

    /**
     * Transfer transaction
     */
    TRANSFER(3);

    /**
     * This is the value read from the "type" key by the Transaction JSON constructor and mapped
     * back by fromCode.
     */
    public final int code;

    TransactionType(int code) {
        this.code = code;
    }


    /**
     * Get the codes of the transaction types whose name matches the given text
     *
     * @param context
     * @param name    transaction type name
     * @return transaction type code list, or null if none matches
     */
    public static List<Integer> getCodesByName(Context context, String name) {
        // getName throws for PUBLIC, and that exception is swallowed below, so code 0 is never
        // returned by this search.
        TransactionType[] values = TransactionType.values();
        List<Integer> codes = new ArrayList<Integer>();
        for (int i = 0; i < values.length; i++) {
            TransactionType item = values[i];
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
     * Get a transaction type by its integer code
     *
     * @param code Integer code of the transaction type
     * @return The corresponding transaction type
     */
    public static TransactionType fromCode(int code) {
        if (code == 0) {
            return TransactionType.PUBLIC;
        } else if (code == 1) {
            return TransactionType.EXPENSE;
        } else if (code == 2) {
            return TransactionType.INCOME;
        } else if (code == 3) {
            return TransactionType.TRANSFER;
        } else {
            throw new IllegalArgumentException("unknown value:" + code);
        }
    }

    /**
     * Get the name of the transaction type
     *
     * @param context
     * @return The name of the transaction type
     */
    public String getName(Context context) {
        Resources resources;
        int id;

        // PUBLIC has no name. Callers must filter it out before asking for one.
        if (this.code == 0) {
            throw new UnsupportedOperationException(
                    "public type cannot call this method.");
        } else if (this.code == 1) {
            resources = context.getResources();
            id = R.string.app_expense;
        } else if (this.code == 2) {
            resources = context.getResources();
            id = R.string.app_income;
        } else if (this.code == 3) {
            resources = context.getResources();
            id = R.string.app_transfer;
        } else {
            throw new IllegalArgumentException("unknown value:" + this.code);
        }

        return resources.getString(id);
    }

}
