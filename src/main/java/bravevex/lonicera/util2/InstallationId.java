/*
 * Returns an ID kept in a file named INSTALLATION under the app's files directory. On first use it
 * creates the file with IdGenerator.generateId and caches the text in a static field. The method
 * is synchronized, so two first calls cannot both write the file, and any I/O failure surfaces as
 * a RuntimeException.
 */
package bravevex.lonicera.util2;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 安装实例ID，保存在应用私有目录的文件中，卸载应用后会改变
 */
public class InstallationId {
    /**
     * ID
     */
    private static String installId = null;

    public static synchronized String getInstallationId(Context context) {
        if (installId == null) {
            File installation = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if (!installation.exists())
                    writeFile(installation);
                installId = readFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return installId;
    }

    private static String readFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        // Decoding uses the default charset, the same one getBytes used when writing, so the text
        // round-trips.
        return new String(bytes);
    }

    private static void writeFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        try {
            String id = IdGenerator.generateId();
            out.write(id.getBytes());
        } finally {
            out.close();
        }
    }

}
