/*
 * Reads and clears the Bill table of repeat bills. getAll maps every row through readBill into a
 * RepeatBill sorted by startTime, and count runs a count(*) query; nothing here inserts or updates
 * rows.
 */
package bravevex.lonicera.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.RepeatBill;

public class BillDao {
    public static void deleteAll(SQLiteDatabase db) {
        db.delete("Bill", null, null);
    }

    /**
     * Sorted by startTime ascending; returns null only if the query gives no cursor.
     */
    public static List<RepeatBill> getAll(SQLiteDatabase db) {
        Cursor cursor = db.query("Bill", null,
                null,
                null,
                null,
                null,
                "startTime asc");
        return readAll(cursor);
    }

    /**
     * Reads columns by name, so the cursor must contain id, name, amount, startTime and
     * repeatType.
     */
    public static RepeatBill readBill(Cursor cursor) {
        RepeatBill repeatBill = new RepeatBill();
        repeatBill.id = cursor.getLong(cursor.getColumnIndex("id"));
        repeatBill.name = cursor.getString(cursor.getColumnIndex("name"));
        repeatBill.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
        repeatBill.startTime = cursor.getInt(cursor.getColumnIndex("startTime"));
        repeatBill.repeatType = cursor.getInt(cursor.getColumnIndex("repeatType"));
        return repeatBill;
    }

    private static List<RepeatBill> readAll(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        List<RepeatBill> bills = new ArrayList<>();
        while (cursor.moveToNext()) {
            RepeatBill repeatBill = readBill(cursor);
            bills.add(repeatBill);
        }
        if (cursor != null) {
            cursor.close();
        }
        return bills;
    }

    /**
     * Aliases count(*) as count so the column can be found by name. Returns 0 when there is no
     * cursor or no row.
     */
    public static int count(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select count(*) as count from Bill", null);
        if (cursor == null) {
            return 0;
        }
        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }
}
