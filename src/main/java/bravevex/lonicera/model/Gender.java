/*
 * Gender codes 1 and 2, converted from stored ints by fromValue and turned into display text from
 * a string array.
 */
package bravevex.lonicera.model;

import android.content.Context;

import com.buxiang.jizhang.R;

public enum Gender {

    /**
     * 男性
     */
    MALE(1),

    /**
     * 女性
     */
    FEMALE(2);

    public final int value;

    Gender(int value) {
        this.value = value;
    }

    public static Gender fromValue(int value) {
        switch (value) {
            case 1:
                return MALE;
            case 2:
                return FEMALE;
            default:
                throw new IllegalArgumentException("unknown value:" + value);
        }
    }

    public String getName(Context context) {
        // Indexes the array with value - 1, so its first entry must be the male name and its
        // second the female one.
        return context.getResources().getStringArray(R.array.sexs)[value - 1];
    }
}
