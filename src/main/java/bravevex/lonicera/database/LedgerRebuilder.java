/*
 * Rebuilds a ledger's derived data in SQLite from its stored records. rebuild first carries the
 * latest budgets into the current period and generates due recurring and installment transactions.
 * It then loads every table into a BackupData and passes it to recalculate. recalculate resets
 * cached counters and copied names on accounts, categories, tags, projects, merchants, lending
 * contacts, lending records and budgets, then walks each transaction once to refill them. Daily
 * saving rows come from the adjusted budgets and are filled by expense transactions during that
 * walk. saveAll then deletes the tables and writes everything back inside one database
 * transaction.
 */
package bravevex.lonicera.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.buxiang.jizhang.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Account2;
import bravevex.lonicera.model.BackupData;
import bravevex.lonicera.model.Budget;
import bravevex.lonicera.model.CalendarDate;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.model.Installment;
import bravevex.lonicera.model.InstallmentItem;
import bravevex.lonicera.model.MerchantItem;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.RecurringPlan;
import bravevex.lonicera.model.RelationRecord;
import bravevex.lonicera.model.ReminderType;
import bravevex.lonicera.model.RepaymentComponent;
import bravevex.lonicera.model.RepeatBill;
import bravevex.lonicera.model.SimpleDate;
import bravevex.lonicera.model.SyncInfo;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.model.YearMonth;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.g.message.ReadMessageDao;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.RandomIdGenerator;
import bravevex.lonicera.util2.TwoKeyMap;

/**
 * Every member is static and the class keeps no per-call state, apart from the shared calendar
 * that fillDateFields reuses for each transaction.
 */
public class LedgerRebuilder {
    /**
     * 用于拆分交易日期的年、月、日
     */
    private static Calendar calendar = Calendar.getInstance();

    /**
     * 根据budgets生成每天的归档统计数据
     *
     * @param budgets 按月归集的预算列表
     */
    private static Map<CalendarDate, SimpleDate> buildSavingMap(TwoKeyMap<YearMonth, Long, Budget> budgets, AccountBook book) {
        // Returns null rather than an empty map when there are no budgets. recalculate and
        // applyExpenseToBudget both check for null before they touch the result.
        if (budgets == null || budgets.isEmpty()) {
            return null;
        }

        // Days are generated only up to the end of today, so later days of the current period get
        // no saving row.
        long endOfToday = DateUtils.getEndOfToday();

        // A LinkedHashMap keeps the rows in insertion order: budget row-key order, then ascending
        // day. recalculate stores values() of this map as the images, so that order is the insert
        // order in saveAll.
        Map<CalendarDate, SimpleDate> imageList = new LinkedHashMap<>();

        Iterator<YearMonth> iterator = budgets.rowKeys().iterator();
        // This local Calendar is a separate instance from the static one used by fillDateFields,
        // so building the map does not disturb that shared field.
        Calendar calendar = Calendar.getInstance();
        while (iterator.hasNext()) {
            YearMonth m = iterator.next();
            // Period bounds come from DateUtils with the book's month-start setting, so each
            // YearMonth is a book period rather than a plain calendar month.
            long firstDayOfMonth = DateUtils.getDayStartMillis(m.year, m.month, book.getMonthStart());
            // A period that starts after today contributes no rows, even if a budget exists for
            // it.
            if (firstDayOfMonth > endOfToday) {
                //忽略未来的月份
                continue;
            }
            // lastDayOfMonth is used below only as the upper bound of the day loop, together with
            // endOfToday.
            long lastDayOfMonth = DateUtils.getEndOfMonthDay(m.year, m.month, book.getMonthStart());

            //找出该月份预算总额
            double monthBudget = 0.0;
            //先找合计
            Budget total = budgets.get(m, -1L);
            // The total budget, stored under category key -1, takes precedence over adding up the
            // category budgets of the same period.
            if (total != null) {
                monthBudget = total.amount;
            } else {
                // With no total budget, the month budget is the sum of that period's category
                // budgets.
                Map<Long, Budget> row = budgets.getRow(m);
                if (row == null || row.isEmpty()) {
                    //没有分类预算，表示没有设置预算，直接忽略
                    continue;
                }

                Iterator<Budget> rowIterator = row.values().iterator();
                while (rowIterator.hasNext()) {
                    Budget value = rowIterator.next();
                    // hidden is set in recalculate on a sub-category budget whose parent category
                    // also has a budget that period. The parent was already raised to at least the
                    // sum of its children, so skipping them avoids counting twice. Example: parent
                    // 300 and a hidden child of 100 give a month budget of 300, not 400.
                    if (value.hidden) {
                        //忽略已计入上级预算的下级预算
                        continue;
                    }
                    monthBudget += value.amount;
                }
            }

            //当前月的天数
            int daysOfMonth = DateUtils.getDaysInMonth(m.year, m.month, book.getMonthStart());
            //计算该月的日均预算
            double dayBudget = daysOfMonth > 0 ? monthBudget / daysOfMonth : 0.0;

            //填入归档
            calendar.setTimeInMillis(firstDayOfMonth);
            // Worked example: a month budget of 3000 over 30 days gives 100 per day. If today is
            // day 12 of the period, end is the end of today and exactly 12 rows are created.
            long end = Math.min(endOfToday, lastDayOfMonth);
            // The comparison is inclusive and end is an end-of-day time, so the last day in range
            // still gets its row.
            while (calendar.getTimeInMillis() <= end) {
                SimpleDate image = new SimpleDate();
                // Each saving row gets a fresh random id, because saveAll deletes and reinserts
                // the Saving table on every rebuild.
                image.id = RandomIdGenerator.nextId();
                image.year = calendar.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based. The key and the stored month therefore use the
                // same zero-based month that fillDateFields writes into transactions.
                image.month = calendar.get(Calendar.MONTH);
                image.day = calendar.get(Calendar.DAY_OF_MONTH);
                // Each day starts with its budget share as income and no expense.
                // applyExpenseToBudget later adds that day's expenses and recomputes balance as
                // income minus expense.
                image.income = dayBudget;
                image.expense = 0.0;
                image.balance = image.income;
                image.timeMillis = image.toMillis();
                // Keyed by year, month and day, so applyExpenseToBudget can find a transaction's
                // day by its posting time.
                imageList.put(new CalendarDate(image.year, image.month, image.day), image);
                // Calendar.add rolls over month and year ends, so the loop can cross from one
                // calendar month into the next when a book period spans two months.
                calendar.add(Calendar.DATE, 1);
            }
        }

        return imageList;
    }

    /**
     * 加载备份数据
     */
    public static BackupData loadBackupData(SQLiteDatabase db) {
        // The fields are filled from DAOs whose names differ from the field names. recalculate and
        // saveAll depend on exactly this pairing: scopes are accounts, merchants bills, reminders
        // projects, cycles budgets, budgets tags, projects transaction-tag links, blenders
        // merchants, currencies cycle transactions, repayments lending contacts and notes lending
        // records.
        BackupData ret = new BackupData();
        ret.scopes = AccountDao.listAllByAccessTime(db);
        ret.categories = CategoryDao.listAll(db);
        ret.merchants = BillDao.getAll(db);
        ret.reminders = ProjectDao.getAll(db);
        // Order matters here: applyIncome and the transfer helpers store each account's running
        // balance on the transaction, so the balance written on a transaction depends on its
        // position in this list.
        ret.transactions = TransactionDao.listAllByDate(db);
        ret.cycles = BudgetDao.getBudgets(db);
        ret.budgets = TagDao.listAll(db);
        ret.projects = TransactionTagDao.listAll(db);
        ret.blenders = MerchantDao.getRecentlyAccessed(db);
        ret.currencies = CycleTransactionDao.listAll(db);
        ret.repayments = BlenderDao.getAllOrdered(db);
        ret.notes = RepaymentDao.getAll(db);
        return ret;
    }

