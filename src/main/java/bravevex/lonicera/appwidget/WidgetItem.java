/*
 * Models one selectable entry of a home-screen widget: a WidgetType, plus an AccountType for
 * per-type totals or an Account for a single account. getAll builds the full menu of entries from
 * the enum and the current accounts. toJson and fromJson store and restore a chosen list, using
 * the JSON text that toString writes for each entry and reloading accounts by id. buildTitle gives
 * the label, getAmountText calls getAmount to query the current book's database and formats the
 * figure, and createPendingIntent builds the tap target that opens the matching screen, often with
 * a date-range transaction filter. Selection state and time are kept in memory only, for the
 * Selectable picker.
 */
package bravevex.lonicera.appwidget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.account.AccountDetailActivity;
import bravevex.lonicera.activity.budget.BudgetActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.saving.DaySavingActivity;
import bravevex.lonicera.activity.saving.MonthSavingActivity;
import bravevex.lonicera.activity.saving.YearSavingActivity;
import bravevex.lonicera.activity.stat.CategoryStatActivity;
import bravevex.lonicera.activity.stat.WeekExpenseStatActivity;
import bravevex.lonicera.activity.transactions.TransactionsActivity;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.BudgetDao;
import bravevex.lonicera.database.SavingDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.CalendarDate;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.Selectable;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.ObjectUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 桌面小部件项
 */
public class WidgetItem implements Selectable {
    /**
     * 类型
     */
    public WidgetType type;
    /**
     * 金额，数据之外的属性，只用来辅助展示需要
     */
    public double amount;
    /**
     * 账户分类合计对应的账户分类类型
     */
    public AccountType extraAccountType;
    /**
     * 账户对应的账户实例
     */
    public Account extraAccount;
    /**
     * 是否已经选择，辅助属性，不会转换成Json进行持久化
     */
    public boolean checked;
    /**
     * 选择时间，辅助属性，不会转换成Json进行持久化
     */
    public long checkedTime = -1;

    /**
     * Used only by fromJson, which sets the fields directly and so skips the null checks of the
     * public constructors; type still cannot end up null there, because WidgetType.fromCode throws
     * instead of returning null.
     */
    private WidgetItem() {
    }

