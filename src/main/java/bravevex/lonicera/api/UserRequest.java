/*
 * Base for requests made for a user: setUserId sends the id as decimal text under userId, and
 * encodeParam puts its argument as given under token.
 */
package bravevex.lonicera.api;

public abstract class UserRequest<T> extends BaseRequest<T> {
    private static final String USER_ID = "userId";
    private static final String TOKEN = "token";

    public void setUserId(long id) {
        putParam(USER_ID, String.valueOf(id));
    }

    public void encodeParam(String s) {
        putParam(TOKEN, s);
    }
}
