/*
 * Resources built over the same assets, display metrics and configuration as the wrapped
 * resources, which map each id to the current skin's suffixed variant before colour, colour state
 * list and drawable lookups. The skin comes from AppSettings once per instance; other getters,
 * such as strings, are not overridden and use ids as given. Mappings share SkinColorCache with
 * SkinLayoutInflaterFactory.
 */
package bravevex.lonicera.skin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import bravevex.lonicera.personalized.AppSettings;

/**
 * Resources管理类，在拦截的系统服务中get各种资源，在这里处理id的转换
 */
public class SkinResources extends Resources {

    private final Skin skin;

    public SkinResources(Context context, Resources resources) {
        super(resources.getAssets(), resources.getDisplayMetrics(), resources
                .getConfiguration());

        // Read once here; because SkinContextWrapper builds a new instance on each getResources
        // call, a changed setting shows on the next call.
        skin = AppSettings.getInstance(context).getEffectiveSkinStyle();
    }

    /***
     * get resource id from default resource id
     * @param defaultId default resource id
     * @return skin resource id, return default resource id if none
     */
    private int getSkinResourceId(int defaultId) {
        if (skin == Skin.DEFAULT) {
            return defaultId;
        }

        // A cached 0 means no variant exists, so the default id is used; with the night skin,
        // text_primary resolves to text_primary_night if defined, else stays text_primary.
        Integer skinId = SkinColorCache.getCachedId(defaultId, skin.getSuffix());
        if (skinId != null) {
            return skinId == 0 ? defaultId : skinId;
        }

        String name, type, pkg;
        try {
            name = getResourceName(defaultId);
            type = getResourceTypeName(defaultId);
            pkg = getResourcePackageName(defaultId);
        } catch (Resources.NotFoundException e) {
            // An id with no resource name passes through, leaving the base getter to handle it.
            return defaultId;
        }

        skinId = getIdentifier(name + skin.getSuffix(), type, pkg);
        // Cached even when 0, to skip the search next time.
        SkinColorCache.putCachedId(defaultId, skin.getSuffix(), skinId);
        return skinId == 0 ? defaultId : skinId;
    }

    @Override
    public int getColor(int id) {
        return super.getColor(getSkinResourceId(id));
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public int getColor(int id, @Nullable Theme theme) {
        return super.getColor(getSkinResourceId(id), theme);
    }

    @NonNull
    @Override
    public ColorStateList getColorStateList(int id) {
        return super.getColorStateList(getSkinResourceId(id));
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @NonNull
    @Override
    public ColorStateList getColorStateList(int id, @Nullable Theme theme) {
        return super.getColorStateList(getSkinResourceId(id), theme);
    }

    @Override
    public Drawable getDrawable(int id) {
        return super.getDrawable(getSkinResourceId(id));
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public Drawable getDrawable(int id, @Nullable Theme theme) {
        return super.getDrawable(getSkinResourceId(id), theme);
    }

    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    @Nullable
    @Override
    public Drawable getDrawableForDensity(int id, int density) {
        return super.getDrawableForDensity(getSkinResourceId(id), density);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Nullable
    @Override
    public Drawable getDrawableForDensity(int id, int density, @Nullable Theme theme) {
        return super.getDrawableForDensity(getSkinResourceId(id), density, theme);
    }
}
