/*
 * Fetches a fixed URL with GET and returns the body as a UTF-8 string, or null unless the status
 * is 200.
 */
package bravevex.android.sdk.network;

import java.io.UnsupportedEncodingException;

public class TextRequest extends Request {

    private final String url;

    public TextRequest(String url) {
        this.url = url;
    }

    @Override
    public Object parseResponse(int statusCode, byte[] data) throws UnsupportedEncodingException {
        return parseText(statusCode, data);
    }

    public String parseText(int statusCode, byte[] data) throws UnsupportedEncodingException {
        if (statusCode != 200) {
            return null;
        }

        String content = new String(data, "UTF-8");
        return content;
    }

    @Override
    public int getMethod() {
        // GET
        return 0;
    }

    @Override
    public String getBaseUrl() {
        return null;
    }

    @Override
    public String getPath() {
        return null;
    }

    /**
     * Returns the constructor URL unchanged, so params added with putParam never reach the server
     * for this GET request.
     */
    @Override
    public String getUrl() {
        return url;
    }
}
