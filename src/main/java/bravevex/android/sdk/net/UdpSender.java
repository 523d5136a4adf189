/*
 * Sends packets over one shared DatagramSocket, encoding and sending on a worker pool so that send
 * returns at once. A request that has a handler is stored in pendingRequests under its id before
 * it goes out. handleResponse and the scheduled timeout task both remove that entry atomically, so
 * whichever gets there first reports the outcome. On timeout the request is either resent through
 * its RetryLimiter or failed, and socket IOExceptions also reach the listener's error listener.
 */
package bravevex.android.sdk.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * UDP消息发送器。
 */
public class UdpSender {
    /**
     * Passed as the channel argument of every handler callback; its error listener, when set,
     * receives send IOExceptions.
     */
    private UdpChannel listener;
    private final DatagramSocket socket;
    /**
     * Runs the body of each send call, so validation, encoding and send failures are reported from
     * its threads.
     */
    private final ThreadPoolExecutor executor = ThreadPools.newUnboundedPool();
    private final ScheduledThreadPoolExecutor scheduler = ThreadPools.newScheduledPool();
    private final PacketEncoder encoder;
    /**
     * 待处理的请求集合
     */
    private final ConcurrentHashMap<String, Packet> pendingRequests;

    public UdpSender(UdpChannel listener, DatagramSocket socket) {
        this.listener = listener;
        this.socket = socket;
        encoder = new PacketEncoder();
        pendingRequests = new ConcurrentHashMap<String, Packet>();
    }

    /**
     * 触发消息发送失败回调
     *
     * @param message UDP消息
     * @param error   错误消息
     */
    private void notifyFailure(Packet message, Throwable error) {
        // A null packet, or one without a handler, fails with no callback at all.
        if (message != null && message.getHandler() != null) {
            message.getHandler().onRequestFailed(listener, message, error);
        }
    }

    /**
     * 发送UDP数据包
     *
     * @param message UDP消息
     * @param packet  UDP数据包
     */
    private void sendPacket(Packet message, DatagramPacket packet) {
        // Only REQUEST packets with a handler are tracked; anything else is sent once, with no
        // timeout and no response matching.
        boolean isRequest = message.getHandler() != null && message.getType() == Packet.PacketType.REQUEST;
        try {
            // A request is tracked before it is sent, so an early response finds it. A send that
            // throws removes it again and schedules no timeout.
            //如果是request，则加入待回应列表中
            if (isRequest) {
                pendingRequests.put(message.getId(), message);
            }

            socket.send(packet);

            //有设置超时时间的，则进行超时检测
            if (isRequest && message.getTimeout() > 0) {
                // A request whose timeout is zero or less stays in pendingRequests until a
                // matching response removes it.
                scheduleTimeout(message, packet);
            }

        } catch (IOException e) {
            if (isRequest) {
                // The two-argument remove drops the entry only while it still maps to this same
                // packet.
                pendingRequests.remove(message.getId(), message);
            }
            if (message.getHandler() != null) {
                notifyFailure(message, e);
            }
            if (listener.getErrorListener() != null) {
                listener.getErrorListener().onSocketError(listener, e);
            }
        }
    }

    /**
     * 进行超时检测
     *
     * @param message UDP消息
     * @param packet  UDP数据包
     */
    private void scheduleTimeout(final Packet message, final DatagramPacket packet) {
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // This task and handleResponse race for the same entry, and only the one whose
                // remove returns it reports an outcome.
                Packet pending = pendingRequests.remove(message.getId());
                if (pending == null) {
                    //已经收到response
                    return;
                }
                RetryLimiter retryLimiter = message.getLimiter();
                // A retry resends the already encoded packet through sendPacket, which tracks it
                // again and schedules a new timeout of the same length, so timeouts chain until
                // the limiter refuses.
                if (message.getLimiter() != null && retryLimiter.tryAcquire()) {
                    sendPacket(message, packet);
                } else {
                    notifyFailure(message, new Exception("response timeout."));
                }
            }
        }, message.getTimeout(), TimeUnit.MILLISECONDS);
    }

    /**
     * 关闭发送器，主要用于释放所使用的线程池等资源
     */
    public void shutdown() {
        // Clearing the map means that any timeout task that still runs finds nothing and returns
        // without a callback.
        scheduler.shutdown();
        executor.shutdown();
        pendingRequests.clear();
    }

    /**
     * 发送UDP消息
     *
     * @param message 消息
     */
    public void send(final Packet message) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The closed check comes before the null check, and notifyFailure ignores a null
                // packet, so a null packet never gets a callback.
                if (socket.isClosed()) {
                    notifyFailure(message, new Exception("socket is closed."));
                    return;
                }
                if (message == null) {
                    notifyFailure(message, new Exception("message is null."));
                    return;
                }
                if (!message.isValid()) {
                    notifyFailure(message, new Exception("message is not valid."));
                    return;
                }

                try {
                    //消息编码
                    DatagramPacket packet = encoder.encode(message);
                    if (packet != null) {
                        //发送消息
                        sendPacket(message, packet);
                    } else {
                        notifyFailure(message, new Exception("encode result is null."));
                    }
                } catch (Exception e) {
                    // Exceptions from encoding, or thrown by sendPacket itself, are reported only
                    // when the packet has a handler.
                    if (message.getHandler() != null) {
                        notifyFailure(message, e);
                    }
                }
            }
        });
    }

    /**
     * 处理response消息
     *
     * @param response response消息
     */
    public void handleResponse(Packet response) {
        if (response == null) {
            return;
        }
        if (response.getType() != Packet.PacketType.RESPONSE) {
            return;
        }
        String id = response.getId();
        if (StringUtils.isEmpty(id)) {
            return;
        }

        // A null result covers a request that timed out, was never tracked, or already got its
        // response, so a duplicate response is ignored.
        Packet request = pendingRequests.remove(id);
        if (request == null) {
            //request可能已经超时
            return;
        }
        if (request.getHandler() != null) {
            request.getHandler().onResponseReceived(listener, request, response);
        }
    }

}
