/*
 * Decodes bitmaps with a power-of-two sample size chosen from the image bounds, reads the EXIF
 * orientation of a file or stream, and rotates a bitmap upright by it. The sampling methods need a
 * two-pass order: a bounds-only decode fills outWidth and outHeight, then the caller decodes again
 * with the same options, whose inJustDecodeBounds has been reset to false.
 */
package bravevex.lonicera.util2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片解码：采样、EXIF方向
 */
public class ImageUtils2 {

    public static Bitmap decodeBitmapFile(String path, BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeBitmapStream(InputStream stream, BitmapFactory.Options options) {
        return BitmapFactory.decodeStream(stream, null, options);
    }

    /**
     * 读取图片尺寸，按目标宽高设置options.inSampleSize；宽高不大于0时不缩小
     */
    public static void loadSampleSizeFromFile(String path, BitmapFactory.Options options, int width, int height) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        applySampleSize(options, width, height);
    }

    /**
     * 同loadSampleSizeFromFile，读取后流不再可用
     */
    public static void loadSampleSizeFromStream(InputStream stream, BitmapFactory.Options options, int width, int height) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, options);
        applySampleSize(options, width, height);
    }

    private static void applySampleSize(BitmapFactory.Options options, int width, int height) {
        int sampleSize = 1;
        if (width > 0 && height > 0) {
            // Doubles only while both halved sides still reach the target, so the result is never
            // smaller than the target: a 4000x3000 image for 1000x1000 gets 2 (2000x1500), since
            // at 4 the height would be 750.
            while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
    }

    /**
     * 解码缩略图：按2的倍数缩小，直到像素数不超过maxNumOfPixels，短边不小于minSideLength
     */
    public static Bitmap decodeSampledBitmap(int minSideLength, int maxNumOfPixels, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // The long cast keeps the pixel product from overflowing int. Example: 4000x3000, max
        // 1,000,000 pixels, min side 500: 12M pixels gives 2, 3M gives 4, then 1000x750 is
        // 750,000, so 4 is used; the min-side test can stop doubling before the pixel limit is
        // met.
        while ((long) (options.outWidth / sampleSize) * (options.outHeight / sampleSize) > maxNumOfPixels
                && Math.min(options.outWidth, options.outHeight) / (sampleSize * 2) >= minSideLength) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * @return EXIF方向（ExifInterface.ORIENTATION_*），读不到时为0
     */
    public static int readOrientation(File file) {
        try {
            // A missing orientation tag gives the default 0, and an unreadable file also gives 0.
            return new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (IOException e) {
            return 0;
        }
    }

    public static int readOrientationFromStream(InputStream stream) throws IOException {
        // ExifInterface reads streams from Android 7.0 on; before that the image stays unrotated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            stream.close();
            return 0;
        }
        try {
            // The stream is closed after reading, so the caller must open a new one to decode the
            // image.
            return new ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } finally {
            stream.close();
        }
    }

    /**
     * 按EXIF方向把图片转正；方向为0或正常时原样返回
     */
    public static Bitmap rotateBitmapByExif(Bitmap bitmap, int orientation) {
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            // Mirrored orientations such as FLIP_HORIZONTAL and TRANSPOSE also land here and come
            // back unchanged.
            default:
                return bitmap;
        }
        // Checked after the switch, so a null bitmap with no rotation is returned as null by the
        // default case too.
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Makes a new filtered bitmap; 90 and 270 swap width and height, and the source bitmap is
        // left as it is.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
