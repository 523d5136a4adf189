/*
 * Reminder for one account's repayment day, keyed by that account's id.
 */
package bravevex.lonicera.model;

/**
 * 账户还款日，一个账户对应一个还款日信息
 */
public class RepaymentDayItem extends Reminder {

    private final Account kind;

    public RepaymentDayItem(Account kind) {
        this.kind = kind;
    }

    public Account getKind() {
        return kind;
    }

    @Override
    public String getKey() {
        // The id is turned into text, so each account yields its own distinct key.
        return kind.id + "";
    }

    @Override
    public ReminderType getType() {
        return ReminderType.ACCOUNT_REPAYMENT_DAY;
    }
}
