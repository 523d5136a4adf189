/*
 * Keeps `.ab` backup files in step between a WebDAV folder and a local cache directory that is
 * chosen per user. The WebDAV client is built once from the config's server URL, root path and
 * credentials. Listing reads only the local cache. Uploading writes to the server first and then
 * copies the file into the cache. Restoring downloads every remote backup into a temp directory
 * and swaps it in as the new cache. Cleanup reads each cached file's zip comment as JSON, groups
 * automatic backups by id and deletes the oldest ones in both places. Every method except
 * `deleteBackup` is synchronized on the instance, so these operations run one at a time per
 * manager.
 */
package bravevex.lonicera.backup;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.android.sdk.webdav.WebDavFileSystem;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.image.AppDirectories;
import bravevex.lonicera.util2.FileUtils;
import bravevex.lonicera.util2.IdGenerator;
import bravevex.lonicera.util2.NumberUtils;
import bravevex.lonicera.util2.ZipUtils;

/**
 * 备份管理
 */
public class BackupManager {

    private final Context context;
    private final WebDavBackupConfig config;
    /**
     * Connection settings are read from the config once, here, so later changes to the config do
     * not reach this client.
     */
    private final WebDavFileSystem webDav;

    public BackupManager(Context context, WebDavBackupConfig config) {
        this.context = context;
        this.config = config;
        this.webDav = new WebDavFileSystem(config.getServerUrl(), config.getRootPath(), config.getUsername(), config.getPassword());
    }


    public synchronized List<BackupGroup> listBackups() {
        // The cache path depends on the current user id from the app settings. It is looked up on
        // every call, so switching users moves all listing and caching to that user's directory.
        String cachePath = config.getLocalCachePath(context, LoniceraApplication.from(context).getSettings().getUserId());
        return BackupFiles.listBackupGroups(cachePath);
    }

    public synchronized List<BackupInfo> listBackups(String bookId) {
        String cachePath = config.getLocalCachePath(context, LoniceraApplication.from(context).getSettings().getUserId());
        return BackupFiles.listBackups(cachePath, bookId);
    }

    /**
     * The remote copy is deleted first, by file name. If that call throws, the local file is kept.
     * If the remote delete succeeds but the local delete fails, an IOException reports the name.
     */
    public void deleteBackup(File backupFile) throws IOException {
        webDav.deleteFile(backupFile.getName());

        boolean deleteLocal = backupFile.delete();
        if (!deleteLocal) {
            throw new IOException("Delete failed:" + backupFile.getName());
        }
    }

    public synchronized void restoreBackup(WebDavFileSystem.ProgressListener progressListener) throws IOException {
        // A fresh id gives each restore its own temp directory, so the live cache is not touched
        // until every download has finished.
        String tempDirId = IdGenerator.generateId();
        File tempDir = AppDirectories.getTempDir(context, tempDirId);
        try {
            // Only names ending in `.ab` are downloaded, and progress goes to the caller's
            // listener.
            webDav.getAllFiles(tempDir, new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".ab");
                }
            }, progressListener);

            String cachePath = config.getLocalCachePath(context, LoniceraApplication.from(context).getSettings().getUserId());
            File localCacheDir = new File(cachePath);
            // The whole existing cache is removed before the copy, so local files that are not on
            // the server do not survive a restore.
            FileUtils.deleteRecursively(localCacheDir);

            FileUtils.copyDirectory(tempDir, localCacheDir);
        } finally {
            // The temp directory is removed on success and on failure. A cleanup error is only
            // printed, so it cannot replace the exception that ended the restore.
            try {
                FileUtils.deleteRecursively(tempDir);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void ensureRemoteDirectory() throws IOException {
        webDav.ensureDirectoryExists();
    }

    public synchronized void uploadBackup(File backupFile) throws IOException {
        // If the upload throws, the method stops before any local copy is made.
        webDav.putFile(backupFile);

        File localCacheDir = new File(config.getLocalCachePath(context, LoniceraApplication.from(context).getSettings().getUserId()));
        // The cache directory is created on first use. FileNotFoundException is thrown when it
        // cannot be created.
        if (!localCacheDir.exists()) {
            boolean mkdirs = localCacheDir.mkdirs();
            if (!mkdirs) {
                throw new FileNotFoundException();
            }
        }

        // The cached copy keeps the uploaded file's name. That name is what `deleteBackup` and
        // `cleanOldBackups` send to the server to reach the remote copy.
        File cacheFile = new File(localCacheDir, backupFile.getName());
        FileUtils.copyFileStreams(backupFile, cacheFile);
    }

    public synchronized void cleanOldBackups() throws IOException {
        // Nothing is pruned unless auto backup is enabled for the default backup database and the
        // retain count is positive.
        if (!config.isAutoBackupEnabled(LoniceraApplication.from(context).getDefaultBackupDatabase())) {
            return;
        }
        int retainCount = config.getRetainAutoBackupCount();
        if (retainCount <= 0) {
            return;
        }

        String cachePath = config.getLocalCachePath(context, LoniceraApplication.from(context).getSettings().getUserId());
        File cacheDir = new File(cachePath);
        if (!cacheDir.exists()) {
            return;
        }

        // Only regular files ending in `.ab` are considered; directories are ignored.
        File[] cacheFiles = cacheDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(".ab");
            }
        });
        if (cacheFiles == null || cacheFiles.length <= 0) {
            return;
        }

        Map<String, List<BackupInfo>> backupInfos = new HashMap<>();
        for (int i = 0; i < cacheFiles.length; i++) {
            File cacheFile = cacheFiles[i];
            try {
                // Backup metadata comes from the zip comment parsed as JSON. A file whose comment
                // cannot be read or parsed is skipped, and backups whose `auto` flag is false are
                // never deleted here.
                String comment = ZipUtils.readZipComment(cacheFile);
                BackupInfo backupInfo = BackupInfo.fromJsonString(comment);
                if (!backupInfo.auto) {
                    continue;
                }
                backupInfo.file = cacheFile;
                // Backups are grouped by their info id, and each group is trimmed separately.
                List<BackupInfo> backupInfoList = backupInfos.get(backupInfo.id);
                if (backupInfoList == null) {
                    backupInfoList = new ArrayList<>();
                    backupInfos.put(backupInfo.id, backupInfoList);
                }
                backupInfoList.add(backupInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (backupInfos.isEmpty()) {
            return;
        }

        for (List<BackupInfo> groupBackupInfos : backupInfos.values()) {
            if (groupBackupInfos == null || groupBackupInfos.isEmpty()) {
                continue;
            }

            // Sorting by ascending time puts the oldest backup at index 0.
            Collections.sort(groupBackupInfos, new Comparator<BackupInfo>() {
                @Override
                public int compare(BackupInfo i1, BackupInfo i2) {
                    return NumberUtils.compare(i1.time, i2.time);
                }
            });

            // The loop runs until fewer than `retainCount` remain, so at most `retainCount - 1`
            // are left. For example, with `retainCount` 3 and five backups, the three oldest are
            // deleted and two stay. A throwing remote delete aborts the whole cleanup, while a
            // failed local delete is ignored.
            while (groupBackupInfos.size() >= retainCount) {
                BackupInfo backupInfo = groupBackupInfos.get(0);
                webDav.deleteFile(backupInfo.file.getName());
                backupInfo.file.delete();
                groupBackupInfos.remove(0);
            }
        }
    }

}
