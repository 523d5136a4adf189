package bravevex.lonicera.model;

import android.database.sqlite.SQLiteDatabase;

import bravevex.lonicera.database.TransactionLinkDao;

/**
 * Represents a sync record
 */
public class SyncRecord {

    public long id;// ID
    public long fromId;// From ID
    public long toId;// To ID
    public HandingChargeType chargeType;
    public long createTime;// Created time


    public SyncRecord() {
    }

    /**
     * id is taken from TransactionLinkDao.generateId on the given database. createTime is in epoch
     * milliseconds from System.currentTimeMillis.
     */
    public SyncRecord(SQLiteDatabase db, long fromId, long toId, HandingChargeType handingChargeType) {
        this.id = TransactionLinkDao.generateId(db);
        this.fromId = fromId;
        this.toId = toId;
        this.chargeType = handingChargeType;
        this.createTime = System.currentTimeMillis();// Created time
    }

}
