/*
 * Scans a backup directory for regular files ending in .ab and reads the BackupInfo JSON kept in
 * each file's ZIP comment, without unzipping. It uses that JSON to group backups per account book,
 * list one book's backups or prune old automatic ones, and it also copies a backup file into
 * another directory. Files whose comment is missing or fails to parse are logged and skipped. All
 * methods are static synchronized, so they share the class lock and a prune cannot run during a
 * listing or copy.
 */
package bravevex.lonicera.backup;

import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.util2.FileUtils;
import bravevex.lonicera.util2.NumberUtils;
import bravevex.lonicera.util2.ZipUtils;

/**
 * 和备份相关的文件的工具类
 */
public class BackupFiles {

    /**
     * 从输入目录下所有备份文件中获取不同账本备份信息
     *
     * @param backupDir 备份目录
     */
    synchronized public static List<BackupGroup> listBackupGroups(String backupDir) {
        // Returns null rather than an empty list when the directory is missing, holds no .ab
        // files, or none of them can be read.
        File dir = new File(backupDir);
        if (!dir.exists()) {
            return null;
        }

        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(".ab");
            }
        });
        if (files == null || files.length <= 0) {
            return null;
        }

        // LinkedHashMap keeps groups in the order their first file was listed; backups whose id is
        // missing all fall into one group under the empty string.
        Map<String, BackupGroup> groupMap = new LinkedHashMap<>();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            try {
                String json = ZipUtils.readZipComment(file);
                BackupInfo backupInfo = BackupInfo.fromJsonString(json);
                BackupGroup group = groupMap.get(backupInfo.id);
                if (group == null) {
                    group = new BackupGroup(backupInfo.id, backupInfo.name, backupInfo.time, 1);
                    groupMap.put(group.id, group);
                } else {
                    // A group shows the name of its newest backup: with times 100, 300, 200 for
                    // the same id, name and time come from the 300 file and count ends at 3.
                    if (backupInfo.time > group.time) {
                        group.time = backupInfo.time;
                        group.name = backupInfo.name;
                    }
                    group.count++;
                }
                group.files.add(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (groupMap.isEmpty()) {
            return null;
        }
        return new ArrayList<>(groupMap.values());
    }

    /**
     * @param backupDir     备份目录
     * @param accountBookId 账本唯一标识
     * @return 指定备份目录下，某个账本的所有备份文件信息
     */
    synchronized public static List<BackupInfo> listBackups(String backupDir, String accountBookId) {
        // Returns null when the directory is missing or has no .ab files, but an empty list when
        // files exist and none belongs to the account book.
        File dir = new File(backupDir);
        if (!dir.exists()) {
            return null;
        }

        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(".ab");
            }
        });
        if (files == null || files.length <= 0) {
            return null;
        }

        List<BackupInfo> backupInfos = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            try {
                String json = ZipUtils.readZipComment(file);
                BackupInfo backupInfo = BackupInfo.fromJsonString(json);
                // A backup with an empty id is never matched, even for an empty accountBookId; the
                // file is attached so callers can act on it.
                if (!TextUtils.isEmpty(backupInfo.id) && backupInfo.id.equals(accountBookId)) {
                    backupInfo.file = file;
                    backupInfos.add(backupInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return backupInfos;
    }

    /**
     * 删除指定目录下较旧的自动备份文件，直到每个自动备份ID的文件少于 {@code retainCount} 个
     *
     * @param backupDir   备份目录
     * @param retainCount 保留文件数量的上限
     */
    synchronized public static void deleteOldBackups(String backupDir, int retainCount) {
        // A retainCount of zero or less leaves every file in place.
        if (retainCount <= 0) {
            return;
        }
        File dir = new File(backupDir);
        if (!dir.exists()) {
            return;
        }
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(".ab");
            }
        });
        if (files == null || files.length <= 0) {
            return;
        }
        Map<String, List<BackupInfo>> backupInfosMap = new HashMap<>();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            try {
                String json = ZipUtils.readZipComment(file);
                BackupInfo backupInfo = BackupInfo.fromJsonString(json);
                // Only backups flagged auto are collected for pruning, so manually created ones
                // are never deleted here.
                if (!backupInfo.auto) {
                    continue;
                }
                backupInfo.file = file;
                List<BackupInfo> backupInfos = backupInfosMap.get(backupInfo.id);
                if (backupInfos == null) {
                    backupInfos = new ArrayList<>();
                    backupInfosMap.put(backupInfo.id, backupInfos);
                }
                backupInfos.add(backupInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (backupInfosMap.isEmpty()) {
            return;
        }

        Collection<List<BackupInfo>> groupCollection = backupInfosMap.values();
        for (List<BackupInfo> backupInfos : groupCollection) {
            if (backupInfos == null || backupInfos.isEmpty()) {
                continue;
            }
            // Sorted oldest first by backup time, so index 0 is always the oldest remaining entry.
            Collections.sort(backupInfos, new Comparator<BackupInfo>() {
                @Override
                public int compare(BackupInfo l, BackupInfo r) {
                    return NumberUtils.compare(l.time, r.time);
                }
            });
            // Deletes from the oldest until fewer than retainCount remain, that is retainCount - 1
            // per id. With retainCount 5 and 7 automatic backups the three oldest go and four
            // stay; with retainCount 1 all are deleted. The entry is removed whether or not the
            // file delete succeeds, so the loop always ends.
            while (true) {
                if (backupInfos.size() < retainCount) {
                    break;
                }
                // 删除时间最旧的
                BackupInfo backupInfo = backupInfos.get(0);
                backupInfo.file.delete();
                backupInfos.remove(0);
            }
        }
    }

    /**
     * 将备份文件拷贝到指定目录下
     *
     * @param targetDir 拷贝目标目录
     * @param srcFile   拷贝的文件
     */
    synchronized public static void saveBackup(String targetDir, File srcFile) throws IOException {
        // Creates the target directory and its parents if needed, reporting a failed mkdirs as
        // FileNotFoundException, then copies the file there under its original name.
        File targetDirFile = new File(targetDir);
        if (!targetDirFile.exists()) {
            if (!targetDirFile.mkdirs()) {
                throw new FileNotFoundException();
            }
        }
        File destFile = new File(targetDirFile, srcFile.getName());
        FileUtils.copyFileStreams(srcFile, destFile);
    }

}
