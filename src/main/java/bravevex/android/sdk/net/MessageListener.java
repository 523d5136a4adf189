/*
 * Receives the packets a channel's PacketReceiver decodes, along with its decode and delivery
 * errors.
 */
package bravevex.android.sdk.net;

public interface MessageListener {
    /**
     * 当收到消息包时调用此方法
     */
    void onMessage(UdpChannel channel, Packet message);

    /**
     * 当发生错误时调用此方法
     */
    void onError(UdpChannel channel, Throwable cause);
}
