/*
 * Chart types for the statistics screens, each with a fixed code from 1 to 7. toList supplies all
 * of them for selection, getLabel turns a type into its title from string resources, and
 * createIntent builds an Intent for the activity that draws it. getLabel switches on the int code
 * while createIntent switches on the constant, so a new type needs a case in each.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.content.Intent;

import com.buxiang.jizhang.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.activity.stat.CategoryMonthStatActivity;
import bravevex.lonicera.activity.stat.CategoryStatActivity;
import bravevex.lonicera.activity.stat.DayStatActivity;
import bravevex.lonicera.activity.stat.MonthStatActivity;
import bravevex.lonicera.activity.stat.ProjectCategoryStatActivity;
import bravevex.lonicera.activity.stat.WeekExpenseStatActivity;
import bravevex.lonicera.activity.stat.YearCategoryStatActivity;

/**
 * 统计图表类型
 *
 */
public enum StatType {

    /**
     * 每日趋势
     */
    DAY_TREND(1),

    /**
     * 各周支出
     */
    WEEK_EXPENSE(2),

    /**
     * 本月分类占比
     */
    MONTH_CATEGORY(3),

    /**
     * 今年分类占比
     */
    YEAR_CATEGORY(4),

    /**
     * 各月收支
     */
    YEAR_INOUT(5),

    /**
     * 各月分类收支
     */
    CATEGORY_INOUT(6),

    /**
     * 项目分类占比
     */
    PROJECT(7);

    /**
     * Codes run 1 to 7 in declaration order; getLabel relies on these exact numbers.
     */
    public final int value;

    StatType(int value) {
        this.value = value;
    }

    /**
     * 所有统计图表类型的列表
     */
    public static List<Serializable> toList() {
        // A new list on each call, so callers can change it without touching the enum; the order
        // follows declaration, DAY_TREND first and PROJECT last.
        List<Serializable> result = new ArrayList<>();
        StatType[] values = values();
        for (int i = 0; i < values.length; i++) {
            result.add(values[i]);
        }
        return result;
    }

    public String getLabel(Context context) {
        String label;
        // Label resource names don't follow the constant names: code 5, YEAR_INOUT, uses
        // main_stat_month_bar, and code 1, DAY_TREND, uses main_stat_day_bar.
        switch (value) {
            case 1:
                label = context.getResources().getString(R.string.main_stat_day_bar);
                break;
            case 2:
                label = context.getResources().getString(R.string.main_stat_week_expense);
                break;
            case 3:
                label = context.getResources().getString(R.string.main_stat_category_pie);
                break;
            case 4:
                label = context.getResources().getString(R.string.main_stat_year_pie);
                break;
            case 5:
                label = context.getResources().getString(R.string.main_stat_month_bar);
                break;
            case 6:
                label = context.getResources().getString(R.string.main_stat_category_month_bar);
                break;
            case 7:
                label = context.getResources().getString(R.string.main_stat_project_pie);
                break;
            // Reached only for a code outside 1 to 7.
            default:
                throw new IllegalArgumentException("unknown value:" + value);
        }

        return label;
    }

    public Intent createIntent(Context context) {
        Intent intent;
        // The activity names likewise differ from the constants: YEAR_INOUT opens
        // MonthStatActivity and MONTH_CATEGORY opens CategoryStatActivity.
        switch (this) {
            case DAY_TREND:
                intent = new Intent(context, DayStatActivity.class);
                break;
            case WEEK_EXPENSE:
                intent = new Intent(context, WeekExpenseStatActivity.class);
                break;
            case MONTH_CATEGORY:
                intent = new Intent(context, CategoryStatActivity.class);
                break;
            case YEAR_CATEGORY:
                intent = new Intent(context, YearCategoryStatActivity.class);
                break;
            case YEAR_INOUT:
                intent = new Intent(context, MonthStatActivity.class);
                break;
            case CATEGORY_INOUT:
                intent = new Intent(context, CategoryMonthStatActivity.class);
                break;
            case PROJECT:
                intent = new Intent(context, ProjectCategoryStatActivity.class);
                break;
            // Every constant has a case, so this is reached only if one is added without its own
            // case.
            default:
                throw new IllegalArgumentException("unknown value:" + value);
        }

        return intent;
    }

}