    /**
     * 顺延最近的预算到本周期-如果本周期已设置预算，则不做任何操作。
     */
    private static void carryOverBudgets(Context context, SQLiteDatabase db) {
        // Uses the application's current book for the month-start day, so the periods computed
        // here follow that book's setting.
        LoniceraApplication application = LoniceraApplication.from(context);
        AccountBook book = application.getCurrentBook();
        Calendar calendar = Calendar.getInstance();
        DateUtils.setDayOfMonthStart(calendar, book.getMonthStart());
        int year = DateUtils.getYear(calendar.getTimeInMillis());
        int month = DateUtils.getMonth(calendar.getTimeInMillis());
        // The early returns below still run endTransaction in the finally block without a
        // successful mark. Returning from inside try also skips the markCurrentAccountBookChanged
        // call, so the book is flagged as changed only after budgets were actually inserted.
        db.beginTransaction();
        try {
            // If the current period already has budgets, nothing is carried over. A period that
            // was set up by hand is never overwritten.
            int count = BudgetDao.countVisibility(db, year, month);
            if (count > 0) {
                //跳过有预算设置的月份
                return;
            }

            // Steps back one period from the current one. Calendar handles the year change: month
            // 0 minus one month becomes month 11 of the previous year.
            calendar.set(year, month, book.getMonthStart());
            calendar.add(Calendar.MONTH, -1);
            int lastYear = DateUtils.getYear(calendar.getTimeInMillis());
            int lastMonth = DateUtils.getMonth(calendar.getTimeInMillis());

            // 查询上个月的预算
            List<Budget> budgets = BudgetDao.getBudgets(db, lastYear, lastMonth);
            // With nothing set in the previous period there is nothing to copy, and the current
            // period stays without budgets.
            if (budgets == null || budgets.isEmpty()) {
                //如果上个月未设置预算，则不进行顺延
                return;
            }

            //复制出新的预算，并更新结转额度
            for (int i = 0; i < budgets.size(); i++) {
                // The loaded objects are reused as new rows: a fresh id plus the current year and
                // month make insertBudgets add copies, and the previous period's rows stay as they
                // are.
                Budget budget = budgets.get(i);
                budget.id = BudgetDao.generateId(db);
                budget.year = year;
                budget.month = month;
                budget.createTime = System.currentTimeMillis();
                // alert is the flag written to the autoTransferToNext column. For those budgets
                // the new amount is the carried amount from BudgetDao plus the loaded remaining
                // amount. year and month are already set to the current period when
                // getCarriedAmount is called.
                if (budget.alert) {
                    // 顺延预算时，如果该预算有可结转额度，则累计
                    budget.amount = BudgetDao.getCarriedAmount(db, budget.categoryId, budget.year, budget.month) + budget.remaining;
                    // A negative carry is clamped. Example: carried 50 and remaining -80 give -30,
                    // which is stored as 0.
                    if (budget.amount < 0) {
                        budget.amount = 0.0;
                    }
                }
            }

            // Inserted inside the same transaction as the count check, so a failure leaves the
            // current period with no partial set of budgets.
            insertBudgets(db, budgets);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Runs only when the copy committed, because every early return above leaves the method
        // before this line.
        application.getAccount().markCurrentAccountBookChanged(true);
    }

    /**
     * 开始重建账本
     *
     * @param context      Context对象
     * @param db           数据库对象
     * @param baseCurrency 基础货币
     */
    public static void rebuild(Context context, SQLiteDatabase db, String baseCurrency) {
        // 先顺延预算，到本周期
        carryOverBudgets(context, db);
        // 生成本周期的周期交易
        generateCycleTransactions(context, db);
        // Runs after generateCycleTransactions, so the transactions generated in that step are
        // already stored when the cycles are settled.
        TransactionDao.settleCycles(db);
        // 对分期还款交易生成对应的还款记录
        payInstallments(context, db);
        // Purges stopped installment periods only after payInstallments has generated and marked
        // the due ones.
        InstallmentPeriodDao.purgeStopped(db);
        // 加载备份数据
        BackupData backupData = loadBackupData(db);
        // The base currency travels to recalculate in the version field, which recalculate reads
        // back as its target currency. The data is loaded only after the generation steps, so
        // newly generated transactions are included.
        backupData.version = baseCurrency;
        // 用新的规则重建账户数据
        recalculate(context, db, backupData);
    }

    /**
     * 用新的规则，重建备份数据
     */
    public static void recalculate(Context context, SQLiteDatabase db, BackupData backupData) {
        // The book supplies the month-start day used for every budget period and for each
        // transaction's budget period below.
        AccountBook book = LoniceraApplication.from(context).getCurrentBook();
        // Every transaction's base amount and every account's total balance below are converted
        // into this currency.
        String baseCurrency = backupData.version;
        // Deep copies are taken before anything is changed. saveAll compares them index by index
        // with the updated list to decide between in-place updates and a full reinsert, so both
        // lists must keep the same order and size.
        List<Transaction> oldTransactions = new ArrayList<>();
        if (backupData.transactions != null && !backupData.transactions.isEmpty()) {
            for (int i = 0; i < backupData.transactions.size(); i++) {
                Transaction item = backupData.transactions.get(i);
                oldTransactions.add(item.copy());
            }
        }
        ExchangeRates rates;
        // If the rates cannot be loaded, the rebuild goes on with rates set to null. Each
        // conversion below then sees -1 and falls back to its unconverted or zero branch.
        try {
            rates = ExchangeRates.load(context);
        } catch (IOException e) {
            e.printStackTrace();
            rates = null;
        }

        //重新初始化借贷关联数据
        Map<Long, Account2> blenderMap = null;
        // Lending contacts are keyed by id and their three sums are zeroed. applyRepayments
        // refills balance and creditLimit, and computeBlenderBalances derives interest from them.
        // insertBlenders writes them as receivable, payable and settlement amounts.
        if (backupData.repayments != null && !backupData.repayments.isEmpty()) {
            blenderMap = new HashMap<>(backupData.repayments.size());
            for (int i = 0; i < backupData.repayments.size(); i++) {
                Account2 blender = backupData.repayments.get(i);
                blender.creditLimit = 0.0;
                blender.balance = 0.0;
                blender.interest = 0.0;
                blenderMap.put(blender.id, blender);
            }
        }
        Map<Long, Transfer> repaymentMap = null;
        // Lending records start from zero. applyRepaymentTransaction rebuilds remaining and amount
        // from the transactions, so these totals reflect only the transactions present in this
        // rebuild.
        if (backupData.notes != null && !backupData.notes.isEmpty()) {
            repaymentMap = new HashMap<>(backupData.notes.size());
            for (int i = 0; i < backupData.notes.size(); i++) {
                Transfer repayment = backupData.notes.get(i);
                repayment.remaining = 0.0;
                repayment.amount = 0.0;
                // endTime holds the linked contact's id (it is written to the blenderId column),
                // and note receives that contact's name for the nBlenderName column.
                if (repayment.endTime > 0 && blenderMap != null && !blenderMap.isEmpty()) {
                    //复制借贷关联名称
                    Account2 blender = blenderMap.get(repayment.endTime);
                    if (blender != null) {
                        repayment.note = blender.name;
                    }
                }
                repaymentMap.put(repayment.id, repayment);
            }
        }
        //重新初始化项目数据
        LongSparseArray<Project> reminderMap = null;
        // sortIndex is written as the project's transaction count. It is reset here and
        // incremented once per transaction that references the project.
        if (backupData.reminders != null && !backupData.reminders.isEmpty()) {
            reminderMap = new LongSparseArray<>(backupData.reminders.size());
            for (int i = 0; i < backupData.reminders.size(); i++) {
                Project reminder = backupData.reminders.get(i);
                reminder.sortIndex = 0;
                reminderMap.put(reminder.id, reminder);
            }
        }
        //重新初始化分类信息
        LongSparseArray<Category2> categoryMap = null;
        // Resets the copied data on each category: code is the parent name, status the parent
        // visibility, rank the child count, level the transaction count and balance the last
        // transaction amount.
        if (backupData.categories != null && !backupData.categories.isEmpty()) {
            categoryMap = new LongSparseArray<>(backupData.categories.size());
            for (int i = 0; i < backupData.categories.size(); i++) {
                Category2 category = backupData.categories.get(i);
                category.code = null;
                category.status = Visibility.VISIBLE;
                category.rank = 0;
                category.level = 0;
                category.balance = 0.0;
                categoryMap.put(category.categoryId, category);
            }
        }
        //刷新分类的上级数据
        if (backupData.categories != null && !backupData.categories.isEmpty() && categoryMap != null) {
            for (int i = 0; i < backupData.categories.size(); i++) {
                Category2 category = backupData.categories.get(i);
                // A category that names itself as parent is turned into a top-level one, so it
                // cannot count as its own child.
                if (category.parentId == category.categoryId) {
                    category.parentId = -1;
                }
                // A child copies its parent's name and visibility. Only visible children raise the
                // parent's child count. A parent id that is not in the map makes the category
                // top-level.
                if (category.parentId > 0) {
                    Category2 parent = categoryMap.get(category.parentId);
                    if (parent != null) {
                        category.code = parent.name;
                        category.status = parent.visibility;
                        if (category.visibility.equals(Visibility.VISIBLE)) {
                            parent.rank++;
                        }
                    } else {
                        category.parentId = -1;
                        category.code = null;
                    }
                }
            }
        }
        //重新初始化标签信息
        LongSparseArray<Category> tagMap = null;
        // Tags come from the budgets field. rank is written as the tag's transaction count and is
        // rebuilt from the links below.
        if (backupData.budgets != null && !backupData.budgets.isEmpty()) {
            tagMap = new LongSparseArray<>(backupData.budgets.size());
            for (int i = 0; i < backupData.budgets.size(); i++) {
                Category tag = backupData.budgets.get(i);
                tag.rank = 0;
                tagMap.put(tag.id, tag);
            }
        }
        // On each transaction-tag link, endTime is the tag id. The link gets the tag's current
        // name and the tag's count goes up by one. Links to unknown tags keep their stored name
        // and count nothing.
        if (backupData.projects != null && !backupData.projects.isEmpty() && tagMap != null) {
            for (int i = 0; i < backupData.projects.size(); i++) {
                SyncInfo mapping = backupData.projects.get(i);
                Category tag = tagMap.get(mapping.endTime);
                if (tag != null) {
                    mapping.name = tag.name;
                    tag.rank++;
                }
            }
        }

        //重新初始化账户信息
        LongSparseArray<Account> accountMap = null;
        if (backupData.scopes != null && !backupData.scopes.isEmpty()) {
            accountMap = new LongSparseArray<>(backupData.scopes.size());
            for (int i = 0; i < backupData.scopes.size(); i++) {
                Account account = backupData.scopes.get(i);
                // accessTime is raised to at least createTime. applyIncome and the transfer
                // helpers raise it further to the newest createTime among the account's
                // transactions.
                if (account.accessTime < account.createTime) {
                    account.accessTime = account.createTime;
                }
                if (account.order < 0) {
                    //排序号无效时使用创建时间
                    account.order = account.createTime;
                }
                // income is the running balance, written to nRealBalance. It starts from the
                // stored opening balance, and each transaction at or after balanceTime is added to
                // it.
                account.income = account.balance;
                // A negative rate means no usable conversion. The total balance then falls back to
                // the balance in the account's own currency.
                double rate = rates != null ? rates.convert(account.currencyCode, baseCurrency) : -1;
                if (rate >= 0) {
                    //换算为基础货币的余额
                    account.totalBalance = account.income * rate;
                } else {
                    account.totalBalance = account.income;
                }
                // expense and transfers collect inflows and outflows (nFlowin and nFlowout).
                // sortIndex counts transactions and recordCount counts foreign-currency
                // transactions.
                account.expense = 0.0;
                account.transfers = 0.0;
                account.sortIndex = 0;
                account.recordCount = 0;
                accountMap.put(account.id, account);
            }
            // The sort reorders backupData.scopes itself, so saveAll inserts accounts in
            // order-number order.
            Collections.sort(backupData.scopes, new Comparator<Account>() {
                @Override
                public int compare(Account o1, Account o2) {
                    return Integer.compare(o1.order, o2.order);
                }
            });
            //调整排序号
            int lastOrder = -1;
            for (int i = 0; i < backupData.scopes.size(); i++) {
                Account account = backupData.scopes.get(i);
                if (lastOrder != -1 && account.order <= lastOrder) {
                    lastOrder++;
                    account.order = lastOrder;
                }
                lastOrder = account.order;
            }
        }

        //过滤重复的预算数据
        TwoKeyMap<YearMonth, Long, Budget> budgetMap = null;
        if (backupData.cycles != null && !backupData.cycles.isEmpty()) {
            budgetMap = new TwoKeyMap<>(16, 16);

            // The loop runs backwards so remove(i) cannot shift an item not yet visited.
            // remove(exist) is also safe: exist was stored earlier in this loop, so it sits at a
            // higher index than i.
            for (int i = backupData.cycles.size() - 1; i >= 0; i--) {
                Budget budget = backupData.cycles.get(i);
                // Every category id of zero or below becomes -1, which is the key of the period's
                // total budget throughout this class.
                if (budget.categoryId <= 0) {
                    budget.categoryId = -1;
                }
                // A budget for a category that no longer exists is dropped from the list and never
                // reaches budgetMap.
                if (budget.categoryId > 0 && (categoryMap == null || categoryMap.get(budget.categoryId) == null)) {
                    //清理不存在的分类记录
                    backupData.cycles.remove(i);
                    continue;
                }

                //移除同一个月的重复预算
                YearMonth ym = new YearMonth(budget.year, budget.month);
                // Only one budget per period and category is kept: the larger amount wins.
                // Example: 200 and 300 for the same category and month keep the 300. On a tie the
                // budget already in the map, which is later in the list, stays.
                Budget exist = budgetMap.get(ym, budget.categoryId);
                if (exist != null) {
                    if (exist.amount >= budget.amount) {
                        backupData.cycles.remove(i);
                    } else {
                        backupData.cycles.remove(exist);
                        budgetMap.put(ym, budget.categoryId, budget);
                    }
                } else {
                    budgetMap.put(ym, budget.categoryId, budget);
                }
            }
            //重置预算数据
            for (int i = backupData.cycles.size() - 1; i >= 0; i--) {
                // Resets the copied fields that insertBudgets writes: timestamp is the parent
                // category id, cycleDay the order number, spent the used amount, remaining the
                // amount left, dailyAverage the used ratio, recurring the deprecated flag and
                // state the category visibility.
                Budget budget = backupData.cycles.get(i);
                budget.categoryName = null;
                budget.timestamp = -1;
                budget.parentName = null;
                budget.cycleDay = 0;
                budget.spent = 0.0;
                budget.remaining = budget.amount;
                budget.dailyAverage = 0.0;
                budget.recurring = false;
                budget.state = Visibility.VISIBLE;
                //重新计算预算周期
                budget.monthStartTime = DateUtils.getDayStartMillis(budget.year, budget.month, book.getMonthStart());
                budget.monthEndTime = DateUtils.getEndOfMonthDay(budget.year, budget.month, book.getMonthStart());
                // Total budgets get order number -1. The order numbers computed below for category
                // budgets are zero or larger.
                if (budget.categoryId <= 0) {
                    budget.categoryId = -1;
                    budget.cycleDay = -1;
                }

                //重算预算的冗余数据
                budget.limit = 0.0;
                if (categoryMap != null && budget.categoryId > 0) {
                    Category2 category = categoryMap.get(budget.categoryId);
                    if (category != null) {
                        Category2 parent = null;
                        if (category.parentId > 0) {
                            parent = categoryMap.get(category.parentId);
                        }

                        budget.categoryName = category.name;
                        budget.timestamp = category.parentId;
                        budget.parentName = category.code;
                        budget.recurring = category.deprecated;
                        // A child budget is hidden from view when its parent category is invisible
                        // or missing. Otherwise it takes the category's own visibility.
                        budget.state = (category.parentId > 0) && (category.status == Visibility.INVISIBLE || parent == null) ? Visibility.INVISIBLE : category.visibility;
                        if (category.parentId > 0 && parent != null) {
                            //移动到上级和同级分类排序参与排列
                            budget.cycleDay = parent.orderNumber * categoryMap.size() + category.orderNumber + 1;
                        } else {
                            //排列在同层级
                            budget.cycleDay = category.orderNumber * categoryMap.size();
                        }
                    }
                }
                YearMonth ym = new YearMonth(budget.year, budget.month);
                // A sub-category budget is flagged hidden when its parent category has a budget in
                // the same period. buildSavingMap and the total-budget sum below then skip it.
                budget.hidden = budget.timestamp > 0 && (budgetMap.containsKey(ym, budget.timestamp));
            }
            //把下级预算累计到上级预算
            for (int i = 0; i < backupData.cycles.size(); i++) {
                Budget budget = backupData.cycles.get(i);
                if (budget.hidden) {
                    Budget parent = budgetMap.get(new YearMonth(budget.year, budget.month), budget.timestamp);
                    if (parent != null) {
                        parent.limit += budget.amount;
                    }
                }
            }
            //静默调整上级总预算。
            for (int i = 0; i < backupData.cycles.size(); i++) {
                Budget budget = backupData.cycles.get(i);
                // Only top-level category budgets are raised here. Total budgets (id -1) and any
                // budget with a parent category are skipped.
                if (budget.categoryId <= 0 || budget.timestamp > 0) {
                    //跳过合计预算和下级分类预算
                    continue;
                }
                // Example: a parent budget of 300 with child budgets of 200 and 150 gets a limit
                // of 350, so its amount and remaining both become 350.
                if (budget.amount < budget.limit) {
                    //总预算补齐到下级预算之和
                    budget.amount = budget.limit;
                    budget.remaining = budget.amount;
                }
            }

            //计算合计预算额度
            //再次累加冗余分类预算
            for (int i = 0; i < backupData.cycles.size(); i++) {
                Budget budget = backupData.cycles.get(i);
                if (budget.hidden) {
                    //下级预算不参与计算
                    continue;
                }
                // The total budget itself is skipped so it does not add its own amount to its
                // limit.
                if (budget.categoryId == -1) {
                    continue;
                }
                YearMonth ym = new YearMonth(budget.year, budget.month);
                Budget parent = budgetMap.get(ym, -1L);
                if (parent != null) {
                    parent.limit += budget.amount;
                }
            }
            //把合计预算和所有分类预算作为顶层等级，静默调整总预算
            for (int i = 0; i < backupData.cycles.size(); i++) {
                // Same rule one level up: a total budget smaller than the sum of its top-level
                // budgets is raised to that sum, and remaining is reset to match.
                Budget budget = backupData.cycles.get(i);
                if (budget.categoryId != -1) {
                    continue;
                }
                if (budget.amount < budget.limit) {
                    //总预算补齐到下级预算之和
                    budget.amount = budget.limit;
                    budget.remaining = budget.amount;
                }
            }
        }

        //生成每天的预算归档数据
        Map<CalendarDate, SimpleDate> imageMap = buildSavingMap(budgetMap, book);

        //对交易记录执行附加信息刷新，和分类数据联动统计
        LongSparseArray<MerchantItem> merchantMap = null;
        // Merchants come from the blenders field. sortIndex is written as the merchant's
        // transaction count and is reset here.
        if (backupData.blenders != null && !backupData.blenders.isEmpty()) {
            merchantMap = new LongSparseArray<>(backupData.blenders.size());
            for (int i = 0; i < backupData.blenders.size(); i++) {
                MerchantItem merchant = backupData.blenders.get(i);
                merchant.sortIndex = 0;
                merchantMap.put(merchant.id, merchant);
            }
        }

        //刷新周期交易的分类名称
        if (backupData.currencies != null && !backupData.currencies.isEmpty()) {
            // Each recurring plan's name is refreshed from its category's display name. If the
            // category is missing, a stored name is kept, and a blank name gets the no-category
            // text.
            for (int i = 0; i < backupData.currencies.size(); i++) {
                RecurringPlan t = backupData.currencies.get(i);
                Category2 category = null;
                if (categoryMap != null && t.categoryId > 0) {
                    category = categoryMap.get(t.categoryId);
                }
                if (category != null) {
                    t.name = category.getDisplayName();
                } else if (TextUtils.isEmpty(t.name)) {
                    t.name = context.getResources().getString(R.string.app_no_category);
                }
            }
        }

        // The calls below must keep this order. fillDateFields clears the copied names and sets
        // syncVersion to -1. linkCategoryTotals then sets syncVersion to the parent category id,
        // which applyExpenseToBudget uses. applyExchangeRate sets accountAmount before the lending
        // and budget steps read it.
        if (backupData.transactions != null && !backupData.transactions.isEmpty()) {
            for (int i = 0; i < backupData.transactions.size(); i++) {
                Transaction t = backupData.transactions.get(i);
                fillDateFields(t);
                //刷新商户
                if (t.revision > 0 && merchantMap != null) {
                    MerchantItem merchant = merchantMap.get(t.revision);
                    if (merchant != null) {
                        t.merchant = merchant.name;
                        merchant.sortIndex++;
                    }
                }

                // Called before applyByType, so the base-currency amount exists before the account
                // balances are updated.
                applyExchangeRate(rates, baseCurrency, t);

                applyByType(accountMap, baseCurrency, rates, t);

                //刷新分类
                if (categoryMap != null) {
                    linkCategoryTotals(categoryMap, t);
                }

                //刷新项目
                if (reminderMap != null) {
                    Project reminder = null;
                    if (t.projectId > 0) {
                        // projectId points into the project map. title is the project-name column
                        // that insertTransactions writes.
                        reminder = reminderMap.get(t.projectId);
                    }
                    if (reminder != null) {
                        t.title = reminder.name;
                        reminder.sortIndex++;
                    }
                }

                // installmentId is used as the lending-contact id (written to blenderId), and
                // tradeNo receives that contact's name.
                if (t.installmentId > 0 && blenderMap != null && !blenderMap.isEmpty()) {
                    //复制借贷关联名称
                    Account2 blender = blenderMap.get(t.installmentId);
                    if (blender != null) {
                        t.tradeNo = blender.name;
                    }
                }

                //记录借贷交易
                applyRepaymentTransaction(repaymentMap, t);

                //刷新预算和归集
                applyExpenseToBudget(budgetMap, imageMap, book, t);
            }
        }

        // When there are no budgets or no saving rows, images is not set here, and saveAll inserts
        // saving rows only when images is not null.
        if (imageMap != null && !imageMap.isEmpty()) {
            //重新设置统计数据
            backupData.images = imageMap.values();
        }

        //还款记录有欠款则恢复为未结清
        resetUnsettledRepayments(context, backupData.notes);
        //统计借贷记录
        applyRepayments(blenderMap, backupData.notes);
        //恢复借贷关联的待还/待收
        computeBlenderBalances(backupData.repayments);

        //保存到数据库
        saveAll(db, oldTransactions, backupData);
    }

    /**
     * 重置未结清的还款记录，并添加消息通知
     */
    private static void resetUnsettledRepayments(Context context, List<Transfer> repayments) {
        // A null or empty list returns before the archive database is opened.
        if (repayments == null || repayments.isEmpty()) {
            return;
        }
        // Messages go to the archive database, not to the ledger database being rebuilt, and are
        // written outside saveAll's transaction.
        SQLiteDatabase db = LoniceraApplication.from(context).getCurrentArchiveDatabase();
        for (int i = 0; i < repayments.size(); i++) {
            Transfer repayment = repayments.get(i);
            // A record is flagged unsettled when hasOutstanding is true. settled is the isFinal
            // column, and each reset adds one message naming the record.
            if (repayment.hasOutstanding()) {
                repayment.settled = false;
                ReadMessageDao.addMessage(db, ReminderType.REPAYMENT_RESET_UNSETTLED, String.valueOf(repayment.id),
                        context.getResources().getString(R.string.alert_repayment_reset_unsettled_detail, repayment.name)
                );
            }
        }
    }

    /**
     * 插入归档数据
     */
    private static void insertSavings(SQLiteDatabase db, Collection<SimpleDate> entities) {
        if (entities == null || entities.isEmpty()) {
            return;
        }

        // The stored column names differ from the model fields: income is the day's budget,
        // expense the amount used and balance the saving.
        String sql = "insert into Saving(id,year,month,day,budgetAmount,usedAmount,savingAmount,savingTime)" +
                " values" +
                "(?,?,?,?,?,?,?,?);";
        // One compiled statement serves every row. clearBindings before each row stops values from
        // the previous row from carrying over.
        SQLiteStatement stat = db.compileStatement(sql);
        for (SimpleDate entity : entities) {
            stat.clearBindings();
            stat.bindLong(1, entity.id);
            stat.bindLong(2, entity.year);
            stat.bindLong(3, entity.month);
            stat.bindLong(4, entity.day);
            stat.bindDouble(5, entity.income);
            stat.bindDouble(6, entity.expense);
            stat.bindDouble(7, entity.balance);
            stat.bindLong(8, entity.timeMillis);
            stat.executeInsert();
        }
        stat.close();
    }

    /**
     * 重置周期交易的名称信息
     */
    private static void refreshCycles(SQLiteDatabase db, List<RecurringPlan> items) {
        // Uses update, not insert, because saveAll never deletes the cycle table. Only the fields
        // that CycleTransactionDao.update writes change.
        if (items != null && !items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                RecurringPlan t = items.get(i);
                CycleTransactionDao.update(db, t);
            }
        }
    }

