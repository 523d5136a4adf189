/*
 * Base for reminders: each subclass supplies a type and a string key, and visibility is a plain
 * flag that starts false.
 */
package bravevex.lonicera.model;

/**
 * 提醒事项
 */
public abstract class Reminder {
    private boolean visible;

    public abstract ReminderType getType();

    public abstract String getKey();


    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
