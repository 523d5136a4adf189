/*
 * Reads and writes the Account table of an Android SQLite database and derives balance histories
 * from the transactions recorded against each account. Every query returns its rows through
 * readFirstAccount or toAccountList, which both call readAccount, and every write passes through
 * toContentValues. These last two map column names to Account fields that carry different names,
 * so the two must be kept in step. For history, computeMonthlyBalances builds twelve period-end
 * times and hands them to computeBalanceSeries, computeBalanceAt does the same for one time, and
 * computeGroupedSummary adds up the per-account output of computeBalanceHistory. The getOrCreate
 * helpers find a special payable or receivable account through an installment or an earlier
 * transaction, create it through getOrCreateAccount when none exists, and make it visible if it
 * was invisible.
 */
package bravevex.lonicera.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountSummary;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.DateCycle;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.model.Installment;
import bravevex.lonicera.model.NetWorthSeries;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.RandomIdGenerator;

/**
 * 账户数据访问接口
 */
public class AccountDao {

    /**
     * 获取下一个未使用过的id
     */
    public static long nextUnusedId(SQLiteDatabase db) {
        // Keeps drawing random ids and checks each against the table with findById, returning the
        // first id that has no row; the loop has no retry limit.
        while (true) {
            long id = RandomIdGenerator.nextId();
            Account account = findById(db, id);
            if (account == null) {
                return id;
            }
        }
    }

    /**
     * 获取指定账户的月结信息
     *
     * @param account account对象
     * @param year    年份
     * @return 月结信息
     */
    public static List<DateCycle> computeMonthlyBalances(SQLiteDatabase db, Account account, int year) {
        // An account whose sortOrder is zero or negative has no monthly periods, so the caller
        // gets null rather than an empty list.
        if (account.sortOrder <= 0) {
            return null;
        }
        // balanceTime is stored in seconds; as milliseconds it becomes rangeBegin for
        // computeBalanceSeries, so month ends before the account's starting balance come back
        // invisible and zeroed.
        long balanceTime = account.balanceTime * 1000L;
        // Month ends after this point are likewise marked invisible by computeBalanceSeries, which
        // leaves them zeroed and consumes no transactions for them.
        long rangeEnd = DateUtils.getPreviousMonthDayEnd(account.sortOrder, account.pinned);
        Calendar cal = Calendar.getInstance();
        List<Long> monthEndTimes = new ArrayList<>();
        long startTime = 0;
        // Builds one period-end time per month of the given year, twelve in all, in ascending
        // order, which is the order computeBalanceSeries walks them in.
        for (int i = 0; i <= 11; i++) {
            // Moves to day 1 of the month before the day is applied, so the clamped day is
            // computed within the intended month and not from whatever day the calendar held
            // before.
            cal.set(year, i, 1);
            DateUtils.setDayOfMonthClamped(cal, account.sortOrder);
            // When not pinned, a period ends on the day before sortOrder. With sortOrder 15, each
            // entry is the 14th at end of day if not pinned, or the 15th at end of day if pinned.
            if (!account.pinned) {
                cal.add(Calendar.DAY_OF_MONTH, -1);
            }
            // Calendar.getInstance carries the current time of day, and the i == 0 branch leaves a
            // start-of-day time behind, so every entry is moved to the end of its day here.
            DateUtils.setEndOfDay(cal);
            long time = cal.getTimeInMillis();
            monthEndTimes.add(time);
            if (i == 0) {
                // The date is reset to January 1 before stepping back a month, so the month change
                // starts from January and from a day every month has.
                cal.set(year, 0, 1);
                // The first period begins in December of the previous year, on day sortOrder,
                // moved forward a day when pinned. With sortOrder 15 that is December 15 at start
                // of day when not pinned (January's entry ends on the 14th), or December 16 when
                // pinned (January ends on the 15th), so the two periods meet without a gap.
                cal.add(Calendar.MONTH, -1);
                DateUtils.setDayOfMonthClamped(cal, account.sortOrder);
                if (account.pinned) {
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                }
                DateUtils.setStartOfDay(cal);
                startTime = cal.getTimeInMillis();
            }
        }
        return computeBalanceSeries(db, account.id, startTime, monthEndTimes, balanceTime, rangeEnd);
    }

