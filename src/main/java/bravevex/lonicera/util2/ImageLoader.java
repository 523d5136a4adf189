package bravevex.lonicera.util2;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import bravevex.android.sdk.image.ImageRequest;
import bravevex.android.sdk.image.ImageSource;
import bravevex.android.sdk.image.LoadCallback;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.image.AppDirectories;
import bravevex.lonicera.request.document.CloudImageUtils;

/**
 * 图片加载：本地图片，或云端图片（按文件id下载，保存在应用的图片缓存中）
 */
public class ImageLoader {

    /**
     * Loads an attachment into the view and reports the outcome to the callback on the main
     * thread. A path with a separator is a local file (or a URL); any other value is the id of an
     * image stored on the server, kept in the application's image cache under that id once
     * downloaded. position (the page showing the view) does not change the load; a later load for
     * the same view cancels this one.
     */
    public static void loadImage(Context context, String path, ImageView view, int position, LoadCallback callback) {
        ImageRequest request;
        if (path.contains("/") || path.contains("\\")) {
            request = new ImageRequest(context, path);
        } else {
            request = new ImageRequest(new DocumentSource(context.getApplicationContext(), path));
        }
        request.setDiskCache(LoniceraApplication.from(context).getImageCache())
                .setView(view).setListener(callback).start();
    }

    /**
     * An image stored on the server: read once as a stream, kept in both caches.
     */
    private static class DocumentSource implements ImageSource {
        private final Context context;
        private final String fileId;

        DocumentSource(Context context, String fileId) {
            this.context = context;
            this.fileId = fileId;
        }

        @Override
        public String getKey() {
            return fileId;
        }

        @Override
        public InputStream openStream() throws Exception {
            String uri = CloudImageUtils.downloadImage(context, fileId, AppDirectories.getTempDir(context, "document"));
            File file = new File(Uri.parse(uri).getPath());
            InputStream stream = new FileInputStream(file);
            // The open stream still reads the deleted file; the loader copies it into the cache.
            file.delete();
            return stream;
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
}
