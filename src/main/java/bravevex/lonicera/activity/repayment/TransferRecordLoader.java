/*
 * Fills in and normalizes a transfer Transaction so that its two accounts, category, project,
 * merchant, reimbursement link and debt link agree with its transfer subtype. It reads the
 * database and sometimes writes to it. Each load step follows one pattern: keep the attached
 * object if it is acceptable, else look it up by the stored id, else fall back to a default. It
 * then copies that object's id and name into the transaction's flat fields, or resets them to -1
 * and null. The primary account is held in toAccount and feeds the out* fields; the counterpart is
 * held in relatedAccount and feeds the in* fields.
 */
package bravevex.lonicera.activity.repayment;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.buxiang.jizhang.R;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.BlenderDao;
import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.database.MerchantDao;
import bravevex.lonicera.database.ProjectDao;
import bravevex.lonicera.database.RepaymentDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.storage.accountbook.AccountBook;

/**
 * 转账流水记录加载器
 * 使用方法：直接调用各字段loadXX方法完成相关字段初始化
 *
 */
public class TransferRecordLoader {

    private LoniceraApplication application;
    /**
     * Supplies the book's currency code, which is used for the default debt accounts and as the
     * base currency.
     */
    private AccountBook accountHelper;
    private SQLiteDatabase database;
    /**
     * Exchange-rate source used for every rate. When it is null, each rate is set to -1 instead of
     * being converted.
     */
    private ExchangeRates formatter;
    /**
     * The transaction being filled in. Every load method mutates this shared object in place and
     * returns nothing.
     */
    private Transaction transaction;

    public TransferRecordLoader(LoniceraApplication application, AccountBook accountHelper, SQLiteDatabase database,
                                ExchangeRates formatter, Transaction transaction) {
        this.application = application;
        this.accountHelper = accountHelper;
        this.database = database;
        this.formatter = formatter;
        this.transaction = transaction;
    }

    //判断record账户是否为与subtype对应的属主账户
    private boolean isPrimaryRecord(Account account) {
        // A missing or non-visible account never counts as the primary account, so the caller goes
        // on to look up or create another one.
        if (account == null || account.visibility != Visibility.VISIBLE) {
            return false;
        }

        // Per subtype, the primary account is PAYABLE for borrowing, RECEIVABLE for receipt and
        // reimbursement receipt, and neither PAYABLE nor RECEIVABLE for lending, reimbursement
        // lending and repayment.
        switch (transaction.subtype) {
            case TRANSFER_BORROWING:
                if (account.type != AccountType.PAYABLE) {
                    return false;
                }
                break;
            case TRANSFER_LENDING:
            case TRANSFER_REIMBURSEMENT_LENDING:
                if (account.type == AccountType.PAYABLE || account.type == AccountType.RECEIVABLE) {
                    return false;
                }
                break;
            case TRANSFER_REPAYMENT:
                if (account.type == AccountType.PAYABLE || account.type == AccountType.RECEIVABLE) {
                    return false;
                }
                break;
            case TRANSFER_RECEIPT:
            case TRANSFER_REIMBURSEMENT_RECEIPT:
                if (account.type != AccountType.RECEIVABLE) {
                    return false;
                }
                break;
            default:
                // This throws for a non-transfer subtype, so normalizeSubtype must run before any
                // account check.
                throw new IllegalArgumentException("subtype must be transfer!");
        }

        return true;
    }

