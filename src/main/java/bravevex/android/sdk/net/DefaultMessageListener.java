/*
 * Checks each incoming packet and routes it by type. Responses go to the channel's sender through
 * deliverResponse, requests go to onRequest, and null or invalid packets go to onError. onRequest
 * and onError do nothing in this class.
 */
package bravevex.android.sdk.net;

public class DefaultMessageListener implements MessageListener {
    @Override
    public void onMessage(UdpChannel channel, Packet message) {
        if (message == null) {
            onError(channel, new Exception("message is null."));
            return;
        }
        // isValid requires an address, an id and a recognised type.
        if (!message.isValid()) {
            onError(channel, new Exception("message is not valid."));
            return;
        }

        Packet.PacketType type = message.getType();
        if (type == Packet.PacketType.REQUEST) {
            onRequest(channel, message);
        } else if (type == Packet.PacketType.RESPONSE) {
            onResponse(channel, message);
        } else {
            onError(channel, new Exception("Unknown message type:" + type.code));
        }
    }

    public void onResponse(UdpChannel channel, Packet message) {
        channel.deliverResponse(message);
    }

    public void onRequest(UdpChannel channel, Packet message) {

    }

    @Override
    public void onError(UdpChannel channel, Throwable cause) {

    }
}
