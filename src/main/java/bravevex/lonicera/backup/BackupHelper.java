/*
 * Creates and restores .ab backup archives of account books. createBackup fills an AccountBookDir
 * in a fresh temp directory, zips it into that directory's parent with a BackupInfo JSON as the
 * ZIP comment, and always deletes the temp directory afterwards; createAutoBackups repeats this
 * for each eligible account book. restoreBackup checks the comment, encode method and version
 * triple, unzips into another temp directory, and imports the account book under a new id and the
 * current user. It then copies the database, images and attachments into the app's directories.
 * createAutoBackups and restoreBackup both read a StatInfo from the default backup database and
 * skip their work when it is missing or not valid.
 */
package bravevex.lonicera.backup;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.data.AccountBookFiles;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.storage.accountbook.AccountBookDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.g.json.StatInfo;
import bravevex.lonicera.image.AppDirectories;
import bravevex.lonicera.image.AttachStorage;
import bravevex.lonicera.image.ImageStorage;
import bravevex.lonicera.util2.FileUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.IdGenerator;
import bravevex.lonicera.util2.StringUtils;
import bravevex.lonicera.util2.ZipUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 备份辅助类
 */
public class BackupHelper {

    /**
     * 创建指定账本的备份，压缩文件的ZIP注解中包含了账本相关信息，如账本名称、账本ID和交易笔数等
     *
     * @param accountBook  备份的账本对象
     * @param workDatabase 账本工作数据库
     * @param autoBackup   是否为自动备份
     */
    public static File createBackup(LoniceraApplication app, AccountBook accountBook,
                                    SQLiteDatabase workDatabase, boolean autoBackup) throws IOException, JSONException {
        // The temp directory is named by a freshly generated id and removed in finally whatever
        // happens.
        File tempDir = AppDirectories.getTempDir(app, IdGenerator.generateId());
        try {
            AccountBookDir accountBookDir = new AccountBookDir(tempDir);
            // These steps produce the layout restoreBackup expects: data/work, account_book.json,
            // res images, res transaction files, then config.json.
            accountBookDir.exportWorkDatabase(workDatabase);
            accountBookDir.writeAccountBook(app, accountBook);
            accountBookDir.copyImages(accountBook);
            accountBookDir.exportTransactionData(app, accountBook);
            accountBookDir.writeConfig();

            // The transaction count is taken from the work database and stored in the ZIP comment,
            // so it can be read without unzipping.
            int transactionCount = TransactionDao.countAll(workDatabase);
            // The SPE tag written here is the only encode method restoreBackup accepts.
            BackupInfo backupInfo = new BackupInfo(accountBook.id, accountBook.name, System.currentTimeMillis(), transactionCount, "SPE", autoBackup);
            // accountBook.id must have at least ten characters or substring throws
            // StringIndexOutOfBoundsException. The name part goes through
            // StringUtils.truncate(name, 8), and the .ab suffix is what BackupFiles filters on.
            String fileName = StringUtils.truncate(accountBook.name, 8) + "-"
                    + FormatUtils.formatTimestamp(app, backupInfo.time) + "-"
                    + accountBook.id.substring(0, 10) + ".ab";
            // The archive goes into the temp directory's parent, outside the tree deleted in
            // finally, and the returned File points there.
            ZipUtils.zip(tempDir, backupInfo.toJson().toString(), tempDir.getParentFile(), fileName);
            return new File(tempDir.getParentFile(), fileName);
        } finally {
            try {
                // Delete failures are only logged, so they neither mask an exception from the
                // backup steps nor discard a finished archive.
                FileUtils.deleteRecursively(tempDir);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 创建所有未禁止备份的账本的备份文件，如果有账本备份失败，就抛出异常，不会继续处理其他账本，已经存在的备份文件也不会删除
     *
     * @return 创建的备份文件列表
     */
    public static List<File> createAutoBackups(LoniceraApplication app, boolean autoBackup) throws IOException, JSONException {
        // Returns null when there are no account books; otherwise a list, which is empty when
        // every book is skipped.
        List<AccountBook> accountBooks = AccountBookDao.queryAll(app.getDefaultDatabase());
        if (accountBooks == null || accountBooks.isEmpty()) {
            return null;
        }
        List<File> backupFiles = new ArrayList<>();
        List<String> notAllowBackupAccountBookIds = app.getAccount().getNotAllowBackupAccountBookIds();
        // The stat is read once before the loop, so when it is missing or not valid every account
        // book is skipped.
        StatInfo statInfo = JsonCacheDao.getStat(app.getDefaultBackupDatabase());
        for (int i = 0; i < accountBooks.size(); i++) {
            AccountBook accountBook = accountBooks.get(i);

            if (notAllowBackupAccountBookIds != null && !notAllowBackupAccountBookIds.isEmpty()
                    && notAllowBackupAccountBookIds.contains(accountBook.id)) {
                //禁止备份的账本跳过
                continue;
            }

            if (statInfo == null || !statInfo.isValid) {
                continue;
            }

            // The database opened by id here is the same one exportTransactionData opens; it is
            // backed up as the work database and counted.
            SQLiteDatabase workDatabase = app.getMainDatabaseByName(accountBook.id);
            File backupFile = createBackup(app, accountBook, workDatabase, autoBackup);
            backupFiles.add(backupFile);
        }
        return backupFiles;
    }

    /**
     * 从备份文件中恢复数据
     *
     * @param backupFile 备份文件
     */
    public static void restoreBackup(LoniceraApplication app, File backupFile) throws IOException, BackupException, VersionMismatchException {
        // A null or missing file fails with FileNotFoundException before any temp directory is
        // requested.
        if (backupFile == null || !backupFile.exists()) {
            throw new FileNotFoundException();
        }

        File tempDir = AppDirectories.getTempDir(app, IdGenerator.generateId());
        try {
            // The ZIP comment is checked before unzipping, so files without backup info or with
            // another encode method are rejected without extracting anything.
            String backupInfoJson = ZipUtils.readZipComment(backupFile);
            if (TextUtils.isEmpty(backupInfoJson)) {
                //备份文件头无备份信息
                throw new BackupException();
            }
            BackupInfo backupInfo = null;
            try {
                // Malformed comment JSON is wrapped in BackupException; fromJson itself only fills
                // defaults for missing keys.
                backupInfo = BackupInfo.fromJson(new JSONObject(backupInfoJson));
            } catch (JSONException e) {
                e.printStackTrace();
                throw new BackupException(e);
            }

            if (!"SPE".equals(backupInfo.fileEncodeMethod)) {
                //不支持当前的文件结构
                throw new VersionMismatchException();
            }

            //解压文件
            ZipUtils.unzip(backupFile, tempDir);
            // Only top-level directories count; the first one listFiles returns is used as the
            // account book directory and any others are ignored.
            File[] accountBookDirs = tempDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            });
            if (accountBookDirs == null || accountBookDirs.length <= 0) {
                //无法找到有效的账本数据结构
                throw new BackupException();
            }
            AccountBookDir accountBookDir = new AccountBookDir(accountBookDirs[0]);
            BackupVersion backupVersion = null;
            // A JSON error in config.json is swallowed here and reaches the null check below, so
            // it also surfaces as BackupException.
            try {
                backupVersion = accountBookDir.readConfig();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (backupVersion == null) {
                //备份文件里无法找到当前数据结构的版本信息
                throw new BackupException();
            }
            StatInfo stat = JsonCacheDao.getStat(app.getDefaultBackupDatabase());

            // These limits match the triple written by AccountBookDir.writeConfig; a missing key
            // reads as 0 and passes. Example: a config of 2, 2, 16 fails on the database version.
            if (backupVersion.dataDirVersion > 2
                    || backupVersion.accountBookVersion > 2
                    || backupVersion.workDatabaseVersion > 15) {
                //备份文件的数据结构版本过高，不支持解析
                throw new VersionMismatchException();
            }

            AccountBook accountBook = null;
            try {
                accountBook = accountBookDir.readAccountBook();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (accountBook == null) {
                //无法找到有效的账本配置文件
                throw new BackupException();
            }

            //恢复的账本使用新的ID和当前用户
            accountBook.id = AccountBookDao.generateUniqueId(app.getDefaultDatabase());
            accountBook.userId = app.getSettings().getUserId();
            accountBook.name = accountBook.name + "-" + FormatUtils.formatDateAndTime(app, backupInfo.time);
            accountBook.createTime = System.currentTimeMillis();
            accountBook.updateTime = accountBook.createTime;
            accountBook.online = false;
            // With a missing or invalid stat the method returns here, after all checks but before
            // inserting the book or copying files; finally still removes the temp directory.
            if (stat == null || !stat.isValid) {
                return;
            }
            // The row is inserted first. Then the work directory goes to the chunk directory for
            // the new user and id, images to the image directory, and transaction files to the
            // attachment directory.
            AccountBookDao.insert(app.getDefaultDatabase(), accountBook);
            FileUtils.copyDirectory(accountBookDir.getWorkDir(), AccountBookFiles.getChunkDir(app, accountBook.userId, accountBook.id));
            FileUtils.copyDirectory(accountBookDir.getImagesDir(), ImageStorage.getImageDir(app));
            FileUtils.copyDirectory(accountBookDir.getTransactionFilesDir(), AttachStorage.getAttachDir(app));
        } finally {
            try {
                // Cleanup failures are only logged, so they do not replace the restore's own
                // exception.
                FileUtils.deleteRecursively(tempDir);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

}
