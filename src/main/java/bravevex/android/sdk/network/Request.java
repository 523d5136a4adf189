/*
 * Describes one server call: subclasses give the method code, base URL, path and reply parsing,
 * while this class collects params and headers and builds the URL or form body from them. When
 * encrypted is true, every param key and value passes through SafeStringMirror before
 * URL-encoding, in the query string for most methods and in the body for methods 1, 2 and -1. It
 * also carries the cache, cache policy, retry policy, pre-request hook and callback that Transport
 * reads.
 */
package bravevex.android.sdk.network;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import bravevex.lonicera.cache.CacheStore;
import bravevex.lonicera.model.SafeStringMirror;

import org.json.JSONException;

/**
 * 服务器的请求对象
 */
public abstract class Request<T> {

    /**
     * Timeouts in milliseconds, 10 s each, handed to HttpURLConnection.
     */
    private int connectTimeout = 10000;

    private int readTimeout = 10000;

    private Map<String, String> params;

    private Map<String, String> headers;

    private RetryPolicy retryPolicy = new RetryPolicy();

    /**
     * When null, Transport drops the result without notifying anyone.
     */
    private Callback<T> callback;

    /**
     * 请求之前需要运行的钩子
     */
    private PreRequestHook preHook;

    /**
     * 缓存数据
     */
    private CacheStore cache;

    /**
     * 缓存策略
     */
    private CachePolicy cachePolicy;

    /**
     * 是否采用加密传输
     */
    private boolean encrypted = true;

    /**
     * Every request starts with the bravevex_encrypt_algorithm header already set.
     */
    public Request() {
        params = new HashMap<String, String>();
        headers = new HashMap<String, String>();
        putHeader("bravevex_encrypt_algorithm", "M3");
    }

    /**
     * Encrypts, then URL-encodes; if utf-8 were unsupported it returns the encrypted value
     * unencoded.
     */
    private String encodeParam(String source) {
        String param = encryptValue(source);
        try {
            return URLEncoder.encode(param, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return param;
        }
    }

    public abstract T parseResponse(int statusCode, byte[] data)
            throws UnsupportedEncodingException, JSONException;

    public abstract int getMethod();

    public abstract String getBaseUrl();

    public abstract String getPath();

    /**
     * Builds "k1=v1&k2=v2" from the map; entry order follows the HashMap and is not fixed. An
     * unsupported charset becomes a RuntimeException.
     */
    private byte[] buildBody(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            boolean first = true;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (!first) {
                    encodedParams.append("&");
                }
                encodedParams.append(URLEncoder.encode(
                        encryptValue(entry.getKey()), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(
                        encryptValue(entry.getValue()), paramsEncoding));
                first = false;
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: "
                    + paramsEncoding, uee);
        }
    }

    /**
     * Returns the input unchanged when encryption is off.
     */
    private String encryptValue(String originalValue) {
        if (!encrypted) {
            return originalValue;
        }
        SafeStringMirror safeStringMirror = new SafeStringMirror();
        return safeStringMirror.mirror(originalValue);
    }

    public CacheStore getCache() {
        return cache;
    }

    public Callback<T> getCallback() {
        return callback;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getCharset() {
        return "utf-8";
    }

    public String getContentType() {
        return "application/x-www-form-urlencoded; charset=" + getCharset();
    }

    /**
     * Null when there are no params, which tells HttpTransport to send no body.
     */
    public byte[] getBody() {
        if (params != null && params.size() > 0) {
            return buildBody(params, getCharset());
        }
        return null;
    }

    /**
     * The URL is also the cache key in Transport, so params must be set before any cache read or
     * write.
     */
    public String getUrl() {
        StringBuilder url = new StringBuilder();
        String baseUrl = getBaseUrl();
        String path = getPath();
        if (!TextUtils.isEmpty(baseUrl)) {
            url.append(baseUrl);
        }
        if (!TextUtils.isEmpty(path)) {
            url.append(path);
        }
        int method = getMethod();
        // POST(1)、PUT(2)及-1类型的请求参数放在请求体中
        if (!params.isEmpty() && method != 1 && method != 2 && method != -1) {
            // For example, a GET with base "h", path "/p" and one param becomes "h/p?" followed by
            // the encoded key, "=", and the encoded value.
            url.append("?");
            boolean first = true;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (!first) {
                    url.append("&");
                }
                url.append(encodeParam(entry.getKey()) + "="
                        + encodeParam(entry.getValue()));
                first = false;
            }
        }
        return url.toString();
    }

    /**
     * An empty name throws; an empty or null value is silently dropped, so it never reaches the
     * URL or body. A repeated name replaces the earlier value.
     */
    public void putParam(String name, String value) {
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("name is null.");
        }
        if (TextUtils.isEmpty(value)) {
            return;
        }
        params.put(name, value);
    }

    public void setCachePolicy(CachePolicy cachePolicy) {
        this.cachePolicy = cachePolicy;
    }

    public void setCallback(Callback<T> callback) {
        this.callback = callback;
    }

    public void setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    public void setCache(CacheStore cache) {
        this.cache = cache;
    }

    public CachePolicy getCachePolicy() {
        return cachePolicy;
    }

    /**
     * A repeated key replaces the earlier value, including the default algorithm header.
     */
    public void putHeader(String key, String value) {
        headers.put(key, value);
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public PreRequestHook getPreHook() {
        return preHook;
    }
}
