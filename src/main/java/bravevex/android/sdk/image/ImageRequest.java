/*
 * Describes a single image load. The constructor picks an ImageSource from the source text, and
 * chained setters attach optional caches, a placeholder, the target view and a listener. start()
 * shows the placeholder, then passes the request to ImageLoader. The getters expose that setup
 * along with derived values: an id shared by requests for one view, the cache key from the source,
 * and a decode size taken from the view or the screen. The three nested sources differ in how they
 * open a stream and in which caches they allow.
 */
package bravevex.android.sdk.image;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One image load for one view, built with the setters and handed to {@link ImageLoader} by
 * start(). The source is an http(s) URL, a content/file/resource Uri or a file path.
 */
public class ImageRequest {

    /**
     * A load still running after this many milliseconds is cancelled.
     */
    private static final long TIMEOUT = 30000;

    /**
     * Fixed at construction; it supplies both the cache key and the stream the image is read from.
     */
    private final ImageSource source;

    /**
     * Optional, like the memory cache below; it stays null unless its setter is called.
     */
    private DiskCache diskCache;

    private BitmapCache memoryCache;

    private Integer placeholderId;

    private Drawable placeholder;

    /**
     * Typed View although setView only accepts an ImageView; getId, getWidth and getHeight read
     * it, and it stays null when no view is set.
     */
    private View view;

    private LoadCallback listener;

    /**
     * Volatile so that a cancel() on one thread is seen by isCancelled() on another without
     * locking.
     */
    private volatile boolean cancelled;

    public ImageRequest(Context context, String source) {
        if (source.startsWith("http://") || source.startsWith("https://")) {
            this.source = new UrlSource(source);
        } else if (source.contains("://")) {
            this.source = new UriSource(context.getApplicationContext().getContentResolver(), source);
        } else {
            this.source = new FileSource(new File(source));
        }
    }

    public ImageRequest(File file) {
        this.source = new FileSource(file);
    }

    public ImageRequest(ImageSource source) {
        this.source = source;
    }

    public ImageRequest setDiskCache(DiskCache diskCache) {
        this.diskCache = diskCache;
        return this;
    }

    public ImageRequest setMemoryCache(BitmapCache memoryCache) {
        this.memoryCache = memoryCache;
        return this;
    }

    /**
     * Drawable resource shown while loading, when no placeholder drawable is set.
     */
    public ImageRequest setPlaceholderId(Integer placeholderId) {
        this.placeholderId = placeholderId;
        return this;
    }

    public ImageRequest setPlaceholder(Drawable placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public ImageRequest setView(ImageView view) {
        this.view = view;
        return this;
    }

    public ImageRequest setListener(LoadCallback listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Shows the placeholder, then loads in the background; a later request for the same view
     * cancels this one.
     */
    public void start() {
        // False when no view was set, so a request without a view shows no placeholder.
        if (view instanceof ImageView) {
            if (placeholder != null) {
                ((ImageView) view).setImageDrawable(placeholder);
            } else if (placeholderId != null) {
                ((ImageView) view).setImageResource(placeholderId);
            }
        }
        // The placeholder is set before the hand-off, so it is already showing when ImageLoader
        // receives the request.
        ImageLoader.submit(this);
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * The same for every request aimed at the same view.
     */
    public long getId() {
        // A request with no view takes its id from its own identity hash instead, widened from int
        // to long.
        return view == null ? System.identityHashCode(this) : System.identityHashCode(view);
    }

    public String getKey() {
        // Delegates to the source: the URL, the absolute file path or the Uri text.
        return source.getKey();
    }

    public ImageSource getSource() {
        return source;
    }

    public DiskCache getDiskCache() {
        return diskCache;
    }

    public BitmapCache getMemoryCache() {
        return memoryCache;
    }

    public View getView() {
        return view;
    }

    public LoadCallback getListener() {
        return listener;
    }

    public long getTimeout() {
        return TIMEOUT;
    }

    public Bitmap.Config getConfig() {
        // Fixed at four bytes per pixel, so a 1080 by 1920 decode takes 8,294,400 bytes.
        return Bitmap.Config.ARGB_8888;
    }

    /**
     * Decode width: the view's once laid out, else the screen's.
     */
    public int getWidth() {
        if (view != null && view.getWidth() > 0) {
            return view.getWidth();
        }
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public int getHeight() {
        // Same rule as getWidth, with the screen height as the fallback.
        if (view != null && view.getHeight() > 0) {
            return view.getHeight();
        }
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * A remote image: read once as a stream, kept in both caches.
     */
    private static class UrlSource implements ImageSource {
        private final String url;

        UrlSource(String url) {
            this.url = url;
        }

        @Override
        public String getKey() {
            return url;
        }

        @Override
        public InputStream openStream() throws Exception {
            // Each openStream call opens a new connection and makes a fresh request.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each give up after 10 seconds with a SocketTimeoutException
            // that reaches the caller.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            // Only 200 passes: a 204, a 206 or a redirect that HttpURLConnection did not follow
            // throws here after disconnecting.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            }
            // The connection stays open behind the returned stream; closing that stream is left to
            // the caller.
            return connection.getInputStream();
        }

        @Override
        public boolean isStreamOnly() {
            return true;
        }

        @Override
        public boolean useMemoryCache() {
            return true;
        }

        @Override
        public boolean useDiskCache() {
            return true;
        }

        @Override
        public void release() {
        }
    }

    /**
     * A local file: opened as often as needed, kept in the memory cache only.
     */
    private static class FileSource implements ImageSource {
        private final File file;

        FileSource(File file) {
            this.file = file;
        }

        @Override
        public String getKey() {
            // Relative paths are resolved against the working directory, so two spellings of one
            // file can share a key.
            return file.getAbsolutePath();
        }

        @Override
        public InputStream openStream() throws Exception {
            return new FileInputStream(file);
        }

        @Override
        public boolean isStreamOnly() {
            return false;
        }

        @Override
        public boolean useMemoryCache() {
            return true;
        }

        @Override
        public boolean useDiskCache() {
            return false;
        }

        @Override
        public void release() {
        }
    }

    /**
     * A content, file or resource Uri, opened through the content resolver.
     */
    private static class UriSource implements ImageSource {
        private final ContentResolver resolver;
        private final String uri;

        UriSource(ContentResolver resolver, String uri) {
            this.resolver = resolver;
            this.uri = uri;
        }

        @Override
        public String getKey() {
            return uri;
        }

        @Override
        public InputStream openStream() throws Exception {
            // The resolver dispatches on the Uri scheme, which covers content, file and
            // android.resource Uris.
            return resolver.openInputStream(Uri.parse(uri));
        }

        @Override
        public boolean isStreamOnly() {
            return false;
        }

        @Override
        public boolean useMemoryCache() {
            return true;
        }

        @Override
        public boolean useDiskCache() {
            return false;
        }

        @Override
        public void release() {
        }
    }
}
