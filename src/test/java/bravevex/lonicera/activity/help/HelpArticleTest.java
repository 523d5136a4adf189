/*
 * Robolectric tests of the help articles, run under ServerTest, which answers the article calls.
 * One account writes two articles, edits one title from its detail screen, and deletes the other
 * by long press. A second account sees no add button and no edit action. write and list each build
 * a fresh screen and wait for the server work to finish, and TestApp.reset signs out after each
 * test.
 */
package bravevex.lonicera.activity.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.buxiang.jizhang.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bravevex.lonicera.ServerTest;
import bravevex.lonicera.TestApp;
import bravevex.lonicera.Ui;

/** Reading help articles; writing, editing and deleting them as the operator. */
@RunWith(RobolectricTestRunner.class)
public class HelpArticleTest extends ServerTest {

    @After
    public void signOut() {
        // Signs out so the next test's sign-in starts with no user.
        TestApp.reset();
    }

    private static void write(HelpArticleListActivity list, String title, String content) throws Exception {
        Ui.press(list.findViewById(R.id.add_iv));
        // Opens the editor the list just started, as Robolectric does not start it by itself.
        AddHelpArticleActivity add = Ui.open(list, AddHelpArticleActivity.class);
        ((EditText) add.findViewById(R.id.name_et)).setText(title);
        ((EditText) add.findViewById(R.id.content_et)).setText(content);
        Ui.tapIcon(add, R.drawable.ic_done_white_24dp);
        // The editor finishes only once the save has completed, so waiting here orders the
        // following writes and reads.
        Ui.waitFor(add::isFinishing);
    }

    private static HelpArticleListActivity list() throws Exception {
        // A new list activity loads the articles again, which is how later steps see writes made
        // since the last one.
        HelpArticleListActivity list = Robolectric.buildActivity(HelpArticleListActivity.class).setup().get();
        Ui.settle();
        return list;
    }

    @Test
    public void operatorWritesArticlesThatReadersOpen() throws Exception {
        TestApp.signIn("developer@mail.example", "secret1");
        HelpArticleListActivity list = list();
        write(list, "Budgets", "Set a monthly budget\nper category");
        write(list, "Backups", "Back up weekly");

        list = list();
        assertTrue(Ui.shows(list, "Budgets") && Ui.shows(list, "Backups"));
        Ui.tap(list, "Budgets");
        HelpArticleDetailActivity detail = Ui.open(list, HelpArticleDetailActivity.class);
        // The article body keeps its line break on the detail screen.
        assertEquals("Set a monthly budget\nper category", Ui.text(detail, R.id.question_content_tv));

        Ui.tapIcon(detail, R.drawable.ic_action_edit);
        AddHelpArticleActivity edit = Ui.open(detail, AddHelpArticleActivity.class);
        ((EditText) edit.findViewById(R.id.name_et)).setText("Monthly budgets");
        // Only the title changes; the content is left as written.
        Ui.tapIcon(edit, R.drawable.ic_done_white_24dp);
        Ui.waitFor(edit::isFinishing);

        list = list();
        assertTrue(Ui.shows(list, "Monthly budgets"));
        // A long press asks for confirmation, and OK deletes the article.
        Ui.longPress(list, "Backups");
        Ui.tap(list, "OK");
        // The test waits for the list screen to finish before building a fresh list to check.
        Ui.waitFor(list::isFinishing);
        assertFalse(Ui.shows(list(), "Backups"));
    }

    @Test
    public void otherUsersReadButCannotWrite() throws Exception {
        TestApp.signIn("reader@mail.example", "secret1");
        HelpArticleListActivity list = list();
        // The add button is hidden outright for this account, not merely disabled.
        assertEquals(View.GONE, list.findViewById(R.id.add_iv).getVisibility());
        Intent article = new Intent(Ui.app(), HelpArticleDetailActivity.class)
                .putExtra("article", new bravevex.lonicera.model.Notice());
        HelpArticleDetailActivity detail = Robolectric.buildActivity(HelpArticleDetailActivity.class, article).setup().get();
        assertFalse(Ui.shows(detail, "Edit"));
    }
}
