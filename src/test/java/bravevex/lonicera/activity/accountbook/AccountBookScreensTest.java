/*
 * Robolectric tests of the account book screens for a signed-out user. They cover listing and
 * switching books, creating a book from a template, and editing its name, currency and cover. They
 * also cover the dashboard's figures, the month start, export, reset and delete, and the links to
 * each of the book's lists. Before each test the user is cleared and the template assets are
 * copied. Screens are driven through the shared Ui helpers. A screen opened for a result is
 * answered by handing the activity its last started intent together with a reply intent built
 * here.
 */
package bravevex.lonicera.activity.accountbook;

import static bravevex.lonicera.Ui.app;
import static bravevex.lonicera.Ui.longPress;
import static bravevex.lonicera.Ui.open;
import static bravevex.lonicera.Ui.press;
import static bravevex.lonicera.Ui.shows;
import static bravevex.lonicera.Ui.started;
import static bravevex.lonicera.Ui.tap;
import static bravevex.lonicera.Ui.tapIcon;
import static bravevex.lonicera.Ui.text;
import static bravevex.lonicera.Ui.toast;
import static bravevex.lonicera.Ui.waitFor;
import static bravevex.lonicera.Ui.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.buxiang.jizhang.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bravevex.lonicera.activity.setting.OptionActivity;
import bravevex.lonicera.database.CategoryDao;
import bravevex.lonicera.database.TagDao;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.storage.accountbook.AccountBookDao;
import bravevex.lonicera.storage.accountbook.AccountBookType;
import bravevex.lonicera.template.AccountBookTemplates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The account book screens on this device, without an account. */
@RunWith(RobolectricTestRunner.class)
public class AccountBookScreensTest {

    /** What the welcome screen does on the first start; no one is signed in. */
    @Before
    public void firstStart() {
        app().getSettings().clearUser();
        AccountBookTemplates.copyTemplateAssets(app());
    }

    /** The dashboard, once its figures have loaded (a wait dialog covers it until then). */
    static AccountBookDetailActivity dashboard() throws Exception {
        AccountBookDetailActivity detail = Robolectric.buildActivity(AccountBookDetailActivity.class).setup().get();
        // The tag line stays empty until the figures arrive, so waiting on it means the
        // dashboard's texts can be read.
        waitFor(() -> text(detail, R.id.tag_tv).length() > 0);
        return detail;
    }

    private static AccountBook book() {
        // Each call asks the application again, so assertions see the current book after a switch
        // or an update.
        return app().getCurrentBook();
    }

    private static void addTrip() {
        // Adds a second book with id trip, shown as Trip, of travel type in EUR, saved straight
        // into the default database so the list has two entries.
        AccountBookDao.save(app().getDefaultDatabase(),
                new AccountBook("trip", 0, "Trip", AccountBookType.TRAVEL, null, null, false, "EUR", "Rome"));
    }

    /** Answers the screen the activity opened for a result. */
    private static void answer(Activity activity, Intent data) {
        // getNextStartedActivity consumes the intent it returns, so each call answers one opened
        // screen. Answers must follow the order in which the screens were opened.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, data);
    }

    private static Intent currency(String code) {
        // The currency chooser replies with a list under the currencies extra; a single entry
        // picks that currency.
        return new Intent().putExtra("currencies",
                new ArrayList<Currency>(Arrays.asList(Currencies.getCurrency(app(), code))));
    }

    // The list shows every book; tapping another one makes it the current book.
    @Test
    public void switchBook() throws Exception {
        book();
        addTrip();
        AccountBookDetailActivity detail = dashboard();
        tapIcon(detail, R.drawable.ic_change_black_24dp);
        AccountBookListActivity list = open(detail, AccountBookListActivity.class);
        tap(list, "Trip");
        // The id check shows the tapped row became the current book, and the list closes itself
        // afterwards.
        assertEquals("trip", book().id);
        assertTrue(list.isFinishing());
    }

