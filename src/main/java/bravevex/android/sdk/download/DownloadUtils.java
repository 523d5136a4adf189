/*
 * Builds a download request keyed by its URL, with a cache in the youbohe/download folder under
 * the storage directory and the app cache directory as fallback, then queues it. deleteDownload
 * builds the same cache to delete that file. Both calls must get the same extension, because the
 * MD5-based file name includes it.
 */
package bravevex.android.sdk.download;

import android.content.Context;

import java.io.File;

import bravevex.lonicera.util2.KeyboardUtils;

public class DownloadUtils {

	public static void startDownload(Context context, String url,
			DownloadListener listener, final String extension) {
		DownloadRequest request = new DownloadRequest();
		request.setUrl(url);
		request.setListener(listener);
		request.setName(url);
		DownloadCache cache = new DownloadCache(new File(
				KeyboardUtils.getStorageDir(context), "/youbohe/download"),
				context.getCacheDir());
		cache.setFileNameGenerator(new Md5FileNameGenerator() {

			@Override
			public String getExtension(String url) {
				return extension;
			}

		});
		// Reads in 512 KiB chunks instead of the cache's 32 KiB default.
		cache.setBufferSize(512 * 1024);
		request.setCache(cache);
		DownloadDispatcher.enqueue(context, request);
	}

	public static void deleteDownload(Context context, String url,
			final String extension) {
		DownloadCache cache = new DownloadCache(new File(
				KeyboardUtils.getStorageDir(context), "/youbohe/download"),
				context.getCacheDir());
		cache.setFileNameGenerator(new Md5FileNameGenerator() {

			@Override
			public String getExtension(String url) {
				return extension;
			}

		});
		cache.delete2(url);
	}
}
