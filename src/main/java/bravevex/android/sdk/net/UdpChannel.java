/*
 * Pairs one DatagramSocket, bound to a free local port, with a UdpSender that handles outgoing
 * packets and their responses and a PacketReceiver that handles incoming ones.
 */
package bravevex.android.sdk.net;

import java.net.DatagramSocket;
import java.net.SocketException;

public class UdpChannel {
    private DatagramSocket socket;
    private UdpSender tracker;
    private PacketReceiver receiver;
    private volatile SocketErrorListener errorListener;

    public UdpChannel() throws SocketException {
        socket = new DatagramSocket();
        init();
    }

    private void init() throws SocketException {
        setTrafficClass(0x14);
        tracker = new UdpSender(this, socket);
        receiver = new PacketReceiver(this, socket);
    }

    public SocketErrorListener getErrorListener() {
        return errorListener;
    }

    public void setErrorListener(SocketErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setTrafficClass(int trafficClass) throws SocketException {
        socket.setTrafficClass(trafficClass);
    }

    public void send(Packet message) {
        tracker.send(message);
    }

    public void setMessageListener(MessageListener messageListener) {
        receiver.setMessageListener(messageListener);
    }

    /**
     * Package-private hook that DefaultMessageListener uses to pass a received response to the
     * UdpSender.
     */
    void deliverResponse(Packet response) {
        tracker.handleResponse(response);
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    /**
     * No incoming packets are read until this is called; ConnectionManager calls it after
     * attaching both listeners.
     */
    public void startReceiving() {
        receiver.start();
    }

    public void close() {
        // Closing the socket first unblocks the receive thread, which then reports through the
        // error listener.
        socket.close();
        receiver.stop();
        tracker.shutdown();
    }

}
