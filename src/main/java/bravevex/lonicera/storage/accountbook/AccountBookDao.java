/*
 * Reads and writes AccountBook rows in the AccountBook table of a database the caller supplies.
 * toContentValues and fromCursor map fields to columns: online is stored as 0 or 1 in nOnline, and
 * custom cover and logo URIs go in nCoverUri and nLogoUri. Queries pass their cursor to readFirst
 * or readList, which close it. save picks update or insert by looking up the id first, and
 * generateUniqueId draws ids until one is not in the table.
 */
package bravevex.lonicera.storage.accountbook;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.util2.IdGenerator;

public class AccountBookDao {

    /**
     * The period columns are written through the getters, so unset values are normalised when a
     * book is saved. weekStart is written raw, monthStart -1 is stored as 1 and yearStart -1 as 0.
     * A book saved with monthStart -1 therefore reads back with 1.
     */
    private static ContentValues toContentValues(AccountBook values) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", values.id);
        contentValues.put("userId", values.userId);
        contentValues.put("name", values.name);
        contentValues.put("type", values.type.typeId);
        contentValues.put("coverId", values.coverId);
        contentValues.put("logoId", values.logoId);
        contentValues.put("currencyCode", values.currencyCode);
        contentValues.put("description", values.description);
        contentValues.put("createTime", values.createTime);
        contentValues.put("updateTime", values.updateTime);
        contentValues.put("weekStart", values.getWeekStart());
        contentValues.put("monthStart", values.getMonthStart());
        contentValues.put("yearStart", values.getYearStart());
        contentValues.put("orderNumber", values.orderNumber);
        // Stored as 1 or 0 so that the nOnline=1 and nOnline=0 filters in queryOnline and
        // queryNotOnline match.
        contentValues.put("nOnline", values.online ? 1 : 0);
        contentValues.put("nCoverUri", values.coverUri);
        contentValues.put("nLogoUri", values.logoUri);
        return contentValues;
    }

    /**
     * Each attempt runs one lookup with queryById, and the loop ends only when the lookup finds no
     * row.
     */
    public static String generateUniqueId(SQLiteDatabase db) {
        String id = IdGenerator.generateId();

        while (queryById(db, id) != null) {
            id = IdGenerator.generateId();
        }
        return id;
    }

    /**
     * Only the first row is read and any others are ignored. A null cursor or an empty result
     * returns null, and the cursor is closed on every path that has one.
     */
    private static AccountBook readFirst(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }
        AccountBook result = fromCursor(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * A null cursor gives null rather than an empty list; otherwise the list may be empty and
     * keeps the cursor's row order.
     */
    private static List<AccountBook> readList(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        List<AccountBook> result = new ArrayList<AccountBook>();
        while (cursor.moveToNext()) {
            result.add(fromCursor(cursor));
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    public static void insert(SQLiteDatabase db, AccountBook values) {
        db.insert("AccountBook", null, toContentValues(values));
    }

    public static AccountBook queryById(SQLiteDatabase db, String id) {
        Cursor cursor = db.query("AccountBook", null, "id=?", new String[]{id}, null, null, null);
        return readFirst(cursor);
    }

    public static void update(SQLiteDatabase db, AccountBook values) {
        // Matches the row by values.id; when no row has that id, nothing changes and no error is
        // raised.
        db.update("AccountBook", toContentValues(values), "id=?", new String[]{values.id});
    }

    /**
     * The row is found by the id argument, but values.id is also written into the id column. For
     * example, values.id "b" with id "a" changes row "a"'s key to "b".
     */
    public static void updateById(SQLiteDatabase db, AccountBook values, String id) {
        db.update("AccountBook", toContentValues(values), "id=?", new String[]{id});
    }

    /**
     * The lookup and the write are two separate statements with no transaction opened here.
     */
    public static void save(SQLiteDatabase db, AccountBook entity) {
        AccountBook old = queryById(db, entity.id);
        if (old != null) {
            update(db, entity);
        } else {
            insert(db, entity);
        }
    }

    public static void deleteById(SQLiteDatabase db, String id) {
        db.delete("AccountBook", "id=?", new String[]{id});
    }

    public static List<AccountBook> queryAll(SQLiteDatabase db) {
        // Rows come back with the most recently updated book first.
        return readList(db.query("AccountBook", null, null, null, null, null, "updateTime desc"));
    }

    public static List<AccountBook> queryNotOnline(SQLiteDatabase db) {
        return readList(db.query("AccountBook", null, "nOnline=0", null, null, null, "updateTime desc"));
    }

    public static List<AccountBook> queryOnline(SQLiteDatabase db) {
        return readList(db.query("AccountBook", null, "nOnline=1", null, null, null, "updateTime desc"));
    }

    /**
     * Returns 0 when the cursor is null or has no row.
     */
    public static int count(SQLiteDatabase db) {
        int result = 0;

        Cursor c = db.rawQuery("select count(*) as count from AccountBook", null);
        if (c == null) {
            return result;
        }
        if (c.moveToNext()) {
            result = c.getInt(c.getColumnIndex("count"));
        }
        if (c != null) {
            c.close();
        }
        return result;
    }

    /**
     * All columns must be present, which means a table at schema version 2. A NULL column reads as
     * 0, so a NULL nOnline gives an offline book and a NULL weekStart counts as unset.
     */
    private static AccountBook fromCursor(Cursor cursor) {
        AccountBook obj = new AccountBook();

        obj.id = cursor.getString(cursor.getColumnIndex("id"));
        obj.userId = cursor.getLong(cursor.getColumnIndex("userId"));
        obj.name = cursor.getString(cursor.getColumnIndex("name"));
        // A stored type id outside 1–8 throws IllegalArgumentException.
        obj.type = AccountBookType.fromId(cursor.getInt(cursor.getColumnIndex("type")));
        obj.coverId = cursor.getString(cursor.getColumnIndex("coverId"));
        obj.logoId = cursor.getString(cursor.getColumnIndex("logoId"));
        obj.currencyCode = cursor.getString(cursor.getColumnIndex("currencyCode"));
        obj.description = cursor.getString(cursor.getColumnIndex("description"));
        obj.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        obj.updateTime = cursor.getLong(cursor.getColumnIndex("updateTime"));
        obj.setWeekStart(cursor.getInt(cursor.getColumnIndex("weekStart")));
        obj.setMonthStart(cursor.getInt(cursor.getColumnIndex("monthStart")));
        obj.setYearStart(cursor.getInt(cursor.getColumnIndex("yearStart")));
        obj.orderNumber = cursor.getInt(cursor.getColumnIndex("orderNumber"));
        obj.online = cursor.getInt(cursor.getColumnIndex("nOnline")) == 1;
        obj.coverUri = cursor.getString(cursor.getColumnIndex("nCoverUri"));
        obj.logoUri = cursor.getString(cursor.getColumnIndex("nLogoUri"));
        return obj;
    }

}
