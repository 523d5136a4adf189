package bravevex.lonicera.activity.image;

import static bravevex.lonicera.activity.transactions.Ui.tap;
import static bravevex.lonicera.activity.transactions.Ui.text;
import static bravevex.lonicera.activity.transactions.Ui.top;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.buxiang.jizhang.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bravevex.lonicera.activity.transactions.Ui;

@RunWith(RobolectricTestRunner.class)
public class ImageSelectActivityTest {

    private static final List<File> images = new ArrayList<>();

    /** The phone's media store, as far as the gallery asks it: the images put in the emulated storage, newest first. */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = images.size() - 1; i >= 0; i--) {
                File f = images.get(i);
                cursor.addRow(new Object[]{f.getPath(), f.getName(), 1700000000 + i, i + 1, "image/png"});
            }
            return cursor;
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

    @Before
    public void setUp() throws Exception {
        images.clear();
        images.add(Ui.image("receipt.png"));
        images.add(Ui.image("shop.png"));
        File camera = Ui.image("photo.png");
        File inCamera = new File(camera.getParentFile().getParentFile(), "DCIM/Camera/photo.png");
        inCamera.getParentFile().mkdirs();
        camera.renameTo(inCamera);
        images.add(inCamera);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    private static ImageSelectActivity open(int maxCount) throws Exception {
        ImageSelectActivity a = Ui.open(ImageSelectActivity.class, new Intent().putExtra("maxCount", maxCount));
        Ui.until(() -> ((GridView) a.findViewById(R.id.lv)).getChildCount() > 0);
        return a;
    }

    private static void pick(ImageSelectActivity a, int cell) {
        ((GridView) a.findViewById(R.id.lv)).getChildAt(cell).performClick();
        Ui.settle();
    }

    private static List<String> result(Activity a) {
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(a).getResultCode());
        return Shadows.shadowOf(a).getResultIntent().getStringArrayListExtra("paths");
    }

    // J143: the gallery lists the stored images newest first; picks are numbered and capped at maxCount; a folder from
    // the title menu narrows the grid, and a single pick returns at once.
    @Test
    public void picksImagesFromTheGallery() throws Exception {
        ImageSelectActivity a = open(2);
        pick(a, 0);
        pick(a, 2);
        pick(a, 1);
        assertEquals("Select at most 2", ShadowToast.getTextOfLatestToast());
        assertEquals("All (3)\n1\n2\n", text(a.getWindow().getDecorView()));
        tap(a.getWindow().getDecorView(), "@ic_done_white_24dp");
        assertEquals(Arrays.asList(images.get(2).getPath(), images.get(0).getPath()), result(a));

        a = open(1);
        tap(a.getWindow().getDecorView(), "All (3)");
        assertEquals("All (3)\nCamera (1)\nPictures (2)\n", text(top(a)));
        tap(top(a), "Pictures (2)");
        assertEquals(2, ((GridView) a.findViewById(R.id.lv)).getCount());
        pick(a, 1);
        assertEquals(Arrays.asList(images.get(0).getPath()), result(a));
    }
}
