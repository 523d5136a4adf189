/*
 * Holds the URL, cache key, timeouts, retry policy and listener for one download, and derives the
 * resume offset from the size of the cached file.
 */
package bravevex.android.sdk.download;

import java.io.File;

import bravevex.android.sdk.network.RetryPolicy;

public class DownloadRequest {
	private DownloadCache cache;

	private String url;
	private String name;

	private int connectTimeout = 5 * 1000;
	/**
	 * Timeouts are in milliseconds: 5 seconds to connect and one hour per read.
	 */
	private int readTimeout = 60 * 60 * 1000;

	private RetryPolicy retryPolicy = new RetryPolicy();

	private DownloadListener listener;

	public void setName(String name) {
		this.name = name;
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	public void setCache(DownloadCache cache) {
		this.cache = cache;
	}

	/**
	 * Used as the start of the Range header. Returns 0 when no cache is set or the file is
	 * missing, so the request then asks for the whole body.
	 */
	public long getDownloadedLength() {
		if (cache == null) {
			return 0;
		}

		File f = cache.getFile(name);
		if (!f.exists()) {
			return 0;
		}

		return f.length();
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public DownloadCache getCache() {
		return cache;
	}

	/**
	 * Returns the resolved path even when no file exists there; returns null only without a cache.
	 */
	public File getCacheFile() {
		if (cache == null) {
			return null;
		}
		return cache.getFile(name);
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public RetryPolicy getRetryPolicy() {
		return retryPolicy;
	}

	public DownloadListener getListener() {
		return listener;
	}
}
