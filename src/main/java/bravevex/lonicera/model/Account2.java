/*
 * Holds one account's credit limit, interest rate, balance, visibility and display order, plus a
 * sort choice for debt queries. The database constructor takes a fresh id from BlenderDao and
 * places the account after the existing ones. The no-argument constructor leaves every field at
 * its default for callers that fill them in.
 */
package bravevex.lonicera.model;

import android.database.sqlite.SQLiteDatabase;

import bravevex.lonicera.database.BlenderDao;

import java.io.Serializable;

/**
 * 账户2
 */
public class Account2 implements Serializable {
    //ID
    public long id;
    //名称
    public String name;
    //额度
    public double creditLimit;
    //利率
    public double interest;
    //创建时间
    public long createTime;
    //可见性
    public Visibility visibility = Visibility.VISIBLE;
    //显示顺序
    public int sortOrder;
    //余额
    public double balance;

    public Account2() {
    }

    public Account2(SQLiteDatabase db, String name) {
        this.id = BlenderDao.generateUniqueId(db);
        this.name = name;
        this.createTime = System.currentTimeMillis();
        // The new account sorts last: with 4 rows counted, it gets sortOrder 5.
        this.sortOrder = BlenderDao.count(db) + 1;
        this.visibility = Visibility.VISIBLE;
    }

    //借贷查询排序
    public enum DebtSort {
        //无
        NONE,
        //应收降序
        RECEIVABLE_DESC,
        //应收升序
        RECEIVABLE_ASC,
        //应付降序
        PAYABLE_DESC,
        //应付升序
        PAYABLE_ASC
    }

    @Override
    public String toString() {
        return name;
    }
}
