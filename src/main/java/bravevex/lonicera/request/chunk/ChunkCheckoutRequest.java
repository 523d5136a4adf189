/*
 * Builds the request that fetches the account-book chunks for one book and turns the reply into a
 * list of BookChunk objects. Callers set bookId through encryptValue and startTime through
 * setStartTime before sending. parseContent then hands the reply straight to parseChunks.
 */
package bravevex.lonicera.request.chunk;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.accountbook.chunk.BookChunk;
import bravevex.lonicera.api.UserRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChunkCheckoutRequest extends UserRequest<List<BookChunk>> {

    @Override
    public List<BookChunk> parseContent(int resultCode, Object data) throws JSONException {
        return parseChunks(resultCode, data);
    }

    public List<BookChunk> parseChunks(int resultCode, Object data) throws JSONException {
        List<BookChunk> chunks = null;
        // resultCode is not consulted here. Null comes back when data is not a JSONObject or lacks
        // accountBookChunks, while an empty array yields an empty list.
        if (data != null && data instanceof JSONObject) {
            JSONObject json = (JSONObject) data;
            if (!json.has("accountBookChunks")) {
                return null;
            }
            chunks = new ArrayList<>();
            JSONArray jsonArray = json.getJSONArray("accountBookChunks");
            for (int i = 0; i < jsonArray.length(); i++) {
                chunks.add(new BookChunk(jsonArray.getJSONObject(i)));
            }
        }
        return chunks;
    }

    public void encryptValue(String bookId) {
        putParam("bookId", bookId);
    }

    public void setStartTime(long startTime) {
        putParam("startTime", String.valueOf(startTime));
    }

    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public String getPath() {
        return "/account_book_chunk/checkout";
    }
}
