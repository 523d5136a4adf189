/*
 * Manages tags through the tag screen on a `BookFixture` book, tapping and entering text as a user
 * would. Names are checked against what `TagDao` has stored. Deleting keeps the row and sets its
 * `checked` flag, and adding that name again clears the flag.
 */
package bravevex.lonicera.activity.tag;

import static bravevex.lonicera.activity.BookFixture.click;
import static bravevex.lonicera.activity.BookFixture.confirm;
import static bravevex.lonicera.activity.BookFixture.enter;
import static bravevex.lonicera.activity.BookFixture.longTap;
import static bravevex.lonicera.activity.BookFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import bravevex.lonicera.activity.BookFixture;
import bravevex.lonicera.database.TagDao;

@RunWith(RobolectricTestRunner.class)
public class TagActivityTest {

    // Add (not empty, not twice), a rename onto a taken name is refused, two selected are deleted
    // (and stay deleted through the refresh), adding a deleted name revives it.
    @Test
    public void tagsAreAddedRenamedAndDeleted() throws Exception {
        BookFixture book = new BookFixture();
        TagActivity tags = book.open(TagActivity.class, new Intent());
        // An empty name is refused. The title count after the loop shows which of the other names
        // were added.
        for (String name : new String[]{"", "later", "Cash", "trip"}) {
            click(tags, R.id.fab);
            enter(name);
        }
        assertEquals("Tag (5)", ((TextView) tags.findViewById(R.id.title_tv)).getText().toString());

        // A long tap selects "later", so the edit action applies to it. A rename to a name already
        // in use must be refused with a toast.
        longTap(tags, "later");
        tap(tags, R.drawable.ic_action_edit);
        enter("Cash");
        assertEquals("The tag already exists", ShadowToast.getTextOfLatestToast());
        tap(tags, R.drawable.ic_action_edit);
        enter("soon");
        assertNotNull(TagDao.findByName(book.db, "soon"));

        // The long tap starts selection on "soon", and the plain tap adds "Online" to it, so the
        // trash action deletes both.
        longTap(tags, "soon");
        tap(tags, "Online");
        tap(tags, R.drawable.ic_action_trash);
        confirm();
        // The deleted tag is still stored, with `checked` set, and the title drops from 5 to 3.
        assertTrue(TagDao.findByName(book.db, "Online").checked);
        assertEquals("Tag (3)", ((TextView) tags.findViewById(R.id.title_tv)).getText().toString());
        click(tags, R.id.fab);
        enter("Online"); // a deleted tag's name brings it back
        assertFalse(TagDao.findByName(book.db, "Online").checked);
    }
}
