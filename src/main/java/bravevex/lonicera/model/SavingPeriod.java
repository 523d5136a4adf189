/*
 * Saving-plan periods with codes 1 to 3 that can be listed, labelled from string resources and
 * turned into an Intent opening the day, month or year saving screen. getLabel picks its string by
 * the int code while createIntent picks its activity by the constant itself, so both switches must
 * be extended together when a period is added.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.content.Intent;

import com.buxiang.jizhang.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.activity.saving.DaySavingActivity;
import bravevex.lonicera.activity.saving.MonthSavingActivity;
import bravevex.lonicera.activity.saving.YearSavingActivity;

/**
 * 存钱计划周期
 *
 */
public enum SavingPeriod {

    /**
     * 一天内（就是今天）
     */
    TODAY(1),

    /**
     * 一月内（就是本月）
     */
    THIS_MONTH(2),

    /**
     * 一年内（就是今年）
     */
    THIS_YEAR(3);

    public final int value;

    SavingPeriod(int value) {
        this.value = value;
    }

    /**
     * Copies the constants in declaration order into a new list typed as Serializable, so TODAY
     * comes first and THIS_YEAR last.
     */
    public static List<Serializable> toList() {
        List<Serializable> result = new ArrayList<>();
        SavingPeriod[] values = values();
        for (int i = 0; i < values.length; i++) {
            result.add(values[i]);
        }
        return result;
    }

    public String getLabel(Context context) {
        String label;
        switch (value) {
            case 1:
                label = context.getResources().getString(R.string.appwidget_saving_today);
                break;
            case 2:
                label = context.getResources().getString(R.string.appwidget_saving_this_month);
                break;
            case 3:
                label = context.getResources().getString(R.string.appwidget_saving_this_year);
                break;
            // Reached only if a constant gets a code other than 1 to 3.
            default:
                throw new IllegalArgumentException("unknown value:" + value);
        }

        return label;
    }

    public Intent createIntent(Context context) {
        Intent intent;
        switch (this) {
            case TODAY:
                intent = new Intent(context, DaySavingActivity.class);
                break;
            case THIS_MONTH:
                intent = new Intent(context, MonthSavingActivity.class);
                break;
            case THIS_YEAR:
                intent = new Intent(context, YearSavingActivity.class);
                break;
            // Reached only by a constant with no case above.
            default:
                throw new IllegalArgumentException("unknown value:" + value);
        }

        return intent;
    }

}
