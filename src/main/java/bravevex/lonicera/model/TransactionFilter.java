/*
 * Holds the criteria for selecting transactions and turns them into an SQL WHERE clause. Callers
 * set public fields or use the add methods. buildWhereClause then joins each active condition with
 * and, consulting the tag and transaction-tag tables when a keyword or ids are set. count and the
 * page iterator pass the filter itself to TransactionDao. Unset numbers use -1 and unset objects
 * use null. Building the clause writes the merged time range back into minDatePosted and
 * maxDatePosted, and copy returns a shallow clone whose lists are shared with the original.
 */
package bravevex.lonicera.model;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.database.TagDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.database.TransactionTagDao;
import bravevex.lonicera.util2.StringUtils;

/**
 * 交易过滤条件
 */
public class TransactionFilter implements Serializable, Cloneable {

    /**
     * 周期ID，大于0时查询该周期内的收支记录
     */
    public long cycleId = -1;

    /**
     * 类型，如果不为空，则查询该类型的收支记录
     */
    public TransactionType type = null;

    /**
     * 子类型，如果不为空，则查询该子类型的收支记录
     */
    public TransactionSubtype subtype = null;

    /**
     * 还款计划ID，大于0时查询该还款计划下的收支记录
     */
    public long repaymentId = -1;

    /**
     * 起始时间
     */
    public long minDatePosted = -1;

    /**
     * 结束时间
     */
    public long maxDatePosted = -1;

    /**
     * 指定最小金额
     */
    public int minAmount = -1;

    /**
     * 指定最大金额
     */
    public int maxAmount = -1;

    /**
     * 指定年份
     */
    public int year = -1;

    /**
     * 指定月份
     */
    public int month = -1;

    /**
     * 指定日
     */
    public int day = -1;

    /**
     * 是否查询未分类的
     */
    public boolean uncategorized = false;

    /**
     * 指定分类ID
     */
    public List<Long> categoryIds = null;

    /**
     * 是否同时匹配父分类为指定分类的交易
     */
    public boolean includeParentCategory = false;

    /**
     * 账户ID
     */
    public long accountId = -1;

    /**
     * 转出账户ID，针对转账交易
     */
    public long outAccountId = -1;

    /**
     * 转入账户ID，针对转账交易
     */
    public long inAccountId = -1;

    /**
     * 账户ID列表，含不大于0的ID时也查询无账户的交易
     */
    public List<Long> accountIds = null;

    /**
     * 项目ID
     */
    public Long projectId = null;

    /**
     * ID列表，按其关联的交易筛选
     */
    public List<Long> ids = null;

    /**
     * 商家ID
     */
    public Long merchantId = null;

    /**
     * 是否显示隐藏账户中的交易
     */
    public boolean showHidden = true;

    /**
     * 是否包含不计入预算的交易
     */
    public boolean includeInBudget = true;

    public long sequence = -1;

    /**
     * 交易范围
     */
    public TransactionScope scope = TransactionScope.SELF;

    /**
     * 交易排序
     */
    public SortOrder sortOrder = SortOrder.DATE_DESC;

    /**
     * 备注关键字
     */
    public String noteKeyword = null;

    /**
     * 通用关键字
     */
    public String keyword = null;

    /**
     * When set, buildWhereClause merges its start and end into minDatePosted and maxDatePosted
     * rather than adding a condition of its own.
     */
    public DateRange timeRange = null;

    /**
     * 原始查询语句
     */
    public String whereClause;

    /**
     * Comma-separated text placed verbatim inside id in (...); when non-empty it becomes the first
     * condition.
     */
    public String idList;

    public String label;

    public boolean exactMatch;

    /**
     * 根据筛选条件查询对应的交易流水总数
     */
    public int count(SQLiteDatabase db) {
        // Delegates to TransactionDao with this filter, so the count reflects whatever fields are
        // set at the moment of the call.
        return TransactionDao.countByFilter(db, this);
    }

    /**
     * 复制对象
     */
    public TransactionFilter copy() {
        try {
            // Object.clone copies fields one level deep. categoryIds, accountIds and ids are
            // therefore shared, so adding to an existing list through the copy also changes the
            // original. The class implements Cloneable, so this call succeeds.
            return (TransactionFilter) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            throw new RuntimeException("clone error.");
        }
    }

    /**
     * 添加一个分类ID
     */
    public void addCategoryId(long categoryId) {
        // Created lazily; a null list adds no category condition.
        if (categoryIds == null) {
            categoryIds = new ArrayList<>();
        }
        // Duplicates are skipped, so each id appears only once in the IN list.
        if (categoryIds.contains(categoryId)) {
            return;
        }
        categoryIds.add(categoryId);
    }

