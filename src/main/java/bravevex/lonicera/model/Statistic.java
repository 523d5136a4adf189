package bravevex.lonicera.model;

import java.io.Serializable;

/**
 * dateUnit defaults to DateUnit.NONE; every other field starts at zero or null.
 */
public class Statistic implements Serializable {
    //名称
    public String name;
    //开始时间
    public long startTime;
    //结束时间
    public long endTime;
    //时间单位
    public DateUnit dateUnit = DateUnit.NONE;
    //总收入
    public double income;
    //总支出
    public double expense;
}