    /**
     * 获取指定账户的余额
     *
     * @param db        数据库对象链接
     * @param accountId 账户id
     * @param startTime 账单开始时间，毫秒时间戳
     * @param time      余额的时间，毫秒时间戳
     * @param numTime   起始时间，毫秒时间戳，不大于0时不限制
     * @param rangeEnd  结束时间，毫秒时间戳，不大于0时不限制
     * @return 余额
     */
    public static DateCycle computeBalanceAt(SQLiteDatabase db, long accountId, long startTime, long time, long numTime, long rangeEnd) {
        // Wraps the single time in a list so the series code can be reused. numTime acts as the
        // series' rangeBegin, so a time outside numTime to rangeEnd comes back as an invisible,
        // zeroed cycle rather than null.
        List<Long> times = new ArrayList<>();
        times.add(time);
        List<DateCycle> list = computeBalanceSeries(db, accountId, startTime, times, numTime, rangeEnd);
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    /**
     * 统计指定账户的余额历史
     *
     * @param db                      数据库对象链接
     * @param accounts                需要统计的账户
     * @param startTime               账单开始时间，毫秒时间戳
     * @param times                   余额的时间序列，毫秒时间戳
     * @param exchangeRates           汇率数据
     * @param targetAccountCurrencyCode 目标币种
     * @return 账户总余额历史
     */
    public static NetWorthSeries computeGroupedSummary(SQLiteDatabase db, List<Account> accounts, long startTime, List<Long> times, ExchangeRates exchangeRates, String targetAccountCurrencyCode) {
        // Null is returned only for missing or empty inputs; accounts whose history comes back
        // null or empty are skipped and leave the series unchanged.
        if (times == null || times.isEmpty() || accounts == null || accounts.isEmpty()) {
            return null;
        }
        // NetWorthSeries is built from the same list that computeBalanceHistory sorts in place, so
        // position j in net, debt and total lines up with position j of each history only once the
        // times are ascending.
        NetWorthSeries series = new NetWorthSeries(times);
        for (int i = 0; i < accounts.size(); i++) {
            List<DateCycle> history =
                    computeBalanceHistory(db, accounts.get(i), startTime, times, exchangeRates, targetAccountCurrencyCode);
            if (history == null || history.isEmpty()) {
                continue;
            }
            for (int j = 0; j < history.size(); j++) {
                // Every account's figures go into net; depending on sign, they also go into
                // exactly one of debt or total.
                DateCycle netCycle = series.net.get(j);
                DateCycle debtCycle = series.debt.get(j);
                DateCycle assetCycle = series.total.get(j);
                DateCycle curCycle = history.get(j);
                netCycle.expense = netCycle.expense + curCycle.expense;
                netCycle.balance = netCycle.balance + curCycle.balance;
                netCycle.budget = netCycle.budget + curCycle.budget;
                netCycle.income = netCycle.income + curCycle.income;
                if (!curCycle.kinds.isEmpty()) {
                    netCycle.kinds.addAll(curCycle.kinds);
                }
                // income holds the account's running balance at time j, so the account is classed
                // as debt or asset separately at each point. An account at -50 in one month and 20
                // in the next adds to debt first and to total second.
                if (curCycle.income < 0) {
                    debtCycle.expense = debtCycle.expense + curCycle.expense;
                    debtCycle.balance = debtCycle.balance + curCycle.balance;
                    debtCycle.budget = debtCycle.budget + curCycle.budget;
                    debtCycle.income = debtCycle.income + curCycle.income;
                    if (!curCycle.kinds.isEmpty()) {
                        debtCycle.kinds.addAll(curCycle.kinds);
                    }
                } else {
                    assetCycle.expense = assetCycle.expense + curCycle.expense;
                    assetCycle.balance = assetCycle.balance + curCycle.balance;
                    assetCycle.budget = assetCycle.budget + curCycle.budget;
                    assetCycle.income = assetCycle.income + curCycle.income;
                    if (!curCycle.kinds.isEmpty()) {
                        assetCycle.kinds.addAll(curCycle.kinds);
                    }
                }
            }
        }
        return series;
    }

    /**
     * 获取指定账户的余额历史
     *
     * @param db                      数据库对象链接
     * @param account                 需要统计的账户
     * @param startTime               账单开始时间，毫秒时间戳
     * @param times                   余额的时间序列，毫秒时间戳
     * @param exchangeRates           汇率数据
     * @param targetAccountCurrencyCode 目标币种
     * @return 账户余额历史，每个DateCycle对象的kinds中，只会包含参数中指定的账户
     */
    public static List<DateCycle> computeBalanceHistory(SQLiteDatabase db, Account account, long startTime, List<Long> times, ExchangeRates exchangeRates, String targetAccountCurrencyCode) {
        if (times == null || times.isEmpty()) {
            return null;
        }
        if (account == null) {
            return null;
        }
        // Sorts the caller's list in place; the consuming loop below depends on ascending times,
        // and the last entry becomes the query's upper bound.
        Collections.sort(times);
        long rangeEnd = times.get(times.size() - 1);
        // Fetches every transaction from the account's balanceTime up to the latest requested
        // time, both in seconds. The int cast means the millisecond value must fit in int range
        // once divided by 1000.
        List<Transaction> transactions =
                TransactionDao.listByAccountBetween(db, account.id, account.balanceTime, (int) (rangeEnd / 1000L));
        List<DateCycle> cycles = new ArrayList<>(times.size());
        // A negative rate means no conversion: a null exchangeRates yields -1, and any negative
        // value from convert is treated the same way, so amounts stay in the account's own
        // currency.
        double exchangeRate = exchangeRates != null ? exchangeRates.convert(account.currencyCode, targetAccountCurrencyCode) : -1;
        // Starts the running balance from the stored account balance, scaled into the target
        // currency when a rate applies.
        double currentBalance = (exchangeRate >= 0.0) ? account.balance * exchangeRate : account.balance;
        for (int i = 0; i < times.size(); i++) {
            long time = times.get(i);
            DateCycle cycle = new DateCycle(time);
            cycle.balance = 0.0;
            cycle.expense = 0.0;
            // Points before the account's balanceTime get all-zero values and no entry in kinds,
            // which keeps this account out of the grouped sums at those points.
            if (time < account.balanceTime * 1000L) {
                cycle.income = 0.0;
                cycle.budget = 0.0;
                cycles.add(cycle);
                continue;
            }
            if (transactions != null && !transactions.isEmpty()) {
                // Consumes transactions from the head of the list until the first one posted after
                // this point. Anything taken here is gone for later points, so each transaction
                // counts in exactly one cycle, and the first later-dated one stops the scan.
                while (transactions.size() > 0) {
                    Transaction transaction = transactions.get(0);
                    if (transaction.datePosted * 1000L > time) {
                        break;
                    }
                    switch (transaction.type) {
                        case INCOME:
                        case EXPENSE: {
                            double amount = (exchangeRate >= 0.0) ? transaction.baseAmount * exchangeRate : transaction.baseAmount;
                            currentBalance += amount;
                            // The running balance always moves, but at the first point only
                            // transactions posted on or after startTime count as flows in the
                            // period; those before startTime only carry the balance forward. From
                            // the second point on, everything consumed belongs to the period since
                            // the previous point.
                            if (i > 0 || transaction.datePosted * 1000L >= startTime) {
                                // Outflows gather in cycle.balance and inflows in cycle.expense.
                                // An income of 100 and an expense of -30 leave balance -30 and
                                // expense 100.
                                if (amount < 0) {
                                    cycle.balance = amount + cycle.balance;
                                } else {
                                    cycle.expense = amount + cycle.expense;
                                }
                            }
                            break;
                        }
                        case TRANSFER: {
                            // A transfer counts as an inflow by the absolute value of inBalance
                            // when this account receives it, and as an outflow by the absolute
                            // value of accountBalance when it sends it. A transfer that names
                            // neither side is consumed without effect.
                            if (transaction.inAccountId == account.id) {//转入
                                double amount = (exchangeRate >= 0.0) ? transaction.inBalance * exchangeRate : transaction.inBalance;
                                currentBalance += Math.abs(amount);
                                if (i > 0 || transaction.datePosted * 1000L >= startTime) {
                                    cycle.expense = Math.abs(amount) + cycle.expense;
                                }
                            } else if (transaction.outAccountId == account.id) {//转出
                                double amount = (exchangeRate >= 0.0) ? transaction.accountBalance * exchangeRate : transaction.accountBalance;
                                currentBalance -= Math.abs(amount);
                                if (i > 0 || transaction.datePosted * 1000L >= startTime) {
                                    cycle.balance = -Math.abs(amount) + cycle.balance;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    transactions.remove(0);
                }
            }
            // income takes the running balance and budget the net change of the period. With flows
            // of +100, -30 and a -20 transfer out, budget is 50, and income is the previous
            // running balance plus 50.
            cycle.income = currentBalance;
            cycle.budget = cycle.balance + cycle.expense;
            // kinds lists only the account passed in, for points at or after its balanceTime.
            cycle.kinds.add(account);
            cycles.add(cycle);
        }
        return cycles;
    }

    /**
     * 计算指定账户在各时间点的余额
     *
     * @param db        数据库链接对象
     * @param accountId 账户id
     * @param startTime 账单开始时间，毫秒单位时间戳
     * @param times     需要统计余额的时间序列，毫秒单位时间戳
     * @param rangeBegin  起始时间，毫秒单位时间戳
     * @param rangeEnd    结束时间，毫秒单位时间戳
     */
    public static List<DateCycle> computeBalanceSeries(SQLiteDatabase db, long accountId, long startTime, List<Long> times, long rangeBegin, long rangeEnd) {
        if (times == null || times.isEmpty()) {
            return null;
        }
        // Loads a fresh Account and uses its balance field as the running total. Only this local
        // copy changes; it is never written back to the table.
        Account account = findById(db, accountId);
        if (account == null) {
            return null;
        }
        Collections.sort(times);
        // The latest point bounds the transaction query. It is converted to seconds to match the
        // stored datePosted and balanceTime values.
        long rangeTime = times.get(times.size() - 1);
        long endTime = rangeTime / 1000;
        List<Transaction> transactions = TransactionDao.listByAccountBetween(db, account.id, account.balanceTime, (int) endTime);
        List<DateCycle> cycles = new ArrayList<>(times.size());
        for (int i = 0; i < times.size(); i++) {
            long time = times.get(i);
            DateCycle cycle = new DateCycle(time);
            cycle.balance = 0.0;
            cycle.expense = 0.0;
            cycle.visible = true;
            // cycle.rangeEnd receives the start of the span each point covers: startTime for the
            // first point, and one millisecond after the previous point for the others.
            if (i == 0) {
                cycle.rangeEnd = startTime;
            } else {
                cycle.rangeEnd = times.get(i - 1) + 1;
            }
            // A bound of zero or below disables that side of the filter. Invisible points consume
            // no transactions, so transactions up to such a point are folded into the next visible
            // one.
            if (rangeBegin > 0 && time < rangeBegin) {
                cycle.visible = false;
            }
            if (rangeEnd > 0 && time > rangeEnd) {
                cycle.visible = false;
            }
            if (!cycle.visible) {
                cycle.income = 0.0;
                cycle.budget = 0.0;
                cycles.add(cycle);
                continue;
            }
            if (transactions != null && !transactions.isEmpty()) {
                while (transactions.size() > 0) {
                    Transaction transaction = transactions.get(0);
                    if (transaction.datePosted * 1000L > time) {
                        break;
                    }
                    // Same flow rules as computeBalanceHistory but without currency conversion.
                    // Types other than income, expense and transfer fall through the switch and
                    // are still removed.
                    switch (transaction.type) {
                        case INCOME:
                        case EXPENSE:
                            account.balance += transaction.baseAmount;
                            if (i > 0 || transaction.datePosted * 1000L >= startTime) {
                                if (transaction.baseAmount < 0) {
                                    cycle.balance = (transaction.baseAmount + cycle.balance);
                                } else {
                                    cycle.expense = (transaction.baseAmount + cycle.expense);
                                }
                            }
                            break;
                        case TRANSFER:
                            if (transaction.inAccountId == account.id) {//转入
                                account.balance += Math.abs(transaction.inBalance);
                                if (i > 0 || transaction.datePosted * 1000L >= startTime) {
                                    cycle.expense = (Math.abs(transaction.inBalance) + cycle.expense);
                                }
                            } else if (transaction.outAccountId == account.id) {//转出
                                account.balance -= Math.abs(transaction.accountBalance);
                                if (i > 0 || transaction.datePosted * 1000L >= startTime) {
                                    cycle.balance = -Math.abs(transaction.accountBalance) + cycle.balance;
                                }
                            }
                            break;
                    }
                    transactions.remove(0);
                }
            }
            // income is the balance after every transaction up to this point, and budget is
            // outflows plus inflows, the net change of the period.
            cycle.income = account.balance;
            cycle.budget = cycle.balance + cycle.expense;
            cycles.add(cycle);
        }
        return cycles;
    }

    /**
     * 获取分期借贷账户
     *
     * @param context 上下文对象
     * @param db      数据库链接对象
     * @param account 分期所属的账户
     * @return 借贷账户
     */
    public static Account getOrCreateInstallmentAccount(Context context, SQLiteDatabase db, Account account) {
        if (account == null) {
            return null;
        }

        // An installment record with a positive projectId points straight at its payable account.
        // If the record is missing, or the id finds no row, a payable account named from the
        // installment_of string is found or created instead.
        Installment installment = InstallmentDao.getByAccount(db, account.id);
        Account projectAccount = null;
        if (installment != null && installment.projectId > 0) {
            projectAccount = findById(db, installment.projectId);
        }
        if (projectAccount == null) {
            String installmentAccountName = context.getResources().getString(R.string.installment_of, account.name);
            // The new or matched payable account takes the owning account's currency. Matching is
            // by type and name, so a second owner with the same name resolves to the same account.
            projectAccount = getOrCreateAccount(db, AccountType.PAYABLE, installmentAccountName, account.currencyCode);
        }

        // The account loaded by id can be invisible; getOrCreateAccount already makes its result
        // visible, so this step matters only for the id path.
        if (projectAccount.visibility == Visibility.INVISIBLE) {
            projectAccount.visibility = Visibility.VISIBLE;
            projectAccount.updateTime = (int) (System.currentTimeMillis() / 1000);
            updateAccount(db, projectAccount);
        }

        return projectAccount;
    }

    /**
     * 获取借贷账户
     *
     * @param context 上下文对象
     * @param db      数据库链接对象
     * @param remark  新建账户时使用的币种代码
     * @return 借贷账户
     */
    public static Account getOrCreateBorrowingAccount(Context context, SQLiteDatabase db, String remark) {
        // The account chosen is the source side of a transfer found with the borrowing subtype.
        // With no such transaction, a payable account named after the subtype is found or created,
        // using remark as its currency code.
        Transaction transaction = TransactionDao.findBySubtype(db, TransactionSubtype.TRANSFER_BORROWING);
        Account borrowingAccount = null;
        if (transaction != null && transaction.outAccountId > 0) {
            borrowingAccount = findById(db, transaction.outAccountId);
        }
        if (borrowingAccount == null) {
            borrowingAccount = getOrCreateAccount(db, AccountType.PAYABLE, TransactionSubtype.TRANSFER_BORROWING.getName(context), remark);
        }

        if (borrowingAccount.visibility == Visibility.INVISIBLE) {
            borrowingAccount.visibility = Visibility.VISIBLE;
            borrowingAccount.updateTime = (int) (System.currentTimeMillis() / 1000);
            updateAccount(db, borrowingAccount);
        }

        return borrowingAccount;
    }

    /**
     * 获取报销借贷账户
     *
     * @param context 上下文对象
     * @param db      数据库链接对象
     * @param remark  新建账户时使用的币种代码
     * @return 借贷账户
     */
    public static Account getOrCreateReimbursementAccount(Context context, SQLiteDatabase db, String remark) {
        // Reimbursement uses the receiving side of a transfer with its own subtype, and falls back
        // to a receivable account named after that subtype.
        Transaction transaction = TransactionDao.findBySubtype(db, TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING);
        Account lendingAccount = null;
        if (transaction != null && transaction.inAccountId > 0) {
            lendingAccount = findById(db, transaction.inAccountId);
        }
        if (lendingAccount == null) {
            lendingAccount = getOrCreateAccount(db, AccountType.RECEIVABLE, TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING.getName(context), remark);
        }

        if (lendingAccount.visibility == Visibility.INVISIBLE) {
            lendingAccount.visibility = Visibility.VISIBLE;
            lendingAccount.updateTime = (int) (System.currentTimeMillis() / 1000);
            updateAccount(db, lendingAccount);
        }

        return lendingAccount;
    }

    /**
     * 获取借出账户
     *
     * @param context 上下文对象
     * @param db      数据库链接对象
     * @param remark  新建账户时使用的币种代码
     * @return 借出账户
     */
    public static Account getOrCreateLendingAccount(Context context, SQLiteDatabase db, String remark) {
        // Follows the same steps as the reimbursement lookup but keys on the lending subtype, so
        // the two kinds of receivable stay separate accounts.
        Transaction transaction = TransactionDao.findBySubtype(db, TransactionSubtype.TRANSFER_LENDING);
        Account lendingAccount = null;
        if (transaction != null && transaction.inAccountId > 0) {
            lendingAccount = findById(db, transaction.inAccountId);
        }
        if (lendingAccount == null) {
            lendingAccount = getOrCreateAccount(db, AccountType.RECEIVABLE, TransactionSubtype.TRANSFER_LENDING.getName(context), remark);
        }

        if (lendingAccount.visibility == Visibility.INVISIBLE) {
            lendingAccount.visibility = Visibility.VISIBLE;
            lendingAccount.updateTime = (int) (System.currentTimeMillis() / 1000);
            updateAccount(db, lendingAccount);
        }

        return lendingAccount;
    }

    /**
     * 获取账户对象
     *
     * @param db        数据库链接对象
     * @param accountId 账户id
     * @return 账户对象
     */
    public static Account findById(SQLiteDatabase db, long accountId) {
        // Returns null when no row has this id; readFirstAccount closes the cursor in both cases.
        Cursor cursor = db.query("Account", null, "id=?", new String[]{String.valueOf(accountId)}, null, null, null);
        Account account = readFirstAccount(cursor);
        return account;
    }

    /**
     * 获取账户对象
     *
     * @param db          数据库链接对象
     * @param accountName 货币账户名称
     * @return 账户对象
     */
    public static Account findByName(SQLiteDatabase db, String accountName) {
        // A visible account comes before a hidden one of the same name.
        Cursor cursor = db.query("Account", null, "name=?", new String[]{accountName}, null, null, "visibility asc");
        Account account = readFirstAccount(cursor);
        return account;
    }

    /**
     * 查询所有可见的货币账户，按排序号排序
     *
     * @param db         数据库链接对象
     * @return 账户对象列表
     */
    public static List<Account> listVisibleByOrder(SQLiteDatabase db) {
        // Lists visible accounts by ascending orderNumber, including those flagged isNotShown.
        Cursor cursor = db.query("Account", null, "visibility=?", new String[]{String.valueOf(Visibility.VISIBLE.code)}, null, null, "orderNumber asc");
        List<Account> accounts = toAccountList(cursor);
        return accounts;
    }

    /**
     * 查询所有货币账户，按最后访问时间排序
     *
     * @param db         数据库链接对象
     * @return 账户对象列表
     */
    public static List<Account> listAllByAccessTime(SQLiteDatabase db) {
        // Lists every account regardless of visibility, most recently accessed first.
        Cursor cursor = db.query("Account", null, null, null, null, null, "accessTime desc");
        List<Account> accounts = toAccountList(cursor);
        return accounts;
    }

    /**
     * 查询所有可见的货币账户，按最后访问时间排序
     *
     * @param db         数据库链接对象
     * @return 账户对象列表
     */
    public static List<Account> listByAccessTime(SQLiteDatabase db) {
        Cursor cursor = db.query("Account", null, "visibility=?", new String[]{String.valueOf(Visibility.VISIBLE.code)}, null, null, "accessTime desc");
        List<Account> accounts = toAccountList(cursor);
        return accounts;
    }

    /**
     * 查询可见但不显示的货币账户，按排序号排序
     *
     * @param db         数据库链接对象
     * @return 账户对象列表
     */
    public static List<Account> listHiddenByOrder(SQLiteDatabase db) {
        // isNotShown=1 maps to Account.included, so this list holds visible accounts whose
        // included flag is true; listShownByOrder returns the rest of the visible ones.
        Cursor cursor = db.query("Account", null, "visibility=? and isNotShown=1", new String[]{String.valueOf(Visibility.VISIBLE.code)}, null, null, "orderNumber asc");
        List<Account> accounts = toAccountList(cursor);
        return accounts;
    }

    /**
     * 查询可见且显示的货币账户，按排序号排序
     *
     * @param db         数据库链接对象
     * @return 账户对象列表
     */
    public static List<Account> listShownByOrder(SQLiteDatabase db) {
        Cursor cursor = db.query("Account", null, "visibility=? and isNotShown=0", new String[]{String.valueOf(Visibility.VISIBLE.code)}, null, null, "orderNumber asc");
        List<Account> accounts = toAccountList(cursor);
        return accounts;
    }

    /**
     * 获取最后访问的账户
     *
     * @param db 数据库链接对象
     * @return 账户对象
     */
    public static Account findLastAccessed(SQLiteDatabase db) {
        // Only visible accounts with isNotShown=0 are considered; null is returned when none
        // exist.
        String sql = "select * from Account where visibility=? and isNotShown=0 order by accessTime desc limit 1";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(Visibility.VISIBLE.code)});
        Account account = readFirstAccount(cursor);
        return account;
    }

    /**
     * 获取最后访问的资产账户
     *
     * @param db 数据库链接对象
     * @return 账户对象
     */
    public static Account findLastAccessedAsset(SQLiteDatabase db) {
        // Skips payable and receivable accounts, so the result is an ordinary visible, shown
        // account or null.
        String sql = "select * from Account where visibility=? and type!=? and isNotShown=0 and type!=? order by accessTime desc limit 1";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(Visibility.VISIBLE.code),
                String.valueOf(AccountType.PAYABLE.code), String.valueOf(AccountType.RECEIVABLE.code)});
        Account account = readFirstAccount(cursor);
        return account;
    }

    /**
     * 查找指定账户外的其它账户
     *
     * @param db        数据库链接对象
     * @param accountId 货币账户id
     * @return 账户对象，可能为null
     */
    public static Account findOtherAccount(SQLiteDatabase db, long accountId) {
        // Returns the most recently accessed visible account other than the given one, or null
        // when it is the only visible account.
        String sql = "select * from Account where id!=? and visibility=? order by accessTime desc limit 1";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(accountId), String.valueOf(Visibility.VISIBLE.code)});
        Account account = readFirstAccount(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return account;
    }

