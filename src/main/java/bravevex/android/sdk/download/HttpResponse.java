/*
 * Plain holder for one fetch result. contentLength is the remaining byte count or -1, and
 * acceptRanges is true only for the header value bytes.
 */
package bravevex.android.sdk.download;

import java.io.InputStream;

public class HttpResponse {
	public boolean acceptRanges;
	public int statusCode;
	public InputStream stream;
	public long contentLength;

	public HttpResponse(int statusCode, InputStream stream, long contentLength) {
		this.statusCode = statusCode;
		this.stream = stream;
		this.contentLength = contentLength;
	}
}
