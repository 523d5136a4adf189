/*
 * Lays out one account book on disk in a fixed directory tree, so it can be zipped for a backup or
 * read back after unzipping. BackupHelper.createBackup fills it by calling exportWorkDatabase,
 * writeAccountBook, copyImages, exportTransactionData and writeConfig. restoreBackup reads it back
 * through readConfig, readAccountBook and the three get...Dir methods. The root and each
 * subdirectory are created on first access, so the getters return existing directories even when
 * an unzipped backup lacks them. The version triple written to config.json is the one
 * restoreBackup compares against its upper limits.
 */
package bravevex.lonicera.backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.data.SqliteDbUtils;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.storage.accountbook.AccountBookType;
import bravevex.lonicera.database.AttachFileDao;
import bravevex.lonicera.util2.FileUtils;
import bravevex.lonicera.util2.FileUtils2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账本目录，备份时账本内容先写入这个目录再打包，恢复时从解压出的这个目录读取
 * <p>
 * 目录文件：
 * account_book.json  (账本信息)
 * config.json        (版本信息)
 * <p>
 * 目录结构：
 * --res
 * --account_book_images  (账本封面和logo图片)
 * --transaction_files  (交易关联的附件文件目录)
 * --data
 * --work       (工作数据库)
 */
public class AccountBookDir {
    private final File dir;

    /**
     * Creates the root directory and any missing parents; a failed mkdirs is reported as
     * FileNotFoundException, so construction aborts instead of leaving an instance without a root.
     */
    public AccountBookDir(File dir) throws FileNotFoundException {
        this.dir = dir;
        if (!this.dir.exists()) {
            if (!this.dir.mkdirs()) {
                throw new FileNotFoundException();
            }
        }
    }

    private void copyImage(String imageUri) throws IOException {
        File imageDir = getImagesDir();
        if (TextUtils.isEmpty(imageUri)) {
            return;
        }
        Uri uri = Uri.parse(imageUri);
        String localPath = uri.getPath();
        if (TextUtils.isEmpty(localPath)) {
            return;
        }
        File srcFile = new File(localPath);
        if (!srcFile.exists()) {
            return;
        }
        FileUtils.copyFileStreams(srcFile, new File(imageDir, srcFile.getName()));
    }

    private File accountBookFile() {
        return new File(dir, "account_book.json");
    }

    private File configFile() {
        return new File(dir, "config.json");
    }

    /**
     * Rebuilds the AccountBook from account_book.json with opt getters, so a missing key yields an
     * empty string, 0 or false instead of an error. Week, month and year start and orderNumber
     * default to -1 instead. Malformed JSON throws JSONException, which restoreBackup turns into a
     * BackupException.
     */
    public AccountBook readAccountBook() throws IOException, JSONException {
        String text = FileUtils2.readText(this.accountBookFile(), "utf-8");
        JSONObject json = new JSONObject(text);
        AccountBook accountBook = new AccountBook();
        accountBook.id = json.optString("id");
        accountBook.userId = json.optLong("userId");
        accountBook.name = json.optString("name");
        accountBook.type = AccountBookType.fromId(json.optInt("type"));
        accountBook.coverId = json.optString("coverId");
        accountBook.logoId = json.optString("logoId");
        accountBook.currencyCode = json.optString("currencyCode");
        accountBook.description = json.optString("description");
        accountBook.setWeekStart(json.optInt("weekStart", -1));
        accountBook.setMonthStart(json.optInt("monthStart", -1));
        accountBook.setYearStart(json.optInt("yearStart", -1));
        accountBook.orderNumber = json.optInt("orderNumber", -1);
        accountBook.createTime = json.optLong("createTime");
        accountBook.updateTime = json.optLong("updateTime");

        // The n-prefixed keys hold the online flag and the cover and logo URIs; restoreBackup
        // overwrites online with false after reading.
        accountBook.online = json.optBoolean("nOnline");
        accountBook.coverUri = json.optString("nCoverUri");
        accountBook.logoUri = json.optString("nLogoUri");
        return accountBook;
    }

