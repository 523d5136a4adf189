/*
 * Pairs an HTTP status code with the raw response body; cache hits are wrapped as status 200.
 */
package bravevex.android.sdk.network;

/**
 * 网络请求的应答
 */
public class HttpResponse {

    public int statusCode;

    public byte[] body;

    public HttpResponse(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
