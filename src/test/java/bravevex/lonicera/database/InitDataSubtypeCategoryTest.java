/*
 * Loads each seed file into a fresh in-memory Category table, for each seed asset folder and each
 * book type. It then asserts that every transaction subtype in three code ranges finds its
 * category there. The expend, income and transfer name arrays become categories of the matching
 * transaction type, and getCategory is called against that database.
 */
package bravevex.lonicera.database;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.storage.accountbook.AccountBookType;

@RunWith(RobolectricTestRunner.class)
public class InitDataSubtypeCategoryTest {

    // Borrowing, lending, reimbursement and the other subtypes look their category up by name at the
    // top level (the repayment screens assert it exists): every seed file of every book type holds them.
    @Test
    public void everySeedFileHoldsTheSubtypeCategories() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (String dir : new String[]{"account_book_init_data", "account_book_init_data_en"}) {
            for (AccountBookType bookType : AccountBookType.values()) {
                // Passing null creates an in-memory database, so each book type starts empty and
                // the database is discarded at close.
                SQLiteDatabase db = SQLiteDatabase.create(null);
                db.execSQL("CREATE TABLE Category(id long primary key, parentId long, name text, type integer,"
                        + " visibility integer, isDeprecated integer, orderNumber integer, createTime integer, updateTime integer,"
                        + " accessTime integer, nParentName text, nParentVisibility integer, nChildCount integer,"
                        + " nTransactionCount integer, nLastTransactionAmount double)");
                InputStream in = context.getAssets().open(dir + "/" + bookType.name().toLowerCase() + ".txt");
                // The \A delimiter makes the Scanner return the whole stream as one token, which
                // is the full file text.
                JSONObject data = new JSONObject(new Scanner(in, "utf-8").useDelimiter("\\A").next());
                in.close();
                String[] keys = {"expend", "income", "transfer"};
                TransactionType[] types = {TransactionType.EXPENSE, TransactionType.INCOME, TransactionType.TRANSFER};
                for (int k = 0; k < keys.length; k++) {
                    JSONArray names = data.getJSONArray(keys[k]);
                    for (int i = 0; i < names.length(); i++) {
                        // Ids are 1000 times the type's position plus the name's index; for
                        // example, the third income name gets 2002. Ids stay distinct across the
                        // three arrays as long as each array has fewer than 1000 names.
                        CategoryDao.insert(db, new Category2(1000 * (k + 1) + i, names.getString(i), types[k], i, -1));
                    }
                }
                for (TransactionSubtype subtype : TransactionSubtype.values()) {
                    int code = subtype.code;
                    // Only subtypes with codes 20 to 23, 40 to 43 and 61 to 66 are checked; all
                    // other subtypes are skipped.
                    if ((code >= 20 && code <= 23) || (code >= 40 && code <= 43) || (code >= 61 && code <= 66)) {
                        assertNotNull(dir + "/" + bookType + " " + subtype, subtype.getCategory(context, db));
                    }
                }
                db.close();
            }
        }
    }
}
