/*
 * Removes a member from an account book. The caller supplies the book id through encryptValue and
 * the member id through setMemberId, and parseContent returns null.
 */
package bravevex.lonicera.member;

import bravevex.lonicera.api.UserRequest;

public class RemoveMemberRequest extends UserRequest<Void> {

    @Override
    public String getPath() {
        return "/account_book_member/remove";
    }

    @Override
    public int getMethod() {
        return 1;
    }

    /**
     * The id of the book.
     */
    public void encryptValue(String bookId) {
        putParam("bookId", bookId);
    }

    /**
     * The id of the member to remove.
     */
    public void setMemberId(long memberId) {
        // The member id is sent as decimal text, so 7 becomes "7".
        putParam("memberId", String.valueOf(memberId));
    }

    @Override
    public Void parseContent(int responseCode, Object content) {
        return parseVoidResponse(responseCode, content);
    }

    public Void parseVoidResponse(int responseCode, Object content) {
        return null;
    }
}
