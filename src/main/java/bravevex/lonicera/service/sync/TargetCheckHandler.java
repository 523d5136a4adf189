/*
 * Gates dispatch on the logged-in user. It replies with an error and consumes the packet unless a
 * user is logged in whose id is positive and equal to the packet's target id. In that case it
 * returns false and passes the packet on untouched.
 */
package bravevex.lonicera.service.sync;

import bravevex.android.sdk.net.Packet;
import bravevex.android.sdk.net.UdpChannel;
import bravevex.lonicera.LoniceraApplication;

public class TargetCheckHandler extends BaseHandler {

    public TargetCheckHandler(LoniceraApplication application) {
        super(application);
    }

    @Override
    public String getAction() {
        return null;
    }


    @Override
    public void process(UdpChannel channel, Packet packet) {
    }

    // Answers with an error and stops dispatching when the packet's target does not match
    @Override
    public boolean tryHandle(UdpChannel channel, Packet packet) {
        String reason = null;
        // For example, when logged in as user 42, a packet targeting 7 gets error.target.mismatch;
        // a user id of 0 or no login gets error.target.
        if (!application.getSettings().isLoggedIn()) {
            reason = "error.target";
        } else {
            long bookId = application.getSettings().getUserId();
            if (bookId <= 0) {
                reason = "error.target";
            } else if (bookId != packet.getTargetId()) {
                reason = "error.target.mismatch";
            }
        }

        if (reason != null) {
            sendReply(channel, packet, reason);
            return true;
        }

        return false;
    }
}