    /**
     * For entries that need no extra data; both extras stay null. buildTitle, getAmount and
     * createPendingIntent dereference an extra for ACCOUNT and ACCOUNT_CATEGORY_TOTAL, so getAll
     * never builds those two types through this constructor.
     */
    public WidgetItem(WidgetType type) {
        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }
        this.type = type;
    }

    /**
     * For ACCOUNT entries. The account supplies the title, the currency in getAmountText, the
     * amount in getAmount and the id passed to the detail screen.
     */
    public WidgetItem(WidgetType type, Account extraAccount) {
        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }
        if (extraAccount == null) {
            throw new IllegalArgumentException("extraAccount is null.");
        }
        this.type = type;
        this.extraAccount = extraAccount;
    }

    /**
     * For ACCOUNT_CATEGORY_TOTAL entries. The account type supplies the title text and the type
     * whose balances getAmount sums.
     */
    public WidgetItem(WidgetType type, AccountType extraAccountType) {
        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }
        if (extraAccountType == null) {
            throw new IllegalArgumentException("extraAccountType is null.");
        }
        this.type = type;
        this.extraAccountType = extraAccountType;
    }

    /**
     * 获取所有部件项目
     */
    public static List<WidgetItem> getAll(SQLiteDatabase db) {
        // The list comes out in two blocks: first every WidgetType except the two account kinds,
        // in enum declaration order, then each AccountType in turn. For example, with types A and
        // B where only B has two accounts, the tail reads total A, total B, account 1, account 2.
        List<WidgetItem> result = new ArrayList<WidgetItem>();
        WidgetType[] widgetTypes = WidgetType.values();
        for (int i = 0; i < widgetTypes.length; i++) {
            WidgetType widgetType = widgetTypes[i];
            if (widgetType == WidgetType.ACCOUNT) {
                //账户的小部件项单独处理，不统一添加
                continue;
            }
            if (widgetType == WidgetType.ACCOUNT_CATEGORY_TOTAL) {
                //账户分类合计的小部件项单独处理，不统一添加
                continue;
            }
            WidgetItem widgetItem = new WidgetItem(widgetType);
            result.add(widgetItem);
        }

        AccountType[] accountTypes = AccountType.values();
        for (int i = 0; i < accountTypes.length; i++) {
            AccountType accountType = accountTypes[i];
            // A category total is added for every AccountType, even one with no accounts; the
            // empty check below only skips the per-account entries.
            WidgetItem accountTypeWidgetItem = new WidgetItem(WidgetType.ACCOUNT_CATEGORY_TOTAL, accountType);
            result.add(accountTypeWidgetItem);

            // Accounts are read from the database passed in, so the menu reflects whatever book
            // that database belongs to.
            List<Account> accounts = AccountDao.listByType(db, accountType);
            if (accounts == null || accounts.isEmpty()) {
                continue;
            }
            for (int j = 0; j < accounts.size(); j++) {
                WidgetItem widgetItem = new WidgetItem(WidgetType.ACCOUNT, accounts.get(j));
                result.add(widgetItem);
            }
        }
        return result;
    }

    /**
     * A null array gives null, not an empty list, which mirrors toJson returning null for an empty
     * selection.
     */
    public static List<WidgetItem> fromJson(SQLiteDatabase db, JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }

        List<WidgetItem> result = new ArrayList<WidgetItem>();
        for (int i = 0; i < array.length(); i++) {
            // Each element is read as text and parsed on its own, because toString stores an entry
            // as a JSON string rather than as a nested object.
            JSONObject json = new JSONObject(array.getString(i));
            WidgetItem item = new WidgetItem();
            // fromCode throws on an unknown code, and the exception escapes this method, so one
            // bad element aborts the whole list.
            item.type = WidgetType.fromCode(json.getInt("type"));
            if (json.has("extraAccountType")) {
                item.extraAccountType = AccountType.fromCode(json.getInt("extraAccountType"));
            }
            if (json.has("extraAccountId")) {
                // Only the id is stored, so the account is reloaded from the given database and
                // carries its current fields rather than those saved with the list.
                item.extraAccount = AccountDao.findById(db, json.getLong("extraAccountId"));
            }
            result.add(item);
        }
        return result;
    }

    /**
     * Returns null for a null or empty list, so callers must handle null as "nothing selected".
     */
    public static JSONArray toJson(List<WidgetItem> items) {
        if (items == null || items.isEmpty()) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            // The item itself is stored. When the array is turned into text, org.json writes each
            // such object as the quoted string from toString, which is the form fromJson reads
            // back with getString.
            array.put(items.get(i));
        }
        return array;
    }

    /**
     * 构建小部件项对应的标题
     */
    public String buildTitle(Context context) {
        // Every fixed type maps to its own string resource. Only the two account kinds build their
        // title from the extra they carry.
        switch (type) {
            case TODAY_EXPENSE:
                return context.getResources().getString(R.string.appwidget_today_expense);
            case TODAY_INCOME:
                return context.getResources().getString(R.string.appwidget_today_income);
            case TODAY_TRANSFER:
                return context.getResources().getString(R.string.appwidget_today_transfer);
            case TODAY_SURPLUS:
                return context.getResources().getString(R.string.appwidget_today_surplus);
            case WEEK_EXPENSE:
                return context.getResources().getString(R.string.appwidget_week_expense);
            case WEEK_INCOME:
                return context.getResources().getString(R.string.appwidget_week_income);
            case WEEK_TRANSFER:
                return context.getResources().getString(R.string.appwidget_week_transfer);
            case WEEK_SURPLUS:
                return context.getResources().getString(R.string.appwidget_week_surplus);
            case MONTH_EXPENSE:
                return context.getResources().getString(R.string.appwidget_month_expense);
            case MONTH_INCOME:
                return context.getResources().getString(R.string.appwidget_month_income);
            case MONTH_TRANSFER:
                return context.getResources().getString(R.string.appwidget_month_transfer);
            case MONTH_SURPLUS:
                return context.getResources().getString(R.string.appwidget_month_surplus);
            case BUDGET_BALANCE:
                return context.getResources().getString(R.string.appwidget_budget_balance);
            case ASSETS_NET:
                return context.getResources().getString(R.string.appwidget_assets_net);
            case ASSETS_TOTAL:
                return context.getResources().getString(R.string.appwidget_assets_total);
            case ASSETS_DEBT:
                return context.getResources().getString(R.string.appwidget_assets_debt);
            case ACCOUNT_CATEGORY_TOTAL:
                // The app_total_amount format string is filled with the localized name of the
                // account type.
                return context.getResources().getString(R.string.app_total_amount, extraAccountType.getName(context));
            case ACCOUNT:
                // The account's own name is used as is, with no resource lookup.
                return extraAccount.name;
            case SAVING_TODAY:
                return context.getResources().getString(R.string.appwidget_saving_today);
            case SAVING_THIS_MONTH:
                return context.getResources().getString(R.string.appwidget_saving_this_month);
            case SAVING_THIS_YEAR:
                return context.getResources().getString(R.string.appwidget_saving_this_year);
        }

        // Every current WidgetType constant returns above, so this line is reached only for a
        // constant added without a case here. A null type would already fail at the switch with a
        // NullPointerException.
        throw new IllegalArgumentException("unknown value:" + type);
    }

    /**
     * 创建小组件对应的PendingIntent实例
     */
    public PendingIntent createPendingIntent(Context context) {
        // The book's period settings are read up front for every type, even for types that open a
        // screen with no period.
        LoniceraApplication app = LoniceraApplication.from(context);
        AccountBook accountBook = app.getCurrentBook();
        int weekStart = accountBook.getWeekStartOrDefault(context);
        int monthStart = accountBook.getMonthStart();
        int yearStart = accountBook.getYearStart();
        // year and month are read after DateUtils.setDayOfMonthStart has adjusted the calendar for
        // the book's month-start day. month keeps Calendar's zero-based numbering and is passed on
        // unchanged to the month saving screen.
        Calendar monthStartCal = Calendar.getInstance();
        DateUtils.setDayOfMonthStart(monthStartCal, accountBook.getMonthStart());
        int currentYear = monthStartCal.get(Calendar.YEAR);
        int currentMonth = monthStartCal.get(Calendar.MONTH);//注意这里的month下标从0开始

        Intent intent = null;
        // The filter is filled in only by the cases that open TransactionsActivity; for other
        // types min and max stay 0 and are never used.
        TransactionFilter transactionFilter = new TransactionFilter();
        long min = 0;
        long max = 0;
        switch (type) {
            case TODAY_EXPENSE: {
                intent = new Intent(context, TransactionsActivity.class);
                // The list screen's label is the same text the widget shows, so the opened list
                // carries the widget's heading.
                transactionFilter.label = buildTitle(context);
                transactionFilter.type = TransactionType.EXPENSE;
                min = DateUtils.getStartOfToday();
                max = DateUtils.getEndOfToday();
                break;
            }
            case TODAY_INCOME: {
                intent = new Intent(context, TransactionsActivity.class);
                transactionFilter.label = buildTitle(context);
                transactionFilter.type = TransactionType.INCOME;
                min = DateUtils.getStartOfToday();
                max = DateUtils.getEndOfToday();
                break;
            }
            case TODAY_TRANSFER: {
                intent = new Intent(context, TransactionsActivity.class);
                transactionFilter.label = buildTitle(context);
                transactionFilter.type = TransactionType.TRANSFER;
                min = DateUtils.getStartOfToday();
                max = DateUtils.getEndOfToday();
                break;
            }
            case TODAY_SURPLUS: {
                intent = new Intent(context, TransactionsActivity.class);
                transactionFilter.label = buildTitle(context);
                // For surplus, the filter sets no type. Instead a raw clause, "type!=" followed by
                // the transfer type's code, keeps expense and income rows and drops transfers.
                transactionFilter.whereClause = "type!=" + String.valueOf(TransactionType.TRANSFER.code);
                min = DateUtils.getStartOfToday();
                max = DateUtils.getEndOfToday();
                break;
            }
            case WEEK_EXPENSE: {
                // The week expense entry opens a statistics screen and passes no filter or date
                // range.
                intent = new Intent(context, WeekExpenseStatActivity.class);
                break;
            }
            case WEEK_INCOME: {
                intent = new Intent(context, TransactionsActivity.class);
                transactionFilter.label = buildTitle(context);
                transactionFilter.type = TransactionType.INCOME;
                // Week bounds follow the book's chosen week-start day, the same bounds getAmount
                // sums over.
                min = DateUtils.getWeekStartMillis(weekStart);
                max = DateUtils.getWeekEndMillis(weekStart);
                break;
            }
            case WEEK_TRANSFER: {
                intent = new Intent(context, TransactionsActivity.class);
                transactionFilter.label = buildTitle(context);
                transactionFilter.type = TransactionType.TRANSFER;
                min = DateUtils.getWeekStartMillis(weekStart);
                max = DateUtils.getWeekEndMillis(weekStart);
                break;
            }
            case WEEK_SURPLUS: {
                intent = new Intent(context, TransactionsActivity.class);
                transactionFilter.label = buildTitle(context);
                transactionFilter.whereClause = "type!=" + String.valueOf(TransactionType.TRANSFER.code);
                min = DateUtils.getWeekStartMillis(weekStart);
                max = DateUtils.getWeekEndMillis(weekStart);
                break;
            }
            case MONTH_EXPENSE: {
                intent = new Intent(context, CategoryStatActivity.class);
                // The month entries pass only the transaction type code under "type" and no date
                // range.
                intent.putExtra("type", TransactionType.EXPENSE.code);
                break;
            }
            case MONTH_INCOME: {
                intent = new Intent(context, CategoryStatActivity.class);
                intent.putExtra("type", TransactionType.INCOME.code);
                break;
            }
            case MONTH_TRANSFER: {
                intent = new Intent(context, CategoryStatActivity.class);
                intent.putExtra("type", TransactionType.TRANSFER.code);
                break;
            }
            case MONTH_SURPLUS: {
                intent = new Intent(context, TransactionsActivity.class);
                transactionFilter.label = buildTitle(context);
                transactionFilter.whereClause = "type!=" + String.valueOf(TransactionType.TRANSFER.code);
                // Month bounds follow the book's month-start day, the same bounds getAmount uses
                // for MONTH_SURPLUS.
                min = DateUtils.getDayOfMonthMillis(monthStart);
                max = DateUtils.getDayOfMonthEndMillis(monthStart);
                break;
            }
            case BUDGET_BALANCE: {
                intent = new Intent(context, BudgetActivity.class);
                // With CLEAR_TOP and SINGLE_TOP, an existing BudgetActivity in the task is brought
                // forward and receives the intent, and the activities above it are closed; no
                // second copy is stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                break;
            }
            case ASSETS_NET: {
                // The asset and category-total entries only open the main screen here. Their flags
                // and the initFragment extra are added after the switch.
                intent = new Intent(context, MainActivity.class);
                break;
            }
            case ASSETS_TOTAL: {
                intent = new Intent(context, MainActivity.class);
                break;
            }
            case ASSETS_DEBT: {
                intent = new Intent(context, MainActivity.class);
                break;
            }
            case ACCOUNT_CATEGORY_TOTAL: {
                intent = new Intent(context, MainActivity.class);
                break;
            }
            case ACCOUNT: {
                intent = new Intent(context, AccountDetailActivity.class);
                // The detail screen receives the account's id under "id".
                intent.putExtra("id", extraAccount.id);
                break;
            }
            case SAVING_TODAY: {
                intent = new Intent(context, DaySavingActivity.class);
                // Year, month and day are taken from the start of today and passed as separate
                // extras.
                long now = DateUtils.getStartOfToday();
                CalendarDate cd = new CalendarDate(now);
                intent.putExtra("year", cd.year);
                intent.putExtra("month", cd.month);
                intent.putExtra("day", cd.day);
                break;
            }
            case SAVING_THIS_MONTH: {
                intent = new Intent(context, MonthSavingActivity.class);
                // currentMonth is zero-based, as noted above, so the month saving screen receives
                // Calendar's numbering.
                intent.putExtra("year", currentYear);
                intent.putExtra("month", currentMonth);
                break;
            }
            case SAVING_THIS_YEAR: {
                intent = new Intent(context, YearSavingActivity.class);
                // The book's year may start after January, as the saving panel opens it.
                intent.putExtra("year", DateUtils.getYearOfMonthDay(yearStart, monthStart));
                break;
            }
            default: {
                // Unreachable for the current constants; it only catches a type added to
                // WidgetType without a case here.
                throw new IllegalArgumentException("unknown value:" + type);
            }
        }

        // 只有打开交易列表的小部件项才带上交易筛选条件
        if (type == WidgetType.TODAY_EXPENSE ||
                type == WidgetType.TODAY_INCOME ||
                type == WidgetType.TODAY_TRANSFER ||
                type == WidgetType.TODAY_SURPLUS) {
            // All three branches do the same thing. Together they must cover exactly the cases
            // that open TransactionsActivity; a list type missing here would open the list with no
            // date range or type filter.
            transactionFilter.minDatePosted = min;
            transactionFilter.maxDatePosted = max;
            intent.putExtra("transactionView", transactionFilter);
        } else if (type == WidgetType.WEEK_INCOME ||
                type == WidgetType.WEEK_TRANSFER ||
                type == WidgetType.WEEK_SURPLUS) {
            transactionFilter.minDatePosted = min;
            transactionFilter.maxDatePosted = max;
            intent.putExtra("transactionView", transactionFilter);
        } else if (type == WidgetType.MONTH_SURPLUS) {
            transactionFilter.minDatePosted = min;
            transactionFilter.maxDatePosted = max;
            intent.putExtra("transactionView", transactionFilter);
        }

        if (type == WidgetType.ASSETS_NET ||
                type == WidgetType.ASSETS_TOTAL ||
                type == WidgetType.ASSETS_DEBT ||
                type == WidgetType.ACCOUNT_CATEGORY_TOTAL) {
            // These types share MainActivity, so they get the same reuse flags as the budget entry
            // plus an initFragment extra of 1 for MainActivity to read.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("initFragment", 1);
        }
        //设置随机的requestCode，避免PendingIntent实例被重用
        int requestCode = new Random().nextInt();
        // FLAG_UPDATE_CURRENT would overwrite the extras of an existing PendingIntent with an
        // equal intent and the same request code. The random code keeps two widget entries that
        // target the same activity from sharing one PendingIntent.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * 获取小部件项目对应的金额描述文本
     */
    public String getAmountText(Context context) {
        LoniceraApplication app = LoniceraApplication.from(context);
        // Single-account entries are shown in the account's own currency. Every other entry uses
        // the current book's currency.
        Currency currency = Currencies.getCurrency(context, type == WidgetType.ACCOUNT ? extraAccount.currencyCode : app.getCurrentBook().currencyCode);
        // Besides returning the text, this call stores the freshly computed figure in the amount
        // field.
        amount = getAmount(context);
        // The figure is always formatted with two decimal places and the chosen currency symbol.
        String text = FormatUtils.formatCurrency(context, amount, 2, currency.symbol);
        return text;
    }

    /**
     * 获取小部件项目对应的金额数字
     */
    public double getAmount(Context context) {
        // Uses the same period setup as createPendingIntent, so a widget's figure and the list it
        // opens cover the same dates.
        LoniceraApplication app = LoniceraApplication.from(context);
        SQLiteDatabase db = app.getCurrentDatabase();
        AccountBook accountBook = app.getCurrentBook();
        int weekStart = accountBook.getWeekStartOrDefault(context);
        int monthStart = accountBook.getMonthStart();
        int yearStart = accountBook.getYearStart();
        Calendar monthStartCal = Calendar.getInstance();
        DateUtils.setDayOfMonthStart(monthStartCal, accountBook.getMonthStart());
        int currentYear = monthStartCal.get(Calendar.YEAR);
        int currentMonth = monthStartCal.get(Calendar.MONTH);//注意这里的month下标从0开始

        switch (type) {
            case TODAY_EXPENSE: {
                TransactionType transactionType = TransactionType.EXPENSE;
                long start = DateUtils.getStartOfToday();
                long end = DateUtils.getEndOfToday();
                // The DAO takes whole seconds, so millisecond bounds are divided by 1000 and cast
                // to int. For example, 86,400,000 ms becomes 86,400 s.
                return TransactionDao.sumAmountByTypeBetween(db, transactionType, (int) (start / 1000), (int) (end / 1000));
            }
            case TODAY_INCOME: {
                TransactionType transactionType = TransactionType.INCOME;
                long start = DateUtils.getStartOfToday();
                long end = DateUtils.getEndOfToday();
                return TransactionDao.sumAmountByTypeBetween(db, transactionType, (int) (start / 1000), (int) (end / 1000));
            }
            case TODAY_TRANSFER: {
                TransactionType transactionType = TransactionType.TRANSFER;
                long start = DateUtils.getStartOfToday();
                long end = DateUtils.getEndOfToday();
                return TransactionDao.sumAmountByTypeBetween(db, transactionType, (int) (start / 1000), (int) (end / 1000));
            }
            case TODAY_SURPLUS: {
                long start = DateUtils.getStartOfToday();
                long end = DateUtils.getEndOfToday();
                // Surplus sums over the range with no type argument, unlike the per-type totals
                // above.
                return TransactionDao.sumAmountBetween(db, (int) (start / 1000), (int) (end / 1000));
            }
            case WEEK_EXPENSE: {
                TransactionType transactionType = TransactionType.EXPENSE;
                // The week cases use the book's week-start day, so for example a Monday start and
                // a Sunday start give different ranges for the same day.
                long start = DateUtils.getWeekStartMillis(weekStart);
                long end = DateUtils.getWeekEndMillis(weekStart);
                return TransactionDao.sumAmountByTypeBetween(db, transactionType, (int) (start / 1000), (int) (end / 1000));
            }
            case WEEK_INCOME: {
                TransactionType transactionType = TransactionType.INCOME;
                long start = DateUtils.getWeekStartMillis(weekStart);
                long end = DateUtils.getWeekEndMillis(weekStart);
                return TransactionDao.sumAmountByTypeBetween(db, transactionType, (int) (start / 1000), (int) (end / 1000));
            }
            case WEEK_TRANSFER: {
                TransactionType transactionType = TransactionType.TRANSFER;
                long start = DateUtils.getWeekStartMillis(weekStart);
                long end = DateUtils.getWeekEndMillis(weekStart);
                return TransactionDao.sumAmountByTypeBetween(db, transactionType, (int) (start / 1000), (int) (end / 1000));
            }
            case WEEK_SURPLUS: {
                long start = DateUtils.getWeekStartMillis(weekStart);
                long end = DateUtils.getWeekEndMillis(weekStart);
                return TransactionDao.sumAmountBetween(db, (int) (start / 1000), (int) (end / 1000));
            }
            case MONTH_EXPENSE: {
                TransactionType transactionType = TransactionType.EXPENSE;
                long start = DateUtils.getDayOfMonthMillis(monthStart);
                long end = DateUtils.getDayOfMonthEndMillis(monthStart);
                return TransactionDao.sumAmountByTypeBetween(db, transactionType, (int) (start / 1000), (int) (end / 1000));
            }
            case MONTH_INCOME: {
                TransactionType transactionType = TransactionType.INCOME;
                long start = DateUtils.getDayOfMonthMillis(monthStart);
                long end = DateUtils.getDayOfMonthEndMillis(monthStart);
                return TransactionDao.sumAmountByTypeBetween(db, transactionType, (int) (start / 1000), (int) (end / 1000));
            }
            case MONTH_TRANSFER: {
                TransactionType transactionType = TransactionType.TRANSFER;
                long start = DateUtils.getDayOfMonthMillis(monthStart);
                long end = DateUtils.getDayOfMonthEndMillis(monthStart);
                return TransactionDao.sumAmountByTypeBetween(db, transactionType, (int) (start / 1000), (int) (end / 1000));
            }
            case MONTH_SURPLUS: {
                long start = DateUtils.getDayOfMonthMillis(monthStart);
                long end = DateUtils.getDayOfMonthEndMillis(monthStart);
                return TransactionDao.sumAmountBetween(db, (int) (start / 1000), (int) (end / 1000));
            }
            case BUDGET_BALANCE: {
                // Remaining budget of the month; sub-category budgets count when secondary
                // categories are on. The month passed is the zero-based Calendar month taken from
                // monthStartCal.
                return BudgetDao.sumLeftAmount(db, currentYear, currentMonth, app.getAccount().isUseSecondaryCategory());
            }
            case ASSETS_NET: {
                // Net assets sum every account balance; total assets sum only positive balances
                // and debt only negative ones.
                return AccountDao.sumBalance(db);
            }
            case ASSETS_TOTAL: {
                return AccountDao.sumPositiveBalance(db);
            }
            case ASSETS_DEBT: {
                return AccountDao.sumNegativeBalance(db);
            }
            case ACCOUNT_CATEGORY_TOTAL: {
                // Sums balances of the accounts of the carried account type only.
                return AccountDao.sumBalanceByType(db, extraAccountType);
            }
            case ACCOUNT: {
                // Read from the account instance held by this item, which was loaded at
                // construction or by fromJson; no query is made here.
                return extraAccount.income;
            }
            case SAVING_TODAY: {
                // Saving figures come from SavingDao; the month and year figures take the book's
                // month-start and year-start settings, so they follow the book's periods rather
                // than calendar months.
                return SavingDao.getTodaySaving(db);
            }
            case SAVING_THIS_MONTH: {
                return SavingDao.getMonthSaving(db, accountBook.getMonthStart());
            }
            case SAVING_THIS_YEAR: {
                return SavingDao.getYearSaving(db, accountBook.getYearStart(), accountBook.getMonthStart());
            }
            default: {
                throw new IllegalArgumentException("unknown value:" + type);
            }
        }
    }

    @Override
    public String getTitle(Context context) {
        // The picker title is the same text the widget shows.
        return buildTitle(context);
    }

    @Override
    public void setSelected(boolean selected) {
        // The time of selection is recorded so getTimestamp can report it; clearing the selection
        // resets it to -1.
        this.checked = selected;
        this.checkedTime = this.checked ? System.currentTimeMillis() : -1;
    }

    @Override
    public boolean isSelected() {
        return checked;
    }

    @Override
    public long getTimestamp() {
        return checkedTime;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only type and the two extras. amount, checked and checkedTime are ignored,
        // so an entry from getAll and a reloaded one from fromJson compare equal when their
        // accounts do.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        WidgetItem that = (WidgetItem) o;
        // Accounts are compared with ObjectUtils.isEqual, so the result depends on how Account
        // defines equality.
        return type == that.type &&
                extraAccountType == that.extraAccountType &&
                ObjectUtils.isEqual(extraAccount, that.extraAccount);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps the two consistent in
        // hash-based collections.
        return ObjectUtils.hash(type, extraAccountType, extraAccount);
    }

    @Override
    public String toString() {
        // Produces the compact JSON form used for storage, for example
        // {"type":61,"extraAccountId":5} for an account entry. Null extras are left out, and null
        // is returned if building the object fails.
        try {
            JSONObject object = new JSONObject();
            object.put("type", type.code);
            if (extraAccountType != null) {
                object.put("extraAccountType", extraAccountType.code);
            }
            if (extraAccount != null) {
                object.put("extraAccountId", extraAccount.id);
            }
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
