/*
 * Inflater factory that builds each view itself and then, for a non-default skin, swaps resource
 * references in its XML attributes for their suffixed skin variants. onCreateView calls
 * createView, which instantiates the class through LayoutInflater.createView, and then applySkin,
 * which picks setters by view type. Each setter asks getAttributeResourceId for the variant id and
 * does nothing when it gets 0. Lookups share SkinColorCache with SkinResources, so a default id
 * and suffix that were resolved once are not searched again.
 */
package bravevex.lonicera.skin;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;

/**
 * 拦截layout的加载，替换模块中各种颜色、背景色和src等属性。
 */
public class SkinLayoutInflaterFactory implements LayoutInflater.Factory2 {

    /**
     * Searched in order for each attribute: the framework namespace first, then the app's own,
     * which holds attributes such as cardBackgroundColor or the pattern lock colours.
     */
    private static final String[] ATTR_NAMESPACES = {
            "http://schemas.android.com/apk/res/android", "http://schemas.android.com/apk/res-auto"
    };

    /**
     * Prefixes tried in order for tag names without a dot, so TextView is created as
     * android.widget.TextView.
     */
    private static final String[] WIDGET_PACKAGES = new String[]{
            "android.widget.", "android.view.", "android.webkit.", "android.app."
    };

    private final Skin skin;

    public SkinLayoutInflaterFactory(Skin skin) {
        this.skin = skin;
    }

    /**
     * Returns the variant's id, or 0 meaning keep what inflation set: for the default skin, an
     * attribute that is absent or not a resource reference, an id with no name, or a skin without
     * that variant.
     */
    private int getAttributeResourceId(Context context, AttributeSet attrs, String attrName, Skin skin) {
        if (skin == Skin.DEFAULT) {
            return 0;
        }

        int defaultId = 0;
        for (int i = 0; i < ATTR_NAMESPACES.length; i++) {
            // A reference such as @drawable/card_bg yields its id; a literal like #ffffff is not a
            // reference and yields 0, so the next namespace is tried.
            defaultId = attrs.getAttributeResourceValue(ATTR_NAMESPACES[i], attrName, 0);
            if (defaultId != 0) {
                break;
            }
        }

        if (defaultId == 0) {
            return 0;
        }

        // A cached 0 records a missing variant and is returned as is, so callers skip it.
        Integer conventionId = SkinColorCache.getCachedId(defaultId, skin.getSuffix());
        if (conventionId != null) {
            return conventionId;
        }

        String name, type, pkg;
        try {
            // getResourceName gives the full package:type/entry form, which getIdentifier also
            // accepts once the suffix is appended.
            name = context.getResources().getResourceName(defaultId);
            type = context.getResources().getResourceTypeName(defaultId);
            pkg = context.getResources().getResourcePackageName(defaultId);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            return 0;
        }

        conventionId = context.getResources().
                getIdentifier(name + skin.getSuffix(), type, pkg);

        // Stored even when 0, so an absent variant is not searched for again.
        SkinColorCache.putCachedId(defaultId, skin.getSuffix(), conventionId);
        return conventionId;
    }

