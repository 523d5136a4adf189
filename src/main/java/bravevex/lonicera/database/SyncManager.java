/*
 * Records ledger edits as encoded SQL change chunks and keeps a filtered backup copy of each
 * ledger's working database in step with them. syncDatabase diffs the backup against the working
 * database, stores the difference as a BookChunk in the ledger database and replays it on the
 * backup, so the next diff starts from the saved state. syncRecords takes unmerged chunks and
 * replays them on both the working and backup databases, and backupData copies the working
 * database into the backup. All three hold a per-ledger lock from the shared KeyedLock and use the
 * shared savingTasks filter.
 */
package bravevex.lonicera.database;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.schema.ChangeSqlEncoder;
import bravevex.android.sdk.schema.ChangeSqlParser;
import bravevex.android.sdk.schema.SchemaDiffer;
import bravevex.android.sdk.schema.SchemaFilter;
import bravevex.android.sdk.schema.SchemaMigrator;
import bravevex.android.sdk.statement.Statement;
import bravevex.android.sdk.schema2.Column;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.analytics.AnalyticsManager;
import bravevex.lonicera.data.SqliteDbUtils;
import bravevex.lonicera.accountbook.chunk.BookChunk;
import bravevex.lonicera.accountbook.chunk.BookChunkDao;
import bravevex.lonicera.util2.KeyedLock;

/**
 * 数据存储
 * 以差异SQL的方式保存帐本数据的变更，并维护备份数据库
 */
public class SyncManager {

    /**
     * One lock per ledger id; each method that opens transactions takes it and releases it in a
     * finally block, so early returns never leave it held.
     */
    private static final KeyedLock keyLock = new KeyedLock();

    /**
     * 需要保存的
     */
    private static final SchemaFilter savingTasks = new SchemaFilter("Saving");

    static {
        // Answers true for calls without a usable table name, column or column name, false for
        // primary-key columns, and otherwise defers to isMarkedKey: "nMoney" gives true, "money"
        // false, and a primary key named "nId" false because the primary-key check runs first.
        savingTasks.setCallback(new SchemaFilter.FilterCallback() {
            @Override
            public boolean accept(String tableName, Column column) {
                if (TextUtils.isEmpty(tableName)) {
                    return true;
                }

                if (column == null) {
                    return true;
                }

                if (TextUtils.isEmpty(column.name)) {
                    return true;
                }

                if (column.primaryKey) {
                    return false;
                }

                return isMarkedKey(column.name);
            }
        });
    }

    /**
     * 将变更编码后作为一条BookChunk记录保存
     */
    private static void saveRecord(SQLiteDatabase ledgerDb, long userId, String ledgerId, BookChunk.ContentType contentType, List<Statement> changes, int graphVersion) {
        String data;
        try {
            // If encoding fails, the exception is rethrown so the caller commits nothing. If it
            // yields nothing, no chunk is stored and the method returns quietly.
            data = ChangeSqlEncoder.encodeChanges(changes);
        } catch (Exception e) {
            e.printStackTrace();

            throw new RuntimeException(e);
        }

        if (TextUtils.isEmpty(data)) {
            return;
        }

        BookChunk chunk = new BookChunk();
        chunk.id = BookChunkDao.generateUniqueId(ledgerDb);
        chunk.userId = userId;
        chunk.bookId = ledgerId;
        chunk.version = graphVersion;
        chunk.contentType = contentType;
        chunk.data = data;
        chunk.description = null;
        chunk.createTime = System.currentTimeMillis();
        // Keeps chunk times strictly increasing per ledger: if the clock reads 5000 and the latest
        // chunk is at 5500, the new chunk gets 6500.
        long latestCreateTime = BookChunkDao.latestCreateTime(ledgerDb, ledgerId);
        if (chunk.createTime <= latestCreateTime) {
            chunk.createTime = latestCreateTime + 1000L;
        }
        chunk.synced = false;
        chunk.merged = true;//表示这个页自身的变更已经更新到tables中
        BookChunkDao.insert(ledgerDb, chunk);
    }

    /**
     * 将BookChunk中的改动应用到此数据库
     */
    private static void mergeRecords(SQLiteDatabase ledgerDb, List<BookChunk> chunks) {
        if (chunks == null || chunks.isEmpty()) {
            return;
        }
        // Statements from all chunks are concatenated in list order and executed in one call, so
        // later chunks run after earlier ones; chunks whose data parses to nothing are skipped.
        List<Statement> changes = new ArrayList<>(chunks.size() * 10);
        for (int i = 0; i < chunks.size(); i++) {
            BookChunk chunk = chunks.get(i);
            List<Statement> changeList = ChangeSqlParser.parse(chunk.data);
            if (changeList == null || changeList.isEmpty()) {
                continue;
            }

            changes.addAll(changeList);
        }

        SchemaMigrator.execute(ledgerDb, changes);
    }

