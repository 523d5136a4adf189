/*
 * Sets a SkinLayoutInflaterFactory for the given skin on a LayoutInflater, taken from a context or
 * passed in.
 */
package bravevex.lonicera.skin;

import android.content.Context;
import android.support.v4.view.LayoutInflaterCompat;
import android.view.LayoutInflater;

public class SkinInstaller {

    /**
     * 若LayoutInflater尚未设置factory，则为其设置皮肤拦截器
     */
    public static void applySkin(Context context, Skin skin) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // An inflater that already has a factory is left untouched, so the views it inflates are
        // not skinned.
        if (layoutInflater.getFactory() == null) {
            LayoutInflaterCompat.setFactory2(layoutInflater, new SkinLayoutInflaterFactory(skin));
        }
    }

    public static void applySkin(LayoutInflater layoutInflater, Skin skin) {
        if (layoutInflater.getFactory() == null) {
            LayoutInflaterCompat.setFactory2(layoutInflater, new SkinLayoutInflaterFactory(skin));
        }
    }

}