    /**
     * 保存备份数据到数据库
     */
    private static void saveAll(SQLiteDatabase db, List<Transaction> oldTransactions, BackupData backupData) {
        db.execSQL("PRAGMA cache_size=4000;");
        // Deletes and inserts share one transaction, so a failure at any step rolls back to the
        // data as it was before the deletes.
        db.beginTransaction();
        try {
            //清空账本数据
            AccountDao.deleteAll(db);
            CategoryDao.deleteAll(db);
            TagDao.deleteAll(db);
            TransactionTagDao.deleteAll(db);
            BudgetDao.delete(db);
            BillDao.deleteAll(db);
            ProjectDao.deleteAll(db);
            MerchantDao.deleteAll(db);
            SavingDao.deleteAll(db);
            BlenderDao.deleteAll(db);
            RepaymentDao.deleteAll(db);

            //开始写入新数据
            if (backupData.scopes != null) {
                insertAccounts(db, backupData.scopes);
            }
            // Compares each updated transaction with its copy at the same index, using
            // Transaction.equals, to count the changes.
            if (backupData.transactions != null && !backupData.transactions.isEmpty()) {
                int total = backupData.transactions.size();
                int count = 0;
                List<Integer> changedIndex = new ArrayList<>();
                for (int i = 0; i < backupData.transactions.size(); i++) {
                    Transaction t = backupData.transactions.get(i);
                    Transaction old = oldTransactions.get(i);
                    if (!t.equals(old)) {
                        changedIndex.add(i);
                        count++;
                    }
                }

                // Integer division sets the threshold. With 1000 transactions, 100 changes are
                // updated in place and 101 trigger a full reinsert. With fewer than 10
                // transactions the threshold is 0, so any change causes a reinsert.
                if (count <= total / 10) {
                    //如果更新的记录太少，则作为更新执行，节省执行时间
                    for (int i = 0; i < changedIndex.size(); i++) {
                        Transaction t = backupData.transactions.get(changedIndex.get(i));
                        TransactionDao.update(db, t);
                    }
                } else {
                    //插入记录前先清空
                    TransactionDao.deleteAll(db);
                    insertTransactions(db, backupData.transactions);
                }

            }
            // Budgets are written from the filtered and adjusted list, so budgets removed as
            // duplicates or orphans are gone after the commit.
            if (backupData.cycles != null) {
                insertBudgets(db, backupData.cycles);
            }
            if (backupData.images != null) {
                insertSavings(db, backupData.images);
            }
            if (backupData.categories != null) {
                insertCategories(db, backupData.categories);
            }
            if (backupData.reminders != null) {
                insertProjects(db, backupData.reminders);
            }
            if (backupData.budgets != null) {
                insertTags(db, backupData.budgets);
            }
            if (backupData.projects != null) {
                insertTransactionTags(db, backupData.projects);
            }
            if (backupData.merchants != null) {
                insertBills(db, backupData.merchants);
            }
            if (backupData.blenders != null) {
                insertMerchants(db, backupData.blenders);
            }
            if (backupData.currencies != null) {
                refreshCycles(db, backupData.currencies);
            }
            if (backupData.repayments != null) {
                insertBlenders(db, backupData.repayments);
            }
            if (backupData.notes != null) {
                insertRepayments(db, backupData.notes);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 插入账户数据
     */
    private static void insertAccounts(SQLiteDatabase db, List<Account> entities) {
        // An empty or null list inserts nothing. This matters because the table was already
        // cleared in saveAll.
        if (entities == null || entities.isEmpty()) {
            return;
        }
        String sql = "insert into Account(id,name,type,createTime,balanceTime,updateTime,accessTime,isHidden,balance,limitAmount,currencyCode,visibility,nRealBalance,nFlowin,nFlowout,nNumTransactions,nNumForeignTransactions,nBaseRealBalance,billingDay,repaymentDay,note,orderNumber,isBillingDayInCurrent,isNotShown)" +
                " values" +
                "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        SQLiteStatement stat = db.compileStatement(sql);
        for (int i = 0; i < entities.size(); i++) {
            Account account = entities.get(i);

            stat.clearBindings();
            // Android's bindString rejects null, so null text fields are replaced with empty
            // strings. The replacement is made on the model object itself.
            if (account.name == null) {
                account.name = "";
            }
            if (account.note == null) {
                account.note = "";
            }
            if (account.visibility == null) {
                account.visibility = Visibility.VISIBLE;
            }
            stat.bindLong(1, account.id);
            stat.bindString(2, account.name);
            stat.bindLong(3, account.type.code);
            stat.bindLong(4, account.createTime);
            stat.bindLong(5, account.balanceTime);
            stat.bindLong(6, account.updateTime);
            stat.bindLong(7, account.accessTime);
            stat.bindLong(8, account.hidden ? 1 : 0);
            stat.bindDouble(9, account.balance);
            // Several fields go to columns with other names: balanceBase to limitAmount, income to
            // nRealBalance, expense to nFlowin, transfers to nFlowout, sortIndex and recordCount
            // to the two count columns, and totalBalance to nBaseRealBalance.
            stat.bindDouble(10, account.balanceBase);
            stat.bindString(11, account.currencyCode);
            stat.bindLong(12, account.visibility.code);
            stat.bindDouble(13, account.income);
            stat.bindDouble(14, account.expense);
            stat.bindDouble(15, account.transfers);
            stat.bindLong(16, account.sortIndex);
            stat.bindLong(17, account.recordCount);
            stat.bindDouble(18, account.totalBalance);
            // sortOrder is written as billingDay, parentId as repaymentDay, pinned as
            // isBillingDayInCurrent and included as isNotShown. Bind positions follow the column
            // list.
            stat.bindLong(19, account.sortOrder);
            stat.bindLong(20, account.parentId);
            stat.bindString(21, account.note);
            stat.bindLong(22, account.order);
            stat.bindLong(23, account.pinned ? 1 : 0);
            stat.bindLong(24, account.included ? 1 : 0);

            stat.executeInsert();
        }
        stat.close();
    }

    /**
     * 插入交易记录
     */
    private static void insertTransactions(SQLiteDatabase db, List<Transaction> entities) {
        if (entities == null || entities.isEmpty()) {
            return;
        }

        // The SQL lists 51 columns and 51 placeholders. Bind positions 1 to 51 below must stay in
        // the same order as the column list.
        String sql = "insert into UserTransaction(id,type,projectId,accountId,outAccountId,inAccountId,categoryId,amount,currencyCode,baseCurrencyCode,baseRate,accountCurrencyCode,accountRate,outCurrencyCode,outRate,inCurrencyCode,inRate,merchantId,note,datePosted,createTime,latitude,longitude,address,nBaseAmount,nAccountAmount,nOutAmount,nInAmount,nYear,nMonth,nDay,nIsHidden,nParentCategoryId,nCategoryName,nParentCategoryName,nProjectName,nAccountName,nOutAccountName,nInAccountName,nMerchant,cycleId,notIncludedInBudget,subtype,repaymentTime,repaymentId,blenderId,nRepaymentName,nBlenderName,nAccountBalance,nInBalance,nOutBalance)" +
                " values" +
                "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        SQLiteStatement stat = db.compileStatement(sql);
        for (int i = 0; i < entities.size(); i++) {
            Transaction t = entities.get(i);
            stat.clearBindings();
            // Every text field bound below is given an empty-string default, because bindString
            // rejects null. Names that no rebuild step refilled are stored as empty text.
            if (t.reimbursementNote == null) {
                t.reimbursementNote = "";
            }
            if (t.tradeNo == null) {
                t.tradeNo = "";
            }
            if (t.note == null) {
                t.note = "";
            }
            if (t.address == null) {
                t.address = "";
            }
            if (t.categoryName == null) {
                t.categoryName = "";
            }
            if (t.parentCategoryName == null) {
                t.parentCategoryName = "";
            }
            if (t.title == null) {
                t.title = "";
            }
            if (t.merchant == null) {
                t.merchant = "";
            }
            if (t.accountName == null) {
                t.accountName = "";
            }
            if (t.outAccountName == null) {
                t.outAccountName = "";
            }
            if (t.inAccountName == null) {
                t.inAccountName = "";
            }
            if (t.currencyCode == null) {
                t.currencyCode = "";
            }
            if (t.baseCurrencyCode == null) {
                t.baseCurrencyCode = "";
            }
            if (t.accountCurrencyCode == null) {
                t.accountCurrencyCode = "";
            }
            if (t.outCurrencyCode == null) {
                t.outCurrencyCode = "";
            }
            if (t.inCurrencyCode == null) {
                t.inCurrencyCode = "";
            }

            stat.bindLong(1, t.id);
            stat.bindLong(2, t.type.code);
            stat.bindLong(3, t.projectId);
            stat.bindLong(4, t.accountId);
            stat.bindLong(5, t.outAccountId);
            stat.bindLong(6, t.inAccountId);
            stat.bindLong(7, t.categoryId);
            stat.bindDouble(8, t.amount);
            stat.bindString(9, t.currencyCode);
            stat.bindString(10, t.baseCurrencyCode);
            stat.bindDouble(11, t.baseRate);
            stat.bindString(12, t.accountCurrencyCode);
            stat.bindDouble(13, t.accountRate);
            stat.bindString(14, t.outCurrencyCode);
            stat.bindDouble(15, t.outRate);
            stat.bindString(16, t.inCurrencyCode);
            stat.bindDouble(17, t.inRate);
            stat.bindLong(18, t.revision);
            stat.bindString(19, t.note);
            stat.bindLong(20, t.datePosted);
            stat.bindLong(21, t.createTime);
            stat.bindDouble(22, t.latitude);
            stat.bindDouble(23, t.longitude);
            stat.bindString(24, t.address);
            // Cross-named columns: accountAmount, the base-currency amount, goes to nBaseAmount;
            // baseAmount, the account-currency amount, goes to nAccountAmount; accountBalance and
            // inBalance go to the out and in amount columns.
            stat.bindDouble(25, t.accountAmount);
            stat.bindDouble(26, t.baseAmount);
            stat.bindDouble(27, t.accountBalance);
            stat.bindDouble(28, t.inBalance);
            // year, sortOrder and recurrence are the year, zero-based month and day from
            // fillDateFields. reconciled is nIsHidden and syncVersion is the parent category id.
            stat.bindLong(29, t.year);
            stat.bindLong(30, t.sortOrder);
            stat.bindDouble(31, t.recurrence);
            stat.bindLong(32, t.reconciled ? 1 : 0);
            stat.bindLong(33, t.syncVersion);
            stat.bindString(34, t.categoryName);
            stat.bindString(35, t.parentCategoryName);
            stat.bindString(36, t.title);
            stat.bindString(37, t.accountName);
            stat.bindString(38, t.outAccountName);
            stat.bindString(39, t.inAccountName);
            stat.bindString(40, t.merchant);
            // parentId is the cycle id and deleted is the not-included-in-budget flag. refundOfId,
            // debtId and installmentId are the repayment time, repayment id and contact id.
            stat.bindLong(41, t.parentId);
            stat.bindLong(42, t.deleted ? 1 : 0);
            stat.bindLong(43, t.subtype.code);
            stat.bindLong(44, t.refundOfId);
            stat.bindLong(45, t.debtId);
            stat.bindLong(46, t.installmentId);
            stat.bindString(47, t.reimbursementNote);
            stat.bindString(48, t.tradeNo);
            // fee, discount and tax hold the running balances written by the account helpers for
            // the main, incoming and outgoing accounts.
            stat.bindDouble(49, t.fee);
            stat.bindDouble(50, t.discount);
            stat.bindDouble(51, t.tax);

            stat.executeInsert();
        }
        stat.close();
    }

    /**
     * 插入预算
     */
    private static void insertBudgets(SQLiteDatabase db, List<Budget> entities) {
        if (entities == null || entities.isEmpty()) {
            return;
        }

        // The same statement serves both recalculate and carryOverBudgets, so state and visibility
        // must be non-null in both. Their codes are read without a default.
        String sql = "insert into Budget(id,categoryId,amount,nParentCategoryId,nCategoryName,nParentCategoryName,nOrderNumber,nUsedAmount,nLeftAmount,nUsedRatio,nHasParentBudget,nCategoryIsDeprecated,nCategoryVisibility,year,month,nStartTime,nEndTime,createTime,autoTransferToNext,visibility)" +
                " values" +
                "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        SQLiteStatement stat = db.compileStatement(sql);
        for (int i = 0; i < entities.size(); i++) {
            Budget e = entities.get(i);
            stat.clearBindings();
            if (e.categoryName == null) {
                e.categoryName = "";
            }
            if (e.parentName == null) {
                e.parentName = "";
            }
            stat.bindLong(1, e.id);
            stat.bindLong(2, e.categoryId);
            stat.bindDouble(3, e.amount);
            // timestamp is written as the parent category id, cycleDay as the order number,
            // dailyAverage as the used ratio and hidden as the has-parent-budget flag.
            stat.bindLong(4, e.timestamp);
            stat.bindString(5, e.categoryName);
            stat.bindString(6, e.parentName);
            stat.bindLong(7, e.cycleDay);
            stat.bindDouble(8, e.spent);
            stat.bindDouble(9, e.remaining);
            stat.bindDouble(10, e.dailyAverage);
            stat.bindLong(11, e.hidden ? 1 : 0);
            stat.bindLong(12, e.recurring ? 1 : 0);
            stat.bindLong(13, e.state.code);
            stat.bindLong(14, e.year);
            stat.bindLong(15, e.month);
            stat.bindLong(16, e.monthStartTime);
            stat.bindLong(17, e.monthEndTime);
            stat.bindLong(18, e.createTime);
            // alert is the flag that carryOverBudgets reads to decide whether a budget carries its
            // remaining amount into the next period.
            stat.bindLong(19, e.alert ? 1 : 0);
            stat.bindLong(20, e.visibility.code);

            stat.executeInsert();
        }
        stat.close();
    }

    /**
     * 插入分类
     */
    private static void insertCategories(SQLiteDatabase db, List<Category2> entities) {
        if (entities == null || entities.isEmpty()) {
            return;
        }

        // The derived columns receive the values rebuilt in recalculate: code is the parent name,
        // status the parent visibility, rank the child count, level the transaction count and
        // balance the last transaction amount.
        String sql = "insert into Category(id,parentId,name,type,visibility,isDeprecated,orderNumber,createTime,updateTime,accessTime,nParentName,nParentVisibility,nChildCount,nTransactionCount,nLastTransactionAmount)" +
                " values" +
                "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        SQLiteStatement stat = db.compileStatement(sql);
        for (int i = 0; i < entities.size(); i++) {
            Category2 e = entities.get(i);
            stat.clearBindings();
            // Only code and status get defaults here. name, type and visibility are bound as they
            // are, so they must be non-null.
            if (e.code == null) {
                e.code = "";
            }
            if (e.status == null) {
                e.status = Visibility.VISIBLE;
            }
            stat.bindLong(1, e.categoryId);
            stat.bindLong(2, e.parentId);
            stat.bindString(3, e.name);
            stat.bindLong(4, e.type.code);
            stat.bindLong(5, e.visibility.code);
            stat.bindLong(6, e.deprecated ? 1 : 0);
            stat.bindLong(7, e.orderNumber);
            stat.bindLong(8, e.createTime);
            stat.bindLong(9, e.updateTime);
            stat.bindLong(10, e.accessTime);
            stat.bindString(11, e.code);
            stat.bindLong(12, e.status.code);
            stat.bindLong(13, e.rank);
            stat.bindLong(14, e.level);
            stat.bindDouble(15, e.balance);

            stat.executeInsert();
        }
        stat.close();
    }

    /**
     * 插入项目
     */
    private static void insertProjects(SQLiteDatabase db, List<Project> entities) {
        if (entities == null || entities.isEmpty()) {
            return;
        }

        // sortIndex, counted in recalculate from the transactions, becomes the project's
        // transaction count. name has no default and must be non-null.
        String sql = "insert into Project(id,name,visibility,nTransactionCount)" +
                " values" +
                "(?,?,?,?);";
        SQLiteStatement stat = db.compileStatement(sql);
        for (int i = 0; i < entities.size(); i++) {
            Project e = entities.get(i);
            stat.clearBindings();
            stat.bindLong(1, e.id);
            stat.bindString(2, e.name);
            stat.bindLong(3, e.visibility.code);
            stat.bindLong(4, e.sortIndex);

            stat.executeInsert();
        }
        stat.close();
    }

    /**
     * 插入标签
     */
    private static void insertTags(SQLiteDatabase db, List<Category> entities) {
        if (entities == null || entities.isEmpty()) {
            return;
        }

        // checked is written to the deleted column, lastUsedTime to accessTime, and rank, the
        // rebuilt link count, to nTransactionCount.
        String sql = "insert into Tag(id,name,isDeprecated,orderNumber,deleted,createTime,updateTime,accessTime,nTransactionCount)" +
                " values" +
                "(?,?,?,?,?,?,?,?,?);";
        SQLiteStatement stat = db.compileStatement(sql);
        for (int i = 0; i < entities.size(); i++) {
            Category e = entities.get(i);
            stat.clearBindings();
            if (e.name == null) {
                e.name = "";
            }
            stat.bindLong(1, e.id);
            stat.bindString(2, e.name);
            stat.bindLong(3, e.deprecated ? 1 : 0);
            stat.bindLong(4, e.orderNumber);
            stat.bindLong(5, e.checked ? 1 : 0);
            stat.bindLong(6, e.createTime);
            stat.bindLong(7, e.updateTime);
            stat.bindLong(8, e.lastUsedTime);
            stat.bindLong(9, e.rank);

            stat.executeInsert();
        }
        stat.close();
    }

    /**
     * 插入交易-标签映射数据
     */
    private static void insertTransactionTags(SQLiteDatabase db, List<SyncInfo> entities) {
        if (entities == null || entities.isEmpty()) {
            return;
        }

        // On a link, accountId is the row id, beginTime the transaction id, endTime the tag id and
        // name the tag name copied in recalculate.
        String sql = "insert into TransactionTag(id,transactionId,tagId,nTagName)" +
                " values" +
                "(?,?,?,?);";
        SQLiteStatement stat = db.compileStatement(sql);
        for (int i = 0; i < entities.size(); i++) {
            SyncInfo e = entities.get(i);
            stat.clearBindings();
            if (e.name == null) {
                e.name = "";
            }
            stat.bindLong(1, e.accountId);
            stat.bindLong(2, e.beginTime);
            stat.bindLong(3, e.endTime);
            stat.bindString(4, e.name);

            stat.executeInsert();
        }
        stat.close();
    }

    /**
     * 插入商户
     */
    private static void insertMerchants(SQLiteDatabase db, List<MerchantItem> entities) {
        if (entities == null || entities.isEmpty()) {
            return;
        }

        // hidden is written to the deleted column, and sortIndex, counted in recalculate from the
        // transactions, becomes the transaction count.
        String sql = "insert into Merchant(id,name,deleted,createTime,updateTime,accessTime,nTransactionCount)" +
                " values" +
                "(?,?,?,?,?,?,?);";
        SQLiteStatement stat = db.compileStatement(sql);
        for (int i = 0; i < entities.size(); i++) {
            MerchantItem e = entities.get(i);
            stat.clearBindings();
            if (e.name == null) {
                e.name = "";
            }
            stat.bindLong(1, e.id);
            stat.bindString(2, e.name);
            stat.bindLong(3, e.hidden ? 1 : 0);
            stat.bindLong(4, e.createTime);
            stat.bindLong(5, e.updateTime);
            stat.bindLong(6, e.lastUsedTime);
            stat.bindLong(7, e.sortIndex);

            stat.executeInsert();
        }
        stat.close();
    }

    /**
     * 插入借贷关联记录
     */
    private static void insertBlenders(SQLiteDatabase db, List<Account2> entities) {
        if (entities == null || entities.isEmpty()) {
            return;
        }

        // balance, creditLimit and interest are the receivable, payable and settlement sums
        // computed in recalculate. sortOrder is written as orderNumber.
        String sql = "insert into Blender(id,name,createTime,orderNumber,visibility,nReceivableAmount,nPayableAmount,nSettlementAmount)" +
                " values" +
                "(?,?,?,?,?,?,?,?);";
        SQLiteStatement stat = db.compileStatement(sql);
        for (int i = 0; i < entities.size(); i++) {
            Account2 e = entities.get(i);
            if (e.name == null) {
                e.name = "";
            }
            stat.clearBindings();
            stat.bindLong(1, e.id);
            stat.bindString(2, e.name);
            stat.bindLong(3, e.createTime);
            stat.bindLong(4, e.sortOrder);
            stat.bindLong(5, e.visibility.code);
            stat.bindDouble(6, e.balance);
            stat.bindDouble(7, e.creditLimit);
            stat.bindDouble(8, e.interest);

            stat.executeInsert();
        }
        stat.close();
    }

    /**
     * 插入借贷和还款记录
     */
    private static void insertRepayments(SQLiteDatabase db, List<Transfer> entities) {
        if (entities == null || entities.isEmpty()) {
            return;
        }

        // createTimeSeconds is written as orderNumber, settled as isFinal and endTime as the
        // contact id. amount and remaining become the total and left amounts rebuilt from the
        // transactions.
        String sql = "insert into Repayment(id,name,createTime,orderNumber,visibility,type,isFinal,blenderId,nBlenderName,nTotalAmount,nLeftAmount)" +
                " values" +
                "(?,?,?,?,?,?,?,?,?,?,?);";
        SQLiteStatement stat = db.compileStatement(sql);
        for (int i = 0; i < entities.size(); i++) {
            Transfer e = entities.get(i);
            if (e.name == null) {
                e.name = "";
            }
            if (e.note == null) {
                e.note = "";
            }
            stat.clearBindings();
            stat.bindLong(1, e.id);
            stat.bindString(2, e.name);
            stat.bindLong(3, e.createTime);
            stat.bindLong(4, e.createTimeSeconds);
            stat.bindLong(5, e.visibility.code);
            stat.bindLong(6, e.type.value);
            stat.bindLong(7, e.settled ? 1 : 0);
            stat.bindLong(8, e.endTime);
            stat.bindString(9, e.note);
            stat.bindDouble(10, e.amount);
            stat.bindDouble(11, e.remaining);

            stat.executeInsert();
        }
        stat.close();
    }

    /**
     * 插入定期账单
     */
    private static void insertBills(SQLiteDatabase db, List<RepeatBill> entities) {
        if (entities == null || entities.isEmpty()) {
            return;
        }

        // Bills are written back unchanged apart from the empty-name default, because recalculate
        // derives nothing for them.
        String sql = "insert into Bill(id,name,amount,startTime,repeatType)" +
                " values" +
                "(?,?,?,?,?);";
        SQLiteStatement stat = db.compileStatement(sql);
        for (int i = 0; i < entities.size(); i++) {
            RepeatBill e = entities.get(i);
            stat.clearBindings();
            if (e.name == null) {
                e.name = "";
            }
            stat.bindLong(1, e.id);
            stat.bindString(2, e.name);
            stat.bindDouble(3, e.amount);
            stat.bindLong(4, e.startTime);
            stat.bindLong(5, e.repeatType);

            stat.executeInsert();
        }
        stat.close();
    }

    /**
     * 生成到期的分期还款交易
     */
    private static void payInstallments(Context context, SQLiteDatabase db) {
        LoniceraApplication application = LoniceraApplication.from(context);
        SQLiteDatabase archiveDb = application.getCurrentArchiveDatabase();
        AccountBook book = application.getCurrentBook();
        ExchangeRates rates = null;
        // If the rates cannot be loaded, no installment transactions are generated in this run.
        // recalculate, by contrast, continues without rates.
        try {
            rates = ExchangeRates.load(context);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Every transaction insert, mapping row and period update for all installments commits
        // together. Any exception rolls back the whole batch.
        db.beginTransaction();
        try {
            List<Installment> installmentList = InstallmentDao.listAll(db);
            if (installmentList == null || installmentList.isEmpty()) {
                return;
            }

            for (int i = 0; i < installmentList.size(); i++) {
                Installment installment = installmentList.get(i);
                // Installments with enabled or prepaid set are skipped. prepaid is set below once
                // every period is generated, so a finished installment is not processed again.
                if (installment.enabled || installment.prepaid) {
                    continue;
                }

                List<InstallmentItem> items = InstallmentPeriodDao.listDue(db, installment.id);
                if (items == null || items.isEmpty()) {
                    continue;
                }

                Account account = AccountDao.findById(db, installment.accountId);
                // The source account must exist and be visible, otherwise none of the
                // installment's due periods are handled in this run.
                if (account == null || account.visibility != Visibility.VISIBLE) {
                    //源账户已删除或不可用时不生成分期还款记录
                    continue;
                }
                // The second account is looked up by projectId. A hidden one is made visible and
                // saved first. It may be null, and is passed to toTransaction as it is.
                Account otherAccount = AccountDao.findById(db, installment.projectId);
                if (otherAccount != null && otherAccount.visibility != Visibility.VISIBLE) {
                    otherAccount.visibility = Visibility.VISIBLE;
                    AccountDao.updateAccount(db, otherAccount);
                }
                for (int j = 0; j < items.size(); j++) {
                    InstallmentItem item = items.get(j);
                    // A period already settled or paid is skipped, so a period is never generated
                    // twice even though listDue returned it.
                    if (item.settled || item.paid) {
                        //已结算或已还款，忽略
                        continue;
                    }

                    // Each repayment component can produce its own transaction, and a component
                    // that returns null is skipped. Every transaction created gets a mapping row
                    // and a message.
                    for (RepaymentComponent component : RepaymentComponent.values()) {
                        Transaction t = item.toTransaction(context.getApplicationContext(), db, book, account, otherAccount, rates, component);
                        if (t == null) {
                            continue;
                        }
                        RelationRecord mapping = new RelationRecord(db, installment.id, item.id, t.id, component);
                        TransactionDao.insert(db, t);
                        InstallmentTransactionDao.insert(db, mapping);
                        String accountDescription = account.name;
                        String type = t.type.getName(context);
                        // datePosted holds seconds. The long literal 1000L keeps the conversion to
                        // milliseconds in long arithmetic.
                        String date = FormatUtils.formatDateWithLocale(context, t.datePosted * 1000L) + " " + FormatUtils.formatShortWeekdayName(context, t.datePosted * 1000L);
                        String amount = t.formatAmount(context, 2, false);
                        String description = context.getResources().getString(R.string.alert_installment_transaction_detail,
                                date, accountDescription, type, t.categoryName, amount
                        );
                        // The message body is the transaction type code, then "::", then the
                        // formatted description.
                        ReadMessageDao.addMessage(archiveDb, ReminderType.INSTALLMENT_TRANSACTION, String.valueOf(t.id), t.type.code + "::" + description);
                    }

                    // The period is marked settled and saved at once, so a later run skips it at
                    // the check above.
                    item.settled = true;
                    InstallmentPeriodDao.update(db, item);

                    // startPeriod ends as the highest period generated so far. Example: periods 3
                    // and 4 handled with startPeriod 2 leave it at 4.
                    if (item.period > installment.startPeriod) {
                        installment.startPeriod = item.period;
                    }
                }

                // Example: with 12 periods, once period 12 is generated startPeriod is 12 and the
                // installment is marked prepaid.
                if (installment.startPeriod >= installment.periodCount) {
                    //所有分期还款记录都已生成，把分期设置为结清状态
                    installment.prepaid = true;
                }
                InstallmentDao.update(db, installment);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 设置交易的收入明细
     */
    private static void applyIncome(LongSparseArray<Account> accounts, String baseCurrency, ExchangeRates rates, Transaction t) {
        // A null map means there are no accounts, and the transaction's account fields are left as
        // they are.
        if (accounts == null) {
            return;
        }

        Account account = null;
        if (t.accountId > 0) {
            account = accounts.get(t.accountId);
        }
        // A missing account leaves the transaction with no account currency, a rate of -1, and
        // zero for the converted amount and running balance.
        if (account == null) {
            t.accountCurrencyCode = "";
            t.accountRate = -1;
            t.baseAmount = 0.0;
            t.fee = 0.0;
            return;
        }
        //复制账户名称
        t.accountName = account.name;

        //复制账户币种
        if (!account.currencyCode.equalsIgnoreCase(t.accountCurrencyCode)) {
            t.accountCurrencyCode = account.currencyCode;
            t.accountRate = rates != null ? rates.convert(t.currencyCode, t.accountCurrencyCode) : -1;
        }

        //确保换算计算正确
        if ((t.accountRate < 0 || t.accountRate == 1) && rates != null) {
            t.accountRate = rates.convert(t.currencyCode, t.accountCurrencyCode);
        }
        if (t.accountRate >= 0) {
            // baseAmount is the amount in the account's currency. Example: amount 100 at rate 7
            // gives 700.
            t.baseAmount = t.amount * t.accountRate;
        } else {
            t.baseAmount = 0.0;
        }

        if (!t.accountCurrencyCode.equalsIgnoreCase(t.currencyCode)) {
            //非基础货币统计
            account.recordCount++;
        }

        // Only transactions at or after balanceTime move the running balance. fee records the
        // account balance right after this transaction, which depends on the list order.
        if (account.balanceTime <= t.datePosted) {
            account.income += t.baseAmount;
            t.fee = account.income;
        }
        // The body matches applyExpense line for line, and the direction comes only from the sign.
        // A negative amount adds to transfers, any other amount to expense.
        if (t.baseAmount < 0) {
            account.transfers += t.baseAmount;
        } else {
            account.expense += t.baseAmount;
        }
        account.sortIndex++;

        if (account.accessTime < t.createTime) {
            account.accessTime = t.createTime;
        }

        // The total balance is recomputed from the running balance after each transaction, so its
        // final value comes from the last transaction.
        double rate = rates != null ? rates.convert(account.currencyCode, baseCurrency) : -1;
        if (rate >= 0) {
            account.totalBalance = account.income * rate;
        } else {
            account.totalBalance = account.income;
        }
    }

    /**
     * 设置交易的支出明细
     */
    private static void applyExpense(LongSparseArray<Account> accounts, String baseCurrency, ExchangeRates rates, Transaction t) {
        if (accounts == null) {
            return;
        }

        Account account = null;
        if (t.accountId > 0) {
            account = accounts.get(t.accountId);
        }
        if (account == null) {
            t.accountCurrencyCode = "";
            t.accountRate = -1.0;
            t.baseAmount = 0.0;
            t.fee = 0.0;
            return;
        }
        //复制账户名称
        t.accountName = account.name;

        //复制账户币种
        if (!account.currencyCode.equalsIgnoreCase(t.accountCurrencyCode)) {
            // Same rule as applyIncome: a currency change resets the stored rate, and rates of -1
            // or 1 are recomputed below.
            t.accountCurrencyCode = account.currencyCode;
            t.accountRate = rates != null ? rates.convert(t.currencyCode, t.accountCurrencyCode) : -1;
        }

        //确保换算计算正确
        if ((t.accountRate < 0 || t.accountRate == 1) && rates != null) {
            t.accountRate = rates.convert(t.currencyCode, t.accountCurrencyCode);
        }
        if (t.accountRate >= 0) {
            t.baseAmount = t.amount * t.accountRate;
        } else {
            t.baseAmount = 0.0;
        }

        if (!t.accountCurrencyCode.equalsIgnoreCase(t.currencyCode)) {
            //非基础货币统计
            account.recordCount++;
        }

        // fee again holds the account's running balance after this transaction. Transactions
        // before balanceTime count toward the totals but not the balance.
        if (account.balanceTime <= t.datePosted) {
            account.income += t.baseAmount;
            t.fee = account.income;
        }
        if (t.baseAmount < 0) {
            account.transfers += t.baseAmount;
        } else {
            account.expense += t.baseAmount;
        }
        account.sortIndex++;

        if (account.accessTime < t.createTime) {
            account.accessTime = t.createTime;
        }

        double rate = rates != null ? rates.convert(account.currencyCode, baseCurrency) : -1;
        if (rate >= 0) {
            account.totalBalance = account.income * rate;
        } else {
            account.totalBalance = account.income;
        }
    }

    /**
     * 设置转账交易转入账户的金额
     */
    private static void applyTransferOut(LongSparseArray<Account> accounts, String baseCurrency, ExchangeRates rates, Transaction t) {
        // Credits the account named by inAccountId. inBalance is the amount in that account's
        // currency, and discount records its running balance.
        if (accounts == null) {
            return;
        }
        Account account = null;
        if (t.inAccountId > 0) {
            account = accounts.get(t.inAccountId);
        }
        if (account == null) {
            t.inCurrencyCode = "";
            t.inRate = -1.0;
            t.inBalance = 0.0;
            t.discount = 0.0;
            return;
        }

        //复制账户币种
        if (!account.currencyCode.equalsIgnoreCase(t.inCurrencyCode)) {
            t.inCurrencyCode = account.currencyCode;
            // With no rates the rate becomes -1 and inBalance falls to 0, so the transfer adds
            // nothing to the receiving account.
            t.inRate = rates != null ? rates.convert(t.currencyCode, t.inCurrencyCode) : -1;
        }

        //确保换算计算正确
        if ((t.inRate < 0 || t.inRate == 1) && rates != null) {
            t.inRate = rates.convert(t.currencyCode, t.inCurrencyCode);
        }
        if (t.inRate >= 0) {
            t.inBalance = t.amount * t.inRate;
        } else {
            t.inBalance = 0.0;
        }

        if (!t.inCurrencyCode.equalsIgnoreCase(t.currencyCode)) {
            //非基础货币统计
            account.recordCount++;
        }
        //复制账户名称
        t.inAccountName = account.name;

        if (account.balanceTime <= t.datePosted) {
            // Math.abs makes the incoming side always increase the balance and expense, whatever
            // the sign of the stored amount.
            account.income += Math.abs(t.inBalance);
            t.discount = account.income;
        }
        account.expense += Math.abs(t.inBalance);
        account.sortIndex++;

        if (account.accessTime < t.createTime) {
            account.accessTime = t.createTime;
        }

        double rate = rates != null ? rates.convert(account.currencyCode, baseCurrency) : -1;
        if (rate >= 0) {
            account.totalBalance = account.income * rate;
        } else {
            account.totalBalance = account.income;
        }
    }

    /**
     * 设置转账交易转出账户的金额
     */
    private static void applyTransferIn(LongSparseArray<Account> accounts, String baseCurrency, ExchangeRates rates, Transaction t) {
        if (accounts == null) {
            return;
        }
        // Debits the account named by outAccountId. accountBalance is the amount in that account's
        // currency, and tax records its running balance.
        Account account = null;
        if (t.outAccountId > 0) {
            account = accounts.get(t.outAccountId);
        }
        if (account == null) {
            t.outCurrencyCode = "";
            t.outRate = -1.0;
            t.accountBalance = 0.0;
            t.tax = 0.0;
            return;
        }

        //复制账户币种
        if (!account.currencyCode.equalsIgnoreCase(t.outCurrencyCode)) {
            t.outCurrencyCode = account.currencyCode;
            t.outRate = rates != null ? rates.convert(t.currencyCode, t.outCurrencyCode) : -1;
        }

        //确保换算计算正确
        if ((t.outRate < 0 || t.outRate == 1) && rates != null) {
            t.outRate = rates.convert(t.currencyCode, t.outCurrencyCode);
        }
        if (t.outRate >= 0) {
            t.accountBalance = t.amount * t.outRate;
        } else {
            t.accountBalance = 0.0;
        }

        if (!t.outCurrencyCode.equalsIgnoreCase(t.currencyCode)) {
            //非基础货币统计
            account.recordCount++;
        }
        //复制账户名称
        t.outAccountName = account.name;

        if (account.balanceTime <= t.datePosted) {
            // Math.abs makes the outgoing side always decrease the balance and transfers. Example:
            // a transfer of 200 lowers a balance of 500 to 300.
            account.income -= Math.abs(t.accountBalance);
            t.tax = account.income;
        }
        account.transfers -= Math.abs(t.accountBalance);
        account.sortIndex++;

        if (account.accessTime < t.createTime) {
            account.accessTime = t.createTime;
        }

        double rate = rates != null ? rates.convert(account.currencyCode, baseCurrency) : -1;
        if (rate >= 0) {
            account.totalBalance = account.income * rate;
        } else {
            account.totalBalance = account.income;
        }
    }

    /**
     * 设置交易的收支明细
     */
    private static void applyByType(LongSparseArray<Account> accounts, String baseCurrency, ExchangeRates rates, Transaction t) {
        // A transfer updates both sides: the in side first, then the out side. Types without a
        // case change no account, and their account names stay empty.
        switch (t.type) {
            case EXPENSE:
                applyExpense(accounts, baseCurrency, rates, t);
                break;
            case INCOME:
                applyIncome(accounts, baseCurrency, rates, t);
                break;
            case TRANSFER:
                applyTransferOut(accounts, baseCurrency, rates, t);
                applyTransferIn(accounts, baseCurrency, rates, t);
                break;
        }
    }

    /**
     * 刷新交易的分类名称，并统计分类的交易数
     */
    private static void linkCategoryTotals(LongSparseArray<Category2> categories, Transaction t) {
        Category2 parent = null;
        Category2 category;
        // Transactions with no category id, or whose category is missing, keep the empty names set
        // by fillDateFields and count for no category.
        if (t.categoryId > 0) {
            category = categories.get(t.categoryId);
            if (category != null && category.parentId > 0) {
                parent = categories.get(category.parentId);
            }
        } else {
            category = null;
        }
        if (category == null) {
            return;
        }
        t.categoryName = category.name;
        // syncVersion receives the parent category id. applyExpenseToBudget later uses it to find
        // the parent budget.
        t.syncVersion = category.parentId;
        t.parentCategoryName = category.code;
        // level counts transactions for the category and, separately, for its parent. balance is
        // overwritten each time, so it ends as the amount of the last matching transaction in list
        // order.
        category.level++;
        category.balance = t.amount;
        if (parent != null) {
            parent.level++;
        }
    }

    /**
     * 计算借贷关联的结算金额
     */
    private static void computeBlenderBalances(List<Account2> blenders) {
        if (blenders == null || blenders.isEmpty()) {
            return;
        }

        for (int i = 0; i < blenders.size(); i++) {
            Account2 blender = blenders.get(i);
            // interest is receivable minus payable. Example: 500 owed to the user and 200 owed by
            // the user give 300.
            blender.interest = blender.balance - blender.creditLimit;
        }
    }

    /**
     * 按借贷记录的剩余金额统计借贷关联的应收和应付
     */
    private static void applyRepayments(Map<Long, Account2> blenders, List<Transfer> repayments) {
        if (blenders == null || blenders.isEmpty() || repayments == null || repayments.isEmpty()) {
            return;
        }

        for (int i = 0; i < repayments.size(); i++) {
            Transfer repayment = repayments.get(i);
            // Only visible records linked to a contact count. Borrowing adds to the payable sum,
            // while lending and reimbursement add to the receivable sum.
            if (repayment.visibility == Visibility.VISIBLE && repayment.endTime > 0) {
                Account2 blender = blenders.get(repayment.endTime);
                if (blender != null) {
                    if (repayment.type == Transfer.TransferType.BORROWING) {
                        blender.creditLimit += repayment.remaining;
                    } else if (repayment.type == Transfer.TransferType.LENDING || repayment.type == Transfer.TransferType.REIMBURSEMENT) {
                        blender.balance += repayment.remaining;
                    }
                }
            }
        }
    }

    /**
     * 按交易子类型累计借贷记录的金额
     */
    private static void applyRepaymentTransaction(Map<Long, Transfer> repayments, Transaction t) {
        if (t == null) {
            return;
        }
        // Only transactions with a positive debtId are linked to a lending record. The record's
        // name is copied before the subtype is checked.
        if (t.debtId <= 0) {
            return;
        }
        if (repayments == null || repayments.isEmpty()) {
            return;
        }
        Transfer repayment = repayments.get(t.debtId);
        if (repayment == null) {
            return;
        }
        t.reimbursementNote = repayment.name;

        // Amounts are the base-currency accountAmount set by applyExchangeRate. Example for
        // borrowing: borrow 1000 (remaining 1000), repay 300 (700), interest of -50 adds 50 (750),
        // relief of 100 leaves 650.
        double left;
        if (repayment.type == Transfer.TransferType.BORROWING) {
            // The opening subtype raises both the total and the remaining amount. Every other
            // subtype changes only remaining.
            if (t.subtype == TransactionSubtype.TRANSFER_BORROWING) {
                repayment.remaining += t.accountAmount;
                repayment.amount += t.accountAmount;
                return;
            }
            if (t.subtype == TransactionSubtype.TRANSFER_REPAYMENT) {
                left = repayment.remaining - t.accountAmount;
            } else if (t.subtype == TransactionSubtype.EXPENSE_BORROWING_INTEREST) {
                left = repayment.remaining + Math.abs(t.accountAmount);
            } else if (t.subtype == TransactionSubtype.INCOME_DEBT_RELIEF) {
                left = repayment.remaining - Math.abs(t.accountAmount);
            } else {
                // An unrelated subtype leaves the amounts unchanged, though the record's name was
                // already copied to the transaction.
                return;
            }
        } else if (repayment.type == Transfer.TransferType.LENDING) {
            if (t.subtype == TransactionSubtype.TRANSFER_LENDING) {
                repayment.remaining += t.accountAmount;
                repayment.amount += t.accountAmount;
                return;
            }
            if (t.subtype == TransactionSubtype.TRANSFER_RECEIPT) {
                left = repayment.remaining - t.accountAmount;
            } else if (t.subtype == TransactionSubtype.EXPENSE_LENDING_BAD_DEBT) {
                left = repayment.remaining - Math.abs(t.accountAmount);
            } else if (t.subtype == TransactionSubtype.INCOME_LENDING_INTEREST) {
                left = repayment.remaining + Math.abs(t.accountAmount);
            } else {
                return;
            }
        } else if (repayment.type == Transfer.TransferType.REIMBURSEMENT) {
            if (t.subtype == TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING) {
                repayment.remaining += t.accountAmount;
                repayment.amount += t.accountAmount;
                return;
            }
            if (t.subtype == TransactionSubtype.TRANSFER_REIMBURSEMENT_RECEIPT) {
                left = repayment.remaining - t.accountAmount;
            } else if (t.subtype == TransactionSubtype.EXPENSE_REIMBURSEMENT_BAD_DEBT) {
                left = repayment.remaining - Math.abs(t.accountAmount);
            } else if (t.subtype == TransactionSubtype.INCOME_REIMBURSEMENT_ALLOWANCE) {
                left = repayment.remaining + Math.abs(t.accountAmount);
            } else {
                return;
            }
        } else {
            return;
        }
        repayment.remaining = left;
    }

    /**
     * 生成到期的周期交易
     */
    private static void generateCycleTransactions(Context context, SQLiteDatabase db) {
        LoniceraApplication application = LoniceraApplication.from(context);
        SQLiteDatabase archiveDb = application.getCurrentArchiveDatabase();
        db.beginTransaction();
        try {
            List<RecurringPlan> cycleTransactions = CycleTransactionDao.listAll(db);
            if (cycleTransactions == null || cycleTransactions.isEmpty()) {
                return;
            }

            // One cutoff time is taken for all plans, so every plan generates up to the same
            // moment.
            long fromTime = System.currentTimeMillis();
            for (int i = 0; i < cycleTransactions.size(); i++) {
                RecurringPlan t = cycleTransactions.get(i);
                // Each plan keeps generating until createNextTransaction returns null. The loop
                // depends on that call eventually returning null.
                while (true) {
                    Transaction newT = t.createNextTransaction(db, fromTime);
                    if (newT == null) {
                        //没有需要生成的交易
                        break;
                    }
                    TransactionDao.insert(db, newT);
                    // Each generated transaction also gets the handling-charge link and copies of
                    // the plan's attached files, under the new transaction's id.
                    TransactionLinkDao.addHandlingCharge(application, db, newT, application.getAccount().isUseSecondaryCategory());
                    AttachFileDao.copyTransactionFiles(db, t.id, newT.id);
                    //提醒交易更新
                    String type = newT.type.getName(context);
                    String date = FormatUtils.formatDateWithLocale(context, newT.datePosted * 1000L) + " " + FormatUtils.formatShortWeekdayName(context, newT.datePosted * 1000L);
                    String amount = newT.formatAmount(context, 2, false);
                    String description = context.getResources().getString(R.string.alert_cycle_transaction_detail,
                            date, type, t.name, amount
                    );
                    // Same message format as installment transactions: type code, "::", then the
                    // description.
                    ReadMessageDao.addMessage(archiveDb, ReminderType.CYCLE_TRANSACTION, String.valueOf(newT.id), newT.type.code + "::" + description);
                }

                // The plan is saved after its loop, so the state createNextTransaction left on it
                // is kept for the next run.
                CycleTransactionDao.update(db, t);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * 刷新交易记录的年份、月份、日字段，并清空冗余名称。
     */
    private static void fillDateFields(Transaction t) {
        // Uses the shared static calendar in the default time zone. datePosted is in seconds,
        // hence the conversion to milliseconds.
        calendar.setTimeInMillis(t.datePosted * 1000L);
        t.year = calendar.get(Calendar.YEAR);
        // sortOrder and recurrence take the zero-based month and the day, the same values
        // buildSavingMap uses for its keys.
        t.sortOrder = calendar.get(Calendar.MONTH);
        t.recurrence = calendar.get(Calendar.DAY_OF_MONTH);
        t.reconciled = false;
        // -1 means no parent category until linkCategoryTotals sets it. The names cleared below
        // are refilled only by the steps that find a match.
        t.syncVersion = -1L;
        t.categoryName = null;
        t.parentCategoryName = null;
        t.title = null;
        t.accountName = null;
        t.outAccountName = null;
        t.inAccountName = null;
        t.merchant = null;
    }

    /**
     * 刷新交易记录的汇率信息
     */
    private static void applyExchangeRate(ExchangeRates rates, String baseCurrency, Transaction t) {
        //确保换算计算正确
        if (!baseCurrency.equalsIgnoreCase(t.baseCurrencyCode)) {
            // baseCurrency must be non-null, because equalsIgnoreCase is called on it. A new base
            // currency resets the stored rate.
            t.baseCurrencyCode = baseCurrency;
            t.baseRate = rates != null ? rates.convert(t.currencyCode, t.baseCurrencyCode) : -1;
        }
        if ((t.baseRate < 0 || t.baseRate == 1) && rates != null) {
            t.baseRate = rates.convert(t.currencyCode, t.baseCurrencyCode);
        }
        // Unlike the account helpers, an unknown rate keeps the unconverted amount here instead of
        // zero.
        if (t.baseRate >= 0) {
            t.accountAmount = t.amount * t.baseRate;
        } else {
            t.accountAmount = t.amount;
        }
    }

    /**
     * 累计预算的消费额
     */
    private static void applyBudgetUsage(Budget budget, Transaction t) {
        if (budget == null || t == null) {
            return;
        }
        // deleted is the not-included-in-budget flag, so such transactions never touch budget
        // sums.
        if (t.deleted) {
            //不计入预算的交易不统计
            return;
        }

        //累计消费额
        budget.spent -= t.accountAmount;
        // spent grows when accountAmount is negative. Example: amount 1000 with expenses of -200
        // and -50 gives spent 250, remaining 750 and dailyAverage 0.25, which is written as the
        // used ratio.
        budget.remaining = budget.amount - budget.spent;
        if (budget.amount <= 0) {
            budget.dailyAverage = 0.0;
        } else {
            budget.dailyAverage = budget.spent / budget.amount;
        }
    }

    /**
     * 累计收支归集数据
     */
    private static void applyExpenseToBudget(TwoKeyMap<YearMonth, Long, Budget> budgetMap, Map<CalendarDate, SimpleDate> imageMap, AccountBook book, Transaction t) {
        // Only expense transactions reach the budgets and the daily rows. Income and transfers
        // return here.
        if (t.type != TransactionType.EXPENSE) {
            //只有支出计入预算和归集
            return;
        }

        if (budgetMap == null || budgetMap.isEmpty()) {
            return;
        }

        //累计预算消费额
        long datePosted = t.datePosted * 1000L;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(datePosted);
        // The period is chosen with the book's month start, matching how recalculate keyed
        // budgetMap.
        DateUtils.setDayOfMonthStart(calendar, book.getMonthStart());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        DateUtils.getDayOfMonth(datePosted);
        YearMonth ym = new YearMonth(year, month);
        // One expense can count once each in its category budget, its parent category's budget and
        // the period total. A missing budget just skips that level.
        Budget categoryBudget = budgetMap.get(ym, t.categoryId);
        applyBudgetUsage(categoryBudget, t);
        Budget parentBudget = null;
        if (t.syncVersion > 0) {
            parentBudget = budgetMap.get(ym, t.syncVersion);
            //重新累计上级预算
            applyBudgetUsage(parentBudget, t);
        }

        Budget totalBudget = budgetMap.get(ym, -1L);
        applyBudgetUsage(totalBudget, t);

        // Daily rows are updated only when the period has at least one budget.
        if (categoryBudget == null && parentBudget == null && totalBudget == null) {
            return;
        }

        if (t.deleted) {
            //不计入预算的交易不统计
            return;
        }

        if (imageMap == null || imageMap.isEmpty()) {
            return;
        }
        //重新累计归集消费
        SimpleDate image = imageMap.get(new CalendarDate(datePosted));
        if (image != null) {
            image.expense -= t.accountAmount;
            image.balance = image.income - image.expense;
        }
    }
}
