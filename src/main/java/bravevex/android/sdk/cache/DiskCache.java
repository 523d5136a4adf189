package bravevex.android.sdk.cache;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A cache of byte entries in one directory, a file per key. When the files pass MAX_SIZE bytes,
 * the entries used least recently are deleted first. init() must run before get and put.
 */
public class DiskCache {

    private static final String TAG = "DiskCache";

    static final long MAX_SIZE = 10L * 1024 * 1024;

    private final File directory;

    /**
     * File name to length, least recently used first.
     */
    private final LinkedHashMap<String, Long> files = new LinkedHashMap<String, Long>(16, 0.75f, true);

    private long size;

    public DiskCache(File directory) {
        if (directory == null) {
            throw new IllegalArgumentException("directory is null.");
        }
        this.directory = directory;
    }

    /**
     * Creates the directory and reads the files already there, oldest use first.
     */
    public synchronized void init() {
        if (!directory.exists() && !directory.mkdirs()) {
            Log.w(TAG, "directory create failed:" + directory.getAbsolutePath());
        }
        files.clear();
        size = 0;
        File[] list = directory.listFiles();
        if (list == null) {
            return;
        }
        Arrays.sort(list, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return Long.compare(o1.lastModified(), o2.lastModified());
            }
        });
        for (File file : list) {
            files.put(file.getName(), file.length());
            size += file.length();
        }
        trimToSize();
    }

    /**
     * Returns null when nothing is stored under the key or it cannot be read.
     */
    public synchronized CacheEntry get(String key) {
        String name = fileName(key);
        if (files.get(name) == null) {
            return null;
        }
        File file = new File(directory, name);
        try {
            byte[] data = readFile(file);
            file.setLastModified(System.currentTimeMillis());
            return new CacheEntry(key, data);
        } catch (IOException e) {
            Log.w(TAG, "read failed:" + file.getAbsolutePath(), e);
            remove(name);
            return null;
        }
    }

    /**
     * Stores the entry's data under the key, replacing what was there. A failed write leaves
     * nothing stored under the key.
     */
    public synchronized void put(String key, CacheEntry entry) {
        String name = fileName(key);
        remove(name);
        File file = new File(directory, name);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(entry.getData());
            out.close();
            out = null;
            files.put(name, file.length());
            size += file.length();
        } catch (IOException e) {
            Log.w(TAG, "write failed:" + file.getAbsolutePath(), e);
            file.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        trimToSize();
    }

    private void remove(String name) {
        Long length = files.remove(name);
        if (length != null) {
            size -= length;
            new File(directory, name).delete();
        }
    }

    private void trimToSize() {
        List<String> evicted = new ArrayList<String>();
        Iterator<Map.Entry<String, Long>> it = files.entrySet().iterator();
        long left = size;
        while (left > MAX_SIZE && it.hasNext()) {
            Map.Entry<String, Long> eldest = it.next();
            left -= eldest.getValue();
            evicted.add(eldest.getKey());
        }
        for (String name : evicted) {
            remove(name);
        }
    }

    private static byte[] readFile(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    throw new IOException("file shrank:" + file.getAbsolutePath());
                }
                read += n;
            }
        } finally {
            in.close();
        }
        return data;
    }

    /**
     * Keys may hold any characters (URLs among them), so files are named by the key's MD5.
     */
    private static String fileName(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
