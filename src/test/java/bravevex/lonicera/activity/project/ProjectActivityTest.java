/*
 * Exercises the project list on a fixture book that already holds Holiday and Daily, since both
 * are looked up without being added. It covers adding, renaming onto an existing project, deleting
 * a selection and opening a project's entries, and checks the results in the database.
 */
package bravevex.lonicera.activity.project;

import static bravevex.lonicera.activity.BookFixture.click;
import static bravevex.lonicera.activity.BookFixture.confirm;
import static bravevex.lonicera.activity.BookFixture.enter;
import static bravevex.lonicera.activity.BookFixture.longTap;
import static bravevex.lonicera.activity.BookFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import bravevex.lonicera.activity.BookFixture;
import bravevex.lonicera.activity.transactions.TransactionsActivity;
import bravevex.lonicera.database.ProjectDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;

@RunWith(RobolectricTestRunner.class)
public class ProjectActivityTest {

    // Add (not empty, not twice), rename onto Holiday merges the entries, two selected are deleted, a row lists its entries.
    @Test
    public void projectsAreAddedMergedDeletedAndOpened() throws Exception {
        BookFixture book = new BookFixture();
        ProjectActivity projects = book.open(ProjectActivity.class, new Intent());
        // Four names go in; the empty one is refused and the second Trip is a duplicate, so Trip
        // and Garden join Holiday and Daily for a count of 4.
        for (String name : new String[]{"", "Trip", "Trip", "Garden"}) {
            click(projects, R.id.fab);
            enter(name);
        }
        assertEquals("Project (4)", ((TextView) projects.findViewById(R.id.title_tv)).getText().toString());
        Project trip = ProjectDao.getByName(book.db, "Trip");
        Project holiday = ProjectDao.getByName(book.db, "Holiday");
        Transaction ride = book.expense(book.category(TransactionType.EXPENSE, "Transport").categoryId, 9);
        // Links the ride entry to Trip so the merge has an entry to move.
        book.db.execSQL("update UserTransaction set projectId=? where id=?", new Object[]{trip.id, ride.id});

        // Renaming Trip to the existing Holiday removes Trip and moves its entries to Holiday.
        longTap(projects, "Trip");
        tap(projects, R.drawable.ic_action_edit);
        enter("Holiday");
        confirm();
        assertNull(ProjectDao.getById(book.db, trip.id));
        assertEquals(holiday.id, TransactionDao.findById(book.db, ride.id).projectId);

        // Garden and Daily are selected together, and deleting marks both invisible rather than
        // removing their rows.
        longTap(projects, "Garden");
        tap(projects, "Daily");
        tap(projects, R.drawable.ic_action_trash);
        confirm();
        assertEquals(Visibility.INVISIBLE, ProjectDao.getByName(book.db, "Daily").visibility);
        assertEquals(Visibility.INVISIBLE, ProjectDao.getByName(book.db, "Garden").visibility);
        // 4 − 1 merged − 2 deleted = 1, which leaves Holiday.
        assertEquals("Project (1)", ((TextView) projects.findViewById(R.id.title_tv)).getText().toString());

        tap(projects, "Holiday");
        assertEquals(TransactionsActivity.class.getName(),
                shadowOf(projects).getNextStartedActivity().getComponent().getClassName());
    }
}
