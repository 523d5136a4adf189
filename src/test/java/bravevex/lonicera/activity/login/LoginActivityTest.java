/*
 * Robolectric tests of the login screen, built on ServerTest. The email test registers an account
 * with TestApp, then checks the empty-password toast, a wrong password and the right one, waiting
 * where the answer comes back asynchronously. The social test taps each provider button and checks
 * that the user stays signed out. TestApp.reset after each test clears the account and the login
 * so they do not carry into the next test.
 */
package bravevex.lonicera.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.buxiang.jizhang.R;

import bravevex.lonicera.ServerTest;
import bravevex.lonicera.TestApp;
import bravevex.lonicera.activity.init.InitActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ServerTest {

    @After
    public void signedOut() {
        TestApp.reset();
    }

    @Test
    public void emailLoginChecksTheFieldsAndThePasswordThenOpensInit() throws Exception {
        // The email extra fills in the address field, so only the password is typed.
        TestApp.register("lena@mail.example", "secret1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("email", "lena@mail.example");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        EditText password = activity.findViewById(R.id.password_et);

        // With no password, only a toast is shown.
        activity.findViewById(R.id.login_btn).performClick();
        assertEquals("Please enter your password", ShadowToast.getTextOfLatestToast());

        password.setText("secret9");
        activity.findViewById(R.id.login_btn).performClick();
        // The password check returns asynchronously, so the test waits for the toast instead of
        // reading it at once.
        TestApp.await(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));

        password.setText("secret1");
        activity.findViewById(R.id.login_btn).performClick();
        // A good login finishes the screen and opens InitActivity.
        TestApp.await(activity::isFinishing);
        assertEquals(InitActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.getSettings().isLoggedIn());
        // The email used is stored as the last login.
        assertEquals("lena@mail.example", activity.getSettings().getLastLoginEmail());
    }

    @Test
    public void socialLoginsEndInTheStandInsErrorsAndStaySignedOut() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each social button ends in a toast instead of a login.
        activity.findViewById(R.id.qq_iv).performClick();
        assertEquals("Unknown error", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.weibo_iv).performClick();
        assertEquals("Weibo is not installed", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.weixin_iv).performClick();
        assertEquals("WeChat is not installed", ShadowToast.getTextOfLatestToast());

        // Google shows a progress dialog and starts the sign-in intent for a result.
        activity.findViewById(R.id.google_iv).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());
        // A cancelled result shows the error and closes the dialog.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertEquals("Unknown error", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.getSettings().isLoggedIn());
    }
}
