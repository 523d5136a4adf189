/*
 * File-system helpers built on java.io.File. They pick file names that do not exist yet, copy
 * single files, lists of files and whole directory trees, delete recursively, and check whether a
 * path is under external storage. Every copy goes through copyFileStreams, which overwrites an
 * existing target. Directory work recurses through copyDirectory and deleteRecursively. Failures
 * are reported by throwing IOException, or NullPointerException for a missing path on delete,
 * rather than by return values.
 */
package bravevex.lonicera.util2;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 文件工具类
 */
public class FileUtils {


    /**
     * 在目录下生成一个尚不存在的文件路径。
     *
     * @param fileParentPath 文件父目录
     */
    public static File createUniqueFile(File fileParentPath) {
        return createUniqueFileWithSuffix(fileParentPath, null);
    }

    /**
     * 在目录下生成一个指定后缀且尚不存在的文件路径。
     *
     * @param fileParentPath 文件父目录
     * @param suffix         文件后缀
     */
    public static File createUniqueFileWithSuffix(File fileParentPath, String suffix) {
        // Generates IdGenerator ids until the resulting name does not exist. A dot and the suffix
        // are added only when the suffix is non-empty. Only existence is checked; no file is
        // created.
        File uniqueFile = null;
        do {
            String fileName = IdGenerator.generateId();
            if (!TextUtils.isEmpty(suffix)) {
                fileName += "." + suffix;
            }
            uniqueFile = new File(fileParentPath, fileName);
        } while (uniqueFile.exists());
        return uniqueFile;
    }

    /**
     * 拷贝目录和文件到指定路径下。
     *
     * @param sourceDir 原目录
     * @param targetDir 输出目录
     */
    public static void copyDirectory(File sourceDir, File targetDir) throws IOException {
        // An empty or unreadable source (listFiles returns null) returns before the target is
        // created, so copying a top-level empty directory leaves no target. Nested empty
        // subdirectories are still created by the mkdirs call in the loop.
        File[] copiedFiles = sourceDir.listFiles();
        if (copiedFiles == null || copiedFiles.length <= 0) {
            return;
        }
        // An existing target directory is reused, and a file with the same name in it is
        // overwritten.
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw new FileNotFoundException(targetDir.getAbsolutePath());
        }
        for (int i = 0; i < copiedFiles.length; i++) {
            File copiedFile = copiedFiles[i];
            File targetFile = new File(targetDir, copiedFile.getName());
            if (copiedFile.isFile()) {
                copyFileStreams(copiedFile, targetFile);
            } else {
                targetFile.mkdirs();
                copyDirectory(copiedFile, targetFile);
            }
        }
    }

    /**
     * 删除文件。
     *
     * @param filePath 文件路径，如果目标为文件夹，则会递归删除文件夹下的所有文件。
     */
    public static void deleteFile(String filePath) throws IOException {
        // An empty path is rejected with NullPointerException, not IOException.
        if (StringUtils.isEmpty(filePath)) {
            throw new NullPointerException("path is null,can't execute delete file by this path description.");
        }
        deleteRecursively(new File(filePath));
    }

    public static void copyFile(String sourcePath, String targetPath) throws IOException {
        copyFileStreams(new File(sourcePath), new File(targetPath));
    }

    /**
     * 拷贝文件列表
     *
     * @param sourcePaths 原文件列表
     * @param targetDir   输出目录
     */
    public static void copyFiles(List<String> sourcePaths, File targetDir) throws IOException {
        if (sourcePaths == null || sourcePaths.isEmpty()) {
            return;
        }
        // Each target is named after its source's file name, so when two sources share a name the
        // later one overwrites the earlier.
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw new FileNotFoundException(targetDir.getAbsolutePath());
        }
        for (int i = 0; i < sourcePaths.size(); i++) {
            String path = sourcePaths.get(i);
            File file = new File(path);
            File targetFile = new File(targetDir, file.getName());
            copyFileStreams(file, targetFile);
        }
    }

    /**
     * 将指定的文件路径 转换成新的路径，确保这个新的路径指向的文件不存在文件系统中。
     */
    public static String getNonConflictingPath(String path) {
        // If the path exists, a counter prefix is tried: "a.txt" becomes "1-a.txt", then
        // "2-a.txt", up to 999. After that a timestamp prefix is used without checking. When the
        // path is free it is returned unchanged, possibly relative; a renamed path is returned as
        // an absolute path.
        if (TextUtils.isEmpty(path)) {
            return path;
        }

        File file = new File(path);
        if (!file.exists()) {
            return path;
        }

        File parentFile = file.getParentFile();
        String fileName = file.getName();
        int tryCount = 1;
        while (tryCount < 1000) {
            String newName = tryCount + "-" + fileName;
            file = new File(parentFile, newName);
            if (!file.exists()) {
                return file.getAbsolutePath();
            }
            tryCount++;
        }
        String newName = System.currentTimeMillis() + "-" + fileName;
        file = new File(parentFile, newName);
        return file.getAbsolutePath();
    }

    /**
     * 删除文件 或者 目录
     *
     * @param file 文件
     */
    public static void deleteRecursively(File file) throws IOException {


        // A missing file is a no-op. Children are deleted depth-first, so a directory is empty
        // before its own delete. The first failure throws and stops the walk, leaving the
        // remaining entries in place.
        if (file == null) {
            throw new NullPointerException("file is null,can't execute delete this file.");
        }


        if (!file.exists()) {
            return;
        }

        if (file.isFile()) {
            if (!file.delete()) {
                throw new IOException(LogFormatter.format(file.getAbsolutePath(),
                        "target file delete failed,please check your limits of authority for write."));
            }
            return;
        }

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length != 0) {
                for (int i = 0; i < files.length; i++) {
                    deleteRecursively(files[i]);
                }
            }
            if (!file.delete()) {
                throw new IOException(LogFormatter.format(file.getAbsolutePath(),
                        "target file delete failed,please check your limits of authority for write."));
            }
        }
    }

    /**
     * Copies through a 4 KiB buffer until read() returns -1 at end of file. FileOutputStream
     * creates or truncates the target, so the parent directory must already exist. A read or write
     * error propagates, while errors from close are only printed.
     */
    public static void copyFileStreams(File sourceFile, File targetFile) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(sourceFile);
            output = new FileOutputStream(targetFile);
            byte[] buffer = new byte[1024 * 4];
            int len = -1;
            while ((len = input.read(buffer)) > 0) {
                output.write(buffer, 0, len);
            }
            output.flush();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 判断文件路径是否外部路径。
     *
     * @param path 文件地址
     */
    public static boolean isExternalPath(String path) {
        // The trailing slash keeps a path to a sibling directory whose name only starts with the
        // storage root's name from matching; the root itself, written without a slash, also does
        // not match.
        String externalPath = Environment.getExternalStorageDirectory().getPath() + "/";
        return path != null && path.startsWith(externalPath);
    }

}
