package bravevex.lonicera.util2;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * 把应用自己的文件转成可以交给其他应用的content://地址
 */
public class UriHelper {

    /**
     * The authority is the one of the manifest's FileProvider; the file must lie under a path of
     * res/xml/file_paths.xml.
     */
    public static Uri getUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
