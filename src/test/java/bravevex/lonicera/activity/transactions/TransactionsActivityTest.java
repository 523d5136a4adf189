/*
 * Robolectric tests of the transaction list screen. setUp saves three entries through the add
 * screen and moves the first one back 366 days, so only the other two fall in the current month.
 * It then opens the list with an empty TransactionFilter and dateRange 3, which the screen titles
 * "This month". The helpers screen, rowMenu and menu let the main looper settle before reading
 * views, then return the long-press row menu or the overflow menu through Ui.top. Each test acts
 * on one menu item and checks the list's visible text, the rows in the database, or the exported
 * CSV file.
 */
package bravevex.lonicera.activity.transactions;

import static bravevex.lonicera.activity.transactions.Ui.tap;
import static bravevex.lonicera.activity.transactions.Ui.text;
import static bravevex.lonicera.activity.transactions.Ui.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;

import com.buxiang.jizhang.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.activity.fs.FileChooserActivity;
import bravevex.lonicera.activity.transactions.add.AddTransactionActivity;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;

@RunWith(RobolectricTestRunner.class)
public class TransactionsActivityTest {

    @After
    public void tearDown() {
        Ui.forgetStatics(); // app singletons outlive the test
    }

    /**
     * The current book, shared with the Ui helpers that save entries into it.
     */
    private SQLiteDatabase db;
    /**
     * The list screen opened in setUp; every helper reads its window.
     */
    private TransactionsActivity list;

    /** Food 12.50 (a year ago, Wallet), Shopping 230 (Bank) and Salary 900 (Bank); the list of this month. */
    @Before
    public void setUp() {
        db = Ui.book();
        AccountDao.getOrCreateAccount(db, AccountType.CASH, "Wallet", "USD");
        AccountDao.getOrCreateAccount(db, AccountType.DEBIT, "Bank", "USD");
        Ui.record("Expense", 12.5, "Food", "Wallet");
        // When this runs, only the Food entry exists, so only it moves. 366 × 86400 = 31,622,400
        // seconds, because datePosted is in seconds (the add tests multiply it by 1000). The entry
        // is then over a year old and outside this month on any date.
        db.execSQL("update UserTransaction set datePosted = datePosted - ?", new Object[]{366 * 86400});
        Ui.record("Expense", 230, "Shopping", "Bank");
        Ui.record("Income", 900, "Salary", "Bank");
        // Opened after all three saves so the list loads them on creation.
        list = Ui.open(TransactionsActivity.class, new Intent().putExtra("transactionView", new TransactionFilter()).putExtra("dateRange", 3));
    }

    private View screen() {
        // List content and popups appear only after the main looper runs, so every read goes
        // through this settle first.
        Ui.settle();
        return list.getWindow().getDecorView();
    }

    /** The list row showing text, long-pressed: its action menu. */
    private View rowMenu(String text) {
        // Climbs from the matched text view to its first long-clickable ancestor, which is the
        // list row itself.
        View row = Ui.find(screen(), text);
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        Ui.settle();
        // The row menu is a popup or dialog, so the view tree that top returns is used instead of
        // the activity's.
        return top(list);
    }

    private void menu(String item) {
        // The overflow icon opens the screen's own menu of actions on the whole list.
        list.findViewById(R.id.overflow_iv).performClick();
        Ui.settle();
        tap(top(list), item);
    }

    // The month's entries with their totals, grouped by day; sorted by amount, smallest first.
    @Test
    public void browsesThePeriodSorted() {
        // The failure message is the full screen text. The count of 2 and the totals 900.00 /
        // -230.00 leave out the year-old Food entry.
        assertTrue(text(screen()), text(screen()).startsWith("Transactions of This month\nTransactions: 2\nIncome\n900.00\nExpense\n-230.00\n"));
        // Both entries of this month sit under one "Today" group, with the day's signed sums.
        assertTrue(text(screen()), text(screen()).contains("  Today\n+900.00\n-230.00\n"));
        tap(screen(), "@ic_sort_black_24dp");
        // Ascending by signed amount, -230 sorts before 900, so Shopping's row comes before
        // Salary's at the end of the list.
        tap(top(list), "Amount, smallest first");
        assertTrue(text(screen()), text(screen()).endsWith("Shopping\nExpense\n-$230.00\nBank\nSalary\nIncome\n$900.00\nBank\n"));
    }

