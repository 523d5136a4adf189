/*
 * Bitmap helpers for round avatars, image-format detection and saving. The avatar methods paint a
 * dark-green filled circle on a square ARGB canvas and then draw either a white-tinted icon or
 * white text inside a box inset by margin. The format helpers read a MIME type from a file header,
 * strip the image/ prefix and map the rest to a CompressFormat, defaulting to JPEG.
 */
package bravevex.lonicera.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;

import com.buxiang.jizhang.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import bravevex.lonicera.widget.CanvasTextUtils;

/**
 * 图片工具类
 */
public class ImageUtils {

    /**
     * 根据图片资源创建圆形画像
     *
     * @param context
     * @param size
     * @param margin
     * @param imageResId
     * @return
     */
    public static Bitmap createCircleAvatar(Context context, int size, int margin, int imageResId) {
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(context.getResources().getColor(R.color.green_dark));
        // The circle fills the whole square, so the corners of the bitmap stay transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), imageResId);
        // The icon is scaled to the inner square; for example, size 96 with margin 16 gives a
        // 64×64 icon drawn from 16 to 80.
        bitmap = Bitmap.createScaledBitmap(bitmap, size - 2 * margin, size - 2 * margin, true);
        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        // SRC_ATOP paints white only where the icon has opaque pixels, turning any icon into a
        // white silhouette on the circle.
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        drawable.setBounds(margin, margin, size - margin, size - margin);
        drawable.draw(canvas);
        return output;
    }

    /**
     * 根据字符串创建圆形画像
     *
     * @param context
     * @param size
     * @param margin
     * @param text
     * @return
     */
    public static Bitmap createCircleText(Context context, int size, int margin, String text) {
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(context.getResources().getColor(R.color.green_dark));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        // The text height equals the inset box height, and the drawing and centring inside that
        // box are left to CanvasTextUtils.
        paint.setTextSize(size - 2 * margin);
        CanvasTextUtils.drawCenteredText(canvas, paint, text, margin, margin, size - margin, size - margin);
        return output;
    }

    public static String getUriExtension(Uri uri) {
        // The URI path is used directly as a file path.
        String path = uri.getPath();
        return getPathExtension(path);
    }

    public static String getPathExtension(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header and allocates no pixels; outMimeType such as
        // image/png then yields png.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        String mimeType = options.outMimeType;
        // An undecodable or missing file leaves the MIME type null, and "jpg" is returned in its
        // place.
        if (TextUtils.isEmpty(mimeType)) {
            return "jpg";
        }
        return mimeType.substring("image/".length());
    }

    /**
     * 保存图片
     *
     * @param bitmap  源
     * @param target  目标位置
     * @param format  图片格式
     * @param quality 图片质量
     * @throws IOException
     */
    public static void saveBitmap(Bitmap bitmap, File target, Bitmap.CompressFormat format, int quality) throws IOException {
        // Any existing file is removed first, so the target never keeps stale bytes.
        if (target.exists()) {
            target.delete();
        }

        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(target);
            // flush happens only if compression succeeded; a false result is not reported to the
            // caller.
            if (bitmap.compress(format, quality, stream)) {
                stream.flush();
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 从扩展名解析图片格式
     *
     * @param imageExtension 图片扩展名
     * @return 图片格式
     */
    public static Bitmap.CompressFormat parseCompressFormat(String imageExtension) {
        // Only png maps to PNG; empty, jpg, jpeg and any other extension such as webp map to JPEG.
        if (TextUtils.isEmpty(imageExtension)) {
            return Bitmap.CompressFormat.JPEG;
        }

        if (imageExtension.equalsIgnoreCase("jpg") || imageExtension.equalsIgnoreCase("jpeg")) {
            return Bitmap.CompressFormat.JPEG;
        }

        if (imageExtension.equalsIgnoreCase("png")) {
            return Bitmap.CompressFormat.PNG;
        }

        return Bitmap.CompressFormat.JPEG;
    }

    /**
     * 根据图片MIME类型获取图片格式
     *
     * @param imageExtension 图片MIME类型，如image/png
     * @return 图片格式，默认返回图片格式JPEG
     */
    public static Bitmap.CompressFormat toCompressFormat(String imageExtension) {
        // Drops the first six characters, the length of image/, so image/png gives png and then
        // PNG.
        return ImageUtils.parseCompressFormat(TextUtils.isEmpty(imageExtension) ? "jpg" : imageExtension.substring("image/".length()));
    }

    /**
     * 检查图片MIME类型是否是jpeg
     *
     * @param extension 图片MIME类型，如image/jpeg
     * @return
     */
    public static boolean isJpeg(String extension) {
        if (TextUtils.isEmpty(extension)) {
            return false;
        }

        // As with toCompressFormat, the value is expected to start with image/; both image/jpeg
        // and image/jpg return true.
        extension = extension.substring("image/".length());
        return extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg");
    }
}
