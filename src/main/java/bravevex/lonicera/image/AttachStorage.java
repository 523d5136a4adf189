/*
 * Returns the attach_files directory under the app's internal files dir, creating it when it is
 * missing.
 */
package bravevex.lonicera.image;

import android.content.Context;

import java.io.File;

public class AttachStorage {
    public static File getAttachDir(Context context) {
        File dir = new File(context.getFilesDir(), "attach_files");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
