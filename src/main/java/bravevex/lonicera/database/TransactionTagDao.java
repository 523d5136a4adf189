/*
 * Maintains the TransactionTag table, where each row joins one transaction id to one tag id and
 * stores the tag name; rows are mapped to SyncInfo. In SyncInfo, accountId holds the row id,
 * beginTime the transaction id, endTime the tag id and name the tag name. toValues and readRow
 * must keep this mapping in step. The bulk delete and the tag lookup build their IN lists by
 * joining ids with commas into the SQL text.
 */
package bravevex.lonicera.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.SyncInfo;
import bravevex.lonicera.util2.RandomIdGenerator;
import bravevex.lonicera.util2.StringUtils;

/**
 * 交易与标签的关联表，关联交易Id和标签Id
 */
public class TransactionTagDao {

    /**
     * 生成一个未被使用的随机Id
     */
    public static long generateId(SQLiteDatabase db) {
        long id;
        do {
            // Each attempt queries by id, and the loop ends at the first id with no TransactionTag
            // row.
            id = RandomIdGenerator.nextId();
        } while (findById(db, id) != null);
        return id;
    }


    /**
     * 将数据{tt}插入到数据库
     */
    public static void insert(SQLiteDatabase db, SyncInfo tt) {
        db.insert("TransactionTag", null, toValues(tt));
    }

    /**
     * 清空数据库里所有交易关联数据
     */
    public static void deleteAll(SQLiteDatabase db) {
        db.delete("TransactionTag", null, null);
    }

    /**
     * 数据库里所有交易关联数据
     */
    public static List<SyncInfo> listAll(SQLiteDatabase db) {
        Cursor cursor = db.query("TransactionTag", null, null, null, null, null, null);
        return readAll(cursor);
    }

    /**
     * 找到id={id}的交易关联数据
     */
    public static SyncInfo findById(SQLiteDatabase db, long id) {
        Cursor cursor = db.query("TransactionTag", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        return readFirst(cursor);
    }

    /**
     * 删除交易id={transactionId}的所有标签关联数据
     */
    public static void deleteByTransaction(SQLiteDatabase db, long transactionId) {
        // Removes every tag link of one transaction; the tags themselves are untouched.
        db.delete("TransactionTag", "transactionId=?", new String[]{String.valueOf(transactionId)});
    }

    /**
     * 删除交易id in {transactionIds}的所有标签关联数据
     */
    public static void deleteByTransactions(SQLiteDatabase db, List<Long> transactionIds) {
        if (transactionIds == null || transactionIds.isEmpty()) {
            return;
        }

        // The ids go into the statement text, and the check above keeps the IN list from being
        // empty.
        db.execSQL("delete from TransactionTag where transactionId in (" + StringUtils.join(transactionIds, ",") + ")");
    }

    /**
     * 删除交易id in {transactionIds}的所有标签关联数据，当交易id的数目超过{batchSize}个，就分批删除
     */
    public static void deleteByTransactionsBatched(SQLiteDatabase db, List<Long> transactionIds) {
        if (transactionIds == null || transactionIds.isEmpty()) {
            return;
        }

        // Example: 2500 ids are deleted in three statements covering indexes 0–999, 1000–1999 and
        // 2000–2499; 1000 ids or fewer go in a single statement.
        final int batchSize = 1000;
        if (transactionIds.size() <= batchSize) {
            deleteByTransactions(db, transactionIds);
            return;
        }

        for (int i = 0; i < transactionIds.size(); i = i + batchSize) {
            // subList is a view over the caller's list, so that list must not change while the
            // loop runs.
            List<Long> subList = transactionIds.subList(i, Math.min(i + batchSize, transactionIds.size()));
            deleteByTransactions(db, subList);
        }
    }

    /**
     * 获取所有与标签id={tagIds}相关的交易
     */
    public static List<Long> findTransactionIdsByTagIds(SQLiteDatabase db, List<Long> tagIds) {
        if (tagIds == null || tagIds.isEmpty()) {
            // Returns null rather than an empty list for null or empty input, and also when the
            // cursor is null.
            return null;
        }

        String sql = "select * from TransactionTag where tagId in(" + StringUtils.join(tagIds, ",")
                + ")";

        Cursor cursor = db.rawQuery(sql, null);

        if (cursor == null) {
            return null;
        }

        List<Long> transactionIds = new ArrayList<Long>();
        // One id is added per matching row, so a transaction carrying several of the given tags
        // appears more than once.
        while (cursor.moveToNext()) {
            SyncInfo tt = readRow(cursor);
            transactionIds.add(tt.beginTime);
        }
        if (cursor != null) {
            cursor.close();
        }

        return transactionIds;
    }

    /**
     * 将实体{data}转换为ContentValues
     */
    private static ContentValues toValues(SyncInfo data) {
        ContentValues values = new ContentValues();
        // The row id is taken from accountId, and readRow fills the same field back.
        values.put("id", data.accountId);
        values.put("transactionId", data.beginTime);
        values.put("tagId", data.endTime);
        values.put("nTagName", data.name);
        return values;
    }

    /**
     * 读取{cursor}所有的交易关联数据
     */
    private static List<SyncInfo> readAll(Cursor cursor) {
        // Returns null only for a null cursor; a cursor with no rows gives an empty list.
        if (cursor == null) {
            return null;
        }

        List<SyncInfo> ts = new ArrayList<SyncInfo>();
        while (cursor.moveToNext()) {
            SyncInfo t = readRow(cursor);
            ts.add(t);
        }

        if (cursor != null) {
            cursor.close();
        }

        return ts;
    }

    /**
     * 读取{cursor}的第一个交易关联数据
     */
    private static SyncInfo readFirst(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        // The cursor is closed on both the empty and the found path, and only the first row is
        // read.
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        SyncInfo r = readRow(cursor);

        if (cursor != null) {
            cursor.close();
        }

        return r;
    }

    /**
     * 读取{cursor}的当行交易关联数据
     */
    private static SyncInfo readRow(Cursor cursor) {
        SyncInfo tt = new SyncInfo();
        // Each column is read by name, so a renamed column makes getColumnIndex return -1.
        tt.accountId = cursor.getLong(cursor.getColumnIndex("id"));
        tt.beginTime = cursor.getLong(cursor.getColumnIndex("transactionId"));
        tt.endTime = cursor.getLong(cursor.getColumnIndex("tagId"));
        tt.name = cursor.getString(cursor.getColumnIndex("nTagName"));
        return tt;
    }

}
