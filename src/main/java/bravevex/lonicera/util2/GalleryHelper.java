/*
 * Copies an image file into the system's image store, titled with the file's own name; a missing
 * file is only logged, so the caller gets no failure signal.
 */
package bravevex.lonicera.util2;

import android.content.Context;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 系统相册
 */
public class GalleryHelper {

    /**
     * 把图片文件复制一份到系统相册
     */
    public static void addToGallery(Context context, String path) {
        try {
            MediaStore.Images.Media.insertImage(context.getContentResolver(), path, new File(path).getName(), null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
