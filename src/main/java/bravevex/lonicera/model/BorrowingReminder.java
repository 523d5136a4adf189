/*
 * Reminds about the repayment date of a borrowing transaction; its key is that transaction's id as
 * decimal text, and its type is always BORROWING_REPAYMENT_DATE.
 */
package bravevex.lonicera.model;

/**
 * 借入还款提示
 */
public class BorrowingReminder extends Reminder {
    private final Transaction borrowing;

    public BorrowingReminder(Transaction borrowing) {
        this.borrowing = borrowing;
    }

    public Transaction getBorrowing() {
        return borrowing;
    }

    @Override
    public ReminderType getType() {
        return ReminderType.BORROWING_REPAYMENT_DATE;
    }

    @Override
    public String getKey() {
        return String.valueOf(borrowing.id);
    }
}
