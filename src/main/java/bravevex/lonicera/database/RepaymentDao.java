/*
 * Stores Transfer objects in the Repayment table and runs the filtered reads behind debt listings
 * and totals. Several fields sit in differently named columns: createTimeSeconds in orderNumber,
 * settled in isFinal, endTime in blenderId, note in nBlenderName, amount in nTotalAmount and
 * remaining in nLeftAmount, with toContentValues and fromCursor as the two matching halves of that
 * mapping. Most queries keep only visible rows of one type and either sort unsettled rows
 * (isFinal=0) before settled ones or select only those. The two sums can be read separately or
 * together inside one transaction.
 */
package bravevex.lonicera.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util2.RandomIdGenerator;

/**
 * 债项
 */

public class RepaymentDao {

    /**
     * Redraws random ids until getById finds no Repayment row with that id.
     */
    public static long newId(SQLiteDatabase db) {
        long id = RandomIdGenerator.nextId();
        while (getById(db, id) != null) {
            id = RandomIdGenerator.nextId();
        }
        return id;
    }

    /**
     * Column names mirror fromCursor; settled becomes 1 or 0, and visibility and type are stored
     * by their codes.
     */
    private static ContentValues toContentValues(Transfer transfer) {
        ContentValues values = new ContentValues();
        values.put("id", transfer.id);
        values.put("name", transfer.name);
        values.put("createTime", transfer.createTime);
        values.put("orderNumber", transfer.createTimeSeconds);
        values.put("visibility", transfer.visibility.code);
        values.put("type", transfer.type.value);
        values.put("isFinal", transfer.settled ? 1 : 0);
        values.put("blenderId", transfer.endTime);
        values.put("nBlenderName", transfer.note);
        values.put("nTotalAmount", transfer.amount);
        values.put("nLeftAmount", transfer.remaining);
        return values;
    }

