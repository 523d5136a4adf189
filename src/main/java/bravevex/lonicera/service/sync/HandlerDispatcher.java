/*
 * Routes each incoming request packet through the registered handlers in registration order,
 * stopping at the first whose tryHandle returns true.
 */
package bravevex.lonicera.service.sync;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.net.DefaultMessageListener;
import bravevex.android.sdk.net.Packet;
import bravevex.android.sdk.net.UdpChannel;

public class HandlerDispatcher extends DefaultMessageListener {

    /**
     * Order matters: a handler that consumes a packet, such as TargetCheckHandler on a target
     * error, hides that packet from every handler added after it.
     */
    private List<MessageHandler> handlers = new ArrayList<>();

    public synchronized void addHandler(MessageHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler is null");
        }

        // A handler already present (by equals) is not added twice.
        if (handlers.contains(handler)) {
            return;
        }
        handlers.add(handler);
    }

    @Override
    public synchronized void onRequest(UdpChannel channel, Packet packet) {
        super.onRequest(channel, packet);

        if (handlers.isEmpty()) {
            return;
        }

        for (int i = 0; i < handlers.size(); i++) {
            if (handlers.get(i).tryHandle(channel, packet)) {
                break;
            }
        }

    }
}