    /**
     * 拼接WHERE查询条件
     */
    public String buildWhereClause(SQLiteDatabase db) {
        // Merges timeRange into the explicit bounds. The later start wins. For the end, a
        // non-positive value counts as unset, so the other value is taken; when both are set, the
        // earlier end wins. Example: maxDatePosted -1 and a range end of 9000 give 9000, while
        // 8000 and 9000 give 8000. The result stays in the fields.
        if (timeRange != null) {
            minDatePosted = Math.max(minDatePosted, timeRange.getStartTime());
            long rangeEndMillis = timeRange.getEndTime();
            if (maxDatePosted <= 0 || rangeEndMillis <= 0) {
                maxDatePosted = Math.max(maxDatePosted, rangeEndMillis);
            } else {
                maxDatePosted = Math.min(maxDatePosted, rangeEndMillis);
            }

        }

        // Each block below adds and only when an earlier block appended something, so the clause
        // never begins with a connector.
        StringBuilder where = new StringBuilder();
        boolean appended = false;

        // idList is inserted verbatim, so it must already be a comma-separated list of ids.
        if (!TextUtils.isEmpty(idList)) {
            where.append("id in (" + idList + ")");
            appended = true;
        }

        // cycleId and repaymentId only apply above 0, so both the -1 default and 0 mean no
        // condition.
        if (cycleId > 0) {
            if (appended) {
                where.append(" and ");
            }
            where.append("cycleId=" + cycleId);
            appended = true;
        }

        if (repaymentId > 0) {
            if (appended) {
                where.append(" and ");
            }
            where.append("repaymentId=" + repaymentId);
            appended = true;
        }

        // type and subtype are compared by their numeric code.
        if (type != null) {
            if (appended) {
                where.append(" and ");
            }
            where.append("type=" + type.code);
            appended = true;
        }

        if (subtype != null) {
            if (appended) {
                where.append(" and ");
            }
            where.append("subtype=" + subtype.code);
            appended = true;
        }

        // Both bounds compare against abs(amount). A value of 0 is a real bound, while -1 disables
        // the bound.
        if (minAmount >= 0) {
            if (appended) {
                where.append(" and ");
            }
            where.append("abs(amount)>=" + minAmount);
            appended = true;
        }

        if (maxAmount >= 0) {
            if (appended) {
                where.append(" and ");
            }
            where.append("abs(amount)<=" + maxAmount);
            appended = true;
        }

        // The fields hold milliseconds, but datePosted is compared in seconds. For example, 5000
        // ms becomes 5, and the int cast drops any remainder.
        if (minDatePosted > 0) {
            if (appended) {
                where.append(" and ");
            }
            where.append("datePosted>=" + (int) (minDatePosted / 1000));
            appended = true;
        }

        if (maxDatePosted > 0) {
            if (appended) {
                where.append(" and ");
            }
            where.append("datePosted<=" + (int) (maxDatePosted / 1000));
            appended = true;
        }

        // year and day must be positive to apply, and they filter on the nYear and nDay columns.
        if (year > 0) {
            if (appended) {
                where.append(" and ");
            }
            where.append("nYear=" + year);
            appended = true;
        }

        // Unlike year and day, month 0 passes this check, so only a negative month disables it.
        if (month >= 0) {
            if (appended) {
                where.append(" and ");
            }
            where.append("nMonth=" + month);
            appended = true;
        }

        if (day > 0) {
            if (appended) {
                where.append(" and ");
            }
            where.append("nDay=" + day);
            appended = true;
        }

        // uncategorized takes precedence over categoryIds, which are ignored when it is set.
        // categoryId<=0 selects transactions without a category.
        if (uncategorized) {
            if (appended) {
                where.append(" and ");
            }
            where.append("categoryId<=0");
            appended = true;
        } else {
            if (categoryIds != null && !categoryIds.isEmpty()) {
                if (appended) {
                    where.append(" and ");
                }
                // Builds two lists: every id goes into the categoryId list, and only positive ids
                // go into the nParentCategoryId list. Example: [5, -1] gives (5,-1) for the first
                // and, after the trailing comma is trimmed, (5) for the second.
                StringBuilder categoryIdStr = new StringBuilder();
                StringBuilder parentCategoryIdStr = new StringBuilder();
                categoryIdStr.append("(");
                parentCategoryIdStr.append("(");
                boolean hasParentCategoryId = false;
                for (int i = 0; i < categoryIds.size(); i++) {
                    long categoryId = categoryIds.get(i);
                    categoryIdStr.append(categoryId);
                    if (i < categoryIds.size() - 1) {
                        categoryIdStr.append(",");
                    }
                    if (categoryId > 0) {
                        parentCategoryIdStr.append(categoryId);
                        if (i < categoryIds.size() - 1) {
                            parentCategoryIdStr.append(",");
                        }

                        hasParentCategoryId = true;
                    }
                }
                categoryIdStr.append(")");
                // A trailing comma remains when the last ids are non-positive. If no id is
                // positive the list stays (), but hasParentCategoryId is then false, so that list
                // is not used.
                if (parentCategoryIdStr.charAt(parentCategoryIdStr.length() - 1) == ',') {
                    parentCategoryIdStr.deleteCharAt(parentCategoryIdStr.length() - 1);
                }
                parentCategoryIdStr.append(")");

                String categoryCondition;
                // With includeParentCategory set, a transaction also matches when its parent
                // category is one of the positive ids.
                if (includeParentCategory && hasParentCategoryId) {
                    categoryCondition = "(categoryId in " + categoryIdStr.toString() + " or " + "nParentCategoryId in " + parentCategoryIdStr.toString() + ")";
                } else {
                    categoryCondition = "categoryId in " + categoryIdStr.toString();
                }
                where.append(categoryCondition);
                appended = true;
            }
        }

        if (accountIds != null && !accountIds.isEmpty()) {
            if (appended) {
                where.append(" and ");
            }
            // Only positive ids enter the list, and any id of 0 or below sets hasZeroId instead.
            // Example: [3, 0] yields (3) with hasZeroId true.
            StringBuilder accountISStr = new StringBuilder();
            boolean hasZeroId = false;
            accountISStr.append("(");
            for (int i = 0; i < accountIds.size(); i++) {
                long accountId = accountIds.get(i);
                if (accountId > 0) {
                    accountISStr.append(accountId);
                    if (i < accountIds.size() - 1) {
                        accountISStr.append(",");
                    }
                } else {
                    hasZeroId = true;
                }
            }
            if (accountISStr.charAt(accountISStr.length() - 1) == ',') {
                accountISStr.deleteCharAt(accountISStr.length() - 1);
            }
            accountISStr.append(")");

            where.append("(");
            where.append("(");
            where.append("accountId in " + accountISStr.toString());
            where.append(" or ");
            where.append("outAccountId in " + accountISStr.toString());
            where.append(" or ");
            where.append("inAccountId in " + accountISStr.toString());
            where.append(")");
            // A non-positive id also selects transactions with no account. That means a
            // non-transfer with accountId<=0, or a transfer with either side <=0. These cases are
            // or-ed with the id matches inside one outer pair of parentheses.
            if (hasZeroId) {
                where.append(" or ");
                where.append("(");
                where.append("type!=" + TransactionType.TRANSFER.code);
                where.append(" and ");
                where.append("accountId<=0");
                where.append(")");

                where.append(" or ");
                where.append("(");
                where.append("type=" + TransactionType.TRANSFER.code);
                where.append(" and ");
                where.append("(");
                where.append("outAccountId<=0");
                where.append(" or ");
                where.append("inAccountId<=0");
                where.append(")");
                where.append(")");
            }
            where.append(")");
            appended = true;
        }

        // accountId, outAccountId and inAccountId add exact matches on top of the accountIds
        // group, so combining them narrows the result further.
        if (accountId > 0) {
            if (appended) {
                where.append(" and ");
            }
            where.append("accountId=" + accountId);
            appended = true;
        }

        if (outAccountId > 0) {
            if (appended) {
                where.append(" and ");
            }
            where.append("outAccountId=" + outAccountId);
            appended = true;
        }

        if (inAccountId > 0) {
            if (appended) {
                where.append(" and ");
            }
            where.append("inAccountId=" + inAccountId);
            appended = true;
        }

        // Hidden-account and out-of-budget transactions are excluded only when the flag is false.
        // The default of true adds nothing.
        if (!showHidden) {
            if (appended) {
                where.append(" and ");
            }
            where.append("nIsHidden=0");
            appended = true;
        }

        if (!includeInBudget) {
            if (appended) {
                where.append(" and ");
            }
            where.append("notIncludedInBudget=0");
            appended = true;
        }

        // null means no merchant condition, while zero or a negative value selects transactions
        // with no merchant. projectId below works the same way.
        if (merchantId != null) {
            if (appended) {
                where.append(" and ");
            }
            if (merchantId <= 0) {
                where.append("merchantId<=0");
            } else {
                where.append("merchantId=" + merchantId);
            }
            appended = true;
        }

        if (projectId != null) {
            if (appended) {
                where.append(" and ");
            }
            if (projectId <= 0) {
                where.append("projectId<=0");
            } else {
                where.append("projectId=" + projectId);
            }
            appended = true;
        }

        // The keyword goes through StringUtils.escapeLike and is matched anywhere in note, with /
        // declared as the LIKE escape character.
        if (!TextUtils.isEmpty(noteKeyword)) {
            if (appended) {
                where.append(" and ");
            }
            where.append("note like '%"
                    + StringUtils.escapeLike(noteKeyword) + "%'" + " escape '/'");
            appended = true;
        }
        // All keyword alternatives are or-ed inside one parenthesized group. The keyword can widen
        // matches within that group, but the group is still and-ed with the other conditions.
        if (!TextUtils.isEmpty(keyword)) {
            if (appended) {
                where.append(" and ");
            }
            where.append("(");
            where.append("(nProjectName like '%"
                    + StringUtils.escapeLike(keyword) + "%'" + " escape '/')");
            where.append(" or ");
            where.append("(nCategoryName like '%"
                    + StringUtils.escapeLike(keyword) + "%'" + " escape '/')");
            where.append(" or ");
            where.append("(note like '%"
                    + StringUtils.escapeLike(keyword) + "%'" + " escape '/')");
            where.append(" or ");
            where.append("(nMerchant like '%"
                    + StringUtils.escapeLike(keyword) + "%'" + " escape '/')");
            where.append(" or ");
            where.append("(nParentCategoryName like '%"
                    + StringUtils.escapeLike(keyword) + "%'" + " escape '/')");
            where.append(" or ");
            where.append("(nAccountName like '%"
                    + StringUtils.escapeLike(keyword) + "%'" + " escape '/')");
            where.append(" or ");
            where.append("(currencyCode like '%"
                    + StringUtils.escapeLike(keyword) + "%'" + " escape '/')");
            where.append(" or ");
            where.append("(nRepaymentName like '%"
                    + StringUtils.escapeLike(keyword) + "%'" + " escape '/')");
            where.append(" or ");
            where.append("(nBlenderName like '%"
                    + StringUtils.escapeLike(keyword) + "%'" + " escape '/')");
            where.append(" or ");
            where.append("(CAST(amount as text) like '%"
                    + StringUtils.escapeLike(keyword) + "%'" + " escape '/')");

            // Tags matching the keyword add their transactions by id. Nothing is added when no
            // tag, or no tagged transaction, is found.
            List<Long> tagIds = TagDao.searchIds(db, keyword);
            if (tagIds != null && !tagIds.isEmpty()) {
                List<Long> transactionIds = TransactionTagDao.findTransactionIdsByTagIds(db, tagIds);
                if (transactionIds != null && !transactionIds.isEmpty()) {
                    where.append(" or ");
                    where.append("(id in (");
                    for (int i = 0; i < transactionIds.size(); i++) {
                        Long transactionId = transactionIds.get(i);
                        where.append(transactionId);
                        if (i < transactionIds.size() - 1) {
                            where.append(",");
                        }
                    }
                    where.append("))");
                }
            }

            // Type and subtype names are resolved through the application instance. When the
            // instance is null, these two alternatives are skipped.
            LoniceraApplication app = LoniceraApplication.getInstance();
            if (app != null) {
                List<Integer> typeCodes = TransactionType.getCodesByName(app, keyword);
                if (typeCodes != null && !typeCodes.isEmpty()) {
                    where.append(" or ");
                    where.append("(type in (");
                    for (int i = 0; i < typeCodes.size(); i++) {
                        Integer typeCode = typeCodes.get(i);
                        where.append(typeCode);
                        if (i < typeCodes.size() - 1) {
                            where.append(",");
                        }
                    }
                    where.append("))");
                }

                List<Integer> subtypeCodes = TransactionSubtype.getCodesByName(app, keyword);
                if (subtypeCodes != null && !subtypeCodes.isEmpty()) {
                    where.append(" or ");
                    where.append("(subtype in (");
                    for (int i = 0; i < subtypeCodes.size(); i++) {
                        Integer subtypeCode = subtypeCodes.get(i);
                        where.append(subtypeCode);
                        if (i < subtypeCodes.size() - 1) {
                            where.append(",");
                        }
                    }
                    where.append("))");
                }
            }

            where.append(")");
            appended = true;
        }

        // Wrapped in parentheses so an or inside whereClause cannot widen the other conditions.
        if (!TextUtils.isEmpty(whereClause)) {
            if (appended) {
                where.append(" and ");
            }
            where.append("(" + whereClause + ")");
            appended = true;
        }

        // Here ids are treated as tag ids and mapped to transaction ids. When none map, the clause
        // ends with an empty id in () list.
        if (this.ids != null && !this.ids.isEmpty()) {
            List<Long> transactionIds = TransactionTagDao.findTransactionIdsByTagIds(db, this.ids);
            if (appended) {
                where.append(" and ");
            }
            where.append(" id in (");
            if (transactionIds != null && !transactionIds.isEmpty()) {
                for (int i = 0; i < transactionIds.size(); i++) {
                    Long transactionId = transactionIds.get(i);
                    where.append(transactionId);
                    if (i < transactionIds.size() - 1) {
                        where.append(",");
                    }
                }
            }
            where.append(")");
        }

        // trim removes the leading space of " id in (" when that is the only condition. An empty
        // string means no conditions at all.
        return where.toString().trim();
    }