    /**
     * pondId is matched against the blenderId column, the one toContentValues fills from endTime.
     * Rows are sorted unsettled first, then by type value, then by orderNumber ascending.
     */
    public static List<Transfer> getVisibleByBlenderId(SQLiteDatabase db, long pondId) {
        Cursor cursor = db.query("Repayment",//table
                null,//columns
                "visibility=? and blenderId=?",//selection
                new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(pondId)},//selectionArgs
                null,//groupBy
                null,//having
                "isFinal asc,type asc,orderNumber asc"//orderBy
        );
        return listFromCursor(cursor);
    }

    /**
     * Only the id column is fetched, for visible unsettled rows of the type; empty list if none,
     * null only for a null cursor.
     */
    public static List<Long> getIdsByType(SQLiteDatabase db, Transfer.TransferType type) {
        Cursor cursor = db.query("Repayment",//table
                new String[]{"id"},//columns
                "visibility=? and type=? and isFinal=0",//selection
                new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(type.value)},//selectionArgs
                null,//groupBy
                null,//having
                null//orderBy
        );
        if (cursor == null) {
            return null;
        }

        List<Long> ids = new ArrayList<>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(cursor.getColumnIndex("id")));
        }
        cursor.close();
        return ids;
    }

    /**
     * limit is bound as a string argument; visible rows of the type come unsettled first and,
     * within each group, highest orderNumber first. Example: limit 3 with two unsettled and five
     * settled rows returns both unsettled rows and the settled one with the largest orderNumber.
     */
    public static List<Transfer> getVisibleByTypeLimit(SQLiteDatabase db, Transfer.TransferType type, int limit) {
        Cursor cursor = db.rawQuery("select * from Repayment where visibility=? and type=? order by isFinal asc,orderNumber desc  limit ?",
                new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(type.value), String.valueOf(limit)});
        return listFromCursor(cursor);
    }

    /**
     * Returns the first row or null, closing the cursor whenever it is non-null.
     */
    private static Transfer firstFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        Transfer result = fromCursor(cursor);
        cursor.close();
        return result;
    }

    /**
     * Changes only the visibility column of the row with that id.
     */
    public static void updateVisibility(SQLiteDatabase db, long id, Visibility visibility) {
        ContentValues values = new ContentValues();
        values.put("visibility", visibility.code);
        db.update("Repayment",//table
                values,//values
                "id=?",//whereClause
                new String[]{String.valueOf(id)}//whereArgs
        );
    }

    public static void insert(SQLiteDatabase db, Transfer repayment) {
        ContentValues values = toContentValues(repayment);
        db.insert("Repayment", null, values);
    }

    /**
     * Sum over visible unsettled rows of the type, read from the single aggregate row; 0 when the
     * cursor is null or has no row.
     */
    public static double getUnfinishedLeftAmount(SQLiteDatabase db, Transfer.TransferType repaymentType) {
        Cursor cursor = db.rawQuery(
                "select sum(nLeftAmount) as nLeftAmount from Repayment where isFinal=0 and visibility=? and type=?",
                new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(repaymentType.value)
                });
        if (cursor == null) {
            return 0;
        }

        double result = 0;
        if (cursor.moveToNext()) {
            result = cursor.getDouble(cursor.getColumnIndex("nLeftAmount"));
        }
        cursor.close();
        return result;
    }

    private static List<Transfer> listFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        List<Transfer> repayments = new ArrayList<>();
        while (cursor.moveToNext()) {
            repayments.add(fromCursor(cursor));
        }
        cursor.close();
        return repayments;
    }

    /**
     * All rows, hidden and settled included, lowest orderNumber first.
     */
    public static List<Transfer> getAll(SQLiteDatabase db) {
        Cursor cursor = db.query("Repayment",//table
                null,//columns
                null,//selection
                null,//selectionArgs
                null,//groupBy
                null,//having
                "orderNumber asc"//orderBy
        );
        return listFromCursor(cursor);
    }

    public static Transfer getById(SQLiteDatabase db, long id) {
        Cursor cursor = db.query("Repayment", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        return firstFromCursor(cursor);
    }

    public static void update(SQLiteDatabase db, Transfer repayment) {
        ContentValues values = toContentValues(repayment);
        db.update("Repayment",//table
                values,//values
                "id=?",//whereClause
                new String[]{String.valueOf(repayment.id)}//whereArgs
        );
    }

    /**
     * Same filter as getUnfinishedLeftAmount but sums nTotalAmount, the amount field, rather than
     * the remaining balance.
     */
    public static double getUnfinishedTotalAmount(
            SQLiteDatabase db, Transfer.TransferType repaymentType) {
        Cursor cursor = db.rawQuery(
                "select sum(nTotalAmount) as nTotalAmount from Repayment where isFinal=0 and visibility=?" +
                        " and type=?",
                new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(repaymentType.value)
                });
        if (cursor == null) {
            return 0;
        }

        double result = 0;
        if (cursor.moveToNext()) {
            result = cursor.getDouble(cursor.getColumnIndex("nTotalAmount"));
        }
        cursor.close();
        return result;
    }

    /**
     * getUnfinishedTotalAmount and getUnfinishedLeftAmount read in one transaction, so both sums
     * come from the same database state: {total, left}.
     */
    public static double[] getUnfinishedTotalAndLeftAmounts(SQLiteDatabase db, Transfer.TransferType repaymentType) {
        db.beginTransaction();
        try {
            double[] amounts = {getUnfinishedTotalAmount(db, repaymentType), getUnfinishedLeftAmount(db, repaymentType)};
            // Marked successful before returning so endTransaction commits; if either query
            // throws, endTransaction in finally still runs and rolls back.
            db.setTransactionSuccessful();
            return amounts;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads every column by name, so the cursor must come from a select of all columns; type and
     * visibility are decoded from their stored codes.
     */
    private static Transfer fromCursor(Cursor cursor) {
        Transfer result = new Transfer();
        result.id = cursor.getLong(cursor.getColumnIndex("id"));
        result.name = cursor.getString(cursor.getColumnIndex("name"));
        result.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        result.createTimeSeconds = cursor.getInt(cursor.getColumnIndex("orderNumber"));
        result.visibility = Visibility.fromCode(cursor.getInt(cursor.getColumnIndex("visibility")));
        result.type = Transfer.TransferType.fromValue(cursor.getInt(cursor.getColumnIndex("type")));
        result.settled = cursor.getInt(cursor.getColumnIndex("isFinal")) == 1;
        result.endTime = cursor.getLong(cursor.getColumnIndex("blenderId"));
        result.note = cursor.getString(cursor.getColumnIndex("nBlenderName"));
        result.amount = cursor.getDouble(cursor.getColumnIndex("nTotalAmount"));
        result.remaining = cursor.getDouble(cursor.getColumnIndex("nLeftAmount"));

        // Rows with no positive orderNumber get one derived from createTime as milliseconds
        // divided by 1000 and truncated to int, e.g. createTime 5,999 gives 5; the value stays in
        // memory until the item is saved, when toContentValues writes it to orderNumber.
        if (result.createTimeSeconds <= 0) {
            result.createTimeSeconds = (int) (result.createTime / 1000);
        }
        return result;
    }

    public static void deleteAll(SQLiteDatabase db) {
        db.delete("Repayment", null, null);
    }

    /**
     * Insert or update depending on whether getById finds the id, one extra query per save.
     */
    public static void save(SQLiteDatabase db, Transfer repayment) {
        Transfer exist = getById(db, repayment.id);
        if (exist != null) {
            update(db, repayment);
        } else {
            insert(db, repayment);
        }
    }

    /**
     * Visible rows of the type, unsettled before settled, highest orderNumber first within each
     * group.
     */
    public static List<Transfer> getVisibleByType(SQLiteDatabase db, Transfer.TransferType type) {
        Cursor cursor = db.query("Repayment",//table
                null,//columns
                "visibility=? and type=?",//selection
                new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(type.value)},//selectionArgs
                null,//groupBy
                null,//having
                "isFinal asc,orderNumber desc"//orderBy
        );
        return listFromCursor(cursor);
    }

    /**
     * Like getVisibleByType but limited to isFinal=0, highest orderNumber first.
     */
    public static List<Transfer> getUnfinishedByType(SQLiteDatabase db, Transfer.TransferType type) {
        Cursor cursor = db.query("Repayment",//table
                null,//columns
                "visibility=? and type=? and isFinal=0",//selection
                new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(type.value)},//selectionArgs
                null,//groupBy
                null,//having
                "orderNumber desc"//orderBy
        );
        return listFromCursor(cursor);
    }

    /**
     * The visible unsettled row of the type with the largest orderNumber, or null when none
     * exists.
     */
    public static Transfer getLastUnfinishedByType(SQLiteDatabase db, Transfer.TransferType type) {
        Cursor cursor = db.rawQuery("select * from Repayment where visibility=? and type=? and isFinal=0 order by orderNumber desc limit 1",
                new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(type.value)});
        return firstFromCursor(cursor);
    }

}