    /**
     * 获取账户对象，若没有，则新建
     *
     * @param db          数据库链接对象
     * @param accountName 货币账户名称
     * @return 账户对象
     */
    public static Account getOrCreateAccount(SQLiteDatabase db, AccountType type, String accountName, String currencyCode) {
        // Lookup is by type and name together, so the same name under another type creates a
        // separate account.
        Account account = findByTypeAndName(db, type, accountName);
        if (account == null) {
            long id = nextUnusedId(db);
            // A new account starts with balance 0.0 and is visible; its id comes from nextUnusedId
            // so the insert does not collide with an existing row.
            account = new Account(db, id, accountName, type, 0.0, Visibility.VISIBLE, currencyCode);
            insertAccount(db, account);
            return account;
        }

        // An invisible match is revealed and its updateTime set to the current time in seconds
        // before it is returned.
        if (account.visibility == Visibility.INVISIBLE) {
            account.visibility = Visibility.VISIBLE;
            account.updateTime = (int) (System.currentTimeMillis() / 1000);
            updateAccount(db, account);
        }
        return account;
    }

    /**
     * 更新账户可见性
     *
     * @param db        数据库链接对象
     * @param accountId 货币账户id
     * @param value     可见性
     */
    public static void updateVisibility(SQLiteDatabase db, long accountId, Visibility value) {
        // Changes only the visibility column of the matching row; other columns are left
        // untouched.
        ContentValues values = new ContentValues();
        values.put("visibility", value.code);
        db.update("Account", values, "id=?", new String[]{String.valueOf(accountId)});
    }

