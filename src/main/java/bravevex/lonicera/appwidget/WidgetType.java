/*
 * Lists the widget entry kinds, each tied to a fixed integer code grouped in tens by family: 1–4
 * today, 11–14 week, 21–24 month, 31 budget, 41–43 assets, 51 account-type total, 61 single
 * account, 71–73 saving. WidgetItem writes the code to JSON, and fromCode maps it back to a
 * constant.
 */
package bravevex.lonicera.appwidget;

/**
 * 桌面小部件的类型，每个类型对应一种显示类型
 */
public enum WidgetType {
    /**
     * 资产净值
     */
    ASSETS_NET(41),
    /**
     * 总资产
     */
    ASSETS_TOTAL(42),
    /**
     * 总负债
     */
    ASSETS_DEBT(43),
    /**
     * 今日支出
     */
    TODAY_EXPENSE(1),
    /**
     * 今日收入
     */
    TODAY_INCOME(2),
    /**
     * 今日转账
     */
    TODAY_TRANSFER(3),
    /**
     * 今日盈余
     */
    TODAY_SURPLUS(4),
    /**
     * 本周支出
     */
    WEEK_EXPENSE(11),
    /**
     * 本周收入
     */
    WEEK_INCOME(12),
    /**
     * 本周转账
     */
    WEEK_TRANSFER(13),
    /**
     * 本周盈余
     */
    WEEK_SURPLUS(14),
    /**
     * 本月支出
     */
    MONTH_EXPENSE(21),
    /**
     * 本月收入
     */
    MONTH_INCOME(22),
    /**
     * 本月转账
     */
    MONTH_TRANSFER(23),
    /**
     * 本月盈余
     */
    MONTH_SURPLUS(24),
    /**
     * 本月预算可花金额
     */
    BUDGET_BALANCE(31),
    /**
     * 今日存钱
     */
    SAVING_TODAY(71),
    /**
     * 本月存钱
     */
    SAVING_THIS_MONTH(72),
    /**
     * 本年存钱
     */
    SAVING_THIS_YEAR(73),
    /**
     * 账户分类合计
     */
    ACCOUNT_CATEGORY_TOTAL(51),
    /**
     * 账户
     */
    ACCOUNT(61);

    /**
     * Codes are stored in saved widget lists, so changing one would make stored entries decode as
     * a different type or throw. Declaration order is separate from code order and sets the order
     * of WidgetItem.getAll.
     */
    public final int code;

    WidgetType(int code) {
        this.code = code;
    }

    /**
     * The mapping is written out case by case instead of searching values(), so each new constant
     * needs a case here as well.
     */
    public static WidgetType fromCode(int code) {
        switch (code) {
            case 41: {
                return ASSETS_NET;
            }
            case 42: {
                return ASSETS_TOTAL;
            }
            case 43: {
                return ASSETS_DEBT;
            }
            case 1: {
                return TODAY_EXPENSE;
            }
            case 2: {
                return TODAY_INCOME;
            }
            case 3: {
                return TODAY_TRANSFER;
            }
            case 4: {
                return TODAY_SURPLUS;
            }
            case 11: {
                return WEEK_EXPENSE;
            }
            case 12: {
                return WEEK_INCOME;
            }
            case 13: {
                return WEEK_TRANSFER;
            }
            case 14: {
                return WEEK_SURPLUS;
            }
            case 21: {
                return MONTH_EXPENSE;
            }
            case 22: {
                return MONTH_INCOME;
            }
            case 23: {
                return MONTH_TRANSFER;
            }
            case 24: {
                return MONTH_SURPLUS;
            }
            case 31: {
                return BUDGET_BALANCE;
            }
            case 51: {
                return ACCOUNT_CATEGORY_TOTAL;
            }
            case 61: {
                return ACCOUNT;
            }
            case 71: {
                return SAVING_TODAY;
            }
            case 72: {
                return SAVING_THIS_MONTH;
            }
            case 73: {
                return SAVING_THIS_YEAR;
            }
        }
        // Any other code, for example 0 or 5, throws, and WidgetItem.fromJson then fails for the
        // whole stored array.
        throw new IllegalArgumentException("unknown value:" + code);
    }
}
