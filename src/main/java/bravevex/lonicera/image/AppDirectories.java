package bravevex.lonicera.image;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Files and folders the app writes outside its databases: temporary work files (cleared by
 * clearTempFiles), cached files, avatars and files meant to be shared.
 */
public class AppDirectories {

    private static File dir(File parent, String name) {
        File dir = new File(parent, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static File getTempRoot(Context context) {
        return dir(context.getCacheDir(), "temp");
    }

    /**
     * A folder of its own under the temp folder, e.g. for one backup run.
     */
    public static File getTempDir(Context context, String name) {
        return dir(getTempRoot(context), name);
    }

    public static File createTempFile(Context context, String name) {
        return new File(getTempRoot(context), name);
    }

    /**
     * A new image file in the temp folder, named by the current time.
     */
    public static File createImageFile(Context context, String extension) {
        return createTempFile(context, "IMG_" + System.currentTimeMillis() + "." + extension);
    }

    public static void clearTempFiles(Context context) {
        deleteChildren(getTempRoot(context));
    }

    private static void deleteChildren(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteChildren(file);
            }
            file.delete();
        }
    }

    public static File getCacheFile(Context context, String name) {
        return new File(context.getCacheDir(), name);
    }

    public static File getAvatarDir(Context context) {
        return dir(context.getFilesDir(), "avatar");
    }

    public static File getAvatarFile(Context context, String name) {
        return new File(getAvatarDir(context), name);
    }

    /**
     * A file in the app's picture folder on external storage (the files folder when there is none).
     */
    public static File getFile(Context context, String name) {
        File parent = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (parent == null) {
            parent = context.getFilesDir();
        }
        return new File(parent, name);
    }
}
