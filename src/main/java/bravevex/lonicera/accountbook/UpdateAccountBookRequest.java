/*
 * Builds the request that updates an existing account book: setCache stores the book's JSON text
 * under the book parameter, and parseContent returns null for every response.
 */
package bravevex.lonicera.accountbook;

import bravevex.lonicera.api.UserRequest;
import bravevex.lonicera.storage.accountbook.AccountBook;

import org.json.JSONException;

public class UpdateAccountBookRequest extends UserRequest<Void> {
    private static final String BOOK = "book";

    @Override
    public String getPath() {
        return "/account_book/update";
    }

    @Override
    public int getMethod() {
        // Method code 1, overriding BaseRequest's default of 0.
        return 1;
    }

    /**
     * Set the account book to update.
     *
     * @param book Account book
     */
    public void setCache(AccountBook book) {
        // On JSONException the stack trace is printed and the book parameter is left unset.
        try {
            putParam(BOOK, book.toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Void parseContent(int responseCode, Object content) {
        return parseVoidResponse(responseCode, content);
    }

    public Void parseVoidResponse(int responseCode, Object content) {
        return null;
    }
}
