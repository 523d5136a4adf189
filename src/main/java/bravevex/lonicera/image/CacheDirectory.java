/*
 * Returns the folder data_cache under the app's cache folder, creating it and any missing parents
 * when it is not there yet.
 */
package bravevex.lonicera.image;

import android.content.Context;

import java.io.File;

/**
 * Folder of the app's disk cache (CacheStore).
 */
public class CacheDirectory {

    public static File getDirectory(Context context) {
        File dir = new File(context.getCacheDir(), "data_cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
