// Stand-in for uCrop's crop result callback, written from the app's calls.
package com.yalantis.ucrop.callback;

import android.net.Uri;

public interface BitmapCropCallback {
    /** The crop was written to resultUri; offsets and size are in the decoded image's pixels. */
    void onBitmapCropped(Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight);

    void onCropFailure(Throwable t);
}
