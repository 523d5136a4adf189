/*
 * Robolectric tests of the add screen and its Expense, Income and Transfer tabs. openAdd starts
 * the screen with the extras the calculator's OK passes. page taps a tab and returns the view of
 * the fragment of the given class, and pickAccount taps an account row and chooses in whatever top
 * returns. Tests save with the save button and verify through toasts, DAO reads, and the
 * started-activity queue. The membership-gated handling charge and photos are tried twice: first
 * unpaid, expecting VipMemberActivity to start, then after Ui.payMember and a second setUp. setUp
 * waits for the book's initial categories and makes USD Wallet (cash) and Bank (debit) accounts.
 */
package bravevex.lonicera.activity.transactions.add;

import static bravevex.lonicera.activity.transactions.Ui.tap;
import static bravevex.lonicera.activity.transactions.Ui.text;
import static bravevex.lonicera.activity.transactions.Ui.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.View;

import com.buxiang.jizhang.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.activity.transactions.Ui;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.AttachFileDao;
import bravevex.lonicera.database.TagDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.AttachFile;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util2.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class AddTransactionActivityTest {

    /**
     * The current book; the gated tests reassign it by calling setUp again after payMember, so
     * later DAO reads hit the member's book.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        db = Ui.book();
        AccountDao.getOrCreateAccount(db, AccountType.CASH, "Wallet", "USD");
        AccountDao.getOrCreateAccount(db, AccountType.DEBIT, "Bank", "USD");
    }

    @After
    public void tearDown() {
        Ui.forgetStatics(); // app singletons outlive the test
    }

    /** The add screen as the calculator's OK opens it (openAddTransactionWithAccount). */
    static AddTransactionActivity openAdd(double value) {
        // accountId -1L leaves the account to the screen; transferTabStartsFromTheGivenAccount
        // passes a real id instead.
        return Ui.open(AddTransactionActivity.class, new Intent().putExtra("value", value)
                .putExtra("currencyCode", "USD").putExtra("isNeedGuard", false).putExtra("accountId", -1L));
    }

    /** The page of the given tab ("Expense", "Income", "Transfer"), after tapping it. */
    static View page(AddTransactionActivity a, String tab, Class<? extends Fragment> type) {
        tap(a.getWindow().getDecorView(), tab);
        // The fragment is matched by class rather than by list position; an AssertionError naming
        // the tab is thrown if none is attached.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(tab);
    }

    private static void pickAccount(AddTransactionActivity a, View page, String row, String account) {
        // The row opens an account picker as a popup or dialog, so the account is tapped in
        // top(a).
        tap(page, row);
        tap(top(a), account);
    }

    // An expense, an income and a transfer recorded on their tabs; a transfer between one account is refused.
    @Test
    public void recordsExpenseIncomeAndTransfer() throws Exception {
        AddTransactionActivity a = openAdd(12.5);
        View expense = page(a, "Expense", ExpenseAddFragment.class);
        tap(expense, "Transport");
        pickAccount(a, expense, "Account", "Bank");
        a.findViewById(R.id.save_btn).performClick();
        // The toast confirms the expense: Transport, paid from Bank.
        assertEquals("Transaction saved", ShadowToast.getTextOfLatestToast());

        a = openAdd(900);
        View income = page(a, "Income", IncomeAddFragment.class);
        tap(income, "Salary");
        pickAccount(a, income, "Account", "Wallet");
        a.findViewById(R.id.save_btn).performClick();

        a = openAdd(40);
        View transfer = page(a, "Transfer", TransferAddFragment.class);
        pickAccount(a, transfer, "Transfer from", "Wallet");
        // From and to are the same account, so saving is refused with a toast and the screen stays
        // open for another choice.
        pickAccount(a, transfer, "Transfer to", "Wallet");
        a.findViewById(R.id.save_btn).performClick();
        assertEquals("The two accounts of a transfer must differ", ShadowToast.getTextOfLatestToast());
        pickAccount(a, transfer, "Transfer to", "Bank");
        Thread.sleep(1000); // the save button takes one tap a second (real clock)
        a.findViewById(R.id.save_btn).performClick();

        List<Transaction> saved = TransactionDao.listAllByDate(db);
        // Three rows: the refused transfer wrote nothing.
        assertEquals(3, saved.size());
        StringBuilder rows = new StringBuilder();
        for (Transaction t : saved) {
            // Transfer rows show "from>to" in place of a single account name.
            rows.append(t.type).append(' ').append(t.amount).append(' ').append(t.categoryName).append(' ')
                    .append(t.type == TransactionType.TRANSFER ? t.outAccountName + ">" + t.inAccountName : t.accountName).append('\n');
        }
        assertTrue(rows.toString(), rows.toString().contains("EXPENSE -12.5 Transport Bank\n"));
        assertTrue(rows.toString(), rows.toString().contains("INCOME 900.0 Salary Wallet\n"));
        // The transfer carries the category name Borrowing, which the test never picked.
        assertTrue(rows.toString(), rows.toString().contains("TRANSFER 40.0 Borrowing Wallet>Bank\n"));
    }

    // Opened for one account, the transfer tab takes it as the account the money leaves.
    @Test
    public void transferTabStartsFromTheGivenAccount() {
        // Fetches the id of the Bank account setUp made, for the accountId extra.
        long bank = AccountDao.getOrCreateAccount(db, AccountType.DEBIT, "Bank", "USD").id;
        AddTransactionActivity a = Ui.open(AddTransactionActivity.class, new Intent().putExtra("value", 40d)
                .putExtra("currencyCode", "USD").putExtra("isNeedGuard", false).putExtra("accountId", bank));
        View transfer = page(a, "Transfer", TransferAddFragment.class);
        // "Transfer from" is directly followed by Bank in the page's text.
        assertTrue(text(transfer), text(transfer).contains("Transfer from\nBank"));
    }

    // After the calculator's first focus reloads the guesser, the same amount comes up with the last entry's category and account.
    @Test
    public void guessesTheEntryFromTheAmount() throws Exception {
        AddTransactionActivity a = openAdd(23);
        View expense = page(a, "Expense", ExpenseAddFragment.class);
        tap(expense, "Shopping");
        pickAccount(a, expense, "Account", "Wallet");
        // The first save links amount 23 with Shopping and Wallet; the second saves 7 on Bank, so
        // the guess must pick by amount, not by the latest entry.
        a.findViewById(R.id.save_btn).performClick();
        a = openAdd(7);
        pickAccount(a, page(a, "Expense", ExpenseAddFragment.class), "Account", "Bank");
        a.findViewById(R.id.save_btn).performClick();

        // A calculator opened with hasNextStep is given window focus only for its side effect,
        // which the test comment above names as reloading the guesser.
        Robolectric.buildActivity(CalculatorActivity.class, new Intent(RuntimeEnvironment.getApplication(), CalculatorActivity.class)
                .putExtra("hasNextStep", true)).setup().get().onWindowFocusChanged(true);
        a = openAdd(23);
        // Fragment 0 is the expense page; its draft is read before any tap, so category and
        // account come only from the guess.
        Transaction guessed = ((TransactionAddFragment) a.getSupportFragmentManager().getFragments().get(0)).getTransaction();
        assertEquals("Shopping", guessed.categoryName);
        assertEquals("Wallet", guessed.accountName);
    }

    // Category, project, merchant (created from the search text), tags, date and note picked on the rows and saved with the entry.
    @Test
    public void picksTheEntrysAttributes() {
        AddTransactionActivity a = openAdd(60);
        View expense = page(a, "Expense", ExpenseAddFragment.class);
        // "All" opens the full category list, from which Education is chosen.
        tap(expense, "All");
        tap(top(a), "Education");
        tap(expense, "Project");
        tap(top(a), "Holiday");
        tap(expense, "Merchant");
        Ui.type(top(a).findViewById(R.id.search_et), "Cafe");
        // Typing "Cafe" into the search field makes the dialog offer to create that merchant.
        tap(top(a), "Create merchant \"Cafe\"");
        tap(expense, "Tag");
        tap(top(a), "Cash");
        tap(top(a), "Urgent");
        // Two tags are selected, and Done closes the tag picker.
        tap(top(a), "Done");
        // "~Today" matches the date row by substring, since its text holds more than the word.
        tap(expense, "~Today");
        tap(top(a), "Yesterday");
        Ui.type(Ui.field(expense, "Notes"), "Books for Ann");
        // Row order on the page; the two tags share one text, separated by four spaces.
        assertTrue(text(expense), text(expense).contains("Yesterday\nProject\nHoliday\nMerchant\nCafe\nNotes\nBooks for Ann\nTag\nCash    Urgent\n"));
        a.findViewById(R.id.save_btn).performClick();

        Transaction t = TransactionDao.listAllByDate(db).get(0);
        assertEquals("Education Holiday Cafe Books for Ann", t.categoryName + " " + t.title + " " + t.merchant + " " + t.note);
        assertEquals(2, TagDao.findByTransactionId(db, t.id).size());
        // datePosted is in seconds, so it is multiplied by 1000 and compared with now minus
        // 86,400,000 ms (one day).
        assertTrue(DateUtils.isSameDay(t.datePosted * 1000L, System.currentTimeMillis() - 86400000L));
    }

    // The amount row opens the calculator, whose currency picker sets EUR; the rate to the book currency is set by hand.
    @Test
    public void recordsInAForeignCurrency() {
        AddTransactionActivity a = openAdd(60);
        View expense = page(a, "Expense", ExpenseAddFragment.class);
        // The amount row shows 60 formatted as the expense "-$60.00".
        tap(expense, "-$60.00");
        Intent calc = Shadows.shadowOf(a).getNextStartedActivity();
        // The calculator is built from a copy so that calc can still be passed unchanged to
        // receiveResult.
        CalculatorActivity c = Ui.open(CalculatorActivity.class, new Intent(calc));
        // The "$" sign on the calculator opens its currency picker.
        tap(c.getWindow().getDecorView(), "$");
        tap(top(c), "Euro");
        c.findViewById(R.id.bt_ok).performClick();
        // The calculator's own result intent is fed back to the add screen as the answer to calc.
        Shadows.shadowOf(a).receiveResult(calc, Activity.RESULT_OK, Shadows.shadowOf(c).getResultIntent());
        Ui.settle();
        // The preset rate 1.087 gives 60 × 1.087 = 65.22 in the book currency.
        assertTrue(text(expense), text(expense).startsWith("-€60.00\nRate to base currency\n1.087 (= -$65.22)\n"));
        tap(expense, "Rate to base currency");
        // The rate field opens a keypad; C clears it before 1.1 is entered.
        top(a).findViewById(R.id.rate_et).performClick();
        Ui.settle();
        for (String key : new String[]{"C", "1", ".", "1", "OK"}) {
            tap(top(a), key);
        }
        tap(top(a), "Done");
        // 60 × 1.1 = 66.00, as shown next to the new rate.
        assertTrue(text(expense), text(expense).contains("Rate to base currency\n1.1 (= -$66.00)\n"));
        a.findViewById(R.id.save_btn).performClick();
        Transaction t = TransactionDao.listAllByDate(db).get(0);
        // The amount stays in EUR, while accountAmount holds the converted -66.0 in the USD base
        // currency.
        assertEquals("-60.0 EUR -66.0 USD", t.amount + " " + t.currencyCode + " " + t.accountAmount + " " + t.baseCurrencyCode);
    }

    private static void enterCharge(AddTransactionActivity a, View transfer) {
        // The charge row opens a keypad; 5 and OK enter the amount, and Done closes the dialog.
        tap(transfer, "Handling charge");
        for (String key : new String[]{"5", "OK"}) {
            tap(top(a), key);
        }
        tap(top(a), "Done");
    }

    // A handling charge on a transfer stops at the membership page when unpaid; paid, it is saved as a linked expense.
    @Test
    public void addsAHandlingChargeToATransfer() throws Exception {
        AddTransactionActivity a = openAdd(100);
        enterCharge(a, page(a, "Transfer", TransferAddFragment.class));
        // Unpaid, entering the charge starts the membership page instead.
        assertEquals(VipMemberActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        Ui.payMember();
        setUp(); // the member's own book
        a = openAdd(100);
        View transfer = page(a, "Transfer", TransferAddFragment.class);
        pickAccount(a, transfer, "Transfer from", "Bank");
        pickAccount(a, transfer, "Transfer to", "Wallet");
        enterCharge(a, transfer);
        // The page shows the charge as the expense -$5.00.
        assertTrue(text(transfer), text(transfer).contains("Handling charge\n-$5.00\n"));
        a.findViewById(R.id.save_btn).performClick();
        List<Transaction> saved = TransactionDao.listAllByDate(db);
        // Two rows: the transfer and the linked charge expense.
        assertEquals(2, saved.size());
        // Rows are picked by type, not position, since the test does not rely on their order.
        Transaction charge = saved.get(0).type == TransactionType.EXPENSE ? saved.get(0) : saved.get(1);
        // The charge is taken from the from-account (Bank) and has the handling-charge subtype.
        assertEquals("-5.0 Bank EXPENSE_HANDLING_CHARGE", charge.amount + " " + charge.accountName + " " + charge.subtype);
    }

    // The empty photo slot stops at the membership page when unpaid; paid, the gallery's pick is copied, shown and saved with the entry.
    @Test
    public void attachesPhotos() throws Exception {
        AddTransactionActivity a = openAdd(8);
        View expense = page(a, "Expense", ExpenseAddFragment.class);
        // Tapping the empty photo slot while unpaid starts the membership page.
        expense.findViewById(R.id.photo_iv).performClick();
        assertEquals(VipMemberActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        Ui.payMember();
        setUp();
        // The storage permissions let the photo slot go on to its source chooser.
        Shadows.shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a = openAdd(8);
        expense = page(a, "Expense", ExpenseAddFragment.class);
        expense.findViewById(R.id.photo_iv).performClick();
        Ui.settle();
        tap(top(a), "Gallery");
        Intent gallery = Shadows.shadowOf(a).getNextStartedActivity();
        // maxCount 3 matches the membership's maxTransactionImageCount set in payMember.
        assertEquals(3, gallery.getIntExtra("maxCount", 0));
        ArrayList<String> picked = new ArrayList<>();
        picked.add(Ui.image("receipt.png").getPath());
        picked.add(Ui.image("shop.png").getPath());
        // The gallery's result lists the picked files under "paths".
        Shadows.shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("paths", picked));
        Ui.settle();
        // The image strip becomes visible once pictures are attached.
        assertEquals(View.VISIBLE, expense.findViewById(R.id.image_ll).getVisibility());
        a.findViewById(R.id.save_btn).performClick();
        Transaction t = TransactionDao.listAllByDate(db).get(0);
        List<String> stored = AttachFileDao.getFilePaths(db, String.valueOf(t.id), AttachFile.TargetType.TRANSACTION, AttachFile.FileType.IMAGE);
        assertEquals(2, stored.size());
        // The stored path is a non-empty copy under attach_files, not the picked file's path.
        assertTrue(stored.get(0), stored.get(0).contains("attach_files") && new File(stored.get(0)).length() > 0);
    }
}
