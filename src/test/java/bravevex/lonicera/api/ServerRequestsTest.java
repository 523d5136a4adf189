/*
 * Exercises the app's own request classes end to end against a BackendServer started on a free
 * local port, whose address reaches ServerAddress through a system property for the whole class.
 * Helpers register and log in users, and by() stamps a request with a user's id and token before
 * Transport.executeSync sends it. The tests cover sessions and the profile, an account book's life
 * with its members, chunk commit and checkout between two users, exchange rates and the version
 * check, and an invitation pushed to a running MessageService. Each result is checked by its
 * business code and returned data.
 */
package bravevex.lonicera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.util.List;

import bravevex.android.sdk.network.ApiResult;
import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.accountbook.AddAccountBookRequest;
import bravevex.lonicera.accountbook.DeleteAccountBookRequest;
import bravevex.lonicera.accountbook.GetAccountBooksRequest;
import bravevex.lonicera.accountbook.UpdateAccountBookRequest;
import bravevex.lonicera.accountbook.chunk.BookChunk;
import bravevex.lonicera.accountbook.member.BookMember;
import bravevex.lonicera.accountbook.member.MemberRole;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.g.json.StatInfo;
import bravevex.lonicera.member.GetAccountBookMembersRequest;
import bravevex.lonicera.member.InviteMemberRequest;
import bravevex.lonicera.member.RemoveMemberRequest;
import bravevex.lonicera.member.RespondInvitationRequest;
import bravevex.lonicera.member.UpdateMemberRoleRequest;
import bravevex.lonicera.message.MessageDao;
import bravevex.lonicera.model.LoginSession;
import bravevex.lonicera.model.Membership;
import bravevex.lonicera.model.RateQuote;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.pay.PendingOrderSync;
import bravevex.lonicera.request.chunk.ChunkCheckoutRequest;
import bravevex.lonicera.request.chunk.ChunkCommitRequest;
import bravevex.lonicera.request.exchange.ExchangeRateRequest;
import bravevex.lonicera.service.MessageService;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.storage.accountbook.AccountBookType;
import bravevex.lonicera.user.GetLoginSessionsRequest;
import bravevex.lonicera.user.LoginRequest;
import bravevex.lonicera.user.LogoutSessionRequest;
import bravevex.lonicera.user.RegisterRequest;
import bravevex.lonicera.userprofile.GetUserProfileRequest;
import bravevex.lonicera.userprofile.UpdateNicknameRequest;
import bravevex.lonicera.util2.ClickThrottle;
import bravevex.lonicera.version.CheckVersionRequest;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import server.BackendServer;

