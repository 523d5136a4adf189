/*
 * Stores the per-period rows of installments in InstallmentPeriod. Fields map to columns of other
 * names: accountId holds the installment id, projectId goes to the accountId column, paid is
 * stored as isStopped, settled as isFinished, createTime as datePosted and updateTime as
 * createTime. A period counts as open when isStopped and isFinished are both 0. listDue and
 * sumOutstanding read only open periods, while stopByInstallment sets the stopped flag and
 * purgeStopped acts on stopped periods.
 */
package bravevex.lonicera.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.InstallmentItem;
import bravevex.lonicera.util2.RandomIdGenerator;

public class InstallmentPeriodDao {

    /**
     * In one transaction, deletes the installment transactions of every stopped period, then lets
     * InstallmentTransactionDao remove duplicates; the period rows themselves stay.
     * removeDuplicates runs even when no period is stopped.
     */
    public static void purgeStopped(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            List<Long> stoppedIds = listStoppedIds(db);
            if (stoppedIds != null && !stoppedIds.isEmpty()) {
                InstallmentTransactionDao.deleteByPeriodIds(db, stoppedIds);
            }
            InstallmentTransactionDao.removeDuplicates(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sets isStopped=1 on every period of the installment, whatever its state; no matching rows is
     * not an error.
     */
    public static void stopByInstallment(SQLiteDatabase db, long installmentId) {
        ContentValues values = new ContentValues();
        values.put("isStopped", 1);
        db.update("InstallmentPeriod", values, "installmentId=?", new String[]{String.valueOf(installmentId)});
    }

    public static void insert(SQLiteDatabase db, InstallmentItem period) {
        db.insert("InstallmentPeriod", null, toContentValues(period));
    }

    public static void update(SQLiteDatabase db, InstallmentItem period) {
        ContentValues values = toContentValues(period);
        db.update("InstallmentPeriod", values, "id=?", new String[]{String.valueOf(period.id)});
    }

    /**
     * Inserts one row per period; null or empty input does nothing. No transaction is opened here,
     * so a caller needing all-or-nothing must wrap the call.
     */
    public static void insertAll(SQLiteDatabase db, List<InstallmentItem> periods) {
        if (periods == null || periods.isEmpty()) {
            return;
        }
        for (int i = 0; i < periods.size(); i++) {
            insert(db, periods.get(i));
        }
    }

    /**
     * Ids of stopped periods only; null if the query yields no cursor, and an empty list if none
     * match.
     */
    public static List<Long> listStoppedIds(SQLiteDatabase db) {
        Cursor cursor = db.query("InstallmentPeriod", new String[]{"id"}, "isStopped=1", null, null, null, null);
        if (cursor == null) {
            return null;
        }
        List<Long> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(cursor.getLong(cursor.getColumnIndex("id")));
        }
        cursor.close();
        return list;
    }

    public static long nextId(SQLiteDatabase db) {
        while (true) {
            long id = RandomIdGenerator.nextId();
            InstallmentItem period = getById(db, id);
            if (period == null) {
                return id;
            }
        }
    }

    /**
     * All periods of one installment, lowest period number first.
     */
    public static List<InstallmentItem> listByInstallment(SQLiteDatabase db, long installmentId) {
        Cursor cursor = db.query("InstallmentPeriod", null, "installmentId=?", new String[]{String.valueOf(installmentId)}, null, null, "periodNumber asc");
        return readList(cursor);
    }

    /**
     * Open periods of the installment whose datePosted is at or before the current time in
     * milliseconds, in period order, so datePosted must hold epoch milliseconds for the comparison
     * to hold.
     */
    public static List<InstallmentItem> listDue(SQLiteDatabase db, long repaymentId) {
        Cursor cursor = db.query("InstallmentPeriod", null, "installmentId=? and datePosted<=? and isStopped=0 and isFinished=0", new String[]{String.valueOf(repaymentId), String.valueOf(System.currentTimeMillis())}, null, null, "periodNumber asc");
        return readList(cursor);
    }

    /**
     * Adds principal plus service charge over every open period whose accountId column equals
     * projectId. Example: open periods (100, 5) and (100, 5) give 210; with none it returns 0.
     */
    public static double sumOutstanding(SQLiteDatabase db, long projectId) {
        double remaining = 0;
        List<InstallmentItem> list = readList(db.query("InstallmentPeriod", null, "accountId=? and isStopped=0 and isFinished=0", new String[]{String.valueOf(projectId)}, null, null, null));

        if (list == null || list.isEmpty()) {
            return remaining;
        }
        for (int i = 0; i < list.size(); i++) {
            InstallmentItem item = list.get(i);
            remaining = remaining + item.serviceCharge + item.principal;
        }
        return remaining;
    }

    public static InstallmentItem getById(SQLiteDatabase db, long id) {
        Cursor cursor = db.query("InstallmentPeriod", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        return readOne(cursor);
    }

    private static ContentValues toContentValues(InstallmentItem period) {
        ContentValues values = new ContentValues();
        values.put("id", period.id);
        values.put("installmentId", period.accountId);
        values.put("accountId", period.projectId);

        values.put("principalAmount", period.principal);
        values.put("chargeAmount", period.serviceCharge);
        values.put("periodNumber", period.period);

        values.put("isStopped", period.paid ? 1 : 0);
        values.put("isFinished", period.settled ? 1 : 0);

        values.put("datePosted", period.createTime);
        values.put("createTime", period.updateTime);
        return values;
    }

    /**
     * The cursor must already be on a row; mirrors toContentValues column for column.
     */
    private static InstallmentItem readEntity(Cursor cursor) {
        InstallmentItem period = new InstallmentItem();
        period.id = cursor.getLong(cursor.getColumnIndex("id"));
        period.accountId = cursor.getLong(cursor.getColumnIndex("installmentId"));
        period.projectId = cursor.getLong(cursor.getColumnIndex("accountId"));

        period.principal = cursor.getDouble(cursor.getColumnIndex("principalAmount"));
        period.serviceCharge = cursor.getDouble(cursor.getColumnIndex("chargeAmount"));
        period.period = cursor.getInt(cursor.getColumnIndex("periodNumber"));

        period.paid = cursor.getInt(cursor.getColumnIndex("isStopped")) == 1;
        period.settled = cursor.getInt(cursor.getColumnIndex("isFinished")) == 1;

        period.createTime = cursor.getLong(cursor.getColumnIndex("datePosted"));
        period.updateTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        return period;
    }

    private static InstallmentItem readOne(Cursor c) {
        if (c == null) {
            return null;
        }
        if (!c.moveToNext()) {
            c.close();
            return null;
        }
        InstallmentItem period = readEntity(c);
        c.close();
        return period;
    }

    private static List<InstallmentItem> readList(Cursor c) {
        if (c == null) {
            return null;
        }
        List<InstallmentItem> list = new ArrayList<>();
        while (c.moveToNext()) {
            list.add(readEntity(c));
        }
        c.close();
        return list;
    }

}
