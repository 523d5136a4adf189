package bravevex.lonicera.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.database.LedgerRebuilder;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.template.AccountBookTemplates;

/** Test-only: the seeded default book of a fresh install and a finger for the screens on it. */
public final class BookFixture {
    public final LoniceraApplication app = (LoniceraApplication) RuntimeEnvironment.getApplication();
    public final SQLiteDatabase db;

    /** Creates the default book and waits for its seeding (one transaction: categories, projects, tags). */
    public BookFixture() throws InterruptedException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app.getCurrentBook();
        // The template list caches paths into this test's files dir: later tests must load their own.
        ReflectionHelpers.setStaticField(AccountBookTemplates.class, "templates", null);
        db = app.getCurrentDatabase();
        for (int i = 0; i < 200 && CategoryDao.countVisible(db) == 0; i++) {
            Thread.sleep(50);
        }
    }

    public Category2 category(TransactionType type, String name) {
        return CategoryDao.findByTypeAndName(db, type, name);
    }

    /** An expense of today, as the add screen stores it (negative amount in the book currency). */
    public Transaction expense(long categoryId, double amount) {
        Transaction t = new Transaction();
        t.id = TransactionDao.newId(db);
        t.type = TransactionType.EXPENSE;
        t.amount = -amount;
        t.currencyCode = t.baseCurrencyCode = t.accountCurrencyCode = app.getCurrentBook().currencyCode;
        t.baseRate = t.accountRate = 1;
        t.categoryId = categoryId;
        t.datePosted = (int) (System.currentTimeMillis() / 1000);
        t.createTime = t.datePosted;
        TransactionDao.insert(db, t);
        return t;
    }

    /** What the app's refresh does after a change: the ledger (budget usage, counts) rebuilt. */
    public void rebuild() {
        LedgerRebuilder.rebuild(app, db, app.getCurrentBook().currencyCode);
    }

    public <T extends Activity> T open(Class<T> screen, Intent extras) {
        T activity = Robolectric.buildActivity(screen, extras.setClass(app, screen)).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(Activity activity, int id) {
        press(activity.findViewById(id), false);
    }

    /** Taps the view showing a text (String) or an icon (drawable id), or its clickable ancestor. */
    public static void tap(Activity activity, Object label) {
        press(find(activity.getWindow().getDecorView(), label), false);
    }

    public static void longTap(Activity activity, Object label) {
        press(find(activity.getWindow().getDecorView(), label), true);
    }

    public static View find(View view, Object label) {
        if (label.equals(view instanceof TextView ? ((TextView) view).getText().toString()
                : view instanceof ImageView ? ReflectionHelpers.getField(view, "mResource") : null)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void press(View view, boolean longPress) {
        while (!(longPress ? view.isLongClickable() : view.isClickable())) {
            view = (View) view.getParent();
        }
        try {
            Thread.sleep(210); // ThrottledClickListener drops a second tap within 200 ms of real time
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (longPress) {
            view.performLongClick();
        } else {
            view.performClick();
        }
        idle();
    }

    /** Types into the open edit dialog and presses its done button. */
    public static void enter(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.content_et)).setText(text);
        confirm();
    }

    /** Presses the done button of the latest dialog. */
    public static void confirm() {
        press(ShadowDialog.getLatestDialog().findViewById(R.id.done_tv), false);
    }
}
