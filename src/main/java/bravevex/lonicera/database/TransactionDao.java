/*
 * Stores Transaction objects as rows of the UserTransaction table and reads them back, keeping
 * each transaction's tag links (TransactionTagDao) and attachments (AttachFileDao) in step with
 * those rows. Writes go through toContentValues and reads through readTransaction, which map the
 * same columns to the same fields in both directions, so a field saved is a field restored. Every
 * row read by a query passes through readFirst or readAll, or through a copy of the readAll loop,
 * and each of these closes its cursor. Multi-table deletes and settleCycles run inside a database
 * transaction, so a failure part way leaves nothing changed. Only findById fills in a
 * transaction's tags; the list queries leave them unset.
 */
package bravevex.lonicera.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.model.AttachFile;
import bravevex.lonicera.model.CalendarDate;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.HandingChargeType;
import bravevex.lonicera.model.SyncInfo;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.RandomIdGenerator;
import bravevex.lonicera.util2.StringUtils;
import bravevex.lonicera.util2.TwoKeyMap;

/**
 * Holds no state; every method is static and works only through the SQLiteDatabase handle the
 * caller passes in.
 */
public class TransactionDao {

    /**
     * Builds the column map used by both insert and update. Some columns are filled from fields
     * whose names differ (merchantId from revision, nBaseAmount from accountAmount, cycleId from
     * parentId, notIncludedInBudget from deleted, and others). readTransaction reads each of these
     * columns back into the same field, so any change here must be made there too. type and
     * subtype are dereferenced for their code, so neither may be null.
     */
    private static ContentValues toContentValues(Transaction transaction) {
        ContentValues values = new ContentValues();
        // The id is written explicitly, so the caller must set it before insert, typically from
        // newId.
        values.put("id", transaction.id);
        values.put("type", transaction.type.code);
        values.put("outAccountId", transaction.outAccountId);
        values.put("inAccountId", transaction.inAccountId);
        values.put("projectId", transaction.projectId);
        values.put("accountId", transaction.accountId);
        values.put("amount", transaction.amount);
        values.put("currencyCode", transaction.currencyCode);
        values.put("baseCurrencyCode", transaction.baseCurrencyCode);
        values.put("baseRate", transaction.baseRate);
        values.put("accountCurrencyCode", transaction.accountCurrencyCode);
        values.put("accountRate", transaction.accountRate);
        values.put("outCurrencyCode", transaction.outCurrencyCode);
        values.put("outRate", transaction.outRate);
        values.put("inCurrencyCode", transaction.inCurrencyCode);
        values.put("inRate", transaction.inRate);
        values.put("categoryId", transaction.categoryId);
        values.put("merchantId", transaction.revision);
        values.put("datePosted", transaction.datePosted);
        values.put("latitude", transaction.latitude);
        values.put("longitude", transaction.longitude);
        values.put("createTime", transaction.createTime);
        values.put("address", transaction.address);
        values.put("note", transaction.note);
        values.put("nBaseAmount", transaction.accountAmount);
        values.put("nAccountAmount", transaction.baseAmount);
        values.put("nOutAmount", transaction.accountBalance);
        values.put("nInAmount", transaction.inBalance);
        values.put("nYear", transaction.year);
        values.put("nMonth", transaction.sortOrder);
        values.put("nDay", transaction.recurrence);
        // Booleans are stored as 1 or 0; readTransaction treats only 1 as true.
        values.put("nIsHidden", transaction.reconciled ? 1 : 0);
        values.put("nParentCategoryId", transaction.syncVersion);
        values.put("nCategoryName", transaction.categoryName);
        values.put("nParentCategoryName", transaction.parentCategoryName);
        values.put("nProjectName", transaction.title);
        values.put("nAccountName", transaction.accountName);
        values.put("nOutAccountName", transaction.outAccountName);
        values.put("nInAccountName", transaction.inAccountName);
        values.put("nMerchant", transaction.merchant);
        values.put("cycleId", transaction.parentId);
        values.put("notIncludedInBudget", transaction.deleted ? 1 : 0);
        values.put("subtype", transaction.subtype.code);
        values.put("repaymentTime", transaction.refundOfId);
        values.put("repaymentId", transaction.debtId);
        values.put("blenderId", transaction.installmentId);
        values.put("nRepaymentName", transaction.reimbursementNote);
        values.put("nBlenderName", transaction.tradeNo);
        values.put("nAccountBalance", transaction.fee);
        values.put("nInBalance", transaction.discount);
        values.put("nOutBalance", transaction.tax);
        return values;
    }

    /**
     * Draws random ids from RandomIdGenerator until findById finds no row with that id, so the
     * returned id is unused at the moment of the check. Each probe is a full findById, which also
     * queries tags when a row is found.
     */
    public static long newId(SQLiteDatabase db) {
        long id = 0;
        do {
            id = RandomIdGenerator.nextId();
        } while (TransactionDao.findById(db, id) != null);

        return id;
    }

    /**
     * Rewrites every column of the row matching transaction.id, then replaces its tag links
     * through saveSplits. A tags list that is null or empty therefore removes all existing links.
     */
    public static void update(SQLiteDatabase db, Transaction transaction) {
        ContentValues values = toContentValues(transaction);
        db.update("UserTransaction", values, "id=?", new String[]{String.valueOf(transaction.id)});
        saveSplits(db, transaction.id, transaction.tags);
    }

