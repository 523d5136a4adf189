package bravevex.android.sdk.image;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Told on the main thread how an image load for a view ended.
 */
public interface LoadCallback {

    void onSuccess(Bitmap bitmap, View view);

    void onFailure(Throwable throwable, View view);
}
