/*
 * A recurring-transaction reminder list entry, keyed by its title. Its list visibility is kept in
 * the selected field.
 */
package bravevex.lonicera.model;

public class CycleTransactionItem extends ListItem {
    /**
     * Starts at -1 unless a caller sets it.
     */
    public long id = -1;

    public String title;
    public ReminderType type;
    public int count;
    public long date;
    public int period;
    public int sortIndex;
    public String note;

    public boolean reversed;

    public boolean selected;

    @Override
    public String getKey() {
        return title;
    }

    @Override
    public ReminderType getType() {
        return ReminderType.CYCLE_TRANSACTION;
    }

    /**
     * Visibility and selection are one flag, so hiding the item also clears selected and the
     * reverse.
     */
    @Override
    public boolean isVisible() {
        return selected;
    }

    @Override
    public void setVisible(boolean visible) {
        this.selected = visible;
    }
}
