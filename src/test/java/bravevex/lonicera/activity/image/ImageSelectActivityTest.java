/*
 * Robolectric test of the image picker. setUp creates three image files, moves one into a
 * DCIM/Camera folder, and gives them modification times one second apart, so their order in the
 * media store is known. open waits until the grid has cells, pick clicks one cell and settles, and
 * result reads the returned "paths" list. After each test the app's statics are cleared.
 */
package bravevex.lonicera.activity.image;

import static bravevex.lonicera.activity.transactions.Ui.tap;
import static bravevex.lonicera.activity.transactions.Ui.text;
import static bravevex.lonicera.activity.transactions.Ui.top;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.buxiang.jizhang.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bravevex.lonicera.activity.transactions.Ui;
import bravevex.lonicera.start.MediaStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class ImageSelectActivityTest {

    @After
    public void tearDown() {
        Ui.forgetStatics(); // app singletons outlive the test
    }

    /**
     * Shared by setUp and the test, and cleared at the start of each setUp so every run holds
     * exactly three files.
     */
    private static final List<File> images = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        images.clear();
        images.add(Ui.image("receipt.png"));
        images.add(Ui.image("shop.png"));
        File camera = Ui.image("photo.png");
        // The camera photo is moved two levels up from where Ui.image put it, under DCIM/Camera,
        // so the gallery shows a second folder.
        File inCamera = new File(camera.getParentFile().getParentFile(), "DCIM/Camera/photo.png");
        inCamera.getParentFile().mkdirs();
        camera.renameTo(inCamera);
        images.add(inCamera);
        for (int i = 0; i < images.size(); i++) {
            // Times rise with the index, so photo.png is newest and fills cell 0, shop.png cell 1
            // and receipt.png cell 2.
            images.get(i).setLastModified(1700000000000L + i * 1000); // the media store lists the newest first
        }
        MediaStoreStandIn.register();
    }

    private static ImageSelectActivity open(int maxCount) throws Exception {
        ImageSelectActivity a = Ui.open(ImageSelectActivity.class, new Intent().putExtra("maxCount", maxCount));
        // The grid fills after a background load, so the test waits until it has at least one
        // cell.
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

    // The gallery lists the stored images newest first; picks are numbered and capped at maxCount; a folder from
    // the title menu narrows the grid, and a single pick returns at once.
    @Test
    public void picksImagesFromTheGallery() throws Exception {
        ImageSelectActivity a = open(2);
        pick(a, 0);
        pick(a, 2);
        pick(a, 1);
        // Cell 0 (photo) and cell 2 (receipt) take numbers 1 and 2; the third pick is over the
        // limit of two and is refused.
        assertEquals("Select at most 2", ShadowToast.getTextOfLatestToast());
        // The screen's texts are the title and the two pick numbers, one per line, so the refused
        // cell got no number.
        assertEquals("All (3)\n1\n2\n", text(a.getWindow().getDecorView()));
        tap(a.getWindow().getDecorView(), "@ic_done_white_24dp");
        // Paths come back in pick order, not grid order: photo first (images[2]), then receipt
        // (images[0]).
        assertEquals(Arrays.asList(images.get(2).getPath(), images.get(0).getPath()), result(a));

        a = open(1);
        tap(a.getWindow().getDecorView(), "All (3)");
        // The folder menu lists All with the total, then each folder with its own count: one photo
        // in Camera, two in Pictures.
        assertEquals("All (3)\nCamera (1)\nPictures (2)\n", text(top(a)));
        tap(top(a), "Pictures (2)");
        // The grid now holds only the two Pictures files, newest first: shop in cell 0 and receipt
        // in cell 1.
        assertEquals(2, ((GridView) a.findViewById(R.id.lv)).getCount());
        pick(a, 1);
        // With maxCount 1 a single pick returns at once without Done, here receipt.png
        // (images[0]).
        assertEquals(Arrays.asList(images.get(0).getPath()), result(a));
    }
}
