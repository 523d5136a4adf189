/*
 * Wraps the document requests into blocking upload, download and delete calls plus one queued
 * delete. Each call builds its request with the context, fills it through encryptValue and runs it
 * through Transport. In the blocking calls, a bizCode other than 200 becomes an exception or a
 * false result.
 */
package bravevex.lonicera.request.document;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import bravevex.android.sdk.network.ApiResult;
import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.util2.Base64Utils;
import bravevex.lonicera.util2.FileUtils;
import bravevex.lonicera.util2.FileUtils2;

public class CloudImageUtils {

    /**
     * 上传图片到云端
     *
     * @return id
     */
    public static String uploadImage(Context context, String imagePath) {
        // Everything thrown, including the IOException and JSONException that encryptValue
        // declares, passes through sneakyThrow unchanged, so the signature declares nothing.
        try {
            DocumentAddRequest request = new DocumentAddRequest(context);
            request.encryptValue(imagePath);
            ApiResult result = Transport.executeSync(request);
            if (result.bizCode != 200) {
                throw new Exception("upload image error resultCode:" + result.bizCode);
            }
            return (String) result.data;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * 从云端下载图片
     *
     * @return 图片 Uri
     */
    public static String downloadImage(Context context, String imageId, File saveDir) throws Exception {
        DocumentFindRequest request = new DocumentFindRequest(context);
        request.encryptValue(imageId);
        ApiResult result = Transport.executeSync(request);
        if (result.bizCode != 200) {
            throw new Exception("download image error resultCode:" + result.bizCode);
        }
        byte[] data = Base64Utils.decode(((DocumentContent) result.data).data);
        String format = ((DocumentContent) result.data).format;
        // format becomes the file suffix, so it is checked first. With ".png" the probe resolves
        // to saveDir/f.png and passes; "/../../x" resolves outside saveDir and is rejected.
        if (!staysInDir(saveDir, format)) {
            throw new Exception("download image error format:" + format);
        }
        File dstFile = FileUtils.createUniqueFileWithSuffix(saveDir, format);
        FileUtils2.writeBytes(dstFile, data);
        return Uri.fromFile(dstFile).toString();
    }

    /**
     * 从云端删除图片
     */
    public static void deleteImage(Context context, String imageId) {
        DocumentDeleteRequest request = new DocumentDeleteRequest(context);
        request.encryptValue(imageId);
        // The request is only queued; no outcome is reported back, unlike isImageDeleted.
        Transport.enqueue(request);
    }

    /**
     * 从云端删除图片，等待删除结果
     *
     * @return 是否删除成功
     */
    public static boolean isImageDeleted(Context context, String imageId) {
        DocumentDeleteRequest request = new DocumentDeleteRequest(context);
        request.encryptValue(imageId);
        ApiResult result = Transport.executeSync(request);
        return result.bizCode == 200;
    }

    // Whether a file name ending in the given suffix resolves directly inside dir
    private static boolean staysInDir(File dir, String suffix) throws IOException {
        // Canonical paths collapse ".." segments, so comparing the probe's parent with dir shows
        // whether the suffix could move the file elsewhere.
        File candidate = new File(dir, "f" + suffix).getCanonicalFile();
        return dir.getCanonicalFile().equals(candidate.getParentFile());
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time and T is inferred as RuntimeException at the call site,
        // so the original throwable propagates as is. The return type only lets callers write
        // throw sneakyThrow(...).
        throw (T) thrown;
    }

}
