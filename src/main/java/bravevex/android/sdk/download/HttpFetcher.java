/*
 * Sends a GET for a download request that asks only for the bytes after those already cached. It
 * packs the status code, body stream, content length and range support into an HttpResponse. fetch
 * connects first, then reads the status, stream and headers from that same connection.
 */
package bravevex.android.sdk.download;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class HttpFetcher {
	/**
	 * When getInputStream throws, the error stream is used instead, so non-success statuses can
	 * still carry a body. A gzip Content-Encoding wraps the stream for decompression.
	 */
	private static InputStream openStream(HttpURLConnection conn)
			throws IOException {
		InputStream is = null;
		try {
			is = conn.getInputStream();
		} catch (IOException ex) {
			is = conn.getErrorStream();
		}

		String encoding = conn.getHeaderField("Content-Encoding");
		if ("gzip".equalsIgnoreCase(encoding)) {
			is = new GZIPInputStream(is);
		}
		return is;
	}

	private static HttpURLConnection openConnection(URL url,
			DownloadRequest request) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(request.getConnectTimeout());
		conn.setReadTimeout(request.getReadTimeout());
		conn.setUseCaches(false);
		conn.setDoInput(true);

		conn.setRequestMethod("GET");

		// Resume from the bytes already cached.
		long length = request.getDownloadedLength();
		// Sent even at offset 0 as bytes=0-, which a server may answer with either 206 or 200.
		conn.setRequestProperty("RANGE", "bytes=" + length + "-");
		// Asking for identity encoding keeps Content-Length equal to the number of bytes written
		// to the file.
		conn.setRequestProperty("Accept-Encoding", "identity");
		conn.connect();
		return conn;
	}

	public static HttpResponse fetch(DownloadRequest request)
			throws IOException {
		String urlString = request.getUrl();
		URL url = new URL(urlString);

		HttpURLConnection conn = openConnection(url, request);
		// getContentLength gives -1 when the length is unknown, which write treats as an unknown
		// total. For a ranged reply it counts only the remaining bytes, and write adds the cached
		// length to it.
		HttpResponse response = new HttpResponse(conn.getResponseCode(),
				openStream(conn), conn.getContentLength());
		response.acceptRanges = "bytes".equals(conn
				.getHeaderField("Accept-Ranges"));
		return response;
	}
}
