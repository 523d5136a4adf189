/*
 * Fetches account books and turns the response into AccountBook objects. parseContent hands off to
 * parseAccountBooks, which reads the accountBooks array from a JSON object body and converts each
 * element with AccountBook.fromJson, keeping the server's order.
 */
package bravevex.lonicera.accountbook;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.api.UserRequest;
import bravevex.lonicera.storage.accountbook.AccountBook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAccountBooksRequest extends UserRequest<List<AccountBook>> {

    private static final String ACCOUNT_BOOKS = "accountBooks";

    @Override
    public String getPath() {
        return "/account_book/get_account_books";
    }

    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public List<AccountBook> parseContent(int responseCode, Object content) throws JSONException {
        return parseAccountBooks(responseCode, content);
    }

    public List<AccountBook> parseAccountBooks(int responseCode, Object content)
            throws JSONException {
        // A code other than 200, or a body that is not a JSONObject, yields null rather than an
        // empty list. Callers must therefore tell failure (null) apart from having no books (an
        // empty list).
        if (responseCode != 200 || content == null || !(content instanceof JSONObject)) {
            return null;
        }
        JSONObject contentJson = (JSONObject) content;
        // A missing key also yields null, while a present but empty array gives an empty list.
        if (!contentJson.has(ACCOUNT_BOOKS)) {
            return null;
        }
        JSONArray accountBookList = contentJson.getJSONArray(ACCOUNT_BOOKS);
        List<AccountBook> accountBooks = new ArrayList<>();
        for (int i = 0; i < accountBookList.length(); i++) {
            // getJSONObject throws JSONException for an element that is not an object, and that
            // exception leaves parseContent.
            accountBooks.add(AccountBook.fromJson(accountBookList.getJSONObject(i)));
        }
        return accountBooks;
    }

}
