/*
 * Turns one parsed ImportRecord into a stored Transaction, resolving its category, project,
 * merchant and account names to database ids along the way. Each lookup either reuses a matching
 * row, makes a hidden row visible again, or inserts a new one, so importing many rows with the
 * same names shares those rows. All helpers work on the database and Context passed to the
 * constructor. importRecord calls the category lookup twice, parent first, then the other lookups,
 * and sets the amount's sign from the type just before the insert.
 */
package bravevex.lonicera.importer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.buxiang.jizhang.R;

import java.util.Locale;

import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.database.MerchantDao;
import bravevex.lonicera.database.ProjectDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.MerchantItem;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util2.LocaleUtils2;

/**
 * 账单导入器
 */
public class BillImporter {
    /**
     * Used for the locale in keyword matching and for the account-type keyword array resource.
     */
    private Context context;
    private SQLiteDatabase database;

    public BillImporter(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }


    /**
     * 获取或添加项目的id
     */
    private long getOrCreateProjectId(String projectName) {
        // An empty name gives -1, which importRecord stores as the project id with no row created.
        if (TextUtils.isEmpty(projectName)) {
            return -1;
        }

        Project project = ProjectDao.getByName(database, projectName);
        if (project == null) {
            project = new Project(ProjectDao.newId(database), projectName, Visibility.VISIBLE);
            ProjectDao.insert(database, project);
            return project.id;
        }

        // A hidden project with the same name is made visible and saved, so the existing row is
        // reused instead of a second one being added.
        if (project.visibility == Visibility.INVISIBLE) {
            project.visibility = Visibility.VISIBLE;
            ProjectDao.update(database, project);
        }

        return project.id;
    }


    /**
     * 获取或添加账户的id
     */
    private long getOrCreateAccountId(String accountName, String baseCurrencyCode) {
        if (TextUtils.isEmpty(accountName)) {
            return -1;
        }

        Account account = AccountDao.findByName(database, accountName);
        // Only a visible account is reused. When no account has this name, or the match is
        // invisible, a new visible account is inserted with a type guessed from the name and the
        // import's base currency.
        if (account == null || account.visibility == Visibility.INVISIBLE) {
            account = new Account(database, AccountDao.nextUnusedId(database), accountName, resolveAccountType(accountName), 0, Visibility.VISIBLE, baseCurrencyCode);
            AccountDao.insertAccount(database, account);
            return account.id;
        }
        return account.id;
    }

    /**
     * 根据交易类型，获取或添加类别的id
     */
    private long getOrCreateCategory(TransactionType type, long parentId, String categoryName) {
        if (TextUtils.isEmpty(categoryName)) {
            return -1;
        }

        Category2 category = null;
        // A positive parentId limits the search to children of that parent. With -1 (a top-level
        // call, or an empty parent name) the search uses only type and name.
        if (parentId > 0) {
            category = CategoryDao.findByTypeParentName(database, type, parentId, categoryName);
        } else {
            category = CategoryDao.findByTypeAndName(database, type, categoryName);
        }

        if (category == null) {
            // The new category gets the current highest order number among its siblings, or among
            // top-level categories when there is no parent.
            int orderNumber = 0;
            if (parentId > 0) {
                orderNumber = CategoryDao.maxChildOrder(database, parentId);
            } else {
                orderNumber = CategoryDao.maxTopLevelOrder(database);
            }

            category = new Category2(CategoryDao.generateUniqueId(database), categoryName, type, orderNumber, parentId);
            CategoryDao.insert(database, category);
            return category.categoryId;
        }

        // A hidden match is made visible again, and its updateTime is set to the current time in
        // whole seconds since the epoch.
        if (category.visibility.equals(Visibility.INVISIBLE)) {
            category.visibility = Visibility.VISIBLE;
            category.updateTime = (int) (System.currentTimeMillis() / 1000);
            CategoryDao.update(database, category);
        }

        return category.categoryId;
    }


    /**
     * 给交易的金额添加符号
     */
    private void applySignByType(Transaction transaction) {
        // EXPENSE is forced negative, and INCOME and TRANSFER are forced positive, whatever the
        // sign in the file. For example, an expense of 12.5 becomes -12.5 and an income of -3
        // becomes 3. Any other type keeps its amount as read.
        if (transaction.type == TransactionType.EXPENSE) {
            transaction.amount = -1 * Math.abs(transaction.amount);
        } else if (transaction.type == TransactionType.INCOME || transaction.type == TransactionType.TRANSFER) {
            transaction.amount = Math.abs(transaction.amount);
        }
    }

