/*
 * Defines the SQLite schema of one account book and brings older databases up to schema version
 * 15. onCreate builds every table at its final shape through createAllTables. onUpgrade calls one
 * step per version in ascending order, and each step runs only when the database starts below its
 * target version and the target is reached, so one upgrade can chain several steps. Several tables
 * therefore have two definitions: an early one that later steps extend with ALTER TABLE, and a
 * full one for new databases. Budget period defaults depend on the current book's month start,
 * which is read from the application when the SQL is built.
 */
package bravevex.lonicera.database;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.Calendar;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.data.SqliteDbUtils;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util2.DateUtils;
import bravevex.lonicera.util2.VersionedDatabaseHelper;

/**
 * Each fresh create method has to equal the early table plus every ALTER applied by later steps,
 * with the same defaults, so that new and upgraded databases end up with the same columns.
 */
public class AccountBookDbHelper extends VersionedDatabaseHelper {
    /**
     * Tag for the upgrade log line written in onUpgrade.
     */
    private static final String TAG = "x";

    /**
     * The file and error handler are passed to the parent helper together with 15, the highest
     * target that any step in onUpgrade checks. A new schema version needs this number raised and
     * a matching step added.
     */
    public AccountBookDbHelper(File context, DatabaseErrorHandler errorHandler) {
        super(context, null, 15, errorHandler);
    }

    /**
     * Unlike the later steps, which test oldVersion with <=, this one runs only for a database at
     * exactly version 1. It creates CycleTransaction in its early shape so that the version 3, 10
     * and 11 steps can then add notIncludedInBudget, hasCharge, chargeAmount and chargeFromOut. It
     * must therefore come before them in onUpgrade.
     */
    private static void upgradeFrom1(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (2 <= newVersion && 1 == oldVersion) {
            createCycleTransactionTable(db);
        }
    }

    /**
     * Builds a new database directly at version 15 using the final table shapes, such as
     * createSavingTableWithTime and createCycleTransactionTableV2, rather than the early shapes
     * the upgrade path extends. No statement refers to another table, so the order here is free.
     * Because of IF NOT EXISTS, a table that is already present is left unchanged.
     */
    private static void createAllTables(SQLiteDatabase db) {
        createCategoryTable(db);
        createTagTable(db);
        createTransactionTagTable(db);
        createBillTable(db);
        createProjectTable(db);
        createMerchantTable(db);
        createRepaymentTable(db);
        createBlenderTable(db);
        createUserTransactionTable(db);

        // Saving is created with savingTime already present; an upgraded database only gets that
        // column from the version 5 step.
        createSavingTableWithTime(db);

        createAccountTable(db);
        createAccountBookConfigTable(db);
        createBudgetTable(db);
        createTransactionLinkTable(db);
        // V2 already holds the four columns that upgrades add to CycleTransaction at versions 3,
        // 10 and 11.
        createCycleTransactionTableV2(db);
        createInstallmentTable(db);
        createInstallmentPeriodTable(db);
        createInstallmentTransactionTable(db);
        createAttachFileTable(db);
    }

    /**
     * Version 3 step. It gives Budget period columns whose defaults are computed at upgrade time,
     * so every existing budget row gets the year, month, start, end and creation time of the
     * period current at that moment. It also creates the early Saving table and adds cycle and
     * budget-exclusion columns to the transaction tables.
     */
    private static void upgradeBudgetColumns(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion >= 3 && oldVersion <= 2) {
            // Kept at 1 when the current book cannot be read. Any Throwable from the lookup is
            // printed, and the upgrade goes on with this fallback.
            int monthStart = 1;

            try {
                monthStart = LoniceraApplication.getInstance().getCurrentBook().getMonthStart();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            Calendar calendar = Calendar.getInstance();
            // The calendar is adjusted by DateUtils for monthStart before year and month are read.
            // The same year, month and monthStart then produce the start and end millis, so all
            // four defaults describe one period.
            DateUtils.setDayOfMonthStart(calendar, monthStart);
            int year = DateUtils.getYear(calendar.getTimeInMillis());
            int month = DateUtils.getMonth(calendar.getTimeInMillis());
            long nStartTime = DateUtils.getDayStartMillis(year, month, monthStart);
            long nEndTime = DateUtils.getEndOfMonthDay(year, month, monthStart);

            // The numbers are concatenated into the statement as literal defaults. They are fixed
            // at upgrade time and do not follow later months.
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE Budget ADD year         integer default " + year);
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE Budget ADD month        integer default " + month);
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE Budget ADD nStartTime   long    default " + nStartTime);
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE Budget ADD nEndTime     long    default " + nEndTime);
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE Budget ADD createTime   long    default " + System.currentTimeMillis());

            // Creates Saving without savingTime. For databases older than version 3, this must
            // happen before upgradeSavingTime adds that column in the same run.
            createSavingTable(db);
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE UserTransaction ADD cycleId                    long     default -1");

            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE UserTransaction ADD notIncludedInBudget        integer  default 0");
            // For a database that started at version 1, this relies on CycleTransaction having
            // been created by upgradeFrom1 earlier in the same onUpgrade call.
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE CycleTransaction ADD notIncludedInBudget       integer  default 0");
        }
    }