    /**
     * Inserts with no conflict handling, so a duplicate id makes the insert fail. saveSplits still
     * runs afterwards, keyed by the same id.
     */
    public static void insert(SQLiteDatabase db, Transaction transaction) {
        ContentValues values = toContentValues(transaction);
        db.insert("UserTransaction", null, values);
        saveSplits(db, transaction.id, transaction.tags);
    }

    /**
     * 更新关联的项目id
     */
    public static void updateProject(SQLiteDatabase db, long oldProjectId, long newProjectId) {
        // Moves every transaction from one project to another in a single update. It has no effect
        // if no row has oldProjectId.
        ContentValues values = new ContentValues();
        values.put("projectId", newProjectId);
        db.update("UserTransaction", values, "projectId=?", new String[]{String.valueOf(oldProjectId)});
    }

    /**
     * The parameter order here is new id then old id, the reverse of updateProject; callers must
     * pass them in this order.
     */
    public static void updateMerchant(SQLiteDatabase db, long newMerchantId, long oldMerchantId) {
        ContentValues values = new ContentValues();
        values.put("merchantId", newMerchantId);
        db.update("UserTransaction", values, "merchantId=?", new String[]{String.valueOf(oldMerchantId)});
    }

    /**
     * Same argument order as updateMerchant: the new category id comes first, then the id being
     * replaced.
     */
    public static void updateCategory(SQLiteDatabase db, long newCategoryId, long oldCategoryId) {
        ContentValues values = new ContentValues();
        values.put("categoryId", newCategoryId);
        db.update("UserTransaction", values, "categoryId=?", new String[]{String.valueOf(oldCategoryId)});
    }

