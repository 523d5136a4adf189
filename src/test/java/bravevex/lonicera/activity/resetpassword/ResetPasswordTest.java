/*
 * Walks the forgot-password flow end to end in Robolectric against the test server: from the login
 * screen through email entry, code entry, new password and the success screen, then signs in with
 * the new password. The helper next takes the intent the previous screen just started and builds
 * the following activity from it, so the steps must run in the order the screens open. The helper
 * enter types into a step's field and submits it with Done, the way a keyboard user would. The
 * account registered through TestApp is wiped by signedOut after each test.
 */
package bravevex.lonicera.activity.resetpassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.ServerTest;
import bravevex.lonicera.TestApp;
import bravevex.lonicera.activity.login.LoginActivity;
import bravevex.lonicera.user.LoginRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest extends ServerTest {

    @After
    public void signedOut() {
        // Resetting after each test stops the account and session made here from leaking into
        // later tests.
        TestApp.reset();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each call reads a given launch
        // only once; checking the class name first fails clearly if some other screen opened.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the captured intent carries its extras along, such as the email the next
        // screen shows.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Types into the step's field and presses the keyboard's Done key. */
    private static void enter(Activity step, String text) {
        EditText input = step.findViewById(R.id.input_et);
        input.setText(text);
        // Firing the Done editor action, not the next button, checks that the keyboard key submits
        // the step.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void aMailedCodeResetsTheForgottenPassword() throws Exception {
        // The account is registered for ria, but login is opened with rio prefilled, so the first
        // request finds no account.
        TestApp.register("ria@mail.example", "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("email", "rio@mail.example")).setup().get();
        login.findViewById(R.id.forgot_tv).performClick();
        ResetPasswordGetCheckCodeActivity email = next(login, ResetPasswordGetCheckCodeActivity.class);
        assertEquals("rio@mail.example", ((TextView) email.findViewById(R.id.input_et)).getText().toString());
        email.findViewById(R.id.next_btn).performClick();
        // The server reply arrives asynchronously, so the test waits for the toast instead of
        // asserting at once.
        TestApp.await(() -> "No user account exists for this email".equals(ShadowToast.getTextOfLatestToast()));
        enter(email, "ria@");
        // "ria@" has no domain and is rejected at once, as the assertion needs no wait.
        assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast());
        enter(email, "ria@mail.example");
        // peekNextStartedActivity leaves the intent in place, so next can still take it
        // afterwards.
        TestApp.await(() -> shadowOf(email).peekNextStartedActivity() != null);

        ResetPasswordConfirmCheckCodeActivity code = next(email, ResetPasswordConfirmCheckCodeActivity.class);
        assertEquals("Enter the verification code sent to ria@mail.example", ((TextView) code.findViewById(R.id.header_tv)).getText().toString());
        enter(code, "12345");
        assertEquals("Please enter the 6-digit code", ShadowToast.getTextOfLatestToast());
        String mailed = TestApp.server.getVerifyCode("ria@mail.example");
        // Sends a code that surely differs from the mailed one: 000001 when the mailed code is
        // 000000, otherwise 000000. A wrong code still moves on to the new-password screen, and
        // the error only appears once a password is submitted.
        enter(code, mailed.equals("000000") ? "000001" : "000000");
        ResetPasswordCreatePasswordActivity wrong = next(code, ResetPasswordCreatePasswordActivity.class);
        enter(wrong, "fresh22");
        TestApp.await(() -> "The verification code is wrong or has expired".equals(ShadowToast.getTextOfLatestToast()));

        // The code screen is still open, so entering the real code there starts a second
        // create-password screen.
        enter(code, mailed);
        ResetPasswordCreatePasswordActivity create = next(code, ResetPasswordCreatePasswordActivity.class);
        // The five-character "short" is rejected on the spot with the password prompt toast.
        enter(create, "short");
        assertEquals("Please enter your password", ShadowToast.getTextOfLatestToast());
        enter(create, "fresh22");
        TestApp.await(create::isFinishing);
        next(create, ResetPasswordSuccessActivity.class).findViewById(R.id.done_btn).performClick();
        // Done on the success screen closes every earlier step, including the abandoned wrong-code
        // screen.
        assertTrue(email.isFinishing() && code.isFinishing() && wrong.isFinishing());

        LoginRequest request = new LoginRequest();
        request.setEmail("ria@mail.example");
        request.setPassword("fresh22");
        // A direct login with the new password returning bizCode 200 shows the server stored the
        // change.
        assertEquals(200, Transport.executeSync(request).bizCode);
    }
}
