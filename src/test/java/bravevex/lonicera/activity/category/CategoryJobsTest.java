/*
 * Robolectric tests for category management on a BookFixture database. They cover adding,
 * renaming, merging, deleting, sorting and moving categories. Screens are opened with intents from
 * manage() and move(), driven by taps and the fixture's dialog helpers, and checked through
 * CategoryDao and TransactionDao. child() inserts subcategories directly, and sortMenu() reaches a
 * private popup by reflection to pick a sort mode.
 */
package bravevex.lonicera.activity.category;

import static bravevex.lonicera.activity.BookFixture.click;
import static bravevex.lonicera.activity.BookFixture.confirm;
import static bravevex.lonicera.activity.BookFixture.enter;
import static bravevex.lonicera.activity.BookFixture.find;
import static bravevex.lonicera.activity.BookFixture.idle;
import static bravevex.lonicera.activity.BookFixture.longTap;
import static bravevex.lonicera.activity.BookFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.ListView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import bravevex.lonicera.activity.BookFixture;
import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.widget.PopupMenu;

@RunWith(RobolectricTestRunner.class)
public class CategoryJobsTest {
    private static final TransactionType EXPENSE = TransactionType.EXPENSE;
    private BookFixture book;

    @Before
    public void setUp() throws Exception {
        book = new BookFixture();
    }

    /**
     * page picks the tab (0 for expenses, 1 for income in these tests); a parent id of -1 shows
     * the top level.
     */
    private CategoryManageActivity manage(int page, long parentId) {
        return book.open(CategoryManageActivity.class,
                new Intent().putExtra("initPage", page).putExtra("initParentCategoryId", parentId));
    }

    private Category2 child(String name, Category2 parent) {
        // Inserted straight into the database with a fresh unique id, so it exists before any
        // screen is opened.
        Category2 child = new Category2(CategoryDao.generateUniqueId(book.db), name, EXPENSE, 1, parent.categoryId);
        CategoryDao.insert(book.db, child);
        return child;
    }

    /**
     * Opens the sort popup from its toolbar icon, reads the private sortPopup field and clicks the
     * row at the given index (1 gives manual order, 0 sorts by use); idle runs the work the click
     * posts.
     */
    private void sortMenu(CategoryManageActivity manage, int item) {
        tap(manage, R.drawable.ic_sort_black_24dp);
        PopupMenu popup = ReflectionHelpers.getField(manage, "sortPopup");
        ListView items = popup.getPopupWindow().getContentView().findViewById(R.id.pop_lv);
        items.getAdapter().getView(item, null, items).performClick();
        idle();
    }

    // Sub-categories of Food are added (not empty, not twice), renamed and deleted, Food's entries listed;
    // the income tab lists income.
    @Test
    public void subCategoriesAreAddedRenamedAndDeleted() {
        Category2 food = book.category(EXPENSE, "Food");
        CategoryManageActivity manage = manage(0, food.categoryId);
        click(manage, R.id.fab);
        // An empty name is refused and nothing is added.
        enter("");
        assertEquals("The category name cannot be empty", ShadowToast.getTextOfLatestToast());
        click(manage, R.id.fab);
        enter("Snacks");
        click(manage, R.id.fab);
        // A second Snacks under Food is refused; only the first one is stored.
        enter("Snacks");
        assertEquals("The category Snacks already exists", ShadowToast.getTextOfLatestToast());
        Category2 snacks = CategoryDao.findByTypeParentName(book.db, EXPENSE, food.categoryId, "Snacks");
        assertNotNull(snacks);

        longTap(manage, "Snacks");
        tap(manage, R.drawable.ic_action_edit);
        enter("Lunch");
        assertEquals("Lunch", CategoryDao.findById(book.db, snacks.categoryId).name);
        longTap(manage, "Lunch");
        tap(manage, R.drawable.ic_action_trash);
        // Deleting hides the category rather than removing it.
        confirm();
        assertEquals(Visibility.INVISIBLE, CategoryDao.findById(book.db, snacks.categoryId).visibility);
        tap(manage, R.drawable.ic_format_list_bulleted_black_24dp);
        // The list icon opens the transactions screen with a filter labelled with the parent's
        // name.
        assertEquals("Food", ((TransactionFilter) shadowOf(manage).getNextStartedActivity().getSerializableExtra("transactionView")).label);

        // The income tab lists the fixture's Salary.
        assertNotNull(find(manage(1, -1).findViewById(R.id.pager), "Salary(0)"));
    }

