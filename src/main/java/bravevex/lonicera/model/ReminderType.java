/*
 * Reminder kinds with fixed integer codes from 1 to 12; value carries the code outward and
 * fromValue maps it back, throwing IllegalArgumentException for any code outside that range.
 */
package bravevex.lonicera.model;

public enum ReminderType {

    /**
     * 高消费提醒
     */
    HIGH_EXPENSE(1),

    /**
     * 超预算
     */
    OVER_BUDGET(2),

    /**
     * 账单提醒
     */
    BILL_REMINDER(3),

    /**
     * 收入下降提醒
     */
    INCOME_FALL(4),

    /**
     * 结余下降提醒
     */
    SURPLUS_FALL(5),

    /**
     * 周期记账提醒
     */
    CYCLE_TRANSACTION(6),

    /**
     * 账户账单日提醒
     */
    ACCOUNT_BILLING_DAY(7),

    /**
     * 账户还款日提醒
     */
    ACCOUNT_REPAYMENT_DAY(8),

    /**
     * 借入还款日提醒
     */
    BORROWING_REPAYMENT_DATE(9),

    /**
     * 借出收回日提醒
     */
    LENDING_REPAYMENT_DATE(10),

    /**
     * 还款项目未结清提醒
     */
    REPAYMENT_RESET_UNSETTLED(11),

    /**
     * 分期记账提醒
     */
    INSTALLMENT_TRANSACTION(12);

    /**
     * Code used for storage and lookup; fromValue must list the same pairs, so a new constant
     * needs both a new code here and a new case there.
     */
    public final int value;

    ReminderType(int value) {
        this.value = value;
    }

    /**
     * Example: fromValue(5) returns SURPLUS_FALL, the type SurplusFallReminder reports, while 0 or
     * 13 throws.
     */
    public static ReminderType fromValue(int value) {
        switch (value) {
            case 1:
                return HIGH_EXPENSE;
            case 2:
                return OVER_BUDGET;
            case 3:
                return BILL_REMINDER;
            case 4:
                return INCOME_FALL;
            case 5:
                return SURPLUS_FALL;
            case 6:
                return CYCLE_TRANSACTION;
            case 7:
                return ACCOUNT_BILLING_DAY;
            case 8:
                return ACCOUNT_REPAYMENT_DAY;
            case 9:
                return BORROWING_REPAYMENT_DATE;
            case 10:
                return LENDING_REPAYMENT_DATE;
            case 11:
                return REPAYMENT_RESET_UNSETTLED;
            case 12:
                return INSTALLMENT_TRANSACTION;
            default:
                throw new IllegalArgumentException("unknown value:" + value);
        }
    }
}
