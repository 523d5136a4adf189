/*
 * Base for the image document requests. Its constructor presets the databaseName and
 * collectionName parameters shared by every subclass, and it fixes the method code and the image
 * server base URL.
 */
package bravevex.lonicera.request.document;

import android.content.Context;

import bravevex.lonicera.api.UserRequest;

public abstract class ImageRequest<T> extends UserRequest<T> {

    public ImageRequest(Context context) {
        putParam("databaseName", "ledger");
        putParam("collectionName", "accountbook_image");
    }

    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public String getBaseUrl() {
        return bravevex.lonicera.api.ServerAddress.url("https://image.ledger.example:14909/ledger");
    }
}
