/*
 * Stores recurring plans in the CycleTransaction table and keeps each plan's tag links through
 * TransactionTagDao. toContentValues and readEntity are mirror mappings between plan fields and
 * columns, and entity reads go through readOne or readList, which close the cursor. save looks the
 * id up first, then updates or inserts, and both paths rewrite the tag links through saveItems.
 * New ids come from nextId, which draws random ids until one is not yet in the table.
 */
package bravevex.lonicera.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.RecurringPlan;
import bravevex.lonicera.model.SyncInfo;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util2.RandomIdGenerator;

public class CycleTransactionDao {

    /**
     * Draws random ids until getCycleTransaction finds no row with that id, so the id is unused at
     * the moment of the check; the loop has no attempt limit.
     */
    public static long nextId(SQLiteDatabase db) {
        while (true) {
            long id = RandomIdGenerator.nextId();
            RecurringPlan ct = getCycleTransaction(db, id);
            //保证id不重复
            if (ct == null) {
                return id;
            }
        }
    }

    /**
     * Several columns hold fields of other names: merchantId holds revision, nextTime holds
     * generatedCount, children holds generatedIds, and the last four columns hold deleted,
     * keepRate, exchangeRate and rateAutoUpdate. readEntity must read each column back into the
     * same field, or a saved plan will not round-trip.
     */
    private static ContentValues toContentValues(RecurringPlan ct) {
        ContentValues values = new ContentValues();
        values.put("id", ct.id);
        // type and cycle are dereferenced for their code and value, so both must be set before
        // saving.
        values.put("type", ct.type.code);

        values.put("outAccountId", ct.outAccountId);
        values.put("inAccountId", ct.inAccountId);
        values.put("projectId", ct.projectId);
        values.put("accountId", ct.accountId);
        values.put("amount", ct.amount);

        values.put("currencyCode", ct.currencyCode);

        values.put("baseCurrencyCode", ct.baseCurrencyCode);
        values.put("baseRate", ct.baseRate);

        values.put("accountCurrencyCode", ct.accountCurrencyCode);
        values.put("accountRate", ct.accountRate);

        values.put("outCurrencyCode", ct.outCurrencyCode);
        values.put("outRate", ct.outRate);

        values.put("inCurrencyCode", ct.inCurrencyCode);
        values.put("inRate", ct.inRate);

        values.put("categoryId", ct.categoryId);
        values.put("merchantId", ct.revision);

        values.put("datePosted", ct.datePosted);
        values.put("latitude", ct.latitude);
        values.put("longitude", ct.longitude);

        values.put("createTime", ct.createTime); //记账时间
        values.put("address", ct.address);
        values.put("note", ct.note);

        values.put("cycleName", ct.name);
        values.put("cycle", ct.cycle.value);

        values.put("totalTimes", ct.maxCount);
        values.put("nextTime", ct.generatedCount);

        values.put("children", ct.generatedIds);

        // Booleans are stored as 1 or 0; readEntity treats only 1 as true.
        values.put("notIncludedInBudget", ct.deleted ? 1 : 0);
        values.put("hasCharge", ct.keepRate ? 1 : 0);
        values.put("chargeAmount", ct.exchangeRate);
        values.put("chargeFromOut", ct.rateAutoUpdate ? 1 : 0);
        return values;
    }

