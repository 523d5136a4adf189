/*
 * Persists Account2 objects in the Blender table through insert, update, upsert by id, delete and
 * visibility changes. It reads them back ordered by orderNumber, or by the absolute value of
 * nSettlementAmount for visible rows. Fields and columns have different names: sortOrder is
 * orderNumber, balance is nReceivableAmount, creditLimit is nPayableAmount and interest is
 * nSettlementAmount. readRow and toContentValues both hold this mapping and must stay in step. New
 * ids come from generateUniqueId, which retries random ids until one is unused.
 */
package bravevex.lonicera.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.Account2;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util2.RandomIdGenerator;

public class BlenderDao {
    public static void deleteAll(SQLiteDatabase db) {
        db.delete("Blender", null, null);
    }

    /**
     * Upsert: a lookup by id decides between update and insert, and either one writes every mapped
     * column from account.
     */
    public static void save(SQLiteDatabase db, Account2 account) {
        Account2 exist = getById(db, account.id);
        if (exist != null) {
            update(db, account);
        } else {
            insert(db, account);
        }
    }

    /**
     * Includes hidden rows; orderNumber holds the sortOrder field.
     */
    public static List<Account2> getAllOrdered(SQLiteDatabase db) {
        Cursor cursor = db.query("Blender", null,
                null,
                null,
                null,
                null,
                "orderNumber asc");
        return readAll(cursor);
    }

    /**
     * Sorts by the absolute value of nSettlementAmount, which holds the interest field, largest
     * first; for example, -500 comes before 300.
     */
    public static List<Account2> getVisibleOrdered(SQLiteDatabase db) {
        String sql = "select * from Blender"
                + " where visibility=?"
                + " order by abs(nSettlementAmount) desc";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(Visibility.VISIBLE.code)});
        return readAll(cursor);
    }

    /**
     * Same filter and order as getVisibleOrdered, capped at maxCount rows. The limit is passed as
     * a bound string parameter.
     */
    public static List<Account2> getTopVisible(SQLiteDatabase db, int maxCount) {
        String sql = "select * from Blender"
                + " where visibility=?"
                + " order by abs(nSettlementAmount) desc "
                + " limit ?";
        Cursor cursor = db.rawQuery(sql, new String[]{
                String.valueOf(Visibility.VISIBLE.code),
                String.valueOf(maxCount)
        });
        return readAll(cursor);
    }

    public static Account2 getById(SQLiteDatabase db, long id) {
        Cursor cursor = db.query("Blender", null, "id=?", new String[]{String.valueOf(id)},
                null, null, null);
        return readFirst(cursor);
    }

    /**
     * Returns the first row when several share the name, or null when none does.
     */
    public static Account2 getByName(SQLiteDatabase db, String name) {
        Cursor cursor = db.query("Blender", null, "name=?", new String[]{name},
                null, null, null);
        return readFirst(cursor);
    }

    public static void update(SQLiteDatabase db, Account2 account) {
        db.update("Blender", toContentValues(account), "id=?", new String[]{String.valueOf(account.id)});
    }

    public static void insert(SQLiteDatabase db, Account2 account) {
        db.insert("Blender", null, toContentValues(account));
    }

    public static void delete(SQLiteDatabase db, long id) {
        db.delete("Blender", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Changes only the visibility column and keeps the row, unlike delete.
     */
    public static void updateVisibility(SQLiteDatabase db, long id, Visibility visibility) {
        ContentValues values = new ContentValues();
        values.put("visibility", visibility.code);
        db.update("Blender", values, "id=?", new String[]{String.valueOf(id)});
    }

    public static int count(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select count(*) as count from Blender", null);
        if (cursor == null) {
            return 0;
        }
        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }

        cursor.close();
        return count;
    }

    /**
     * Counts only VISIBLE rows, whereas count includes hidden ones.
     */
    public static int countVisible(SQLiteDatabase db) {
        String sql = "select count(*) as count from Blender where visibility=?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(Visibility.VISIBLE.code)});
        if (cursor == null) {
            return 0;
        }
        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }

        cursor.close();
        return count;
    }

    /**
     * Retries random ids until getById finds no row for one; each attempt costs a query, and the
     * id is not reserved until it is inserted.
     */
    public static long generateUniqueId(SQLiteDatabase db) {
        while (true) {
            long id = RandomIdGenerator.nextId();
            Account2 exist = getById(db, id);
            if (exist == null) {
                return id;
            }
        }
    }

    /**
     * Closes the cursor whether or not a row was found; null means no match.
     */
    private static Account2 readFirst(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }
        Account2 account = readRow(cursor);
        cursor.close();
        return account;
    }

    private static List<Account2> readAll(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        List<Account2> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(readRow(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Columns are read by name into differently named fields, for example nSettlementAmount into
     * interest, and the visibility code is turned back into the enum through fromCode.
     */
    private static Account2 readRow(Cursor cursor) {
        Account2 account = new Account2();
        account.id = cursor.getLong(cursor.getColumnIndex("id"));
        account.name = cursor.getString(cursor.getColumnIndex("name"));
        account.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        account.sortOrder = cursor.getInt(cursor.getColumnIndex("orderNumber"));
        account.visibility = Visibility.fromCode(cursor.getInt(cursor.getColumnIndex("visibility")));
        account.balance = cursor.getDouble(cursor.getColumnIndex("nReceivableAmount"));
        account.creditLimit = cursor.getDouble(cursor.getColumnIndex("nPayableAmount"));
        account.interest = cursor.getDouble(cursor.getColumnIndex("nSettlementAmount"));
        return account;
    }

    /**
     * Includes id, so insert keeps the caller's id and update writes the same id back along with
     * every other column.
     */
    private static ContentValues toContentValues(Account2 account) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", account.id);
        contentValues.put("name", account.name);
        contentValues.put("createTime", account.createTime);
        contentValues.put("orderNumber", account.sortOrder);
        contentValues.put("visibility", account.visibility.code);
        contentValues.put("nReceivableAmount", account.balance);
        contentValues.put("nPayableAmount", account.creditLimit);
        contentValues.put("nSettlementAmount", account.interest);
        return contentValues;
    }
}
