/*
 * Tests CSV import and bill import. CsvImporter reads a file with the columns set by config(). It
 * must skip the header and a row with an unreadable date, keep quoted fields that contain commas
 * whole, and parse grouped amounts such as 1,200.00. It must also pick the type from the amount's
 * sign and read a time that follows a labelled date. A separate test feeds two rows for a hidden
 * account's name through BillImporter and checks that one new account row results.
 */
package bravevex.lonicera.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.database.AccountDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountType;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;

@RunWith(RobolectricTestRunner.class)
public class CsvImporterTest {

    /**
     * A fresh temporary folder for each test, removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Column numbers start at 1 here, matching the six columns of the test files. Project and
     * merchant are set to 0, and the test files have no columns for them.
     */
    private ImportConfig config() {
        ImportConfig config = new ImportConfig();
        // The tests expect FOLLOW_AMOUNT to make a negative amount an expense and a positive one
        // an income.
        config.typeParsePolicy = TypeParsePolicy.FOLLOW_AMOUNT;
        config.datePostedColumn = 1;
        config.amountColumn = 2;
        config.parentCategoryColumn = 3;
        config.categoryColumn = 4;
        config.accountColumn = 5;
        config.noteColumn = 6;
        config.projectColumn = 0;
        config.merchantColumn = 0;
        return config;
    }

    // A header row and a row whose date cannot be read are dropped; the other rows keep their fields.
    @Test
    public void importsGoodRowsAndDropsBadDateAndHeader() throws Exception {
        File csv = tmp.newFile("bills.csv");
        // Lines end with CRLF. The quoted note and the quoted amount each hold a comma that must
        // not split the field.
        Files.write(csv.toPath(), ("date,amount,parent,category,account,note\r\n"
                + "2024-03-05,-12.50,Food,Lunch,Cash,\"noodles, large\"\r\n"
                + "not a date,-3,Food,,Cash,x\r\n"
                + "2024-03-06,\"1,200.00\",Salary,,Bank,march\r\n").getBytes(StandardCharsets.UTF_8));

        List<ImportRecord> records = new CsvImporter(RuntimeEnvironment.getApplication(), csv, config()).importRecords();

        assertEquals(2, records.size());
        ImportRecord lunch = records.get(0);
        assertEquals(TransactionType.EXPENSE, lunch.type);
        assertEquals(-12.5, lunch.amount, 0.001);
        assertEquals("Food", lunch.parentCategoryName);
        assertEquals("Lunch", lunch.categoryName);
        assertEquals("Cash", lunch.accountName);
        assertEquals("noodles, large", lunch.note);
        Calendar c = Calendar.getInstance();
        // datePosted is in seconds, hence the factor of 1000 for Calendar.
        c.setTimeInMillis(lunch.datePosted * 1000L);
        assertEquals(2024, c.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
        assertEquals(5, c.get(Calendar.DAY_OF_MONTH));

        // A parent without a child becomes the category itself.
        ImportRecord salary = records.get(1);
        assertEquals(TransactionType.INCOME, salary.type);
        assertEquals(1200, salary.amount, 0.001);
        assertEquals("Salary", salary.categoryName);
        assertNull(salary.parentCategoryName);
    }

    // A label before the date must not make the date's digits read as the time.
    @Test
    public void timeAfterALabelledDateIsKept() throws Exception {
        File csv = tmp.newFile("timed.csv");
        // One data row and no header; the label Paid comes before the date, and the time 14:30
        // comes after it.
        Files.write(csv.toPath(), "Paid 2024-03-05 14:30,-8,Food,Lunch,Cash,x\r\n".getBytes(StandardCharsets.UTF_8));

        List<ImportRecord> records = new CsvImporter(RuntimeEnvironment.getApplication(), csv, config()).importRecords();

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(records.get(0).datePosted * 1000L);
        assertEquals(5, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(14, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, c.get(Calendar.MINUTE));
    }

    // Rows for the name of a deleted account go to one new account beside it, not to one account each.
    @Test
    public void rowsForADeletedAccountShareOneNewAccount() {
        LoniceraApplication app = (LoniceraApplication) RuntimeEnvironment.getApplication();
        SQLiteDatabase db = app.getCurrentDatabase();
        // The hidden Wallet plays the part of the deleted account.
        AccountDao.insertAccount(db, new Account(db, AccountDao.nextUnusedId(db), "Wallet", AccountType.CASH, 0, Visibility.INVISIBLE, "USD"));
        BillImporter importer = new BillImporter(app, db);
        for (int i = 0; i < 2; i++) {
            ImportRecord row = new ImportRecord();
            row.type = TransactionType.EXPENSE;
            row.amount = -5;
            row.accountName = "Wallet";
            // Both rows name the same account, so the second row must reuse the account created
            // for the first.
            importer.importRecord(row, "USD");
        }
        // Exactly one Wallet row with visibility 0 must exist after both imports.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "Account", "name=? and visibility=0", new String[]{"Wallet"}));
    }
}
