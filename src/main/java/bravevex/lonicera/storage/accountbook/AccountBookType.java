/*
 * Lists the kinds of account book, each with an integer id from 1 to 8 that is stored in the type
 * column and in JSON. fromId maps an id back to its kind and throws IllegalArgumentException for
 * any other value. getDisplayName reads a string array resource at index id minus one, so the
 * array order must follow the ids.
 */
package bravevex.lonicera.storage.accountbook;

import android.content.Context;

import com.buxiang.jizhang.R;

public enum AccountBookType {

    STANDARD(1), HOME(2), LOVE(3), TRADE(4), BABY(5), TRAVEL(6), DECORATION(7), CAR(8);


    public final int typeId;


    AccountBookType(int typeId) {
        this.typeId = typeId;
    }

    public static AccountBookType fromId(int id) {
        switch (id) {
            case 1:
                return STANDARD;
            case 2:
                return HOME;
            case 3:
                return LOVE;
            case 4:
                return TRADE;
            case 5:
                return BABY;
            case 6:
                return TRAVEL;
            case 7:
                return DECORATION;
            case 8:
                return CAR;
            default:
                throw new IllegalArgumentException("unknown value:" + id);
        }
    }

    public String getDisplayName(Context context) {
        // For example, TRAVEL (id 6) reads index 5 of the array.
        return context.getResources().getStringArray(R.array.accountbook_types)[typeId - 1];
    }

}
