package bravevex.lonicera.activity.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.calculator.NumberKeyboardDialog;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.LedgerRebuilder;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;

/** Data and view helpers for the account and installment screen tests. */
public final class Screens {

    private Screens() {
    }

    /** A card with limit 5000, billing day 1 (the bill is last calendar month), opening balance -120. */
    public static Account card(SQLiteDatabase db) {
        Account card = new Account(db, 11, "Visa", AccountType.CREDIT, -120, Visibility.VISIBLE, "USD");
        card.balanceBase = 5000;
        card.sortOrder = 1;
        card.parentId = 20;
        AccountDao.insertAccount(db, card);
        LedgerRebuilder.rebuild(RuntimeEnvironment.getApplication(), db, "USD");
        return card;
    }

    /** An entry on the account (a transfer when to > 0), then the rebuild a refresh runs. */
    public static void entry(SQLiteDatabase db, TransactionType type, double amount, long from, long to, long timeMillis) {
        Transaction t = new Transaction();
        t.id = TransactionDao.newId(db);
        t.type = type;
        t.amount = amount;
        t.accountId = to > 0 ? -1 : from;
        t.outAccountId = to > 0 ? from : -1;
        t.inAccountId = to;
        t.currencyCode = t.accountCurrencyCode = t.outCurrencyCode = t.inCurrencyCode = "USD";
        t.baseRate = t.accountRate = t.outRate = t.inRate = 1;
        t.datePosted = (int) (timeMillis / 1000);
        t.createTime = t.datePosted;
        TransactionDao.insert(db, t);
        LedgerRebuilder.rebuild(RuntimeEnvironment.getApplication(), db, "USD");
    }

    public static long daysBeforeThisMonth(int days) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c.getTimeInMillis();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The open dialog, not counting the number keyboard that an amount field opens over it. */
    public static Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && !(shown.get(i) instanceof NumberKeyboardDialog)) {
                return shown.get(i);
            }
        }
        throw new AssertionError("no dialog");
    }

    public static SQLiteDatabase db() {
        return ((LoniceraApplication) RuntimeEnvironment.getApplication()).getCurrentDatabase();
    }

    /** The text of the visible TextViews under v, each followed by '|'. */
    public static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                s.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return s.toString();
    }

    /** The title bar icon drawn from the given drawable. */
    public static View icon(Activity a, int drawable) {
        ArrayDeque<View> views = new ArrayDeque<>();
        views.add(a.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                    && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable) {
                return v;
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    views.add(((ViewGroup) v).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no icon");
    }

    /** The texts of each row of a list (headers and footers included). */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    /** Runs the main looper until the condition holds (background loads answer there); fails after 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the screen");
            }
            Thread.sleep(20);
        }
    }
}
