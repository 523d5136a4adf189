/*
 * A true result from tryHandle means the packet was consumed and dispatch stops.
 */
package bravevex.lonicera.service.sync;

import bravevex.android.sdk.net.UdpChannel;
import bravevex.android.sdk.net.Packet;

public interface MessageHandler {
    boolean tryHandle(UdpChannel channel, Packet packet);
}
