/*
 * Drives the account-management screens under Robolectric against a live server reached through
 * Transport: the settings list, the account hub, binding and changing an email, changing the
 * password, login sessions and deleting the user. Every test begins from the signed-out settings
 * that TestApp.reset returns, and the same reset runs afterwards. A user is then made either with
 * TestApp.signIn or by a direct QQ login whose account is written into those settings. Screens are
 * built with Robolectric and driven by tapping list rows, typing into fields and pressing the done
 * button of the latest dialog. Outcomes are read from the latest toast, from isFinishing and from
 * the stored settings, and any outcome that follows a server call is polled with TestApp.await.
 */
package bravevex.lonicera.activity.accountmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ListView;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.ServerTest;
import bravevex.lonicera.TestApp;
import bravevex.lonicera.activity.setting.SettingActivity;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.personalized.AppSettings;
import bravevex.lonicera.user.BindEmailRequest;
import bravevex.lonicera.user.LoginQqRequest;
import bravevex.lonicera.user.LoginRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountManagementTest extends ServerTest {

    /**
     * Settings object from the last reset; tests read login state, email and QQ id from it, and
     * qqUser writes the logged-in account into it.
     */
    private AppSettings settings;

    /**
     * Running the reset both before and after each test means every test starts signed out and
     * leaves no signed-in user behind.
     */
    @Before
    @After
    public void signedOut() {
        settings = TestApp.reset();
    }

    /**
     * Takes the intent that the source screen last started, checks that it names the expected
     * class, then builds and sets up that activity from the same intent so its extras reach it.
     * getNextStartedActivity removes the intent from the queue, so each started screen can be
     * taken only once.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Each test puts a user into settings before it calls this, so the hub is built for that user.
     */
    private static AccountManagementActivity hub() {
        return Robolectric.buildActivity(AccountManagementActivity.class).setup().get();
    }

    /**
     * Sets the text directly, with no key events; the screen reads it only when its button is
     * pressed.
     */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** Types into the open dialog's field and presses its done button. */
    private static void answer(String text) {
        // Always takes the most recently shown dialog, so the prompt must be opened just before
        // this call.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.content_et)).setText(text);
        dialog.findViewById(R.id.done_tv).performClick();
    }

    /**
     * Polls until the latest toast exactly equals the text; it is needed after server calls, whose
     * toast arrives later than the click.
     */
    private static void awaitToast(String text) throws InterruptedException {
        TestApp.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Logs the app in as a QQ user (made on the server, as a QQ login would). */
    private UserAccount qqUser(String qqId) {
        // The QQ login creates the user on the server; the returned account carries the userId and
        // token that binding uses later.
        LoginQqRequest request = new LoginQqRequest();
        request.setQqId(qqId);
        request.setNickname("Qi");
        UserAccount account = Transport.executeSync(request).data;
        // The hub built after this reads this account, which has a QQ id and no email.
        settings.setUserAccount(account);
        return account;
    }

    @Test
    public void theHubIsListedWhenSignedInAndSignsOut() {
        // Signed out, the list has 5 rows; a second SettingActivity is built after sign-in so that
        // the "Account management" row can be tapped.
        ListView options = Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.options_lv);
        assertEquals(5, options.getAdapter().getCount());
        TestApp.signIn("hal@mail.example", "secret1");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TestApp.tapRow(setting.findViewById(R.id.options_lv), "Account management");
        AccountManagementActivity hub = next(setting, AccountManagementActivity.class);
        // For an email user the email row leads to UpdateEmailActivity; only the started intent is
        // checked, and the screen itself is not built.
        TestApp.tapRow(hub.findViewById(R.id.options_lv), "hal@mail.example");
        assertEquals(UpdateEmailActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());

        TestApp.tapRow(hub.findViewById(R.id.options_lv), "Sign out");
        // Confirms sign-out; the toast is asserted at once with no await, and the hub must be
        // finishing with settings logged out.
        ShadowDialog.getLatestDialog().findViewById(R.id.done_tv).performClick();
        assertEquals("Signed out", ShadowToast.getTextOfLatestToast());
        assertTrue(hub.isFinishing());
        assertFalse(settings.isLoggedIn());
    }

    @Test
    public void linkingEndsAtTheStandInAndUnlinkingAsksForThePassword() throws Exception {
        UserAccount account = qqUser("qq-7");
        AccountManagementActivity hub = hub();
        ListView options = hub.findViewById(R.id.options_lv);
        // The row shows the QQ nickname "Qi"; with no email bound, unlinking is refused with a
        // toast.
        TestApp.tapRow(options, "Qi");
        assertEquals("No email is bound to this account", ShadowToast.getTextOfLatestToast());
        TestApp.tapRow(options, "WeChat");
        assertEquals("WeChat is not installed", ShadowToast.getTextOfLatestToast());

        // Binds an email through the server request itself, using the account's id and token.
        BindEmailRequest bind = new BindEmailRequest();
        bind.setUserId(account.userId);
        bind.encodeParam(account.token);
        bind.setEmail("qi@mail.example");
        bind.setPassword("secret1");
        // The account returned with its email replaces the stored one, and onDataRefreshed lets
        // the hub pick it up before the row is tapped again.
        settings.setUserAccount(Transport.executeSync(bind).data);
        hub.onDataRefreshed();
        TestApp.tapRow(options, "Qi");
        // A wrong password is rejected by the server, so the QQ link stays and the row can be
        // tapped again.
        answer("secret9");
        awaitToast("The password is incorrect");
        TestApp.tapRow(options, "Qi");
        answer("secret1");
        // With the right password the link is removed, which leaves the QQ id in settings empty.
        awaitToast("Unbound successfully");
        assertTrue(TextUtils.isEmpty(settings.getQqId()));
        // After the unlink the QQ row carries the label "Not bound".
        TestApp.tapRow(options, "Not bound");
    }

    @Test
    public void aSocialAccountBindsAnEmailWhichCanThenBeChanged() throws Exception {
        // Registers the email under another user first, so that binding it later hits the
        // already-bound error.
        TestApp.register("taken@mail.example", "secret1");
        qqUser("qq-8");
        TestApp.tapRow(hub().findViewById(R.id.options_lv), "Not bound");
        BindEmailActivity bind = Robolectric.buildActivity(BindEmailActivity.class).setup().get();
        // Empty fields are refused locally, so the toast is asserted without waiting.
        bind.findViewById(R.id.ok_btn).performClick();
        assertEquals("Please enter the email", ShadowToast.getTextOfLatestToast());
        type(bind, R.id.email_et, "taken@mail.example");
        type(bind, R.id.password_et, "secret1");
        bind.findViewById(R.id.ok_btn).performClick();
        awaitToast("This account is already bound to another user");
        // Only the email changes; the password field still holds secret1 from the previous try.
        type(bind, R.id.email_et, "qo@mail.example");
        bind.findViewById(R.id.ok_btn).performClick();
        // Success finishes the screen; only after that is the new email checked in settings.
        TestApp.await(bind::isFinishing);
        assertEquals("qo@mail.example", settings.getEmail());

        UpdateEmailActivity update = Robolectric.buildActivity(UpdateEmailActivity.class).setup().get();
        type(update, R.id.email_et, "qu@mail.example");
        // Changing the email requires the current password; secret9 is wrong, so the screen stays
        // open.
        type(update, R.id.password_et, "secret9");
        update.findViewById(R.id.ok_btn).performClick();
        awaitToast("The password is incorrect");
        type(update, R.id.password_et, "secret1");
        update.findViewById(R.id.ok_btn).performClick();
        TestApp.await(update::isFinishing);
        assertEquals("Email changed", ShadowToast.getTextOfLatestToast());
        assertEquals("qu@mail.example", settings.getEmail());
    }

    @Test
    public void changingThePasswordChecksTheOldOne() throws Exception {
        TestApp.signIn("mo@mail.example", "secret1");
        AccountManagementActivity hub = hub();
        TestApp.tapRow(hub.findViewById(R.id.options_lv), "Change password");
        ModifyPasswordActivity modify = next(hub, ModifyPasswordActivity.class);
        // The empty form is refused before any request is made, so the toast is read at once.
        modify.findViewById(R.id.ok_btn).performClick();
        assertEquals("Please enter the old password", ShadowToast.getTextOfLatestToast());
        type(modify, R.id.old_password_et, "secret9");
        type(modify, R.id.new_password_et, "secret2");
        modify.findViewById(R.id.ok_btn).performClick();
        awaitToast("The old password is incorrect");
        // Only the old password is corrected; the new one is still secret2.
        type(modify, R.id.old_password_et, "secret1");
        modify.findViewById(R.id.ok_btn).performClick();
        TestApp.await(modify::isFinishing);
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());

        // A fresh login with secret2 must return bizCode 200, which shows that the server stored
        // the change.
        LoginRequest login = new LoginRequest();
        login.setEmail("mo@mail.example");
        login.setPassword("secret2");
        assertEquals(200, Transport.executeSync(login).bizCode);
    }

    @Test
    public void loginSessionsAreListedAndAnotherDeviceIsSignedOut() throws Exception {
        TestApp.signIn("lu@mail.example", "secret1");
        LoginRequest otherDevice = new LoginRequest();
        otherDevice.setEmail("lu@mail.example");
        otherDevice.setPassword("secret1");
        // A second login of the same user, made outside the app, adds another session on the
        // server.
        Transport.executeSync(otherDevice);
        LoginSessionActivity sessions = Robolectric.buildActivity(LoginSessionActivity.class).setup().get();
        ListView list = sessions.findViewById(R.id.options_lv);
        // Sessions load from the server, so the list is polled until it holds 3 rows.
        TestApp.await(() -> list.getAdapter().getCount() == 3);

        // Both sessions carry the same device name under Robolectric; the current one is marked
        // "(This device)", and tapping it must leave no dialog showing.
        TestApp.tapRow(list, "robolectric robolectric (This device)");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Tapping the other session and confirming signs it out, after which the list holds one
        // row fewer, 2.
        TestApp.tapRow(list, "robolectric robolectric");
        ShadowDialog.getLatestDialog().findViewById(R.id.done_tv).performClick();
        awaitToast("robolectric robolectric has been signed out");
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void deletingTheUserAsksForThePasswordAndSignsOut() throws Exception {
        TestApp.signIn("del@mail.example", "secret1");
        AccountManagementActivity hub = hub();
        TestApp.tapRow(hub.findViewById(R.id.options_lv), "Delete user account");
        // The first dialog is a confirmation; its done button opens the password prompt that
        // answer fills in.
        ShadowDialog.getLatestDialog().findViewById(R.id.done_tv).performClick();
        // An empty password is refused locally, so the toast is checked without waiting.
        answer("");
        assertEquals("Please enter the password", ShadowToast.getTextOfLatestToast());
        // Spaces the second press of the same done button from the first, as taps are paced
        // elsewhere in these tests.
        Thread.sleep(250);
        answer("secret9");
        awaitToast("The password is incorrect");
        // After the server rejects the password, the flow starts again from the row and its
        // confirmation.
        TestApp.tapRow(hub.findViewById(R.id.options_lv), "Delete user account");
        ShadowDialog.getLatestDialog().findViewById(R.id.done_tv).performClick();
        answer("secret1");
        // Deletion finishes the hub and leaves settings logged out.
        TestApp.await(hub::isFinishing);
        assertEquals("User account deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isLoggedIn());
    }
}
