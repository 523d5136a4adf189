/*
 * Sends one BookChunk to the chunk commit endpoint and parses the chunk returned in the reply.
 * setCache copies the chunk's fields into request parameters and must run before sending;
 * parseContent delegates to parseChunk.
 */
package bravevex.lonicera.request.chunk;

import org.json.JSONException;
import org.json.JSONObject;

import bravevex.lonicera.accountbook.chunk.BookChunk;
import bravevex.lonicera.api.UserRequest;

public class ChunkCommitRequest extends UserRequest<BookChunk> {

    @Override
    public BookChunk parseContent(int resultCode, Object data) throws JSONException {
        return parseChunk(resultCode, data);
    }

    public void setCache(BookChunk chunk) {
        putParam("id", chunk.id);
        putParam("bookId", chunk.bookId);
        // Numeric fields go out as decimal strings, and contentType is sent by its value field, so
        // contentType must be non-null here.
        putParam("version", String.valueOf(chunk.version));
        putParam("contentType", String.valueOf(chunk.contentType.value));
        putParam("data", chunk.data);
        putParam("description", chunk.description);
    }

    public BookChunk parseChunk(int resultCode, Object data) throws JSONException {
        // A BookChunk comes back only for result code 200 with a JSONObject holding
        // accountBookChunk; any other reply gives null.
        if (resultCode == 200 && data != null && data instanceof JSONObject) {
            JSONObject json = (JSONObject) data;
            if (!json.has("accountBookChunk")) {
                return null;
            }
            return new BookChunk(json.getJSONObject("accountBookChunk"));
        }

        return null;
    }

    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public String getPath() {
        return "/account_book_chunk/commit";
    }
}
