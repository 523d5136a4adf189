/*
 * Stores and removes rows of the InstallmentTransaction table, each linking an installment id and
 * a period id to a transaction id with a record type, mapped to RelationRecord as fromId, toId and
 * ownerId. Reads go through private cursor helpers that build records with fromCursor and close
 * the cursor. Deletions by period or installment first collect the linked transaction ids and pass
 * them to TransactionDao.deleteByIds, then delete the link rows, so the lookups must run while the
 * links still exist. removeDuplicates keeps one link per period and record type and removes the
 * others together with their transactions.
 */
package bravevex.lonicera.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.RelationRecord;
import bravevex.lonicera.model.RepaymentComponent;
import bravevex.lonicera.util2.RandomIdGenerator;
import bravevex.lonicera.util2.StringUtils;
import bravevex.lonicera.util2.TwoKeyMap;

/**
 * 交易和分期的关联关系表
 */
public class InstallmentTransactionDao {

    /**
     * Draws random ids until getById finds no row with that id, so the result is unused at the
     * time of the check; each attempt costs one query.
     */
    public static long newId(SQLiteDatabase db) {
        long id = RandomIdGenerator.nextId();
        while (getById(db, id) != null) {
            id = RandomIdGenerator.nextId();
        }
        return id;
    }

    /**
     * Column names here must match those read in fromCursor; fromId goes to installmentId, toId to
     * periodId and ownerId to transactionId.
     */
    private static ContentValues toContentValues(RelationRecord record) {
        ContentValues values = new ContentValues();
        values.put("id", record.id);
        values.put("installmentId", record.fromId);
        values.put("periodId", record.toId);
        values.put("transactionId", record.ownerId);
        values.put("recordType", record.type.value);
        values.put("createTime", record.createTime);
        return values;
    }