    // Renaming Transport to Food merges them; Transport's entries now belong to Food.
    @Test
    public void renamingToAnExistingNameMergesTheEntries() {
        Category2 transport = book.category(EXPENSE, "Transport");
        Category2 food = book.category(EXPENSE, "Food");
        Transaction bus = book.expense(transport.categoryId, 3);
        CategoryManageActivity manage = manage(0, -1);
        longTap(manage, "Transport(0)");
        tap(manage, R.drawable.ic_action_edit);
        enter("Food");
        // Renaming to an existing name asks first; confirming merges them.
        confirm();
        // Unlike a delete, the merged category's row is removed, and its entries are moved to
        // Food.
        assertNull(CategoryDao.findById(book.db, transport.categoryId));
        assertEquals(food.categoryId, TransactionDao.findById(book.db, bus.id).categoryId);
    }

    // A manual drag puts Transport before Food; sorting by use puts the category with entries first.
    @Test
    public void categoriesAreSortedByHandAndByUse() {
        CategoryManageActivity manage = manage(0, -1);
        sortMenu(manage, 1);
        RecyclerView list = manage.findViewById(R.id.category_lv);
        // The drag callback sits in the first fragment's private touchHelper, in ItemTouchHelper's
        // mCallback.
        ItemTouchHelper.Callback drag = ReflectionHelpers.getField(
                ReflectionHelpers.getField(manage.getSupportFragmentManager().getFragments().get(0), "touchHelper"), "mCallback");
        // Drags the first row (Food) onto the second (Transport); the done icon then saves the new
        // order.
        drag.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        tap(manage, R.drawable.ic_done_white_24dp);
        assertEquals("Category order updated", ShadowToast.getTextOfLatestToast());
        assertTrue(book.category(EXPENSE, "Transport").orderNumber < book.category(EXPENSE, "Food").orderNumber);

        // Only Health has an entry, so sorting by use must put it first.
        book.expense(book.category(EXPENSE, "Health").categoryId, 12);
        book.rebuild();
        sortMenu(manage, 0);
        // Sorting by use asks first; confirming applies it.
        confirm();
        assertEquals("Health", CategoryDao.listTopLevelVisible(book.db, EXPENSE).get(0).name);
    }

    // Snacks moves from Food to Shopping, then to the top level (it is no namesake of itself there);
    // a category with subcategories stays where it is.
    @Test
    public void aSubCategoryMovesUnderAnotherParentAndToTheTop() {
        Category2 food = book.category(EXPENSE, "Food");
        Category2 shopping = book.category(EXPENSE, "Shopping");
        Category2 snacks = child("Snacks", food);
        CategoryMoveActivity move = book.open(CategoryMoveActivity.class, move(snacks, food));
        // Picking a new parent moves the category at once and closes the screen.
        tap(move, "Shopping(0)");
        assertTrue(move.isFinishing());
        assertEquals(shopping.categoryId, CategoryDao.findById(book.db, snacks.categoryId).parentId);

        move = book.open(CategoryMoveActivity.class, move(CategoryDao.findById(book.db, snacks.categoryId), shopping));
        tap(move, "Top level");
        // At the top level the parent id is zero or below.
        assertTrue(CategoryDao.findById(book.db, snacks.categoryId).parentId <= 0);

        child("Lunch", food);
        book.rebuild();
        CategoryManageActivity manage = manage(0, -1);
        longTap(manage, "Food(1)");
        tap(manage, R.drawable.ic_move_24dp);
        // Food now has Lunch under it, so moving it is refused and no screen opens.
        assertEquals("Food has subcategories and cannot be moved", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(manage).getNextStartedActivity());
    }

    // Moving onto a namesake asks first; merging keeps the namesake's entries on the moved category.
    @Test
    public void movingOntoANamesakeMergesOnRequest() {
        Category2 food = book.category(EXPENSE, "Food");
        Category2 shopping = book.category(EXPENSE, "Shopping");
        Category2 moved = child("Snacks", food);
        Category2 namesake = child("Snacks", shopping);
        Transaction chips = book.expense(namesake.categoryId, 3);
        CategoryMoveActivity move = book.open(CategoryMoveActivity.class, move(moved, food));
        tap(move, "Shopping(0)");
        // The target already has a Snacks; confirming merges the two.
        confirm();
        assertNull(CategoryDao.findById(book.db, namesake.categoryId));
        // The namesake's row is removed, and its entry is moved to the category that was moved.
        assertEquals(shopping.categoryId, CategoryDao.findById(book.db, moved.categoryId).parentId);
        assertEquals(moved.categoryId, TransactionDao.findById(book.db, chips.id).categoryId);
    }

    /**
     * The move screen reads the category type, the moved categories as a serializable ArrayList
     * and their current parent.
     */
    private static Intent move(Category2 moved, Category2 parent) {
        return new Intent().putExtra("type", EXPENSE).putExtra("moved", new ArrayList<>(Arrays.asList(moved)))
                .putExtra("parent", parent);
    }
}