    /**
     * 判断字符串中是否包含字符数组中的任意一个字符串
     */
    private boolean containsAnyKeyword(String str, String[] keywords) {
        // An empty string or an empty keyword list never matches.
        if (TextUtils.isEmpty(str)) {
            return false;
        }

        if (keywords == null || keywords.length <= 0) {
            return false;
        }

        // Both sides are lowercased with the app's locale, so this is a case-insensitive substring
        // test. For example, "Visa Card" matches the keyword "card".
        Locale locale = LocaleUtils2.getLocale(context);
        String lowerCaseStr = str.toLowerCase(locale);

        for (int i = 0; i < keywords.length; i++) {
            String keyword = keywords[i];
            // Empty keywords are skipped because every string contains the empty string, so one
            // blank entry would match everything.
            if (TextUtils.isEmpty(keyword)) {
                continue;
            }
            String lowerCaseKeyword = keyword.toLowerCase(locale);
            if (lowerCaseStr.contains(lowerCaseKeyword)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 获取或创建商家
     */
    private long getOrCreateMerchantId(String merchantName) {
        // Same reuse-or-create pattern as for projects; a hidden merchant has its hidden flag
        // cleared and is saved.
        if (TextUtils.isEmpty(merchantName)) {
            return -1;
        }

        MerchantItem merchantItem = MerchantDao.getByName(database, merchantName);
        if (merchantItem == null) {
            merchantItem = new MerchantItem(MerchantDao.newId(database), merchantName);
            MerchantDao.insert(database, merchantItem);
            return merchantItem.id;
        }

        if (merchantItem.hidden) {
            merchantItem.hidden = false;
            MerchantDao.update(database, merchantItem);
        }

        return merchantItem.id;

    }

    /**
     * 解析出账户的类别
     */
    private AccountType resolveAccountType(String accountName) {
        if (TextUtils.isEmpty(accountName)) {
            return AccountType.CASH;
        }

        // Each array entry is a comma-separated keyword list, and entry i maps to
        // AccountType.fromCode(i + 1).
        String[] keysStrArray = context.getResources().getStringArray(R.array.account_type_keys);

        // Entry 2 is tested first so its keywords win over the earlier entries when a name matches
        // several lists.
        if (BillImporter.this.containsAnyKeyword(accountName, keysStrArray[2].split(","))) { //信用卡
            return AccountType.CREDIT;
        }

        // The first entry, in array order, with any matching keyword decides the type. For
        // example, a name that matches only entry 0 gets code 1.
        for (int i = 0; i < keysStrArray.length; i++) {
            String[] keywords = keysStrArray[i].split(",");
            if (BillImporter.this.containsAnyKeyword(accountName, keywords)) {
                return AccountType.fromCode(i + 1);
            }
        }

        // A name that matches no keyword list defaults to CASH.
        return AccountType.CASH;

    }

    /**
     * 导入一行交易记录
     */
    public void importRecord(ImportRecord record, String baseCurrencyCode) {
        // A null record is ignored without inserting anything.
        if (record == null) {
            return;
        }

        Transaction transaction = new Transaction();
        transaction.id = TransactionDao.newId(database);
        transaction.type = record.type;
        transaction.amount = record.amount;
        transaction.note = record.note;
        transaction.datePosted = record.datePosted;
        // The creation time is copied from the posting date rather than the import time.
        transaction.createTime = transaction.datePosted;

        // The parent is resolved first so that its id can limit the child lookup. If the parent
        // name is empty, cate1Id is -1 and the child is looked up or created as a top-level
        // category.
        long cate1Id = getOrCreateCategory(transaction.type, -1, record.parentCategoryName); //一级类别
        transaction.categoryId = getOrCreateCategory(transaction.type, cate1Id, record.categoryName);
        transaction.projectId = getOrCreateProjectId(record.projectName);
        transaction.revision = getOrCreateMerchantId(record.merchantName);
        transaction.accountId = getOrCreateAccountId(record.accountName, baseCurrencyCode);
        transaction.outAccountId = -1;
        transaction.inAccountId = -1;
        // Currency and base currency are the same and the rate is 1, so no conversion is applied.
        transaction.currencyCode = baseCurrencyCode;
        transaction.baseCurrencyCode = transaction.currencyCode;
        transaction.baseRate = 1;
        // -1 coordinates and a null address mean the record carries no location.
        transaction.latitude = -1;
        transaction.longitude = -1;
        transaction.address = null;

        // Runs after the type is set and before the insert, so the stored sign always follows the
        // type.
        applySignByType(transaction);

        TransactionDao.insert(database, transaction);
    }
}
