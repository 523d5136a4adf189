/*
 * Seeds account books. createDefaultAccountBook inserts a first book from the default template
 * when none exists, then starts InitAccountBookTask for it. importInitialData fills a book's
 * database with categories, projects and tags read from a JSON asset chosen by book type and
 * device language. All of one file's inserts share a single transaction, so a failure part-way
 * leaves none of them.
 */
package bravevex.lonicera.database;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;

import com.buxiang.jizhang.R;

import java.io.IOException;
import java.io.InputStream;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.storage.accountbook.AccountBookDao;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.task.InitAccountBookTask;
import bravevex.lonicera.template.AccountBookTemplate;
import bravevex.lonicera.template.AccountBookTemplates;
import bravevex.lonicera.util2.FileUtils2;
import bravevex.lonicera.util2.LocaleUtils2;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountBookInitializer {
    /**
     * The asset path is built from the lower-cased enum name of the book's type, read as UTF-8
     * text from account_book_init_data/ when the locale is Chinese and from
     * account_book_init_data_en/ otherwise. Each of the keys expend, income, transfer, project and
     * tag is optional, and an absent key simply inserts nothing of that kind.
     */
    public static void importInitialData(Context context, AccountBook book, SQLiteDatabase db) {
        AssetManager assetManager = context.getAssets();
        InputStream is = null;
        try {
            String fileName;
            String bookTypeName = book.type.name().toLowerCase();
            if (LocaleUtils2.isChinese(context)) {
                fileName = "account_book_init_data/" + bookTypeName + ".txt";
            } else {
                fileName = "account_book_init_data_en/" + bookTypeName + ".txt";
            }

            is = assetManager.open(fileName);
            String data = FileUtils2.readText(is, "utf-8");

            JSONObject jobj = new JSONObject(data);
            // If any JSON or DAO call throws, setTransactionSuccessful is skipped and
            // endTransaction rolls back every insert. The outer catch then prints the error and
            // the method returns normally.
            db.beginTransaction();
            try {
                if (jobj.has("expend")) {
                    JSONArray jarr = jobj.getJSONArray("expend");
                    // Ids come from array position: expense entry i gets 9000+i, income 8000+i and
                    // transfer 7000+i, so the three category ranges stay apart for arrays of up to
                    // 1000 entries. Projects and tags also start at 9000, but they go to their own
                    // tables.
                    for (int i = 0; i < jarr.length(); i++) {
                        String categoryName = jarr.getString(i);
                        Category2 category = new Category2(9000 + i, categoryName, TransactionType.EXPENSE, i, -1);
                        CategoryDao.insert(db, category);
                    }
                }

                if (jobj.has("income")) {
                    JSONArray jarr = jobj.getJSONArray("income");
                    for (int i = 0; i < jarr.length(); i++) {
                        String categoryName = jarr.getString(i);
                        Category2 category = new Category2(8000 + i, categoryName, TransactionType.INCOME, i, -1);
                        CategoryDao.insert(db, category);
                    }
                }

                if (jobj.has("transfer")) {
                    JSONArray jarr = jobj.getJSONArray("transfer");
                    for (int i = 0; i < jarr.length(); i++) {
                        String categoryName = jarr.getString(i);
                        String parentCategoryName = null;
                        long parentCategoryId = -1;
                        // an entry of the form "parent-child" is placed under an existing transfer category
                        int index = categoryName.indexOf('-');
                        // index > 0 requires a non-empty parent: "Bank-Savings" becomes child
                        // "Savings" under parent "Bank", while "-Savings" or "Savings" stays as
                        // given. Only the first '-' splits, so "A-B-C" gives parent "A" and child
                        // "B-C". When no transfer category of that name is found, parentCategoryId
                        // stays -1, the value expense and income entries use, so a parent should
                        // appear earlier in the array than its children.
                        if (index > 0) {
                            parentCategoryName = categoryName.substring(0, index);
                            categoryName = categoryName.substring(index + 1);
                            Category2 parentCategory = CategoryDao.findTopLevelByName(db, TransactionType.TRANSFER, parentCategoryName);
                            if (parentCategory != null) {
                                parentCategoryId = parentCategory.categoryId;
                            }
                        }
                        Category2 category = new Category2(7000 + i, categoryName, TransactionType.TRANSFER, i, parentCategoryId);
                        CategoryDao.insert(db, category);
                    }
                }

                if (jobj.has("project")) {
                    JSONArray jarr = jobj.getJSONArray("project");
                    for (int i = 0; i < jarr.length(); i++) {
                        String projectName = jarr.getString(i);
                        Project project = new Project(9000 + i, projectName);
                        ProjectDao.insert(db, project);
                    }
                }

                if (jobj.has("tag")) {
                    JSONArray jarr = jobj.getJSONArray("tag");
                    for (int i = 0; i < jarr.length(); i++) {
                        String tagName = jarr.getString(i);
                        Category tag = new Category(9000 + i, tagName);
                        TagDao.insert(db, tag);
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed whether reading and inserting succeeded or not; a failure to close is only
            // printed.
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns at once when the database already holds any account book, so repeated calls create
     * the default book at most once.
     */
    public static void createDefaultAccountBook(LoniceraApplication app, SQLiteDatabase db, long userId) {
        int account_book_count = AccountBookDao.count(db);
        if (account_book_count > 0) {
            return;
        }

        AccountBookTemplate template = AccountBookTemplates.getDefaultTemplate(app);
        // The new book takes a generated id, the localized default name, the default template's
        // type, cover, logo and description, and the locale's currency code.
        AccountBook book = new AccountBook(AccountBookDao.generateUniqueId(db),
                userId, app.getString(R.string.accountbook_default),
                template.type, template.coverUri, template.logoUri, false,
                LocaleUtils2.getLocaleCurrencyCode(app), template.description);
        AccountBookDao.insert(db, book);
        // The task is given the book only after its row has been inserted.
        new InitAccountBookTask(app, book).execute();
    }
}