    // A template fills the new book, which gets the categories of its type; a description is required.
    @Test
    public void createBookFromTemplate() throws Exception {
        book();
        AccountBookListActivity list = Robolectric.buildActivity(AccountBookListActivity.class).setup().get();
        tapIcon(list, R.drawable.ic_add_black_24dp);
        ChooseTemplateActivity templates = open(list, ChooseTemplateActivity.class);
        tap(templates, "Travel");
        AccountBookAddActivity add = open(templates, AccountBookAddActivity.class);
        // The Travel template fills in the book type before anything is typed.
        assertEquals("Travel", text(add, R.id.type_tv));
        ((EditText) add.findViewById(R.id.name_et)).setText("Rome 2025");
        ((EditText) add.findViewById(R.id.description_et)).setText("");
        tapIcon(add, R.drawable.ic_done_white_24dp);
        // An empty description is refused with a toast and nothing is saved; the second tap below
        // then goes through.
        assertEquals("Please enter a description", toast());
        ((EditText) add.findViewById(R.id.description_et)).setText("Two weeks");
        tapIcon(add, R.drawable.ic_done_white_24dp);
        waitForToast("Account book added on this device");
        List<AccountBook> books = AccountBookDao.queryAll(app().getDefaultDatabase());
        // The order returned by queryAll is not relied on; the new book is picked from the two by
        // its name.
        AccountBook created = books.get(0).name.equals("Rome 2025") ? books.get(0) : books.get(1);
        assertEquals(2, books.size());
        assertEquals(AccountBookType.TRAVEL, created.type);
        // The new book has its own database, looked up by the book id, and it must hold 29 visible
        // categories.
        assertEquals(29, CategoryDao.countVisible(app().getMainDatabaseByName(created.id)));
    }

    // The dashboard's edit button opens the book; a new name and currency are saved.
    @Test
    public void editBook() throws Exception {
        AccountBookDetailActivity detail = dashboard();
        tapIcon(detail, R.drawable.ic_action_edit);
        AccountBookAddActivity edit = open(detail, AccountBookAddActivity.class);
        // The default book is named Default book and uses US Dollar, the row the tap below relies
        // on.
        assertEquals("Default book", text(edit, R.id.name_et));
        ((EditText) edit.findViewById(R.id.name_et)).setText("Family");
        tap(edit, "US Dollar");
        // Tapping the currency row opened the chooser; this replies with Euro, and the text view
        // shows it before saving.
        answer(edit, currency("EUR"));
        assertEquals("Euro", text(edit, R.id.currency_tv));
        tapIcon(edit, R.drawable.ic_done_white_24dp);
        waitForToast("Account book updated");
        assertEquals("Family", book().name);
        assertEquals("EUR", book().currencyCode);
    }

