/*
 * Supplies new UdpChannel instances; ConnectionManager calls create on each attempt to open a
 * channel.
 */
package bravevex.android.sdk.net;

import java.net.SocketException;

public interface ChannelFactory {
    /**
     * 创建一个新的通道
     */
    UdpChannel create() throws SocketException;
}
