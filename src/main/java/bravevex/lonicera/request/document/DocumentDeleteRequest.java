/*
 * Builds the request that deletes one stored image by the id given to encryptValue. The database
 * and collection parameters come from ImageRequest, and the reply parses to null.
 */
package bravevex.lonicera.request.document;

import android.content.Context;

public class DocumentDeleteRequest extends ImageRequest<Void> {

    public DocumentDeleteRequest(Context context) {
        super(context);
    }

    @Override
    public Void parseContent(int resultCode, Object data) {
        return parseEmpty(resultCode, data);
    }

    public Void parseEmpty(int resultCode, Object data) {
        return null;
    }

    public void encryptValue(String imageId) {
        putParam("id", imageId);
    }

    @Override
    public String getPath() {
        return "/document/delete";
    }
}
