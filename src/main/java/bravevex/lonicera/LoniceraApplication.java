/*
 * Acts as the process-wide registry for the app: it hands out SQLite handles per user or account
 * book, builds shared helpers on demand, and keeps contexts in the user's chosen language. Every
 * database getter follows one pattern: it locks its own cache and reuses the cached handle only
 * while that handle is still open. Otherwise it opens the file through its helper and stores the
 * new handle under the same key. Most default and current getters take their key from the
 * settings' user id and, for named databases, from the current book id. The static instance is set
 * in onCreate, so getInstance and the fallback in from return null before that.
 */
package bravevex.lonicera;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import bravevex.android.sdk.image.DiskCache;
import bravevex.parser.util.Table;
import bravevex.lonicera.analytics.AnalyticsManager;
import bravevex.lonicera.cache.CacheStore;
import bravevex.lonicera.data.DataManager;
import bravevex.lonicera.data.AccountBookFiles;
import bravevex.lonicera.data.SqliteDbUtils;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.storage.accountbook.AccountBookDao;
import bravevex.lonicera.storage.accountbook.AccountBookOpenHelper;
import bravevex.lonicera.accountbook.chunk.BookChunk;
import bravevex.lonicera.accountbook.chunk.BookChunkDao;
import bravevex.lonicera.accountbook.chunk.BookChunkDbHelper;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.g.json.JsonCacheDbHelper;
import bravevex.lonicera.g.json.StatInfo;
import bravevex.lonicera.accountbook.member.BookMemberDbHelper;
import bravevex.lonicera.message.DatabaseHelper;
import bravevex.lonicera.database2.DatabasePool;
import bravevex.lonicera.g.message.ReadMessageDbHelper;
import bravevex.lonicera.database.AccountBookDbHelper;
import bravevex.lonicera.database.AccountBookInitializer;
import bravevex.lonicera.database.CorruptionHandler;
import bravevex.lonicera.database.SyncManager;
import bravevex.lonicera.guess.Guesser;
import bravevex.lonicera.personalized.AppSettings;
import bravevex.lonicera.personalized.SyncSettings;
import bravevex.lonicera.receiver.AlarmScheduler;
import bravevex.lonicera.refresh.RefreshManager;
import bravevex.lonicera.service.AutoBackupHandler;
import bravevex.lonicera.service.AutoSyncHandler;
import bravevex.lonicera.service.MessageServiceScheduler;
import bravevex.lonicera.skin.SkinInstaller;
import bravevex.lonicera.util2.LocaleUtils2;
import bravevex.lonicera.util2.ShortcutHelper;
import bravevex.lonicera.util2.VersionedDatabaseHelper;

public class LoniceraApplication extends Application {

    /**
     * Assigned only in onCreate, after the backup database and skin steps, so it is null for
     * anything that runs before that point.
     */
    private static LoniceraApplication instance;

    public static LoniceraApplication getInstance() {
        return instance;
    }

    //每个应用一个实例就可以
    private DiskCache imageCache;

    /**
     * The cast goes through the locale-aware getApplicationContext override below; if it throws
     * any Throwable, the static instance is used instead, which may still be null before onCreate.
     */
    public static LoniceraApplication from(Context context) {
        LoniceraApplication application = null;
        try {
            application = (LoniceraApplication) context.getApplicationContext();
        } catch (Throwable ignore) {
            application = getInstance();
        }
        return application;
    }

    /**
     * 根据id获取主数据库实例，如果实例不存在或已关闭，则会重新打开
     *
     * @param accountbookId 账本id
     * @return 对应的数据库实例
     */
    public SQLiteDatabase getMainDatabase(long accountbookId) {
        // Locking on the map serializes the check and the open for this cache, so two threads
        // asking for the same id get one handle rather than opening the file twice.
        synchronized (mainDatabases) {
            SQLiteDatabase database = mainDatabases.get(accountbookId);
            if (database != null && database.isOpen()) {
                return database;
            }
            File file = AccountBookFiles.getAccountBookFile(getApplicationContext(), accountbookId);
            database = new AccountBookOpenHelper(file).getWritableDatabase();
            // A handle closed elsewhere stays in the map but fails isOpen, so it is reopened from
            // the same file and this put overwrites the stale entry.
            mainDatabases.put(accountbookId, database);
            return database;
        }
    }

