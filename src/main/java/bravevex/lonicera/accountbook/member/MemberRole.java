/*
 * Maps account book member roles to the integers stored in rows and JSON, and to their display
 * labels. fromValue turns an integer back into a role, and getLabel picks a localized name from a
 * string array resource.
 */
package bravevex.lonicera.accountbook.member;

import android.content.Context;

import com.buxiang.jizhang.R;

/**
 * 成员角色
 */
public enum MemberRole {
    /**
     * 观察者
     */
    OBSERVER(0x0008),

    /**
     * 成员
     */
    MEMBER(0x0010),

    /**
     * 管理员
     */
    MANAGER(0x0020);

    public final int value;

    MemberRole(int value) {
        this.value = value;
    }

    /**
     * Any value other than 0x0008, 0x0010 or 0x0020 throws IllegalArgumentException.
     */
    public static MemberRole fromValue(int value) {
        switch (value) {
            case 0x0008:
                return OBSERVER;
            case 0x0010:
                return MEMBER;
            case 0x0020:
                return MANAGER;
            default:
                throw new IllegalArgumentException("unknown value:" + value);
        }
    }

    public String getLabel(Context context) {
        // The array must list labels in the order observer, member, manager, with at least three
        // entries.
        String[] roleLabels = context.getResources().getStringArray(R.array.accountbook_roles);
        switch (value) {
            case 0x0008:
                return roleLabels[0];
            case 0x0010:
                return roleLabels[1];
            case 0x0020:
                return roleLabels[2];
            default:
                throw new IllegalArgumentException("unknown value:" + value);
        }
    }

}
