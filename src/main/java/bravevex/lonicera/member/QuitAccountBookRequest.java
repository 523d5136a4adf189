/*
 * Leaves an account book: encryptValue puts the book id under bookId, and parseContent returns
 * null for any response.
 */
package bravevex.lonicera.member;

import bravevex.lonicera.api.UserRequest;

public class QuitAccountBookRequest extends UserRequest<Void> {

    @Override
    public String getPath() {
        return "/account_book_member/quit";
    }

    @Override
    public int getMethod() {
        // Method code 1, overriding BaseRequest's default of 0.
        return 1;
    }

    /**
     * The id of the book to quit.
     */
    public void encryptValue(String bookId) {
        putParam("bookId", bookId);
    }

    @Override
    public Void parseContent(int responseCode, Object content) {
        return parseVoidResponse(responseCode, content);
    }

    public Void parseVoidResponse(int responseCode, Object content) {
        return null;
    }
}