    /**
     * 添加账户ID
     */
    public void addAccountId(long accountId) {
        // Lazily created and deduplicated, like addCategoryId.
        if (accountIds == null) {
            accountIds = new ArrayList<>();
        }
        if (accountIds.contains(accountId)) {
            return;
        }
        accountIds.add(accountId);
    }

    /**
     * 分页查询
     */
    public Iterator<List<Transaction>> pageIterator(SQLiteDatabase db) {
        // Each call starts a new iterator at page 0. The filter itself is passed on every page
        // fetch, so changing it mid-iteration affects later pages.
        return new PageIterator(db);
    }

    /**
     * 是否查询该账户
     */
    public boolean containsAccountId(long accountId) {
        // Returns false for a null or empty list, even though such a list puts no account
        // restriction on the query.
        if (accountIds == null || accountIds.isEmpty()) {
            return false;
        }
        return accountIds.contains(accountId);
    }

    @Override
    public Object clone() {
        // Routed through copy, so both methods return the same shallow clone.
        return copy();
    }

    /**
     * 添加一个ID，按其关联的交易筛选
     */
    public void addId(long id) {
        // Unlike addCategoryId and addAccountId, duplicate ids are kept.
        if (ids == null) {
            ids = new ArrayList<>();
        }
        ids.add(id);
    }

