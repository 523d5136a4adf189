/*
 * Defines the fixed set of widget shortcut actions, each tied to a stable integer code from 1 to
 * 16. fromCode turns a stored code back into its constant. The same code also indexes the
 * shortcut_actions string array to give the display name. getShortcutTitle builds a formatted
 * title for some actions and returns null for the rest.
 */
package bravevex.lonicera.appwidget;

import android.content.Context;

import com.buxiang.jizhang.R;

public enum ShortcutAction {
    //记一笔
    ADD_TRANSACTION(1),

    //记报销款
    ADD_REIMBURSEMENT(2),

    //搜索交易
    SEARCH_TRANSACTION(3),

    //过滤交易
    FILTER_TRANSACTION(4),

    //查看交易
    VIEW_TRANSACTION(5),

    //帐户
    VIEW_ACCOUNT(6),

    //统计
    VIEW_STATISTICS(7),

    //预算
    VIEW_BUDGET(8),

    //小金库
    VIEW_SAVING(9),

    //报销款
    VIEW_REIMBURSEMENT(10),

    //分期
    VIEW_INSTALLMENT(11),

    //借入
    VIEW_BORROWING(12),

    //借出
    VIEW_LENDING(13),

    //循环交易
    CYCLE_TRANSACTION(14),

    //对方
    FINANCIAL_CONTACT(15),

    /**
     * Highest code, 16, so the shortcut_actions array needs at least 16 entries for getActionName
     * to find a name for every constant.
     */
    VIEW_EXCHANGE_RATE(16);

    /**
     * Stable number for each action, running 1 to 16 in declaration order; fromCode and
     * getActionName both depend on these exact values, so a new constant needs a new case and a
     * new array entry.
     */
    public final int code;

    private ShortcutAction(int code) {
        this.code = code;
    }

    /**
     * Inverse of the code field, spelled out case by case rather than derived from ordinal, so
     * reordering constants does not change stored codes; any code outside 1 to 16, including 0 or
     * a negative value, throws IllegalArgumentException.
     */
    public static ShortcutAction fromCode(int code) {
        switch (code) {
            case 1:
                return ADD_TRANSACTION;
            case 2:
                return ADD_REIMBURSEMENT;
            case 3:
                return SEARCH_TRANSACTION;
            case 4:
                return FILTER_TRANSACTION;
            case 5:
                return VIEW_TRANSACTION;
            case 6:
                return VIEW_ACCOUNT;
            case 7:
                return VIEW_STATISTICS;
            case 8:
                return VIEW_BUDGET;
            case 9:
                return VIEW_SAVING;
            case 10:
                return VIEW_REIMBURSEMENT;
            case 11:
                return VIEW_INSTALLMENT;
            case 12:
                return VIEW_BORROWING;
            case 13:
                return VIEW_LENDING;
            case 14:
                return CYCLE_TRANSACTION;
            case 15:
                return FINANCIAL_CONTACT;
            case 16:
                return VIEW_EXCHANGE_RATE;
            default:
                throw new IllegalArgumentException("unknown value:" + code);
        }
    }

    public String getActionName(Context context) {
        String[] items = context.getResources().getStringArray(R.array.shortcut_actions);
        // The array is zero-based and codes start at 1, so code 1 reads items[0] and code 16 reads
        // items[15]; an array shorter than the highest code throws ArrayIndexOutOfBoundsException.
        return items[code - 1];
    }

    /**
     * Five actions (the four add, search and filter ones plus cycle and exchange rate) return
     * null; every other action formats appwidget_shortcut_select_param with the string naming its
     * section, e.g. VIEW_BUDGET passes app_budget as the argument.
     */
    public String getShortcutTitle(Context context) {
        switch (this) {
            case ADD_TRANSACTION:
                return null;
            case ADD_REIMBURSEMENT:
                return null;
            case SEARCH_TRANSACTION:
                return null;
            case FILTER_TRANSACTION:
                return null;
            case VIEW_TRANSACTION:
                return context.getResources().getString(R.string.appwidget_shortcut_select_param,
                        context.getResources().getString(R.string.app_transaction));
            case VIEW_ACCOUNT:
                return context.getResources().getString(R.string.appwidget_shortcut_select_param,
                        context.getResources().getString(R.string.app_account));
            case VIEW_STATISTICS:
                return context.getResources().getString(R.string.appwidget_shortcut_select_param,
                        context.getResources().getString(R.string.app_stat));
            case VIEW_BUDGET:
                return context.getResources().getString(R.string.appwidget_shortcut_select_param,
                        context.getResources().getString(R.string.app_budget));
            case VIEW_SAVING:
                return context.getResources().getString(R.string.appwidget_shortcut_select_param,
                        context.getResources().getString(R.string.saving));
            case VIEW_REIMBURSEMENT:
                return context.getResources().getString(R.string.appwidget_shortcut_select_param,
                        context.getResources().getString(R.string.app_transfer_reimbursement));
            case VIEW_INSTALLMENT:
                return context.getResources().getString(R.string.appwidget_shortcut_select_param,
                        context.getResources().getString(R.string.installment));
            case VIEW_BORROWING:
                return context.getResources().getString(R.string.appwidget_shortcut_select_param,
                        context.getResources().getString(R.string.app_transfer_borrowing));
            case VIEW_LENDING:
                return context.getResources().getString(R.string.appwidget_shortcut_select_param,
                        context.getResources().getString(R.string.app_transfer_lending));
            case CYCLE_TRANSACTION:
                return null;
            case FINANCIAL_CONTACT:
                return context.getResources().getString(R.string.appwidget_shortcut_select_param,
                        context.getResources().getString(R.string.app_blender));
            case VIEW_EXCHANGE_RATE:
                return null;
            // Every current constant has a case above, so this is reached only by a constant that
            // is not listed.
            default:
                throw new IllegalArgumentException("unknown value:" + code);
        }
    }
}
