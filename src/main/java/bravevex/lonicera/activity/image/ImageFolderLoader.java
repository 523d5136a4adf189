/*
 * Queries the device's external image store and groups the images by parent directory into an
 * insertion-ordered map for the picker screen. loadFolders walks the cursor once, newest first,
 * and adds each image both to a list under the all-images label and to the list keyed by
 * getFolderName.
 */
package bravevex.lonicera.activity.image;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.buxiang.jizhang.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import bravevex.lonicera.util2.StringUtils;

/**
 * 图片目录加载
 */
public class ImageFolderLoader {

    /**
     * 取得文件夹名称
     */
    private static String getFolderName(Context context, String path) {
        // Empty or null paths map to the empty-string key.
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        File file = new File(path);
        File parentFile = file.getParentFile();
        // A path with no parent directory also lands under the empty-string key.
        if (parentFile == null) {
            return "";
        }
        // Directories whose name StringUtils.isHexString accepts are merged under one shared
        // com_other label instead of each getting its own entry.
        if (StringUtils.isHexString(parentFile.getName())) {
            return context.getResources().getString(R.string.com_other);
        }
        // The full absolute path is the key, so two directories with the same last name stay
        // separate.
        return parentFile.getAbsolutePath();
    }

    public static LinkedHashMap<String, List<ImageItem>> loadFolders(Context context) {
        LinkedHashMap<String, List<ImageItem>> dict = new LinkedHashMap<>();

        //扫描图片
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        // Only rows with size above zero are read, ordered by modification date descending, so
        // every list is newest first and folders appear in the order of their newest image.
        Cursor imageCursor = resolver.query(imageUri, new String[]{MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.DATE_MODIFIED,
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.MIME_TYPE},
                MediaStore.Images.Media.SIZE + ">0", null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");

        if (imageCursor == null) {
            // A null cursor yields null rather than an empty map, so callers must handle both.
            return null;
        }
        String otherFolderName = context.getString(R.string.com_whole);

        List<ImageItem> wholeList = new ArrayList<>();
        // Added before the loop so the all-images list is always the first key, even when no image
        // survives the filters.
        dict.put(otherFolderName, wholeList);
        try {
        while (imageCursor.moveToNext()) {
            String path = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
            // Rows without a path and files still being downloaded are skipped.
            if (path == null || path.endsWith(".downloading")) {
                continue;
            }
            //图片可能已被删除
            if (!new File(path).exists()) {
                continue;
            }
            String name = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
            int dateModified = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
            String mimeType = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));

            String folderName = getFolderName(context, path);
            List<ImageItem> folderItems = dict.get(folderName);
            if (folderItems == null) {
                folderItems = new ArrayList<>();
                dict.put(folderName, folderItems);
            }

            wholeList.add(new ImageItem(path, dateModified, name, mimeType));
            // Each image becomes two separate ImageItem objects, one per list.
            folderItems.add(new ImageItem(path, dateModified, name, mimeType));
        }
        } finally {
            // Closing in finally releases the cursor even if a column read throws.
            imageCursor.close();
        }
        return dict;
    }

}
