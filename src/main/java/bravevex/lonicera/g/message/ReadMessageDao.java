/*
 * Records reminder messages in the ReadMessage table, using CycleTransactionItem as the row object
 * with its fields mapped onto differently named columns. The add methods fill an item with a fresh
 * random id and the current time and insert it, and the exists methods check for a row by type,
 * message id, year and month. getMutableMessages lists mutable rows for one month and deletes
 * those whose source record in a second database is gone. Cursors are read and closed by readAll
 * and readSingle.
 */
package bravevex.lonicera.g.message;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.database.RepaymentDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.model.CycleTransactionItem;
import bravevex.lonicera.model.ReminderType;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util2.RandomIdGenerator;

/**
 * 已读消息dao
 */
public class ReadMessageDao {
    /**
     * Year and month are stored exactly as passed, while day always comes from the current clock.
     * isMutable and hasRead take whatever the new item holds by default.
     */
    public static void addMessageAt(SQLiteDatabase readDatabase, ReminderType type, String messageId, String data, int year, int month) {
        Calendar calendar = Calendar.getInstance();
        CycleTransactionItem item = new CycleTransactionItem();
        item.id = nextId(readDatabase);
        item.type = type;
        item.title = messageId;
        item.note = data;
        item.date = System.currentTimeMillis();
        calendar.setTimeInMillis(item.date);
        item.sortIndex = year;
        item.period = month;
        item.count = calendar.get(Calendar.DAY_OF_MONTH);
        insertMessage(readDatabase, item);
    }

    public static void insertMessage(SQLiteDatabase readDatabase, CycleTransactionItem item) {
        readDatabase.insert("ReadMessage", null, toValues(item));
    }

