/*
 * Applies a span over start to start + len, end excluded; EXCLUSIVE_EXCLUSIVE keeps text later
 * inserted at either edge outside the span.
 */
package bravevex.lonicera.util2;

import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;

public class SpanUtils {

    public static void setColorSpan(Spannable spannable, int start, int len, int color) {
        spannable.setSpan(new ForegroundColorSpan(color), start, start + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static void setClickSpan(Spannable spannable, int start, int len, ClickableSpan clickSpan) {
        spannable.setSpan(clickSpan, start, start + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
