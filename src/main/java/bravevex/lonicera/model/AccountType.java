/*
 * Lists the account types, each tied to a fixed int code from 1 to 8, and maps that code to an
 * icon, a display name, a note and a balance-initialization hint. fromCode turns an int back into
 * a constant and throws IllegalArgumentException for anything outside 1 to 8. getIconResId and
 * getName switch on code. getNote and getBalanceInitHint index string arrays by code minus one, so
 * those arrays must list their entries in code order.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.content.res.Resources;

import com.buxiang.jizhang.R;

/**
 * 账户类型
 */
public enum AccountType {
    CASH(1),
    DEBIT(2),
    CREDIT(3),
    ONLINE(4),
    PREPAID(5),
    INVEST(6),
    RECEIVABLE(7),
    PAYABLE(8);

    /**
     * Every switch below and both array lookups rely on these values staying unique and within 1
     * to 8. A new constant needs a case in each switch and an entry in each array.
     */
    public final int code;

    AccountType(int code) {
        this.code = code;
    }

    /**
     * Inverse of the constructor codes. For example, 3 returns CREDIT, while 0 or 9 throws
     * IllegalArgumentException.
     */
    public static AccountType fromCode(int code) {
        switch (code) {
            case 1: {
                return CASH;
            }
            case 2: {
                return DEBIT;
            }
            case 3: {
                return CREDIT;
            }
            case 4: {
                return ONLINE;
            }
            case 5: {
                return PREPAID;
            }
            case 6: {
                return INVEST;
            }
            case 7: {
                return RECEIVABLE;
            }
            case 8: {
                return PAYABLE;
            }
            default: {
                throw new IllegalArgumentException("unknown value:" + code);
            }
        }
    }

    /**
     * Returns a drawable resource id chosen by code. The default branch is not reached from a
     * constant, since every code has a case.
     */
    public int getIconResId() {
        switch (code) {
            case 1: {
                return R.drawable.ic_account_cash;
            }
            case 2: {
                return R.drawable.ic_account_debit;
            }
            case 3: {
                return R.drawable.ic_account_credit;
            }
            case 4: {
                return R.drawable.ic_account_online;
            }
            case 5: {
                return R.drawable.ic_account_prepaid;
            }
            case 6: {
                return R.drawable.ic_account_invest;
            }
            case 7: {
                return R.drawable.ic_account_receivable;
            }
            case 8: {
                return R.drawable.ic_account_payable;
            }
            default: {
                throw new IllegalArgumentException("unknown value:" + code);
            }
        }
    }

    /**
     * Each case only picks the string id, and the single getString call at the end reads it.
     * Because it goes through the given Context's Resources, the text follows that context's
     * configuration, such as its locale.
     */
    public String getName(Context context) {
        Resources resources;
        int resId;
        switch (code) {
            case 1: {
                resources = context.getResources();
                resId = R.string.app_cash;
                break;
            }
            case 2: {
                resources = context.getResources();
                resId = R.string.app_debit_card;
                break;
            }
            case 3: {
                resources = context.getResources();
                resId = R.string.app_credit_card;
                break;
            }
            case 4: {
                resources = context.getResources();
                resId = R.string.app_online;
                break;
            }
            case 5: {
                resources = context.getResources();
                resId = R.string.app_prepaid;
                break;
            }
            case 6: {
                resources = context.getResources();
                resId = R.string.app_invest;
                break;
            }
            case 7: {
                resources = context.getResources();
                resId = R.string.app_receivable_account;
                break;
            }
            case 8: {
                resources = context.getResources();
                resId = R.string.app_payable_account;
                break;
            }
            default: {
                throw new IllegalArgumentException("unknown value:" + code);
            }
        }
        return resources.getString(resId);
    }

    /**
     * Index is code minus one, so CASH reads element 0 and PAYABLE reads element 7.
     * account_type_notes therefore needs at least eight entries in code order.
     */
    public String getNote(Context context) {
        String[] notes = context.getResources().getStringArray(R.array.account_type_notes);
        return notes[code - 1];
    }

    /**
     * Uses the same code-minus-one indexing as getNote, applied to account_balance_init_hint. For
     * example, DEBIT, with code 2, reads element 1.
     */
    public String getBalanceInitHint(Context context)
    {
        String[] balanceInitHints = context.getResources().getStringArray(R.array.account_balance_init_hint);
        return balanceInitHints[code - 1];
    }
}
