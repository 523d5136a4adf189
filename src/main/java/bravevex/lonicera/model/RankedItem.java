package bravevex.lonicera.model;

import java.io.Serializable;

public class RankedItem implements Serializable, Comparable {
    public int count;

    public String label;

    public double score;

    public TransactionType type;

    public String note;

    public boolean pinnedFlag;

    public boolean favorite;

    public int priority;

    public int sortKey;

    public int sortIndex;

    public long sequence;

    public boolean enabled;

    public boolean archived;

    public double ratio;

    public long timestamp;

    /**
     * Ascending order: unpinned before pinned, then by type code, then by score. score only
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

        // 3. 同类型按 score 比较
        if (this.score > other.score) return 1;
        if (this.score < other.score) return -1;
        return 0;
    }


    @Override
    public int compareTo(Object other) {
        return compareRank((RankedItem) other);
    }

}
