/*
 * Lets a channel's owner react to socket failures; PacketReceiver calls onSocketClosed when a
 * receive throws.
 */
package bravevex.android.sdk.net;

public interface SocketErrorListener {
    /**
     * socket发生错误调用
     */
    void onSocketError(UdpChannel channel, Throwable cause);

    /**
     * socket接收数据出错时调用
     */
    void onSocketClosed(UdpChannel channel, Throwable cause);
}
