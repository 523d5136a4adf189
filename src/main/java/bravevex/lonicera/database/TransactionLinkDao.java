/*
 * Stores links between two transactions in the TransactionLink table, mapped to SyncRecord, and
 * creates handling-charge expenses for transfers. addHandlingCharge derives an expense from a
 * transfer and picks or creates its category through resolveHandlingChargeCategory and
 * CategoryDao. It saves the expense via TransactionDao, then records a HANDING_CHARGE link from
 * the transfer to it. findLinkedTransaction follows such a link to the linked transaction. Reads
 * use readFirst and readRow; writes use toValues.
 */
package bravevex.lonicera.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.buxiang.jizhang.R;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.g.json.StatInfo;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.HandingChargeType;
import bravevex.lonicera.model.SyncRecord;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util2.RandomIdGenerator;

/**
 * 交易链接DAO
 */
public class TransactionLinkDao {

    /**
     * 生成一个未被使用的随机Id
     */
    public static long generateId(SQLiteDatabase db) {
        long id;
        do {
            // Repeats until an id with no TransactionLink row turns up, using one query per
            // attempt.
            id = RandomIdGenerator.nextId();
        } while (findById(db, id) != null);
        return id;
    }

    /**
     * 添加手续费交易。目前只支持转账交易添加对应的手续费交易，除此之外的调用，都不会起作用
     *
     * @param app                   应用实例
     * @param db                    交易数据库
     * @param transaction           手续费对应的转账交易
     * @param createIfCategoryEmpty “xxxx的手续费”明细不存在时，是否将其新增为手续费的二级明细
     */
    public static void addHandlingCharge(LoniceraApplication app, SQLiteDatabase db, Transaction transaction, boolean createIfCategoryEmpty) {
        // Nothing is written when the transaction is null, is not a transfer, or has a null
        // exchangeRateOverride. The same holds when the stat info from the default backup database
        // is missing or not valid.
        if (transaction == null) {
            return;
        }

        if (transaction.type != TransactionType.TRANSFER) {
            return;
        }

        if (transaction.exchangeRateOverride == null) {
            return;
        }

        StatInfo statInfo = JsonCacheDao.getStat(app.getDefaultBackupDatabase());
        if (statInfo == null || !statInfo.isValid) {
            return;
        }

        // The fee starts as a copy of the transfer, so any field not overwritten below keeps the
        // copied value; only id, type, subtype, category, amount and the account fields are
        // replaced.
        Transaction feeTransaction = transaction.copy();
        feeTransaction.id = TransactionDao.newId(db);
        feeTransaction.type = TransactionType.EXPENSE;
        feeTransaction.subtype = TransactionSubtype.EXPENSE_HANDLING_CHARGE;

        Category2 category = resolveHandlingChargeCategory(app, db, transaction.categoryName, createIfCategoryEmpty);
        feeTransaction.categoryId = category.categoryId;

        // The fee amount is the transfer's exchangeRateOverride. The enabled flag picks the side:
        // true charges the out account and false the in account, each with its own currency code
        // and rate.
        feeTransaction.amount = transaction.exchangeRateOverride;
        if (transaction.enabled) {
            feeTransaction.accountId = transaction.outAccountId;
            feeTransaction.accountCurrencyCode = transaction.outCurrencyCode;
            feeTransaction.accountRate = transaction.outRate;
        } else {
            feeTransaction.accountId = transaction.inAccountId;
            feeTransaction.accountCurrencyCode = transaction.inCurrencyCode;
            feeTransaction.accountRate = transaction.inRate;
        }

        // Both transfer sides are reset to -1, null and 0, so the expense carries only the single
        // account set above.
        feeTransaction.outAccountId = -1;
        feeTransaction.outCurrencyCode = null;
        feeTransaction.outRate = 0;

        feeTransaction.inAccountId = -1;
        feeTransaction.inCurrencyCode = null;
        feeTransaction.inRate = 0;

        TransactionDao.insert(db, feeTransaction);

        // The link is written after the fee row and runs from the transfer id to the fee id.
        SyncRecord link = new SyncRecord(db, transaction.id, feeTransaction.id, HandingChargeType.HANDING_CHARGE);
        insert(db, link);
    }

    /**
     * 找到交易id={transactionId}以{handingChargeType}类型链接的交易
     */
    public static Transaction findLinkedTransaction(SQLiteDatabase db, long transactionId, HandingChargeType handingChargeType) {
        // Returns null when no link of this type exists; if there are several, the first row found
        // is used.
        SyncRecord link = findByTransactionAndType(db, transactionId, handingChargeType);
        if (link == null) {
            return null;
        }

        return TransactionDao.findById(db, link.toId);
    }

    /**
     * 是否存在linkId={linkId}的交易链接
     */
    public static boolean existsForLink(SQLiteDatabase db, long linkId) {
        // Checks the linkId column, that is, whether any row names this id as the target of a
        // link.
        Cursor cursor = db.query("TransactionLink", null, "linkId=?", new String[]{String.valueOf(linkId)}, null, null, null);
        return readFirst(cursor) != null;
    }

