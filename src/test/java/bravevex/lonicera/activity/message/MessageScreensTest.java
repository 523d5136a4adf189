/*
 * Plays two accounts on one replacement server from a single device by signing in as each in turn.
 * The owner adds a tag, syncs and sends an invitation through the transport. After the switch, the
 * message service is created and the test follows its notification into the sessions and
 * invitation screens, accepts, syncs, and checks the shared book and tag in the local databases. A
 * role change sent as the owner then arrives as a book message, which is cleared. The application
 * settings are a shared singleton, so every test signs out afterward.
 */
package bravevex.lonicera.activity.message;

import static bravevex.lonicera.Ui.app;
import static bravevex.lonicera.Ui.open;
import static bravevex.lonicera.Ui.shows;
import static bravevex.lonicera.Ui.tap;
import static bravevex.lonicera.Ui.waitFor;
import static bravevex.lonicera.Ui.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.ServerTest;
import bravevex.lonicera.Server;
import bravevex.lonicera.Ui;
import bravevex.lonicera.accountbook.member.MemberRole;
import bravevex.lonicera.database.TagDao;
import bravevex.lonicera.member.InviteMemberRequest;
import bravevex.lonicera.member.UpdateMemberRoleRequest;
import bravevex.lonicera.message.MessageDao;
import bravevex.lonicera.message.SessionDao;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.service.MessageService;
import bravevex.lonicera.storage.accountbook.AccountBookDao;
import bravevex.lonicera.task.SyncTask;
import bravevex.lonicera.util2.ClickThrottle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Two users on one server: the owner's device and the invitee's. */
@RunWith(RobolectricTestRunner.class)
public class MessageScreensTest extends ServerTest {

    /** The settings outlive a test (a process-wide singleton): the next test starts signed out. */
    @After
    public void signOut() {
        app().getSettings().clearUser();
    }

    private static void sync() throws Exception {
        // Runs a full sync and blocks until the Synced toast, so the server and the local data are
        // in step for the caller.
        new SyncTask(app()).execute();
        waitForToast("Synced");
    }

    private static String notification() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null while no notification is posted, which lets waitFor poll it; otherwise
        // returns the text of the first one.
        return shadowOf(manager).size() == 0 ? null
                : shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    // The owner's device syncs a book with a new tag and invites the other user;
    // on that user's device the running message service stores the pushed invitation and shows a
    // notification; the sessions list opens it, the user accepts and syncs, and the book arrives
    // with the owner's data. A role change then shows up among the book's messages, which the user
    // clears.
    @Test
    public void acceptAnInvitationAndReadTheBooksMessages() throws Exception {
        // Both accounts are registered first; later texts refer to them as dan and eve.
        UserAccount amy = Server.register("dan@mail.example");
        UserAccount bob = Server.register("eve@mail.example");
        Server.signIn(amy);
        String bookId = Server.book().id;
        SQLiteDatabase amysBook = app().getCurrentDatabase();
        // The Museum tag is added before the first sync so the invitee can later find it in the
        // shared book.
        TagDao.insert(amysBook, new Category(TagDao.generateId(amysBook), "Museum"));
        sync();
        // The invitation is built and signed as the owner, names the invitee by e-mail and is sent
        // directly; a bizCode of 200 means the server accepted it.
        InviteMemberRequest invite = new InviteMemberRequest();
        invite.setUserId(amy.userId);
        invite.encodeParam(amy.token);
        invite.setBookId(bookId);
        invite.setRole(MemberRole.MEMBER);
        invite.encryptValue("eve@mail.example");
        assertEquals(200, Transport.executeSync(invite).bizCode);

        // From here on the device acts as the invitee.
        Server.signIn(bob);
        // Paired with release in the finally block, so the throttle is given back even when an
        // assertion fails.
        ClickThrottle.acquire();
        // Only create is called; the test relies on the created service to receive the pushed
        // invitation, and finally destroys it.
        ServiceController<MessageService> service = Robolectric.buildService(MessageService.class).create();
        try {
            waitFor(() -> notification() != null);
            assertEquals("dan invites you to Default book", notification());
            NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification's pending intent is unwrapped to its saved intent to check where a
            // tap would lead.
            Intent tapped = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
            assertEquals(InviteMessageActivity.class.getName(), tapped.getComponent().getClassName());
            // The sessionId extra must match the invite session stored in the archive database.
            assertEquals(SessionDao.findInvite(app().getDefaultArchiveDatabase()).id, tapped.getLongExtra("sessionId", 0));
            SessionActivity sessions = Robolectric.buildActivity(SessionActivity.class).setup().get();
            assertTrue(shows(sessions, "dan invites you to Default book"));
            assertEquals(View.VISIBLE, sessions.findViewById(R.id.unread_view).getVisibility());
            tap(sessions, "Account book invitations");
            InviteMessageActivity invitations = open(sessions, InviteMessageActivity.class);
            assertTrue(shows(invitations, "Invitation to Default book"));
            // Tapping Pending accepts the invitation, and a Sync now button then appears to fetch
            // the book.
            tap(invitations, "Pending");
            waitFor(() -> shows(invitations, "Sync now"));
            tap(invitations, "Sync now");
            waitForToast("Synced");
            // The book row lands in the default database and its data in a database named by the
            // book id, which holds the owner's tag.
            assertNotNull(AccountBookDao.queryById(app().getDefaultDatabase(), bookId));
            assertNotNull(TagDao.findByName(app().getMainDatabaseByName(bookId), "Museum"));
            assertTrue(shows(invitations, "Accepted"));

            // The role change is sent as the owner, this time with the book id passed to
            // encryptValue, and makes the invitee an observer.
            UpdateMemberRoleRequest role = new UpdateMemberRoleRequest();
            role.setUserId(amy.userId);
            role.encodeParam(amy.token);
            role.encryptValue(bookId);
            role.setMemberId(bob.userId);
            role.setRole(MemberRole.OBSERVER);
            assertEquals(200, Transport.executeSync(role).bizCode);
            // Waits for the first notification's text to turn into the role message.
            waitFor(() -> "dan made eve Observer".equals(notification()));
            // The session id is read before clearing, so the emptied message list can be checked
            // afterward.
            long session = SessionDao.findBook(app().getDefaultArchiveDatabase(), bookId).id;
            tap(sessions, "Default book");
            BookMessageActivity messages = open(sessions, BookMessageActivity.class);
            assertTrue(shows(messages, "dan made eve Observer"));
            // Clearing is reached through the overflow menu and then a confirmation.
            Ui.press(messages.findViewById(R.id.overflow_iv));
            tap(messages, "Clear messages");
            tap(messages, "Clear");
            assertTrue(MessageDao.listBySession(app().getDefaultArchiveDatabase(), session).isEmpty());
        } finally {
            service.destroy();
            ClickThrottle.release();
        }
    }
}
