/*
 * Reads and writes rows of the Tag table as Category objects. Lookups build a query and pass the
 * cursor to readFirst or readAll. Those use readRow to map columns to fields and close the cursor
 * when done. Writes go through toValues, whose column mapping is the reverse of readRow. Deletion
 * is soft: markDeleted loads a tag, sets its checked flag, which is stored in the deleted column,
 * and rewrites the row.
 */
package bravevex.lonicera.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.Category;
import bravevex.lonicera.util2.RandomIdGenerator;
import bravevex.lonicera.util2.StringUtils;

/**
 * 标签DAO
 */
public class TagDao {

    /**
     * 找到标签名等于{name}的标签
     */
    public static Category findByName(SQLiteDatabase db, String name) {
        // Deleted tags are not filtered out, and if several rows share the name only the first one
        // returned is used.
        Cursor cursor = db.query("Tag", null, "name=?", new String[]{name}, null, null, null);
        return readFirst(cursor);
    }

    /**
     * 将标签id={id}的数据设置为 已删除
     */
    public static void markDeleted(SQLiteDatabase db, long id) {
        // Does nothing when no tag has this id; otherwise every other column is written back with
        // the loaded values.
        Category t = findById(db, id);
        if (t == null) {
            return;
        }
        t.checked = true;
        update(db, t);
    }


    /**
     * 插入标签
     */
    public static void insert(SQLiteDatabase db, Category t) {
        db.insert("Tag", null, toValues(t));
    }

    /**
     * Overwrites every column listed in toValues, so t must be fully populated. The row is matched
     * by t.id, and nothing changes if no row matches.
     */
    public static void update(SQLiteDatabase db, Category t) {
        db.update("Tag", toValues(t), "id=?", new String[]{String.valueOf(t.id)});
    }

    /**
     * 数据库里所有标签
     */
    public static List<Category> listAll(SQLiteDatabase db) {
        Cursor cursor = db.query("Tag", null, null, null, null, null, null);
        return readAll(cursor);
    }

    /**
     * 数据库里所有没被标记为删除的标签
     */
    public static List<Category> listActive(SQLiteDatabase db) {
        // Returns only rows with deleted=0, ordered by nTransactionCount descending; readRow loads
        // that column into rank.
        Cursor cursor = db.query("Tag", null, "deleted=0", null, null, null, "nTransactionCount desc");
        return readAll(cursor);
    }

    /**
     * 数据库里没被标记为删除的标签记录数
     */
    public static int countActive(SQLiteDatabase db) {
        // Returns 0 when the cursor is null or has no row.
        String sql = "select count(*) as count from Tag where deleted=0";
        Cursor cursor = db.rawQuery(sql, null);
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

    /**
     * 清空数据库里所有标签
     */
    public static void deleteAll(SQLiteDatabase db) {
        db.delete("Tag", null, null);
    }

    /**
     * 生成一个未被使用的随机Id
     */
    public static long generateId(SQLiteDatabase db) {
        // Each attempt costs one query, and the loop repeats until it finds an id with no Tag row.
        // Nothing is written here, so the id counts as taken only once a row with it is inserted.
        long id;
        do {
            id = RandomIdGenerator.nextId();
        } while (findById(db, id) != null);
        return id;
    }

    /**
     * 找到id={id}的标签
     */
    public static Category findById(SQLiteDatabase db, long id) {
        Cursor cursor = db.query("Tag", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        return readFirst(cursor);
    }

    /**
     * 找到交易id={transactionId}相关的所有标签
     */
    public static ArrayList<Category> findByTransactionId(SQLiteDatabase db, long transactionId) {
        // The IN subquery goes through TransactionTag. Each linked tag is returned once even if it
        // is linked several times, and deleted tags are included.
        String sql = "select * from Tag where id in (select tagId from TransactionTag where transactionId=?)";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(transactionId)});
        return readAll(cursor);
    }

    /**
     * 模糊搜索标签名含有{name}的标签
     */
    public static List<Long> searchIds(SQLiteDatabase db, String name) {
        // The term passes through StringUtils.escapeLike and is wrapped in % on both sides, with
        // '/' declared as the LIKE escape character. Deleted tags are included.
        String sql = "select * from Tag where  name like '%" + StringUtils.escapeLike(name) + "%' escape '/'";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor == null) {
            // Returns null only for a null cursor; when nothing matches the result is an empty
            // list.
            return null;
        }

        List<Long> ids = new ArrayList<Long>();

        while (cursor.moveToNext()) {
            Category c = readRow(cursor);
            ids.add(c.id);
        }

        cursor.close();

        return ids;
    }

    /**
     * 将{data}转换为ContentValues
     */
    private static ContentValues toValues(Category data) {
        ContentValues values = new ContentValues();
        values.put("id", data.id);
        values.put("name", data.name);
        values.put("isDeprecated", data.deprecated);
        values.put("orderNumber", data.orderNumber);
        // deprecated is put as a boolean and checked as 1 or 0; readRow reads both back by testing
        // for 1.
        values.put("deleted", data.checked ? 1 : 0);
        values.put("createTime", data.createTime);
        values.put("updateTime", data.updateTime);
        values.put("accessTime", data.lastUsedTime);
        values.put("nTransactionCount", data.rank);
        return values;
    }

    /**
     * 读取{cursor}所有标签
     */
    private static ArrayList<Category> readAll(Cursor cursor) {
        // Returns null only for a null cursor; a cursor with no rows gives an empty list.
        if (cursor == null) {
            return null;
        }

        ArrayList<Category> tags = new ArrayList<Category>();

        while (cursor.moveToNext()) {
            Category tag = readRow(cursor);
            tags.add(tag);
        }

        if (cursor != null) {
            cursor.close();
        }

        return tags;
    }

    /**
     * 只读取{cursor}的第一个标签
     */
    private static Category readFirst(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        // The cursor is closed on this no-row path as well, and only the first row is ever read.
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        Category tag = readRow(cursor);

        if (cursor != null) {
            cursor.close();
        }

        return tag;
    }

    /**
     * 读取{cursor}的当行标签
     */
    private static Category readRow(Cursor cursor) {
        // These column names must match toValues and the Tag table; getColumnIndex returns -1 for
        // a column that is absent.
        Category tag = new Category();
        tag.id = cursor.getLong(cursor.getColumnIndex("id"));
        tag.name = cursor.getString(cursor.getColumnIndex("name"));
        tag.deprecated = cursor.getInt(cursor.getColumnIndex("isDeprecated")) == 1;
        tag.orderNumber = cursor.getInt(cursor.getColumnIndex("orderNumber"));
        tag.checked = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;
        tag.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        tag.updateTime = cursor.getLong(cursor.getColumnIndex("updateTime"));
        tag.lastUsedTime = cursor.getLong(cursor.getColumnIndex("accessTime"));
        tag.rank = cursor.getInt(cursor.getColumnIndex("nTransactionCount"));
        return tag;
    }

}
