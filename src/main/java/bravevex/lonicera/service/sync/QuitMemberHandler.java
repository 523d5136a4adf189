/*
 * Stores an incoming book-quit notice as an unread inbox message in that book's session, then
 * acknowledges the packet and notifies. BookMemberHandler.process supplies the parsed BookMember
 * and the raw data, which is stored as the message content. The session and message writes are
 * atomic.
 */
package bravevex.lonicera.service.sync;

import android.database.sqlite.SQLiteDatabase;

import bravevex.android.sdk.net.Packet;
import bravevex.android.sdk.net.UdpChannel;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.accountbook.member.BookMember;
import bravevex.lonicera.message.Message2;
import bravevex.lonicera.message.MessageDao;
import bravevex.lonicera.message.Session;
import bravevex.lonicera.message.SessionDao;

public class QuitMemberHandler extends BookMemberHandler {

    public QuitMemberHandler(LoniceraApplication application) {
        super(application);
    }

    @Override
    public String getAction() {
        return "action.book.member.quit";
    }

    @Override
    public void processMember(UdpChannel channel, Packet packet, String data, BookMember bookMember) {
        SQLiteDatabase archiveDb = application.getDefaultArchiveDatabase();
        // A packet id that is already stored means a retransmission: it is acknowledged again
        // without any new row or notification.
        Message2 message = MessageDao.findById(archiveDb, packet.getId());
        if (message != null) {
            sendOk(channel, packet);
            return;
        }

        // A missing book session is created on the spot, keyed by the book id in extraString with
        // extraLong set to -1.
        Session session = SessionDao.findBook(archiveDb, bookMember.bookId);
        if (session == null) {
            session = new Session();
            session.id = SessionDao.generateUniqueId(archiveDb);
            session.sessionType = Message2.SessionType.BOOK;
            session.extraString = bookMember.bookId;
            session.extraLong = -1L;
        }

        message = new Message2();
        message.id = packet.getId();
        message.sessionId = session.id;
        message.sessionType = session.sessionType;
        message.boxType = Message2.BoxType.INBOX;
        message.senderId = bookMember.grantorId;
        message.receiverId = application.getSettings().getUserId();
        // Read now, because sendOk later replaces the packet's create time with the current time.
        message.time = packet.getCreateTime();
        message.read = false;
        message.action = getAction();
        message.content = data;

        session.action = message.action;
        session.content = message.content;
        session.time = message.time;
        session.unreadCount++;

        // If either write throws, setTransactionSuccessful is never reached and endTransaction
        // rolls both back, so the unread count never rises without its message.
        archiveDb.beginTransaction();
        try {
            SessionDao.save(archiveDb, session);
            MessageDao.insert(archiveDb, message);
            archiveDb.setTransactionSuccessful();
        } finally {
            archiveDb.endTransaction();
        }

        sendOk(channel, packet);
        // getAction() is used here, since after sendOk the packet's action reads "ok".
        showNotification(session.id, getAction(), bookMember);
    }
}