    //判断record账户是否为与subtype对应的交易方账户
    private boolean isCounterpartRecord(Account account) {
        if (account == null || account.visibility != Visibility.VISIBLE) {
            return false;
        }

        // This mirrors isPrimaryRecord with the roles swapped. Repayment needs a PAYABLE
        // counterpart, lending and reimbursement lending need a RECEIVABLE one, and borrowing and
        // both receipts need an account that is neither.
        switch (transaction.subtype) {
            case TRANSFER_BORROWING:
                if (account.type == AccountType.PAYABLE || account.type == AccountType.RECEIVABLE) {
                    return false;
                }
                break;
            case TRANSFER_REPAYMENT:
                if (account.type != AccountType.PAYABLE) {
                    return false;
                }
                break;
            case TRANSFER_LENDING:
            case TRANSFER_REIMBURSEMENT_LENDING:
                if (account.type != AccountType.RECEIVABLE) {
                    return false;
                }
                break;
            case TRANSFER_RECEIPT:
                if (account.type == AccountType.PAYABLE || account.type == AccountType.RECEIVABLE) {
                    return false;
                }
                break;
            case TRANSFER_REIMBURSEMENT_RECEIPT:
                if (account.type == AccountType.PAYABLE || account.type == AccountType.RECEIVABLE) {
                    return false;
                }
                break;
            default:
                throw new IllegalArgumentException("subtype must be transfer!");
        }

        return true;
    }

    //依次重新加载转账交易的各字段
    public void loadAll() {
        // The order matters. The type and subtype are fixed before matchesTransfer and the account
        // checks use them. clearRecords runs before the two accounts are loaded. formatTexts comes
        // after both accounts, so its rates use their final currencies.
        setTransferType();
        normalizeSubtype();
        absAmount();
        loadTransaction();
        loadProjectName();
        loadAccountName();
        doNothing();
        clearRecords();
        loadPrimary();
        loadCounterpart();
        formatTexts();
        loadBook();
        loadLabel();
    }

    //加载转账交易的属主账户
    public void loadPrimaryAccount(boolean request) {
        // First choice is the attached toAccount; if it does not fit the subtype, the account
        // stored in outAccountId is tried.
        if (!isPrimaryRecord(transaction.toAccount)) {
            long accountId = transaction.outAccountId;
            if (accountId > 0) {
                transaction.toAccount = AccountDao.findById(database, accountId);
            }
        }

        if (!isPrimaryRecord(transaction.toAccount)) {
            if (transaction.subtype.isIncomingTransfer()) {
                // For incoming subtypes, the method reuses the primary account of an earlier
                // transaction with the same subtype. If that account is INVISIBLE, it is made
                // visible again and saved, with updateTime in epoch seconds.
                Transaction refTransaction = TransactionDao.findBySubtype(database, transaction.subtype);
                Account refPrimaryAccount = null;
                if (refTransaction != null && refTransaction.outAccountId > 0) {
                    refPrimaryAccount = AccountDao.findById(database, refTransaction.outAccountId);
                }
                if (refPrimaryAccount != null) {
                    if (refPrimaryAccount.visibility == Visibility.INVISIBLE) {
                        refPrimaryAccount.visibility = Visibility.VISIBLE;
                        refPrimaryAccount.updateTime = (int) (System.currentTimeMillis() / 1000);
                        AccountDao.updateAccount(database, refPrimaryAccount);
                    }
                    transaction.toAccount = refPrimaryAccount;
                } else {
                    // When there is no earlier account, a PAYABLE or RECEIVABLE account named from
                    // a string resource is fetched or created in the book currency. An incoming
                    // subtype not listed here leaves toAccount unchanged.
                    if (transaction.subtype == TransactionSubtype.TRANSFER_BORROWING) {
                        transaction.toAccount = AccountDao.getOrCreateAccount(database, AccountType.PAYABLE, application.getString(R.string.app_transfer_borrowing), accountHelper.currencyCode);
                    } else if (transaction.subtype == TransactionSubtype.TRANSFER_RECEIPT) {
                        transaction.toAccount = AccountDao.getOrCreateAccount(database, AccountType.RECEIVABLE, application.getString(R.string.app_transfer_lending), accountHelper.currencyCode);
                    } else if (transaction.subtype == TransactionSubtype.TRANSFER_REIMBURSEMENT_RECEIPT) {
                        transaction.toAccount = AccountDao.getOrCreateAccount(database, AccountType.RECEIVABLE, application.getString(R.string.app_transfer_reimbursement), accountHelper.currencyCode);
                    }
                }
            } else {
                if (request) {
                    // For other subtypes, the last accessed asset account is used, but only when
                    // the caller asks for a default.
                    transaction.toAccount = AccountDao.findLastAccessedAsset(database);
                }
            }
        }

        if (transaction.toAccount == null) {
            transaction.outAccountId = -1;
            transaction.outCurrencyCode = null;
            transaction.outRate = 0;
            transaction.outAccountName = null;
            transaction.accountBalance = 0;
        } else {
            transaction.outAccountId = transaction.toAccount.id;
            transaction.outAccountName = transaction.toAccount.name;
            // A transfer may not be dated before the account's balance time. For example, with
            // balanceTime 1000 and datePosted 900, the date becomes 1001. The counterpart step can
            // push it later still.
            if (transaction.datePosted < transaction.toAccount.balanceTime) {
                transaction.datePosted = transaction.toAccount.balanceTime + 1;
            }
            // The rate is recomputed only when the account's currency differs from the stored
            // outCurrencyCode. In loadAll, formatTexts recomputes it anyway.
            if (!transaction.toAccount.currencyCode.equals(transaction.outCurrencyCode)) {
                transaction.outCurrencyCode = transaction.toAccount.currencyCode;
                transaction.outRate = formatter != null ? formatter.convert(transaction.currencyCode, transaction.toAccount.currencyCode) : -1;
            }
        }
    }