    /**
     * Fetches pages of matching transactions from TransactionDao, one page per call to next.
     */
    private final class PageIterator implements Iterator<List<Transaction>> {
        /**
         * The page size also serves as the end test: a page shorter than this ends iteration.
         */
        private final int PAGE_SIZE = 64;
        private int pageIndex = 0;

        private SQLiteDatabase db;
        /**
         * Starts true, so the first next always queries, even when nothing matches.
         */
        private boolean hasNext = true;

        public PageIterator(SQLiteDatabase db) {
            this.db = db;
        }

        @Override
        public boolean hasNext() {
            return hasNext;
        }

        @Override
        public List<Transaction> next() {
            // Example with 128 matches: pages 0 and 1 are full, so hasNext stays true. Page 2 then
            // comes back empty and ends iteration. When the total is a multiple of 64, callers get
            // an empty final page.
            List<Transaction> transactions =
                    TransactionDao.listByFilterPage(db, TransactionFilter.this, pageIndex, PAGE_SIZE);
            // 不足一页说明已取完
            if (transactions != null && transactions.size() >= PAGE_SIZE) {
                hasNext = true;
            } else {
                hasNext = false;
            }
            // Advanced after every fetch; TransactionDao receives this index together with
            // PAGE_SIZE.
            pageIndex++;
            return transactions;
        }

        @Override
        public void remove() {
            // Pages are query results only, so removal is not supported.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * 交易排序
     */
    public enum SortOrder {
        /**
         * 时间从大到小
         */
        DATE_DESC,

        /**
         * 时间从小到大
         */
        DATE_ASC,

        /**
         * 金额从大到小
         */
        AMOUNT_DESC,

        /**
         * 金额从小到大
         */
        AMOUNT_ASC,
    }

    /**
     * 交易范围
     */
    public enum TransactionScope {
        BASE,

        ACCOUNT,

        SELF
    }

}
