/*
 * Sends one book id, set through encryptValue, to the chunk clear endpoint. The reply body is
 * ignored, so parsing always yields null.
 */
package bravevex.lonicera.request.chunk;

import bravevex.lonicera.api.UserRequest;

public class ChunkClearRequest extends UserRequest<Void> {

    @Override
    public Void parseContent(int resultCode, Object data) {
        return parseEmpty(resultCode, data);
    }

    public Void parseEmpty(int resultCode, Object data) {
        return null;
    }

    public void encryptValue(String bookId) {
        putParam("bookId", bookId);
    }

    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public String getPath() {
        return "/account_book_chunk/clear";
    }
}
