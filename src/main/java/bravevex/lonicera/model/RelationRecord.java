/*
 * Links two items by fromId and toId under an ownerId, tagged with a RepaymentComponent type. The
 * full constructor takes its id from InstallmentTransactionDao and sets createTime in
 * milliseconds. The empty constructor leaves every field at its default.
 */
package bravevex.lonicera.model;

import android.database.sqlite.SQLiteDatabase;

import bravevex.lonicera.database.InstallmentTransactionDao;

/**
 * 交易项目之间的关系，如分期付款
 */
public class RelationRecord {
    public long id;

    public long fromId;
    public long toId;
    public long ownerId;

    /**
     * 关联类型
     */
    public RepaymentComponent type;

    /**
     * 创建时间
     */
    public long createTime;

    public RelationRecord() {
    }

    public RelationRecord(SQLiteDatabase database, long fromId, long toId, long ownerId, RepaymentComponent type) {
        this.id = InstallmentTransactionDao.newId(database);
        this.fromId = fromId;
        this.toId = toId;
        this.ownerId = ownerId;
        this.type = type;
        this.createTime = System.currentTimeMillis();
    }

}
