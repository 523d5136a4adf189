/*
 * Walks the e-mail sign-up flow screen by screen: each step is built from the intent the previous
 * one started, and its field checks are exercised along the way. A first sign-up must log the user
 * in and go to the init screen; a second sign-up with the same address must be refused with a
 * toast. The class extends `ServerTest`, and `signedOut()` resets the app after each test so no
 * sign-in carries into the next one.
 */
package bravevex.lonicera.activity.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.buxiang.jizhang.R;

import bravevex.lonicera.ServerTest;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.TestApp;
import bravevex.lonicera.activity.init.InitActivity;
import bravevex.lonicera.activity.login.LoginActivity;
import bravevex.lonicera.personalized.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignupTest extends ServerTest {

    @After
    public void signedOut() {
        TestApp.reset();
    }

    /**
     * Takes the next started intent off the activity's queue, checks it targets the expected
     * class, and builds that activity with the same intent so the extras from the earlier step
     * reach it. Calling it when nothing was started fails on the null intent.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Greet, e-mail, password, submit: the steps of a sign-up, each checking its field. */
    private static SignupSubmitActivity walk(Activity host, String email, String password) {
        ActivityNavigator.openSignupGreet(host, null, null);
        SignupGreetActivity greet = next(host, SignupGreetActivity.class);
        greet.findViewById(R.id.continue_btn).performClick();
        SignupInputEmailActivity emailStep = next(greet, SignupInputEmailActivity.class);
        ((EditText) emailStep.findViewById(R.id.email_et)).setText("ann@mail");
        emailStep.findViewById(R.id.next_btn).performClick();
        assertEquals("Please enter an email", ShadowToast.getTextOfLatestToast());
        ((EditText) emailStep.findViewById(R.id.email_et)).setText(email);
        emailStep.findViewById(R.id.next_btn).performClick();
        SignupInputPasswordActivity passwordStep = next(emailStep, SignupInputPasswordActivity.class);
        ((EditText) passwordStep.findViewById(R.id.password_et)).setText("abc");
        passwordStep.findViewById(R.id.next_btn).performClick();
        assertEquals("Please enter a password", ShadowToast.getTextOfLatestToast());
        ((EditText) passwordStep.findViewById(R.id.password_et)).setText(password);
        passwordStep.findViewById(R.id.next_btn).performClick();
        return next(passwordStep, SignupSubmitActivity.class);
    }

    @Test
    public void signUpWithEmailLogsInAndATakenEmailIsRefused() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        SignupSubmitActivity submit = walk(login, "nora@mail.example", "secret1");
        submit.findViewById(R.id.signup_btn).performClick();
        // Sign-up completes asynchronously, so the test waits until the submit screen finishes
        // before it reads the started intent and the settings.
        TestApp.await(submit::isFinishing);
        assertEquals(InitActivity.class.getName(), shadowOf(submit).getNextStartedActivity().getComponent().getClassName());
        AppSettings settings = submit.getSettings();
        assertTrue(settings.isLoggedIn());
        assertEquals("nora@mail.example", settings.getEmail());
        // The login screen that began the flow must also finish, so the user is not returned to it
        // after signing up.
        assertTrue(login.isFinishing());

        // The user is signed out locally only; the address stays registered, which is what makes
        // the second attempt a duplicate.
        settings.clearUser();
        SignupSubmitActivity again = walk(Robolectric.buildActivity(LoginActivity.class).setup().get(), "nora@mail.example", "other12");
        again.findViewById(R.id.signup_btn).performClick();
        // The refusal arrives asynchronously as a toast, so the test waits for that exact text
        // rather than asserting at once.
        TestApp.await(() -> "This email is already registered".equals(ShadowToast.getTextOfLatestToast()));
    }
}