/** The app's own request classes against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoniceraApplication.class)
public class ServerRequestsTest {

    private static BackendServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getPort.
        server = new BackendServer("127.0.0.1", 0);
        server.start();
        // Set before any test builds a request, so every request in this class targets this
        // server.
        System.setProperty(ServerAddress.PROPERTY, "127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stop() {
        // The property is cleared before the server stops, so no later class is pointed at a
        // stopped server through it.
        System.clearProperty(ServerAddress.PROPERTY);
        server.stop();
    }

    private static UserAccount register(String email, String password) {
        RegisterRequest request = new RegisterRequest();
        request.setEmail(email);
        request.setPassword(password);
        return Transport.executeSync(request).data;
    }

    private static ApiResult<UserAccount> login(String email, String password) {
        LoginRequest request = new LoginRequest();
        request.setEmail(email);
        request.setPassword(password);
        return Transport.executeSync(request);
    }

    /** The request as sent by the given user. */
    private static <T, R extends UserRequest<T>> R by(UserAccount user, R request) {
        // Sets the id and encodes with the token on the very request passed in, and returns that
        // same object typed as its subclass so further setters can follow.
        request.setUserId(user.userId);
        request.encodeParam(user.token);
        return request;
    }

    private static int code(UserRequest<?> request) {
        // Only the business code is kept; any returned data is dropped.
        return Transport.executeSync(request).bizCode;
    }

    // Log in, sessions, profile, and a membership refresh that
    // finds no subscription and so takes the paid state back.
    @Test
    public void loginProfileAndTheUnpaidMembershipAnswer() throws Exception {
        // Registering returns a first account and token, and the later login returns a second one
        // for the same user.
        UserAccount first = register("ann@mail.example", "secret");
        // A wrong password is expected to fail with business code 1001.
        assertEquals(1001, login("ann@mail.example", "wrong").bizCode);
        UserAccount second = login("ann@mail.example", "secret").data;
        // The second session ends the first by naming the first token; a request with that token
        // must then get 401 and the unauthorized message resource.
        LogoutSessionRequest logout = by(second, new LogoutSessionRequest());
        logout.setLogoutToken(first.token);
        assertEquals(200, code(logout));
        ApiResult<List<LoginSession>> stale = Transport.executeSync(by(first, new GetLoginSessionsRequest()));
        assertEquals(401, stale.bizCode);
        assertEquals(com.buxiang.jizhang.R.string.app_unauthorized, stale.getMessageResId());

        LoniceraApplication app = (LoniceraApplication) RuntimeEnvironment.getApplication();
        UpdateNicknameRequest nickname = by(second, new UpdateNicknameRequest());
        // The nickname goes in through encryptValue, and the profile read back must show it in
        // clear text.
        nickname.encryptValue("Annie");
        assertEquals(200, code(nickname));
        assertEquals("Annie", Transport.executeSync(by(second, new GetUserProfileRequest(app))).data.nickname);

        app.getSettings().setUserAccount(second);
        // The app is given a permanent, valid membership locally so isPaidMember starts true; the
        // refresh must overturn this because the server holds no subscription for this user.
        app.getAccount().saveVeryUser(new Membership(new JSONObject().put("id", 1).put("userId", second.userId)
                .put("platform", 1).put("isValid", true).put("expired", Long.MAX_VALUE).put("isPermanent", true)
                .put("createTime", 1).put("updateTime", 1)));
        assertTrue(app.getSettings().isPaidMember());
        PendingOrderSync.syncSubscription(app);
        // Polls for up to 20 seconds, idling the main looper on each pass so work posted there can
        // run; the assertion fails the test once time runs out.
        for (long end = System.currentTimeMillis() + 20000; app.getSettings().isPaidMember(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Once the paid state is gone, the cached stat entry must also be empty.
        assertNull(JsonCacheDao.getStat(app.getDefaultBackupDatabase()));
    }

    // A book is added, renamed, shared, its member's role changed and removed, and deleted.
    @Test
    public void aSharedBookFromAddToDelete() {
        UserAccount owner = register("olga@mail.example", "a");
        UserAccount guest = register("gus@mail.example", "b");
        AddAccountBookRequest add = by(owner, new AddAccountBookRequest());
        // The client chooses the book id "b1", and every later request on this book refers to it.
        AccountBook book = new AccountBook("b1", owner.userId, "Trip", AccountBookType.TRAVEL, null, null, true, "EUR", "");
        add.setCache(book);
        assertEquals(200, code(add));
        // The rename changes the same object, which is then sent through the update request.
        book.name = "Trip 2024";
        UpdateAccountBookRequest update = by(owner, new UpdateAccountBookRequest());
        update.setCache(book);
        assertEquals(200, code(update));
        assertEquals("Trip 2024", Transport.executeSync(by(owner, new GetAccountBooksRequest())).data.get(0).name);

        InviteMemberRequest invite = by(owner, new InviteMemberRequest());
        invite.setBookId("b1");
        invite.setRole(MemberRole.OBSERVER);
        // The invitation targets the guest by email through encryptValue; the acceptance names the
        // book the same way, along with the inviter's id.
        invite.encryptValue("gus@mail.example");
        assertEquals(200, code(invite));
        RespondInvitationRequest accept = by(guest, new RespondInvitationRequest());
        accept.encryptValue("b1");
        accept.setInviterId(owner.userId);
        accept.setAccepted(true);
        assertEquals(200, code(accept));
        UpdateMemberRoleRequest role = by(owner, new UpdateMemberRoleRequest());
        role.encryptValue("b1");
        role.setMemberId(guest.userId);
        role.setRole(MemberRole.MANAGER);
        assertEquals(200, code(role));
        GetAccountBookMembersRequest members = by(owner, new GetAccountBookMembersRequest());
        members.encryptValue("b1");
        List<BookMember> list = Transport.executeSync(members).data;
        assertEquals(2, list.size());
        // Member order in the list is not assumed, so the guest's entry is picked by id.
        BookMember member = list.get(0).memberId == guest.userId ? list.get(0) : list.get(1);
        assertEquals(MemberRole.MANAGER, member.role);

        RemoveMemberRequest remove = by(owner, new RemoveMemberRequest());
        remove.encryptValue("b1");
        remove.setMemberId(guest.userId);
        assertEquals(200, code(remove));
        // The same members request object is sent again after the removal and must list only the
        // owner.
        assertEquals(1, Transport.executeSync(members).data.size());
        DeleteAccountBookRequest delete = by(owner, new DeleteAccountBookRequest());
        delete.encryptValue("b1");
        assertEquals(200, code(delete));
        assertTrue(Transport.executeSync(by(owner, new GetAccountBooksRequest())).data.isEmpty());
    }

    private static ChunkCommitRequest commit(UserAccount user, String id, BookChunk.ContentType type, String data) {
        // Every chunk goes to book "b2" with version 15; only the id, type and data vary between
        // calls.
        BookChunk chunk = new BookChunk();
        chunk.id = id;
        chunk.bookId = "b2";
        chunk.version = 15;
        chunk.contentType = type;
        chunk.data = data;
        ChunkCommitRequest request = by(user, new ChunkCommitRequest());
        request.setCache(chunk);
        return request;
    }

    // One device commits chunks, another checks them out in order; a second INIT chunk and an
    // id taken by other data are refused.
    @Test
    public void chunksCommittedByOneDeviceAreCheckedOutByAnother() {
        UserAccount owner = register("cora@mail.example", "a");
        UserAccount member = register("max@mail.example", "b");
        AddAccountBookRequest add = by(owner, new AddAccountBookRequest());
        add.setCache(new AccountBook("b2", owner.userId, "Home", AccountBookType.HOME, null, null, true, "EUR", ""));
        assertEquals(200, code(add));
        InviteMemberRequest invite = by(owner, new InviteMemberRequest());
        invite.setBookId("b2");
        invite.setRole(MemberRole.MEMBER);
        invite.encryptValue("max@mail.example");
        code(invite);
        RespondInvitationRequest accept = by(member, new RespondInvitationRequest());
        accept.encryptValue("b2");
        accept.setInviterId(owner.userId);
        accept.setAccepted(true);
        code(accept);

        // The first INIT chunk is accepted, and the returned chunk carries the committing user's
        // id.
        BookChunk init = Transport.executeSync(commit(owner, "c1", BookChunk.ContentType.INIT, "seed")).data;
        assertEquals(owner.userId, init.userId);
        assertEquals(200, code(commit(member, "c2", BookChunk.ContentType.NORMAL, "change")));
        // A second INIT chunk for the same book is expected to be refused with 452, and reusing id
        // "c1" for other data with 451; neither appears in the checkout below.
        assertEquals(452, code(commit(member, "c3", BookChunk.ContentType.INIT, "seed again")));
        assertEquals(451, code(commit(member, "c1", BookChunk.ContentType.NORMAL, "other")));

        ChunkCheckoutRequest checkout = by(member, new ChunkCheckoutRequest());
        checkout.encryptValue("b2");
        checkout.setStartTime(0);
        // A checkout from time zero returns both accepted chunks in creation order.
        List<BookChunk> chunks = Transport.executeSync(checkout).data;
        assertEquals(2, chunks.size());
        assertEquals("seed", chunks.get(0).data);
        assertEquals("change", chunks.get(1).data);
        assertTrue(chunks.get(1).createTime > chunks.get(0).createTime);
        // Starting at the INIT chunk's own create time returns only the later chunk, so a chunk
        // created exactly at the start time is left out.
        checkout.setStartTime(init.createTime);
        assertEquals(1, Transport.executeSync(checkout).data.size());
    }

    // Rates need no login; the version check offers the release to older versions only.
    @Test
    public void exchangeRatesAndTheVersionCheck() {
        // Rates are fetched without by() because they need no login; the first quote must have USD
        // as its base.
        List<RateQuote> rates = Transport.executeSync(new ExchangeRateRequest(RuntimeEnvironment.getApplication())).data;
        assertTrue(rates.size() > 5);
        assertEquals("USD", rates.get(0).base);
        CheckVersionRequest check = new CheckVersionRequest();
        // Version code 0 is offered release version 1, while asking as version 1 gets 402 and no
        // data.
        check.setAppId(762195780801921024L);
        check.setVersionCode(0);
        assertEquals(1, Transport.executeSync(check).data.versionCode);
        check.setVersionCode(1);
        ApiResult<?> none = Transport.executeSync(check);
        assertEquals(402, none.bizCode);
        assertNull(none.data);
    }

    // The running message service says hello over UDP and stores the invitation pushed to
    // its user.
    @Test
    public void anInvitationIsPushedToTheMessageService() throws Exception {
        UserAccount owner = register("otto@mail.example", "a");
        UserAccount guest = register("gina@mail.example", "b");
        AddAccountBookRequest add = by(owner, new AddAccountBookRequest());
        add.setCache(new AccountBook("b3", owner.userId, "Car", AccountBookType.CAR, null, null, true, "EUR", ""));
        code(add);
        InviteMemberRequest invite = by(owner, new InviteMemberRequest());
        invite.setBookId("b3");
        invite.setRole(MemberRole.MEMBER);
        invite.encryptValue("gina@mail.example");
        assertEquals(200, code(invite));

        LoniceraApplication app = (LoniceraApplication) RuntimeEnvironment.getApplication();
        // The guest becomes the app's signed-in user, so the service receives the guest's pushed
        // messages.
        app.getSettings().setUserAccount(guest);
        // ClickThrottle is held while the service runs and released in finally, even when the wait
        // fails.
        ClickThrottle.acquire();
        ServiceController<MessageService> service = Robolectric.buildService(MessageService.class).create();
        try {
            SQLiteDatabase db = app.getDefaultArchiveDatabase();
            // Polls the archive database for up to 20 seconds for a new message whose extra is the
            // book id; unlike the earlier loop, this one does not idle the main looper.
            for (long end = System.currentTimeMillis() + 20000; MessageDao.findNewByExtra(db, "b3") == null; Thread.sleep(20)) {
                assertTrue(System.currentTimeMillis() < end);
            }
            assertEquals(owner.userId, MessageDao.findNewByExtra(db, "b3").senderId);
        } finally {
            // The service is destroyed before the throttle is released, the reverse of the order
            // in which they were set up.
            service.destroy();
            ClickThrottle.release();
        }
    }
}
