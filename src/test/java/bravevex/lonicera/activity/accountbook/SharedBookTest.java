/*
 * Robolectric tests of shared and online account books against the replacement server.
 * Server.register creates users and Server.signIn signs one of them in on this device. The request
 * helpers here act directly on the server as a given user, to accept an invitation or to list the
 * books the server holds for that user. The tests cover the password guard on reset and delete, a
 * member leaving versus the owner deleting, inviting and managing members, a refused update after
 * a new picture, and a second save after a failed upload. The After hook signs out because the
 * settings outlive each test.
 */
package bravevex.lonicera.activity.accountbook;

import static bravevex.lonicera.Ui.app;
import static bravevex.lonicera.Ui.longPress;
import static bravevex.lonicera.Ui.started;
import static bravevex.lonicera.Ui.tap;
import static bravevex.lonicera.Ui.toast;
import static bravevex.lonicera.Ui.waitFor;
import static bravevex.lonicera.Ui.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.ServerTest;
import bravevex.lonicera.Server;
import bravevex.lonicera.Ui;
import java.io.File;
import java.util.List;

import bravevex.lonicera.accountbook.GetAccountBooksRequest;
import bravevex.lonicera.api.ServerAddress;
import bravevex.lonicera.accountbook.member.BookMemberDao;
import bravevex.lonicera.accountbook.member.MemberRole;
import bravevex.lonicera.member.RespondInvitationRequest;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.request.document.CloudImageUtils;
import bravevex.lonicera.request.document.DocumentFindRequest;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.storage.accountbook.AccountBookDao;
import bravevex.lonicera.storage.accountbook.AccountBookType;
import bravevex.lonicera.task.SyncTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** A book shared with other users through the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SharedBookTest extends ServerTest {

    /** The settings outlive a test (a process-wide singleton): the next test starts signed out. */
    @After
    public void signOut() {
        app().getSettings().clearUser();
    }

    private static InviteMemberActivity inviteScreen(String bookId) {
        // The book to invite into travels in the bookId extra.
        return Robolectric.buildActivity(InviteMemberActivity.class,
                new Intent(app(), InviteMemberActivity.class).putExtra("bookId", bookId)).setup().get();
    }

    private static void invite(InviteMemberActivity screen, String email) {
        ((EditText) screen.findViewById(R.id.email_et)).setText(email);
        // The invite goes out with whatever role is selected on the screen at that moment.
        Ui.press(screen.findViewById(R.id.invite_btn));
    }

    /**
     * Accepts the invitation as the given user without the UI, using that user's id and token, the
     * book id and the inviter's id; the server must answer with bizCode 200.
     */
    private static void accept(UserAccount user, String bookId, UserAccount inviter) {
        RespondInvitationRequest accept = new RespondInvitationRequest();
        accept.setUserId(user.userId);
        accept.encodeParam(user.token);
        accept.encryptValue(bookId);
        accept.setInviterId(inviter.userId);
        accept.setAccepted(true);
        assertEquals(200, Transport.executeSync(accept).bizCode);
    }

    /** Types the login password into the open password dialog and confirms. */
    private static void password(Activity screen, String password) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.content_et)).setText(password);
        // The password dialog is the latest shown, and its OK button is found through the screen
        // that opened it.
        tap(screen, "OK");
    }

    private static String names(List<AccountBook> books) {
        List<String> names = new java.util.ArrayList<>();
        for (AccountBook book : books) {
            names.add(book.name);
        }
        // The names are joined by List.toString, for example [Default book], so the server's list
        // can be compared as one string.
        return names.toString();
    }

    private static List<AccountBook> serverBooks(UserAccount user) {
        GetAccountBooksRequest request = new GetAccountBooksRequest();
        request.setUserId(user.userId);
        request.encodeParam(user.token);
        // Asks the server directly, with the user's id and token, for the books it holds for that
        // user.
        return Transport.executeSync(request).data;
    }

    // Online, the login password guards a reset and a delete; a member who deletes the
    // shared book only leaves it, the owner deletes it on the server.
    @Test
    public void resetLeaveAndDeleteASharedBook() throws Exception {
        UserAccount amy = Server.register("gil@mail.example");
        UserAccount bob = Server.register("hal@mail.example");
        Server.signIn(amy);
        AccountBook book = Server.book();
        // The book is renamed Shared so the second user can find it by name in the list.
        book.name = "Shared";
        AccountBookDao.update(app().getDefaultDatabase(), book);
        // A second book of the owner's own, so one is left on the server after the owner deletes
        // the shared one.
        AccountBookDao.save(app().getDefaultDatabase(), new AccountBook("mine", amy.userId, "Mine",
                AccountBookType.STANDARD, null, null, false, "USD", "Own"));
        // The sync puts both books on the server before the invite.
        new SyncTask(app()).execute();
        waitForToast("Synced");
        InviteMemberActivity screen = inviteScreen(book.id);
        invite(screen, "hal@mail.example");
        waitForToast("Invitation sent");
        // The invitee accepts through the server, so the shared book now has a second member.
        accept(bob, book.id, amy);

        AccountBookDetailActivity detail = AccountBookScreensTest.dashboard();
        tap(detail, "Reset account book");
        tap(detail, "Reset");
        // A wrong password refuses the reset, so the dialogs must be opened again for the second
        // try.
        password(detail, "wrong1");
        waitForToast("The password is incorrect");
        tap(detail, "Reset account book");
        tap(detail, "Reset");
        // The right login password lets the reset through.
        password(detail, "secret1");
        waitForToast("Reset completed");

        Server.signIn(bob);
        Server.book();
        // Signed in as the invitee, the sync brings the shared book to this device.
        new SyncTask(app()).execute();
        waitForToast("Synced");
        AccountBookListActivity list = Robolectric.buildActivity(AccountBookListActivity.class).setup().get();
        longPress(list, "Shared");
        tap(list, "Delete");
        tap(list, "Delete");
        password(list, "secret1");
        waitForToast("Deleted");
        // A member's delete only leaves the book: it is gone from this device, and the server
        // lists only the invitee's default book.
        assertNull(AccountBookDao.queryById(app().getDefaultDatabase(), book.id));
        assertEquals("[Default book]", names(serverBooks(bob)));

        Server.signIn(amy);
        detail = AccountBookScreensTest.dashboard();
        tap(detail, "Delete account book");
        tap(detail, "Delete");
        password(detail, "secret1");
        waitForToast("Deleted");
        // The owner's delete removes the shared book on the server, leaving the owner's other
        // book.
        assertEquals("[Mine]", names(serverBooks(amy)));
    }

    // The owner syncs the book when asked, invites a user as observer, sees the member
    // limit, then makes the member a member and removes them from the dashboard.
    @Test
    public void inviteAndManageMembers() throws Exception {
        UserAccount amy = Server.register("amy@mail.example");
        UserAccount bob = Server.register("bob@mail.example");
        Server.register("cat@mail.example");
        Server.signIn(amy);
        String bookId = app().getCurrentBook().id;

        InviteMemberActivity screen = inviteScreen(bookId);
        // An address without a domain is refused before any request is sent.
        invite(screen, "bob");
        assertEquals("Please enter an email", toast());
        tap(screen, "Observer: can only view");
        // The book is not online yet, so this invite offers Sync now instead of sending, and the
        // observer role chosen above stays selected.
        invite(screen, "bob@mail.example");
        tap(screen, "Sync now");
        waitForToast("Synced");
        // After the sync the book is online, and the same invite is sent and closes the screen.
        assertTrue(app().getCurrentBook().online);
        invite(screen, "bob@mail.example");
        waitForToast("Invitation sent");
        assertTrue(screen.isFinishing());

        accept(bob, bookId, amy);
        screen = inviteScreen(bookId);
        invite(screen, "cat@mail.example");
        // A third invite hits the book's member limit, and the screen sends the user to the
        // membership page.
        waitForToast("The account book has reached its member limit");
        assertEquals(".activity.vip.VipMemberActivity", started(screen));

        AccountBookDetailActivity detail = AccountBookScreensTest.dashboard();
        // The member list loads in the background, so the dashboard is polled until the invitee
        // appears.
        waitFor(() -> Ui.shows(detail, "bob"));
        assertTrue(Ui.shows(detail, "Observer"));
        assertTrue(Ui.shows(detail, "Last sync: Just now"));
        tap(detail, "bob");
        tap(detail, "Set as member");
        // The invitee, invited as an observer, is promoted, and the member database records the
        // new role.
        tap(detail, "OK");
        waitForToast("bob is now Member");
        assertEquals(MemberRole.MEMBER, BookMemberDao.find(app().getDefaultMemberDatabase(), bookId, bob.userId).role);
        tap(detail, "bob");
        tap(detail, "Remove member");
        // Removing the member deletes their record from the member database.
        tap(detail, "Remove");
        waitForToast("bob has been removed");
        assertNull(BookMemberDao.find(app().getDefaultMemberDatabase(), bookId, bob.userId));
    }

    // An online book's update that the server refuses, after a new picture, leaves the old cover on the server.
    @Test
    public void refusedUpdateWithANewPictureKeepsTheOldCover() throws Exception {
        Server.signIn(Server.register("ida@mail.example"));
        AccountBook book = Server.book();
        File picture = bravevex.lonicera.activity.transactions.Ui.image("cover.png");
        book.online = true; // never synced, so the server does not know the book
        // The cover and logo are uploaded first, so the server holds the old cover document.
        book.coverId = CloudImageUtils.uploadImage(app(), picture.getPath());
        book.logoId = CloudImageUtils.uploadImage(app(), picture.getPath());
        AccountBookDao.update(app().getDefaultDatabase(), book);
        AccountBookAddActivity edit = Robolectric.buildActivity(AccountBookAddActivity.class,
                new Intent(app(), AccountBookAddActivity.class).putExtra("id", book.id)).setup().get();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AccountBookScreensTest.pickCover(edit, picture);
        // Waits for the dialog the picture pick opened to close before saving.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        Ui.tapIcon(edit, R.drawable.ic_done_white_24dp);
        // The server does not know the book and refuses the update.
        waitForToast("The account book does not exist");
        DocumentFindRequest find = new DocumentFindRequest(app());
        find.encryptValue(book.coverId);
        // Finding the old cover id still succeeds, so the refused update left the old cover on the
        // server.
        assertEquals(200, Transport.executeSync(find).bizCode);
    }

    // A new book whose upload failed is created, not updated, when saved again.
    @Test
    public void newBookSavedAgainAfterAFailedUploadIsAdded() throws Exception {
        UserAccount jo = Server.register("jo@mail.example");
        Server.signIn(jo);
        Server.book();
        AccountBookListActivity list = Robolectric.buildActivity(AccountBookListActivity.class).setup().get();
        Ui.tapIcon(list, R.drawable.ic_add_black_24dp);
        ChooseTemplateActivity templates = Ui.open(list, ChooseTemplateActivity.class);
        tap(templates, "Travel");
        AccountBookAddActivity add = Ui.open(templates, AccountBookAddActivity.class);
        ((EditText) add.findViewById(R.id.name_et)).setText("Oslo");
        ((EditText) add.findViewById(R.id.description_et)).setText("Fjords");
        String server = System.getProperty(ServerAddress.PROPERTY);
        // Connecting to port 1 on the loopback address is refused, so the first save fails to
        // upload.
        System.setProperty(ServerAddress.PROPERTY, "127.0.0.1:1");
        try {
            Ui.tapIcon(add, R.drawable.ic_done_white_24dp);
            waitForToast("Connection failed, please check the network");
        } finally {
            // The address is restored in finally, so later requests and tests reach the server
            // again.
            System.setProperty(ServerAddress.PROPERTY, server);
        }
        // The second save must add the book rather than update it, since the server never received
        // it.
        Ui.tapIcon(add, R.drawable.ic_done_white_24dp);
        waitForToast("Account book added and synced");
        AccountBook added = ReflectionHelpers.getField(add, "book");
        assertTrue(AccountBookDao.queryById(app().getDefaultDatabase(), added.id).online);
        // The book is online on this device and the server now lists it for the user.
        assertTrue(names(serverBooks(jo)).contains("Oslo"));
        Server.idle();
    }
}
