/*
 * Lets the user crop the image passed in the launching intent and returns the cropped file's Uri
 * as the result. onCreate must run readIntentExtras before setupViews, because setupViews uses
 * cropParams, imageUri and extension to configure the crop view and name the output file. The done
 * button starts cropAndSaveImage. Success finishes with RESULT_OK and a "resultUri" extra. A crop
 * failure, an error while loading the image, or back navigation finishes with RESULT_CANCELED.
 */
package bravevex.lonicera.activity.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.buxiang.jizhang.R;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.view.CropOptions;
import com.yalantis.ucrop.view.UCropView;

import java.io.IOException;

import bravevex.android.sdk.image2.ImageCropHelper;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.image.AppDirectories;
import bravevex.lonicera.util2.ImageUtils;
import bravevex.lonicera.util2.DensityUtils;

/**
 * 图片裁剪编辑页面
 */
public class CropImageActivity extends TitleActivity {

    /**
     * Assigned near the end of setupViews, after the done listener is created; the listener reads
     * it only on click, when it is already set.
     */
    private UCropView cropView;
    private ImageCropHelper.CropParams cropParams;
    private Uri imageUri;
    /**
     * Extension of the source path, used three ways: to choose the compress format, to give the
     * output file the same extension, and in the unsupported-format toast.
     */
    private String extension;

    /**
     * The intent must carry both "imageUri" and "cropParams"; the Uri's path is read straight away
     * to get the extension.
     */
    private void readIntentExtras() {
        cropParams = (ImageCropHelper.CropParams) getIntent().getSerializableExtra("cropParams");
        this.imageUri = getIntent().getParcelableExtra("imageUri");

        this.extension = ImageUtils.getPathExtension(this.imageUri.getPath());
    }

    /**
     * Matching ignores case: "jpg" or "jpeg" gives JPEG, "png" gives PNG, and anything else gives
     * JPEG, including an empty or null extension. For example "photo.PNG" is saved as PNG and
     * "photo.webp" as JPEG.
     */
    private Bitmap.CompressFormat getCompressFormat() {
        if (TextUtils.isEmpty(extension)) {
            return Bitmap.CompressFormat.JPEG;
        }
        if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")) {
            return Bitmap.CompressFormat.JPEG;
        } else if (extension.equalsIgnoreCase("png")) {
            return Bitmap.CompressFormat.PNG;
        }

        return Bitmap.CompressFormat.JPEG;
    }

    private void setupViews() {
        setTitle(R.string.crop_image);
        setMoreEnabled(false);
        setSwipeBackEnabled(false);
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        //确认按钮
        ImageView doneFab = (ImageView) addActionButton(R.drawable.ic_done_white_24dp,
                0, null, getString(R.string.com_done));
        doneFab.setPadding(DensityUtils.dpToPx(this, 16.0F),
                0,
                DensityUtils.dpToPx(this, 16.0F),
                0);
        doneFab.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        doneFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadingDialog();
                // Quality 100. The callback gets the Uri of the output file that was passed to
                // setImageUri below, and that Uri is handed straight back to the caller.
                cropView.cropAndSaveImage(getCompressFormat(), 100, new BitmapCropCallback() {
                    @Override
                    public void onBitmapCropped(Uri resultUri,
                                                int offsetX,
                                                int offsetY,
                                                int imageWidth,
                                                int imageHeight) {
                        dismissLoadingDialog();
                        Intent result = new Intent();
                        result.putExtra("resultUri", resultUri);
                        setResult(RESULT_OK, result);
                        finish();
                    }

                    @Override
                    public void onCropFailure(Throwable e) {
                        dismissLoadingDialog();
                        e.printStackTrace();

                        // An IOException is shown as a format problem, with the source extension
                        // appended to the message; any other failure gets the generic crop error.
                        if (e instanceof IOException) {
                            showToast(getString(R.string.crop_image_error_format) + extension);
                        } else {
                            showToast(R.string.crop_image_error);
                        }
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
            }
        });

        this.cropView = (UCropView) findViewById(R.id.crop_view);
        CropOptions opts = this.cropView.getCropOptions();
        // Copies the caller's aspect ratio and maximum output size into the view's options; they
        // take effect only through setCropOptions.
        opts.aspectRatioX = cropParams.aspectRatioX;
        opts.aspectRatioY = cropParams.aspectRatioY;
        opts.maxSizeX = cropParams.maxSizeX;
        opts.maxSizeY = cropParams.maxSizeY;
        this.cropView.setCropOptions(opts);

        // The second argument is a new file in the app's image directory with the source
        // extension, and the cropped result is written there. If loading the image or creating
        // that file throws anything, the page cancels and closes.
        try {
            this.cropView.getCropImageView().setImageUri(this.imageUri,
                    Uri.fromFile(AppDirectories.createImageFile(getApplicationContext(), extension)));
        } catch (Exception e) {
            e.printStackTrace();
            showToast(R.string.crop_image_error);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The title-bar back button also routes here, so every back path reports a cancellation
        // before the normal back handling closes the page.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image);
        readIntentExtras();
        setupViews();
    }
}
