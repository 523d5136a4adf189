package bravevex.lonicera.model;

import java.io.Serializable;

public class RankedItem implements Serializable, Comparable {
    public int count;

    public String categoryName;

    public double amount;

    public TransactionType type;

    public String note;

    public boolean pinnedFlag;

    public boolean favorite;

    public int subcategoryCount;

    public int sortKey;

    public int sortIndex;

    public long parentCategoryId;

    public boolean hasSubcategories;

    public boolean archived;

    public double parentAmount;

    public long categoryId;

    public String parentCategoryName;

    public int year;

    public int month;

    /**
     * Ascending order: unpinned before pinned, then by type code, then by amount. amount only
     * matters within one type. type must be non-null when the two types differ.
     */
    public int compareRank(RankedItem other) {
        // 1. 先比较置顶状态
        if (this.pinnedFlag && !other.pinnedFlag) return 1;
        if (other.pinnedFlag && !this.pinnedFlag) return -1;

        // 2. 类型不同时按类型的 code 比较
        if (this.type != other.type) {
            if (this.type.code > other.type.code) return 1;
            if (this.type.code < other.type.code) return -1;
            // Distinct types that share a code compare as equal.
            return 0;
        }

        // 3. 同类型按 amount 比较
        if (this.amount > other.amount) return 1;
        if (this.amount < other.amount) return -1;
        return 0;
    }


    @Override
    public int compareTo(Object other) {
        return compareRank((RankedItem) other);
    }

}
