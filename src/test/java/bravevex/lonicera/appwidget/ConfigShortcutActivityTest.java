/*
 * Checks app shortcuts under Robolectric: the configuration screen must pin one shortcut for a
 * chosen action and parameter, and the application must publish four dynamic long-press shortcuts.
 * Both are read through a ShortcutManager fetched once for each test instance.
 */
package bravevex.lonicera.appwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bravevex.lonicera.Ui;

/** Pinning a shortcut to a chosen action; the launcher's long-press shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class ConfigShortcutActivityTest {

    private final ShortcutManager shortcuts = Ui.app().getSystemService(ShortcutManager.class);

    @Test
    public void pinsTheChosenActionWithItsParameter() {
        ConfigShortcutActivity screen = Robolectric.buildActivity(ConfigShortcutActivity.class).setup().get();
        // The action is picked first and then its parameter; done must leave exactly one pinned
        // shortcut, labelled with the parameter rather than the action.
        Ui.press(screen.findViewById(R.id.action_ll));
        Ui.tap(screen, "View statistics");
        Ui.press(screen.findViewById(R.id.param_ll));
        Ui.tap(screen, "Monthly statistics");
        Ui.tapIcon(screen, R.drawable.ic_done_white_24dp);
        List<ShortcutInfo> pinned = shortcuts.getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Monthly statistics", pinned.get(0).getShortLabel().toString());
    }

    @Test
    public void applicationPublishesFourLongPressShortcuts() {
        List<String> labels = new ArrayList<>();
        // Each entry is built as id and label and then sorted, so the check does not depend on the
        // order in which shortcuts were published.
        for (ShortcutInfo info : shortcuts.getDynamicShortcuts()) {
            labels.add(info.getId() + ":" + info.getShortLabel());
        }
        java.util.Collections.sort(labels);
        assertEquals("[account:All accounts, add:Add transaction, monthExpense:Expense by category, search:Search transactions]",
                labels.toString());
    }
}
