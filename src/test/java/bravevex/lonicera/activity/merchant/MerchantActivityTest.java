/*
 * Exercises the merchant list on a fixture book: adding through the floating button, renaming one
 * merchant onto another's name, multi-selecting and deleting, and opening a merchant's entries.
 * The assertions check the title count and read the merchant and transaction rows straight from
 * the book's database.
 */
package bravevex.lonicera.activity.merchant;

import static bravevex.lonicera.activity.BookFixture.click;
import static bravevex.lonicera.activity.BookFixture.confirm;
import static bravevex.lonicera.activity.BookFixture.enter;
import static bravevex.lonicera.activity.BookFixture.longTap;
import static bravevex.lonicera.activity.BookFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bravevex.lonicera.activity.BookFixture;
import bravevex.lonicera.activity.transactions.TransactionsActivity;
import bravevex.lonicera.database.MerchantDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.model.MerchantItem;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

@RunWith(RobolectricTestRunner.class)
public class MerchantActivityTest {

    // The list follows each add (not empty, not twice), rename onto Book Store merges the entries,
    // two selected are deleted, a row lists its entries.
    @Test
    public void merchantsAreAddedMergedDeletedAndOpened() throws Exception {
        BookFixture book = new BookFixture();
        MerchantActivity merchants = book.open(MerchantActivity.class, new Intent());
        // Six names go in but only four merchants result: the empty name is refused and the second
        // Book Store is a duplicate, leaving Corner Cafe, Book Store, Bakery and Deli.
        for (String name : new String[]{"", "Corner Cafe", "Book Store", "Book Store", "Bakery", "Deli"}) {
            click(merchants, R.id.fab);
            enter(name);
        }
        assertEquals("Merchant (4)", ((TextView) merchants.findViewById(R.id.title_tv)).getText().toString());
        MerchantItem cafe = MerchantDao.getByName(book.db, "Corner Cafe");
        MerchantItem store = MerchantDao.getByName(book.db, "Book Store");
        Transaction coffee = book.expense(book.category(TransactionType.EXPENSE, "Food").categoryId, 4);
        // Links the coffee entry to Corner Cafe in SQL, so the merge below has an entry to move.
        book.db.execSQL("update UserTransaction set merchantId=? where id=?", new Object[]{cafe.id, coffee.id});

        // A long tap selects the row, and the edit action renames it to an existing name, which
        // merges it and removes the Corner Cafe row.
        longTap(merchants, "Corner Cafe");
        tap(merchants, R.drawable.ic_action_edit);
        enter("Book Store");
        confirm();
        assertNull(MerchantDao.getById(book.db, cafe.id));
        assertEquals(store.id, TransactionDao.findById(book.db, coffee.id).revision);

        // A long tap starts the selection with Bakery and a tap adds Deli; deleting hides the rows
        // rather than removing them, as the hidden flag shows.
        longTap(merchants, "Bakery");
        tap(merchants, "Deli");
        tap(merchants, R.drawable.ic_action_trash);
        confirm();
        assertTrue(MerchantDao.getByName(book.db, "Deli").hidden);
        // Four merchants less one merged and two deleted leaves only Book Store: 4 − 1 − 2 = 1.
        assertEquals("Merchant (1)", ((TextView) merchants.findViewById(R.id.title_tv)).getText().toString());

        // Once the deletion is done, tapping a row opens that merchant's entries.
        tap(merchants, "Book Store");
        assertEquals(TransactionsActivity.class.getName(),
                shadowOf(merchants).getNextStartedActivity().getComponent().getClassName());
    }
}