    /**
     * 删除交易的全部交易链接，不管是哪种链接类型
     */
    public static void deleteByTransaction(SQLiteDatabase db, long transactionId) {
        // Removes only rows where the transaction is the source (transactionId); rows that name it
        // as linkId stay.
        db.delete("TransactionLink", "transactionId=?", new String[]{String.valueOf(transactionId)});
    }

    /**
     * 插入交易链接
     */
    public static void insert(SQLiteDatabase db, SyncRecord link) {
        db.insert("TransactionLink", null, toValues(link));
    }

    /**
     * 找到交易id={transactionId}，且链接类型为{type}的交易链接
     */
    public static SyncRecord findByTransactionAndType(SQLiteDatabase db, long transactionId, HandingChargeType type) {
        // The type is compared by its code, the same value toValues writes.
        Cursor cursor = db.query("TransactionLink", null, "transactionId=? and type=?", new String[]{String.valueOf(transactionId), String.valueOf(type.code)}, null, null, null);
        return readFirst(cursor);
    }

    /**
     * 找到id={id}的交易链接
     */
    public static SyncRecord findById(SQLiteDatabase db, long id) {
        Cursor cursor = db.query("TransactionLink", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        return readFirst(cursor);
    }

    private static SyncRecord readRow(Cursor cursor) {
        SyncRecord link = new SyncRecord();
        // This mapping must mirror toValues: id↔id, transactionId↔fromId, linkId↔toId,
        // type↔chargeType, createTime↔createTime.
        link.id = cursor.getLong(cursor.getColumnIndex("id"));
        link.fromId = cursor.getLong(cursor.getColumnIndex("transactionId"));
        link.toId = cursor.getLong(cursor.getColumnIndex("linkId"));
        link.chargeType = HandingChargeType.fromCode(cursor.getInt(cursor.getColumnIndex("type")));
        link.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        return link;
    }

    private static SyncRecord readFirst(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        // The cursor is closed whether or not a row is found.
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        SyncRecord link = readRow(cursor);

        cursor.close();

        return link;
    }

    /**
     * 将{data}转换为ContentValues
     */
    private static ContentValues toValues(SyncRecord data) {
        ContentValues values = new ContentValues();
        values.put("id", data.id);
        values.put("transactionId", data.fromId);
        values.put("linkId", data.toId);
        // chargeType must be non-null, because its code is read directly.
        values.put("type", data.chargeType.code);
        values.put("createTime", data.createTime);
        return values;
    }

    /**
     * 找到手续费明细
     */
    private static Category2 resolveHandlingChargeCategory(Context context, SQLiteDatabase db, String overtakenCategoryName, boolean createIfCategoryEmpty) {
        // Resolution order: an empty transfer category name gives the top-level handling-charge
        // category. Otherwise the app_handling_charge_of name is built from that category name. An
        // existing expense category with that name is reused. If none exists, the outcome depends
        // on createIfCategoryEmpty, which chooses between a top-level category and a child of the
        // handling-charge category.
        String handingChargeName = context.getResources().getString(R.string.app_handling_charge);

        //转账交易的明细为空，直接返回手续费明细
        if (TextUtils.isEmpty(overtakenCategoryName)) {
            // The -1 passed here and below is the parent id, as the final call shows by passing
            // the top fee category's id in the same place.
            return CategoryDao.getOrCreate(db, TransactionType.EXPENSE, -1, handingChargeName);
        }

        //就拿“xxxx的手续费”这个明细
        String overtakenFeeName = context.getResources().getString(R.string.app_handling_charge_of, overtakenCategoryName);

        //“xxxx的手续费”这个明细已经存在，直接返回就行了，不再新增了
        Category2 feeCategory = CategoryDao.findByTypeAndName(db, TransactionType.EXPENSE, overtakenFeeName);
        // The lookup uses type and name only, so an existing category with this name is reused
        // whatever its parent.
        if (feeCategory != null) {
            return feeCategory;
        }

        //不新增二级明细，就用顶级的“xxxx的手续费”明细
        if (!createIfCategoryEmpty) {
            return CategoryDao.getOrCreate(db, TransactionType.EXPENSE, -1, overtakenFeeName);
        }

        //新增一个手续费二级明细
        Category2 topFeeCategory = CategoryDao.getOrCreate(db, TransactionType.EXPENSE, -1, handingChargeName);
        // Example: for the category "Food" with no fee category yet and createIfCategoryEmpty
        // true, the top-level handling-charge category is fetched or created first. The formatted
        // "Food" fee category is then fetched or created beneath it.
        return CategoryDao.getOrCreate(db, TransactionType.EXPENSE, topFeeCategory.categoryId, overtakenFeeName);
    }

}
