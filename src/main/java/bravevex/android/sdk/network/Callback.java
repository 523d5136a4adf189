/*
 * Receives a request's status code, parsed data or the exception raised.
 */
package bravevex.android.sdk.network;

/**
 * 网络请求的回调
 */
public interface Callback<T> {

    void onResponse(int statusCode, T data, Exception error);
}
