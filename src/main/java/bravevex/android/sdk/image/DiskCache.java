/*
 * Stores files in one directory, each named after its key's hash code, and trims the directory by
 * deleting the least recently touched files first once their total length exceeds maxSize. Reads
 * and writes for a key run under a per-key lock. Every successful get or put stamps the file's
 * last-modified time, and that time is the only recency record trimToSize sorts by. Trimming runs
 * when the constructor finishes and whenever a caller invokes trimToSize; puts never trim by
 * themselves, so the directory can grow past maxSize between trims.
 */
package bravevex.android.sdk.image;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

import bravevex.lonicera.util2.FileUtils;
import bravevex.lonicera.util2.FileUtils2;
import bravevex.lonicera.util2.KeyedLock;

/**
 * 文件缓存
 *
 */
public class DiskCache {

    private static final String TAG = "";

    private final File directory;

    /**
     * Byte budget for the sum of file lengths in the directory; the constructor rejects zero or
     * negative values.
     */
    private final long maxSize;

    /**
     * Taken for the key at the start of getFile, putFile and putStream and released in their
     * finally blocks.
     */
    private final KeyedLock keyLock = new KeyedLock();

    public DiskCache(File directory, long maxSize) {
        if (directory == null) {
            throw new IllegalArgumentException("directory is null.");
        }
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize must>0.");
        }
        this.directory = directory;
        this.maxSize = maxSize;
        // Creates the directory if needed and trims any files already in it down to maxSize.
        ensureDirectory();
    }

    private File fileFor(String key) {
        // The name is the decimal form of key.hashCode(), possibly with a leading minus sign; a
        // null key throws NullPointerException here.
        String name = String.valueOf(key.hashCode());
        return new File(directory, name);
    }

    /**
     * 如果不存在，创建目录，然后裁剪尺寸
     */
    private void ensureDirectory() {
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                Log.w(TAG, "directory create failed:" + directory.getAbsolutePath());
                // When creation fails, the trim is skipped because there is no directory to list.
                return;
            }
        }

        trimToSize();
    }

    public File getFile(String key) {
        keyLock.lock(key);
        try {
            File file = fileFor(key);
            if (!file.exists()) {
                return null;
            }
            // Touching the file on each hit makes it the newest for trimToSize, so entries that
            // are read often survive trimming longest.
            file.setLastModified(System.currentTimeMillis());
            return file;
        } finally {
            keyLock.unlock(key);
        }
    }

    public File putFile(String key, File src) throws IOException {
        keyLock.lock(key);
        File dest = null;
        try {
            dest = fileFor(key);
            FileUtils.copyFileStreams(src, dest);
            dest.setLastModified(System.currentTimeMillis());
            return dest;
        } catch (IOException e) {
            // dest is assigned before the copy can throw, so a partially written file is deleted
            // before the exception propagates.
            dest.delete();
            throw e;
        } finally {
            keyLock.unlock(key);
        }
    }

    /**
     * The stream is consumed and closed in every case, after the key lock is released, so callers
     * must not reuse it; the cached file is returned.
     */
    public File putStream(String key, InputStream stream) throws IOException {
        keyLock.lock(key);
        File file = null;
        try {
            file = fileFor(key);
            FileUtils2.writeStream(file, stream, false);
            file.setLastModified(System.currentTimeMillis());
            return file;
        } catch (IOException e) {
            // Removes a partially written file so that a later getFile doesn't return it.
            file.delete();
            throw e;
        } finally {
            keyLock.unlock(key);
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * Sums all file lengths and, if the sum exceeds maxSize, deletes files in order of oldest
     * last-modified time until the sum fits. Example: with maxSize 100 and files of 60, 50 and 30
     * bytes stamped in that order, the total is 140, so only the 60-byte file is deleted, leaving
     * 80.
     */
    public void trimToSize() {
        File[] files = directory.listFiles();
        // listFiles gives null when the directory is missing or can't be read, and then there is
        // nothing to trim.
        if (files == null || files.length <= 0) {
            return;
        }
        long size = 0;
        for (int i = 0; i < files.length; i++) {
            size += files[i].length();
        }

        if (size <= maxSize) {
            return;
        }

        // Ascending last-modified order puts the least recently touched files first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                long t1 = o1.lastModified();
                long t2 = o2.lastModified();
                if (t1 > t2) {
                    return 1;
                } else if (t1 < t2) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            long length = file.length();
            // A file that can't be deleted still counts toward size, so trimming moves on to newer
            // files.
            if (!file.delete()) {
                Log.w(TAG, "prune cache failed:" + file.getAbsolutePath() + " cannot delete.");
                continue;
            }
            size -= length;
            if (size <= maxSize) {
                return;
            }
        }
    }

}
