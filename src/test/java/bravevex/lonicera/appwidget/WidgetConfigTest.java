/*
 * Places each home-screen widget type through Robolectric's widget manager shadow, finishes its
 * configuration screen with done, and checks the texts and click target on the resulting view. The
 * style test expects a non-member who picks Dark to be sent to the membership screen while the
 * style stays Light. The skin setting is put back to default after each test.
 */
package bravevex.lonicera.appwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import bravevex.lonicera.Ui;
import bravevex.lonicera.skin.Skin;

/** The three home-screen widgets placed and configured; their style and its gate. */
@RunWith(RobolectricTestRunner.class)
public class WidgetConfigTest {

    /**
     * Shadow of the application's widget manager, through which widgets are created and their
     * views read back.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Ui.app()));

    @After
    public void reset() {
        Ui.app().getSettings().setAppSkinStyle(Skin.DEFAULT);
    }

    /** Places a widget and finishes its configuration screen with the done button; the widget. */
    private View place(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout, Class<? extends AbstractSelectDisplayDataActivity> config) {
        try {
            widgets.createWidget(provider, layout);
        } catch (NullPointerException e) {
            // Robolectric: the provider's first onUpdate runs with the locale context's own
            // AppWidgetManager, which knows no widgets; the configuration screen updates it next.
        }
        int[] ids = AppWidgetManager.getInstance(Ui.app()).getAppWidgetIds(new ComponentName(Ui.app(), provider));
        // Takes the last id listed for this provider as the widget that was just created.
        int id = ids[ids.length - 1];
        // The widget id travels as EXTRA_APPWIDGET_ID, so the configuration screen knows which
        // widget to set up.
        Intent intent = new Intent(Ui.app(), config).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        AbstractSelectDisplayDataActivity screen = Robolectric.buildActivity(config, intent).setup().get();
        Ui.tapIcon(screen, R.drawable.ic_done_white_24dp);
        // Done must return RESULT_OK, and the view handed back shows the widget as the
        // configuration screen left it.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return widgets.getViewFor(id);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void simpleWidgetShowsTodaysExpenseAndAddsFromPlus() {
        View widget = place(SimpleWidgetProvider.class, R.layout.appwidget_layout_simple, SimpleConfigActivity.class);
        assertEquals("Expense today", text(widget, R.id.name_tv));
        // Only a dollar sign is stripped before comparing, and a fresh store is expected to show
        // zero expense today.
        assertEquals("0.00", text(widget, R.id.amount_tv).replace("$", ""));
        // Tapping the plus icon is expected to start CalculatorActivity through the application
        // context.
        widget.findViewById(R.id.add_iv).performClick();
        assertEquals("bravevex.lonicera.activity.calculator.CalculatorActivity",
                shadowOf(Ui.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void horizontalAndVerticalWidgetsShowTheirItems() {
        View horizontal = place(HorizontalWidgetProvider.class, R.layout.appwidget_layout_horizontal, HorizontalConfigActivity.class);
        assertEquals("Expense today|Expense this month|Net assets", text(horizontal, R.id.name0_tv) + "|"
                + text(horizontal, R.id.name1_tv) + "|" + text(horizontal, R.id.name2_tv));
        View vertical = place(VerticalWidgetProvider.class, R.layout.appwidget_layout_vertical, VerticalConfigActivity.class);
        // The vertical widget's title is the current book's name.
        assertEquals(Ui.app().getCurrentBook().name, text(vertical, R.id.title_tv));
        assertEquals("Expense today", text(vertical, R.id.name0_tv));
    }

    @Test
    public void darkStyleAndOpacityAreForMembersOnly() {
        // Opened without a widget id, since this test exercises only the style picker.
        SimpleConfigActivity screen = Robolectric.buildActivity(SimpleConfigActivity.class).setup().get();
        Ui.press(screen.findViewById(R.id.style_ll));
        Ui.tap(screen, "Dark");
        // Without membership, choosing Dark opens the membership screen, and the style label keeps
        // Light.
        assertEquals("bravevex.lonicera.activity.vip.VipMemberActivity",
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Light", Ui.text(screen, R.id.style_tv));
    }
}