    /**
     * 根据id和工作数据库名称获取数据库实例，如果实例不存在或已关闭，则会重新打开
     *
     * @param accountbookId id
     * @param workDbName    工作数据库名称
     * @return 数据库实例
     */
    public SQLiteDatabase getNamedDatabase(long accountbookId, String workDbName) {
        synchronized (namedDatabases) {
            // The Table is looked up by the (account book id, work db name) pair; the code treats
            // a null result as absent and goes on to open the file.
            SQLiteDatabase database = namedDatabases.get(accountbookId, workDbName);
            if (database != null && database.isOpen()) {
                return database;
            }
            AccountBookDbHelper helper = new AccountBookDbHelper(AccountBookFiles.getWorkDbFile(getApplicationContext(), accountbookId, workDbName), new CorruptionHandler() {
                @Override
                public void onCreate(SQLiteDatabase database) {
                    // The named database is rebuilt from scratch. Its tables in the database pool
                    // are dropped and the chunk database's merged flags are cleared, so chunks are
                    // no longer marked as merged.
                    SqliteDbUtils.dropAllTables(getDatabasePool().getDatabase(accountbookId, workDbName));
                    BookChunkDao.clearMergedFlag(getNamedLedgerDatabase(accountbookId, workDbName), workDbName);
                }
            });
            // Both callbacks are attached before getWritableDatabase at the end, the call that
            // opens the file. A freshly created or downgraded work database gets
            // SyncManager.backupData for this book and name, while an upgrade goes through
            // syncDatabase with NORMAL chunk content.
            helper.setUpgradeListener(new VersionedDatabaseHelper.VersionListener() {
                @Override
                public void onCreate(SQLiteDatabase database) {
                    SyncManager.backupData(LoniceraApplication.this, database, accountbookId, workDbName);
                }

                @Override
                public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
                    SyncManager.syncDatabase(LoniceraApplication.this, database, accountbookId, workDbName, BookChunk.ContentType.NORMAL);
                }

                @Override
                public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
                    SyncManager.backupData(LoniceraApplication.this, database, accountbookId, workDbName);
                }
            });
            database = helper.getWritableDatabase();
            namedDatabases.put(accountbookId, workDbName, database);
            return database;
        }
    }

    /**
     * 根据当前用户id和工作数据库名称获取数据库实例，如果实例不存在或已关闭，则会重新打开
     *
     * @param workDbName 工作数据库名称
     * @return 数据库实例
     */
    public SQLiteDatabase getMainDatabaseByName(String workDbName) {
        // The current user's id fills the account-book-id slot, so the cache key is (userId,
        // workDbName); getCurrentDatabase passes the current book's id as the name.
        return getNamedDatabase(getSettings().getUserId(), workDbName);
    }

    /**
     * mainDatabases is keyed by account book id and namedDatabases by (account book id, work db
     * name); each map is also the lock for its own getter.
     */
    private final Map<Long, SQLiteDatabase> mainDatabases = new HashMap<>();
    private final Table<Long, String, SQLiteDatabase> namedDatabases = new Table<>();

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped in the app-language locale from settings before the
        // Application is attached, so resources resolved through this application use that
        // language.
        super.attachBaseContext(LocaleUtils2.createLocaleContext(base, AppSettings.getInstance(base).getAppLanguage().getLocale()));
    }

    /**
     * 根据id获取账本成员信息数据库实例，如果实例不存在或已关闭，则会重新打开
     *
     * @param accountbookId 账本id
     * @return 账本成员信息数据库实例
     */
    public SQLiteDatabase getMemberDatabase(long accountbookId) {
        synchronized (memberDatabases) {
            SQLiteDatabase database = memberDatabases.get(accountbookId);
            if (database != null && database.isOpen()) {
                return database;
            }
            File file = AccountBookFiles.getMemberDbFile(getApplicationContext(), accountbookId);
            database = new BookMemberDbHelper(file).getWritableDatabase();
            memberDatabases.put(accountbookId, database);
            return database;
        }
    }

    /**
     * Holds the chunk database for one book and work db name, cached in namedLedgerDatabases; the
     * corruption handler in getNamedDatabase uses it to clear merged flags.
     */
    public SQLiteDatabase getNamedLedgerDatabase(long accountbookId, String workDbName) {
        synchronized (namedLedgerDatabases) {
            SQLiteDatabase database = namedLedgerDatabases.get(accountbookId, workDbName);
            if (database != null && database.isOpen()) {
                return database;
            }
            database = new BookChunkDbHelper(AccountBookFiles.getAccountBookChunkFile(getApplicationContext(), accountbookId, workDbName)).getWritableDatabase();
            namedLedgerDatabases.put(accountbookId, workDbName, database);
            return database;
        }
    }

    /**
     * Uses the same keying as getMainDatabaseByName, with the user id in the book-id slot.
     */
    public SQLiteDatabase getLedgerDatabaseByName(String workDbName) {
        return getNamedLedgerDatabase(getSettings().getUserId(), workDbName);
    }

    /**
     * Built on the first call and reused afterwards; the limit is 100L * 1024 * 1024 = 104,857,600
     * bytes, stored in image_cache under the app's cache directory.
     */
    public DiskCache getImageCache() {
        if (imageCache == null) {
            imageCache = new DiskCache(new File(getCacheDir(), "image_cache"), 100L * 1024 * 1024);
        }
        return imageCache;
    }

    /**
     * 根据id获取消息数据库实例，如果实例不存在或已关闭，则会重新打开
     *
     * @param userId 用户id
     * @return 数据库实例
     */
    public SQLiteDatabase getArchiveDatabase(long userId) {
        // Keyed by user id, with the file taken from getMessageDbFile, so each user id maps to one
        // message database.
        synchronized (archiveDatabases) {
            SQLiteDatabase database = archiveDatabases.get(userId);
            if (database != null && database.isOpen()) {
                return database;
            }
            File file = AccountBookFiles.getMessageDbFile(getApplicationContext(), userId);
            database = new DatabaseHelper(file).getWritableDatabase();
            archiveDatabases.put(userId, database);
            return database;
        }
    }

    public SQLiteDatabase getNamedArchiveDatabase(String name) {
        synchronized (namedArchiveDatabases) {
            // The user id is read inside the lock on every call, so after the user changes, the
            // same name maps to a different (userId, name) entry and a different file.
            long userId = getSettings().getUserId();
            SQLiteDatabase database = namedArchiveDatabases.get(userId, name);
            if (database != null && database.isOpen()) {
                return database;
            }
            database = new ReadMessageDbHelper(AccountBookFiles.getTempDbFile(getApplicationContext(), userId, name)).getWritableDatabase();
            namedArchiveDatabases.put(userId, name, database);
            return database;
        }
    }

    /**
     * These are the handle caches for the member, archive, named archive and named ledger getters;
     * each map or Table is also the monitor its getter synchronizes on.
     */
    private final Map<Long, SQLiteDatabase> memberDatabases = new HashMap<>();
    private final Map<Long, SQLiteDatabase> archiveDatabases = new HashMap<>();
    private final Table<Long, String, SQLiteDatabase> namedArchiveDatabases = new Table<>();
    private final Table<Long, String, SQLiteDatabase> namedLedgerDatabases = new Table<>();
    private Guesser guesser;

    public Guesser getGuesser() {
        if (guesser == null) {
            guesser = new Guesser(this, 80);
        }
        return guesser;
    }

    /**
     * Keyed by user id; onCreate reads the stat record from the default instance of this database
     * to decide whether to reapply the skin.
     */
    public SQLiteDatabase getBackupDatabase(long userId) {
        synchronized (backupDatabases) {
            SQLiteDatabase database = backupDatabases.get(userId);
            if (database != null && database.isOpen()) {
                return database;
            }
            File file = AccountBookFiles.getUserCacheDbFile(getApplicationContext(), userId);
            database = new JsonCacheDbHelper(file).getWritableDatabase();
            backupDatabases.put(userId, database);
            return database;
        }
    }

    private final Map<Long, SQLiteDatabase> backupDatabases = new HashMap<>();

    /**
     * This getter and the similar ones below build their object on the first call and return the
     * same object afterwards; unlike getDatabasePool and getSettings, they take no lock.
     */
    public RefreshManager getRefreshManager() {
        if (refreshManager == null) {
            refreshManager = new RefreshManager(this);
        }
        return refreshManager;
    }

    private RefreshManager refreshManager;

    public CacheStore getCacheStore() {
        if (cacheStore == null) {
            cacheStore = new CacheStore(this);
        }
        return cacheStore;
    }

    private CacheStore cacheStore;

    /**
     * Unlike the other helpers, the DataManager is created eagerly, together with the application
     * object.
     */
    private final DataManager dataManager = new DataManager();

    public DataManager getDataManager() {
        return dataManager;
    }

    public AutoSyncHandler getAutoSyncHandler() {
        if (autoSyncHandler == null) {
            autoSyncHandler = new AutoSyncHandler(this);
        }
        return autoSyncHandler;
    }

    private AutoSyncHandler autoSyncHandler;

    public AutoBackupHandler getBackupService() {
        if (backupService == null) {
            backupService = new AutoBackupHandler(this);
        }
        return backupService;
    }

    private AutoBackupHandler backupService;

    /**
     * Each call compares the locale of the real application context with the configured app
     * language. When they match, the plain context is returned; otherwise it is wrapped with the
     * configured locale. getSettings, the database getters and from all go through this override.
     */
    @Override
    public Context getApplicationContext() {
        Context context = super.getApplicationContext();
        Locale locale = LocaleUtils2.getLocale(context);
        Locale settingLocale = AppSettings.getInstance(context).getAppLanguage().getLocale();
        if (locale.equals(settingLocale)) {
            return context;
        }
        return LocaleUtils2.createLocaleContext(context, settingLocale);
    }

    /**
     * 获取消息服务调度类
     *
     * @return 消息服务调度类
     */
    public MessageServiceScheduler getMessageServiceScheduler() {
        if (messageServiceScheduler == null) {
            messageServiceScheduler = new MessageServiceScheduler(this);
        }
        return messageServiceScheduler;
    }

    private MessageServiceScheduler messageServiceScheduler;

    /**
     * 获取当前账本的数据库
     *
     * @return 数据库实例
     */
    public SQLiteDatabase getCurrentDatabase() {
        // The current book's id doubles as the work database name, so each book gets its own named
        // database under the current user's id.
        AccountBook accountBook = getCurrentBook();
        return getMainDatabaseByName(accountBook.id);
    }

    /**
     * 获取当前账本对应的消息存档数据库
     *
     * @return 数据库实例
     */
    public SQLiteDatabase getCurrentArchiveDatabase() {
        AccountBook accountBook = getCurrentBook();
        // The current book's id also names its archive file, under the current user id, through
        // getNamedArchiveDatabase.
        return getNamedArchiveDatabase(accountBook.id);
    }

    public SQLiteDatabase getDefaultDatabase() {
        // The main database is keyed by user id here, and getCurrentBook looks account books up in
        // this database.
        return getMainDatabase(getSettings().getUserId());
    }

    public SQLiteDatabase getDefaultMemberDatabase() {
        return getMemberDatabase(getSettings().getUserId());
    }

    /**
     * 获取默认的消息数据库实例
     *
     * @return 数据库实例
     */
    public SQLiteDatabase getDefaultArchiveDatabase() {
        return getArchiveDatabase(getSettings().getUserId());
    }

    /**
     * 获取默认的缓存数据库实例
     *
     * @return 数据库实例
     */
    public SQLiteDatabase getDefaultBackupDatabase() {
        return getBackupDatabase(getSettings().getUserId());
    }

    private volatile DatabasePool databasePool;

    /**
     * 获取主存储表
     *
     * @return 主存储表
     */
    public DatabasePool getDatabasePool() {
        // Uses double-checked locking. The volatile field lets the unlocked fast path see a fully
        // built pool, and the second null check inside the lock stops two threads that both passed
        // the first check from building two pools. The lock is the DatabasePool class object,
        // which is shared across all instances.
        if (null != databasePool) {
            return databasePool;
        }
        synchronized (DatabasePool.class) {
            if (null == databasePool) {
                databasePool = new DatabasePool(this);
            }
        }
        return databasePool;
    }

    private Map<String, Object> attributes = new HashMap<>();

    @Override
    public void onCreate() {
        // Order matters here: the backup database is opened, its stat is read and the skin may be
        // applied before instance is assigned, so getInstance still returns null during those
        // steps. Analytics, dynamic shortcuts and the reminder alarm run after it is set.
        super.onCreate();
        //统计信息有效时重新应用当前皮肤
        SQLiteDatabase jsonCacheDb = getDefaultBackupDatabase();
        StatInfo statInfo = JsonCacheDao.getStat(jsonCacheDb);
        // The skin is reapplied only when a stat record exists and is flagged valid; a null record
        // skips this step.
        if (statInfo != null && statInfo.isValid) {
            SkinInstaller.applySkin(this, getSettings().getEffectiveSkinStyle());
        }
        instance = this;
        AnalyticsManager.init(this);
        ShortcutHelper.createDynamicShortcuts(getApplicationContext());
        AlarmScheduler.scheduleReminderAlarm(getApplicationContext());
    }

    private AppSettings settings;

    /**
     * 获取应用软件设置项
     *
     * @return 软件设置信息
     */
    public synchronized AppSettings getSettings() {
        // The method is synchronized on the application, so concurrent first calls create the
        // settings once; getAccount holds the same monitor and re-enters it through this call.
        if (settings == null) {
            settings = AppSettings.getInstance(getApplicationContext());
        }
        return settings;
    }

    /**
     * 获取账户设置信息
     *
     * @return 账户设置信息
     */
    public synchronized SyncSettings getAccount() {
        AppSettings settings = getSettings();
        return settings.getSyncSettings();
    }

    private final Object lock = new Object();

    /**
     * 获取当前正在使用的账本对象
     *
     * @return 当前账本对象，不可能为null
     */
    public AccountBook getCurrentBook() {
        // The fast path runs without the lock: a non-empty stored id that still matches a row in
        // the default database is returned directly.
        SyncSettings account = getAccount();
        String accountBookId = account.getCurrentAccountBookId();
        if (!TextUtils.isEmpty(accountBookId)) {
            AccountBook accountBook = AccountBookDao.queryById(getDefaultDatabase(), accountBookId);
            if (accountBook != null) {
                return accountBook;
            }
        }

        // On a miss, the code asks the initializer for a default book under the lock, then makes
        // the first row from queryAll current and saves its id. Two threads that both miss the
        // fast path run this block one after the other, and each calls the initializer. On an
        // empty list, get(0) throws rather than returning null.
        synchronized (lock) {
            //尝试创建默认的账本
            AccountBookInitializer.createDefaultAccountBook(this, getDefaultDatabase(), getSettings().getUserId());
            List<AccountBook> list = AccountBookDao.queryAll(getDefaultDatabase());
            AccountBook accountBook = list.get(0);
            getAccount().setCurrentAccountBookId(accountBook.id);
            return accountBook;
        }
    }

}
