/*
 * Builds the request that adds a help article. The setters and encryptValue each store one
 * parameter (title, content, order number, language) as a string. The reply is ignored, so parsing
 * yields null.
 */
package bravevex.lonicera.request.helparticle;

import bravevex.lonicera.api.UserRequest;

public class HelpArticleAddRequest extends UserRequest<Void> {

    @Override
    public Void parseContent(int resultCode, Object data) {
        return parseEmpty(resultCode, data);
    }

    public void setOrderNumber(int orderNumber) {
        putParam("orderNumber", String.valueOf(orderNumber));
    }

    public Void parseEmpty(int resultCode, Object data) {
        return null;
    }

    public void encryptValue(String language) {
        putParam("language", language);
    }

    public void setTitle(String title) {
        putParam("title", title);
    }

    public void setContent(String content) {
        putParam("content", content);
    }

    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public String getPath() {
        return "/helparticle/add";
    }
}
