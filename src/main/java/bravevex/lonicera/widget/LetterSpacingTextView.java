/*
 * Renders text with adjustable character spacing. It inserts a no-break space between each pair of
 * characters and narrows each inserted space with a ScaleXSpan. setText keeps the caller's raw
 * text, which getText returns without the padding, and setTextLetterSpacing stores the factor;
 * both re-render through applyLetterSpacing.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;

/**
 * 支持字体间距调整的TextView
 * <p>
 */
public class LetterSpacingTextView extends AppCompatTextView {
    private CharSequence text;//文本
    // 间距
    private float letterSpacing = 0;

    public LetterSpacingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // 设置间距
    private void applyLetterSpacing() {
        // For "abc" this builds "a", space, "b", space, "c"; nothing follows the last character,
        // so empty or one-character text gets no padding.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            builder.append(text.charAt(i));
            if (i + 1 < text.length()) {
                builder.append("\u00A0");
            }
        }
        SpannableString finalText = new SpannableString(builder.toString());

        if (builder.toString().length() > 1) {
            // The inserted spaces sit at every odd index (1 and 3 for "abc"), so stepping by two
            // from 1 touches only them.
            for (int i = 1; i < builder.toString().length(); i += 2) {
                // The scale is (letterSpacing + 1) / 10: the default 0 shrinks each space to a
                // tenth of its width, 9 keeps it full width and larger values widen it.
                finalText.setSpan(new ScaleXSpan((letterSpacing + 1) / 10), i, i + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        super.setText(finalText, BufferType.SPANNABLE);
    }

    @Override
    public float getLetterSpacing() {
        return this.letterSpacing;
    }

    @Override
    public CharSequence getText() {
        return text;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null becomes an empty string so applyLetterSpacing can always call length().
        this.text = text == null ? "" : text;
        applyLetterSpacing();
    }

    public void setTextLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
        applyLetterSpacing();
    }
}
