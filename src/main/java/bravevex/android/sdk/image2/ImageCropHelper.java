package bravevex.android.sdk.image2;

import android.content.Context;

import java.io.Serializable;

/**
 * How {@link ImagePicker} treats a picked image: whether it is cropped first, with which
 * limits, and how the result is handed back.
 */
public class ImageCropHelper {

    /**
     * Crop the picked image before handing it back.
     */
    public boolean cropEnabled;

    /**
     * Hand the result back as a file path (PickCallback.onPathSelected) instead of a Uri.
     */
    public boolean returnData;

    /**
     * Keep the source image's own aspect ratio instead of the one in cropParams.
     */
    public boolean keepAspect;

    public CropParams cropParams = new CropParams();

    public ImageCropHelper(Context context) {
    }

    /**
     * Limits handed to the crop screen. An aspect ratio of 0:0 keeps the image's own ratio; a
     * maximum size of 0 sets no limit.
     */
    public static class CropParams implements Serializable {
        public float aspectRatioX;
        public float aspectRatioY;
        public int maxSizeX;
        public int maxSizeY;
    }
}
