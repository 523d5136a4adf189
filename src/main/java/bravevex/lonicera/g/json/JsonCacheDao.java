/*
 * Stores small JSON records in one table, split by category. "order_weixin" keeps bare order ids,
 * "order_alipay" and "order_google" keep one serialised order per order id, and "mel_stat" keeps
 * at most one StatInfo. Each category method holds a lock on its category literal and then uses
 * the generic query helpers, which read rows with readEntry and build them with toValues. New rows
 * get ids from nextId.
 */
package bravevex.lonicera.g.json;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.StringMirror;
import bravevex.lonicera.util2.RandomIdGenerator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonCacheDao {

    /**
     * The id column is the primary key, so a clashing id makes insert return -1 rather than throw,
     * and that result is not checked.
     */
    public static void insertEntry(SQLiteDatabase db, JsonCache item) {
        db.insert("JsonCache", null, toValues(item));
    }

    /**
     * Rewrites every column of the row whose id equals item.id; if no row matches, nothing
     * changes.
     */
    public static void updateEntry(SQLiteDatabase db, JsonCache item) {
        db.update("JsonCache", toValues(item), "id=?", new String[]{String.valueOf(item.id)});
    }

    /**
     * A repeated save of the same id finds the existing row and does nothing. Content stays null
     * because only the id is kept.
     */
    public static void saveWeixinOrder(SQLiteDatabase db, String orderId) {
        // Holding the lock across the lookup and the insert stops two threads in this class from
        // both missing the row and inserting it twice. String literals are interned, so every use
        // of this literal shares one monitor.
        synchronized ("order_weixin") {
            JsonCache jsonCache = getByCategoryAndCacheId(db, "order_weixin", orderId);
            if (jsonCache == null) {
                jsonCache = new JsonCache(nextId(db), "order_weixin", String.valueOf(orderId), null);
                insertEntry(db, jsonCache);
            }
        }
    }

    public static void deleteWeixinOrder(SQLiteDatabase db, String orderId) {
        synchronized ("order_weixin") {
            deleteByCategoryAndCacheId(db, "order_weixin", orderId);
        }
    }

    /**
     * Returns null, not an empty list, when no ids are stored.
     */
    public static List<String> getWeixinOrderIds(SQLiteDatabase db) {
        synchronized ("order_weixin") {
            List<JsonCache> list = listByCategory(db, "order_weixin");
            if (list == null || list.isEmpty()) {
                return null;
            }
            List<String> res = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                res.add(list.get(i).cacheId);
            }
            return res;
        }
    }

    /**
     * Upsert: a new order gets a row under a fresh id. An existing one keeps its id and
     * createTime, has its content replaced and gets a new updateTime. saveGoogleOrder follows the
     * same flow.
     */
    public static void saveAlipayOrder(SQLiteDatabase db, AlipayOrder order) {
        synchronized ("order_alipay") {
            try {
                JsonCache jsonCache = getByCategoryAndCacheId(db, "order_alipay", order.orderId);
                if (jsonCache == null) {
                    jsonCache = new JsonCache(nextId(db), "order_alipay", order.orderId, order.toJson().toString());
                    insertEntry(db, jsonCache);
                } else {
                    jsonCache.content = order.toJson().toString();
                    jsonCache.updateTime = System.currentTimeMillis();
                    updateEntry(db, jsonCache);
                }
            } catch (JSONException e) {
                // A serialisation failure is rethrown unchecked, so a failed save reaches the
                // caller instead of being dropped.
                throw new RuntimeException(e);
            }
        }
    }

    public static void deleteAlipayOrder(SQLiteDatabase db, String orderId) {
        synchronized ("order_alipay") {
            deleteByCategoryAndCacheId(db, "order_alipay", orderId);
        }
    }

    /**
     * Rows whose content fails to parse, including those missing a required key, are logged and
     * skipped, so the list can be shorter than the row count. It is null only when the category
     * has no rows; getGoogleOrders behaves the same.
     */
    public static List<AlipayOrder> getAlipayOrders(SQLiteDatabase db) {
        synchronized ("order_alipay") {
            List<JsonCache> list = listByCategory(db, "order_alipay");
            if (list == null || list.isEmpty()) {
                return null;
            }
            List<AlipayOrder> orders = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                try {
                    AlipayOrder order = new AlipayOrder(new JSONObject(list.get(i).content));
                    orders.add(order);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return orders;
        }
    }

    public static void saveGoogleOrder(SQLiteDatabase db, GoogleOrder order) {
        synchronized ("order_google") {
            try {
                JsonCache jsonCache = getByCategoryAndCacheId(db, "order_google", order.orderId);
                if (jsonCache == null) {
                    jsonCache = new JsonCache(nextId(db), "order_google", order.orderId, order.toJson().toString());
                    insertEntry(db, jsonCache);
                } else {
                    jsonCache.content = order.toJson().toString();
                    jsonCache.updateTime = System.currentTimeMillis();
                    updateEntry(db, jsonCache);
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void deleteGoogleOrder(SQLiteDatabase db, String orderId) {
        synchronized ("order_google") {
            deleteByCategoryAndCacheId(db, "order_google", orderId);
        }
    }

    public static List<GoogleOrder> getGoogleOrders(SQLiteDatabase db) {
        synchronized ("order_google") {
            List<JsonCache> list = listByCategory(db, "order_google");
            if (list == null || list.isEmpty()) {
                return null;
            }
            List<GoogleOrder> orders = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                try {
                    GoogleOrder order = new GoogleOrder(new JSONObject(list.get(i).content));
                    orders.add(order);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return orders;
        }
    }

    /**
     * Keeps at most one stat row: the whole category is cleared first, and passing null leaves it
     * empty. The row's cacheId is data.id as text.
     */
    public static void saveStat(SQLiteDatabase db, StatInfo data) {
        synchronized ("mel_stat") {
            try {
                deleteCategory(db, "mel_stat");
                if (data != null) {
                    JsonCache jsonCache = new JsonCache(nextId(db), "mel_stat", String.valueOf(data.id), data.toJson().toString());
                    insertEntry(db, jsonCache);
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Reads whichever row comes first, which after saveStat is the only one. Unparsable content is
     * logged and treated as no stat.
     */
    public static StatInfo getStat(SQLiteDatabase db) {
        synchronized ("mel_stat") {
            JsonCache account = getFirstByCategory(db, "mel_stat");
            if (account != null) {
                try {
                    return new StatInfo(new JSONObject(account.content));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Without an order by clause, which row limit 1 keeps is up to SQLite.
     */
    public static JsonCache getFirstByCategory(SQLiteDatabase db, String category) {
        Cursor cursor = db.rawQuery("select * from JsonCache where category=? limit 1", new String[]{category});
        return readSingle(cursor);
    }

    public static List<JsonCache> listByCategory(SQLiteDatabase db, String category) {
        Cursor cursor = db.rawQuery("select * from JsonCache where category=?", new String[]{category});
        return readAll(cursor);
    }

    /**
     * If several rows share a category and cacheId, readSingle keeps the first one the cursor
     * yields.
     */
    public static JsonCache getByCategoryAndCacheId(SQLiteDatabase db, String category, String cacheId) {
        Cursor cursor = db.query(
                "JsonCache",
                null,
                "category=? and cacheId=?",
                new String[]{category, cacheId},
                null,
                null,
                null);
        return readSingle(cursor);
    }


    public static void deleteByCategoryAndCacheId(SQLiteDatabase db, String category, String id) {
        db.delete("JsonCache", "category=? and cacheId=?", new String[]{category, id});
    }

    public static void deleteCategory(SQLiteDatabase db, String category) {
        db.delete("JsonCache", "category=?", new String[]{category});
    }

    public static JsonCache getById(SQLiteDatabase db, long id) {
        Cursor cursor = db.query(
                "JsonCache",
                null,
                "id=?",
                new String[]{String.valueOf(id)},
                null,
                null,
                null);
        return readSingle(cursor);
    }

    /**
     * Returns an empty list when nothing matched and null only for a null cursor. The cursor is
     * closed after the last row.
     */
    private static List<JsonCache> readAll(Cursor c) {
        if (c == null) {
            return null;
        }
        List<JsonCache> list = new ArrayList<>();
        while (c.moveToNext()) {
            JsonCache entry = readEntry(c);
            list.add(entry);
        }
        c.close();
        return list;
    }

    /**
     * Reads at most the first row and closes the cursor on both paths, so callers never close it
     * themselves.
     */
    private static JsonCache readSingle(Cursor c) {
        if (c == null) {
            return null;
        }
        while (c.moveToNext()) {
            JsonCache entry = readEntry(c);
            c.close();
            return entry;
        }
        c.close();
        return null;
    }

    /**
     * Columns are looked up by name, so they must match the names JsonCacheDbHelper creates.
     */
    private static JsonCache readEntry(Cursor c) {
        JsonCache entry = new JsonCache();
        entry.id = c.getLong(c.getColumnIndex("id"));
        entry.category = c.getString(c.getColumnIndex("category"));
        entry.cacheId = c.getString(c.getColumnIndex("cacheId"));
        // toValues applies the same mirror step before writing, so the two must stay paired or
        // content will not read back as it was saved.
        entry.content = new StringMirror().mirror(c.getString(c.getColumnIndex("content")));
        entry.createTime = c.getLong(c.getColumnIndex("createTime"));
        entry.updateTime = c.getLong(c.getColumnIndex("updateTime"));
        return entry;
    }

    /**
     * Writes all six columns including id and createTime, so an update also rewrites createTime
     * with whatever the object holds.
     */
    private static ContentValues toValues(JsonCache entry) {
        ContentValues values = new ContentValues();
        values.put("id", entry.id);
        values.put("category", entry.category);
        values.put("cacheId", entry.cacheId);
        values.put("content", new StringMirror().mirror(entry.content));
        values.put("createTime", entry.createTime);
        values.put("updateTime", entry.updateTime);
        return values;
    }

    /**
     * Draws random ids until getById finds no row with that id. Each try costs one query, and the
     * loop ends only when a free id turns up.
     */
    public static long nextId(SQLiteDatabase db) {
        long id;
        while (true) {
            id = RandomIdGenerator.nextId();
            JsonCache jsonCache = getById(db, id);
            if (jsonCache == null) {
                break;
            }
        }

        return id;
    }

}