    // "Copy" opens the calculator with the entry; its amount then opens the add screen filled from the copy.
    @Test
    public void copiesAnEntry() {
        // Copy starts the calculator with the entry; its captured intent is opened by hand.
        tap(rowMenu("Shopping"), "Copy");
        CalculatorActivity calculator = Ui.open(CalculatorActivity.class, Shadows.shadowOf(list).getNextStartedActivity());
        // The keys entered here give the amount 45 that the copy is saved with.
        for (int key : new int[]{R.id.bt_04, R.id.bt_05, R.id.bt_ok}) {
            calculator.findViewById(key).performClick();
        }
        // The calculator's OK starts the add screen, already filled from the copied entry.
        AddTransactionActivity add = Ui.open(AddTransactionActivity.class, Shadows.shadowOf(calculator).getNextStartedActivity());
        add.findViewById(R.id.save_btn).performClick();
        List<Transaction> all = TransactionDao.listAllByDate(db);
        // Four rows: the three from setUp plus the copy, which keeps Shopping and Bank and is
        // negative because it is an expense.
        assertEquals(4, all.size());
        Transaction copy = all.get(3);
        assertEquals("-45.0 Shopping Bank", copy.amount + " " + copy.categoryName + " " + copy.accountName);
    }

    // An entry's category and project changed from its row menu.
    @Test
    public void changesCategoryAndProjectFromTheList() {
        tap(rowMenu("Shopping"), "Change category");
        // After this the row reads "Transport", which is why the next row menu is found by that
        // text.
        tap(top(list), "Transport");
        tap(rowMenu("Transport"), "Change project");
        tap(top(list), "Holiday");
        // Index 1 of listAllByDate is the former Shopping entry; the project's name is stored in
        // its title field.
        Transaction t = TransactionDao.listAllByDate(db).get(1);
        assertEquals("Transport Holiday", t.categoryName + " " + t.title);
        assertTrue(text(screen()), text(screen()).contains("Transport\nExpense\n-$230.00\n"));
    }

    // "Delete" removes every entry the list shows (this month's), after the count is confirmed.
    @Test
    public void deletesEverythingListed() {
        menu("Delete");
        // The confirmation names the count of the listed entries only, here 2.
        assertTrue(text(top(list)), text(top(list)).contains("Delete every transaction shown? Transactions: 2"));
        top(list).findViewById(R.id.done_tv).performClick();
        List<Transaction> left = TransactionDao.listAllByDate(db);
        assertEquals(1, left.size());
        // The year-old Food entry survives because the deletion covers only the current list.
        assertEquals("Food", left.get(0).categoryName);
    }

    // "Export" asks for a folder, then writes the listed entries there as a UTF-8 CSV.
    @Test
    public void exportsTheListToCsv() throws Exception {
        // Storage permissions are granted first so that Export goes on to the folder chooser.
        Shadows.shadowOf(list.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu("Export");
        Intent chooser = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(FileChooserActivity.class.getName(), chooser.getComponent().getClassName());
        File dir = new File(Environment.getExternalStorageDirectory(), "Exports");
        dir.mkdirs();
        // Returns a new folder in the emulated external storage as the chooser's "file" result.
        Shadows.shadowOf(list).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("file", dir));
        // The export finishes on another thread; until polls up to 200 times, sleeping 20 ms and
        // settling each time, for the "Exported" toast.
        Ui.until(() -> "Exported".equals(ShadowToast.getTextOfLatestToast()));
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        // The file name starts with the list's title followed by an underscore and ends in .csv.
        assertTrue(files[0].getName(), files[0].getName().startsWith("Transactions of This month_") && files[0].getName().endsWith(".csv"));
        List<String> lines = Files.readAllLines(files[0].toPath());
        // A header line plus one line for each listed entry, again without Food.
        assertEquals(3, lines.size());
        // The header begins with U+FEFF, the byte order mark that marks the text as UTF-8 for
        // spreadsheet readers.
        assertTrue(lines.get(0), lines.get(0).startsWith("\uFEFFNo.,Type,Currency,Amount,Rate,Title,Category"));
        // Rows are numbered from 0 in list order, and the rate is 1.0000 because the entries are
        // in the book's own currency.
        assertTrue(lines.get(1), lines.get(1).startsWith("0,Expense,USD,-230.0,1.0000,,Shopping,,Bank,"));
        assertTrue(lines.get(2), lines.get(2).startsWith("1,Income,USD,900.0,1.0000,,Salary,,Bank,"));
    }
}
