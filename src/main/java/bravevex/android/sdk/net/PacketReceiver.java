/*
 * Reads datagrams from the channel's socket on one dedicated thread and decodes them on a bounded
 * worker pool. Each receive uses a buffer chunk taken from a pool. A datagram whose 16-byte prefix
 * fails PacketChecksum.verify is dropped, and its chunk is returned at once. Workers decode the
 * datagram into a Packet, return the chunk, then pass the message to the MessageListener, so
 * onMessage may run on several threads at once. Receive failures go to the channel's
 * SocketErrorListener, and decode failures go to the MessageListener's onError.
 */
package bravevex.android.sdk.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.ThreadPoolExecutor;

import bravevex.android.sdk.net.pool.Chunk;
import bravevex.android.sdk.net.pool.SimpleBufferPool;

/**
 * {@link DatagramSocket}消费者包接收器
 */
public class PacketReceiver {
    private final ThreadPoolExecutor executor = ThreadPools.newBoundedPool();
    private final DatagramSocket socket;
    private final Object lock = new Object();
    private volatile MessageListener messageListener;
    private bravevex.android.sdk.net.pool.BufferPool bufferPool;
    private boolean running = false;
    private PacketDecoder decoder;
    private UdpChannel channel;

    public PacketReceiver(UdpChannel channel, DatagramSocket socket) {
        this.channel = channel;
        this.socket = socket;
        this.decoder = new PacketDecoder();
        // The pool is built with 4 * 1024 and with ten times the worker pool's maximum size, which
        // equals the queue capacity of newBoundedPool.
        this.bufferPool = new SimpleBufferPool(4 * 1024, executor.getMaximumPoolSize() * 10);
    }

    private void reportError(Throwable e) {
        if (messageListener != null) {
            messageListener.onError(channel, e);
        }
    }

    private void dispatchPacket(final DatagramPacket packet, final Chunk chunk) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Packet message = decoder.decode(packet);
                    // The chunk is returned before the listener runs, since the decoded Packet
                    // holds strings and no longer refers to the buffer.
                    bufferPool.release(chunk);
                    dispatchMessage(message);
                } catch (Exception e) {
                    bufferPool.release(chunk);
                    reportError(e);
                }
            }
        });
    }

    private void dispatchMessage(Packet message) {
        if (messageListener != null) {
            messageListener.onMessage(channel, message);
        }
    }

    /**
     * 关闭处理线程池并清空缓冲池
     */
    public void stop() {
        executor.shutdown();
        bufferPool.clear();
    }

    public void setMessageListener(MessageListener listener) {
        this.messageListener = listener;
    }

    /**
     * 启动接收线程
     */
    public void start() {
        // The lock makes start idempotent: only the first call on an open socket starts a
        // ReceiveLoop.
        synchronized (lock) {
            if (socket.isClosed()) {
                return;
            }
            if (running) {
                return;
            }

            running = true;
        }

        new ReceiveLoop().start();
    }

    private class ReceiveLoop extends Thread {
        @Override
        public void run() {
            while (!socket.isClosed()) {
                final Chunk chunk = bufferPool.acquire();

                // receive a packet into a pooled buffer
                DatagramPacket packet = new DatagramPacket(chunk.getData(), chunk.getLength());

                try {
                    // receive blocks until a datagram arrives; a datagram longer than the chunk is
                    // cut to the chunk's length.
                    socket.receive(packet);
                    //拆包验证是否是合法的报文
                    if (!PacketChecksum.verify(packet.getData(), packet.getOffset(), packet.getLength())) {
                        bufferPool.release(chunk);
                        continue;
                    }

                    dispatchPacket(packet, chunk);
                } catch (Throwable e) {
                    bufferPool.release(chunk);
                    // Closing the socket from another thread makes receive throw, so a channel
                    // that is being closed also reports here before the loop ends.
                    if (channel.getErrorListener() != null) {
                        channel.getErrorListener().onSocketClosed(channel, e);
                    }

                    if (socket.isClosed()) {
                        break;
                    }
                }
            }
        }
    }

}
