/*
 * Wraps a context so each getResources call builds a new SkinResources over the base resources,
 * falling back to the base resources if that construction throws.
 */
package bravevex.lonicera.skin;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

/**
 * Context的包装类，负责将主题加载到应用当中
 */
public class SkinContextWrapper extends ContextWrapper {

    public SkinContextWrapper(Context base) {
        super(base);
    }

    @Override
    public Resources getResources() {
        try {
            return new SkinResources(this, super.getResources());
        } catch (Exception e) {
            return super.getResources();
        }
    }
}
