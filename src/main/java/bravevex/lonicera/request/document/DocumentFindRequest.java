/*
 * Builds the request that fetches one stored image by id and parses the reply into a
 * DocumentContent. CloudImageUtils.downloadImage is one caller: it decodes data and uses format as
 * the file suffix.
 */
package bravevex.lonicera.request.document;

import android.content.Context;

import bravevex.lonicera.util2.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentFindRequest extends ImageRequest<DocumentContent> {

    public DocumentFindRequest(Context context) {
        super(context);
    }

    @Override
    public DocumentContent parseContent(int resultCode, Object data) throws JSONException {
        return parseDocument(resultCode, data);
    }

    public DocumentContent parseDocument(int resultCode, Object data) throws JSONException {
        if (resultCode == 200 && data != null && data instanceof JSONObject) {
            JSONObject json = (JSONObject) data;
            if (!json.has("document")) {
                return null;
            }
            // The document field holds JSON as a string, so it is parsed a second time. Malformed
            // text makes the constructor throw JSONException.
            String docStr = json.getString("document");
            JSONObject docJson = new JSONObject(docStr);
            DocumentContent doc = new DocumentContent();
            doc.data = JsonUtils.getJsonString(docJson, "data");
            doc.format = JsonUtils.getJsonString(docJson, "format");
            return doc;
        }

        return null;
    }

    public void encryptValue(String imageId) {
        putParam("id", imageId);
    }

    @Override
    public String getPath() {
        return "/document/find";
    }
}
