// Replacement for uCrop's crop image view, written from the app's calls: it shows the image under a
// crop frame of the options' aspect ratio (the image's own when none is set), dims what lies
// outside the frame, and lets the user move the image with one finger and zoom it with two. The
// image always covers the frame; crop() writes the covered part to the output file.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.yalantis.ucrop.callback.BitmapCropCallback;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageView extends View {
    CropOptions options;
    private Bitmap bitmap;
    private Uri outputUri;

    /** The crop frame in view pixels. */
    private final RectF frame = new RectF();
    /** The image is drawn at (left, top), scaled by scale. */
    private float scale, left, top;
    private float lastX, lastY;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path dimmedPath = new Path();
    private final ScaleGestureDetector scaleDetector;

    CropImageView(Context context, CropOptions options) {
        super(context);
        this.options = options;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newScale = Math.max(minScale(), Math.min(scale * detector.getScaleFactor(),
                        minScale() * options.maxScaleMultiplier));
                left = detector.getFocusX() - (detector.getFocusX() - left) * newScale / scale;
                top = detector.getFocusY() - (detector.getFocusY() - top) * newScale / scale;
                scale = newScale;
                keepFrameCovered();
                invalidate();
                return true;
            }
        });
    }

    void setCropOptions(CropOptions options) {
        this.options = options;
        fitImage();
    }

    /** Shows the image read from imageUri; crop() writes to outputUri. */
    public void setImageUri(Uri imageUri, Uri outputUri) throws IOException {
        Bitmap decoded;
        // The image is opened and decoded here on the calling thread, and setImageUri returns only
        // once it is shown or has failed. uCrop's CropImageView decodes the image in a background
        // task and reports the load later through a listener.
        try (InputStream in = getContext().getContentResolver().openInputStream(imageUri)) {
            decoded = BitmapFactory.decodeStream(in);
        }
        if (decoded == null) {
            throw new IOException("Cannot decode " + imageUri);
        }
        int longSide = Math.max(decoded.getWidth(), decoded.getHeight());
        if (options.maxBitmapSize > 0 && longSide > options.maxBitmapSize) {
            float k = options.maxBitmapSize / (float) longSide;
            decoded = Bitmap.createScaledBitmap(decoded, Math.max(1, Math.round(decoded.getWidth() * k)),
                    Math.max(1, Math.round(decoded.getHeight() * k)), true);
        }
        this.bitmap = decoded;
        this.outputUri = outputUri;
        fitImage();
    }

    /** Places the frame in the middle of the view and the image so that it just covers the frame. */
    private void fitImage() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float padding = 16 * getResources().getDisplayMetrics().density;
        float ratio = options.aspectRatioX > 0 && options.aspectRatioY > 0
                ? options.aspectRatioX / options.aspectRatioY
                : bitmap.getWidth() / (float) bitmap.getHeight();
        float width = getWidth() - 2 * padding;
        float height = width / ratio;
        if (height > getHeight() - 2 * padding) {
            height = getHeight() - 2 * padding;
            width = height * ratio;
        }
        frame.set((getWidth() - width) / 2, (getHeight() - height) / 2,
                (getWidth() + width) / 2, (getHeight() + height) / 2);
        scale = minScale();
        left = frame.centerX() - bitmap.getWidth() * scale / 2;
        top = frame.centerY() - bitmap.getHeight() * scale / 2;
        invalidate();
    }

    private float minScale() {
        return Math.max(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
    }

    private void keepFrameCovered() {
        left = Math.max(Math.min(left, frame.left), frame.right - bitmap.getWidth() * scale);
        top = Math.max(Math.min(top, frame.top), frame.bottom - bitmap.getHeight() * scale);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || frame.isEmpty()) {
            return false;
        }
        scaleDetector.onTouchEvent(event);

        // Moves follow the centre of the fingers that stay down.
        int lifted = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float x = 0, y = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != lifted) {
                x += event.getX(i);
                y += event.getY(i);
                count++;
            }
        }
        x /= count;
        y /= count;
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            left += x - lastX;
            top += y - lastY;
            keepFrameCovered();
            invalidate();
        }
        lastX = x;
        lastY = y;
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || frame.isEmpty()) {
            return;
        }
        canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        canvas.restore();

        dimmedPath.reset();
        dimmedPath.setFillType(Path.FillType.EVEN_ODD);
        dimmedPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (options.isCircleDimmedLayer) {
            dimmedPath.addCircle(frame.centerX(), frame.centerY(),
                    Math.min(frame.width(), frame.height()) / 2, Path.Direction.CW);
        } else {
            dimmedPath.addRect(frame, Path.Direction.CW);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(options.dimmedLayerColor);
        canvas.drawPath(dimmedPath, paint);

        paint.setStyle(Paint.Style.STROKE);
        if (options.isShowCropGrid) {
            paint.setColor(options.cropGridColor);
            paint.setStrokeWidth(options.cropGridStrokeWidth);
            for (int i = 1; i <= options.cropGridRowCount; i++) {
                float y = frame.top + frame.height() * i / (options.cropGridRowCount + 1);
                canvas.drawLine(frame.left, y, frame.right, y, paint);
            }
            for (int i = 1; i <= options.cropGridColumnCount; i++) {
                float x = frame.left + frame.width() * i / (options.cropGridColumnCount + 1);
                canvas.drawLine(x, frame.top, x, frame.bottom, paint);
            }
        }
        if (options.isShowCropFrame) {
            paint.setColor(options.cropFrameColor);
            paint.setStrokeWidth(options.cropFrameStrokeWidth);
            canvas.drawRect(frame, paint);
        }
    }

    /**
     * Writes the part of the image inside the frame to the output file, scaled down to fit
     * maxSizeX x maxSizeY when those are set.
     */
    void crop(Bitmap.CompressFormat format, int quality, BitmapCropCallback callback) {
        if (bitmap == null || frame.isEmpty()) {
            callback.onCropFailure(new IllegalStateException("No image is shown"));
            return;
        }
        int x = Math.max(0, Math.round((frame.left - left) / scale));
        int y = Math.max(0, Math.round((frame.top - top) / scale));
        int width = Math.max(1, Math.min(Math.round(frame.width() / scale), bitmap.getWidth() - x));
        int height = Math.max(1, Math.min(Math.round(frame.height() / scale), bitmap.getHeight() - y));
        Bitmap cropped;
        // The crop, the scaling and the file write all run on the calling thread, and the callback
        // is told before crop returns. uCrop crops and saves in a background task and tells the
        // callback afterwards on the main thread.
        try {
            cropped = Bitmap.createBitmap(bitmap, x, y, width, height);
            float k = 1f;
            if (options.maxSizeX > 0) {
                k = Math.min(k, options.maxSizeX / (float) width);
            }
            if (options.maxSizeY > 0) {
                k = Math.min(k, options.maxSizeY / (float) height);
            }
            if (k < 1f) {
                cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(width * k)),
                        Math.max(1, Math.round(height * k)), true);
            }
            try (OutputStream out = "file".equals(outputUri.getScheme())
                    ? new FileOutputStream(outputUri.getPath())
                    : getContext().getContentResolver().openOutputStream(outputUri)) {
                if (out == null || !cropped.compress(format, quality, out)) {
                    throw new IOException("Cannot write " + outputUri);
                }
            }
        } catch (IOException | RuntimeException e) {
            callback.onCropFailure(e);
            return;
        }
        callback.onBitmapCropped(outputUri, x, y, cropped.getWidth(), cropped.getHeight());
    }
}
