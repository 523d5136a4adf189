/*
 * Shared base for action-keyed packet handlers: tryHandle compares the packet's action with
 * getAction(), ignoring case, and on a match runs process and reports the packet as consumed.
 */
package bravevex.lonicera.service.sync;

import bravevex.android.sdk.net.Packet;
import bravevex.android.sdk.net.UdpChannel;
import bravevex.lonicera.LoniceraApplication;

public abstract class BaseHandler implements MessageHandler {

    protected final LoniceraApplication application;

    public BaseHandler(LoniceraApplication application) {
        this.application = application;
    }

    public abstract String getAction();

    public abstract void process(UdpChannel channel, Packet packet);

    /**
     * Turns the received packet itself into the response by overwriting its type, action, create
     * time and version, so callers must read those fields before replying.
     */
    public void sendReply(UdpChannel channel, Packet packet, String action) {
        packet.setType(Packet.PacketType.RESPONSE);
        packet.setAction(action);
        packet.setCreateTime(System.currentTimeMillis());
        packet.setVersion(1);
        channel.send(packet);
    }


    public void sendOk(UdpChannel channel, Packet packet) {
        sendReply(channel, packet, "ok");
    }

    @Override
    public boolean tryHandle(UdpChannel channel, Packet packet) {
        if (packet.getAction().equalsIgnoreCase(getAction())) {
            process(channel, packet);
            return true;
        }
        return false;
    }
}
