package bravevex.android.sdk.image2;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the camera writes a new photo.
 */
public class PhotoFileHelper {

    /**
     * A new, not yet existing file in the app's own pictures folder (external files, or internal
     * files when there is no external storage).
     */
    public static File createPhotoFile(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        dir.mkdirs();
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
    }
}