    /**
     * Returns the first row only, or null when the cursor is null or empty, and closes the cursor
     * on both non-null paths.
     */
    private static RelationRecord firstFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        RelationRecord result = fromCursor(cursor);
        cursor.close();
        return result;
    }

    public static RelationRecord getById(SQLiteDatabase db, long id) {
        Cursor cursor = db.query(
                "InstallmentTransaction",//table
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
     * The ids are joined with commas into an IN list; a null or empty list returns early instead
     * of producing an empty list in the SQL.
     */
    public static void deleteByIds(SQLiteDatabase db, List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        db.execSQL("delete from InstallmentTransaction where id in" + " (" + StringUtils.join(ids, ",") + ")");
    }

    public static void insert(SQLiteDatabase db, RelationRecord installmentTransaction) {
        ContentValues values = toContentValues(installmentTransaction);
        db.insert("InstallmentTransaction", null, values);
    }

    private static List<RelationRecord> listFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        List<RelationRecord> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(fromCursor(cursor));
        }
        cursor.close();
        return result;
    }

    /**
     * Walks every link and keys the map by period id and record type; the first record returned by
     * getAll for a key is kept and each later one is marked. Example: links A and B on period 5
     * with the same type and C on period 5 with another type leave A and C, while B's row and B's
     * transaction are deleted.
     */
    public static void removeDuplicates(SQLiteDatabase db) {
        List<RelationRecord> records = getAll(db);
        if (records == null || records.isEmpty()) {
            return;
        }

        List<Long> needDeleteIds = new ArrayList<>();
        List<Long> needDeleteTransactionIds = new ArrayList<>();
        TwoKeyMap<Long, RepaymentComponent, Long> map = new TwoKeyMap<>();
        for (int i = 0; i < records.size(); i++) {
            RelationRecord record = records.get(i);
            // A non-null value means an earlier record already holds this period and type.
            Long id = map.get(record.toId, record.type);
            if (id != null) {
                needDeleteIds.add(record.id);
                needDeleteTransactionIds.add(record.ownerId);
            } else {
                map.put(record.toId, record.type, record.id);
            }
        }

        if (!needDeleteIds.isEmpty()) {
            deleteByIds(db, needDeleteIds);
        }

        // The transactions owned by the removed links are deleted too, through TransactionDao.
        if (!needDeleteTransactionIds.isEmpty()) {
            TransactionDao.deleteByIds(db, needDeleteTransactionIds);
        }
    }

    public static void deleteByInstallmentId(SQLiteDatabase db, long installmentId) {
        db.delete("InstallmentTransaction", "installmentId=?", new String[]{String.valueOf(installmentId)});
    }

    /**
     * Collects the linked transaction ids before deleting the links; in the reverse order the
     * lookup would find no rows and the transactions would be left in place.
     */
    public static void deleteByPeriodIds(SQLiteDatabase db, List<Long> periodIds) {
        if (periodIds == null || periodIds.isEmpty()) {
            return;
        }

        List<Long> transactionIds = getTransactionIdsByPeriodIds(db, periodIds);
        if (transactionIds != null && !transactionIds.isEmpty()) {
            TransactionDao.deleteByIds(db, transactionIds);
        }
        db.execSQL("delete from InstallmentTransaction where periodId in" + " (" + StringUtils.join(periodIds, ",") + ")");
    }

    public static List<RelationRecord> getAll(SQLiteDatabase db) {
        Cursor cursor = db.query(
                "InstallmentTransaction",//table
                null,//columns
                null,//selection
                null,//selectionArgs
                null,//groupBy
                null,//having
                null//orderBy
        );
        return listFromCursor(cursor);
    }

    /**
     * Returns the transactionId of every link on the period, in cursor order, possibly empty; null
     * only if the cursor is null.
     */
    public static List<Long> getTransactionIdsByPeriodId(SQLiteDatabase db, long periodId) {
        Cursor cursor = db.rawQuery("select transactionId from InstallmentTransaction where periodId=?", new String[]{String.valueOf(periodId)});
        if (cursor == null) {
            return null;
        }

        List<Long> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            long transactionId = cursor.getLong(cursor.getColumnIndex("transactionId"));
            result.add(transactionId);
        }
        cursor.close();
        return result;
    }

    public static List<Long> getTransactionIdsByInstallmentId(SQLiteDatabase db, long installmentId) {
        Cursor cursor = db.rawQuery("select transactionId from InstallmentTransaction where installmentId=?", new String[]{String.valueOf(installmentId)});
        if (cursor == null) {
            return null;
        }

        List<Long> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            long transactionId = cursor.getLong(cursor.getColumnIndex("transactionId"));
            result.add(transactionId);
        }
        cursor.close();
        return result;
    }

    /**
     * Period ids are inlined into an IN list; deleteByPeriodIds only calls this with a non-empty
     * list.
     */
    public static List<Long> getTransactionIdsByPeriodIds(SQLiteDatabase db, List<Long> periodIds) {
        Cursor cursor = db.rawQuery("select transactionId from InstallmentTransaction where periodId in (" + StringUtils.join(periodIds, ",") + ")", null);
        if (cursor == null) {
            return null;
        }

        List<Long> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            long transactionId = cursor.getLong(cursor.getColumnIndex("transactionId"));
            result.add(transactionId);
        }
        cursor.close();
        return result;
    }

    /**
     * Reads columns by name, so the query must select all six; recordType is turned back into a
     * RepaymentComponent with fromValue.
     */
    private static RelationRecord fromCursor(Cursor cursor) {
        RelationRecord result = new RelationRecord();
        result.id = cursor.getLong(cursor.getColumnIndex("id"));
        result.fromId = cursor.getLong(cursor.getColumnIndex("installmentId"));
        result.toId = cursor.getLong(cursor.getColumnIndex("periodId"));
        result.ownerId = cursor.getLong(cursor.getColumnIndex("transactionId"));
        result.type = RepaymentComponent.fromValue(cursor.getInt(cursor.getColumnIndex("recordType")));
        result.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        return result;
    }

    /**
     * Same order as deleteByPeriodIds: transaction ids are read through the installment links
     * first, the transactions deleted, then the links removed.
     */
    public static void deleteInstallmentCascade(SQLiteDatabase db, long installmentId) {
        List<Long> transactionIds = getTransactionIdsByInstallmentId(db, installmentId);
        if (transactionIds != null && !transactionIds.isEmpty()) {
            TransactionDao.deleteByIds(db, transactionIds);
        }

        deleteByInstallmentId(db, installmentId);
    }

}
