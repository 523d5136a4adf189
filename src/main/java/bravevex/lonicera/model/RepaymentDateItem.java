/*
 * Wraps a Transaction as a repayment-date reminder entry. Its key is the transaction id, so each
 * transaction gives a different key.
 */
package bravevex.lonicera.model;

public class RepaymentDateItem extends ListItem {
    private final Transaction transaction;

    public RepaymentDateItem(Transaction transaction) {
        this.transaction = transaction;
    }

    public Transaction getRecord() {
        return transaction;
    }

    @Override
    public ReminderType getType() {
        return ReminderType.LENDING_REPAYMENT_DATE;
    }

    @Override
    public String getKey() {
        return String.valueOf(transaction.id);
    }
}
