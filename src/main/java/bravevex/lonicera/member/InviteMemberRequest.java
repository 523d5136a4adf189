/*
 * Invites someone by email to an account book with a given role. The caller sets bookId, role and
 * email through the setters, while the constructor adds the platform code to every instance.
 * parseContent returns null whatever the response.
 */
package bravevex.lonicera.member;

import bravevex.lonicera.AppConfig;
import bravevex.lonicera.api.UserRequest;
import bravevex.lonicera.accountbook.member.MemberRole;

public class InviteMemberRequest extends UserRequest<Void> {
    private static final String ACCOUNT_BOOK_ID = "bookId";
    private static final String ROLE = "role";
    private static final String EMAIL = "email";
    private static final String PLATFORM = "platform";

    public InviteMemberRequest() {
        // Done in the constructor so that each invite carries the platform code without the caller
        // setting it.
        putParam(PLATFORM, String.valueOf(AppConfig.AppPlatform.code));
    }

    @Override
    public String getPath() {
        return "/account_book_member/invite";
    }

    @Override
    public int getMethod() {
        return 1;
    }

    /**
     * The id of the book to invite.
     */
    public void setBookId(String bookId) {
        putParam(ACCOUNT_BOOK_ID, bookId);
    }

    /**
     * The role of the invitee.
     */
    public void setRole(MemberRole role) {
        // Only the role's numeric value is sent, as decimal text.
        putParam(ROLE, String.valueOf(role.value));
    }

    /**
     * The email of the invitee.
     */
    public void encryptValue(String email) {
        // encryptValue stores the invitee's email under the email parameter as passed in.
        putParam(EMAIL, email);
    }

    @Override
    public Void parseContent(int responseCode, Object content) {
        return parseVoidResponse(responseCode, content);
    }

    public Void parseVoidResponse(int responseCode, Object content) {
        return null;
    }
}
