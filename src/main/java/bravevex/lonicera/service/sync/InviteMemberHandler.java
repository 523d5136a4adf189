/*
 * Files an incoming book invite into the single shared invite session as an unread message marked
 * NEW, then acknowledges it and notifies. Before inserting, it deletes any earlier message that
 * MessageDao.findNewByExtra returns for the same book id. The session save and the message insert
 * share a transaction, and a separate unread-count update runs after the commit.
 */
package bravevex.lonicera.service.sync;

import android.database.sqlite.SQLiteDatabase;

import bravevex.android.sdk.net.Packet;
import bravevex.android.sdk.net.UdpChannel;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.accountbook.member.BookMember;
import bravevex.lonicera.message.InviteState;
import bravevex.lonicera.message.Message2;
import bravevex.lonicera.message.MessageDao;
import bravevex.lonicera.message.Session;
import bravevex.lonicera.message.SessionDao;

public class InviteMemberHandler extends BookMemberHandler {

    public InviteMemberHandler(LoniceraApplication application) {
        super(application);
    }

    @Override
    public String getAction() {
        return "action.book.member.invite";
    }

    @Override
    public void processMember(UdpChannel channel, Packet packet, String data, BookMember bookMember) {
        SQLiteDatabase archiveDb = application.getDefaultArchiveDatabase();
        // An already stored packet id means a resent invite; only the ok is repeated.
        Message2 message = MessageDao.findById(archiveDb, packet.getId());
        if (message != null) {
            sendOk(channel, packet);
            return;
        }

        // An earlier invite for the same book is replaced by this one
        Message2 oldMessage = MessageDao.findNewByExtra(archiveDb, bookMember.bookId);
        if (oldMessage != null) {
            MessageDao.deleteById(archiveDb, oldMessage.id);
        }

        // All invites share one INVITE session whatever the book, so its extraString stays null
        // and extraLong is -1.
        Session session = SessionDao.findInvite(archiveDb);
        if (session == null) {
            session = new Session();
            session.id = SessionDao.generateUniqueId(archiveDb);
            session.sessionType = Message2.SessionType.INVITE;
            session.extraLong = -1L;
            session.extraString = null;
        }

        message = new Message2();
        message.id = packet.getId();
        message.sessionId = session.id;
        message.sessionType = session.sessionType;
        message.boxType = Message2.BoxType.INBOX;
        message.senderId = bookMember.inviterId;
        message.receiverId = application.getSettings().getUserId();
        // The time comes from the BookMember's createTime, not from the packet as in the
        // book-session handlers.
        message.time = bookMember.createTime;
        message.read = false;
        message.action = getAction();
        message.content = data;
        // The book id kept in extraString is what findNewByExtra is given when a later invite for
        // the same book arrives.
        message.extraInt = InviteState.NEW.value;
        message.extraString = bookMember.bookId;

        session.action = message.action;
        session.content = message.content;
        session.time = message.time;
        session.unreadCount++;

        archiveDb.beginTransaction();
        try {
            SessionDao.save(archiveDb, session);
            MessageDao.insert(archiveDb, message);
            archiveDb.setTransactionSuccessful();
        } finally {
            archiveDb.endTransaction();
        }

        // Runs on the saved session after the commit and outside the transaction; only this
        // handler makes this call.
        SessionDao.updateUnreadCount(archiveDb, session.id);
        sendOk(channel, packet);
        showNotification(session.id, getAction(), bookMember);
    }
}
