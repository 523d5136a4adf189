/*
 * Checks how the sync dispatcher handles a pushed member invitation: a target-check handler and
 * the invitation handler are added in that order, three request packets go through a channel that
 * records replies instead of sending them, and the stored messages are then read back. A packet
 * aimed at another user id gets an error reply and is not stored; one aimed at the signed-in user
 * is stored as an invitation message, and repeating the same packet id still gets "ok".
 */
package bravevex.lonicera.service.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bravevex.android.sdk.net.Packet;
import bravevex.android.sdk.net.UdpChannel;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.message.Message2;
import bravevex.lonicera.message.MessageDao;
import bravevex.lonicera.model.UserAccount;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A pushed invitation is stored for the logged-in user it targets and refused for anyone else. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoniceraApplication.class)
public class HandlerDispatcherTest {

    /** Keeps the replies instead of sending them. */
    private static class Replies extends UdpChannel {
        /**
         * The reply actions in the order they were sent, read by the assertion.
         */
        final List<String> actions = new ArrayList<>();

        /**
         * The superclass constructor can throw SocketException, hence the throws clause; nothing
         * else is set up.
         */
        Replies() throws SocketException {
        }

        @Override
        public void send(Packet packet) {
            // Only the action of the reply is kept; the packet is never sent.
            actions.add(packet.getAction());
        }
    }

    /**
     * Builds an invitation request with the given id; the targetId header is what the target check
     * compares with the signed-in user, and the JSON body holds the book, role, inviter and time
     * that end up in the stored message.
     */
    private static Packet invite(String id, long targetId) throws Exception {
        Packet packet = new Packet(InetAddress.getLoopbackAddress(), 29913);
        packet.setType(Packet.PacketType.REQUEST).setId(id).setAction("action.book.member.invite")
                .setCreateTime(1000L).setVersion(1);
        packet.putHeader("targetId", String.valueOf(targetId));
        packet.setData(new JSONObject().put("bookId", "b1").put("memberId", targetId).put("role", 16)
                .put("inviterId", 9).put("createTime", 1234).put("eBookName", "Trip")
                .put("eInviterNickname", "Olga").toString());
        return packet;
    }

    @Test
    public void invitationIsStoredForItsUserAndRefusedForAnother() throws Exception {
        LoniceraApplication app = (LoniceraApplication) RuntimeEnvironment.getApplication();
        UserAccount user = new UserAccount();
        user.userId = 5;
        user.email = "gus@mail.example";
        user.token = "tk";
        // Signs in user 5, so target 5 matches and target 6 does not.
        app.getSettings().setUserAccount(user);
        HandlerDispatcher dispatcher = new HandlerDispatcher();
        // The target check is added before the invitation handler; the assertions expect the
        // mismatched packet p1 to be answered with an error and never stored.
        dispatcher.addHandler(new TargetCheckHandler(app));
        dispatcher.addHandler(new InviteMemberHandler(app));
        Replies channel = new Replies();

        dispatcher.onRequest(channel, invite("p1", 6));
        dispatcher.onRequest(channel, invite("p2", 5));
        // The same packet id a second time: it is answered "ok" again, and p2 is still found as
        // one message.
        dispatcher.onRequest(channel, invite("p2", 5));

        assertEquals(Arrays.asList("error.target.mismatch", "ok", "ok"), channel.actions);
        SQLiteDatabase db = app.getDefaultArchiveDatabase();
        assertNull(MessageDao.findById(db, "p1"));
        Message2 message = MessageDao.findById(db, "p2");
        // The stored fields come from the body: receiverId from memberId 5, senderId from
        // inviterId 9, time from createTime 1234 and extraString from bookId "b1".
        assertEquals(5, message.receiverId);
        assertEquals(9, message.senderId);
        assertEquals(1234, message.time);
        assertEquals("b1", message.extraString);
        assertEquals(Message2.SessionType.INVITE, message.sessionType);
    }
}