    /**
     * The id is declared as long rather than INTEGER, so SQLite gives it NUMERIC affinity and it
     * is an ordinary primary key, not an alias for rowid. The last column, nLastTransactionAmount,
     * is the one the version 14 step adds to older tables.
     */
    private static void createCategoryTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS Category("
                + "id                         long primary key,"
                + "parentId                   long,"
                + "name                       text,"
                + "type                       integer,"
                + "visibility                 integer,"
                + "isDeprecated      \t      integer,"
                + "orderNumber                integer,"
                + "createTime                 integer,"
                + "updateTime                 integer,"
                + "accessTime                 integer,"
                + "nParentName                text,"
                + "nParentVisibility          integer,"
                + "nChildCount                integer,"
                + "nTransactionCount          integer,"
                + "nLastTransactionAmount     double"
                + ");";
        // execSQL throws SQLException when a statement fails, so an error here stops table
        // creation instead of being skipped.
        db.execSQL(sql);
    }

    /**
     * Version 4 step. Repayment and Blender are created before UserTransaction gains repaymentId,
     * blenderId and their name columns. Account gains billing fields. Every default equals the one
     * declared in createUserTransactionTable and createAccountTable, so old and new rows look
     * alike.
     */
    private static void upgradeTransactionColumns(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion >= 4 && oldVersion <= 3) {
            createRepaymentTable(db);
            createBlenderTable(db);

            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE UserTransaction ADD subtype                integer default 0");
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE UserTransaction ADD repaymentTime          long    default -1");
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE UserTransaction ADD repaymentId            long    default -1");
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE UserTransaction ADD blenderId              long    default -1");
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE UserTransaction ADD nRepaymentName         text    default ''");
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE UserTransaction ADD nBlenderName           text    default ''");

            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE Account ADD billingDay            integer    default -1");
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE Account ADD repaymentDay          integer    default -1");
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE Account ADD note                  text       default ''");
        }
    }

    /**
     * No upgrade step alters Tag, so this one definition serves new and upgraded databases alike.
     */
    private static void createTagTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS Tag("
                + "id                   long primary key,"
                + "name                 text,"
                + "isDeprecated         integer,"
                + "orderNumber          integer,"
                + "deleted              integer,"
                + "createTime           long,"
                + "updateTime           long,"
                + "accessTime           long,"
                + "nTransactionCount    integer"
                + ");";

        db.execSQL(sql);
    }

    /**
     * Version 5 step. It turns the early Saving table into the layout createSavingTableWithTime
     * builds, and existing rows get savingTime 0.
     */
    private static void upgradeSavingTime(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion >= 5 && oldVersion <= 4) {
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE Saving ADD savingTime  long   default 0");
        }
    }

    /**
     * One row per transaction and tag pair, holding both ids plus the tag name in nTagName.
     */
    private static void createTransactionTagTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS TransactionTag("
                + "id                 long primary key,"
                + "transactionId      long,"
                + "tagId              long,"
                + "nTagName           text"
                + ");";

        db.execSQL(sql);
    }

    /**
     * Version 6 step. Account gets orderNumber -1 and Budget gets autoTransferToNext 0, the same
     * defaults as the fresh definitions. AccountBookConfig is created for databases that predate
     * it.
     */
    private static void upgradeAccountOrder(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion >= 6 && oldVersion <= 5) {
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE Account ADD orderNumber integer default -1");
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE Budget  ADD autoTransferToNext  integer  default 0");
            createAccountBookConfigTable(db);
        }
    }

    /**
     * No upgrade step alters Bill; the tab inside the amount definition is plain whitespace to
     * SQLite.
     */
    private static void createBillTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS Bill("
                + "id                      long   primary  key," // unique id
                + "name                    text,"                 // name of the account bill
                + "amount      \t           double,"            // bill amount
                + "startTime               integer,"        // start time of the bill
                + "repeatType              integer"              // repeat type
                + ");";
        db.execSQL(sql);
    }

    /**
     * Version 8 step. Existing budgets get the code of Visibility.VISIBLE, the same default
     * createBudgetTable declares. No step targets version 7, so a database at version 6 or 7
     * starts its chain here.
     */
    private static void upgradeBudgetVisibility(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion >= 8 && oldVersion <= 7) {
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE Budget ADD visibility integer default " + Visibility.VISIBLE.code);
        }
    }

    /**
     * No upgrade step alters Merchant; deleted is kept as an integer flag column rather than by
     * removing rows.
     */
    private static void createMerchantTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS Merchant("
                + "id                         long   primary  key," // unique id
                + "name                       text,"                 // name of the merchant
                + "deleted                    integer,"             // logical delete
                + "createTime                 long,"        // create time
                + "updateTime                 long,"        // update time
                + "accessTime                 long,"        // access time
                + "nTransactionCount          integer"              // transaction count
                + ");";

        db.execSQL(sql);
    }

    /**
     * Version 9 step. Existing accounts get limitAmount 0, the default in createAccountTable.
     */
    private static void upgradeAccountLimit(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion >= 9 && oldVersion <= 8) {
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE Account ADD limitAmount double default 0");
        }
    }

    /**
     * No upgrade step alters Project; the tabs inside the nType and nAccountId definitions are
     * whitespace to SQLite.
     */
    private static void createProjectTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS Project("
                + "id                         long   primary  key," // unique id
                + "name                       text,"                 // name of the project
                + "visibility                 integer,"         // project visibility
                + "nType             \t\t  integer,"
                + "nCategoryId                long,"
                + "nAccountId          \t\t  long,"
                + "nOutAccountId              long,"
                + "nInAccountId               long,"
                + "nCategoryName              text,"
                + "nAccountName               text,"
                + "nOutAccountName            text,"
                + "nInAccountName             text,"
                + "nTransactions              text,"
                + "nTransactionCount          integer"              // transaction count
                + ");";

        db.execSQL(sql);
    }

    /**
     * Version 10 step. TransactionLink is created, then CycleTransaction gains hasCharge and
     * chargeAmount, both 0 for existing rows as in createCycleTransactionTableV2.
     */
    private static void upgradeCycleCharge(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion >= 10 && oldVersion <= 9) {
            createTransactionLinkTable(db);

            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE CycleTransaction ADD hasCharge integer default 0");
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE CycleTransaction ADD chargeAmount double default 0");
        }
    }

    /**
     * Early CycleTransaction shape, used only by upgradeFrom1. It ends at children, and the
     * version 3, 10 and 11 steps add the remaining columns, so adding those columns here would
     * make the later ALTERs target columns that already exist. currencyCode falls back to 'CNY'
     * for rows inserted without one.
     */
    private static void createCycleTransactionTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS CycleTransaction("
                + "id                     long     primary key,"      // long            unique id
                + "type                   integer,"                   // int             type of the cycle transaction
                + "projectId              long,"
                + "accountId              long,"
                + "outAccountId           long,"
                + "inAccountId            long,"
                + "categoryId      \t      long,"
                + "merchantId             long,"
                + "amount                 double,"                    // double          amount of the cycle transaction
                + "currencyCode           text   default 'CNY',"
                + "baseCurrencyCode       text,"
                + "baseRate               double,"
                + "accountCurrencyCode    text,"
                + "accountRate            double,"
                + "outCurrencyCode        text,"
                + "outRate                double,"
                + "inCurrencyCode         text,"
                + "inRate                 double,"
                + "note                   text,"                      // string          note of the cycle transaction
                + "datePosted             integer,"                   // long - integer  posted date of the transaction
                + "createTime             integer,"
                + "latitude               double,"                    // double          latitude of the transaction location
                + "longitude              double,"                    // double          longitude of the transaction location
                + "address                text,"
                + "cycleName              text,"
                + "cycle                  integer,"                   // integer         cycle of the cycle transaction
                + "totalTimes             integer,"                   // integer         total times of the cycle
                + "nextTime               integer,"                   // long            next time
                + "children               text"                       // string          child transactions
                + ");";
        db.execSQL(sql);
    }

    /**
     * Version 11 step. It creates the three installment tables, and existing rows get
     * chargeFromOut 1 and isBillingDayInCurrent 1, matching the fresh CycleTransaction and Account
     * definitions.
     */
    private static void upgradeCycleInstallment(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion >= 11 && oldVersion <= 10) {
            createInstallmentTable(db);
            createInstallmentPeriodTable(db);
            createInstallmentTransactionTable(db);

            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE CycleTransaction ADD chargeFromOut integer default 1");
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE Account ADD isBillingDayInCurrent integer  default 1");
        }
    }

    /**
     * Early Saving shape without savingTime, used only by the version 3 step. The version 5 step
     * then adds savingTime, which gives the createSavingTableWithTime layout.
     */
    private static void createSavingTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS Saving("
                + "id                      long   primary  key," // unique id
                + "year                    integer," // year
                + "month                   integer," // month
                + "day                     integer," // day of month
                + "budgetAmount      \t   double,"  // budget amount
                + "usedAmount              double,"  // used amount
                + "savingAmount            double"   // saving amount
                + ");";
        db.execSQL(sql);
    }

    /**
     * Version 12 step. Existing transactions get 0 in all three balance columns.
     */
    private static void upgradeAccountBalances(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion >= 12 && oldVersion <= 11) {
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE UserTransaction ADD nAccountBalance double default 0");
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE UserTransaction ADD nInBalance      double default 0");
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE UserTransaction ADD nOutBalance     double default 0");
        }
    }

    /**
     * Created for older databases by the version 4 step together with Blender, since blenderId and
     * nBlenderName here refer to a Blender row.
     */
    private static void createRepaymentTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS Repayment("
                + "id                         long   primary  key," // unique id
                + "name                       text,"                 // name of the account repayment
                + "createTime                 long,"        // create time
                + "orderNumber                integer,"         // order number
                + "visibility                 integer,"         // visibility
                + "type             \t\t  integer,"              // type
                + "isFinal                    integer,"              // repayment final
                + "blenderId                  long,"
                + "nBlenderName               text,"
                + "nTotalAmount               double,"              // repayment total amount
                + "nLeftAmount                double"               // repayment left amount
                + ");";

        db.execSQL(sql);
    }

    /**
     * Version 13 step. Existing accounts get isNotShown 0, the default in createAccountTable.
     */
    private static void upgradeAccountNotShown(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion >= 13 && oldVersion <= 12) {
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE Account ADD isNotShown integer default 0");
        }
    }

    /**
     * Also created by the version 4 step; Repayment and UserTransaction refer to its rows through
     * blenderId.
     */
    private static void createBlenderTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS Blender("
                + "id                         long   primary  key," // unique id
                + "name                       text,"                 // name of the account blender
                + "createTime                 long,"        // create time
                + "orderNumber                integer,"         // order number
                + "visibility                 integer,"         // visibility
                + "nReceivableAmount          double,"     // receivable amount
                + "nPayableAmount             double,"     // payable amount
                + "nSettlementAmount          double"      // settlement amount
                + ");";

        db.execSQL(sql);
    }

    /**
     * Version 14 step. It adds the last column of the fresh Category definition, with 0 for
     * existing categories.
     */
    private static void upgradeCategoryAmount(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion >= 14 && oldVersion <= 13) {
            SqliteDbUtils.execSqlQuietly(db, "ALTER TABLE Category ADD nLastTransactionAmount double default 0");
        }
    }

    /**
     * Full Saving shape for new databases: the createSavingTable columns followed by savingTime.
     * Because of IF NOT EXISTS, it has no effect where Saving already exists.
     */
    private static void createSavingTableWithTime(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS Saving("
                + "id                      long   primary  key," // unique id
                + "year                    integer," // year
                + "month                   integer," // month
                + "day                     integer," // day of month
                + "budgetAmount      \t   double,"  // budget amount
                + "usedAmount              double,"  // used amount
                + "savingAmount            double,"  // saving amount
                + "savingTime              long"     // saving time
                + ");";
        db.execSQL(sql);
    }

    /**
     * Version 15 step, the highest target; it only creates AttachFile. A later schema version
     * would add a method gated on newVersion >= 16 and oldVersion <= 15, append it to onUpgrade,
     * and raise the constructor's 15.
     */
    private static void upgradeSavingSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion >= 15 && oldVersion <= 14) {
            createAttachFileTable(db);
        }
    }

    /**
     * Holds configName and configValue text pairs with an update time; the version 6 step creates
     * it for older databases.
     */
    private static void createAccountBookConfigTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS AccountBookConfig("
                + "id                         long   primary  key," // unique id
                + "configName                 text,"                 // name of the config
                + "configValue                text,"                 // value of the config
                + "updateTime                 long"                  // update time
                + ");";

        db.execSQL(sql);
    }

    /**
     * Uses the same month-start lookup and fallback to 1 as the version 3 step. A Budget table
     * created now gets literal defaults for year, month, nStartTime, nEndTime and createTime, so a
     * row later inserted without those columns receives the period that was current when the table
     * was built, not when the row is inserted.
     */
    private static void createBudgetTable(SQLiteDatabase db) {
        int monthStart = 1;

        try {
            monthStart = LoniceraApplication.getInstance().getCurrentBook().getMonthStart();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        Calendar calendar = Calendar.getInstance();
        DateUtils.setDayOfMonthStart(calendar, monthStart);

        int year = DateUtils.getYear(calendar.getTimeInMillis());
        int month = DateUtils.getMonth(calendar.getTimeInMillis());

        // Already includes autoTransferToNext (version 6) and visibility (version 8), with the
        // defaults those steps use.
        String sql = "CREATE TABLE IF NOT EXISTS Budget("
                + "id                      long   primary  key,"           // long            unique id
                + "categoryId              long,"                           // long            category id
                + "amount      \t           double,"                       // double          amount of the budget
                + "nParentCategoryId       long,"
                + "nCategoryName           text,"
                + "nParentCategoryName     text,"
                + "nOrderNumber            integer,"
                + "nUsedAmount             double,"
                + "nLeftAmount             double,"
                + "nUsedRatio              double,"
                + "nHasParentBudget        integer,"
                + "nCategoryIsDeprecated   integer,"
                + "nCategoryVisibility     integer,"
                + "year                    integer default " + year + ","
                + "month                   integer default " + month + ","
                + "nStartTime              long default " + DateUtils.getDayStartMillis(year, month, monthStart) + ","
                + "nEndTime                long default " + DateUtils.getEndOfMonthDay(year, month, monthStart) + ","
                + "createTime              long default " + System.currentTimeMillis() + ","
                + "autoTransferToNext      integer default 0,"
                + "visibility              integer default " + Visibility.VISIBLE.code
                + ");";

        db.execSQL(sql);
    }

    /**
     * Pairs transactionId with linkId under a type code; the version 10 step creates it for older
     * databases.
     */
    private static void createTransactionLinkTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS TransactionLink("
                + "id                 long primary key,"
                + "transactionId      long,"
                + "linkId             long,"
                + "type      \t      integer,"
                + "createTime         long"
                + ");";

        db.execSQL(sql);
    }

    /**
     * targetId and fileId are text while refId is long; the version 15 step creates it for older
     * databases.
     */
    private static void createAttachFileTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS AttachFile("
                + "id                 long primary key,"
                + "targetId           text,"
                + "targetType      \t  integer,"
                + "fileId             text,"
                + "fileType      \t  integer,"
                + "refId              long,"
                + "visibility      \t  integer,"
                + "createTime         long,"
                + "nLocalPath         text"
                + ");";
        db.execSQL(sql);
    }

    /**
     * Fresh CycleTransaction: the early columns followed by notIncludedInBudget (v3), hasCharge
     * and chargeAmount (v10) and chargeFromOut (v11), with the defaults those steps use.
     */
    private static void createCycleTransactionTableV2(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS CycleTransaction("
                + "id                     long     primary key,"      // long            unique id
                + "type                   integer,"                   // int             type of the cycle transaction
                + "projectId              long,"
                + "accountId              long,"
                + "outAccountId           long,"
                + "inAccountId            long,"
                + "categoryId      \t      long,"
                + "merchantId             long,"
                + "amount                 double,"                    // double          amount of the cycle transaction
                + "currencyCode           text   default 'CNY',"
                + "baseCurrencyCode       text,"
                + "baseRate               double,"
                + "accountCurrencyCode    text,"
                + "accountRate            double,"
                + "outCurrencyCode        text,"
                + "outRate                double,"
                + "inCurrencyCode         text,"
                + "inRate                 double,"
                + "note                   text,"                      // string          note of the cycle transaction
                + "datePosted             integer,"                   // long - integer  posted date of the transaction
                + "createTime             integer,"
                + "latitude               double,"                    // double          latitude of the transaction location
                + "longitude              double,"                    // double          longitude of the transaction location
                + "address                text,"
                + "cycleName              text,"
                + "cycle                  integer,"                   // integer         cycle of the cycle transaction
                + "totalTimes             integer,"                   // integer         total times of the cycle
                + "nextTime               integer,"                   // long            next time
                + "children               text,"                       // string          child transactions
                + "notIncludedInBudget    integer default 0,"
                + "hasCharge              integer default 0,"
                + "chargeAmount           double  default 0,"
                + "chargeFromOut          integer default 1"
                + ");";
        db.execSQL(sql);
    }

    /**
     * InstallmentPeriod and InstallmentTransaction refer to this table through installmentId. No
     * FOREIGN KEY clauses are declared, so SQLite does not enforce these references or cascade
     * deletes between the three tables.
     */
    private static void createInstallmentTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS Installment("
                + "id                         long  primary key,"
                + "totalPrincipalAmount       double,"
                + "totalChargeAmount          double,"
                + "periodCount      \t      integer,"
                + "recordCount      \t      integer,"
                + "chargeCollectMethod        integer,"
                + "roundingPrecision          integer,"
                + "remainderCollectMethod     integer,"
                + "firstTime                  long,"
                + "isStopped                  integer,"
                + "isFinished                 integer,"
                + "accountId                  long,"
                + "installmentAccountId       long,"
                + "createTime                 long,"
                + "orderNumber                integer"
                + ");";
        db.execSQL(sql);
    }

    /**
     * One row per period of an installment, with periodNumber, its own principal and charge, and
     * its stop and finish flags.
     */
    private static void createInstallmentPeriodTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS InstallmentPeriod("
                + "id                         long  primary key,"
                + "installmentId              long,"
                + "accountId                  long,"
                + "principalAmount            double,"
                + "chargeAmount               double,"
                + "periodNumber               integer,"
                + "isStopped                  integer,"
                + "isFinished                 integer,"
                + "datePosted                 long,"
                + "createTime                 long"
                + ");";
        db.execSQL(sql);
    }

    /**
     * Links an installment and one of its periods to a transactionId, with recordType saying what
     * kind of record it is.
     */
    private static void createInstallmentTransactionTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS InstallmentTransaction("
                + "id                         long  primary key,"
                + "installmentId              long,"
                + "periodId                   long,"
                + "transactionId              long,"
                + "recordType                 integer,"
                + "createTime                 long"
                + ");";
        db.execSQL(sql);
    }

    /**
     * Fresh UserTransaction with every column the upgrades add: cycleId and notIncludedInBudget
     * (v3), subtype through nBlenderName (v4) and the three balance columns (v12).
     */
    private static void createUserTransactionTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS UserTransaction("
                + "id                     long     primary key,"      // long            unique id
                + "type                   integer,"                   // int             type of the transaction
                + "projectId              long,"
                + "accountId              long,"
                + "outAccountId           long,"
                + "inAccountId            long,"
                + "categoryId      \t      long,"
                + "merchantId             long,"
                + "amount                 double,"                    // double          amount of the transaction
                + "currencyCode           text   default 'CNY',"
                + "baseCurrencyCode       text,"
                + "baseRate               double,"
                + "accountCurrencyCode    text,"
                + "accountRate            double,"
                + "outCurrencyCode        text,"
                + "outRate                double,"
                + "inCurrencyCode         text,"
                + "inRate                 double,"
                + "note                   text,"                      // string          note of the transaction
                + "datePosted             integer,"                   // long - integer  posted date of the transaction
                + "createTime             integer,"
                + "latitude               double,"                    // double          latitude of the transaction location
                + "longitude              double,"                    // double          longitude of the transaction location
                + "address                text,"
                + "nBaseAmount            double,"                   // double          base amount of the transaction
                + "nAccountAmount         double,"                   // double          account amount of the transaction
                + "nOutAmount             double,"                   // double          out amount of the transaction
                + "nInAmount              double,"                   // double          in amount of the transaction
                + "nYear                  integer,"                   // integer         year of the transaction
                + "nMonth                 integer,"                   // integer         month of the transaction
                + "nDay                   integer,"                   // integer         day of the transaction
                + "nIsHidden              integer,"                   // integer         hidden state of the transaction
                + "nParentCategoryId      long,"
                + "nCategoryName          text,"
                + "nParentCategoryName    text,"
                + "nProjectName           text,"
                + "nAccountName           text,"
                + "nOutAccountName        text,"
                + "nInAccountName         text,"
                + "nMerchant              text,"
                + "cycleId                long    default -1,"
                + "notIncludedInBudget    integer default 0,"
                + "subtype                integer default 0,"
                + "repaymentTime          long    default -1,"
                + "repaymentId            long    default -1,"
                + "blenderId              long    default -1,"
                + "nRepaymentName         text    default '',"
                + "nBlenderName           text    default '',"
                + "nAccountBalance        double,"
                + "nInBalance             double,"
                + "nOutBalance            double"
                + ");";

        db.execSQL(sql);
    }

    /**
     * Fresh Account with billingDay, repaymentDay and note (v4), orderNumber (v6), limitAmount
     * (v9), isBillingDayInCurrent (v11) and isNotShown (v13), all with the defaults the upgrade
     * steps use.
     */
    private static void createAccountTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS Account("
                + "id                   long   primary  key," // long,              unique account id
                + "name                 text,"                   // string,            account name
                + "type      \t        integer,"              // int,               account type
                + "createTime           integer,"        // long - integer     account create time
                + "balanceTime          integer,"       // long - integer     account balance time
                + "updateTime           integer,"       // long - integer     account update time
                + "accessTime           integer,"       // long - integer     account access time
                + "isHidden      \t    integer,"           // int,               account hide flag
                + "balance              double,"               // double,            account current balance
                + "limitAmount          double    default 0,"               // double,            account limit amount
                + "currencyCode         text,"               // string,            account currency code
                + "visibility           integer,"         // int,               account visibility, used to show or hide the account
                + "nRealBalance         double,"           // real balance of an account
                + "nFlowin              double,"                // flow into the account
                + "nFlowout             double,"               // flow out of the account
                + "nBaseRealBalance     double,"       // real balance in the base currency
                + "nNumTransactions     integer,"        // int,               number of transactions in account
                + "nNumForeignTransactions     integer,"        // int,               number of foreign transactions in account
                + "billingDay           integer    default -1,"
                + "repaymentDay         integer    default -1,"
                + "note                 text       default '',"
                + "orderNumber          integer    default -1,"
                + "isBillingDayInCurrent    integer    default 1,"
                + "isNotShown      \t    integer default 0"
                + ");";

        db.execSQL(sql);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No upgrade step runs after this here, so createAllTables alone has to produce the
        // version 15 layout.
        createAllTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every step needs oldVersion < N <= newVersion for its target N. When oldVersion is not
        // below newVersion, no step matches and only this log line happens.
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        // Steps run in ascending target order and each checks its own range, so a jump covers
        // every version in between. Example: oldVersion 9 and newVersion 15 skips the first seven
        // steps (upgradeFrom1 needs exactly 1, the others need oldVersion 8 or less) and runs the
        // six steps for versions 10 through 15.
        upgradeFrom1(db, oldVersion, newVersion);
        upgradeBudgetColumns(db, oldVersion, newVersion);
        upgradeTransactionColumns(db, oldVersion, newVersion);
        upgradeSavingTime(db, oldVersion, newVersion);
        upgradeAccountOrder(db, oldVersion, newVersion);
        upgradeBudgetVisibility(db, oldVersion, newVersion);
        upgradeAccountLimit(db, oldVersion, newVersion);
        upgradeCycleCharge(db, oldVersion, newVersion);
        upgradeCycleInstallment(db, oldVersion, newVersion);

        // These four steps only add columns or tables that no other step touches, so each depends
        // only on the table it alters already existing.
        upgradeAccountBalances(db, oldVersion, newVersion);
        upgradeAccountNotShown(db, oldVersion, newVersion);
        upgradeCategoryAmount(db, oldVersion, newVersion);
        upgradeSavingSchema(db, oldVersion, newVersion);
    }
}