    //判断category是否为与transaction属于同一类型的转账交易类目
    public boolean matchesTransfer(Category2 category) {
        if (category != null && category.type == transaction.type
                && category.visibility == Visibility.VISIBLE && !category.deprecated) {
            // A category matches when its name equals the subtype's display name.
            if (category.name.equals(transaction.subtype.getName(application))) {
                return true;
            } else {
                // Only for reimbursement lending can a child category also match. It does so
                // through a parent that passes the same type, visibility, deprecation and name
                // checks, which costs one extra database lookup.
                if (transaction.subtype != TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING) {
                    return false;
                }
                if (category.parentId <= 0) {
                    return false;
                }
                Category2 parentCategory = CategoryDao.findById(database, category.parentId);
                if (parentCategory != null && parentCategory.type == transaction.type
                        && parentCategory.visibility == Visibility.VISIBLE && !parentCategory.deprecated) {
                    if (parentCategory.name.equals(transaction.subtype.getName(application))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    public void setTransferType() {
        transaction.type = TransactionType.TRANSFER;
    }

    //加载转账交易的交易方账户
    public void loadCounterpartAccount(boolean request) {
        // Same steps as loadPrimaryAccount, but for relatedAccount and inAccountId, using outgoing
        // subtypes and the reference transaction's inAccountId.
        if (!isCounterpartRecord(transaction.relatedAccount)) {
            long accountId = transaction.inAccountId;
            if (accountId > 0) {
                transaction.relatedAccount = AccountDao.findById(database, accountId);
            }
        }

        if (!isCounterpartRecord(transaction.relatedAccount)) {
            if (transaction.subtype.isOutgoingTransfer()) {
                Transaction refTransaction = TransactionDao.findBySubtype(database, transaction.subtype);
                Account refCounterpartAccount = null;
                if (refTransaction != null && refTransaction.inAccountId > 0) {
                    refCounterpartAccount = AccountDao.findById(database, refTransaction.inAccountId);
                }
                if (refCounterpartAccount != null) {
                    if (refCounterpartAccount.visibility == Visibility.INVISIBLE) {
                        refCounterpartAccount.visibility = Visibility.VISIBLE;
                        refCounterpartAccount.updateTime = (int) (System.currentTimeMillis() / 1000);
                        AccountDao.updateAccount(database, refCounterpartAccount);
                    }
                    transaction.relatedAccount = refCounterpartAccount;
                } else {
                    // Defaults are a RECEIVABLE account for lending, a PAYABLE account for
                    // repayment and a RECEIVABLE account for reimbursement lending. Each is named
                    // from its own string resource.
                    if (transaction.subtype == TransactionSubtype.TRANSFER_LENDING) {
                        transaction.relatedAccount = AccountDao.getOrCreateAccount(database, AccountType.RECEIVABLE, application.getString(R.string.app_transfer_lending), accountHelper.currencyCode);
                    } else if (transaction.subtype == TransactionSubtype.TRANSFER_REPAYMENT) {
                        transaction.relatedAccount = AccountDao.getOrCreateAccount(database, AccountType.PAYABLE, application.getString(R.string.app_transfer_borrowing), accountHelper.currencyCode);
                    } else if (transaction.subtype == TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING) {
                        transaction.relatedAccount = AccountDao.getOrCreateAccount(database, AccountType.RECEIVABLE, application.getString(R.string.app_transfer_reimbursement), accountHelper.currencyCode);
                    }
                }
            } else {
                if (request) {
                    transaction.relatedAccount = AccountDao.findLastAccessedAsset(database);
                }
            }
        }

        if (transaction.relatedAccount == null) {
            transaction.inAccountId = -1;
            transaction.inCurrencyCode = null;
            transaction.inRate = 0;
            transaction.inAccountName = null;
            transaction.inBalance = 0;
        } else {
            transaction.inAccountId = transaction.relatedAccount.id;
            transaction.inAccountName = transaction.relatedAccount.name;
            // This is applied after the primary account's check. For example, with a primary
            // balanceTime of 1000, a counterpart balanceTime of 1500 and datePosted 900, the date
            // ends at 1501.
            if (transaction.datePosted < transaction.relatedAccount.balanceTime) {
                transaction.datePosted = transaction.relatedAccount.balanceTime + 1;
            }
            if (!transaction.relatedAccount.currencyCode.equals(transaction.inCurrencyCode)) {
                transaction.inCurrencyCode = transaction.relatedAccount.currencyCode;
                transaction.inRate = formatter != null ? formatter.convert(transaction.currencyCode, transaction.relatedAccount.currencyCode) : -1;
            }
        }
    }

    public void normalizeSubtype() {
        // A null subtype or a non-transfer subtype both become TRANSFER_BORROWING, so the later
        // switch statements never reach their throwing default.
        if (transaction.subtype == null) {
            transaction.subtype = TransactionSubtype.TRANSFER_BORROWING;
        }
        if (!transaction.subtype.isTransfer()) {
            transaction.subtype = TransactionSubtype.TRANSFER_BORROWING;
        }
    }

    public void absAmount() {
        // A transfer stores a non-negative amount. For example, -250 becomes 250.
        transaction.amount = Math.abs(transaction.amount);
    }

    //加载字段category
    public void loadTransaction() {
        //重新加载category
        if (!matchesTransfer(transaction.category)) {
            long categoryId = transaction.categoryId;
            if (categoryId > 0) {
                transaction.category = CategoryDao.findById(database, categoryId);
            }
        }

        // Fallback is the subtype's own category. For reimbursement lending, its first child is
        // preferred when one exists.
        if (!matchesTransfer(transaction.category)) {
            Category2 category = transaction.subtype.getCategory(application, database);
            if (transaction.subtype == TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING) {
                Category2 reimbursementCategory = CategoryDao.getFirstChild(database, category.categoryId);
                if (reimbursementCategory != null) {
                    transaction.category = reimbursementCategory;
                } else {
                    transaction.category = category;
                }
            } else {
                transaction.category = category;
            }
        }

        // With no category, the category fields are reset and the method returns before any of
        // them is read from a null category.
        if (transaction.category == null) {
            transaction.categoryId = -1;
            transaction.categoryName = null;
            transaction.syncVersion = -1;
            transaction.parentCategoryName = null;
            return;
        }

        transaction.categoryId = transaction.category.categoryId;
        transaction.categoryName = transaction.category.name;
        // syncVersion receives the category's parentId and parentCategoryName receives its code,
        // exactly as assigned here.
        transaction.syncVersion = transaction.category.parentId;
        transaction.parentCategoryName = transaction.category.code;
    }

    //加载字段projectName
    public void loadProjectName() {
        // An attached project is kept as it is. Only a missing one is looked up by projectId, and
        // the project's name is stored in title.
        if (transaction.project == null) {
            long projectId = transaction.projectId;
            if (projectId > 0) {
                transaction.project = ProjectDao.getById(database, projectId);
            }
        }

        if (transaction.project == null) {
            transaction.projectId = -1;
            transaction.title = null;
        } else {
            transaction.projectId = transaction.project.id;
            transaction.title = transaction.project.name;
        }
    }

    //加载字段accountName
    public void loadAccountName() {
        // Despite the method name, this loads the merchant. revision holds the merchant id and
        // merchant receives its name.
        if (transaction.merchantItem == null) {
            long accountId = transaction.revision;
            if (accountId > 0) {
                transaction.merchantItem = MerchantDao.getById(database, accountId);
            }
        }

        if (transaction.merchantItem == null) {
            transaction.revision = -1;
            transaction.merchant = null;
        } else {
            transaction.revision = transaction.merchantItem.id;
            transaction.merchant = transaction.merchantItem.name;
        }
    }

    public void doNothing() {
    }

    //清除字段账户ID、账户名称、账户币种等
    public void clearRecords() {
        transaction.fromAccount = null;
        transaction.accountId = -1;
        transaction.accountCurrencyCode = null;
        transaction.accountRate = 0;
        transaction.accountName = null;
        transaction.baseAmount = 0;
    }

    public void loadPrimary() {
        // Passes true so that a non-incoming subtype without a fitting account gets the last
        // accessed asset account.
        this.loadPrimaryAccount(true);
    }

    public void loadCounterpart() {
        this.loadCounterpartAccount(true);
    }

    public void formatTexts() {
        transaction.baseCurrencyCode = accountHelper.currencyCode;
        //设置当前转账交易对应的基准汇率
        transaction.baseRate = formatter != null ? formatter.convert(transaction.currencyCode, transaction.baseCurrencyCode) : -1;
        if (!TextUtils.isEmpty(transaction.outCurrencyCode)) {
            transaction.outRate = formatter != null ? formatter.convert(transaction.currencyCode, transaction.outCurrencyCode) : -1;
        }
        if (!TextUtils.isEmpty(transaction.inCurrencyCode)) {
            transaction.inRate = formatter != null ? formatter.convert(transaction.currencyCode, transaction.inCurrencyCode) : -1;
        }
    }

    //加载辅助信息
    public void loadBook() {
        // Reimbursement subtypes never carry this link: reimbursement, installmentId and tradeNo
        // are cleared before any lookup.
        if (transaction.subtype.isReimbursementTransfer()) {
            transaction.reimbursement = null;
            transaction.installmentId = -1;
            transaction.tradeNo = null;
            return;
        }

        if (transaction.reimbursement == null) {
            long bookId = transaction.installmentId;
            if (bookId > 0) {
                // installmentId holds the id for a BlenderDao lookup, and tradeNo receives that
                // object's name.
                transaction.reimbursement = BlenderDao.getById(database, bookId);
            }
        }

        if (transaction.reimbursement == null) {
            transaction.installmentId = -1;
            transaction.tradeNo = null;
        } else {
            transaction.installmentId = transaction.reimbursement.id;
            transaction.tradeNo = transaction.reimbursement.name;
        }
    }

    //加载字段debt
    public void loadLabel() {
        // debtId holds the id for a RepaymentDao lookup, and reimbursementNote receives that
        // object's name. The pattern is the same: keep an attached object, else look it up by id,
        // else reset.
        if (transaction.debt == null) {
            long labelId = transaction.debtId;
            if (labelId > 0) {
                transaction.debt = RepaymentDao.getById(database, labelId);
            }
        }

        if (transaction.debt == null) {
            transaction.debtId = -1;
            transaction.reimbursementNote = null;
        } else {
            transaction.debtId = transaction.debt.id;
            transaction.reimbursementNote = transaction.debt.name;
        }
    }

}
