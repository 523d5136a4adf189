/*
 * Robolectric tests for the budget screens on a BookFixture database. setUp records the current
 * year and zero-based month along with the Food and Transport ids; budget() and spentMonth() write
 * rows straight through BudgetDao, and month() builds the intent the screens read. Each test opens
 * a screen, acts on it, and then checks the toast, whether the screen is finishing, or the rows as
 * BudgetDao reads them back.
 */
package bravevex.lonicera.activity.budget;

import static bravevex.lonicera.activity.BookFixture.click;
import static bravevex.lonicera.activity.BookFixture.confirm;
import static bravevex.lonicera.activity.BookFixture.find;
import static bravevex.lonicera.activity.BookFixture.longTap;
import static bravevex.lonicera.activity.BookFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bravevex.lonicera.activity.BookFixture;
import bravevex.lonicera.database.BudgetDao;
import bravevex.lonicera.model.Budget;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.widget.LabelSelectView;

@RunWith(RobolectricTestRunner.class)
public class BudgetJobsTest {
    private BookFixture book;
    /**
     * Year and zero-based Calendar.MONTH of the day the test runs, passed unchanged both to
     * intents and to BudgetDao.
     */
    private int year;
    private int month;
    /**
     * Category ids of the fixture's Food and Transport expense categories.
     */
    private long food;
    private long transport;

    @Before
    public void setUp() throws Exception {
        book = new BookFixture();
        Calendar now = Calendar.getInstance();
        year = now.get(Calendar.YEAR);
        month = now.get(Calendar.MONTH);
        food = book.category(TransactionType.EXPENSE, "Food").categoryId;
        transport = book.category(TransactionType.EXPENSE, "Transport").categoryId;
    }

    private Budget budget(long categoryId, double amount) {
        // A category id of -1 marks the total budget, which is how getBudget(..., -1) reads it
        // back.
        Budget budget = new Budget(BudgetDao.generateId(book.db), year, month, categoryId, amount, 1);
        BudgetDao.insertBudget(book.db, budget);
        return budget;
    }

    /** Total 3000, Food 500 and Transport 200; 45 spent on food and 250 on transport. */
    private void spentMonth() {
        budget(-1, 3000);
        budget(food, 500);
        budget(transport, 200);
        book.expense(food, 45);
        book.expense(transport, 250);
        // Runs after the inserts; the last test shows that rebuild is also what creates this
        // month's copies of last month's budgets.
        book.rebuild();
    }

