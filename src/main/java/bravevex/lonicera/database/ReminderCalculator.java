/*
 * Builds the reminder lists for a finance app and counts how many have not been read yet. Each
 * finder queries the transaction database db for one kind of event: credit billing or repayment
 * days in the coming week, borrowing or lending due dates, budgets used past their limit, category
 * spending spikes, and falls in income or surplus from one month to the next. Each finder wraps
 * every hit in a reminder model and sets its visible flag from a read-record lookup in
 * readMessageDb for the given year and month. countPendingReminders calls every finder in turn and
 * adds up the items whose flag is false. The finders return null rather than an empty list when
 * nothing matches.
 */
package bravevex.lonicera.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.LongSparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.g.message.ReadMessageDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountBillingDayItem;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.Budget;
import bravevex.lonicera.model.BorrowingReminder;
import bravevex.lonicera.model.CycleTransactionItem;
import bravevex.lonicera.model.HighExpenseItem;
import bravevex.lonicera.model.IncomeFallItem;
import bravevex.lonicera.model.OverBudgetReminder;
import bravevex.lonicera.model.RankedItem;
import bravevex.lonicera.model.RepaymentDateItem;
import bravevex.lonicera.model.RepaymentDayItem;
import bravevex.lonicera.model.SurplusFallReminder;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.StringUtils;

// 提醒数据计算器
public class ReminderCalculator {


    // 计算当前待处理的提醒的数量
    public static int countPendingReminders(SQLiteDatabase db, SQLiteDatabase readMessageDb, int billingDay) {
        // Counts items that have no read record. Every result below is walked the same way, and a
        // null or empty result adds nothing.
        int pendingCount = 0;
        long currMillis = System.currentTimeMillis();
        // One calendar serves every lookup below, so each change made to it carries into the calls
        // that follow.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currMillis);

        // Cycle-transaction messages get the current year and month, read before the calendar is
        // changed below.
        List<CycleTransactionItem> cycleTransactionItems = ReadMessageDao.getMutableMessages(readMessageDb, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), db);
        if (cycleTransactionItems != null && !cycleTransactionItems.isEmpty()) {
            for (int i = 0; i < cycleTransactionItems.size(); i++) {
                CycleTransactionItem item = cycleTransactionItems.get(i);
                if (!item.isVisible()) {
                    pendingCount++;
                }
            }
        }

