/*
 * Drives the main screen through a signed-out start, a sign-up and the replacement server,
 * checking the flows that reach the backend. Every test starts from the same setup: the template
 * assets are copied, signed-out defaults are set, and the main activity is built and waited on
 * until its content list exists. The signUp helper stores the e-mail and password that the last
 * sign-up screen reads, presses its button and returns the intent it started. Tests either open
 * that intent as the next screen or ignore it.
 */
package bravevex.lonicera.activity.main;

import static bravevex.lonicera.activity.main.MainActivityTest.record;
import static bravevex.lonicera.activity.main.MainActivityTest.texts;
import static bravevex.lonicera.activity.main.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.buxiang.jizhang.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import bravevex.lonicera.Server;
import bravevex.lonicera.ServerTest;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.init.InitActivity;
import bravevex.lonicera.activity.login.LoginActivity;
import bravevex.lonicera.activity.signup.SignupSubmitActivity;
import bravevex.lonicera.activity.user.UserProfileActivity;
import bravevex.lonicera.template.AccountBookTemplates;
import bravevex.lonicera.util2.ClickThrottle;
import bravevex.lonicera.widget.bottomnav.BottomNavView;

/** The main screen's jobs that talk to the backend replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SignedInTest extends ServerTest {

    /**
     * Kept so tests can pause and resume the main screen around work done on other screens; home
     * is the instance it built.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity home;

    @Before
    public void open() throws InterruptedException {
        // as the welcome screen of the first start does (books' covers come from there)
        AccountBookTemplates.copyTemplateAssets(RuntimeEnvironment.getApplication());
        // Signed-out defaults are set before the activity is built, so the screen starts without
        // an account.
        MainActivityTest.signedOutWithDefaults();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        home = controller.get();
        // The content list appears asynchronously, and tests that read it rely on this wait.
        waitFor(() -> home.findViewById(R.id.content_refresh_ll) != null);
    }

    /** Signs up as the sign-up screens do (they keep e-mail and password for the last one); returns what it opens. */
    private Intent signUp(String email) throws InterruptedException {
        // commit rather than apply, so the values are written synchronously before the submit
        // screen reads them during setup.
        home.getSharedPreferences("lonicera.signup", Context.MODE_PRIVATE).edit()
                .putString("email", email).putString("password", "secret123").commit();
        SignupSubmitActivity submit = Robolectric.buildActivity(SignupSubmitActivity.class).setup().get();
        // Resets the click throttle before pressing, so the press counts.
        ClickThrottle.clearTime();
        submit.findViewById(R.id.signup_btn).performClick();
        // The submit screen finishes once sign-up is done, and only then is the activity it
        // started available.
        waitFor(submit::isFinishing);
        return shadowOf(submit).getNextStartedActivity();
    }

    // After sign-up, setup adopts the book kept without an account, syncs it and returns to it.
    @Test
    public void setupAfterSignUpAdoptsTheOfflineBookAndSyncsIt() throws Exception {
        // An entry of 42 is recorded while signed out; the final check expects it to show as
        // -USD42.00 in the synced book.
        record(controller, 42);
        // Paused here and resumed after setup, as the screen would be while the other screens are
        // on top.
        controller.pause();
        Intent init = signUp("ann@example.com");
        // Sign-up hands off to the setup screen, which is then built with that same intent.
        assertEquals(InitActivity.class.getName(), init.getComponent().getClassName());
        InitActivity setup = Robolectric.buildActivity(InitActivity.class, init).setup().get();
        Server.idle();
        setup.findViewById(R.id.ok_btn).performClick();
        waitFor(setup::isFinishing);
        // The toast shows the sync finished before the home screen is checked.
        assertEquals("Synced", ShadowToast.getTextOfLatestToast());
        controller.resume();
        View content = home.findViewById(R.id.content_refresh_ll);
        waitFor(() -> texts(content).contains("-USD42.00|"));
    }

    // Pulling the home screen down asks a signed-out user to sign in and syncs a signed-in one.
    @Test
    public void pullToRefreshAsksToSignInOrSyncs() throws Exception {
        // The refresh listener is read from the support library's private field so a pull can be
        // simulated without a touch gesture; here the empty-state layout holds it.
        SwipeRefreshLayout.OnRefreshListener pulled =
                ReflectionHelpers.getField(home.findViewById(R.id.empty_refresh_ll), "mListener");
        pulled.onRefresh();
        waitFor(() -> "Please sign in first".equals(ShadowToast.getTextOfLatestToast()));
        // A signed-out pull also starts the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The intent sign-up returns is not needed; signing up is enough for the same listener to
        // take the sync path.
        signUp("bob@example.com");
        Server.idle();
        pulled.onRefresh();
        // A Syncing dialog shows while the sync runs, and a Synced toast follows.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Syncing"));
        waitFor(() -> "Synced".equals(ShadowToast.getTextOfLatestToast()));
    }

    // The Me tab shows the signed-in user's profile, fetched once and kept, and the membership state.
    @Test
    public void meTabShowsTheProfileAndMembership() throws Exception {
        signUp("cat@example.com");
        // The pause and resume cycle stands for returning from the sign-up screens.
        controller.pause().resume();
        ((BottomNavView) home.findViewById(R.id.bottom_nav)).selectItem(4, true);
        // Index 4 selects the Me tab; the profile is fetched in the background into the
        // application's cache store, which the wait polls.
        LoniceraApplication app = (LoniceraApplication) RuntimeEnvironment.getApplication();
        waitFor(() -> app.getCacheStore().getUserProfile() != null);
        View me = home.findViewById(R.id.header_ll);
        // In texts' output each text ends with a bar, so this expects the default name followed by
        // the hint.
        assertEquals("Lonicera user|View and edit your profile|", texts(me));
        assertEquals("Become a member|", texts(home.findViewById(R.id.vip_ll)));
        me.performClick();
        assertEquals(UserProfileActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
