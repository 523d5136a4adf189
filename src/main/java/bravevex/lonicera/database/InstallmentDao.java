/*
 * Keeps installment plans in the Installment table and coordinates their periods
 * (InstallmentPeriodDao) and generated transactions (InstallmentTransactionDao). Two flags drive
 * the logic: enabled is stored in isStopped and prepaid in isFinished, and an installment is
 * treated as active only when both are false. Removing or stopping an active installment changes
 * the plan row, marks its periods stopped and deletes its transactions inside one database
 * transaction, so all of these happen or none do. Entity reads go through readOne or readList,
 * which close the cursor.
 */
package bravevex.lonicera.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.g.json.StatInfo;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Installment;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util2.RandomIdGenerator;

public class InstallmentDao {

    /**
     * Deletes the installment; for an active one its periods are also marked stopped and its
     * transactions deleted. An unknown id does nothing. Without the transaction, a failure after
     * deleteById could leave periods and transactions of a plan that no longer exists.
     */
    public static void removeWithPeriods(SQLiteDatabase db, long id) {
        Installment installment = getById(db, id);
        if (installment == null) {
            return;
        }
        db.beginTransaction();
        try {
            deleteById(db, id);
            if (!installment.prepaid && !installment.enabled) {
                InstallmentPeriodDao.stopByInstallment(db, id);
                InstallmentTransactionDao.deleteInstallmentCascade(db, id);
            }
            // If any step above throws, this is skipped and endTransaction rolls everything back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void update(SQLiteDatabase db, Installment installment) {
        ContentValues values = toContentValues(installment);
        db.update("Installment", values, "id=?", new String[]{String.valueOf(installment.id)});
    }

    /**
     * Sets enabled, which writes isStopped=1, then deletes the transactions and stops the periods,
     * all in one transaction. A missing installment, or one with enabled or prepaid already set,
     * is left untouched, so a second call does nothing.
     */
    public static void stop(SQLiteDatabase db, long installmentId) {
        Installment installment = getById(db, installmentId);
        if (installment == null) {
            return;
        }
        if (installment.enabled || installment.prepaid) {
            return;
        }
        db.beginTransaction();
        try {
            installment.enabled = true;
            update(db, installment);

            InstallmentTransactionDao.deleteInstallmentCascade(db, installmentId);
            InstallmentPeriodDao.stopByInstallment(db, installmentId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts only when JsonCacheDao yields a StatInfo for the app's default backup database and
     * its isValid is set; otherwise nothing is stored and the caller gets no signal.
     */
    public static void insertIfEnabled(LoniceraApplication app, SQLiteDatabase db, Installment installment) {
        StatInfo stat = JsonCacheDao.getStat(app.getDefaultBackupDatabase());
        if (stat == null || !stat.isValid) {
            return;
        }
        db.insert("Installment", null, toContentValues(installment));
    }

    /**
     * True if any active installment points to an account that exists and is Visibility.VISIBLE;
     * each active installment costs one AccountDao lookup until a match is found.
     */
    public static boolean hasVisibleAccount(SQLiteDatabase db) {
        List<Installment> all = listAll(db);
        if (all == null || all.isEmpty()) {
            return false;
        }
        for (int i = 0; i < all.size(); i++) {
            Installment ia = all.get(i);
            if (ia.enabled || ia.prepaid) {
                continue;
            }

            Account account = AccountDao.findById(db, ia.accountId);
            if (account != null && account.visibility == Visibility.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same random-draw loop as the other DAOs: retries until getById finds no row.
     */
    public static long nextId(SQLiteDatabase db) {
        while (true) {
            long id = RandomIdGenerator.nextId();
            Installment ia = getById(db, id);
            if (ia == null) {
                return id;
            }
        }
    }

    public static List<Installment> listAll(SQLiteDatabase db) {
        Cursor cursor = db.query("Installment", null, null, null, null, null, null);
        return readList(cursor);
    }

    public static void deleteById(SQLiteDatabase db, long id) {
        db.delete("Installment", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * recordCount holds startPeriod, installmentAccountId holds projectId, orderNumber holds
     * createTimeSec, remainderCollectMethod holds chargeTiming, and roundingPrecision holds
     * decimalMode.decimalPlaces, which readEntity reads back through DecimalKeepMode.fromCode.
     */
    private static ContentValues toContentValues(Installment installment) {
        ContentValues values = new ContentValues();
        values.put("id", installment.id);

        values.put("totalPrincipalAmount", installment.principal);
        values.put("totalChargeAmount", installment.serviceCharge);
        values.put("periodCount", installment.periodCount);
        values.put("recordCount", installment.startPeriod);

        values.put("chargeCollectMethod", installment.collectMode.code);
        values.put("roundingPrecision", installment.decimalMode.decimalPlaces);
        values.put("remainderCollectMethod", installment.chargeTiming.code);

        values.put("firstTime", installment.startTime);

        values.put("isStopped", installment.enabled ? 1 : 0);
        values.put("isFinished", installment.prepaid ? 1 : 0);

        values.put("accountId", installment.accountId);
        values.put("installmentAccountId", installment.projectId);
        values.put("createTime", installment.createTime);
        values.put("orderNumber", installment.createTimeSec);
        return values;
    }

    private static Installment readOne(Cursor c) {
        if (c == null) {
            return null;
        }
        if (!c.moveToNext()) {
            c.close();
            return null;
        }
        Installment installment = readEntity(c);
        c.close();
        return installment;
    }

    /**
     * With no ORDER BY, which row comes back when an account has several installments is not
     * defined by SQLite.
     */
    public static Installment getByAccount(SQLiteDatabase db, long accountId) {
        String sql = "select * from Installment where accountId=? limit 1";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(accountId)});
        return readOne(cursor);
    }

    /**
     * The cursor must already be on a row; each flag reads as true only for a stored 1.
     */
    private static Installment readEntity(Cursor cursor) {
        Installment installment = new Installment();
        installment.id = cursor.getLong(cursor.getColumnIndex("id"));
        installment.principal = cursor.getDouble(cursor.getColumnIndex("totalPrincipalAmount"));
        installment.serviceCharge = cursor.getDouble(cursor.getColumnIndex("totalChargeAmount"));
        installment.periodCount = cursor.getInt(cursor.getColumnIndex("periodCount"));
        installment.startPeriod = cursor.getInt(cursor.getColumnIndex("recordCount"));

        installment.collectMode = Installment.ChargeCollectMode.fromCode(cursor.getInt(cursor.getColumnIndex("chargeCollectMethod")));
        installment.decimalMode = Installment.DecimalKeepMode.fromCode(cursor.getInt(cursor.getColumnIndex("roundingPrecision")));
        installment.chargeTiming = Installment.ChargeTiming.fromCode(cursor.getInt(cursor.getColumnIndex("remainderCollectMethod")));

        installment.startTime = cursor.getLong(cursor.getColumnIndex("firstTime"));

        installment.enabled = cursor.getInt(cursor.getColumnIndex("isStopped")) == 1;
        installment.prepaid = cursor.getInt(cursor.getColumnIndex("isFinished")) == 1;

        installment.accountId = cursor.getLong(cursor.getColumnIndex("accountId"));
        installment.projectId = cursor.getLong(cursor.getColumnIndex("installmentAccountId"));
        installment.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        installment.createTimeSec = cursor.getInt(cursor.getColumnIndex("orderNumber"));
        return installment;
    }

    private static List<Installment> readList(Cursor c) {
        if (c == null) {
            return null;
        }
        List<Installment> list = new ArrayList<>();
        while (c.moveToNext()) {
            list.add(readEntity(c));
        }
        c.close();
        return list;
    }

    /**
     * Unfinished rows (isFinished 0) first, then by orderNumber descending, at most count rows.
     * Example: rows (isFinished 1, order 9), (0, 3), (0, 7) come back as (0, 7), (0, 3), (1, 9).
     */
    public static List<Installment> listByAccount(SQLiteDatabase db, long accountId, int count) {
        String sql = "select * from Installment where accountId=? order by isFinished asc,orderNumber desc  limit ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(accountId), String.valueOf(count)});
        return readList(cursor);
    }

    public static Installment getById(SQLiteDatabase db, long id) {
        Cursor cursor = db.query("Installment", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        return readOne(cursor);
    }

    /**
     * Same ordering and limit as listByAccount, across all accounts.
     */
    public static List<Installment> listRecent(SQLiteDatabase db, int count) {
        String sql = "select * from Installment  order by isFinished asc,orderNumber desc  limit ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(count)});
        return readList(cursor);
    }

}