        // 信用卡账单日
        DateUtils.setDayOfMonthStart(calendar, billingDay);
        // From here on, year and month are read after DateUtils.setDayOfMonthStart has changed the
        // calendar with billingDay, so every later finder gets the adjusted values.
        List<AccountBillingDayItem> billingDayItems = findCreditBillingAccounts(db, readMessageDb, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
        if (billingDayItems != null && !billingDayItems.isEmpty()) {
            for (int i = 0; i < billingDayItems.size(); i++) {
                AccountBillingDayItem item = billingDayItems.get(i);
                if (!item.isVisible()) {
                    pendingCount++;
                }
            }
        }

        // 信用卡还款日
        List<RepaymentDayItem> repaymentDayItems = findRepaymentAccounts(db, readMessageDb, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
        if (repaymentDayItems != null && !repaymentDayItems.isEmpty()) {
            for (int i = 0; i < repaymentDayItems.size(); i++) {
                RepaymentDayItem repaymentDayItem = repaymentDayItems.get(i);
                if (!repaymentDayItem.isVisible()) {
                    pendingCount++;
                }
            }
        }

        // 借款到期日
        List<BorrowingReminder> borrowingReminders = findBorrowingReminders(db, readMessageDb, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
        if (borrowingReminders != null && !borrowingReminders.isEmpty()) {
            for (int i = 0; i < borrowingReminders.size(); i++) {
                BorrowingReminder borrowingReminder = borrowingReminders.get(i);
                if (!borrowingReminder.isVisible()) {
                    pendingCount++;
                }
            }
        }

        // 出借到期日
        List<RepaymentDateItem> lendingReminders = findLendingReminders(db, readMessageDb, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
        if (lendingReminders != null && !lendingReminders.isEmpty()) {
            for (int i = 0; i < lendingReminders.size(); i++) {
                RepaymentDateItem repaymentDateItem = lendingReminders.get(i);
                if (!repaymentDateItem.isVisible()) {
                    pendingCount++;
                }
            }
        }

        // 预算超支
        List<OverBudgetReminder> overBudgetReminders = findBudgetReminders(db, readMessageDb, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
        if (overBudgetReminders != null && !overBudgetReminders.isEmpty()) {
            for (int i = 0; i < overBudgetReminders.size(); i++) {
                OverBudgetReminder overBudgetReminder = overBudgetReminders.get(i);
                if (!overBudgetReminder.isVisible()) {
                    pendingCount++;
                }
            }
        }

        // 消费异常上涨
        List<HighExpenseItem> spendingSpikes = findSpendingSpikes(db, readMessageDb, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), billingDay);
        if (spendingSpikes != null && !spendingSpikes.isEmpty()) {
            for (int i = 0; i < spendingSpikes.size(); i++) {
                HighExpenseItem highExpenseItem = spendingSpikes.get(i);
                if (!highExpenseItem.isVisible()) {
                    pendingCount++;
                }
            }
        }

        // 收入下降
        IncomeFallItem incomeFallItem = compareIncome(db, readMessageDb, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), billingDay);
        // compareIncome and compareExpense each return one item or null, so each adds at most one
        // to the count.
        if (incomeFallItem != null && !incomeFallItem.isVisible()) {
            pendingCount++;
        }

        // 结余下降
        SurplusFallReminder surplusFallReminder = compareExpense(db, readMessageDb, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), billingDay);
        if (surplusFallReminder != null && !surplusFallReminder.isVisible()) {
            pendingCount++;
        }

        return pendingCount;
    }

    // 计算指定月分类统计数据
    public static List<RankedItem> queryCategoryStats(SQLiteDatabase db, int year, int month, int cycleDay) {
        // The window runs from the cycle start in this month to the end value DateUtils gives for
        // the same cycle. Both bounds are in milliseconds.
        long startTime = DateUtils.getDayStartMillis(year, month, cycleDay);
        long endTime = DateUtils.getEndOfMonthDay(year, month, cycleDay);
        // datePosted is compared in seconds, so both bounds are divided by 1000 and cast to int.
        // Hidden rows are left out, and grouping by categoryId gives one row per category with its
        // total nBaseAmount and its transaction count.
        Cursor c = db.rawQuery("select count(*) as numTransactions,sum(nBaseAmount) as amount,categoryId,nParentCategoryId,nParentCategoryName,nCategoryName from UserTransaction where datePosted>=?  and datePosted<=?   and nIsHidden=0  group by categoryId"

                , new String[]{String.valueOf((int) (startTime / 1000)), String.valueOf((int) (endTime / 1000))});

        List<RankedItem> rankedItems = new ArrayList<RankedItem>();
        // Indexing by categoryId lets the second pass find a row's parent with one lookup. 64 is
        // only the starting capacity.
        LongSparseArray<RankedItem> rankedItemMap = new LongSparseArray<RankedItem>(64);
        while (c != null && c.moveToNext()) {
            RankedItem rankedItem = new RankedItem();
            rankedItem.categoryId = c.getLong(c.getColumnIndex("categoryId"));
            rankedItem.categoryName = c.getString(c.getColumnIndex("nCategoryName"));
            rankedItem.parentCategoryId = c.getLong(c.getColumnIndex("nParentCategoryId"));
            rankedItem.amount = c.getDouble(c.getColumnIndex("amount"));
            rankedItem.year = year;
            rankedItem.month = month;
            rankedItem.count = c.getInt(c.getColumnIndex("numTransactions"));
            rankedItems.add(rankedItem);
            // The list and the map hold the same objects, so totals changed through the map show
            // up in the returned list.
            rankedItemMap.put(rankedItem.categoryId, rankedItem);
        }
        if (c != null) {
            c.close();
        }
        // Returns null, not an empty list, when the window has no visible transactions. Callers
        // check for null.
        if (rankedItems.isEmpty()) {
            return null;
        }

        // 子分类的金额和笔数累加到父分类
        for (int i = 0; i < rankedItems.size(); i++) {
            RankedItem rankedItem = rankedItems.get(i);
            // Only a positive parentCategoryId is treated as a link to a parent.
            if (rankedItem.parentCategoryId > 0) {
                RankedItem parentCategoryItem = rankedItemMap.get(rankedItem.parentCategoryId, null);
                if (parentCategoryItem != null) {
                    parentCategoryItem.amount += rankedItem.amount;
                    parentCategoryItem.count += rankedItem.count;
                }
            }
        }
        return rankedItems;
    }


    // 查询信用卡账单日账户
    public static List<AccountBillingDayItem> findCreditBillingAccounts(SQLiteDatabase db, SQLiteDatabase readMessageDb, int year, int month) {
        // The window is today plus the next six days. It is matched against the stored billingDay
        // day-of-month. The year and month arguments are used only for the read-record lookup.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int startDay = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.add(Calendar.DAY_OF_MONTH, 6);//提前7天的账单日查询出来
        int endDay = calendar.get(Calendar.DAY_OF_MONTH);

        Cursor c;
        // When the window crosses a month end, the day number wraps. On Jan 28, endDay is 3 (Feb
        // 3), so the else branch matches 28..31 or 1..3 instead of an empty 28..3 range.
        if (endDay >= startDay) {
            c = db.query("Account", null, "type=? and visibility=? and billingDay>=? and billingDay<=?", new String[]{String.valueOf(AccountType.CREDIT.code),
                            String.valueOf(Visibility.VISIBLE.code), String.valueOf(startDay), String.valueOf(endDay)},
                    null, null, "accessTime desc");
        } else {
            // The upper bound of 31 covers every month length, so in the wrapped case any billing
            // day from startDay to the month's end is included.
            c = db.query("Account", null, "type=? and visibility=? and ((billingDay>=? and billingDay<=?) or (billingDay>=? and billingDay<=?))",
                    new String[]{String.valueOf(AccountType.CREDIT.code),
                            String.valueOf(Visibility.VISIBLE.code),
                            String.valueOf(startDay), String.valueOf(31),
                            String.valueOf(1), String.valueOf(endDay)}, null, null, "accessTime desc");
        }
        // A null cursor means no reminders.
        if (c == null) {
            return null;
        }
        // AccountDao turns the cursor into Account models. A null or empty list also returns null.
        List<Account> accounts = AccountDao.toAccountList(c);
        if (accounts == null || accounts.isEmpty()) {
            return null;
        }
        List<AccountBillingDayItem> result = new ArrayList<>();
        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            AccountBillingDayItem billingDayItem = new AccountBillingDayItem(account);
            // visible is true when readMessageDb already holds a read record for this item's type
            // and key in the given year and month.
            billingDayItem.setVisible(ReadMessageDao.exists(readMessageDb, billingDayItem.getType(), billingDayItem.getKey(), year, month));
            result.add(billingDayItem);
        }

        return result;
    }

