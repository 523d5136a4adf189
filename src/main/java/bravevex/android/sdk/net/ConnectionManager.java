/*
 * Holds at most one UdpChannel and reopens it on demand. getChannel opens a new channel when none
 * exists or the current one is closed, and retries a failed open up to maxRetries more times. The
 * channel's error listener closes the failing channel and calls getChannel, so a receive failure
 * leads to a replacement channel. The message listener is attached only when a channel is opened,
 * so it must be set before the channel is first obtained.
 */
package bravevex.android.sdk.net;

import java.net.SocketException;

/**
 * 管理udp的连接，维持其打开状态
 */
public class ConnectionManager {
    private UdpChannel channel = null;
    private int maxRetries = 3;
    private ChannelFactory channelFactory = new ChannelFactory() {
        @Override
        public UdpChannel create() throws SocketException {
            return new UdpChannel();
        }
    };
    private volatile MessageListener messageListener;

    private SocketErrorListener errorHandler = new SocketErrorListener() {
        @Override
        public void onSocketError(UdpChannel channel, Throwable cause) {
            channel.close();
            getChannel();
        }

        @Override
        public void onSocketClosed(UdpChannel channel, Throwable cause) {
            channel.close();
            getChannel();
        }
    };

    /**
     * 创建socket
     */
    private UdpChannel openChannel() {
        // With maxRetries at 3, tryAcquire allows three retries, so opening is attempted at most
        // four times before the loop gives up.
        RetryLimiter retryLimiter = new RetryLimiter(maxRetries);
        UdpChannel channel = null;
        while (true) {
            try {
                channel = channelFactory.create();
                channel.setErrorListener(this.errorHandler);
                channel.setMessageListener(messageListener);
                channel.startReceiving();
                break;
            } catch (Exception e) {
                e.printStackTrace();
                if (!retryLimiter.tryAcquire()) {
                    break;
                }
            }
        }
        return channel;
    }

    /**
     * 获取通道
     */
    public synchronized UdpChannel getChannel() {
        return getChannelOrReset(false);
    }

    public synchronized UdpChannel getChannelOrReset(boolean reset) {
        if (reset) {
            closeChannel();
        }

        if (channel == null || channel.isClosed()) {
            channel = openChannel();
        }
        return channel;
    }

    /**
     * 关闭当前通道
     */
    public synchronized void closeChannel() {
        if (channel != null) {
            channel.close();
            channel = null;
        }
    }

    /**
     * 发送请求
     */
    public synchronized void send(Packet request) {
        // Sending on a closed or absent channel is skipped silently and does not reopen a channel.
        if (isChannelClosed()) {
            return;
        }
        channel.send(request);
    }

    public void setMessageListener(MessageListener listener) {
        this.messageListener = listener;
    }

    /**
     * 检查通道是否已经关闭
     */
    public synchronized boolean isChannelClosed() {
        return channel == null || channel.isClosed();
    }
}