    /**
     * 将未合并的BookChunk改动合并到工作数据库和备份数据库
     */
    public static void syncRecords(LoniceraApplication app, long userId, String ledgerId) {
        keyLock.lock(ledgerId);
        try {
            SQLiteDatabase db = app.getNamedLedgerDatabase(userId, ledgerId);//帐本合并数据改动记录表
            SQLiteDatabase workDb = app.getNamedDatabase(userId, ledgerId);//工作数据库
            SQLiteDatabase backupDb = app.getDatabasePool().getDatabase(userId, ledgerId);

            // At most 15 chunks are taken per call, so a longer backlog needs further calls to
            // drain.
            int fastMergeMaxSize = 15;//每次最多合并15个BookChunk
            List<BookChunk> chunks = BookChunkDao.listUnmergedUpTo(db, ledgerId, fastMergeMaxSize);
            if (chunks == null || chunks.isEmpty()) {
                return;
            }
            //将最新的同步数据同时添加到工作数据库和备份数据库中
            db.beginTransaction();
            workDb.beginTransaction();
            backupDb.beginTransaction();
            try {
                // Marking merged and replaying on both databases all happen inside the three open
                // transactions, so an exception in any step leaves all three uncommitted when the
                // finally block ends them.
                BookChunkDao.markMerged(db, chunks, true);//将BookChunk merged状态设置成true
                mergeRecords(workDb, chunks);
                mergeRecords(backupDb, chunks);
                // Success is set only if every database still reports an open transaction;
                // returning here skips it, and the finally block ends all three without
                // committing.
                if (!db.inTransaction() || !workDb.inTransaction() || !backupDb.inTransaction()) {
                    return;
                }
                db.setTransactionSuccessful();
                workDb.setTransactionSuccessful();
                backupDb.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                workDb.endTransaction();
                backupDb.endTransaction();
            }
        } finally {
            keyLock.unlock(ledgerId);
        }
    }

    public static void syncAll(LoniceraApplication app, long userId, String ledgerId, BookChunk.ContentType contentType) {
        // Uses the app's named working database as the source and otherwise does exactly what
        // syncDatabase does.
        SQLiteDatabase nowLedgerDb = app.getNamedDatabase(userId, ledgerId);
        syncDatabase(app, nowLedgerDb, userId, ledgerId, contentType);
    }

    /**
     * 将工作区数据库的数据按savingTasks过滤迁移到备份数据库
     */
    public static void backupData(LoniceraApplication app, SQLiteDatabase nowLedgerDb, long userId, String ledgerId) {
        keyLock.lock(ledgerId);
        try {
            SQLiteDatabase backupDb = app.getDatabasePool().getDatabase(userId, ledgerId);
            backupDb.beginTransaction();
            try {
                // The whole filtered migration runs in one backup transaction, so a thrown
                // exception leaves the backup uncommitted.
                SchemaMigrator.migrate(backupDb, nowLedgerDb, savingTasks);
                backupDb.setTransactionSuccessful();
            } finally {
                backupDb.endTransaction();
            }
        } finally {
            keyLock.unlock(ledgerId);
        }
    }

    /**
     * 通过工作区数据库生成差异SQL语句，并将其保存到BookChunk表中，
     * 同时合并到备份表, 完成保存操作。
     */
    public static void syncDatabase(LoniceraApplication app, SQLiteDatabase nowLedgerDb, long userId, String ledgerId, BookChunk.ContentType contentType) {
        keyLock.lock(ledgerId);
        try {
            SQLiteDatabase backupDb = app.getDatabasePool().getDatabase(userId, ledgerId); // 备份数据的数据库，其中的差异即为需要保存更改
            SQLiteDatabase db = app.getNamedLedgerDatabase(userId, ledgerId); // 同步数据动作的数据库
            // An empty working database is only logged; no chunk is saved and the backup is left
            // untouched.
            if (SqliteDbUtils.hasNoUserTables(nowLedgerDb)) { //工作数据库为空，不进行操作
                AnalyticsManager.logEvent(app, "event_error_work_db_null");//空的数据库不应该保存到数据
                return;
            }
            // A backup without tables is first filled from the working database, so the diff below
            // compares against a populated copy.
            if (SqliteDbUtils.hasNoUserTables(backupDb)) { //如果备份数据为空，从nowLedgerDb迁移数据到backupDb
                AnalyticsManager.logEvent(app, "event_error_backup_db_null");
                SchemaMigrator.migrateLegacy(backupDb, nowLedgerDb, savingTasks);
            }
            List<Statement> changeList = SchemaDiffer.diff(backupDb, nowLedgerDb, savingTasks);//backupDb和nowLedgerDb对比得到的差异语句
            if (changeList == null || changeList.isEmpty()) {//没有差异，说明没有数据需要保存
                return;
            }

            // Saving the chunk and replaying the same changes on the backup run inside these two
            // transactions, so an exception leaves both uncommitted.
            db.beginTransaction();
            backupDb.beginTransaction();
            try {
                // The working database's version is stored as the chunk version.
                saveRecord(db, userId, ledgerId, contentType, changeList, nowLedgerDb.getVersion());
                SchemaMigrator.execute(backupDb, changeList);//执行changeList的语句
                if (!db.inTransaction() || !backupDb.inTransaction()) {
                    return;
                }
                db.setTransactionSuccessful();
                backupDb.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                backupDb.endTransaction();
            }
        } finally {
            keyLock.unlock(ledgerId);
        }
    }

    /**
     * 检验改字段是否需要标记过滤
     * 任意字段名称的开头为“nX”X字母为大写，即为需要被选择的字段，如“nMoney”为需要被考虑的，而“moneyX”则为被排除的
     */
    private static boolean isMarkedKey(String columnName) {
        if (TextUtils.isEmpty(columnName)) {
            return false;
        }

        // Only the first two characters matter: "nA..." passes, while "na..." and "xN..." do not,
        // and names shorter than two characters fail.
        if (columnName.length() < 2) {
            return false;
        }

        char char0 = columnName.charAt(0);
        char char1 = columnName.charAt(1);
        if (char0 == 'n' && Character.isUpperCase(char1)) {
            return true;
        }

        return false;
    }

}