    // 计算当前月各分类支出是否比上月升高
    public static List<HighExpenseItem> findSpendingSpikes(SQLiteDatabase db, SQLiteDatabase readMessageDb, int year, int month, int cycleDay) {
        // Both months are totalled by queryCategoryStats, so parent categories already include
        // their children's amounts.
        List<RankedItem> currMonthRankedItems = queryCategoryStats(db, year, month, cycleDay);
        if (currMonthRankedItems == null || currMonthRankedItems.isEmpty()) {
            return null;
        }

        Calendar calendar = Calendar.getInstance();
        // Setting day 1 before stepping back keeps the month subtraction from being thrown off by
        // a day that a shorter month lacks. Month 0 steps back to month 11 of the year before.
        calendar.set(year, month, 1);
        calendar.add(Calendar.MONTH, -1);

        List<RankedItem> lastMonthRankedItems = queryCategoryStats(db, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), cycleDay);
        // If either month has no data, nothing can be compared and null is returned.
        if (lastMonthRankedItems == null || lastMonthRankedItems.isEmpty()) {
            return null;
        }

        // Last month's rows are indexed by category so each current row finds its match with one
        // lookup. Categories missing from last month are skipped below.
        LongSparseArray<RankedItem> lastMonthRankedItemMap = new LongSparseArray<>(lastMonthRankedItems.size());
        for (int i = 0; i < lastMonthRankedItems.size(); i++) {
            RankedItem rankedItem = lastMonthRankedItems.get(i);
            lastMonthRankedItemMap.put(rankedItem.categoryId, rankedItem);
        }

        List<HighExpenseItem> spikeItems = new ArrayList<>();

