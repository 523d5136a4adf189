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

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.ServerTest;
import bravevex.lonicera.Server;
import bravevex.lonicera.Ui;
import java.util.List;

import bravevex.lonicera.accountbook.GetAccountBooksRequest;
import bravevex.lonicera.accountbook.member.BookMemberDao;
import bravevex.lonicera.accountbook.member.MemberRole;
import bravevex.lonicera.member.RespondInvitationRequest;
import bravevex.lonicera.model.UserAccount;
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

/** A book shared with other users through the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SharedBookTest extends ServerTest {

    /** The settings outlive a test (a process-wide singleton): the next test starts signed out. */
    @After
    public void signOut() {
        app().getSettings().clearUser();
    }

    private static InviteMemberActivity inviteScreen(String bookId) {
        return Robolectric.buildActivity(InviteMemberActivity.class,
                new Intent(app(), InviteMemberActivity.class).putExtra("bookId", bookId)).setup().get();
    }

    private static void invite(InviteMemberActivity screen, String email) {
        ((EditText) screen.findViewById(R.id.email_et)).setText(email);
        Ui.press(screen.findViewById(R.id.invite_btn));
    }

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
        tap(screen, "OK");
    }

    private static String names(List<AccountBook> books) {
        List<String> names = new java.util.ArrayList<>();
        for (AccountBook book : books) {
            names.add(book.name);
        }
        return names.toString();
    }

    private static List<AccountBook> serverBooks(UserAccount user) {
        GetAccountBooksRequest request = new GetAccountBooksRequest();
        request.setUserId(user.userId);
        request.encodeParam(user.token);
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
        book.name = "Shared";
        AccountBookDao.update(app().getDefaultDatabase(), book);
        AccountBookDao.save(app().getDefaultDatabase(), new AccountBook("mine", amy.userId, "Mine",
                AccountBookType.STANDARD, null, null, false, "USD", "Own"));
        new SyncTask(app()).execute();
        waitForToast("Synced");
        InviteMemberActivity screen = inviteScreen(book.id);
        invite(screen, "hal@mail.example");
        waitForToast("Invitation sent");
        accept(bob, book.id, amy);

        AccountBookDetailActivity detail = AccountBookScreensTest.dashboard();
        tap(detail, "Reset account book");
        tap(detail, "Reset");
        password(detail, "wrong1");
        waitForToast("The password is incorrect");
        tap(detail, "Reset account book");
        tap(detail, "Reset");
        password(detail, "secret1");
        waitForToast("Reset completed");

        Server.signIn(bob);
        Server.book();
        new SyncTask(app()).execute();
        waitForToast("Synced");
        AccountBookListActivity list = Robolectric.buildActivity(AccountBookListActivity.class).setup().get();
        longPress(list, "Shared");
        tap(list, "Delete");
        tap(list, "Delete");
        password(list, "secret1");
        waitForToast("Deleted");
        assertNull(AccountBookDao.queryById(app().getDefaultDatabase(), book.id));
        assertEquals("[Default book]", names(serverBooks(bob)));

        Server.signIn(amy);
        detail = AccountBookScreensTest.dashboard();
        tap(detail, "Delete account book");
        tap(detail, "Delete");
        password(detail, "secret1");
        waitForToast("Deleted");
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
        invite(screen, "bob");
        assertEquals("Please enter an email", toast());
        tap(screen, "Observer: can only view");
        invite(screen, "bob@mail.example");
        tap(screen, "Sync now");
        waitForToast("Synced");
        assertTrue(app().getCurrentBook().online);
        invite(screen, "bob@mail.example");
        waitForToast("Invitation sent");
        assertTrue(screen.isFinishing());

        accept(bob, bookId, amy);
        screen = inviteScreen(bookId);
        invite(screen, "cat@mail.example");
        waitForToast("The account book has reached its member limit");
        assertEquals(".activity.vip.VipMemberActivity", started(screen));

        AccountBookDetailActivity detail = AccountBookScreensTest.dashboard();
        waitFor(() -> Ui.shows(detail, "bob"));
        assertTrue(Ui.shows(detail, "Observer"));
        assertTrue(Ui.shows(detail, "Last sync: Just now"));
        tap(detail, "bob");
        tap(detail, "Set as member");
        tap(detail, "OK");
        waitForToast("bob is now Member");
        assertEquals(MemberRole.MEMBER, BookMemberDao.find(app().getDefaultMemberDatabase(), bookId, bob.userId).role);
        tap(detail, "bob");
        tap(detail, "Remove member");
        tap(detail, "Remove");
        waitForToast("bob has been removed");
        assertNull(BookMemberDao.find(app().getDefaultMemberDatabase(), bookId, bob.userId));
    }
}
