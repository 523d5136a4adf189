/*
 * Maps MerchantItem objects to rows of the Merchant table and back, where hidden is stored as a
 * deleted flag and sortIndex and lastUsedTime sit in the nTransactionCount and accessTime columns.
 * Single-row lookups by id or name and list queries share cursor helpers that build items with
 * fromCursor and close the cursor. save and markDeleted read the row by id first and then write
 * every column through update or insert. Listings either skip hidden merchants or order all of
 * them by access time.
 */
package bravevex.lonicera.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.MerchantItem;
import bravevex.lonicera.util2.RandomIdGenerator;

/**
 * 商家
 */
public class MerchantDao {

    /**
     * Keeps drawing random ids until no Merchant row has that id, one getById query per attempt.
     */
    public static long newId(SQLiteDatabase db) {
        long id = RandomIdGenerator.nextId();
        while (getById(db, id) != null) {
            id = RandomIdGenerator.nextId();
        }
        return id;
    }

    /**
     * hidden is written as 1 or 0 in the deleted column; the column names must match fromCursor.
     */
    private static ContentValues toContentValues(MerchantItem item) {
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("name", item.name);
        values.put("deleted", item.hidden ? 1 : 0);
        values.put("createTime", item.createTime);
        values.put("updateTime", item.updateTime);
        values.put("accessTime", item.lastUsedTime);
        values.put("nTransactionCount", item.sortIndex);
        return values;
    }

    /**
     * Null for a null or empty cursor; otherwise the first row's item, with the cursor closed in
     * either case.
     */
    private static MerchantItem firstFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        MerchantItem result = fromCursor(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Matches the name exactly, and with several equal names only the first returned row is used.
     */
    public static MerchantItem getByName(SQLiteDatabase db, String name) {
        Cursor cursor = db.query("Merchant",//table
                null,//columns
                "name=?",//selection
                new String[]{name},//selectionArgs
                null,//groupBy
                null,//having
                null//orderBy
        );
        return firstFromCursor(cursor);
    }

    /**
     * Soft delete: the row stays but hidden becomes true; an unknown id does nothing. All columns
     * are rewritten from the stored item, so only the flag changes.
     */
    public static void markDeleted(SQLiteDatabase db, long id) {
        MerchantItem item = getById(db, id);
        if (item == null) {
            return;
        }
        item.hidden = true;
        update(db, item);
    }

    public static void insert(SQLiteDatabase db, MerchantItem merchant) {
        ContentValues values = toContentValues(merchant);
        db.insert("Merchant", null, values);
    }

    private static List<MerchantItem> listFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        List<MerchantItem> merchants = new ArrayList<>();
        while (cursor.moveToNext()) {
            merchants.add(fromCursor(cursor));
        }
        if (cursor != null) {
            cursor.close();
        }
        return merchants;
    }

    /**
     * Only rows with deleted=0, highest nTransactionCount (the sortIndex field) first.
     */
    public static List<MerchantItem> getActiveByTransactionCount(SQLiteDatabase db) {
        Cursor cursor = db.query("Merchant",//table
                null,//columns
                "deleted=0",//selection
                null,//selectionArgs
                null,//groupBy
                null,//having
                "nTransactionCount desc"//orderBy
        );
        return listFromCursor(cursor);
    }

    public static void delete(SQLiteDatabase db, long id) {
        db.delete("Merchant", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Inserts or updates by checking whether a row with the same id exists; costs one extra query.
     */
    public static void save(SQLiteDatabase db, MerchantItem merchant) {
        MerchantItem exist = getById(db, merchant.id);
        if (exist != null) {
            update(db, merchant);
        } else {
            insert(db, merchant);
        }
    }

    /**
     * Has no filter, so hidden merchants are included, newest accessTime first.
     */
    public static List<MerchantItem> getRecentlyAccessed(SQLiteDatabase db) {
        Cursor cursor = db.query("Merchant",//table
                null,//columns
                null,//selection
                null,//selectionArgs
                null,//groupBy
                null,//having
                "accessTime desc"//orderBy
        );
        return listFromCursor(cursor);
    }

    /**
     * hidden is true only when deleted equals 1.
     */
    private static MerchantItem fromCursor(Cursor cursor) {
        MerchantItem result = new MerchantItem();
        result.id = cursor.getLong(cursor.getColumnIndex("id"));
        result.name = cursor.getString(cursor.getColumnIndex("name"));
        result.hidden = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;
        result.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        result.updateTime = cursor.getLong(cursor.getColumnIndex("updateTime"));
        result.lastUsedTime = cursor.getLong(cursor.getColumnIndex("accessTime"));
        result.sortIndex = cursor.getInt(cursor.getColumnIndex("nTransactionCount"));
        return result;
    }

    public static MerchantItem getById(SQLiteDatabase db, long id) {
        Cursor cursor = db.query("Merchant",//table
                null,//columns
                "id=?",//selection
                new String[]{String.valueOf(id)},//selectionArgs
                null,//groupBy
                null,//having
                null//orderBy
        );
        return firstFromCursor(cursor);
    }

    /**
     * Overwrites every mapped column of the row with the same id; no row changes if the id is
     * absent.
     */
    public static void update(SQLiteDatabase db, MerchantItem merchant) {
        ContentValues values = toContentValues(merchant);
        db.update("Merchant",//table
                values,//values
                "id=?",//whereClause
                new String[]{String.valueOf(merchant.id)}//whereArgs
        );
    }

    public static void deleteAll(SQLiteDatabase db) {
        db.delete("Merchant", null, null);
    }

    /**
     * count(*) without grouping yields one row; 0 is returned only when the cursor is null or
     * empty.
     */
    public static int countActive(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select count(*) as count from Merchant where deleted=0", null);
        if (cursor == null) {
            return 0;
        }

        int result = 0;
        if (cursor.moveToNext()) {
            result = cursor.getInt(cursor.getColumnIndex("count"));
        }

        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

}