        for (int i = 0; i < currMonthRankedItems.size(); i++) {
            RankedItem currMonthRankedItem = currMonthRankedItems.get(i);
            RankedItem lastMonthRankedItem = lastMonthRankedItemMap.get(currMonthRankedItem.categoryId, null);
            if (lastMonthRankedItem == null) {
                continue;
            }

            // Only categories with negative totals in both months are compared. A zero or positive
            // total in either month skips the category.
            if (currMonthRankedItem.amount >= 0
                    || lastMonthRankedItem.amount >= 0) {
                continue;
            }

            // A spike needs the current size to beat last month's by more than 10 percent. Last
            // month -100 and this month -115 gives 115 > 110, so it is kept. This month -105 gives
            // 105 <= 110, so it is skipped.
            if (Math.abs(currMonthRankedItem.amount) <= Math.abs(lastMonthRankedItem.amount) * (1 + 0.1f)) {
                continue;
            }

            HighExpenseItem spikeItem = new HighExpenseItem();
            spikeItem.year = year;
            spikeItem.month = month;
            spikeItem.id = currMonthRankedItem.categoryId;
            spikeItem.name = currMonthRankedItem.categoryName;
            spikeItem.parentCategoryId = currMonthRankedItem.parentCategoryId;
            spikeItem.amount = currMonthRankedItem.amount;
            // rate holds last month's total, not a ratio, so the item carries both months'
            // amounts.
            spikeItem.rate = lastMonthRankedItem.amount;
            // Read state is keyed by the category id as a string, for the given year and month.
            spikeItem.setVisible(ReadMessageDao.existsHighExpense(readMessageDb, String.valueOf(spikeItem.id), year, month));

            spikeItems.add(spikeItem);
        }

