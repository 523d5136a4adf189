/*
 * Robolectric test of the screen that switches the home cards on and off. A switch changes
 * anything only for a member: without membership, pressing it opens the VIP page and the switch
 * stays on. The test then stores a user and a permanent valid membership in the settings, opens a
 * new screen, and checks that only the budget card is closed. The @After step clears the user,
 * because the settings singleton outlives the test.
 */
package bravevex.lonicera.activity.main;

import static bravevex.lonicera.Ui.app;
import static bravevex.lonicera.Ui.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;

import com.buxiang.jizhang.R;

import bravevex.lonicera.Ui;
import bravevex.lonicera.database.AccountBookConfigStore;
import bravevex.lonicera.model.HomeModule;
import bravevex.lonicera.model.Membership;
import bravevex.lonicera.model.UserAccount;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvanceConfigActivityTest {

    /** The settings outlive a test (a process-wide singleton): the next test starts signed out. */
    @After
    public void signOut() {
        app().getSettings().clearUser();
    }

    /**
     * Measures and lays the list out by hand so its rows exist; child 1 holds the switch that the
     * test expects to control the budget card.
     */
    private static CompoundButton budgetSwitch(AdvanceConfigActivity config) {
        RecyclerView list = config.findViewById(R.id.lv);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list.getChildAt(1).findViewById(R.id.open_switch);
    }

    // The switches are for members: without membership a switch leads to the VIP page and stays
    // as it was; a member's switch hides the card (the test sets the paid state).
    @Test
    public void chooseTheAdvanceCards() throws Exception {
        AdvanceConfigActivity config = Robolectric.buildActivity(AdvanceConfigActivity.class).setup().get();
        // Without membership, pressing the switch opens the VIP page.
        Ui.press(budgetSwitch(config));
        assertEquals(".activity.vip.VipMemberActivity", started(config));
        // The switch is still on after the gate.
        assertTrue(budgetSwitch(config).isChecked());

        // A signed-in user with id 7, and a membership for the same user id marked valid and
        // permanent with an expiry of Long.MAX_VALUE.
        UserAccount user = new UserAccount();
        user.userId = 7;
        user.token = "t";
        app().getSettings().setUserAccount(user);
        app().getAccount().saveVeryUser(new Membership(new JSONObject().put("id", 1).put("userId", 7).put("platform", 1)
                .put("isValid", true).put("expired", Long.MAX_VALUE).put("isPermanent", true)
                .put("createTime", 1).put("updateTime", 1)));
        // A new screen is opened so it reads the member state just stored.
        config = Robolectric.buildActivity(AdvanceConfigActivity.class).setup().get();
        Ui.press(budgetSwitch(config));
        // A null result means no page was opened this time.
        assertNull(started(config));
        for (HomeModule module : AccountBookConfigStore.getFeatures(app().getCurrentDatabase())) {
            // Each card stays open except budget, which is now closed.
            assertEquals(module.getName(app()), !module.equals(HomeModule.budget), module.isOpen());
        }
        assertFalse(budgetSwitch(config).isChecked());
    }
}
