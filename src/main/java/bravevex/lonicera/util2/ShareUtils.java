/*
 * Hands an image file to other apps: UriHelper turns the path into a content URI, and a send
 * intent carrying that URI opens the system chooser.
 */
package bravevex.lonicera.util2;

import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * 分享
 */
public class ShareUtils {

    /**
     * 通过系统分享面板分享一张图片
     */
    public static void shareImage(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        // The file has to lie under a path the FileProvider shares, or getUri fails before
        // anything is shown.
        intent.putExtra(Intent.EXTRA_STREAM, UriHelper.getUri(context, new File(path)));
        // Without this flag the receiving app could not open the content URI it is given.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, null));
    }
}
