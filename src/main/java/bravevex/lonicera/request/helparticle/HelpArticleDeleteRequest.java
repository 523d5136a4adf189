/*
 * Builds the request that deletes the help article whose numeric id is set through setId, sent as
 * a decimal string. The reply carries nothing, and parsing returns null.
 */
package bravevex.lonicera.request.helparticle;

import bravevex.lonicera.api.UserRequest;

public class HelpArticleDeleteRequest extends UserRequest<Void> {

    @Override
    public Void parseContent(int resultCode, Object data) {
        return parseEmpty(resultCode, data);
    }

    public Void parseEmpty(int resultCode, Object data) {
        return null;
    }

    public void setId(long id) {
        putParam("id", String.valueOf(id));
    }

    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public String getPath() {
        return "/helparticle/delete";
    }
}
