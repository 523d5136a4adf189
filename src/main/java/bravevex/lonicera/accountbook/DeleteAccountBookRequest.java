/*
 * Deletes an account book by id: encryptValue puts the given id under the id parameter, and
 * parseContent yields null whatever the server returns.
 */
package bravevex.lonicera.accountbook;

import bravevex.lonicera.api.UserRequest;

public class DeleteAccountBookRequest extends UserRequest<Void> {
    private static final String BOOK_ID = "id";

    @Override
    public String getPath() {
        return "/account_book/delete";
    }

    @Override
    public int getMethod() {
        // Method code 1, overriding BaseRequest's default of 0.
        return 1;
    }

    /**
     * the id of the account book to be deleted.
     *
     * @param id Account book id
     */
    public void encryptValue(String id) {
        putParam(BOOK_ID, id);
    }

    @Override
    public Void parseContent(int responseCode, Object content) {
        return parseVoidResponse(responseCode, content);
    }

    public Void parseVoidResponse(int responseCode, Object content) {
        return null;
    }
}
