/*
 * Packs a file or directory into a zip and unpacks it again into a target directory. File bytes
 * are passed through RollingXorDecoder.decode when packing and RollingXorEncoder.encode when
 * unpacking, and a fresh instance is made for each entry. An optional comment is carried on an
 * empty entry named _comment, which is written first and skipped on unzip. Each unzip path is
 * checked through resolveEntry before anything is written.
 */
package bravevex.lonicera.util2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip工具
 */
public final class ZipUtils {

    /**
     * 获取zip文件的备注信息
     *
     * @param source 源zip文件
     * @return 如果文件中没有备注信息，则返回null
     * @throws IOException
     */
    public static String readZipComment(File source) throws IOException {
        ZipFile zipFile = new ZipFile(source);
        // The comment is read from the _comment entry, not from the archive-level zip comment, and
        // null is returned when that entry is absent.
        ZipEntry ze = zipFile.getEntry("_comment");
        String comment = ze == null ? null : ze.getComment();
        zipFile.close();
        return comment;
    }

    /**
     * 将源zip文件解压到指定目录
     *
     * @param source     源zip文件
     * @param targetPath 目标路径
     * @throws IOException
     */
    public static void unzip(File source, File targetPath) throws IOException {
        ZipFile zipFile = new ZipFile(source);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry ze = (ZipEntry) entries.nextElement();
                String fileName = ze.getName();

                // The comment marker entry holds no file data and is never extracted.
                if ("_comment".equals(fileName)) {
                    continue;
                }

                if (ze.isDirectory()) {
                    File dir = resolveEntry(targetPath, fileName);
                    if (!dir.exists()) {
                        if (!dir.mkdirs()) {
                            throw new IOException("mkdirs failed:" + dir.getAbsolutePath());
                        }
                    }
                } else {
                    // A new instance is created for each file entry, and every chunk read is
                    // written as whatever encode returns for it.
                    RollingXorEncoder decoder = new RollingXorEncoder();
                    InputStream input = zipFile.getInputStream(ze);
                    File file = resolveEntry(targetPath, fileName);
                    File parentFile = file.getParentFile();
                    // Parent directories are created for file entries too, because an archive may
                    // list a file without a separate directory entry.
                    if (!parentFile.exists()) {
                        if (!parentFile.mkdirs()) {
                            throw new IOException("mkdirs failed:" + parentFile.getAbsolutePath());
                        }
                    }
                    OutputStream output = new FileOutputStream(file);
                    try {
                        byte[] buff = new byte[4096];
                        int readed = 0;
                        while ((readed = input.read(buff)) != -1) {
                            output.write(decoder.encode(buff, 0, readed));
                        }
                    } finally {
                        output.close();
                    }
                }
            }
        } finally {
            zipFile.close();
        }
    }

    private static File resolveEntry(File targetPath, String entryName) throws IOException {
        // Both paths are made canonical, so any .. parts are resolved before the comparison.
        File file = new File(targetPath, entryName);
        String base = targetPath.getCanonicalPath();
        String path = file.getCanonicalPath();
        // The trailing separator stops a sibling such as /data/outside from matching the base
        // /data/out. An entry ../a.txt under /data/out resolves to /data/a.txt and is rejected.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("entry outside target path:" + entryName);
        }
        return file;
    }

    /**
     * 将指定文件或路径下的文件zip压缩并输出到目标zip文件
     *
     * @param source          zip源文件或目录
     * @param comment         zip文件的备注信息，可以为null
     * @param targetZipPath   目标zip文件的目录
     * @param targetZipPrefix 目标zip文件名
     * @throws IOException
     */
    public static void zip(File source, String comment, File targetZipPath, String targetZipPrefix) throws IOException {
        File zipFile = new File(targetZipPath, targetZipPrefix);

        // The output directory is created before the stream opens, because FileOutputStream does
        // not create missing parents.
        if (!targetZipPath.exists()) {
            if (!targetZipPath.mkdirs()) {
                throw new IOException("mkdirs failed:" + targetZipPath.getAbsolutePath());
            }
        }
        ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            // The comment entry goes in only when the comment is non-empty, and it is always
            // written before any file entry.
            if (comment != null && !"".equals(comment)) {
                ZipEntry ze = new ZipEntry("_comment");
                ze.setComment(comment);
                output.putNextEntry(ze);
                output.closeEntry();
            }

            // Entry names are made by cutting rootPath's length from each absolute path. For
            // example, root /a/b and file /a/b/c/d.txt give the entry /c/d.txt.
            zipEntryRecursive(targetZipPath.getAbsolutePath(), source, output);
            output.finish();
        } finally {
            output.close();
        }
    }

    private static void zipEntryRecursive(String rootPath, File source, ZipOutputStream output) throws IOException {
        if (source.isFile()) {
            RollingXorDecoder encoder = new RollingXorDecoder();
            ZipEntry ze = new ZipEntry(source.getAbsolutePath().substring(rootPath.length()));
            FileInputStream input = new FileInputStream(source);
            try {
                output.putNextEntry(ze);
                byte[] buffer = new byte[4096];
                int nread;
                while ((nread = input.read(buffer)) != -1) {
                    output.write(encoder.decode(buffer, 0, nread));
                }
                output.closeEntry();
            } finally {
                input.close();
            }
        } else {
            // listFiles returns null for an unreadable directory; that case is handled like an
            // empty one.
            File[] files = source.listFiles();
            if (files == null || files.length <= 0) {
                // Only empty directories get an entry of their own, marked by a trailing
                // separator, while non-empty ones are represented by their files.
                ZipEntry ze = new ZipEntry(source.getAbsolutePath().substring(rootPath.length()) + File.separator);
                output.putNextEntry(ze);
                output.closeEntry();
            } else {
                for (int i = 0; i < files.length; i++) {
                    zipEntryRecursive(rootPath, files[i], output);
                }
            }
        }
    }
}
