/*
 * Colour helpers that work on packed ARGB ints. They set or scale alpha, average two colours per
 * channel, and build pie-chart palettes. A palette starts from ten resource colours, and
 * expandColors grows it by repeatedly blending each pair of neighbouring colours in a ring, so new
 * shades fall between existing ones until the requested count is reached.
 */
package bravevex.lonicera.util2;

import android.content.Context;
import android.graphics.Color;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 颜色工具
 */
public class ColorUtils {

    /**
     * Keeps RGB and replaces alpha, clamping it to 0–255 first; for example, alpha 300 becomes 255
     * and -5 becomes 0.
     */
    public static int withAlpha(int color, int alpha) {
        if (alpha < 0) {
            alpha = 0;
        }

        if (alpha > 255) {
            alpha = 255;
        }

        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(alpha, r, g, b);
    }

    /**
     * 调整颜色的透明度
     *
     * @param color      原始颜色
     * @param alphaScale 透明度缩放，取值：[0-1]
     * @return 调整透明度后的颜色
     */
    public static int withAlphaScale(int color, double alphaScale) {
        if (alphaScale < 0 || alphaScale > 1) {
            throw new IllegalArgumentException("alphaScale must in [0-1]");
        }

        int alpha = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // The scaled alpha is truncated: with alpha 200 and scale 0.5 the result is 100, and with
        // alpha 255 and scale 0.5 it is 127.
        return Color.argb((int) (alphaScale * alpha), r, g, b);
    }

    /**
     * 创建饼图颜色
     *
     * @return
     */
    public static List<Integer> createPieColors(Context context, int size) {
        List<Integer> base = new ArrayList<>();
        base.add(context.getResources().getColor(R.color.pie_color_1));
        base.add(context.getResources().getColor(R.color.pie_color_2));
        base.add(context.getResources().getColor(R.color.pie_color_3));
        base.add(context.getResources().getColor(R.color.pie_color_4));
        base.add(context.getResources().getColor(R.color.pie_color_5));
        base.add(context.getResources().getColor(R.color.pie_color_6));
        base.add(context.getResources().getColor(R.color.pie_color_7));
        base.add(context.getResources().getColor(R.color.pie_color_8));
        base.add(context.getResources().getColor(R.color.pie_color_9));
        base.add(context.getResources().getColor(R.color.pie_color_10));
        return ColorUtils.expandColors(base, size);
    }

    /**
     * 混合相邻的颜色
     *
     * @param colors 源颜色
     * @return 混合相邻的颜色后的颜色列表
     */
    public static List<Integer> blendAdjacentColors(List<Integer> colors) {
        // Null or single-colour input yields null rather than an empty list, so callers must
        // handle null.
        if (colors == null || colors.size() <= 1) {
            return null;
        }

        List<Integer> ret = new ArrayList<>();
        for (int i = 0; i < colors.size(); i++) {
            if (i != colors.size() - 1) {
                ret.add(ColorUtils.blendColors(colors.get(i), colors.get(i + 1)));
            } else {
                // With two colours the wrap-around pair would repeat the first blend, so only one
                // result is made. With n ≥ 3 colours the result has n entries, the last one
                // blending the final colour with the first.
                if (colors.size() == 2) {
                    continue;
                }

                ret.add(ColorUtils.blendColors(colors.get(i), colors.get(0)));
            }
        }
        return ret;
    }

    /**
     * 扩充颜色，直到颜色足够数量为止
     *
     * @param colors 原始颜色
     * @param goal   需要达到的颜色数量
     * @return 扩充后颜色列表，包含原始颜色
     */
    public static List<Integer> expandColors(List<Integer> colors, int goal) {
        // At least three colours are needed so that blendAdjacentColors never returns null or the
        // two-colour special case inside the loop.
        if (colors.size() < 3) {
            throw new IllegalArgumentException("colors size must>=3.");
        }

        List<Integer> ret = new ArrayList<>();
        List<Integer> sources = new ArrayList<>();
        ret.addAll(colors);
        sources.addAll(colors);

        // Each round doubles sources. With ten base colours and goal 25, round one adds 10 (total
        // 20), and round two blends all 20 and adds 20, giving 40. The result can therefore exceed
        // goal.
        while (ret.size() < goal) {
            List<Integer> extras = ColorUtils.blendAdjacentColors(sources);
            ret.addAll(extras);
            for (int i = 0; i < extras.size(); i++) {
                // Inserting at odd indices interleaves each blend between its two parents. For
                // [A,B,C] with extras [AB,BC,CA] this gives [A,AB,B,BC,C,CA], which keeps the ring
                // order for the next round.
                sources.add(i * 2 + 1, extras.get(i));
            }
        }

        return ret;
    }

    /**
     * 混合颜色
     *
     * @param color1 源颜色1
     * @param color2 源颜色2
     * @return 混合后的颜色
     */
    public static int blendColors(int color1, int color2) {
        int a = Color.alpha(color1);
        int r = Color.red(color1);
        int g = Color.green(color1);
        int b = Color.blue(color1);

        int a2 = Color.alpha(color2);
        int r2 = Color.red(color2);
        int g2 = Color.green(color2);
        int b2 = Color.blue(color2);

        // Integer division truncates the average, so 255 and 0 give 127.
        a = (a + a2) / 2;
        r = (r + r2) / 2;
        g = (g + g2) / 2;
        b = (b + b2) / 2;
        return Color.argb(a, r, g, b);
    }

}
