/*
 * Runs on the worker thread just before an enqueued request is sent.
 */
package bravevex.android.sdk.network;

/**
 * 请求发起之前需要运行的钩子，与请求在同一线程中运行
 */
public interface PreRequestHook {

    void onPreRequest();
}