    /**
     * Serialises the account book to account_book.json in UTF-8 under the keys readAccountBook
     * expects. Week start is written through getWeekStartOrDefault, so the stored value is
     * resolved with the context, while month and year start are stored as their getters return
     * them. A null string field is dropped by JSONObject.put and reads back as an empty string.
     */
    public void writeAccountBook(Context context, AccountBook accountBook) throws IOException, JSONException {
        File file = this.accountBookFile();
        JSONObject json = new JSONObject();
        json.put("id", accountBook.id);
        json.put("userId", accountBook.userId);
        json.put("name", accountBook.name);
        json.put("type", accountBook.type.typeId);
        json.put("coverId", accountBook.coverId);
        json.put("logoId", accountBook.logoId);
        json.put("currencyCode", accountBook.currencyCode);
        json.put("description", accountBook.description);
        json.put("weekStart", accountBook.getWeekStartOrDefault(context));
        json.put("monthStart", accountBook.getMonthStart());
        json.put("yearStart", accountBook.getYearStart());
        json.put("orderNumber", accountBook.orderNumber);
        json.put("createTime", accountBook.createTime);
        json.put("updateTime", accountBook.updateTime);

        json.put("nOnline", accountBook.online);
        json.put("nCoverUri", accountBook.coverUri);
        json.put("nLogoUri", accountBook.logoUri);
        FileUtils2.writeText(file, json.toString(), "utf-8");
    }

    /**
     * Writes the work database into data/work through SqliteDbUtils.backupDatabase; restoreBackup
     * later copies that directory into the account book's chunk directory.
     */
    public void exportWorkDatabase(SQLiteDatabase workDatabase) throws IOException {
        File workDir = getWorkDir();
        SqliteDbUtils.backupDatabase(workDatabase, workDir);
    }

    /**
     * Collects the local attachment paths from the account book's own database, opened by its id,
     * and copies those files into res/transaction_files.
     */
    public void exportTransactionData(LoniceraApplication app, AccountBook accountBook) throws IOException {
        File transactionFilesDir = getTransactionFilesDir();
        List<String> attachPaths = AttachFileDao.getLocalPaths(app.getMainDatabaseByName(accountBook.id));
        FileUtils.copyFiles(attachPaths, transactionFilesDir);
    }

    /**
     * A cover or logo image is copied only when its id is empty and a URI is set; when an id is
     * present nothing is copied for that image.
     */
    public void copyImages(AccountBook accountBook) throws IOException {
        if (TextUtils.isEmpty(accountBook.coverId) && !TextUtils.isEmpty(accountBook.coverUri)) {
            copyImage(accountBook.coverUri);
        }
        if (TextUtils.isEmpty(accountBook.logoId) && !TextUtils.isEmpty(accountBook.logoUri)) {
            copyImage(accountBook.logoUri);
        }
    }

    /**
     * The triple 2, 2, 15 must not exceed the limits checked in BackupHelper.restoreBackup,
     * otherwise backups made here would be rejected there with VersionMismatchException.
     */
    public void writeConfig() throws IOException, JSONException {
        BackupVersion versions = new BackupVersion(2, 2, 15);
        FileUtils2.writeText(configFile(), versions.toJson().toString(), "utf-8");
    }

    /**
     * Returns null when config.json is absent, which restoreBackup treats as a backup without
     * version information.
     */
    public BackupVersion readConfig() throws IOException, JSONException {
        File file = this.configFile();
        if (!file.exists()) {
            return null;
        }
        String json = FileUtils2.readText(file, "utf-8");
        return BackupVersion.fromJson(new JSONObject(json));
    }

    public File getWorkDir() throws FileNotFoundException {
        // File(File, String) still resolves the child path under the root despite its leading
        // slash. The directory is created if missing, so restore always has an existing directory
        // to copy from.
        File file = new File(dir, "/data/work");
        if (!file.exists()) {
            if (!file.mkdirs()) {
                throw new FileNotFoundException();
            }
        }
        return file;
    }

    /**
     * Target of copyImage; on restore its contents are copied into ImageStorage's image directory.
     */
    public File getImagesDir() throws FileNotFoundException {
        File file = new File(dir, "/res/account_book_images");
        if (!file.exists()) {
            if (!file.mkdirs()) {
                throw new FileNotFoundException();
            }
        }
        return file;
    }

    /**
     * Filled by exportTransactionData; on restore its contents are copied into AttachStorage's
     * attachment directory.
     */
    public File getTransactionFilesDir() throws FileNotFoundException {
        File file = new File(dir, "/res/transaction_files");
        if (!file.exists()) {
            if (!file.mkdirs()) {
                throw new FileNotFoundException();
            }
        }
        return file;
    }
}
