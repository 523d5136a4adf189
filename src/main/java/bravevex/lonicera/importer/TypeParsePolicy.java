/*
 * Lists the ways an import decides a row's transaction type. Each constant carries a stable
 * numeric code, 1 to 4, that is stored in JSON and turned back into a constant by fromValue.
 * getLabel looks up the display text by that code.
 */
package bravevex.lonicera.importer;

import android.content.Context;

import com.buxiang.jizhang.R;

/**
 * 解析交易类型的策略
 */
public enum TypeParsePolicy {
    /**
     * 根据金额的正负数决定交易类型
     */
    FOLLOW_AMOUNT(1),
    /**
     * 只导入支出交易记录
     */
    ONLY_EXPENSE(2),
    /**
     * 只导入收入交易记录
     */
    ONLY_INCOME(3),
    /**
     * 根据类型列的外部标识
     */
    COLUMN_LABEL(4);

    public final int value;
    TypeParsePolicy(int value) {
        this.value = value;
    }

    /**
     * The reverse of the value field; any code outside 1 to 4 throws IllegalArgumentException.
     */
    public static TypeParsePolicy fromValue(int value) {
        switch (value) {
            case 1:
                return FOLLOW_AMOUNT;
            case 2:
                return ONLY_EXPENSE;
            case 3:
                return ONLY_INCOME;
            case 4:
                return COLUMN_LABEL;
            default:
                throw new IllegalArgumentException("unknown value:" + value);
        }
    }

    public String getLabel(Context context) {
        // Indexes the string array by value - 1, so the array must list labels in code order, with
        // code 1 at index 0.
        return context.getResources().getStringArray(R.array.type_parse_policies)[value - 1];
    }

}
