package bravevex.lonicera.model;

/**
 * An entry of the reminder list. It has the same API as Reminder, so the list shows both kinds.
 */
public abstract class ListItem extends Reminder {
}
