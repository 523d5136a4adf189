/*
 * Robolectric tests that drive the transaction edit screen against the app's current book
 * database. Each test first saves an expense through the add screen (addExpense), then opens the
 * edit screen with that row's id in the "id" extra. It acts through the Ui helpers and checks the
 * latest toast and the row that TransactionDao reads back. Screens that the edit screen starts
 * (calculator, image preview) are taken from the shadow's started-activity queue, then either
 * answered with receiveResult or opened directly. setUp waits for the book's initial categories,
 * and tearDown clears static singletons so one test's settings don't reach the next.
 */
package bravevex.lonicera.activity.transactions;

import static bravevex.lonicera.activity.transactions.Ui.tap;
import static bravevex.lonicera.activity.transactions.Ui.text;
import static bravevex.lonicera.activity.transactions.Ui.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.image.ImagePreviewActivity;
import bravevex.lonicera.activity.transactions.add.AddTransactionActivity;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.AttachFileDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.AttachFile;
import bravevex.lonicera.model.Transaction;

@RunWith(RobolectricTestRunner.class)
public class EditTransactionActivityTest {

    /**
     * The book database used for every DAO check; setUp assigns it again when the photo test calls
     * it after payMember.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        db = Ui.book();
        // A USD cash account named Wallet for the saved expenses to be booked on.
        AccountDao.getOrCreateAccount(db, AccountType.CASH, "Wallet", "USD");
    }

    @After
    public void tearDown() {
        Ui.forgetStatics(); // app singletons outlive the test
    }

    /** An expense of 12.50 (Food, Wallet) saved on the add screen; its id. */
    private long addExpense() {
        // These are the extras the calculator's OK passes (the same as openAdd in
        // AddTransactionActivityTest): 12.5 in USD, with no account id given.
        AddTransactionActivity add = Ui.open(AddTransactionActivity.class, new Intent().putExtra("value", 12.5)
                .putExtra("currencyCode", "USD").putExtra("isNeedGuard", false).putExtra("accountId", -1L));
        // Saves without picking a category, so the entry takes whatever the expense page
        // preselects.
        add.findViewById(R.id.save_btn).performClick();
        // Index 0 is the new entry only because the book holds no other transaction at this point.
        return TransactionDao.listAllByDate(db).get(0).id;
    }

    // Notes, amount (through the calculator) and category edited in place, then the entry deleted; it is gone afterwards.
    @Test
    public void editsAndDeletesAnEntry() {
        long id = addExpense();
        EditTransactionActivity a = Ui.open(EditTransactionActivity.class, new Intent().putExtra("id", id));
        // The Notes row opens a dialog; Ui.field then finds the visible EditText nearest the
        // "Notes" label inside the tree that top returns.
        tap(a.getWindow().getDecorView(), "Notes");
        Ui.type(Ui.field(top(a), "Notes"), "Taxi home");
        tap(top(a), "Done");
        // Done stores the note at once, with no separate save on the edit screen.
        assertEquals("Transaction updated", ShadowToast.getTextOfLatestToast());

        // The amount row shows the stored -12.50 as "-$12.50"; tapping it starts the calculator,
        // whose intent is captured rather than run.
        tap(a.getWindow().getDecorView(), "-$12.50");
        Intent calculator = Shadows.shadowOf(a).getNextStartedActivity();
        // Answering 20 USD as the calculator's result makes the stored amount -20.0, since the
        // entry stays an expense.
        Shadows.shadowOf(a).receiveResult(calculator, Activity.RESULT_OK, new Intent().putExtra("value", 20d).putExtra("currencyCode", "USD"));
        tap(a.getWindow().getDecorView(), "Food");
        tap(top(a), "Transport");
        Transaction t = TransactionDao.findById(db, id);
        // Joins the three fields into one string so a failure shows all of them, proving that each
        // edit reached the database.
        assertEquals("-20.0 Transport Taxi home", t.amount + " " + t.categoryName + " " + t.note);

        // Finds the delete icon by its drawable's entry name (the "@" form of Ui.find); the
        // confirm dialog it opens is then answered with "Delete".
        tap(a.getWindow().getDecorView(), "@ic_delete_black_24dp");
        tap(top(a), "Delete");
        assertNull(TransactionDao.findById(db, id));
        assertTrue(a.isFinishing());
        // Reopening the edit screen with the deleted id produces the missing-entry toast instead
        // of a screen.
        Ui.open(EditTransactionActivity.class, new Intent().putExtra("id", id));
        assertEquals("The transaction does not exist", ShadowToast.getTextOfLatestToast());
    }

    // An entry deleted elsewhere: tapping its category row on the still-open edit screen does nothing.
    @Test
    public void categoryRowOfAMissingEntryDoesNotCrash() {
        long id = addExpense();
        // Removes the row through the DAO before the screen opens, so the screen works from an id
        // that has no row.
        TransactionDao.deleteById(db, id);
        EditTransactionActivity a = Ui.open(EditTransactionActivity.class, new Intent().putExtra("id", id));
        // Clicks by view id instead of Ui.tap. The test passes if this click does not throw and
        // the missing-entry toast is the latest one.
        a.findViewById(R.id.category_ll).performClick();
        assertEquals("The transaction does not exist", ShadowToast.getTextOfLatestToast());
    }

    // An attached photo opened from the entry in the preview and deleted there; the entry keeps the other one.
    @Test
    public void viewsAndDeletesAnAttachedPhoto() throws Exception {
        // Attachments are gated; payMember logs in a user with a permanent membership and a valid
        // stat record.
        Ui.payMember();
        // Runs setUp again so db is the book that is current after payMember, and Wallet exists
        // there.
        setUp();
        long id = addExpense();
        List<String> photos = new ArrayList<>();
        photos.add(Ui.image("a.png").getPath());
        photos.add(Ui.image("b.png").getPath());
        // Attaches both pictures straight through the DAO, bypassing the gallery flow.
        AttachFileDao.saveTransactionImageList(LoniceraApplication.getInstance(), db, id, photos);
        EditTransactionActivity a = Ui.open(EditTransactionActivity.class, new Intent().putExtra("id", id));
        ViewGroup images = a.findViewById(R.id.image_ll);
        // Child 1 of the image strip opens the preview at its last picture, as the "2 / 2" counter
        // below confirms.
        images.getChildAt(1).performClick();
        Intent preview = Shadows.shadowOf(a).getNextStartedActivity();
        // Robolectric only records started intents, so the preview is built from the captured
        // intent.
        ImagePreviewActivity p = Ui.open(ImagePreviewActivity.class, preview);
        assertEquals("2 / 2", ((TextView) p.findViewById(R.id.index_tv)).getText().toString());
        p.findViewById(R.id.delete_iv).performClick();
        Ui.settle();
        // done_tv is clicked by id because tapping the text "Delete" would reach the dialog's
        // title first.
        top(p).findViewById(R.id.done_tv).performClick(); // the dialog's title reads "Delete" too
        Ui.settle();
        // After deletion the preview shows the remaining picture as "1 / 1".
        assertEquals("1 / 1", ((TextView) p.findViewById(R.id.index_tv)).getText().toString());
        List<String> left = AttachFileDao.getFilePaths(db, String.valueOf(id), AttachFile.TargetType.TRANSACTION, AttachFile.FileType.IMAGE);
        assertEquals(1, left.size());
    }
}
