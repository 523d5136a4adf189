package bravevex.lonicera.member;

import bravevex.lonicera.AppConfig;
import bravevex.lonicera.api.UserRequest;

public class RespondInvitationRequest extends UserRequest<Void> {
    private static final String ACCOUNT_BOOK_ID = "bookId";
    private static final String INVITER_ID = "inviterId";
    private static final String ACCEPTED = "accepted";
    private static final String PLATFORM = "platform";

    public RespondInvitationRequest() {
        putParam(PLATFORM, String.valueOf(AppConfig.AppPlatform.code));
    }

    @Override
    public String getPath() {
        return "/account_book_member/response";
    }

    @Override
    public int getMethod() {
        return 1;
    }

    /**
     * The id of the account book to be responsed.
     *
     * @param bookId the id of the account book.
     */
    public void encryptValue(String bookId) {
        putParam(ACCOUNT_BOOK_ID, bookId);
    }

    /**
     * Who sent the invitation.
     *
     * @param inviterId inviterId
     */
    public void setInviterId(long inviterId) {
        putParam(INVITER_ID, String.valueOf(inviterId));
    }

    /**
     * Whether to accept the invitation.
     *
     * @param accepted true or false
     */
    public void setAccepted(boolean accepted) {
        putParam(ACCEPTED, String.valueOf(accepted));
    }

    @Override
    public Void parseContent(int responseCode, Object content) {
        return parseVoidResponse(responseCode, content);
    }

    public Void parseVoidResponse(int responseCode, Object content) {
        return null;
    }
}