    // A picked file that is no picture gives an error; a picked picture stays chosen when the screen is rebuilt and is saved.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickACover() throws Exception {
        // Kept as an ActivityController rather than the activity, so the screen can be recreated
        // later in the test.
        ActivityController<AccountBookAddActivity> screen = Robolectric.buildActivity(AccountBookAddActivity.class,
                new Intent(app(), AccountBookAddActivity.class).putExtra("id", book().id)).setup();
        // Picking from the gallery needs the storage permissions.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File text = bravevex.lonicera.activity.transactions.Ui.image("note.png");
        // The file has a picture name but text content, so the crop step cannot read it.
        Files.write(text.toPath(), "not a picture".getBytes());
        pickCover(screen.get(), text);
        // The failed crop only shows a toast, and the same screen takes a second pick.
        waitForToast("The image could not be cropped");
        pickCover(screen.get(), bravevex.lonicera.activity.transactions.Ui.image("cover.png"));
        // Waits until the archived flag of the screen's private book field is set, then rebuilds
        // the screen to show the choice survives recreation.
        waitFor(() -> ReflectionHelpers.<AccountBook>getField(screen.get(), "book").archived);
        screen.recreate();
        tapIcon(screen.get(), R.drawable.ic_done_white_24dp);
        waitForToast("Account book updated");
        // The saved cover URI must point at a non-empty file.
        assertTrue(new File(Uri.parse(book().coverUri).getPath()).length() > 0);
    }

    /** Picks the picture as the cover, through the gallery and the crop screen. */
    static void pickCover(AccountBookAddActivity edit, File picture) {
        // Pressing the cover offers picture sources; Gallery opens the picker for a result.
        press(edit.findViewById(R.id.cover_iv));
        tap(edit, "Gallery");
        // The picker answers with a list of paths. The next answer replies to the crop screen that
        // the pick opened, with resultUri pointing at the same file.
        answer(edit, new Intent().putStringArrayListExtra("paths", new ArrayList<>(Arrays.asList(picture.getPath()))));
        answer(edit, new Intent().putExtra("resultUri", Uri.fromFile(picture)));
    }

    // The dashboard shows the book, its totals and counts.
    @Test
    public void showDashboard() throws Exception {
        // An extra tag is added before the dashboard loads.
        TagDao.insert(app().getCurrentDatabase(), new Category(TagDao.generateId(app().getCurrentDatabase()), "Gift"));
        AccountBookDetailActivity detail = dashboard();
        assertEquals("Default book", text(detail, R.id.title_tv));
        // The tag line ends with the book's mode, type and currency.
        assertTrue(text(detail, R.id.tag_tv).endsWith("Offline  Standard  US Dollar"));
        // With no entries the total assets read $0.
        assertEquals("$0", text(detail, R.id.total_assets_tv));
        assertTrue(shows(detail, "4"));
    }

    // A manager picks the month start day from the list; the book keeps it.
    @Test
    public void setMonthStart() throws Exception {
        AccountBookDetailActivity detail = dashboard();
        tap(detail, "Month starts on");
        // The first tap opens the list of days and the second picks day 10. The book, the text
        // view and a toast all reflect it without any further save.
        tap(detail, "10");
        assertEquals(10, book().getMonthStart());
        assertEquals("10", text(detail, R.id.month_start_tv));
        assertEquals("Account book updated", toast());
    }

    // The options screen changes the book currency through the currency chooser.
    @Test
    public void changeCurrency() {
        OptionActivity options = Robolectric.buildActivity(OptionActivity.class).setup().get();
        tap(options, "Account book currency");
        // The options screen opened the currency chooser; the JPY reply changes the current book
        // at once.
        answer(options, currency("JPY"));
        assertEquals("JPY", book().currencyCode);
    }

    // The whole book is written as CSV into the folder picked in the file chooser.
    @Test
    public void exportBook() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AccountBookDetailActivity detail = dashboard();
        tap(detail, "Export transactions");
        File folder = Files.createTempDirectory("export").toFile();
        // The file chooser answers with a folder under the file extra; exactly one file, ending in
        // .csv, must be written there.
        answer(detail, new Intent().putExtra("file", folder));
        waitForToast("Exported");
        assertEquals(1, folder.listFiles().length);
        assertTrue(folder.listFiles()[0].getName().endsWith(".csv"));
    }

    // A reset wipes the book and seeds it again.
    @Test
    public void resetBook() throws Exception {
        // A Gift tag is added so the reset has something to wipe.
        TagDao.insert(app().getCurrentDatabase(), new Category(TagDao.generateId(app().getCurrentDatabase()), "Gift"));
        AccountBookDetailActivity detail = dashboard();
        tap(detail, "Reset account book");
        tap(detail, "Reset");
        assertEquals("Reset completed", toast());
        // After the reset only the seeded tags remain, 3 active ones, and the added Gift tag is
        // gone.
        assertEquals(3, TagDao.countActive(app().getCurrentDatabase()));
        assertNull(TagDao.findByName(app().getCurrentDatabase(), "Gift"));
    }

    // The last book cannot go; another one is deleted from the list's long-press menu.
    @Test
    public void deleteBook() throws Exception {
        AccountBookDetailActivity detail = dashboard();
        tap(detail, "Delete account book");
        tap(detail, "Delete");
        // With the default book as the only one, deletion is refused with this toast.
        assertEquals("At least one account book must be kept", toast());
        addTrip();
        AccountBookListActivity list = Robolectric.buildActivity(AccountBookListActivity.class).setup().get();
        longPress(list, "Trip");
        tap(list, "Delete");
        // The first Delete is the item of the long-press menu; the second confirms the dialog.
        tap(list, "Delete");
        assertEquals("Deleted", toast());
        // Only the default book is left after deleting the trip.
        assertEquals(1, AccountBookDao.count(app().getDefaultDatabase()));
    }

    // Each line of the dashboard opens the book's list of that data.
    @Test
    public void dashboardOpensTheBooksLists() throws Exception {
        AccountBookDetailActivity detail = dashboard();
        // Each pair holds a line's text and the class name that started should report, relative to
        // the app package.
        String[][] lines = {{"Transactions", ".activity.transactions.TransactionsActivity"},
                {"Project", ".activity.project.ProjectActivity"}, {"Category", ".activity.category.CategoryManageActivity"},
                {"Merchant", ".activity.merchant.MerchantActivity"}, {"Tag", ".activity.tag.TagActivity"},
                {"Recurring transactions", ".activity.cycle.CycleTransactionActivity"},
                {"Borrowing", ".activity.repayment.RepaymentListActivity"}, {"Contacts", ".activity.repayment.BlenderListActivity"}};
        for (String[] line : lines) {
            tap(detail, line[0]);
            // The line's text is the assertion message, so a failure names the line that opened
            // the wrong screen.
            assertEquals(line[0], line[1], started(detail));
        }
        // The import line needs the storage permissions before it opens its screen.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(detail, "Import");
        assertEquals(".activity.imp.ImportActivity", started(detail));
    }
}
