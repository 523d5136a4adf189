/*
 * Changes a member's role in an account book. encryptValue sets bookId, setMemberId sends the
 * member id as decimal text, and setRole sends the role's numeric value. parseContent returns null
 * for every response.
 */
package bravevex.lonicera.member;

import bravevex.lonicera.api.UserRequest;
import bravevex.lonicera.accountbook.member.MemberRole;

public class UpdateMemberRoleRequest extends UserRequest<Void> {

    @Override
    public String getPath() {
        return "/account_book_member/update_role";
    }

    @Override
    public int getMethod() {
        return 1;
    }

    /**
     * The id of the book to update.
     */
    public void encryptValue(String bookId) {
        putParam("bookId", bookId);
    }

    /**
     * The id of the member.
     */
    public void setMemberId(long memberId) {
        putParam("memberId", String.valueOf(memberId));
    }

    public void setRole(MemberRole role) {
        // Only role.value goes over the wire, as decimal text, matching what InviteMemberRequest
        // sends for role.
        putParam("role", String.valueOf(role.value));
    }

    @Override
    public Void parseContent(int responseCode, Object content) {
        return parseVoidResponse(responseCode, content);
    }

    public Void parseVoidResponse(int responseCode, Object content) {
        return null;
    }
}