    /**
     * Deletes the row, its tag links, and hides its attachments, all in one database transaction.
     * If any step throws, setTransactionSuccessful is skipped and endTransaction rolls back all
     * three.
     */
    public static void deleteById(SQLiteDatabase db, long transactionId) {
        db.beginTransaction();
        try {
            db.delete("UserTransaction", "id=?", new String[]{String.valueOf(transactionId)});
            TransactionTagDao.deleteByTransaction(db, transactionId);
            // Attachments are hidden rather than deleted, keyed by the id as a string under the
            // TRANSACTION target type.
            AttachFileDao.hideByTarget(db, String.valueOf(transactionId), AttachFile.TargetType.TRANSACTION);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes every transaction row and nothing else; tag links and attachments are left as they
     * are.
     */
    public static void deleteAll(SQLiteDatabase db) {
        db.delete("UserTransaction", null, null);
    }

    /**
     * Returns early on a null or empty list without opening a transaction. Otherwise the ids are
     * joined into an IN list, for example [3, 5] gives "delete from UserTransaction where id in
     * (3,5)". The tag links and attachments for those same ids are cleaned up in the same
     * transaction.
     */
    public static void deleteByIds(SQLiteDatabase db, List<Long> idList) {
        if (idList == null || idList.isEmpty()) {
            return;
        }

        db.beginTransaction();
        try {
            db.execSQL("delete from UserTransaction where id in (" + StringUtils.join(idList, ",") + ")");
            TransactionTagDao.deleteByTransactions(db, idList);
            AttachFileDao.hideByTargetIdsBatched(db, idList);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Reads the matching rows before deleting so their ids are still known for tag cleanup
     * afterwards. No database transaction is opened here, and attachments are not touched.
     */
    public static void deleteByRepayment(SQLiteDatabase db, long repaymentId) {
        List<Transaction> list = readAll(db.query("UserTransaction", null, "repaymentId=?", new String[]{String.valueOf(repaymentId)}, null, null, null));
        if (list == null || list.isEmpty()) {
            return;
        }

        db.delete("UserTransaction", "repaymentId=?", new String[]{String.valueOf(repaymentId)});
        for (int i = 0; i < list.size(); i++) {
            Transaction transaction = list.get(i);
            TransactionTagDao.deleteByTransaction(db, transaction.id);
        }
    }

    /**
     * Collects the matching ids first, because once the rows are deleted the same where clause
     * matches nothing and the tag and attachment cleanup would have no ids. With no matches it
     * returns inside the try, so endTransaction runs without success and nothing is written.
     */
    public static void deleteByFilter(SQLiteDatabase db, TransactionFilter filter) {
        db.beginTransaction();
        try {
            List<Long> idList = idsByFilter(db, filter);
            if (idList == null || idList.isEmpty()) {
                return;
            }

            // The where clause is built a second time from the same filter, so it must select the
            // same rows that idsByFilter just listed. An empty clause deletes every row.
            String whereClause = filter.buildWhereClause(db);
            StringBuilder sql = new StringBuilder();
            sql.append("delete from UserTransaction");
            if (!TextUtils.isEmpty(whereClause)) {
                sql.append(" where " + whereClause);
            }
            db.execSQL(sql.toString());

            TransactionTagDao.deleteByTransactions(db, idList);
            AttachFileDao.hideByTargetIdsBatched(db, idList);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The only read that also loads tags, from TagDao by transaction id. It returns null when no
     * row has that id.
     */
    public static Transaction findById(SQLiteDatabase db, long transactionId) {
        Cursor cursor = db.query("UserTransaction", null, "id=?",
                new String[]{String.valueOf(transactionId)}, null, null, null);
        Transaction transaction = readFirst(cursor);
        if (transaction != null) {
            transaction.tags = TagDao.findByTransactionId(db, transactionId);
        }

        return transaction;
    }

    /**
     * The limit is passed as a bound string argument. It returns the newest rows by datePosted.
     */
    public static List<Transaction> listRecent(SQLiteDatabase db, int maxResults) {
        return readAll(db.rawQuery("select * from UserTransaction order by datePosted desc limit ?", new String[]{String.valueOf(maxResults)}));
    }

    /**
     * currentTimeSeconds is now in epoch seconds, the unit datePosted is compared in here. The
     * strict < leaves out rows posted at the current second or later. Results are ordered by
     * createTime, not by datePosted.
     */
    public static List<Transaction> listRecentOrdinary(SQLiteDatabase db, int maxResults) {
        //只取subtype=0且记账日期早于当前时间的交易
        int currentTimeSeconds = (int) (System.currentTimeMillis() / 1000);
        return readAll(db.rawQuery("select * from UserTransaction where subtype=0 and datePosted<? order by createTime desc limit ?", new String[]{String.valueOf(currentTimeSeconds), String.valueOf(maxResults)}));
    }

    public static List<Transaction> listRecentByCreateTime(SQLiteDatabase db, int maxResults) {
        return readAll(db.rawQuery("select * from UserTransaction order by createTime desc limit ?", new String[]{String.valueOf(maxResults)}));
    }

    /**
     * Appends a where clause only when the filter produces one, then an order clause. Any
     * sortOrder other than the four handled falls back to datePosted descending. The amount sorts
     * use the absolute value of nBaseAmount, so -50 and 50 rank together.
     */
    public static List<Transaction> listByFilter(SQLiteDatabase db, TransactionFilter filter) {
        String whereClause = filter.buildWhereClause(db);
        StringBuilder sql = new StringBuilder();
        sql.append("select * from UserTransaction");
        if (!TextUtils.isEmpty(whereClause)) {
            sql.append(" where " + whereClause);
        }

        String orderBy = null;
        if (filter.sortOrder == TransactionFilter.SortOrder.DATE_DESC) {
            orderBy = " order by datePosted desc";
        } else if (filter.sortOrder == TransactionFilter.SortOrder.DATE_ASC) {
            orderBy = " order by datePosted asc";
        } else if (filter.sortOrder == TransactionFilter.SortOrder.AMOUNT_DESC) {
            orderBy = " order by abs(nBaseAmount) desc";
        } else if (filter.sortOrder == TransactionFilter.SortOrder.AMOUNT_ASC) {
            orderBy = " order by abs(nBaseAmount) asc";
        } else {
            orderBy = " order by datePosted desc";
        }
        sql.append(orderBy);

        Cursor cursor = db.rawQuery(sql.toString(), null);

        // A null cursor gives null rather than an empty list, so callers must handle both.
        if (cursor == null) {
            return null;
        }

        List<Transaction> transactionList = new ArrayList<>();
        while (cursor.moveToNext()) {
            Transaction transaction = readTransaction(cursor);
            transactionList.add(transaction);
        }
        if (cursor != null) {
            cursor.close();
        }
        return transactionList;
    }

    /**
     * Same query as listByFilter plus SQLite's "limit offset,count" form, with a zero-based
     * pageIndex. For example pageIndex 2 and pageSize 20 append " limit 40,20", which returns rows
     * 41 to 60 of the sorted result.
     */
    public static List<Transaction> listByFilterPage(SQLiteDatabase db, TransactionFilter filter, int pageIndex, int pageSize) {
        String whereClause = filter.buildWhereClause(db);
        StringBuilder sql = new StringBuilder();
        sql.append("select * from UserTransaction");
        if (!TextUtils.isEmpty(whereClause)) {
            sql.append(" where " + whereClause);
        }

        String orderBy = null;
        if (filter.sortOrder == TransactionFilter.SortOrder.DATE_DESC) {
            orderBy = " order by datePosted desc";
        } else if (filter.sortOrder == TransactionFilter.SortOrder.DATE_ASC) {
            orderBy = " order by datePosted asc";
        } else if (filter.sortOrder == TransactionFilter.SortOrder.AMOUNT_DESC) {
            orderBy = " order by abs(nBaseAmount) desc";
        } else if (filter.sortOrder == TransactionFilter.SortOrder.AMOUNT_ASC) {
            orderBy = " order by abs(nBaseAmount) asc";
        } else {
            orderBy = " order by datePosted desc";
        }
        sql.append(orderBy);

        sql.append(" limit " + (pageIndex * pageSize) + "," + pageSize);

        Cursor cursor = db.rawQuery(sql.toString(), null);

        if (cursor == null) {
            return null;
        }

        List<Transaction> transactionList = new ArrayList<>();
        while (cursor.moveToNext()) {
            Transaction transaction = readTransaction(cursor);
            transactionList.add(transaction);
        }
        if (cursor != null) {
            cursor.close();
        }
        return transactionList;
    }

    /**
     * Passes the filter's where clause straight to query with no order by, so the row order is
     * whatever SQLite returns. A null or empty clause selects every row.
     */
    public static List<Transaction> listByFilterUnsorted(SQLiteDatabase db, TransactionFilter filter) {
        String whereClause = filter.buildWhereClause(db);
        Cursor cursor = db.query("UserTransaction", null, whereClause, null, null, null, null);

        if (cursor == null) {
            return null;
        }

        List<Transaction> transactionList = new ArrayList<>();
        while (cursor.moveToNext()) {
            Transaction transaction = readTransaction(cursor);
            transactionList.add(transaction);
        }
        if (cursor != null) {
            cursor.close();
        }
        return transactionList;
    }

    /**
     * Builds a throwaway filter from the arguments and counts rows per categoryId. A
     * parentCategoryId of 0 or less adds no category restriction. A positive one restricts to that
     * category and sets includeParentCategory. The where keyword is always written, so this relies
     * on buildWhereClause returning a non-empty clause.
     */
    public static Map<Long, Integer> countByCategory(SQLiteDatabase db,
                                                     TransactionType type,
                                                     long parentCategoryId,
                                                     long minDatePosted,
                                                     long maxDatePosted,
                                                     boolean includeInBudget) {
        TransactionFilter filter = new TransactionFilter();
        filter.minDatePosted = minDatePosted;
        filter.maxDatePosted = maxDatePosted;
        filter.includeInBudget = includeInBudget;
        filter.type = type;
        if (parentCategoryId > 0) {
            filter.addCategoryId(parentCategoryId);
            filter.includeParentCategory = true;
        }
        Cursor cursor = db.rawQuery("select categoryId,count(*) as numTransactions from UserTransaction where " + filter.buildWhereClause(db) + " group by categoryId", null);
        if (cursor == null) {
            return null;
        }
        Map<Long, Integer> result = new HashMap<>();
        while (cursor.moveToNext()) {
            long categoryId = cursor.getLong(cursor.getColumnIndex("categoryId"));
            int numTransactions = cursor.getInt(cursor.getColumnIndex("numTransactions"));
            // Each group yields one row, so each categoryId key appears once.
            result.put(categoryId, numTransactions);
        }
        cursor.close();
        return result;
    }

    /**
     * Groups by the pair of categoryId and exact amount, and stores how many rows share that pair.
     * For example, three transactions of 12.5 in category 4 give result(4, 12.5) = 3. Amounts that
     * differ by any fraction go into separate groups.
     */
    public static TwoKeyMap<Long, Double, Integer> sumByCategoryAndAmount(SQLiteDatabase db,
                                                                          TransactionType type,
                                                                          long minDatePosted,
                                                                          long maxDatePosted,
                                                                          boolean includeInBudget) {
        TransactionFilter filter = new TransactionFilter();
        filter.minDatePosted = minDatePosted;
        filter.maxDatePosted = maxDatePosted;
        filter.includeInBudget = includeInBudget;
        filter.type = type;

        Cursor cursor = db.rawQuery("select categoryId,amount,count(*) as numTransactions from UserTransaction where " + filter.buildWhereClause(db) + " group by categoryId,amount", null);
        if (cursor == null) {
            return null;
        }
        TwoKeyMap<Long, Double, Integer> result = new TwoKeyMap<Long, Double, Integer>();
        while (cursor.moveToNext()) {
            long categoryId = cursor.getLong(cursor.getColumnIndex("categoryId"));
            double amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            int numTransactions = cursor.getInt(cursor.getColumnIndex("numTransactions"));
            result.put(categoryId, amount, numTransactions);
        }
        cursor.close();
        return result;
    }

    /**
     * The millisecond bounds are divided by 1000 to match datePosted's seconds, and both ends are
     * inclusive. A categoryId of 0 or less skips the category test. With categoryId 9 and
     * includeParentCategory set, the clause becomes "(categoryId=9 or nParentCategoryId=9)". When
     * inBudget is false, rows flagged notIncludedInBudget are left out. Rows come back ordered by
     * ascending nBaseAmount, up to limit.
     */
    public static List<Transaction> listExpensesByCategory(SQLiteDatabase db, long minDatePosted, long maxDatePosted, long categoryId, boolean includeParentCategory, boolean inBudget, int limit) {
        StringBuilder sql = new StringBuilder();
        sql.append("select * from UserTransaction where");
        sql.append(" type=" + TransactionType.EXPENSE.code);
        sql.append(" and datePosted>=" + String.valueOf(minDatePosted / 1000));
        sql.append(" and datePosted<=" + String.valueOf(maxDatePosted / 1000));
        if (categoryId > 0) {
            sql.append(" and (");
            sql.append("categoryId=" + categoryId);
            if (includeParentCategory) {
                sql.append(" or nParentCategoryId=" + categoryId);
            }
            sql.append(")");
        }

        if (!inBudget) {
            sql.append(" and notIncludedInBudget=0");
        }

        sql.append(" order by nBaseAmount asc limit ?");
        Cursor cursor = db.rawQuery(sql.toString(), new String[]{String.valueOf(limit)});

        return readAll(cursor);
    }

    /**
     * Builds its clause the same way as listExpensesByCategory but matches only nParentCategoryId,
     * and it has no type restriction. It reads a full row through readFirst and reports only
     * whether one existed.
     */
    public static boolean existsByParentCategory(SQLiteDatabase db, long parentCategoryId, long minDatePosted, long maxDatePosted, boolean inBudget) {
        StringBuilder where = new StringBuilder();
        where.append(" nParentCategoryId=" + parentCategoryId);
        where.append(" and datePosted>=" + (int) (minDatePosted / 1000));
        where.append(" and datePosted<=" + (int) (maxDatePosted / 1000));
        if (!inBudget) {
            where.append(" and notIncludedInBudget=0");
        }
        return readFirst(db.rawQuery("select * from UserTransaction where " + where.toString(), null)) != null;
    }

    /**
     * Like listExpensesByCategory with no category or budget filter. All four values are bound as
     * arguments, and the millisecond bounds are converted to seconds first.
     */
    public static List<Transaction> listExpensesBetween(SQLiteDatabase db,
                                                        long minDatePosted,
                                                        long maxDatePosted,
                                                        int limit) {
        Cursor cursor = db.rawQuery("select * from UserTransaction where type=? and datePosted>=? and datePosted<=? order by nBaseAmount asc limit ?", new String[]{String.valueOf(TransactionType.EXPENSE.code), String.valueOf(minDatePosted / 1000), String.valueOf(maxDatePosted / 1000), String.valueOf(limit)});
        return readAll(cursor);
    }

    /**
     * The bounds are already in seconds and are used as given, inclusive. A row matches if the
     * account appears in any of the three account columns, which covers both sides of a transfer.
     * Results are ordered oldest first.
     */
    public static List<Transaction> listByAccountBetween(SQLiteDatabase db, long accountId, int minDatePosted, int maxDatePosted) {
        Cursor cursor = db.rawQuery("select * from UserTransaction where (accountId=? or outAccountId=? or inAccountId=?) and datePosted>=? and datePosted<=? order by datePosted asc", new String[]{String.valueOf(accountId), String.valueOf(accountId), String.valueOf(accountId), String.valueOf(minDatePosted), String.valueOf(maxDatePosted)});
        return readAll(cursor);
    }

    public static List<Transaction> listByAccount(SQLiteDatabase db,
                                                  long accountId,
                                                  int limit) {
        // Matches the same three account columns, newest created first, capped at limit.
        Cursor cursor = db.rawQuery("select * from UserTransaction where accountId=? or outAccountId=? or inAccountId=? order by createTime desc limit ?", new String[]{String.valueOf(accountId), String.valueOf(accountId), String.valueOf(accountId), String.valueOf(limit)});
        return readAll(cursor);
    }

    /**
     * 根据还款ID，取所有交易，按记账日期倒序
     */
    public static List<Transaction> listByRepayment(SQLiteDatabase db, long repaymentId) {
        Cursor cursor = db.rawQuery("select * from UserTransaction where repaymentId=? order by datePosted desc", new String[]{String.valueOf(repaymentId)});
        return readAll(cursor);
    }

    /**
     * Returns one arbitrary row with the given subtype, or null if none exists; there is no order
     * by.
     */
    public static Transaction findBySubtype(SQLiteDatabase db, TransactionSubtype subtype) {
        Cursor cursor = db.rawQuery("select * from UserTransaction where subtype=? limit 1", new String[]{String.valueOf(subtype.code)});
        return readFirst(cursor);
    }

    /**
     * 在给定的时间范围内，根据类型，统计账目金额
     */
    public static double sumAmountByTypeBetween(SQLiteDatabase db, TransactionType type, int minDatePosted, int maxDatePosted) {
        // Sums the nBaseAmount column, which toContentValues fills from accountAmount. The bounds
        // are in seconds and inclusive. An aggregate query returns one row even when nothing
        // matches, with sum giving SQL NULL in that case.
        Cursor cursor = db.rawQuery("select sum(nBaseAmount) as amount from UserTransaction where type=? and datePosted>=? and datePosted<=?", new String[]{String.valueOf(type.code), String.valueOf(minDatePosted), String.valueOf(maxDatePosted)});
        if (cursor == null) {
            return 0;
        }

        // Stays 0 if the cursor has no row.
        double amount = 0;
        if (cursor.moveToNext()) {
            amount = cursor.getDouble(cursor.getColumnIndex("amount"));
        }

        if (cursor != null) {
            cursor.close();
        }
        return amount;
    }

    /**
     * 统计某种类型的账目总的金额
     */
    public static double sumAmountByType(SQLiteDatabase db, TransactionType type) {
        // Same pattern as sumAmountByTypeBetween with no date range.
        Cursor cursor = db.rawQuery("select sum(nBaseAmount) as amount from UserTransaction where type=?", new String[]{String.valueOf(type.code)});
        if (cursor == null) {
            return 0;
        }

        double amount = 0;
        if (cursor.moveToNext()) {
            amount = cursor.getDouble(cursor.getColumnIndex("amount"));
        }

        if (cursor != null) {
            cursor.close();
        }
        return amount;
    }

    /**
     * 统计某一时间范围内的所有账目的总金额（基础货币金额），不包含转账
     */
    public static double sumAmountBetween(SQLiteDatabase db, int minDatePosted, int maxDatePosted) {
        // Every type except TRANSFER is summed, so income and expense nBaseAmount values are added
        // together with whatever signs they are stored with.
        Cursor cursor = db.rawQuery("select sum(nBaseAmount) as amount from UserTransaction where type!=? and datePosted>=? and datePosted<=?", new String[]{String.valueOf(TransactionType.TRANSFER.code), String.valueOf(minDatePosted), String.valueOf(maxDatePosted)});
        if (cursor == null) {
            return 0;
        }

        double amount = 0;
        if (cursor.moveToNext()) {
            amount = cursor.getDouble(cursor.getColumnIndex("amount"));
        }

        if (cursor != null) {
            cursor.close();
        }
        return amount;
    }

    /**
     * With an empty where clause this counts every row. A null cursor gives 0.
     */
    public static int countByFilter(SQLiteDatabase db, TransactionFilter filter) {
        String whereClause = filter.buildWhereClause(db);
        StringBuilder sql = new StringBuilder();
        sql.append("select count(*) as count from UserTransaction");
        if (!TextUtils.isEmpty(whereClause)) {
            sql.append(" where " + whereClause);
        }

        Cursor cursor = db.rawQuery(sql.toString(), null);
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
     * Sums nBaseAmount over the filtered rows. totalBaseAmountByFilter produces the same query
     * through a conditional expression instead of a StringBuilder.
     */
    public static double sumBaseAmountByFilter(SQLiteDatabase db, TransactionFilter filter) {
        String whereClause = filter.buildWhereClause(db);
        StringBuilder sql = new StringBuilder();
        sql.append("select sum(nBaseAmount) as amount from UserTransaction");
        if (!TextUtils.isEmpty(whereClause)) {
            sql.append(" where " + whereClause);
        }

        Cursor cursor = db.rawQuery(sql.toString(), null);
        if (cursor == null) {
            return 0;
        }

        double result = 0;
        if (cursor.moveToNext()) {
            result = cursor.getDouble(cursor.getColumnIndex("amount"));
        }
        cursor.close();
        return result;
    }

    public static double totalBaseAmountByFilter(SQLiteDatabase db, TransactionFilter filter) {
        String whereClause = filter.buildWhereClause(db);
        Cursor cursor = db.rawQuery(!TextUtils.isEmpty(whereClause)
                ? "select sum(nBaseAmount) as amount from UserTransaction where " + whereClause
                : "select sum(nBaseAmount) as amount from UserTransaction", null);
        if (cursor == null) {
            return 0;
        }

        double result = 0;
        if (cursor.moveToNext()) {
            result = cursor.getDouble(cursor.getColumnIndex("amount"));
        }
        cursor.close();
        return result;
    }

    /**
     * Sums nAccountAmount, which toContentValues fills from the transaction's baseAmount field.
     */
    public static double sumAccountAmountByFilter(SQLiteDatabase db, TransactionFilter filter) {
        String whereClause = filter.buildWhereClause(db);
        StringBuilder sql = new StringBuilder();
        sql.append("select sum(nAccountAmount) as amount from UserTransaction");
        if (!TextUtils.isEmpty(whereClause)) {
            sql.append(" where " + whereClause);
        }

        Cursor cursor = db.rawQuery(sql.toString(), null);
        if (cursor == null) {
            return 0;
        }

        double result = 0;
        if (cursor.moveToNext()) {
            result = cursor.getDouble(cursor.getColumnIndex("amount"));
        }
        cursor.close();
        return result;
    }

    /**
     * Counts every row, whatever its type, subtype or date.
     */
    public static int countAll(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select count(*) as count from UserTransaction", null);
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
     * Compares counts of plain (subtype NONE) expense and income rows. A tie, including both being
     * zero, returns true.
     */
    public static boolean isExpenseAtLeastIncome(SQLiteDatabase db) {
        int expenseCount = TransactionDao.countByTypeAndSubtype(db, TransactionType.EXPENSE, TransactionSubtype.NONE);
        int incomeCount = TransactionDao.countByTypeAndSubtype(db, TransactionType.INCOME, TransactionSubtype.NONE);
        return expenseCount >= incomeCount;
    }

    /**
     * Matches both type and subtype codes exactly.
     */
    public static int countByTypeAndSubtype(SQLiteDatabase db, TransactionType transactionType, TransactionSubtype subtype) {
        Cursor cursor = db.rawQuery("select count(*) as count from UserTransaction where type=? and subtype=?", new String[]{String.valueOf(transactionType.code), String.valueOf(subtype.code)});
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
     * DateUtils gives the day's bounds in milliseconds; dividing by 1000 matches datePosted's
     * seconds. Both bounds are inclusive. The variable names do not describe the values: the first
     * holds the start of today and the second the end of today.
     */
    public static List<Transaction> listToday(SQLiteDatabase db) {
        int currentTimeSeconds = (int) (DateUtils.getStartOfToday() / 1000);
        int currentEndOfDayStart = (int) (DateUtils.getEndOfToday() / 1000);
        Cursor cursor = db.rawQuery("select * from UserTransaction where datePosted>=? and datePosted<=? order by datePosted desc", new String[]{String.valueOf(currentTimeSeconds), String.valueOf(currentEndOfDayStart)});

        return readAll(cursor);
    }

    /**
     * Same as listToday with yesterday's start and end bounds.
     */
    public static List<Transaction> listYesterday(SQLiteDatabase db) {
        int currentTimeSeconds = (int) (DateUtils.getYesterdayStart() / 1000);
        int currentEndOfDayStart = (int) (DateUtils.getYesterdayEnd() / 1000);
        Cursor cursor = db.rawQuery("select * from UserTransaction where datePosted>=? and datePosted<=? order by datePosted desc", new String[]{String.valueOf(currentTimeSeconds), String.valueOf(currentEndOfDayStart)});

        return readAll(cursor);
    }

    /**
     * Reads the whole table oldest first through query's orderBy argument.
     */
    public static List<Transaction> listAllByDate(SQLiteDatabase db) {
        Cursor cursor = db.query("UserTransaction", null, null, null, null, null, "datePosted asc");

        return readAll(cursor);
    }

    /**
     * 将关联的分类或标签保存起来。
     */
    public static void saveSplits(SQLiteDatabase db, long transactionId, List<Category> tagList) {
        // Existing links are always cleared first, so calling this with a null or empty list
        // removes all links for the transaction. Passing a list replaces the old set rather than
        // adding to it.
        TransactionTagDao.deleteByTransaction(db, transactionId);

        if (tagList == null || tagList.isEmpty()) {
            return;
        }

        for (int i = 0; i < tagList.size(); i++) {
            Category tag = tagList.get(i);
            // Each link is stored as a SyncInfo: accountId gets a fresh id from TransactionTagDao,
            // endTime holds the tag id, beginTime holds the transaction id, and name copies the
            // tag name.
            SyncInfo link = new SyncInfo();
            link.accountId = TransactionTagDao.generateId(db);
            link.endTime = tag.id;
            link.name = tag.name;
            link.beginTime = transactionId;
            TransactionTagDao.insert(db, link);
        }
    }

    /**
     * Removes extra rows that share a cycle and a calendar day, keeping one per pair. Rows are
     * read newest created first, and the first row seen for each (cycleId, day) is kept. For
     * example, if cycle 7 has two rows on the same day created at 100 and 200, the one created at
     * 200 is kept and the one created at 100 is deleted. Its linked handing-charge transaction, if
     * any, is deleted with it. The early returns end the transaction without success, though
     * nothing has been written at that point.
     */
    public static void settleCycles(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            Cursor cursor = db.rawQuery("select * from UserTransaction where cycleId>0 order by createTime desc", null);

            if (cursor == null) {
                return;
            }

            List<Transaction> allTransactions = readAll(cursor);

            if (allTransactions == null || allTransactions.isEmpty()) {
                return;
            }

            List<Long> deleteList = new ArrayList<>();

            //记录每个周期在各日期已有的交易，同一周期同一日期再次出现的交易将被删除
            TwoKeyMap<Long, CalendarDate, Long> refundMap = new TwoKeyMap<Long, CalendarDate, Long>();
            for (int i = 0; i < allTransactions.size(); i++) {
                Transaction transaction = allTransactions.get(i);

                // datePosted is in seconds; multiplying by 1000 gives CalendarDate milliseconds.
                // The long literal keeps the product from overflowing int.
                CalendarDate datePosted = new CalendarDate(transaction.datePosted * 1000l);

                //忽略关联数据
                if (TransactionLinkDao.existsForLink(db, transaction.id)) {
                    continue;
                }

                // parentId is read from the cycleId column, so this keys on the cycle.
                if (refundMap.containsKey(transaction.parentId, datePosted)) {
                    deleteList.add(transaction.id);

                    //同时关联的手续费也要删除
                    Transaction handingChargeTransaction = TransactionLinkDao.findLinkedTransaction(db, transaction.id, HandingChargeType.HANDING_CHARGE);
                    if (handingChargeTransaction != null) {
                        deleteList.add(handingChargeTransaction.id);
                    }
                } else {
                    refundMap.put(transaction.parentId, datePosted, transaction.id);
                }
            }

            // Deletion happens after the scan so the list being walked is not changed mid-loop.
            // Each deleteById opens its own transaction, which nests inside this one under
            // SQLiteDatabase's nested-transaction rules, so nothing commits until the outer
            // transaction succeeds.
            for (int i = 0; i < deleteList.size(); i++) {
                Long deleteId = deleteList.get(i);
                TransactionDao.deleteById(db, deleteId);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 取一条账目记录
     */
    private static Transaction readFirst(Cursor cursor) {
        // Returns null for a null cursor or an empty result. The cursor is closed on both the
        // empty path and the found path, and only the first row is read.
        if (cursor == null) {
            return null;
        }

        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }
        Transaction transaction = readTransaction(cursor);
        cursor.close();
        return transaction;
    }

    /**
     * Returns null only for a null cursor; a query with no matches gives an empty list. The cursor
     * is always closed, so callers must not reuse it.
     */
    public static List<Transaction> readAll(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        List<Transaction> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            Transaction transaction = readTransaction(cursor);
            result.add(transaction);
        }

        cursor.close();
        return result;
    }

    /**
     * 读取一条交易记录
     */
    private static Transaction readTransaction(Cursor cursor) {

        // Builds a transaction from the current cursor row without moving the cursor; the caller
        // must already be positioned on a row. Columns are looked up by name, so the query must
        // select them all, which every caller does with "select *". TransactionType.fromCode and
        // TransactionSubtype.fromCode turn stored codes back into enums. Tags are not read here.
        Transaction transaction = new Transaction();

        transaction.id = cursor.getLong(cursor.getColumnIndex("id"));
        transaction.type = TransactionType.fromCode(cursor.getInt(cursor.getColumnIndex("type")));
        transaction.outAccountId = cursor.getLong(cursor.getColumnIndex("outAccountId"));
        transaction.inAccountId = cursor.getLong(cursor.getColumnIndex("inAccountId"));
        transaction.projectId = cursor.getLong(cursor.getColumnIndex("projectId"));
        transaction.accountId = cursor.getLong(cursor.getColumnIndex("accountId"));
        transaction.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
        transaction.currencyCode = cursor.getString(cursor.getColumnIndex("currencyCode"));
        transaction.baseCurrencyCode = cursor.getString(cursor.getColumnIndex("baseCurrencyCode"));
        transaction.baseRate = cursor.getDouble(cursor.getColumnIndex("baseRate"));
        transaction.accountCurrencyCode = cursor.getString(cursor.getColumnIndex("accountCurrencyCode"));
        transaction.accountRate = cursor.getDouble(cursor.getColumnIndex("accountRate"));
        transaction.outCurrencyCode = cursor.getString(cursor.getColumnIndex("outCurrencyCode"));
        transaction.outRate = cursor.getDouble(cursor.getColumnIndex("outRate"));
        transaction.inCurrencyCode = cursor.getString(cursor.getColumnIndex("inCurrencyCode"));
        transaction.inRate = cursor.getDouble(cursor.getColumnIndex("inRate"));
        transaction.categoryId = cursor.getLong(cursor.getColumnIndex("categoryId"));
        transaction.revision = cursor.getLong(cursor.getColumnIndex("merchantId"));
        // datePosted and createTime are read as ints, holding epoch seconds.
        transaction.datePosted = cursor.getInt(cursor.getColumnIndex("datePosted"));
        transaction.createTime = cursor.getInt(cursor.getColumnIndex("createTime"));
        transaction.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        transaction.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        transaction.note = cursor.getString(cursor.getColumnIndex("note"));
        transaction.address = cursor.getString(cursor.getColumnIndex("address"));
        transaction.accountAmount = cursor.getDouble(cursor.getColumnIndex("nBaseAmount"));
        transaction.baseAmount = cursor.getDouble(cursor.getColumnIndex("nAccountAmount"));
        transaction.accountBalance = cursor.getDouble(cursor.getColumnIndex("nOutAmount"));
        transaction.inBalance = cursor.getDouble(cursor.getColumnIndex("nInAmount"));
        transaction.year = cursor.getInt(cursor.getColumnIndex("nYear"));
        transaction.sortOrder = cursor.getInt(cursor.getColumnIndex("nMonth"));
        transaction.recurrence = cursor.getInt(cursor.getColumnIndex("nDay"));
        transaction.reconciled = cursor.getInt(cursor.getColumnIndex("nIsHidden")) == 1;
        transaction.syncVersion = cursor.getLong(cursor.getColumnIndex("nParentCategoryId"));
        transaction.categoryName = cursor.getString(cursor.getColumnIndex("nCategoryName"));
        transaction.parentCategoryName = cursor.getString(cursor.getColumnIndex("nParentCategoryName"));
        transaction.title = cursor.getString(cursor.getColumnIndex("nProjectName"));
        transaction.accountName = cursor.getString(cursor.getColumnIndex("nAccountName"));
        transaction.outAccountName = cursor.getString(cursor.getColumnIndex("nOutAccountName"));
        transaction.inAccountName = cursor.getString(cursor.getColumnIndex("nInAccountName"));
        transaction.merchant = cursor.getString(cursor.getColumnIndex("nMerchant"));
        transaction.parentId = cursor.getLong(cursor.getColumnIndex("cycleId"));
        transaction.deleted = cursor.getInt(cursor.getColumnIndex("notIncludedInBudget")) == 1;
        transaction.subtype = TransactionSubtype.fromCode(cursor.getInt(cursor.getColumnIndex("subtype")));
        transaction.refundOfId = cursor.getLong(cursor.getColumnIndex("repaymentTime"));
        transaction.debtId = cursor.getLong(cursor.getColumnIndex("repaymentId"));
        transaction.installmentId = cursor.getLong(cursor.getColumnIndex("blenderId"));
        transaction.reimbursementNote = cursor.getString(cursor.getColumnIndex("nRepaymentName"));
        transaction.tradeNo = cursor.getString(cursor.getColumnIndex("nBlenderName"));
        transaction.fee = cursor.getDouble(cursor.getColumnIndex("nAccountBalance"));
        transaction.discount = cursor.getDouble(cursor.getColumnIndex("nInBalance"));
        transaction.tax = cursor.getDouble(cursor.getColumnIndex("nOutBalance"));

        return transaction;
    }

    /**
     * 根据账目过滤条件，返回总的账目ID列表
     */
    public static List<Long> idsByFilter(SQLiteDatabase db, TransactionFilter filter) {
        // Uses the same where clause as the other filter methods, so these ids are exactly the
        // rows that listByFilterUnsorted or deleteByFilter would touch. Only the id column is
        // selected, so it is read by position 0. A null cursor gives null.
        String whereClause = filter.buildWhereClause(db);
        StringBuilder sql = new StringBuilder();
        sql.append("select id from UserTransaction");
        if (!TextUtils.isEmpty(whereClause)) {
            sql.append(" where " + whereClause);
        }
        Cursor cursor = db.rawQuery(sql.toString(), null);
        if (cursor == null) {
            return null;
        }

        List<Long> idList = new ArrayList<>();
        while (cursor.moveToNext()) {
            long id = cursor.getLong(0);
            idList.add(id);
        }
        cursor.close();
        return idList;
    }

}