    public static void deleteMessage(SQLiteDatabase readDatabase, long id) {
        readDatabase.delete("ReadMessage", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Returns an empty list when no rows match and null only for a null cursor.
     */
    private static List<CycleTransactionItem> readAll(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        List<CycleTransactionItem> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(readMessage(cursor));
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Column mapping: messageId goes to title, readTime to date, year to sortIndex, month to
     * period, day to count, data to note, isMutable to reversed and hasRead to selected. Each flag
     * is true only when the stored value is exactly 1.
     */
    private static CycleTransactionItem readMessage(Cursor cursor) {
        CycleTransactionItem item = new CycleTransactionItem();
        item.id = cursor.getLong(cursor.getColumnIndex("id"));
        item.title = cursor.getString(cursor.getColumnIndex("messageId"));
        item.type = ReminderType.fromValue(cursor.getInt(cursor.getColumnIndex("type")));
        item.date = cursor.getLong(cursor.getColumnIndex("readTime"));
        item.sortIndex = cursor.getInt(cursor.getColumnIndex("year"));
        item.period = cursor.getInt(cursor.getColumnIndex("month"));
        item.count = cursor.getInt(cursor.getColumnIndex("day"));
        item.note = cursor.getString(cursor.getColumnIndex("data"));
        item.reversed = cursor.getInt(cursor.getColumnIndex("isMutable")) == 1;
        item.selected = cursor.getInt(cursor.getColumnIndex("hasRead")) == 1;
        return item;
    }

    /**
     * Mirrors readMessage. A negative id is left out of the values, and item.type must be non-null
     * because its value is read directly.
     */
    private static ContentValues toValues(CycleTransactionItem item) {
        ContentValues values = new ContentValues();
        if (item.id >= 0) {
            values.put("id", item.id);
        }
        values.put("messageId", item.title);
        values.put("type", item.type.value);
        values.put("readTime", item.date);
        values.put("year", item.sortIndex);
        values.put("month", item.period);
        values.put("day", item.count);
        values.put("data", item.note);
        values.put("isMutable", item.reversed ? 1 : 0);
        values.put("hasRead", item.selected ? 1 : 0);
        return values;
    }

    /**
     * Draws random ids until getMessage finds no row with that id, one query per try.
     */
    public static long nextId(SQLiteDatabase readDatabase) {
        long id;
        do {
            id = RandomIdGenerator.nextId();
        } while (getMessage(readDatabase, id) != null);
        return id;
    }

    public static CycleTransactionItem getMessage(SQLiteDatabase readDatabase, long id) {
        return readSingle(readDatabase.query("ReadMessage", null, "id=?", new String[]{String.valueOf(id)}, null, null, null));
    }

    /**
     * The String parameter named month is matched against the messageId column, while year and
     * month1 match the year and month columns.
     */
    public static boolean existsSurplusFall(SQLiteDatabase readDatabase, String month, int year, int month1) {
        return exists(readDatabase, ReminderType.SURPLUS_FALL, month, year, month1);
    }

    public static boolean existsIncomeFall(SQLiteDatabase readDatabase, String month, int year, int month1) {
        return exists(readDatabase, ReminderType.INCOME_FALL, month, year, month1);
    }

    public static boolean existsOverBudget(SQLiteDatabase readDatabase, String month, int year, int month1) {
        return exists(readDatabase, ReminderType.OVER_BUDGET, month, year, month1);
    }

    public static boolean existsHighExpense(SQLiteDatabase readDatabase, String month, int year, int month1) {
        return exists(readDatabase, ReminderType.HIGH_EXPENSE, month, year, month1);
    }

    /**
     * Returns true when at least one row has this type, message id, year and month; the limit "1"
     * stops after the first match.
     */
    public static boolean exists(SQLiteDatabase readDatabase, ReminderType surplusFall, String month, int year, int month1) {
        return readSingle(readDatabase.query(
                "ReadMessage",
                null,
                "type=? and messageId=? and year=? and month=?",
                new String[]{String.valueOf(surplusFall.value), month, String.valueOf(year), String.valueOf(month1)},
                null,
                null,
                null,
                "1")) != null;
    }

    private static CycleTransactionItem readSingle(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        while (cursor.moveToNext()) {
            CycleTransactionItem item = readMessage(cursor);
            cursor.close();
            return item;
        }
        cursor.close();
        return null;
    }

    /**
     * Same as addMessageAt with no data, so the data column is null.
     */
    public static void addMessage(SQLiteDatabase readDatabase, ReminderType reminderType, String month, int year, int month1) {
        addMessageAt(readDatabase, reminderType, month, null, year, month1);
    }

    /**
     * Rewrites every column of the row whose id equals item.id.
     */
    public static void updateMessage(SQLiteDatabase readDatabase, CycleTransactionItem item) {
        readDatabase.update("ReadMessage", toValues(item), "id=?", new String[]{String.valueOf(item.id)});
    }

    /**
     * Unlike addMessageAt, year, month and day all come from the current time, and month is
     * Calendar.MONTH, which counts from 0, so a message added in March stores 2. The row is marked
     * mutable and unread, which makes getMutableMessages list it.
     */
    public static void addMessage(SQLiteDatabase readDatabase, ReminderType type, String messageId, String data) {
        Calendar calendar = Calendar.getInstance();
        CycleTransactionItem item = new CycleTransactionItem();
        item.id = nextId(readDatabase);
        item.type = type;
        item.title = messageId;
        item.note = data;
        item.date = System.currentTimeMillis();
        calendar.setTimeInMillis(item.date);
        item.sortIndex = calendar.get(Calendar.YEAR);
        item.period = calendar.get(Calendar.MONTH);
        item.count = calendar.get(Calendar.DAY_OF_MONTH);
        item.reversed = true;
        item.selected = false;
        insertMessage(readDatabase, item);
    }

    /**
     * Year and month are compared with the stored values, so callers must use the same month base
     * the rows were saved with. Returns null when nothing matched, but can return an empty list
     * when every match is removed.
     */
    public static List<CycleTransactionItem> getMutableMessages(SQLiteDatabase readDatabase, int year, int month, SQLiteDatabase dataDatabase) {
        List<CycleTransactionItem> items = readAll(readDatabase.query(
                "ReadMessage",
                null,
                "isMutable=1 and year=? and month=?",
                new String[]{String.valueOf(year), String.valueOf(month)},
                null,
                null,
                null,
                null));
        if (items == null || items.isEmpty()) {
            return null;
        }
        for (int i = 0; i < items.size(); i++) {
            CycleTransactionItem item = items.get(i);
            boolean shouldRemove = false;
            // For cycle and installment reminders the title holds a transaction id parsed as a
            // long, and the message is dropped once that transaction no longer exists. Types other
            // than these three are never removed here.
            if (item.type == ReminderType.CYCLE_TRANSACTION || item.type == ReminderType.INSTALLMENT_TRANSACTION) {
                if (TransactionDao.findById(dataDatabase, Long.valueOf(item.title)) == null) {
                    shouldRemove = true;
                }
            } else if (item.type == ReminderType.REPAYMENT_RESET_UNSETTLED) {
                // For repayment reset reminders the title holds a repayment id, and the message is
                // dropped when the repayment is missing or not VISIBLE.
                Transfer transfer = RepaymentDao.getById(dataDatabase, Long.valueOf(item.title));
                if (transfer == null || transfer.visibility != Visibility.VISIBLE) {
                    shouldRemove = true;
                }
            }

            if (shouldRemove) {
                // Decrementing i keeps the loop on the element that shifted into this slot. The
                // row is also deleted from readDatabase, so it does not return on the next call.
                items.remove(i--);
                deleteMessage(readDatabase, item.id);
            }
        }
        return items;

    }
}
