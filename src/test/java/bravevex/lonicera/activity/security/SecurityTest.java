/*
 * Covers the app lock settings and lock screens: choosing the lock time, setting, confirming and
 * removing a numeric passcode, drawing a gesture pattern, the guard screens shown on resume, and
 * the account-password fallback. Each screen is built from the intent its host started, read by
 * opened, so extras and request codes match what the app sends. typeDigits presses the keypad
 * buttons and draw strokes the pattern grid. The AppSettings from TestApp.reset is shared across
 * each test, which both changes and checks lock state through it.
 */
package bravevex.lonicera.activity.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.buxiang.jizhang.R;

import bravevex.lonicera.ServerTest;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.TestApp;
import bravevex.lonicera.activity.resetpassword.ResetPasswordGetCheckCodeActivity;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.model.StringMirror;
import bravevex.lonicera.personalized.AppSettings;
import bravevex.lonicera.util2.ClickThrottle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest extends ServerTest {

    /**
     * The settings object the screens read and write, so assertions see their changes directly.
     */
    private AppSettings settings;

    @Before
    public void unlocked() {
        settings = TestApp.reset();
        // Starting at 30 seconds means picking 3 sec below is a real change.
        settings.setPasscodeLockTime(LockTime.S30);
    }

    @After
    public void signedOut() {
        TestApp.reset();
    }

    /** The screen a navigator call on the host opens, built from the navigator's own intent. */
    private static <T extends Activity> ActivityController<T> opened(Activity host, Class<T> type) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static void typeDigits(Activity screen, String digits) {
        for (char digit : digits.toCharArray()) {
            // Keypad buttons are looked up by the resource name "num" plus the digit, so digits
            // must contain only 0 to 9.
            screen.findViewById(screen.getResources().getIdentifier("num" + digit, "id", screen.getPackageName())).performClick();
        }
    }

    private static String header(Activity screen) {
        return ((TextView) screen.findViewById(R.id.header_tv)).getText().toString();
    }

    @Test
    public void securitySettingsSetTheLockTimeAndOpenThePasscodeAndVipScreens() {
        SecurityActivity security = Robolectric.buildActivity(SecurityActivity.class).setup().get();
        ListView options = security.findViewById(R.id.options_lv);

        // tapRow taps a list row by its label.
        TestApp.tapRow(options, "Lock after");
        TestApp.tapRow(ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_lv), "3 sec");
        assertEquals(LockTime.S3, settings.getPasscodeLockTime());
        // The row label now reads the chosen 3-second time.
        TestApp.tapRow(options, "Lock when the app has been in the background for 3 sec");

        TestApp.tapRow(options, "Pattern lock");
        // In this test the pattern lock row opens the VIP member screen instead of the pattern
        // setup.
        assertEquals(VipMemberActivity.class.getName(), shadowOf(security).getNextStartedActivity().getComponent().getClassName());

        // Not signed in: the bind-email hint first, then "Continue" sets the passcode.
        TestApp.tapRow(options, "Password lock");
        // Dismissing the bind-email hint with its cancel_tv button goes on to the passcode setup
        // screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_tv).performClick();
        NumericPasswordManagerActivity set = opened(security, NumericPasswordManagerActivity.class).get();
        typeDigits(set, "2580");
        // Entered twice, once to set and once to confirm.
        typeDigits(set, "2580");
        assertTrue(settings.isNumericPasswordEnabled());

        // Turning it off asks for the passcode (request 101) and then clears it.
        security.onDataRefreshed();
        TestApp.tapRow(options, "Password lock");
        ActivityController<NumericPasswordManagerActivity> auth = opened(security, NumericPasswordManagerActivity.class);
        typeDigits(auth.get(), "2580");
        // Robolectric does not deliver activity results by itself, so the auth screen's result is
        // fed back with its own intent, letting the security screen clear the passcode.
        shadowOf(security).receiveResult(auth.getIntent(), shadowOf(auth.get()).getResultCode(), null);
        assertFalse(settings.isNumericPasswordEnabled());
        assertNull(settings.getNumericPassword());
    }

    @Test
    public void numericPasscodeIsConfirmedWhenSetAndCountsWrongAttempts() {
        Activity host = Robolectric.buildActivity(SecurityActivity.class).setup().get();
        ActivityNavigator.openNumericPasswordSet(host);
        NumericPasswordManagerActivity set = opened(host, NumericPasswordManagerActivity.class).get();
        assertEquals("Set a password", header(set));
        typeDigits(set, "1234");
        assertEquals("Enter the password again to confirm", header(set));
        // A confirmation that differs leaves the lock off.
        typeDigits(set, "1235");
        assertFalse(settings.isNumericPasswordEnabled());
        typeDigits(set, "1234");
        assertTrue(set.isFinishing());
        // Passcodes are stored mirrored; mirroring the stored value gives back the plain digits.
        assertEquals("1234", new StringMirror().mirror(settings.getNumericPassword()));

        ActivityNavigator.openNumericPasswordAuth(host, 7);
        NumericPasswordManagerActivity auth = opened(host, NumericPasswordManagerActivity.class).get();
        typeDigits(auth, "9999");
        // One wrong code leaves 5 attempts, so 6 are allowed in all.
        assertEquals(5, settings.getPasswordAttemptsLeft());
        assertFalse(auth.isFinishing());
        typeDigits(auth, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        // A correct code restores the counter to its full 6.
        assertEquals(6, settings.getPasswordAttemptsLeft());
    }

    /** Draws through the dots (ids 0..8, row by row) of the 3x3 grid with one finger. */
    private static void draw(Activity screen, int... dots) {
        PatternLockView view = screen.findViewById(R.id.pattern_lock_view);
        // There is no real layout pass in the test, so the view is measured and laid out at 560 by
        // 560 to give the dots positions.
        view.measure(View.MeasureSpec.makeMeasureSpec(560, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(560, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 560, 560);
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Dot centres are at 560/6 times (2k + 1), with column k = id % 3 and row k = id / 3;
            // dot 5 is column 2, row 1, so it lies at about (466.7, 280).
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 560 / 6f * (2 * (dots[i] % 3) + 1), 560 / 6f * (2 * (dots[i] / 3) + 1), 0));
        }
        // ACTION_UP ends the stroke so the view handles the pattern.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void gesturePatternNeedsFourDotsIsConfirmedAndVerified() {
        Activity host = Robolectric.buildActivity(SecurityActivity.class).setup().get();
        ActivityNavigator.openGesturePasswordSet(host);
        GesturePasswordManagerActivity set = opened(host, GesturePasswordManagerActivity.class).get();
        // Three dots are too few.
        draw(set, 0, 1, 2);
        assertEquals("Connect at least four dots, please try again", header(set));
        draw(set, 0, 4, 8, 5);
        assertEquals("Draw the pattern again to confirm", header(set));
        draw(set, 0, 4, 8, 7);
        assertEquals("The patterns do not match, please try again", header(set));
        draw(set, 0, 4, 8, 5);
        assertTrue(set.isFinishing());
        // The stored pattern is the dot ids in drawing order.
        assertEquals("0485", new StringMirror().mirror(settings.getGesturePassword()));

        ActivityNavigator.openGesturePasswordAuth(host, 201);
        GesturePasswordManagerActivity auth = opened(host, GesturePasswordManagerActivity.class).get();
        draw(auth, 0, 4, 8, 7);
        // One wrong pattern leaves 5 attempts, as with the passcode.
        assertEquals("Wrong pattern. Attempts left: 5", header(auth));
        draw(auth, 0, 4, 8, 5);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
    }

    @Test
    public void resumingAfterTheLockTimeOpensTheGuardWhichUnlocksOrClosesTheApp() throws Exception {
        TestApp.signIn("gina@mail.example", "secret1");
        TestApp.setPaid();
        settings.setGesturePassword(new StringMirror().mirror("01258"));
        settings.setGesturePasswordEnabled(true);
        ClickThrottle.clearTime();
        SecurityActivity screen = Robolectric.buildActivity(SecurityActivity.class).setup().get();
        // With the gesture lock on and the account paid, building the security screen starts the
        // gesture guard.
        GesturePasswordGuardActivity gestureGuard = opened(screen, GesturePasswordGuardActivity.class).get();
        // Dots 0, 1, 2, 5, 8 match the stored "01258", so the guard closes.
        draw(gestureGuard, 0, 1, 2, 5, 8);
        assertTrue(gestureGuard.isFinishing());

        settings.setNumericPassword(new StringMirror().mirror("4321"));
        settings.setNumericPasswordEnabled(true);
        ClickThrottle.clearTime();
        ActivityController<SecurityActivity> second = Robolectric.buildActivity(SecurityActivity.class).setup();
        ActivityController<NumericPasswordGuardActivity> guard = opened(second.get(), NumericPasswordGuardActivity.class);
        // Turning the phone rebuilds the guard and leaves the app open.
        Configuration turned = new Configuration(guard.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change rebuilds the guard; idling the main looper runs any pending
        // work before the host is checked.
        guard.configurationChange(turned);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.get().isFinishing());
        typeDigits(guard.get(), "1111");
        // A wrong code on the guard also uses one of the six attempts.
        assertEquals(5, settings.getPasswordAttemptsLeft());
        guard.get().onBackPressed();
        // Backing out of the guard closes the app, seen here as the host finishing.
        TestApp.await(second.get()::isFinishing);
    }

    @Test
    public void tooManyWrongPasscodesAskForTheAccountPassword() throws Exception {
        TestApp.signIn("paul@mail.example", "secret1");
        settings.setNumericPassword(new StringMirror().mirror("4321"));
        settings.setNumericPasswordEnabled(true);
        Activity host = Robolectric.buildActivity(SecurityActivity.class).setup().get();
        ActivityNavigator.openNumericPasswordGuard(host);
        NumericPasswordGuardActivity guard = opened(host, NumericPasswordGuardActivity.class).get();
        // Six wrong codes use up every attempt and set the passcode error flag.
        for (int i = 0; i < 6; i++) {
            typeDigits(guard, "0000");
        }
        assertTrue(settings.isPasscodeError());
        // The guard itself starts the account-password screen, so it is read from the guard.
        AccountPasswordGuardActivity accountGuard = opened(guard, AccountPasswordGuardActivity.class).get();
        assertEquals("Too many wrong attempts. Sign in with your account password to reset the lock.", header(accountGuard));

        accountGuard.findViewById(R.id.forgot_tv).performClick();
        Intent forgot = shadowOf(accountGuard).getNextStartedActivity();
        assertEquals(ResetPasswordGetCheckCodeActivity.class.getName(), forgot.getComponent().getClassName());
        // The forgot link passes the signed-in email on to the reset flow.
        assertEquals("paul@mail.example", forgot.getStringExtra("email"));

        EditText password = accountGuard.findViewById(R.id.password_et);
        password.setText("secret9");
        accountGuard.findViewById(R.id.ok_btn).performClick();
        TestApp.await(() -> "The password is incorrect".equals(ShadowToast.getTextOfLatestToast()));
        password.setText("secret1");
        Thread.sleep(300);
        accountGuard.findViewById(R.id.ok_btn).performClick();
        TestApp.await(accountGuard::isFinishing);
        // The right account password turns the lock off and clears the error flag.
        assertEquals("The password lock has been turned off", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isNumericPasswordEnabled());
        assertFalse(settings.isPasscodeError());
    }
}
