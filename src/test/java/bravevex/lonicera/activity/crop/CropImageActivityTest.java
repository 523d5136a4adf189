/*
 * Robolectric test of the crop screen with native graphics, so images are actually decoded,
 * cropped and scaled. open() passes an image URI and crop settings; the result is read back from
 * the file the screen returns, and a missing image must end the screen with an error.
 */
package bravevex.lonicera.activity.crop;

import static bravevex.lonicera.activity.transactions.Ui.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import bravevex.android.sdk.image2.ImageCropHelper;
import bravevex.lonicera.activity.transactions.Ui;

/**
 * Native graphics mode gives real bitmap decoding, so the cropped file has real pixel sizes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageActivityTest {

    @After
    public void tearDown() {
        Ui.forgetStatics(); // app singletons outlive the test
    }

    /**
     * Asks for a 1:1 crop no larger than 20 by 20 pixels.
     */
    private static CropImageActivity open(File image) {
        ImageCropHelper.CropParams params = new ImageCropHelper.CropParams();
        params.aspectRatioX = 1;
        params.aspectRatioY = 1;
        params.maxSizeX = 20;
        params.maxSizeY = 20;
        return Ui.open(CropImageActivity.class, new Intent().putExtra("imageUri", Uri.fromFile(image)).putExtra("cropParams", params));
    }

    // A 40x30 photo cropped square and scaled to the 20 px limit (openCropImageForResult); a missing image ends
    // the screen with an error.
    @Test
    public void cropsAnImage() throws Exception {
        CropImageActivity a = open(Ui.image("receipt.png"));
        tap(a.getWindow().getDecorView(), "@ic_done_white_24dp");
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(a).getResultCode());
        Uri result = Shadows.shadowOf(a).getResultIntent().getParcelableExtra("resultUri");
        Bitmap cropped = BitmapFactory.decodeFile(result.getPath());
        // The 40x30 image is cut to a 30x30 square and then scaled down to the 20-pixel limit.
        assertEquals(20, cropped.getWidth());
        assertEquals(20, cropped.getHeight());

        // The path does not exist, so the screen shows the error, cancels and finishes.
        a = open(new File("/nowhere/missing.png"));
        assertEquals("The picture could not be cropped", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }
}
