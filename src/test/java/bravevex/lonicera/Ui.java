package bravevex.lonicera;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A finger for the screen tests: taps what shows a text, in the open dialog or the screen. */
public class Ui {

    public static LoniceraApplication app() {
        return (LoniceraApplication) RuntimeEnvironment.getApplication();
    }

    /** The activity the intent the given one started opens, as the navigator wrote it. */
    public static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing opened", next);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    public static String started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getShortClassName();
    }

    /** Taps the first view showing the text (in the open dialog first), or its clickable parent or row. */
    public static void tap(Activity activity, String text) {
        View view = find(activity, text);
        assertNotNull("no view shows " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        press(view);
    }

    private static long lastPress;

    /** Taps the view no faster than a person does (buttons ignore a second tap within 200 ms). */
    public static void press(View view) {
        try {
            Thread.sleep(Math.max(0, lastPress + 300 - System.currentTimeMillis()));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        lastPress = System.currentTimeMillis();
        view.performClick();
        idle();
    }

    public static void longPress(Activity activity, String text) {
        View view = find(activity, text);
        while (!view.isLongClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performLongClick();
        idle();
    }

    public static boolean shows(Activity activity, String text) {
        return find(activity, text) != null;
    }

    private static View find(Activity activity, String text) {
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        View view = popup != null && popup.isShowing() ? find(popup.getContentView(), text) : null;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (view == null && dialog != null && dialog.isShowing()) {
            view = find(dialog.getWindow().getDecorView(), text);
        }
        return view != null ? view : find(activity.getWindow().getDecorView(), text);
    }

    /** Taps the title bar's icon button showing the drawable. */
    public static void tapIcon(Activity activity, int drawable) {
        View icon = findIcon(activity.getWindow().getDecorView(), drawable);
        assertNotNull("no icon", icon);
        press(icon);
    }

    private static View findIcon(View view, int drawable) {
        if (view instanceof ImageView && org.robolectric.util.ReflectionHelpers.<Integer>getField(view, "mResource") == drawable) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findIcon(((ViewGroup) view).getChildAt(i), drawable);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, (ViewGroup) view);
                if (find(row, text) != null) {
                    return row.isClickable() ? row : find(row, text);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until no screen shows its loading spinner (a wait dialog). */
    public static void settle() throws Exception {
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.getClass().getSimpleName().equals("WaitDialog")) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Lets background work and the main looper run until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        for (idle(); !condition.call(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Waits until the latest toast says the text; a later wait needs a new toast. */
    public static void waitForToast(String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        for (idle(); !text.equals(toast()); idle()) {
            assertTrue("toast: " + toast(), System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        ShadowToast.reset();
    }
}
