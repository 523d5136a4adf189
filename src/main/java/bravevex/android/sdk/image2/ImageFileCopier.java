/*
 * Copies a file's bytes through an 8 KB buffer, reports success as a boolean, and deletes the
 * target after any failed copy.
 */
package bravevex.android.sdk.image2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies picked image files.
 */
public class ImageFileCopier {

    /**
     * Copies source to target; on failure no partial target is left and false comes back.
     */
    public static boolean copy(File source, File target) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end; with a non-empty buffer it never returns 0, so the loop
            // stops only there.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            // Nulling out marks a completed close, so the finally block closes and deletes the
            // target only when the copy failed partway.
            out = null;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            target.delete();
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                    target.delete();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
