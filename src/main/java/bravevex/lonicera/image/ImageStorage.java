/*
 * Locates book images in the account_book_images directory under the app's internal files,
 * creating it when needed.
 */
package bravevex.lonicera.image;

import android.content.Context;

import java.io.File;

public class ImageStorage {
    public static File getImageDir(Context context) {
        File dir = new File(context.getFilesDir(), "account_book_images");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getImageFile(Context context, String filename) {
        return new File(getImageDir(context), filename);
    }

    public static boolean isInImageDir(Context context, String imagePath) {
        File imageDir = getImageDir(context);
        // Only a direct child path matches, and File.equals compares the paths as written.
        return imageDir.equals(new File(imagePath).getParentFile());
    }
}
