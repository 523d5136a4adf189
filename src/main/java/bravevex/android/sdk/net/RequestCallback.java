/*
 * Reports the outcome of a sent request packet; the packet holds the callback via setHandler.
 */
package bravevex.android.sdk.net;

public interface RequestCallback {
    /**
     * 成功响应请求时调用
     */
    void onResponseReceived(UdpChannel channel, Packet request, Packet response);

    /**
     * 当请求失败时调用
     */
    void onRequestFailed(UdpChannel channel, Packet request, Throwable cause);
}
