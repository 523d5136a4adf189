/*
 * Builds StateListDrawable backgrounds in code. Each method pairs a pressed-state GradientDrawable
 * with a default one added last under an empty state set, so the default matches any state the
 * pressed entry does not. The variants differ in corner rounding (none, all corners, top only or
 * bottom only, each at 8dp) and in whether the resting state is transparent or uses the skin
 * content background color. Every call builds new drawables, so no instance is shared between
 * views.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.buxiang.jizhang.R;

import bravevex.lonicera.util2.DensityUtils;

public class DrawableFactory {

	/**
	 * Only the pressed state is rounded, and the resting state is transparent, so the rounded
	 * shape appears only while the view is pressed.
	 */
	public static Drawable createRoundedSelector(Context context) {
		StateListDrawable stateListDrawable = new StateListDrawable();

		GradientDrawable pressed = new GradientDrawable();
		pressed.setCornerRadius(DensityUtils.dpToPx(context, 8.0F));
		pressed.setColor(context.getResources().getColor(R.color.skin_content_background_press));
		// A StateListDrawable picks the first entry whose states match, so the pressed entry must
		// be added before the empty catch-all set, or the catch-all would always win.
		stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);

		GradientDrawable defaultDrawable = new GradientDrawable();
		defaultDrawable.setColor(context.getResources().getColor(R.color.transparent));
		stateListDrawable.addState(new int[]{}, defaultDrawable);
		return stateListDrawable;
	}

	/**
	 * Unlike the other variants, the pressed color is a fixed value parsed from a hex string
	 * rather than a skin color resource, and neither state has rounded corners.
	 */
	public static Drawable createHighlightSelector(Context context) {
		StateListDrawable stateListDrawable = new StateListDrawable();

		GradientDrawable pressed = new GradientDrawable();
		pressed.setColor(Color.parseColor("#20000000"));
		stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);

		GradientDrawable defaultDrawable = new GradientDrawable();
		defaultDrawable.setColor(context.getResources().getColor(R.color.transparent));
		stateListDrawable.addState(new int[]{}, defaultDrawable);
		return stateListDrawable;
	}

	/**
	 * Both states share the same 8dp rounding, so the card keeps its shape whether or not it is
	 * pressed.
	 */
	public static Drawable createRoundedCardSelector(Context context) {
		StateListDrawable stateListDrawable = new StateListDrawable();

		GradientDrawable pressed = new GradientDrawable();
		pressed.setCornerRadius(DensityUtils.dpToPx(context, 8.0F));
		pressed.setColor(context.getResources().getColor(R.color.skin_content_background_press));
		stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);

		GradientDrawable defaultDrawable = new GradientDrawable();
		defaultDrawable.setCornerRadius(DensityUtils.dpToPx(context, 8.0F));
		defaultDrawable.setColor(context.getResources().getColor(R.color.skin_content_background));
		stateListDrawable.addState(new int[]{}, defaultDrawable);
		return stateListDrawable;
	}

	public static Drawable createTopRoundedSelector(Context context) {
		StateListDrawable stateListDrawable = new StateListDrawable();

		GradientDrawable pressed = new GradientDrawable();
		float radius = DensityUtils.dpToPx(context, 8.0F);
		// setCornerRadii takes four x/y pairs in the order top-left, top-right, bottom-right,
		// bottom-left, so the first four values round the top corners and the zeros leave the
		// bottom square.
		pressed.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
		pressed.setColor(context.getResources().getColor(R.color.skin_content_background_press));
		stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);

		GradientDrawable defaultDrawable = new GradientDrawable();
		defaultDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
		defaultDrawable.setColor(context.getResources().getColor(R.color.skin_content_background));
		stateListDrawable.addState(new int[]{}, defaultDrawable);
		return stateListDrawable;
	}

	public static Drawable createBottomRoundedSelector(Context context) {
		StateListDrawable stateListDrawable = new StateListDrawable();

		GradientDrawable pressed = new GradientDrawable();
		float radius = DensityUtils.dpToPx(context, 8.0F);
		// This mirrors the top variant: the zeros square the top corners, and the radius values
		// round the bottom-right and bottom-left corners.
		pressed.setCornerRadii(new float[]{0, 0, 0, 0, radius, radius, radius, radius});
		pressed.setColor(context.getResources().getColor(R.color.skin_content_background_press));
		stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);

		GradientDrawable defaultDrawable = new GradientDrawable();
		defaultDrawable.setCornerRadii(new float[]{0, 0, 0, 0, radius, radius, radius, radius});
		defaultDrawable.setColor(context.getResources().getColor(R.color.skin_content_background));
		stateListDrawable.addState(new int[]{}, defaultDrawable);
		return stateListDrawable;
	}

	/**
	 * Uses the same two colors as the card selector but has no rounding at all.
	 */
	public static Drawable createSelector(Context context) {
		StateListDrawable stateListDrawable = new StateListDrawable();

		GradientDrawable pressed = new GradientDrawable();
		pressed.setColor(context.getResources().getColor(R.color.skin_content_background_press));
		stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);

		GradientDrawable defaultDrawable = new GradientDrawable();
		defaultDrawable.setColor(context.getResources().getColor(R.color.skin_content_background));
		stateListDrawable.addState(new int[]{}, defaultDrawable);
		return stateListDrawable;
	}
}
