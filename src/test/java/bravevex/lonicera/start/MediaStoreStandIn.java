/*
 * Answers media store queries in Robolectric tests from files on the emulated external storage.
 * register binds the provider to the media store's authority; query walks that storage for image
 * files, sorts them newest first and fills only the requested columns. The insert, update and
 * delete methods change nothing and report no rows.
 */
package bravevex.lonicera.start;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the phone's media store (Robolectric has none): an image query is answered with the
 * .png/.jpg/.jpeg files under the emulated external storage, newest first. Other media are empty.
 */
public class MediaStoreStandIn extends ContentProvider {

    public static void register() {
        // Binds this provider to MediaStore.AUTHORITY, so content resolver queries for media reach
        // query below.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    private static void collect(File dir, List<File> images) {
        // A null from listFiles (an unreadable folder or not a folder) ends the loop at once.
        File[] children = dir.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            // The extension check runs on a lower-cased name, so PHOTO.JPG counts as well.
            String name = children[i].getName().toLowerCase();
            if (children[i].isDirectory()) {
                collect(children[i], images);
            } else if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                images.add(children[i]);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // Only image URIs get rows; audio, video and any other path get an empty cursor with the
        // requested columns.
        if (!uri.getPath().contains("/images/")) {
            return cursor;
        }
        List<File> images = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), images);
        Collections.sort(images, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Newest first: b is compared with a; images with equal times keep the walk order,
                // since the sort is stable.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (int i = 0; i < images.size(); i++) {
            File image = images.get(i);
            // Each row follows the projection's column order.
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                String column = projection[c];
                // Known columns get the path, name, modification time in seconds (1700000000999 ms
                // becomes 1700000000), size in bytes, or a MIME type from the extension, where
                // anything not .png is image/jpeg; any other column, such as the id, gets the
                // 1-based position, so the newest image is 1.
                row[c] = column.equals(MediaStore.Images.Media.DATA) ? image.getPath()
                        : column.equals(MediaStore.Images.Media.DISPLAY_NAME) ? image.getName()
                        : column.equals(MediaStore.Images.Media.DATE_MODIFIED) ? image.lastModified() / 1000
                        : column.equals(MediaStore.Images.Media.SIZE) ? image.length()
                        : column.equals(MediaStore.Images.Media.MIME_TYPE)
                        ? (image.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg") : (Object) (i + 1);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Returns true so the provider counts as loaded.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
