/*
 * Common path for book-member notices. process parses the packet data into a BookMember and passes
 * both the parsed member and the raw data string to the subclass's processMember. processMember
 * stores the notice and then calls showNotification. A parse failure, a null member or any
 * exception ends processing with no reply to the sender.
 */
package bravevex.lonicera.service.sync;

import android.content.Intent;

import com.buxiang.jizhang.R;

import java.util.Random;

import bravevex.android.sdk.net.Packet;
import bravevex.android.sdk.net.UdpChannel;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.accountbook.member.BookMember;
import bravevex.lonicera.activity.message.BookMessageActivity;
import bravevex.lonicera.activity.message.InviteMessageActivity;
import bravevex.lonicera.util2.NotificationUtils;

public abstract class BookMemberHandler extends BaseHandler {

    /**
     * Static, so it is drawn once per loaded class from 0 to 19999 and shared by every subclass;
     * all these notifications pass the same request code to NotificationUtils.
     */
    private static final int requestCode = new Random().nextInt(20000);

    public BookMemberHandler(LoniceraApplication application) {
        super(application);
    }

    protected void showNotification(long sessionId, String action, BookMember bookMember) {
        String text;
        // The text is chosen by action; an action other than these six returns before anything is
        // shown.
        if (action.equalsIgnoreCase("action.book.member.invite")) {
            text = application.getString(R.string.message_session_book_invite_desc, bookMember.getInviterName(), bookMember.bookName);
        } else if (action.equalsIgnoreCase("action.book.member.accept")) {
            text = application.getString(R.string.message_session_book_accept_desc, bookMember.getMemberName(), bookMember.bookName);
        } else if (action.equalsIgnoreCase("action.book.member.update.role")) {
            text = application.getString(R.string.message_session_book_update_role_desc, bookMember.getGrantorName(), bookMember.getMemberName(), bookMember.role.getLabel(application));
        } else if (action.equalsIgnoreCase("action.book.member.remove")) {
            text = application.getString(R.string.message_session_book_remove_desc, bookMember.getGrantorName(), bookMember.getMemberName(), bookMember.bookName);
        } else if (action.equalsIgnoreCase("action.book.member.quit")) {
            text = application.getString(R.string.message_session_book_quit_desc, bookMember.getMemberName(), bookMember.bookName);
        } else if (action.equalsIgnoreCase("action.book.member.delete")) {
            text = application.getString(R.string.message_session_book_delete_desc, bookMember.bookName, bookMember.getMemberName());
        } else return;

        String title;
        Intent intent;
        // Invites open InviteMessageActivity under a fixed title; every other action opens
        // BookMessageActivity titled with the book name.
        if (action.equalsIgnoreCase("action.book.member.invite")) {
            title = application.getString(R.string.message_session_book_invite);
            intent = new Intent(application, InviteMessageActivity.class);
        } else {
            title = bookMember.bookName;
            intent = new Intent(application, BookMessageActivity.class);
        }
        intent.putExtra("sessionId", sessionId);
        // The intent is built on the application context rather than an activity, which is why
        // NEW_TASK is set; SINGLE_TOP reuses an instance already on top instead of stacking
        // another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationUtils.showIntentNotification(application, text, title, text, intent, requestCode);
    }


    @Override
    public void process(UdpChannel channel, Packet packet) {
        try {
            BookMember bookMember = BookMember.fromJson(packet.getData());
            // A null member drops the packet silently: no ok is sent.
            if (bookMember == null) {
                return;
            }

            processMember(channel, packet, packet.getData(), bookMember);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract void processMember(UdpChannel channel, Packet packet, String data, BookMember bookMember);


}
