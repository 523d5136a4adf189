/*
 * In-memory GZIP compression and decompression of byte arrays. Both methods return null for null
 * or empty input, not an empty array.
 */
package bravevex.lonicera.util2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZip工具
 */
public class GzipUtils {

    /**
     * 压缩
     *
     * @param data 需要压缩的数据
     * @return 经过GZIP压缩后的数据
     */
    public static byte[] compress(byte[] data) throws IOException {
        byte[] output = null;
        if (data == null || data.length <= 0) {
            return output;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gos = new GZIPOutputStream(baos);
        gos.write(data, 0, data.length);
        gos.flush();
        // close must come before toByteArray, because the GZIP trailer is only written when the
        // stream finishes, and without it the bytes would be incomplete.
        gos.close();
        output = baos.toByteArray();

        return output;
    }

    /**
     * 解压缩
     *
     * @param data 需要解压缩的数据
     * @return 解压缩后的数据
     */
    public static byte[] decompress(byte[] data) throws IOException {
        byte[] output = null;
        if (data == null || data.length <= 0) {
            return output;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The constructor reads the GZIP header straight away, so input that is not GZIP fails
        // here with an IOException.
        GZIPInputStream gin = new GZIPInputStream(new ByteArrayInputStream(data));
        try {

        byte[] buf = new byte[4192];
        int readed = 0;

        // Copies the inflated bytes in 4192-byte chunks until end of stream; a truncated stream
        // throws from read.
        while ((readed = gin.read(buf, 0, buf.length)) != -1) {
            baos.write(buf, 0, readed);
        }

        baos.flush();
        baos.close();

        } finally {
            // Runs even when reading fails, so the inflater is released on every path.
            gin.close();
        }
        output = baos.toByteArray();
        return output;
    }
}
