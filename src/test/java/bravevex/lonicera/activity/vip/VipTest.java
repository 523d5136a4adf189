/*
 * Checks the membership screens and sync with Robolectric against the test server. A guest who
 * taps open is sent to log in, while a paid member is offered a renewal that leads to
 * GoogleOrderActivity. Both order screens are expected to end on their error view with nothing
 * loaded. A membership refresh must take the server's answer over the local paid flag yet keep a
 * saved pending order id, and the terms screen must show its text.
 */
package bravevex.lonicera.activity.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import bravevex.lonicera.ServerTest;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.TestApp;
import bravevex.lonicera.activity.login.LoginActivity;
import bravevex.lonicera.activity.setting.VipTermsActivity;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.pay.PendingOrderSync;
import bravevex.lonicera.personalized.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VipTest extends ServerTest {

    @After
    public void signedOut() {
        // Runs TestApp.reset after every test, undoing the sign-in that the test made.
        TestApp.reset();
    }

    @Test
    public void benefitsAskForALoginAndAMemberIsOfferedARenewal() throws Exception {
        VipMemberActivity guest = Robolectric.buildActivity(VipMemberActivity.class).setup().get();
        // Without a sign-in, the open button only shows a toast and starts LoginActivity.
        guest.findViewById(R.id.open_btn).performClick();
        assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        TestApp.signIn("vic@mail.example", "secret1");
        // setPaid is expected to mark the signed-in account as a member, which the test checks
        // through the button's renewal label.
        TestApp.setPaid();
        VipMemberActivity member = Robolectric.buildActivity(VipMemberActivity.class).setup().get();
        assertEquals("Renew now", ((Button) member.findViewById(R.id.open_btn)).getText().toString());
        member.findViewById(R.id.open_btn).performClick();
        assertEquals(GoogleOrderActivity.class.getName(), shadowOf(member).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alipayAndWechatOrderStopsAtTheUnpaidBillingStandIn() throws Exception {
        TestApp.signIn("ola@mail.example", "secret1");
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class).setup().get();
        // Loading ends in an error in this setup, so the test waits for the error view, then
        // checks that the content stays hidden and no packages were loaded.
        TestApp.await(() -> order.errorView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, order.contentView.getVisibility());
        assertTrue(order.packages.isEmpty());
    }

    @Test
    public void googlePlayOrderStopsAtTheUnpaidBillingStandIn() throws Exception {
        TestApp.signIn("gus@mail.example", "secret1");
        GoogleOrderActivity order = Robolectric.buildActivity(GoogleOrderActivity.class).setup().get();
        TestApp.await(() -> order.errorView.getVisibility() == View.VISIBLE);
        // Tapping the error view retries; the following wait expects the error view again and the
        // SKU list to stay empty.
        order.errorView.performClick();
        TestApp.await(() -> order.errorView.getVisibility() == View.VISIBLE);
        assertTrue(order.skus.isEmpty());
    }

    @Test
    public void membershipRefreshTakesTheServersWordAndKeepsUnconfirmedPayments() throws Exception {
        TestApp.signIn("max@mail.example", "secret1");
        TestApp.setPaid();
        LoniceraApplication app = (LoniceraApplication) RuntimeEnvironment.getApplication();
        AppSettings settings = app.getSettings();
        assertTrue(settings.isPaidMember());
        // A pending order id is saved before the sync so the test can check that an unconfirmed
        // payment survives the refresh.
        JsonCacheDao.saveWeixinOrder(app.getDefaultBackupDatabase(), "77");

        // Both syncs finish asynchronously; the wait ends once the paid flag is cleared, after
        // which the stat cache must be empty and "77" still first in the order id list.
        PendingOrderSync.syncAll(app);
        PendingOrderSync.syncSubscription(app);
        TestApp.await(() -> !settings.isPaidMember());
        assertNull(JsonCacheDao.getStat(app.getDefaultBackupDatabase()));
        assertEquals("77", JsonCacheDao.getWeixinOrderIds(app.getDefaultBackupDatabase()).get(0));
    }

    @Test
    public void vipTermsShowTheMembershipTerms() {
        VipTermsActivity terms = Robolectric.buildActivity(VipTermsActivity.class).setup().get();
        assertTrue(((TextView) terms.findViewById(R.id.content_tv)).getText().toString().startsWith("Membership terms"));
        // The terms screen must not finish itself on opening.
        assertFalse(terms.isFinishing());
    }
}