    /**
     * 更新账户最后访问时间
     *
     * @param db        数据库链接对象
     * @param accountId 货币账户id
     * @param value     最后访问时间
     */
    public static void updateAccessTime(SQLiteDatabase db, long accountId, int value) {
        ContentValues values = new ContentValues();
        // Stores the access time as given; the recency queries in this class sort on this column.
        values.put("accessTime", value);
        db.update("Account", values, "id=?", new String[]{String.valueOf(accountId)});
    }

    /**
     * 新建账户
     *
     * @param db      数据库链接对象
     * @param account 账户对象
     */
    public static void insertAccount(SQLiteDatabase db, Account account) {
        // Writes every mapped column, id included, so the id must be one not yet in the table.
        ContentValues values = toContentValues(account);
        db.insert("Account", null, values);
    }

    /**
     * 更新账户
     *
     * @param db      数据库链接对象
     * @param account 账户对象
     */
    public static void updateAccount(SQLiteDatabase db, Account account) {
        // Rewrites every mapped column of the row whose id matches, so fields left unset on the
        // object overwrite stored values.
        ContentValues values = toContentValues(account);
        db.update("Account", values, "id=?", new String[]{String.valueOf(account.id)});
    }

    /**
     * 删除所有货币账户
     *
     * @param db 数据库链接对象
     */
    public static void deleteAll(SQLiteDatabase db) {
        // Removes every account row, visible or not.
        db.delete("Account", null, null);
    }

