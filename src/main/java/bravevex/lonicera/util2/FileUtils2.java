/*
 * Reads streams and files into bytes or text and writes bytes, text or a stream to a file,
 * creating missing parent folders first. Every method closes the stream it reads or opens, even
 * when an IOException ends it early.
 */
package bravevex.lonicera.util2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件与流的读写，读写完成后关闭传入的流
 */
public class FileUtils2 {

    /**
     * Copies in 8 KB chunks until read returns -1; an empty stream gives an empty array.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static byte[] readBytes(String path) throws IOException {
        return readBytes(new FileInputStream(path));
    }

    public static String readText(InputStream in, String charset) throws IOException {
        // The stream is fully read and closed before decoding, so an unknown charset name throws
        // UnsupportedEncodingException only after that.
        return new String(readBytes(in), charset);
    }

    public static String readText(File file, String charset) throws IOException {
        return readText(new FileInputStream(file), charset);
    }

    /**
     * 写入文本，覆盖原有内容
     */
    public static void writeText(File file, String text, String charset) throws IOException {
        // Always overwrites, since writeBytes opens without append.
        writeBytes(file, text.getBytes(charset));
    }

    public static void writeBytes(File file, byte[] data) throws IOException {
        OutputStream out = openOutput(file, false);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * 把流的内容写入文件
     *
     * @param append true 时接在原有内容之后
     */
    public static void writeStream(File file, InputStream in, boolean append) throws IOException {
        // The outer finally closes the input even when opening the output fails, for example when
        // the parent folder cannot be made.
        try {
            OutputStream out = openOutput(file, append);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static OutputStream openOutput(File file, boolean append) throws IOException {
        File parent = file.getParentFile();
        // A bare file name has no parent and skips this; when the folder is missing and mkdirs
        // returns false, the write fails here instead of inside FileOutputStream.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create directory " + parent);
        }
        return new FileOutputStream(file, append);
    }
}
