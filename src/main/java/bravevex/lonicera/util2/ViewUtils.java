/*
 * View helpers for app widgets and ordinary layouts. The Remote methods first map a base resource
 * id to the given skin through SkinUtils. They then either rasterise a drawable into a bitmap,
 * because RemoteViews takes a bitmap rather than a live Drawable, or push an id, colour or int
 * setter by method name. The local-view methods look views up by id and change corner radii,
 * alpha, text, colour or measurement, and setTouchForward reroutes a container's touches into a
 * child.
 */
package bravevex.lonicera.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import bravevex.lonicera.skin.Skin;
import bravevex.lonicera.skin.SkinUtils;

/**
 * @Title: ViewUtils
 */
public class ViewUtils {

    public static void setRemoteBackground(Context context, RemoteViews remoteViews, int imageViewId, int baseColorId,
                                           Skin theme, int alpha, int CornerRadius, int w, int h) {
        // The colour id is resolved to the skin-specific resource before the drawable is loaded.
        int c = SkinUtils.getSkinResourceId(context, baseColorId, theme);
        Drawable drawable = context.getResources().getDrawable(c);

        if (drawable instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            // mutate gives this drawable its own state, so changing alpha and radius does not
            // alter other drawables loaded from the same resource.
            gradientDrawable = (GradientDrawable) gradientDrawable.mutate();
            gradientDrawable.setAlpha(alpha);
            gradientDrawable.setCornerRadius(CornerRadius);
            drawable = gradientDrawable;
        }

        // The drawable is baked into a w×h bitmap, because RemoteViews can only carry the pixels
        // to the widget host.
        Bitmap bitmap = ViewUtils.drawableToBitmap(drawable, w, h);
        remoteViews.setImageViewBitmap(imageViewId, bitmap);
    }

    public static void setRemoteRoundedBackground(Context context, RemoteViews remoteViews, int imageViewId, int baseColorId,
                                                  Skin theme, int alpha, float tl, float tr, float bl, float br, int w, int h) {
        int c = SkinUtils.getSkinResourceId(context, baseColorId, theme);
        Drawable drawable = context.getResources().getDrawable(c);

        if (drawable instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            gradientDrawable = (GradientDrawable) gradientDrawable.mutate();
            gradientDrawable.setAlpha(alpha);
            // GradientDrawable expects x,y pairs in the order top-left, top-right, bottom-right,
            // bottom-left, so br comes before bl here, unlike the parameter order.
            gradientDrawable.setCornerRadii(new float[]{
                    tl, tl, tr, tr, br, br, bl, bl,
            });

            drawable = gradientDrawable;
        }

        Bitmap bitmap = ViewUtils.drawableToBitmap(drawable, w, h);
        remoteViews.setImageViewBitmap(imageViewId, bitmap);
    }

    public static void setRemoteImageResource(Context context, RemoteViews remoteViews, int imageViewId, int imageResId, Skin theme) {
        imageResId = SkinUtils.getSkinResourceId(context, imageResId, theme);
        remoteViews.setImageViewResource(imageViewId, imageResId);
    }

    /**
     * @param remoteViews 远程视图
     * @param viewId      文本控件Id
     * @param color       基础颜色资源Id
     */
    public static void setRemoteTextColor(Context context, RemoteViews remoteViews, int viewId, int color, Skin theme, int alpha) {
        // color is reused in three steps: resource id, then skin id, then an ARGB value with its
        // alpha replaced.
        color = SkinUtils.getSkinResourceId(context, color, theme);
        color = context.getResources().getColor(color);
        color = ColorUtils.withAlpha(color, alpha);
        remoteViews.setTextColor(viewId, color);
    }

    public static Bitmap drawableToBitmap(Drawable drawable, int w, int h) {
        // ARGB_8888 keeps transparency, so rounded corners stay see-through in the widget.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    public static void setViewVisibility(View parent, int viewId, int visibility) {
        // The view must exist under parent; no null check is made here.
        View view = parent.findViewById(viewId);
        view.setVisibility(visibility);
    }

    public static void setViewText(View parent, int viewId, CharSequence text) {
        TextView textView = parent.findViewById(viewId);
        textView.setText(text);
    }