    /**
     * 获取最大排序号
     *
     * @param db 数据库链接对象
     * @return 最大排序号，若没有货币账户，则返回0
     */
    public static int getMaxOrderNumber(SQLiteDatabase db) {
        // Only visible accounts count; the top row by orderNumber supplies the maximum, and 0 is
        // returned when no visible account exists.
        String sql = "select * from Account where visibility=? order by orderNumber desc limit 1";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(Visibility.VISIBLE.code)});
        Account account = readFirstAccount(cursor);
        if (account == null) {
            return 0;
        }
        return account.order;
    }

    /**
     * 获取显示的记录个数
     *
     * @param db 数据库链接对象
     * @return 显示的记录数
     */
    public static int countShown(SQLiteDatabase db) {
        // Counts visible accounts with isNotShown=0, the same set listShownByOrder returns; a null
        // cursor yields 0.
        String sql = "select count(*) as count from Account where visibility=? and isNotShown=0";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(Visibility.VISIBLE.code)});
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
     * 获取可见的记录个数
     *
     * @param db 数据库链接对象
     * @return 统计的记录数
     */
    public static int countVisible(SQLiteDatabase db) {
        // Counts every visible account, whether shown or not.
        String sql = "select count(*) as count from Account where visibility=?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(Visibility.VISIBLE.code)});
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
     * 获取显示的账户总余额
     *
     * @param db 数据库链接对象
     * @return 真实余额合计
     */
    public static double sumShownBalance(SQLiteDatabase db) {
        // Sums nBaseRealBalance (read into Account.totalBalance) over rows whose isHidden flag is
        // 0.
        String sql = "select sum(nBaseRealBalance) as numBalance from Account where visibility=0 and isHidden=0";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor == null) {
            return 0.0;
        }
        double numBalance = 0;
        if (cursor.moveToNext()) {
            numBalance = cursor.getDouble(cursor.getColumnIndex("numBalance"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return numBalance;
    }

    /**
     * 获取显示的账户指定类型余额
     *
     * @param db 数据库链接对象
     * @return 真实余额合计
     */
    public static double sumBalanceByType(SQLiteDatabase db, AccountType type) {
        // Same sum as sumShownBalance, limited to one account type.
        String sql = "select sum(nBaseRealBalance) as numBalance from Account where visibility=0 and type=? and isHidden=0";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(type.code)});
        if (cursor == null) {
            return 0.0;
        }
        double numBalance = 0;
        if (cursor.moveToNext()) {
            numBalance = cursor.getDouble(cursor.getColumnIndex("numBalance"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return numBalance;
    }

    /**
     * 获取账户总余额
     *
     * @param db 数据库链接对象
     * @return 账户总余额
     */
    public static double sumBalance(SQLiteDatabase db) {
        // Sums nBaseRealBalance over visible accounts whose isHidden flag is 0.
        String sql = "select sum(nBaseRealBalance) as amount from Account where visibility=? and isHidden=0";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(Visibility.VISIBLE.code)});
        if (cursor == null) {
            return 0.0;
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
     * 获取账户正余额合计
     *
     * @param db 数据库链接对象
     * @return 正余额合计
     */
    public static double sumPositiveBalance(SQLiteDatabase db) {
        // Only balances above zero enter the sum, so an account at -40 adds nothing here and
        // appears in sumNegativeBalance instead.
        String sql = "select sum(nBaseRealBalance) as amount from Account where visibility=? and nBaseRealBalance>0 and isHidden=0";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(Visibility.VISIBLE.code)});
        if (cursor == null) {
            return 0.0;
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
     * 获取账户负余额
     *
     * @param db 数据库链接对象
     * @return 负余额合计
     */
    public static double sumNegativeBalance(SQLiteDatabase db) {
        // Sums only balances below zero, so the result is zero or negative.
        String sql = "select sum(nBaseRealBalance) as amount from Account where visibility=? and nBaseRealBalance<0 and isHidden=0";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(Visibility.VISIBLE.code)});
        if (cursor == null) {
            return 0.0;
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
     * 按账户最后访问时间，找出最近使用的账户
     *
     * @param db    数据库链接对象
     * @param limit 获取条数
     * @return 账户对象列表
     */
    public static List<Account> listRecent(SQLiteDatabase db, int limit) {
        // The limit is bound as a string parameter; the result holds up to limit visible, shown
        // accounts, most recent first.
        String sql = "select * from Account where visibility=? and isNotShown=0 order by accessTime desc limit ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(limit)});
        List<Account> accounts = toAccountList(cursor);
        return accounts;
    }

    /**
     * 取账户最近指定的账户，过滤应付款和应收款
     *
     * @param db    数据库链接对象
     * @param limit 获取数目
     * @return 账户对象列表
     */
    public static List<Account> listOtherRecent(SQLiteDatabase db, int limit) {
        // Same as listRecent but with payable and receivable accounts removed before the limit
        // applies.
        String sql = "select * from Account where visibility=? and type!=? and isNotShown=0 and type!=? " +
                "order by accessTime desc limit ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(Visibility.VISIBLE.code),
                String.valueOf(AccountType.PAYABLE.code), String.valueOf(AccountType.RECEIVABLE.code), String.valueOf(limit)});
        List<Account> accounts = toAccountList(cursor);
        return accounts;
    }

    /**
     * 取指定类型的账户
     *
     * @param db    数据库链接对象
     * @param type  账户类型
     * @return 账户对象列表
     */
    public static List<Account> listByType(SQLiteDatabase db, AccountType type) {
        // Lists visible, shown accounts of one type, most recently accessed first.
        String sql = "select * from Account where visibility=? and type=? and isNotShown=0 order by accessTime desc";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(Visibility.VISIBLE.code), String.valueOf(type.code)});
        List<Account> accounts = toAccountList(cursor);
        return accounts;
    }

    /**
     * 查找指定类型、指定名称的账户
     *
     * @param db   数据库链接对象
     * @param type 账户类型
     * @param name 账户名称
     * @return 账户对象
     */
    public static Account findByTypeAndName(SQLiteDatabase db, AccountType type, String name) {
        // With several rows of the same type and name, whichever row SQLite returns first is used,
        // since no order is given.
        Cursor cursor = db.query("Account", null, "type=? and name=?", new String[]{String.valueOf(type.code), name}, null, null, null);
        Account account = readFirstAccount(cursor);
        return account;
    }

    /**
     * 对cursor转换成account对象
     *
     * @param cursor 光标
     * @return 账户对象列表
     */
    static List<Account> toAccountList(Cursor cursor) {
        // A null cursor gives null, while a cursor with no rows gives an empty list; the cursor is
        // closed once all rows are read.
        if (cursor == null) {
            return null;
        }
        List<Account> accounts = new ArrayList<>();
        while (cursor.moveToNext()) {
            Account account = readAccount(cursor);
            accounts.add(account);
        }
        if (cursor != null) {
            cursor.close();
        }
        return accounts;
    }

    /**
     * 获取Account对象
     *
     * @param cursor 光标
     * @return 账户对象，可能为null
     */
    private static Account readFirstAccount(Cursor cursor) {
        // Reads only the first row and closes the cursor, so callers must not use the cursor
        // again.
        if (cursor == null) {
            return null;
        }

        Account account = null;
        if (cursor.moveToNext()) {
            account = readAccount(cursor);
        }

        if (cursor != null) {
            cursor.close();
        }

        return account;
    }

    /**
     * 对cursor转换成account对象
     *
     * @param cursor 光标
     * @return 账户对象
     */
    private static Account readAccount(Cursor cursor) {
        // Several columns feed differently named fields: billingDay to sortOrder, repaymentDay to
        // parentId, isBillingDayInCurrent to pinned, isNotShown to included, and nBaseRealBalance
        // to totalBalance. toContentValues reverses each mapping.
        Account account = new Account();
        account.id = cursor.getLong(cursor.getColumnIndex("id"));
        account.name = cursor.getString(cursor.getColumnIndex("name"));
        account.type = AccountType.fromCode(cursor.getInt(cursor.getColumnIndex("type")));
        account.createTime = cursor.getInt(cursor.getColumnIndex("createTime"));
        account.balanceTime = cursor.getInt(cursor.getColumnIndex("balanceTime"));
        account.updateTime = cursor.getInt(cursor.getColumnIndex("updateTime"));
        account.accessTime = cursor.getInt(cursor.getColumnIndex("accessTime"));
        // Flag columns are read as true only for the value 1; any other stored number reads as
        // false.
        account.hidden = cursor.getInt(cursor.getColumnIndex("isHidden")) == 1;
        account.balance = cursor.getDouble(cursor.getColumnIndex("balance"));
        account.balanceBase = cursor.getDouble(cursor.getColumnIndex("limitAmount"));
        account.currencyCode = cursor.getString(cursor.getColumnIndex("currencyCode"));
        account.visibility = Visibility.fromCode(cursor.getInt(cursor.getColumnIndex("visibility")));
        account.income = cursor.getDouble(cursor.getColumnIndex("nRealBalance"));
        account.expense = cursor.getDouble(cursor.getColumnIndex("nFlowin"));
        account.transfers = cursor.getDouble(cursor.getColumnIndex("nFlowout"));
        account.sortIndex = cursor.getInt(cursor.getColumnIndex("nNumTransactions"));
        account.recordCount = cursor.getInt(cursor.getColumnIndex("nNumForeignTransactions"));
        account.totalBalance = cursor.getDouble(cursor.getColumnIndex("nBaseRealBalance"));
        account.sortOrder = cursor.getInt(cursor.getColumnIndex("billingDay"));
        account.parentId = cursor.getInt(cursor.getColumnIndex("repaymentDay"));
        account.note = cursor.getString(cursor.getColumnIndex("note"));
        account.order = cursor.getInt(cursor.getColumnIndex("orderNumber"));
        account.pinned = cursor.getInt(cursor.getColumnIndex("isBillingDayInCurrent")) == 1;
        account.included = cursor.getInt(cursor.getColumnIndex("isNotShown")) == 1;
        return account;
    }

    /**
     * 对账户对象转换ContentValues
     *
     * @param account 账户对象
     * @return ContentValues
     */
    private static ContentValues toContentValues(Account account) {
        // Every column read by readAccount is written here, so any change to one method needs the
        // matching change in the other.
        ContentValues values = new ContentValues();
        values.put("id", account.id);
        values.put("name", account.name);
        values.put("type", account.type.code);
        values.put("createTime", account.createTime);
        values.put("balanceTime", account.balanceTime);
        values.put("updateTime", account.updateTime);
        values.put("accessTime", account.accessTime);
        // The boolean is stored as SQLite's integer form, which readAccount turns back into true
        // when it reads 1.
        values.put("isHidden", account.hidden);
        values.put("balance", account.balance);
        values.put("limitAmount", account.balanceBase);
        values.put("currencyCode", account.currencyCode);
        values.put("visibility", account.visibility.code);
        values.put("nRealBalance", account.income);
        values.put("nFlowin", account.expense);
        values.put("nFlowout", account.transfers);
        values.put("nNumTransactions", account.sortIndex);
        values.put("nNumForeignTransactions", account.recordCount);
        values.put("nBaseRealBalance", account.totalBalance);
        values.put("billingDay", account.sortOrder);
        values.put("repaymentDay", account.parentId);
        values.put("note", account.note);
        values.put("orderNumber", account.order);
        // pinned and included are written explicitly as 1 or 0 to match the ==1 checks in
        // readAccount.
        values.put("isBillingDayInCurrent", account.pinned ? 1 : 0);
        values.put("isNotShown", account.included ? 1 : 0);
        return values;
    }

    /**
     * 按账户类型汇总显示的账户，并按类型排序号排序
     *
     * @param db 数据库链接对象
     * @return 账户类型汇总列表
     */
    public static List<AccountSummary> summarizeByType(SQLiteDatabase db) {
        // Only visible accounts with isNotShown=0 are grouped; null is returned when there are
        // none.
        List<Account> list = listShownByOrder(db);
        if (list == null || list.isEmpty()) {
            return null;
        }
        // A type with a configured position sorts by it; a type missing from the configuration
        // falls back to its own code.
        Map<AccountType, Integer> orderMap = AccountBookConfigStore.getAccountTypeOrder(db);
        Map<AccountType, AccountSummary> map = new LinkedHashMap<>();
        List<AccountSummary> summaryList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Account account = list.get(i);
            AccountSummary summary = map.get(account.type);
            if (summary == null) {
                summary = new AccountSummary();
                summary.type = account.type;
                Integer index = orderMap.get(account.type);
                summary.sortIndex = (index != null) ? index : account.type.code;
                map.put(account.type, summary);
            }
            // Accounts with hidden set add to initialBalance and set the summary's excluded flag,
            // while the others add to balance and set its hidden flag. Both sums use totalBalance.
            if (account.hidden) {
                summary.excluded = true;
                summary.initialBalance = summary.initialBalance + account.totalBalance;
            } else {
                summary.hidden = true;
                summary.balance = summary.balance + account.totalBalance;
            }
            summary.scopes.add(account);
        }
        if (!map.isEmpty()) {
            Collection<AccountSummary> summaryCollection = map.values();
            for (AccountSummary summary : summaryCollection) {
                // Every summary is created for an account that then sets one of the two flags, so
                // each one passes this check.
                if (summary.hidden || summary.excluded) {
                    summaryList.add(summary);
                }
            }
        }
        if (!summaryList.isEmpty()) {
            // Collections.sort is stable, so types with equal sortIndex keep the order in which
            // their first account appeared in orderNumber order.
            Collections.sort(summaryList, new Comparator<AccountSummary>() {
                @Override
                public int compare(AccountSummary o1, AccountSummary o2) {
                    return Integer.compare(o1.sortIndex, o2.sortIndex);
                }
            });
        }
        return summaryList;
    }

}