        return spikeItems;
    }

    // 查询指定日期的待还款的信用账户
    public static List<RepaymentDayItem> findRepaymentAccounts(SQLiteDatabase db, SQLiteDatabase readMessageDb, int year, int month) {
        // Uses the same seven-day window and month-end wrap as findCreditBillingAccounts, but
        // checks repaymentDay instead of billingDay.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // 提前7天
        int startDay = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        int endDay = calendar.get(Calendar.DAY_OF_MONTH);

        Cursor c;
        if (endDay >= startDay) {
            c = db.query("Account", null, "type=? and visibility=? and repaymentDay>=? and repaymentDay<=?",
                    new String[]{String.valueOf(AccountType.CREDIT.code),
                            String.valueOf(Visibility.VISIBLE.code),
                            String.valueOf(startDay),
                            String.valueOf(endDay)},
                    null, null, "accessTime desc");
        } else {
            c = db.query("Account", null, "type=? and visibility=? and ((repaymentDay>=? and repaymentDay<=?) or (repaymentDay>=? and repaymentDay<=?))",
                    new String[]{String.valueOf(AccountType.CREDIT.code),
                            String.valueOf(Visibility.VISIBLE.code),
                            String.valueOf(startDay), String.valueOf(31),
                            String.valueOf(1), String.valueOf(endDay)}, null, null, "accessTime desc");
        }

        if (c == null) {
            return null;
        }
        List<Account> accounts = AccountDao.toAccountList(c);
        if (accounts == null || accounts.isEmpty()) {
            return null;
        }
        List<RepaymentDayItem> result = new ArrayList<>();
        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            RepaymentDayItem repaymentDayItem = new RepaymentDayItem(account);
            // The item counts as read when readMessageDb has a record for its type and key in this
            // year and month.
            repaymentDayItem.setVisible(ReadMessageDao.exists(readMessageDb,
                    repaymentDayItem.getType(), repaymentDayItem.getKey(), year, month));
            result.add(repaymentDayItem);
        }
        return result;
    }

    // 对比收入是否有下降
    public static IncomeFallItem compareIncome(SQLiteDatabase db, SQLiteDatabase readMessageDb, int year, int month, int cycleDay) {
        // Compares the two months before the given one, not the given month itself. For month
        // index 5, it compares month 4 against month 3.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, 1);
        calendar.add(Calendar.MONTH, -1);
        IncomeFallItem item = new IncomeFallItem();

        TransactionFilter filter = new TransactionFilter();
        // Each month's income total uses the same cycle-day window as queryCategoryStats.
        filter.minDatePosted = DateUtils.getDayStartMillis(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), cycleDay);
        filter.maxDatePosted = DateUtils.getEndOfMonthDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), cycleDay);
        filter.type = TransactionType.INCOME;
        double lastMonthIncome = TransactionDao.sumBaseAmountByFilter(db, filter);
        item.year = calendar.get(Calendar.YEAR);
        item.month = calendar.get(Calendar.MONTH);
        item.amount = lastMonthIncome;

        // Steps back one more month. The same filter object is reused with new bounds.
        calendar.add(Calendar.MONTH, -1);
        filter.minDatePosted = DateUtils.getDayStartMillis(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), cycleDay);
        filter.maxDatePosted = DateUtils.getEndOfMonthDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), cycleDay);
        filter.type = TransactionType.INCOME;
        double last2MonthIncome = TransactionDao.sumBaseAmountByFilter(db, filter);
        // previousYear and sortIndex hold the earlier month's year and month index, and rate holds
        // its income total.
        item.previousYear = calendar.get(Calendar.YEAR);
        item.sortIndex = calendar.get(Calendar.MONTH);
        item.rate = last2MonthIncome;

        // Read state is looked up before the decision, so it is set even when null is returned.
        item.setVisible(ReadMessageDao.existsIncomeFall(readMessageDb, item.getKey2(), year, month));
        // A fall means the earlier month earned strictly more. With 5000 and then 4000, the item
        // is returned; with equal totals, null is returned.
        if (last2MonthIncome > lastMonthIncome) {
            return item;
        }
        return null;
    }

    // 查询当前指定日期范围内需要记的借款
    public static List<BorrowingReminder> findBorrowingReminders(SQLiteDatabase db, SQLiteDatabase readMessageDb, int year, int month) {
        // Borrowing record ids come from RepaymentDao. If there are none, there is nothing to
        // remind about.
        List ids = RepaymentDao.getIdsByType(db, Transfer.TransferType.BORROWING);
        if (ids == null || ids.isEmpty()) {
            return null;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // 提前7天
        calendar.add(Calendar.DAY_OF_MONTH, 6);

        // The ids go straight into the IN list. The subtype limits matches to borrowing transfer
        // transactions. The cut-off is now plus six days in milliseconds, so both overdue and
        // soon-due entries match, and repaymentTime>0 drops entries with no due time.
        String sql = "select * from UserTransaction where repaymentId in ("
                + StringUtils.join(ids, ",")
                + ") and subtype=? and repaymentTime<=? and repaymentTime>0 order by datePosted desc";

        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(TransactionSubtype.TRANSFER_BORROWING.code),
                String.valueOf(calendar.getTimeInMillis())});

        // Rows come back newest posted first, per the order clause. A null or empty result returns
        // null.
        List<Transaction> transactions = TransactionDao.readAll(c);
        if (transactions == null || transactions.isEmpty()) {
            return null;
        }

        List<BorrowingReminder> borrowingReminders = new ArrayList<>();
        for (int i = 0; i < transactions.size(); i++) {
            Transaction transaction = transactions.get(i);
            BorrowingReminder borrowingReminder = new BorrowingReminder(transaction);
            // Each reminder is matched to its read record by type and key for this year and month.
            borrowingReminder.setVisible(ReadMessageDao.exists(readMessageDb,
                    borrowingReminder.getType(), borrowingReminder.getKey(), year, month));
            borrowingReminders.add(borrowingReminder);
        }
        return borrowingReminders;
    }

    // 对比上个月和上上个月的结余
    public static SurplusFallReminder compareExpense(SQLiteDatabase db, SQLiteDatabase readMessageDb, int year, int month, int cycleDay) {
        // Uses the same two-month step back as compareIncome, but the totals cover every
        // transaction type except transfers, so each is a net figure for its month.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, 1);
        calendar.add(Calendar.MONTH, -1);
        SurplusFallReminder item = new SurplusFallReminder();
        TransactionFilter filter = new TransactionFilter();
        filter.minDatePosted = DateUtils.getDayStartMillis(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), cycleDay);
        filter.maxDatePosted = DateUtils.getEndOfMonthDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), cycleDay);
        // The transfer exclusion is passed as a raw where clause. It is set again in the same form
        // for the second month.
        filter.whereClause = "type!=" + String.valueOf(TransactionType.TRANSFER.code);
        double lastMonthExpense = TransactionDao.sumBaseAmountByFilter(db, filter);
        // major and minor hold the last month's year and index, and amount holds its total.
        // previousYear, rank and weight hold the same for the month before.
        item.major = calendar.get(Calendar.YEAR);
        item.minor = calendar.get(Calendar.MONTH);
        item.amount = lastMonthExpense;

        calendar.add(Calendar.MONTH, -1);
        filter.minDatePosted = DateUtils.getDayStartMillis(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), cycleDay);
        filter.maxDatePosted = DateUtils.getEndOfMonthDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), cycleDay);
        filter.whereClause = "type!=" + String.valueOf(TransactionType.TRANSFER.code);
        double last2MonthExpense = TransactionDao.sumBaseAmountByFilter(db, filter);
        item.previousYear = calendar.get(Calendar.YEAR);
        item.rank = calendar.get(Calendar.MONTH);
        item.weight = last2MonthExpense;

        // Read state is keyed by makeKey and looked up whatever the outcome of the comparison.
        item.setVisible(ReadMessageDao.existsSurplusFall(readMessageDb, item.makeKey(), year, month));
        // Returns the item only when the earlier month's net total is strictly larger than the
        // last month's.
        if (last2MonthExpense > lastMonthExpense) {
            return item;
        }
        return null;
    }

    // 查询当前指定日期范围内需要记的出借
    public static List<RepaymentDateItem> findLendingReminders(SQLiteDatabase db, SQLiteDatabase readMessageDb, int year, int month) {
        // Works like findBorrowingReminders, using lending ids and the lending transfer subtype.
        List ids = RepaymentDao.getIdsByType(db, Transfer.TransferType.LENDING);
        if (ids == null || ids.isEmpty()) {
            return null;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // 提前7天
        calendar.add(Calendar.DAY_OF_MONTH, 6);

        // Same due-time rule: repaymentTime set and no later than now plus six days, newest posted
        // first.
        String sql = "select * from UserTransaction where repaymentId in ("
                + StringUtils.join(ids, ",")
                + ") and subtype=? and repaymentTime<=? and repaymentTime>0 order by datePosted desc";

        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(TransactionSubtype.TRANSFER_LENDING.code),
                String.valueOf(calendar.getTimeInMillis())});

        List<Transaction> transactions = TransactionDao.readAll(c);
        if (transactions == null || transactions.isEmpty()) {
            return null;
        }

        List<RepaymentDateItem> items = new ArrayList<>();
        for (int i = 0; i < transactions.size(); i++) {
            Transaction transaction = transactions.get(i);
            RepaymentDateItem item = new RepaymentDateItem(transaction);
            // Each item is matched to its read record by type and key for this year and month.
            item.setVisible(ReadMessageDao.exists(readMessageDb,
                    item.getType(), item.getKey(), year, month));
            items.add(item);
        }
        return items;
    }

    // 查询当前预算是否超支
    public static List<OverBudgetReminder> findBudgetReminders(SQLiteDatabase db, SQLiteDatabase readMessageDb, int year, int month) {
        // Matches visible budgets for exactly this year and month whose nUsedRatio is above 1,
        // ordered by nOrderNumber ascending.
        Cursor c = db.query("Budget", null, "nUsedRatio>? and year=? and month=? and visibility=?",
                new String[]{String.valueOf(1), String.valueOf(year),
                        String.valueOf(month), String.valueOf(Visibility.VISIBLE.code)},
                null, null, "nOrderNumber asc");
        if (c == null) {
            return null;
        }
        // BudgetDao turns the cursor into Budget models. A null or empty list returns null.
        List<Budget> budgets = BudgetDao.readList(c);
        if (budgets == null || budgets.isEmpty()) {
            return null;
        }

        List<OverBudgetReminder> result = new ArrayList<>();
        for (int i = 0; i < budgets.size(); i++) {
            Budget budget = budgets.get(i);
            OverBudgetReminder reminder = new OverBudgetReminder(budget);
            // Read state is keyed by the budget id as a string, for this year and month.
            reminder.setVisible(ReadMessageDao.existsOverBudget(readMessageDb, String.valueOf(budget.id), year, month));
            result.add(reminder);
        }
        return result;
    }

}
