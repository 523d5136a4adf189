/*
 * Loads bitmaps for ImageRequests on a background pool and hands the results to the main thread.
 * submit registers each request in PENDING_REQUESTS by id, cancels any earlier request with the
 * same id, optionally schedules a timeout cancel, and queues a LoadTask. The task's load tries the
 * request's memory cache, then its disk cache, then the ImageSource itself, checking for
 * cancellation between steps. Fresh decodes are written back to both caches when the source allows
 * it. LoadTask then posts either the bitmap or an error to the main looper and drops its pending
 * entry.
 */
package bravevex.android.sdk.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.buxiang.jizhang.R;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import bravevex.lonicera.util2.FileUtils2;
import bravevex.lonicera.util2.ImageUtils2;

/**
 * 图片加载
 *
 */
public class ImageLoader {

    /**
     * With 4 processors the pool keeps 5 core threads and allows up to 17 threads in all.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAX_POOL_SIZE = CPU_COUNT * 4 + 1;

    /**
     * Worker threads run at minimum priority, and allowCoreThreadTimeOut lets even core threads
     * end after 10 idle seconds, so an idle loader holds no threads.
     */
    private static ThreadPoolExecutor createExecutor() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE,
                MAX_POOL_SIZE, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadPoolExecutor.DiscardOldestPolicy());
        executor.setThreadFactory(new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable r) {
                Thread t = new Thread(r);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
        });
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }


    /**
     * Bound to the main looper; all view updates, listener callbacks and timeout cancels run
     * through it.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final ThreadPoolExecutor EXECUTOR = createExecutor();

    /**
     * Holds the latest submitted request for each id. Access is guarded by synchronizing on the
     * map itself, because both submit and finishing tasks on pool threads modify it.
     */
    private static final Map<Long, ImageRequest> PENDING_REQUESTS = new HashMap<>();

    /**
     * Close failures are printed and swallowed, so cleanup never replaces the load result.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * @param cacheDir 磁盘缓存，可以为空，表示不使用磁盘缓存
     */
    public static void display(Context context, String source, ImageView imageView, DiskCache cacheDir) {
        // A null cacheDir leaves disk caching off, because load and the cache writers skip a
        // missing disk cache.
        new ImageRequest(context, source).setDiskCache(cacheDir).setView(imageView).start();
    }

    public static void displayFile(String path, ImageView imageView, Integer placeholderId) {
        displayFileWith(path, imageView, placeholderId, null, null);
    }

    public static void displayFileWith(String path, ImageView imageView, Integer placeholderId,
                                       Drawable placeholder, BitmapCache bitmapCache) {
        new ImageRequest(new File(path)).setPlaceholderId(placeholderId).setPlaceholder(placeholder)
                .setMemoryCache(bitmapCache).setView(imageView).start();
    }

    /**
     * Registers the request as the pending one for its id before queueing it, so a later submit
     * with the same id can find it and cancel it.
     */
    static void submit(final ImageRequest request) {
        ImageRequest previous;
        synchronized (PENDING_REQUESTS) {
            previous = PENDING_REQUESTS.put(request.getId(), request);
        }
        // The superseded request is cancelled outside the lock; its task may still be running, but
        // it checks isCancelled before delivering.
        if (previous != null) {
            previous.cancel();
        }
        // The timeout is in milliseconds. Its cancel runs on the main thread, so it cannot stop a
        // result that has already been posted.
        if (request.getTimeout() > 0) {
            MAIN_HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    request.cancel();
                }
            }, request.getTimeout());
        }
        LoadTask task = new LoadTask(request);
        EXECUTOR.execute(task);
    }

    /**
     * Decodes the file in two passes. First the EXIF orientation is read and the sample size for
     * the request's width and height is computed into options. Then the file is decoded with those
     * options and rotated by that orientation. A successful result also goes into the memory
     * cache, so both disk hits and fresh decodes fill it.
     */
    private static Bitmap decodeFile(ImageRequest request, File file) {
        if (request.isCancelled()) {
            return null;
        }
        int orientation = ImageUtils2.readOrientation(file);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = request.getConfig();
        ImageUtils2.loadSampleSizeFromFile(file.getAbsolutePath(), options, request.getWidth(), request.getHeight());
        // Checked between the bounds pass and the full decode, so a cancelled request skips the
        // decode.
        if (request.isCancelled()) {
            return null;
        }
        Bitmap bitmap = ImageUtils2.decodeBitmapFile(file.getAbsolutePath(), options);
        bitmap = ImageUtils2.rotateBitmapByExif(bitmap, orientation);
        if (bitmap != null) {
            putMemoryCache(request, bitmap);
        }
        return bitmap;
    }

    private static void putMemoryCache(ImageRequest request, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        ImageSource source = request.getSource();
        if (!source.useMemoryCache()) {
            return;
        }
        if (request.getMemoryCache() != null) {
            request.getMemoryCache().put(request.getKey(), bitmap);
        }
    }

    /**
     * Returns true whenever the source allows disk caching and a disk cache exists, even if the
     * write failed, because DiskCache.putStream closes the stream in either case. A true result
     * therefore tells the caller that the stream is used up and must be reopened.
     */
    private static boolean putDiskStream(ImageRequest request, InputStream inputStream) {
        if (inputStream == null) {
            return false;
        }
        ImageSource source = request.getSource();
        if (!source.useDiskCache()) {
            return false;
        }
        if (request.getDiskCache() != null) {
            try {
                request.getDiskCache().putStream(request.getKey(), inputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Copies a file that already exists on disk into the disk cache; failures are printed and the
     * load goes on without caching.
     */
    private static void writeDiskCache(ImageRequest request, File file) {
        if (file == null) {
            return;
        }
        ImageSource source = request.getSource();
        if (!source.useDiskCache()) {
            return;
        }
        if (request.getDiskCache() != null) {
            try {
                request.getDiskCache().putFile(request.getKey(), file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes straight from the source after the cache layers have missed. A stream-only source is
     * read once into a temporary file. Any other source is opened again for each pass:
     * orientation, disk-cache copy, sample-size bounds and the final decode.
     */
    private static Bitmap decodeSource(ImageRequest request, ImageSource source) {
        if (request.isCancelled()) {
            return null;
        }
        // A stream-only source is read just once, so the data is copied to a temp file that serves
        // both the disk-cache copy and the decode.
        if (source.isStreamOnly()) {
            File temp = null;
            InputStream stream = null;
            try {
                stream = source.openStream();
                if (stream == null) {
                    return null;
                }
                if (request.isCancelled()) {
                    return null;
                }
                // The temp file gets a UUID-based name in the default temp directory. The finally
                // block deletes it whether or not decoding worked, because the disk cache keeps
                // its own copy.
                temp = File.createTempFile(UUID.randomUUID().toString(), null);
                FileUtils2.writeStream(temp, stream, false);
                writeDiskCache(request, temp);
                if (request.isCancelled()) {
                    return null;
                }
                return decodeFile(request, temp);
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            } finally {
                closeQuietly(stream);
                if (temp != null) {
                    temp.delete();
                }
            }
        }
        // Orientation stays 0 when it can't be read.
        int orientation = 0;
        try {
            InputStream stream = source.openStream();
            orientation = ImageUtils2.readOrientationFromStream(stream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        InputStream cacheStream = null;
        try {
            cacheStream = source.openStream();
            // If the disk cache took the stream, that stream has been closed and a fresh one is
            // opened; otherwise the unread stream goes on to the bounds pass.
            boolean ok = putDiskStream(request, cacheStream);
            if (ok) {
                cacheStream = source.openStream();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cacheStream == null) {
            return null;
        }
        if (request.isCancelled()) {
            closeQuietly(cacheStream);
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = request.getConfig();
        // The bounds pass reads from the stream, so the stream is closed and a new one is opened
        // for the real decode.
        ImageUtils2.loadSampleSizeFromStream(cacheStream, options, request.getWidth(), request.getHeight());
        closeQuietly(cacheStream);
        if (request.isCancelled()) {
            return null;
        }
        try {
            cacheStream = source.openStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cacheStream == null) {
            return null;
        }
        if (request.isCancelled()) {
            closeQuietly(cacheStream);
            return null;
        }
        // options still carries the sample size that the bounds pass computed.
        Bitmap bitmap = ImageUtils2.decodeBitmapStream(cacheStream, options);
        closeQuietly(cacheStream);
        bitmap = ImageUtils2.rotateBitmapByExif(bitmap, orientation);
        if (bitmap != null) {
            putMemoryCache(request, bitmap);
        }
        return bitmap;
    }

    /**
     * Returns the first non-null bitmap from the memory cache, the disk cache or the source. A
     * disk file that fails to decode falls through to the source. Each cache layer is skipped when
     * the source disables it or the request has no such cache.
     */
    private static Bitmap load(ImageRequest request) {
        if (request.isCancelled()) {
            return null;
        }
        ImageSource source = request.getSource();
        if (source.useMemoryCache()) {
            if (request.getMemoryCache() != null) {
                Bitmap bitmap = request.getMemoryCache().get(request.getKey());
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }
        if (request.isCancelled()) {
            return null;
        }
        if (source.useDiskCache()) {
            if (request.getDiskCache() != null) {
                File file = request.getDiskCache().getFile(request.getKey());
                if (file != null && file.exists()) {
                    Bitmap bitmap = decodeFile(request, file);
                    if (bitmap != null) {
                        return bitmap;
                    }
                }
            }
        }
        if (request.isCancelled()) {
            return null;
        }
        return decodeSource(request, source);
    }

    /**
     * Runs one request on a pool thread; only the runnables it posts run on the main thread.
     */
    private static class LoadTask implements Runnable {

        private ImageRequest request;

        private LoadTask(ImageRequest request) {
            this.request = request;
        }

        private void deliverBitmap(final Bitmap bitmap) {
            // Cancellation is checked only here, before posting, so a request cancelled after this
            // point still updates the view.
            if (request.isCancelled()) {
                return;
            }
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    final View view = request.getView();
                    if (view != null) {
                        // Tagging the view with the request key records which image it last
                        // received.
                        view.setTag(R.id.image_loader_tag_key, request.getKey());
                    }
                    // Views other than ImageView get only the tag and the listener callback.
                    if (view instanceof ImageView) {
                        ((ImageView) view).setImageBitmap(bitmap);
                    }
                    if (request.getListener() != null) {
                        request.getListener().onSuccess(bitmap, view);
                    }
                }
            });
        }

        private void deliverError(final Throwable throwable) {
            if (request.isCancelled()) {
                return;
            }
            // Without a listener there is no one to report to, so the error is dropped.
            if (request.getListener() == null) {
                return;
            }
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    request.getListener().onFailure(throwable, request.getView());
                }
            });
        }

        @Override
        public void run() {
            try {
                // A null result, whether from cancellation or from missing data, becomes an error;
                // deliverError then stays silent for cancelled requests.
                Bitmap bitmap = load(request);
                if (bitmap == null) {
                    deliverError(new Exception("Nothing for load."));
                } else {
                    deliverBitmap(bitmap);
                }
            } catch (Throwable e) {
                deliverError(e);
            } finally {
                synchronized (PENDING_REQUESTS) {
                    // A newer request for the same view stays pending, so it can still be cancelled.
                    if (PENDING_REQUESTS.get(request.getId()) == request) {
                        PENDING_REQUESTS.remove(request.getId());
                    }
                }
            }
        }

    }

}
