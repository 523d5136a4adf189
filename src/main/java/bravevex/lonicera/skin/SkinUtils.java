package bravevex.lonicera.skin;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

public class SkinUtils {

    /***
     * get resource id from default resource id
     * @param context the context
     * @param defaultId default resource id
     * @param skin   the skin
     * @return skin resource id; default resource id for the default skin, an unknown resource, or when the skin has none
     */
    public static int getSkinResourceId(Context context, int defaultId, Skin skin) {
        if (skin == Skin.DEFAULT || defaultId == 0) {
            return defaultId;
        }

        String name, type, pkg;
        try {
            name = context.getResources().getResourceName(defaultId);
            type = context.getResources().getResourceTypeName(defaultId);
            pkg = context.getResources().getResourcePackageName(defaultId);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            return defaultId;
        }

        int skinId = context.getResources().getIdentifier(name + skin.getSuffix(), type, pkg);
        return skinId == 0 ? defaultId : skinId;
    }

    public static void applyTextColor(View view, Context context, int defaultId, Skin skin) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            int skinResourceId = getSkinResourceId(context, defaultId, skin);
            textView.setTextColor(context.getResources().getColor(skinResourceId));
        }
    }
}
