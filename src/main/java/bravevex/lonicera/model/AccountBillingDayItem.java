/*
 * Wraps an Account as a reminder list entry of the account-billing-day type. Its key is the
 * account's id as text, so entries for different accounts get different keys.
 */
package bravevex.lonicera.model;

public class AccountBillingDayItem extends ListItem {
    private final Account billing;

    public AccountBillingDayItem(Account billing) {
        this.billing = billing;
    }

    public Account getBilling() {
        return billing;
    }

    @Override
    public ReminderType getType() {
        return ReminderType.ACCOUNT_BILLING_DAY;
    }

    @Override
    public String getKey() {
        return String.valueOf(billing.id);
    }
}
