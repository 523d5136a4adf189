// Replacement for uCrop's crop view, written from the app's calls: it holds the CropImageView that
// shows the image under a crop frame, and the CropOptions that frame follows.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yalantis.ucrop.callback.BitmapCropCallback;

public class UCropView extends FrameLayout {
    private final CropImageView cropImageView;

    public UCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cropImageView = new CropImageView(context, new CropOptions(context));
        addView(cropImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public CropImageView getCropImageView() {
        return cropImageView;
    }

    public CropOptions getCropOptions() {
        return cropImageView.options;
    }

    public void setCropOptions(CropOptions options) {
        cropImageView.setCropOptions(options);
    }

    /** Writes the part of the image inside the frame to the output file and tells the callback. */
    public void cropAndSaveImage(Bitmap.CompressFormat format, int quality, BitmapCropCallback callback) {
        cropImageView.crop(format, quality, callback);
    }
}
