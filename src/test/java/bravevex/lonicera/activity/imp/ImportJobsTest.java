/*
 * Robolectric tests for the CSV import screen and its template list, each built on a fresh
 * BookFixture that supplies the app and its database. setUp stores an empty template list, and the
 * assertions then expect four template names ahead of any the test saves. csv writes a temporary
 * file in a chosen charset, and pick hands that file to the screen as the result of its file
 * chooser. A test then maps each column through a dialog, imports, and checks the rows, accounts,
 * categories and templates that come out.
 */
package bravevex.lonicera.activity.imp;

import static bravevex.lonicera.activity.BookFixture.click;
import static bravevex.lonicera.activity.BookFixture.enter;
import static bravevex.lonicera.activity.BookFixture.longTap;
import static bravevex.lonicera.activity.BookFixture.tap;
import static bravevex.lonicera.activity.backup.BackupFixture.tapIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import bravevex.lonicera.activity.BookFixture;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.database.TransactionDao;
import bravevex.lonicera.importer.ImportConfig;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.TransactionType;

/**
 * The tall screen qualifier gives the import form enough height to lay out the fields the tests
 * tap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class ImportJobsTest {

    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so the CSV files never
     * leak between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BookFixture book;

    @Before
    public void setUp() throws Exception {
        // A new fixture per test, so the database counts asserted below start from the same state.
        book = new BookFixture();
        // Clears the saved templates, so the later index and list assertions do not depend on what
        // an earlier test saved.
        book.app.getSettings().saveImportConfigs(new ArrayList<>());
    }

    private File csv(String name, String text, String charset) throws Exception {
        // TemporaryFolder.newFile throws if the name already exists, so each call within one test
        // needs its own name.
        File file = tmp.newFile(name);
        // Encodes the text in the given charset, so the GBK case writes real GBK bytes that the
        // importer has to decode.
        Files.write(file.toPath(), text.getBytes(charset));
        return file;
    }

    private void pick(ImportActivity screen, File file) {
        // The click must come first: it starts the chooser for a result, and without it
        // getNextStartedActivityForResult returns null.
        click(screen, R.id.file_tv);
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        // Delivers RESULT_OK with the File under the "file" extra, as the chooser would, so the
        // screen's result handler reads it.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("file", file));
    }

    private List<String> templates() {
        List<String> names = new ArrayList<>();
        // Reads the names as the app lists them, which is why the saved template shows up after
        // the four earlier entries.
        for (ImportConfig config : book.app.getSettings().getImportConfigs(book.app)) {
            names.add(config.name);
        }
        return names;
    }

    // A file must be chosen; with its columns mapped, a UTF-8 file and a GBK file are imported (the
    // header and the row with a bad date left out), missing categories and accounts are made, and the
    // mapping is saved as a template.
    @Test
    public void csvFilesAreImportedThroughTheColumnMapping() throws Exception {
        // The fixture opens the activity directly, because Robolectric does not launch activities
        // from intents.
        ImportActivity screen = book.open(ImportActivity.class, new Intent());
        click(screen, R.id.import_btn);
        // Importing before a file is chosen only shows this toast and books nothing.
        assertEquals("Please select a file first", ShadowToast.getTextOfLatestToast());

        // Four data rows: the "not a date" row is expected to be dropped, and the quoted "airport,
        // late" checks that a comma inside quotes stays in the note.
        pick(screen, csv("bills.csv", "date,amount,parent,category,account,note\n"
                + "2024-03-05,-12.50,Food,Lunch,Cash,noodles\n2024-03-06,1200,Salary,,Bank,march\n"
                + "not a date,-3,Food,,Cash,bad\n2024-03-07,-45.10,Transport,Taxi,Credit card,\"airport, late\"\n", "UTF-8"));
        // The order of these fields matches the file's columns, so field i is mapped to "Column
        // i+1" (date to Column 1, and so on up to note to Column 6).
        int[] fields = {R.id.date_column_tv, R.id.amount_column_tv, R.id.parent_category_column_tv,
                R.id.category_column_tv, R.id.account_column_tv, R.id.note_column_tv};
        for (int i = 0; i < fields.length; i++) {
            click(screen, fields[i]);
            tapIn(false, "Column " + (i + 1));
        }
        click(screen, R.id.import_btn);
        // 4 data rows minus the bad date gives 3 transactions.
        assertEquals(3, TransactionDao.countAll(book.db));
        // The account named "Credit card" does not exist before the import, so it is created, and
        // the test expects the CREDIT type for it.
        assertEquals(AccountType.CREDIT, AccountDao.findByName(book.db, "Credit card").type);
        assertNotNull(book.category(TransactionType.EXPENSE, "Taxi"));
        // Saving the mapping asks for a name, and enter types "My bank" into that prompt.
        tapIn(false, "Save");
        enter("My bank");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // Index 4 is the first place after the four names listed before any save.
        assertEquals("My bank", templates().get(4));

        // The GBK file reuses the column mapping already set above, with no remapping. It has 2
        // good rows and 1 bad one.
        pick(screen, csv("gbk.csv", "日期,金额,大类,小类,账户,备注\n2024-04-01,-30,餐饮,午餐,现金,面条\n"
                + "坏日期,-1,餐饮,,现金,坏行\n2024-04-03,500,工资,,银行卡,四月\n", "GBK"));
        click(screen, R.id.import_btn);
        assertEquals("Transactions imported: 2", ShadowToast.getTextOfLatestToast());
        // 3 from the first file plus 2 from this one gives 5.
        assertEquals(5, TransactionDao.countAll(book.db));
        assertNotNull(book.category(TransactionType.EXPENSE, "午餐"));
        assertEquals(AccountType.DEBIT, AccountDao.findByName(book.db, "银行卡").type);
    }

    // A tapped template becomes the import screen's mapping; a deleted one is gone.
    @Test
    public void templatesArePickedAndDeleted() throws Exception {
        ImportActivity screen = book.open(ImportActivity.class, new Intent());
        // The change icon opens the template list screen.
        tap(screen, R.drawable.ic_change_black_24dp);
        assertEquals(ImportTemplateActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The template screen is built separately because Robolectric only records the start
        // intent and does not open the screen.
        ImportTemplateActivity templates = book.open(ImportTemplateActivity.class, new Intent());
        longTap(templates, "WeChat bills");
        // Delete is tapped twice, once to pick the action and once to confirm it, before the
        // "Deleted" toast appears.
        tapIn(true, "Delete");
        tapIn(false, "Delete");
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertNull(BookFixture.find(templates.getWindow().getDecorView(), "WeChat bills"));
        // Only three templates remain once "WeChat bills" is removed.
        assertEquals("[Custom, Exported transactions, Alipay bills]", templates().toString());

        tap(templates, "Alipay bills");
        // Tapping a template on the second screen changes the import screen opened earlier, so the
        // two screens share the chosen mapping through the app.
        assertEquals("Alipay bills", ((TextView) screen.findViewById(R.id.title_tv)).getText().toString());
        // After the deletion, index 2 is "Alipay bills", the same template tapped above.
        ImportConfig alipay = book.app.getSettings().getImportConfigs(book.app).get(2);
        assertEquals("Column " + alipay.amountColumn,
                ((TextView) screen.findViewById(R.id.amount_column_tv)).getText().toString());
    }
}
