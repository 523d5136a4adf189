package bravevex.lonicera.activity.transactions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.activity.transactions.add.AddTransactionActivity;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.g.json.StatInfo;
import bravevex.lonicera.model.Membership;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.personalized.AppSettings;
import bravevex.lonicera.personalized.AppSettingsDbHelper;
import bravevex.lonicera.template.AccountBookTemplates;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The finger for the transaction screens' tests: opens screens, reads and taps their text. */
public class Ui {

    /** Opens a screen with the navigator's extras; AsyncTasks run at once, their results on the next idle. */
    public static <T extends Activity> T open(Class<T> c, Intent extras) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        T a = Robolectric.buildActivity(c, extras.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
        settle();
        return a;
    }

    /** Lets the main looper run what is due within the next frames (layouts included). */
    public static void settle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static void type(View edit, String text) {
        ((TextView) edit).setText(text);
        settle();
    }

    /** The EditText on the row labelled label. */
    public static EditText field(View root, String label) {
        for (View v = find(root, label); v != null; v = (View) v.getParent()) {
            EditText edit = edit(v);
            if (edit != null) {
                return edit;
            }
        }
        throw new AssertionError(label);
    }

    private static EditText edit(View v) {
        if (v instanceof EditText && v.isShown()) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText edit = edit(((ViewGroup) v).getChildAt(i));
            if (edit != null) {
                return edit;
            }
        }
        return null;
    }

    /** The visible text of a view tree, one "text" per line (list rows included). */
    public static String text(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            b.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), b);
            }
        }
    }

    /** The first visible text equal to text ("~part": containing part; "@name": an icon). */
    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        String shown = v instanceof TextView ? ((TextView) v).getText().toString().trim() : null;
        if (v instanceof ImageView && text.startsWith("@")) { // an icon by its drawable's name
            int icon = ReflectionHelpers.<Integer>getField(v, "mResource");
            shown = icon == 0 ? null : "@" + v.getResources().getResourceEntryName(icon);
        }
        if (shown != null && (shown.equals(text) || text.startsWith("~") && shown.contains(text.substring(1)))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the text (its clickable ancestor, or the list row holding it). */
    public static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" in:\n" + text(root));
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            View parent = (View) v.getParent();
            if (parent instanceof AbsListView) {
                AbsListView list = (AbsListView) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            v = parent;
        }
        v.performClick();
        settle();
    }

    /** The open popup's or dialog's view tree, else the activity's. */
    public static View top(Activity a) {
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            return popup.getContentView();
        }
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i).getWindow().getDecorView();
            }
        }
        return a.getWindow().getDecorView();
    }

    /** Test code only: a logged-in paid member with a valid stat record (the gates of charges and attachments). */
    public static void payMember() throws Exception {
        LoniceraApplication app = LoniceraApplication.getInstance();
        UserAccount user = new UserAccount();
        user.userId = 7;
        user.token = "token";
        app.getSettings().setUserAccount(user);
        app.getAccount().saveVeryUser(new Membership(new JSONObject("{id:1,userId:7,platform:1,isValid:true,expired:0,"
                + "isPermanent:true,createTime:0,updateTime:0,maxTransactionImageCount:3}")));
        JsonCacheDao.saveStat(app.getDefaultBackupDatabase(), new StatInfo(new JSONObject("{id:1,isValid:true}")));
    }

    /** A small PNG in the emulated storage's Pictures folder. */
    public static File image(String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Records an entry on the add screen: its tab, amount, category chip and account (null: the default). */
    public static void record(String tab, double amount, String category, String account) {
        AddTransactionActivity a = open(AddTransactionActivity.class, new Intent().putExtra("value", amount)
                .putExtra("currencyCode", "USD").putExtra("isNeedGuard", false).putExtra("accountId", -1L));
        tap(a.getWindow().getDecorView(), tab);
        View page = a.getSupportFragmentManager().getFragments().get(tab.equals("Expense") ? 0 : 1).getView();
        tap(page, category);
        if (account != null) {
            tap(page, "Account");
            tap(top(a), account);
        }
        a.findViewById(R.id.save_btn).performClick();
    }

    /** The current book's database, once its initial categories, projects and tags are in (they come on a background task). */
    public static SQLiteDatabase book() {
        final SQLiteDatabase db = LoniceraApplication.getInstance().getCurrentDatabase();
        try {
            until(() -> CategoryDao.countVisible(db) > 0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return db;
    }

    /** Waits for work on the app's own threads, letting the main looper run meanwhile. */
    public static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(20);
            settle();
        }
    }

    /** Drops the app's singletons and caches, which would carry this test's settings and file paths into the next. */
    public static void forgetStatics() {
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(AppSettingsDbHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(AccountBookTemplates.class, "templates", null);
    }
}
