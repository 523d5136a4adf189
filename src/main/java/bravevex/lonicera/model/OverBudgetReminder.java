/*
 * Reminds that a budget has been exceeded; the key is the budget's id as decimal text, and the
 * type is always OVER_BUDGET.
 */
package bravevex.lonicera.model;

/**
 * 超出预算提示
 */
public class OverBudgetReminder extends Reminder {
    private final Budget budget;

    public OverBudgetReminder(Budget budget) {
        this.budget = budget;
    }

    public Budget getBudget() {
        return budget;
    }

    @Override
    public ReminderType getType() {
        return ReminderType.OVER_BUDGET;
    }

    @Override
    public String getKey() {
        return String.valueOf(budget.id);
    }
}