    /**
     * Returns null when no class could be created, which leaves creation to the LayoutInflater
     * itself; such a view gets no skin.
     */
    private View createView(String name, Context context, AttributeSet attrs) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        // A failure with one prefix, such as a missing class, moves on to the next; unqualified
        // custom names that match none return null.
        if (-1 == name.indexOf('.')) {
            for (int i = 0; i < WIDGET_PACKAGES.length; i++) {
                try {
                    View view = layoutInflater.createView(name, WIDGET_PACKAGES[i], attrs);
                    if (view != null) {
                        return view;
                    }
                } catch (Throwable e) {

                }
            }
        } else {
            try {
                // Names with a dot, like support library views, are loaded by their full class
                // name.
                View view = layoutInflater.createView(name, null, attrs);
                return view;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Background is checked on every view and other attributes by type, so an ImageView gets both
     * background and src, and a subclass matching several types gets each.
     */
    private void applySkin(View view, Context context, AttributeSet attrs) {
        applyBackground(view, context, attrs, skin);
        if (view instanceof TextView) {
            applyTextColor(view, context, attrs, skin);
            applyTextColorHint(view, context, attrs, skin);
        }
        if (view instanceof CardView) {
            applyCardBackgroundColor(view, context, attrs, skin);
        }
        if (view instanceof ListView) {
            applyDivider(view, context, attrs, skin);
        }
        if (view instanceof ImageView) {
            applySrc(view, context, attrs, skin);
        }

        if (view instanceof PatternLockView) {
            applyCorrectStateColor(view, context, attrs, skin);
            applyNormalStateColor(view, context, attrs, skin);
            applyWrongStateColor(view, context, attrs, skin);
        }
    }

    private void applySrc(View view, Context context, AttributeSet attrs, Skin skin) {
        int srcId = getAttributeResourceId(context, attrs, "src", skin);
        if (srcId == 0) {
            return;
        }

        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(srcId);
        }
    }

    private void applyBackground(View view, Context context, AttributeSet attrs, Skin skin) {
        int bgId = getAttributeResourceId(context, attrs, "background", skin);
        if (bgId == 0) {
            return;
        }

        // Replaces the drawable that inflation set from the default resource.
        view.setBackgroundResource(bgId);
    }

    private void applyTextColor(View view, Context context, AttributeSet attrs, Skin skin) {
        int colorId = getAttributeResourceId(context, attrs, "textColor", skin);
        if (colorId == 0) {
            return;
        }

        if (view instanceof TextView) {
            ((TextView) view).setTextColor(context.getResources().getColor(colorId));
        }
    }

    private void applyTextColorHint(View view, Context context, AttributeSet attrs, Skin skin) {
        int colorId = getAttributeResourceId(context, attrs, "textColorHint", skin);
        if (colorId == 0) {
            return;
        }

        if (view instanceof TextView) {
            ((TextView) view).setHintTextColor(context.getResources().getColor(colorId));
        }
    }

    private void applyCardBackgroundColor(View view, Context context, AttributeSet attrs, Skin skin) {
        int colorId = getAttributeResourceId(context, attrs, "cardBackgroundColor", skin);
        if (colorId == 0) {
            return;
        }

        if (view instanceof CardView) {
            ((CardView) view).setCardBackgroundColor(context.getResources().getColor(colorId));
        }
    }

    private void applyCorrectStateColor(View view, Context context, AttributeSet attrs, Skin skin) {
        int colorId = getAttributeResourceId(context, attrs, "correctStateColor", skin);
        if (colorId == 0) {
            return;
        }

        if (view instanceof PatternLockView) {
            ((PatternLockView) view).setCorrectStateColor(context.getResources().getColor(colorId));
        }
    }

    private void applyNormalStateColor(View view, Context context, AttributeSet attrs, Skin skin) {
        int colorId = getAttributeResourceId(context, attrs, "normalStateColor", skin);
        if (colorId == 0) {
            return;
        }

        if (view instanceof PatternLockView) {
            ((PatternLockView) view).setNormalStateColor(context.getResources().getColor(colorId));
        }
    }

    private void applyWrongStateColor(View view, Context context, AttributeSet attrs, Skin skin) {
        int colorId = getAttributeResourceId(context, attrs, "wrongStateColor", skin);
        if (colorId == 0) {
            return;
        }

        if (view instanceof PatternLockView) {
            ((PatternLockView) view).setWrongStateColor(context.getResources().getColor(colorId));
        }
    }

    private void applyDivider(View view, Context context, AttributeSet attrs, Skin skin) {
        int colorId = getAttributeResourceId(context, attrs, "divider", skin);
        if (colorId == 0) {
            return;
        }

        if (view instanceof ListView) {
            ListView listView = (ListView) view;
            // setDivider sets the divider height from the new drawable, so the height that
            // inflation set is saved here and restored after.
            int dividerHeight = listView.getDividerHeight();
            listView.setDivider(context.getResources().getDrawable(colorId));
            listView.setDividerHeight(dividerHeight);
        }
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // A null from createView is passed back unchanged.
        View view = createView(name, context, attrs);
        if (view != null) {
            applySkin(view, context, attrs);
        }
        return view;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // The older factory call has no parent and delegates with null, which onCreateView does
        // not use.
        return onCreateView(null, name, context, attrs);
    }
}