    /**
     * Returns the first row's entity, or null when the cursor is null or empty; any non-null
     * cursor is closed here, so callers must not reuse it.
     */
    private static RecurringPlan readOne(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }
        RecurringPlan ret = readEntity(cursor);
        cursor.close();
        return ret;
    }

    public static RecurringPlan getCycleTransaction(SQLiteDatabase db, long id) {
        Cursor cursor = db.query("CycleTransaction", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        return readOne(cursor);
    }

    /**
     * Replaces the plan's tag links: all existing links go first, then each category becomes a
     * SyncInfo with a fresh id in accountId, the category id in endTime, its name in name and
     * templateId in beginTime. Example: saving tags [A, B] over an earlier [A] leaves two links,
     * not three. A null or empty list leaves no links, and these writes open no transaction of
     * their own.
     */
    public static void saveItems(SQLiteDatabase db, long templateId, List<Category> tagList) {
        TransactionTagDao.deleteByTransaction(db, templateId); //先删除再保存，避免出现重复数据
        if (tagList != null && !tagList.isEmpty()) {
            for (int i = 0; i < tagList.size(); i++) {
                Category tag = tagList.get(i);
                SyncInfo st = new SyncInfo();
                st.accountId = TransactionTagDao.generateId(db);
                st.endTime = tag.id;
                st.name = tag.name;
                st.beginTime = templateId;
                TransactionTagDao.insert(db, st);
            }
        }
    }

    /**
     * Writes the plan row, then its tag links via saveItems.
     */
    public static void insert(SQLiteDatabase db, RecurringPlan template) {
        db.insert("CycleTransaction", null, toContentValues(template));
        saveItems(db, template.id, template.tags);
    }

    /**
     * Gives null for a null cursor and an empty list when there are no rows, so callers check
     * both.
     */
    private static List<RecurringPlan> readList(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        List<RecurringPlan> ret = new ArrayList<>();
        while (cursor.moveToNext()) {
            ret.add(readEntity(cursor));
        }
        cursor.close();
        return ret;
    }

    /**
     * Removes only the plan row; tag links are not touched by this method.
     */
    public static void delete(SQLiteDatabase db, long id) {
        db.delete("CycleTransaction", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Rewrites every mapped column of the row with plan.id; unlike save, tag links stay as they
     * are.
     */
    public static void update(SQLiteDatabase db, RecurringPlan plan) {
        db.update("CycleTransaction", toContentValues(plan), "id=?", new String[]{String.valueOf(plan.id)});
    }

    /**
     * Loads every plan and returns true at the first one whose isDue() holds; false when there are
     * none or no cursor.
     */
    public static boolean hasAnyCharge(SQLiteDatabase db) {
        List<RecurringPlan> all = listAll(db);
        if (all != null && !all.isEmpty()) {
            for (int i = 0; i < all.size(); i++) {
                RecurringPlan plan = all.get(i);
                if (plan.isDue()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the single count(*) row through its "count" alias; 0 if the cursor is null or empty.
     */
    public static int count(SQLiteDatabase db) {
        String sql = "select count(*) as count from CycleTransaction";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor == null) {
            return 0;
        }
        int ret = 0;
        if (cursor.moveToNext()) {
            ret = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return ret;
    }

    public static List<RecurringPlan> listAll(SQLiteDatabase db) {
        Cursor cursor = db.query("CycleTransaction", null, null, null, null, null, null);
        return readList(cursor);
    }

    /**
     * Upsert by id, with the plan's tags replacing any stored links on both paths. Lookup and
     * write are separate statements with no transaction here.
     */
    public static void save(SQLiteDatabase db, RecurringPlan cycleTransaction) {
        RecurringPlan ct = getCycleTransaction(db, cycleTransaction.id);
        if (ct != null) {
            update(db, cycleTransaction);
            saveItems(db, cycleTransaction.id, cycleTransaction.tags);
        } else {
            insert(db, cycleTransaction);
        }
    }

    /**
     * The cursor must already be on a row. datePosted and createTime are read with getInt, so only
     * values within int range come back intact.
     */
    private static RecurringPlan readEntity(Cursor cursor) {
        RecurringPlan ret = new RecurringPlan();

        ret.id = cursor.getLong(cursor.getColumnIndex("id"));
        ret.type = TransactionType.fromCode(cursor.getInt(cursor.getColumnIndex("type")));

        ret.outAccountId = cursor.getLong(cursor.getColumnIndex("outAccountId"));
        ret.inAccountId = cursor.getLong(cursor.getColumnIndex("inAccountId"));
        ret.projectId = cursor.getLong(cursor.getColumnIndex("projectId"));
        ret.accountId = cursor.getLong(cursor.getColumnIndex("accountId"));
        ret.amount = cursor.getDouble(cursor.getColumnIndex("amount"));

        ret.currencyCode = cursor.getString(cursor.getColumnIndex("currencyCode"));

        ret.baseCurrencyCode = cursor.getString(cursor.getColumnIndex("baseCurrencyCode"));
        ret.baseRate = cursor.getDouble(cursor.getColumnIndex("baseRate"));

        ret.accountCurrencyCode = cursor.getString(cursor.getColumnIndex("accountCurrencyCode"));
        ret.accountRate = cursor.getDouble(cursor.getColumnIndex("accountRate"));

        ret.outCurrencyCode = cursor.getString(cursor.getColumnIndex("outCurrencyCode"));
        ret.outRate = cursor.getDouble(cursor.getColumnIndex("outRate"));

        ret.inCurrencyCode = cursor.getString(cursor.getColumnIndex("inCurrencyCode"));
        ret.inRate = cursor.getDouble(cursor.getColumnIndex("inRate"));

        ret.categoryId = cursor.getLong(cursor.getColumnIndex("categoryId"));
        ret.revision = cursor.getLong(cursor.getColumnIndex("merchantId"));

        ret.datePosted = cursor.getInt(cursor.getColumnIndex("datePosted"));

        ret.createTime = cursor.getInt(cursor.getColumnIndex("createTime"));

        ret.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        ret.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));

        ret.note = cursor.getString(cursor.getColumnIndex("note"));
        ret.address = cursor.getString(cursor.getColumnIndex("address"));
        ret.name = cursor.getString(cursor.getColumnIndex("cycleName"));

        ret.cycle = RecurringPlan.Cycle.fromValue(cursor.getInt(cursor.getColumnIndex("cycle")));
        ret.maxCount = cursor.getInt(cursor.getColumnIndex("totalTimes"));
        ret.generatedCount = cursor.getInt(cursor.getColumnIndex("nextTime"));

        ret.generatedIds = cursor.getString(cursor.getColumnIndex("children"));

        ret.deleted = (cursor.getInt(cursor.getColumnIndex("notIncludedInBudget")) == 1);
        ret.keepRate = (cursor.getInt(cursor.getColumnIndex("hasCharge")) == 1);
        ret.exchangeRate = cursor.getDouble(cursor.getColumnIndex("chargeAmount"));
        ret.rateAutoUpdate = (cursor.getInt(cursor.getColumnIndex("chargeFromOut")) == 1);
        return ret;
    }

}