    private Intent month() {
        return new Intent().putExtra("year", year).putExtra("month", month);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // A total budget, then a Food budget carried over to next month; an empty amount saves nothing.
    @Test
    public void editBudgetSavesATotalAndACarriedOverCategoryBudget() {
        // An id of -1 opens the screen for a new budget.
        EditBudgetActivity edit = book.open(EditBudgetActivity.class, month().putExtra("id", -1L));
        click(edit, R.id.ok_tv);
        assertEquals("Please enter the budget amount", ShadowToast.getTextOfLatestToast());
        ((TextView) edit.findViewById(R.id.amount_et)).setText("3000");
        click(edit, R.id.ok_tv);
        assertTrue(edit.isFinishing());
        // With no category picked, the amount is saved as the month's total budget.
        assertEquals(3000, BudgetDao.getBudget(book.db, year, month, -1).amount, 0);

        edit = book.open(EditBudgetActivity.class, month().putExtra("id", -1L));
        tap(edit, "Food");
        // Ticks carry-over, which is stored in the budget's alert flag.
        click(edit, R.id.transfer_ll);
        ((TextView) edit.findViewById(R.id.amount_et)).setText("400+100");
        click(edit, R.id.ok_tv);
        Budget saved = BudgetDao.getBudget(book.db, year, month, food);
        assertEquals(500, saved.amount, 0);
        assertTrue(saved.alert);
    }

    // An existing budget opens with its category chosen, also past the first eight, and its amount written out;
    // a carry-over ticked before the screen turns is saved.
    @Test
    public void editAnExistingBudget() {
        long health = book.category(TransactionType.EXPENSE, "Health").categoryId;
        // A large amount, used to check that it is written out in full ("10000000") and not in
        // exponent form.
        Budget large = budget(health, 10000000);
        ActivityController<EditBudgetActivity> screen = Robolectric.buildActivity(EditBudgetActivity.class,
                new Intent(book.app, EditBudgetActivity.class).putExtra("id", large.id)).setup();
        LabelSelectView categories = (LabelSelectView) screen.get().findViewById(R.id.category_lsv);
        assertEquals("Health", ((Category2) categories.getSelectedLabel()).name);
        assertEquals("10000000", text(screen.get(), R.id.amount_et));
        click(screen.get(), R.id.transfer_ll);
        // Recreating the activity stands for turning the screen; the ticked carry-over has to
        // survive it and be saved.
        screen.recreate();
        click(screen.get(), R.id.ok_tv);
        Budget saved = BudgetDao.getBudget(book.db, year, month, health);
        assertEquals(10000000, saved.amount, 0);
        assertTrue(saved.alert);
    }

    // The month list shows what is left after the expenses; the month before has none.
    @Test
    public void theMonthListShowsWhatIsLeft() {
        spentMonth();
        BudgetActivity list = book.open(BudgetActivity.class, month());
        // What is left: total 3000-45-250 = 2705, Food 500-45 = 455, Transport 200-250 = -50,
        // which is also shown as Over.
        assertNotNull(find(list.findViewById(R.id.budget_lv), "$2,705.00"));
        assertNotNull(find(list.findViewById(R.id.budget_lv), "$455.00"));
        assertNotNull(find(list.findViewById(R.id.budget_lv), "-$50.00"));
        assertNotNull(find(list.findViewById(R.id.budget_lv), "Over"));
        // Steps back to the previous month, which has no budgets.
        click(list, R.id.last_iv);
        assertTrue(list.findViewById(R.id.empty_tv).isShown());
    }

    // The advice screen hands back the suggestion it shows.
    @Test
    public void adviceReturnsTheSuggestedAmount() {
        spentMonth();
        BudgetAdviceActivity advice = book.open(BudgetAdviceActivity.class, month().putExtra("categoryId", food));
        // The summary ends with "≈ " and the amount to two decimals, formatted with the default
        // locale like the assertion below.
        String summary = text(advice, R.id.recommended_amount_tv);
        click(advice, R.id.accept_tv);
        ShadowActivity shadow = shadowOf(advice);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        double amount = shadow.getResultIntent().getDoubleExtra("amount", -1);
        assertTrue(amount > 0);
        assertTrue(summary, summary.endsWith(String.format("≈ %.2f", amount)));
    }

    // The detail shows budget, used and left; delete hides the budget. A budget that is gone closes the screen.
    @Test
    public void detailShowsTheBudgetAndDeletesIt() {
        spentMonth();
        long foodId = BudgetDao.getBudget(book.db, year, month, food).id;
        BudgetDetailActivity detail = book.open(BudgetDetailActivity.class, new Intent().putExtra("id", foodId));
        assertEquals("$500.00", text(detail, R.id.budget_tv));
        assertEquals("$45.00", text(detail, R.id.used_tv));
        assertEquals("$455.00", text(detail, R.id.left_tv));
        // Deleting hides the row rather than removing it, as its visibility shows afterwards.
        tap(detail, R.drawable.ic_delete_black_24dp);
        confirm();
        assertTrue(detail.isFinishing());
        assertEquals(Visibility.INVISIBLE, BudgetDao.getBudgetById(book.db, foodId).visibility);

        // No budget has id 42, so the screen reports this and closes itself.
        detail = book.open(BudgetDetailActivity.class, new Intent().putExtra("id", 42L));
        assertEquals("The budget does not exist", ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
    }

    // Food gives 60 to Transport, picked on the select screen; more than Food has left is refused.
    @Test
    public void transferMovesMoneyBetweenBudgets() {
        spentMonth();
        Budget from = BudgetDao.getBudget(book.db, year, month, food);
        Budget to = BudgetDao.getBudget(book.db, year, month, transport);
        BudgetTransferActivity transfer = book.open(BudgetTransferActivity.class, month().putExtra("fromId", from.id));
        click(transfer, R.id.to_ll);
        // to_ll starts the select screen for a result; the test opens that request itself and
        // passes the chosen result back to the transfer screen.
        Intent request = shadowOf(transfer).getNextStartedActivityForResult().intent;
        BudgetSelectActivity select = book.open(BudgetSelectActivity.class, request);
        // The source budget is left out of the choices.
        assertNull(find(select.findViewById(R.id.lv), "Food"));
        tap(select, "Transport");
        shadowOf(transfer).receiveResult(request, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        // The target is shown with what it has left: 200-250 = -50.
        assertEquals("Transport ( -$50.00 )", text(transfer, R.id.to_tv));

        ((TextView) transfer.findViewById(R.id.amount_et)).setText("600");
        click(transfer, R.id.ok_tv);
        assertFalse(transfer.isFinishing());
        ((TextView) transfer.findViewById(R.id.amount_et)).setText("60");
        click(transfer, R.id.ok_tv);
        assertTrue(transfer.isFinishing());
        // Food 500-60 = 440 and Transport 200+60 = 260.
        assertEquals(440, BudgetDao.getBudgetById(book.db, from.id).amount, 0);
        assertEquals(260, BudgetDao.getBudgetById(book.db, to.id).amount, 0);
    }

    // The total may not fall below its category budgets; the list menu offers no move for the total.
    @Test
    public void theTotalCoversItsCategoryBudgets() {
        spentMonth();
        Budget total = BudgetDao.getBudget(book.db, year, month, -1);
        EditBudgetActivity edit = book.open(EditBudgetActivity.class, new Intent().putExtra("id", total.id));
        ((TextView) edit.findViewById(R.id.amount_et)).setText("600");
        click(edit, R.id.ok_tv);
        assertFalse(edit.isFinishing());
        assertEquals(3000, BudgetDao.getBudgetById(book.db, total.id).amount, 0);

        BudgetActivity list = book.open(BudgetActivity.class, month());
        longTap(list, "Total budget");
        // The long-tap menu of the total row has no Move budget item.
        assertNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Move budget"));
    }

    // A new month copies last month's budgets; a carried-over one adds what was left (as the last refresh stored it).
    @Test
    public void aNewMonthCarriesOverWhatWasLeft() {
        Calendar last = Calendar.getInstance();
        // Calendar rolls the year back when the current month is January.
        last.add(Calendar.MONTH, -1);
        Budget old = new Budget(BudgetDao.generateId(book.db), last.get(Calendar.YEAR), last.get(Calendar.MONTH), food, 500, 1);
        old.alert = true;
        // What was left as the last refresh stored it; the carry-over reads this field.
        old.remaining = 455;
        BudgetDao.insertBudget(book.db, old);
        book.rebuild();
        // The copy for this month is 500 + 455 = 955.
        assertEquals(955, BudgetDao.getBudget(book.db, year, month, food).amount, 0);
    }
}
