package bravevex.lonicera.image;

import android.content.Context;

import java.io.File;

import bravevex.lonicera.util2.KeyboardUtils;

public class TempStorage {
    public static File getTempFile(Context context, String name) {
        // The temp directory sits under KeyboardUtils.getStorageDir and is created on first use.
        File dir = new File(KeyboardUtils.getStorageDir(context), "/youbohe/temp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, name);
    }
}