    public static void setCornerRadius(View parent, int viewId, float radius) {
        float[] radii = null;
        // A radius of zero or less passes null instead of an array.
        if (radius > 0) {
            radii = new float[]{
                    radius, radius,
                    radius, radius,
                    radius, radius,
                    radius, radius
            };
        }
        setImageCornerRadii(parent, viewId, radii);
    }

    public static void setCornerRadii(View parent, int viewId, float tl, float tr, float bl, float br) {
        // The array is filled in GradientDrawable order, so the bottom corners come as br then bl.
        setImageCornerRadii(parent, viewId, new float[]{
                tl, tl,
                tr, tr,
                br, br,
                bl, bl
        });
    }

    public static void setImageCornerRadii(View parent, int imageId, float[] radii) {
        ImageView imageView = parent.findViewById(imageId);
        // Returns silently when the view is missing, has no drawable or does not hold a
        // GradientDrawable.
        if (imageView == null) {
            return;
        }
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return;
        }
        if (!(drawable instanceof GradientDrawable)) {
            return;
        }
        GradientDrawable gradientDrawable = (GradientDrawable) drawable;
        gradientDrawable = (GradientDrawable) gradientDrawable.mutate();
        gradientDrawable.setCornerRadii(radii);
        // Setting the mutated drawable back on the view makes it display the new radii.
        imageView.setImageDrawable(gradientDrawable);
    }

    public static void setRemoteImageAlpha(RemoteViews remoteViews, int viewId, int alpha) {
        int sdk = Build.VERSION.SDK_INT;
        // setImageAlpha exists from API 16 on; older devices get the int setAlpha of ImageView.
        // RemoteViews calls either one by name.
        if (sdk >= 16) {
            remoteViews.setInt(viewId, "setImageAlpha", alpha);
        } else {
            remoteViews.setInt(viewId, "setAlpha", alpha);
        }
    }

    public static void setTouchForward(View container, final View targetView) {
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View container, MotionEvent event) {
                Rect rect = new Rect();
                targetView.getHitRect(rect);

                // The x value is clamped to the target's width. With a hit rect left of 40 and
                // width 200, touch x 10 gives 0, 100 gives 60 and 300 gives 200.
                float x = event.getX() - rect.left;
                if (x < 0) {
                    x = 0;
                } else if (x > rect.width()) {
                    x = rect.width();
                }

                float y = rect.height() / 2f;

                MotionEvent composeEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), x, y, event.getMetaState());
                return targetView.onTouchEvent(composeEvent);
            }
        });
    }

    public static void measureFixedWidth(View view) {
        // The explicit layout width is used as an EXACTLY spec for both dimensions, so the view is
        // measured as a square of that width.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(view.getLayoutParams().width, View.MeasureSpec.EXACTLY);
        view.measure(widthMeasureSpec, widthMeasureSpec);
    }

    public static void measureUnspecified(View view) {
        // UNSPECIFIED lets the view report its natural size through getMeasuredWidth and
        // getMeasuredHeight.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
    }

    public static void setTextAndSelectEnd(EditText edt, String text) {
        edt.setText(text);
        if (!TextUtils.isEmpty(text)) {
            try {
                // Exceptions are swallowed. For example, if an input filter shortened the text,
                // text.length() could go past the content and setSelection would throw.
                edt.setSelection(text.length());
            } catch (Exception e) {
            }
        }
    }

    public static void setImageViewAlpha(View parent, int viewId, int alpha) {
        ImageView imageView = parent.findViewById(viewId);
        if (imageView == null) {
            return;
        }

        int sdk = Build.VERSION.SDK_INT;
        // Same API 16 split as setRemoteImageAlpha, applied directly to a local ImageView.
        if (sdk >= 16) {
            imageView.setImageAlpha(alpha);
        } else {
            imageView.setAlpha(alpha);
        }
    }

    public static void setViewTextColor(Context context, View parent, int viewId, int baseColorId, Skin theme, int alpha) {
        TextView textView = parent.findViewById(viewId);
        if (textView == null) {
            return;
        }

        // Mirrors setRemoteTextColor for a local TextView, but skips quietly when the view is
        // absent.
        int c = SkinUtils.getSkinResourceId(context, baseColorId, theme);
        c = context.getResources().getColor(c);
        c = ColorUtils.withAlpha(c, alpha);
        textView.setTextColor(c);
    }

}
