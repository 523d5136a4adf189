/*
 * Fetches a URL with HttpURLConnection and either streams the body into a file or returns it as
 * bytes. Both methods accept only HTTP 200 and unwrap gzip bodies when the Content-Encoding header
 * says gzip. Any failure is reported as false or null after printing the stack trace, so callers
 * cannot tell a bad status from a network error.
 */
package bravevex.lonicera.util2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Http客户端工具类
 */
public class HttpUtils {

    /**
     * 下载文件到目标路径中
     *
     * @param url     文件地址
     * @param file    下载到某个文件
     * @param timeout 连接超时，毫秒，负数为使用操作系统默认的值
     * @return 下载是否成功，true：下载成功，false：下载失败
     */
    public static boolean downloadToFile(String url, File file, int timeout) {
        HttpURLConnection connection;
        try {
            URL script = new URL(url);
            connection = (HttpURLConnection) script.openConnection();

            // A timeout of 0 is passed on and means no connect timeout for HttpURLConnection; only
            // negative values keep the system default.
            if (timeout >= 0) {
                connection.setConnectTimeout(timeout);
            }
            connection.setRequestMethod("GET");
            connection.connect();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        InputStream is;
        try {
            is = connection.getInputStream();
        } catch (IOException e) {
            return false;
        }
        try {
            // The header match ignores case, so both gzip and GZIP select GZIPInputStream; any
            // other encoding is written as received.
            boolean zip = "gzip".equalsIgnoreCase(connection.getHeaderField("Content-Encoding"));
            FileUtils2.writeStream(file, zip ? new GZIPInputStream(is) : is, false);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 获取url对应文件内容
     *
     * @param url 文件地址
     * @return 文件内容字节流
     */
    public static byte[] fetchBytes(String url) {
        HttpURLConnection connection;
        try {
            URL script = new URL(url);
            connection = (HttpURLConnection) script.openConnection();

            // No timeout or request method is set here, so the connection keeps its defaults,
            // which means a GET.
            connection.connect();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        InputStream is;
        try {
            is = connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
        try {
            boolean zip = "gzip".equalsIgnoreCase(connection.getHeaderField("Content-Encoding"));
            return FileUtils2.readBytes(zip ? new GZIPInputStream(is) : is);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
