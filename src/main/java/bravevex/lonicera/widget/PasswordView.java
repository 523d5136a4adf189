/*
 * Draws a row of input cells for a short code, each with an underline, and takes entered
 * characters through addPassword, deleteLast and clearPasswords rather than from a keyboard.
 * Entries are kept in passwords, and filledCount follows its size. Filled cells are drawn as dots,
 * except the most recently added one, which is drawn as text until the next change. When the list
 * reaches passwordLength the listener receives the entries joined into one string; the setters
 * that change size also request a new layout.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.StringUtils;

public class PasswordView extends View {

    private Paint dotPaint;


    public PasswordView(Context context) {
        this(context, null);
    }

    public PasswordView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PasswordView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // textPaint and underlinePaint come from field initializers, which run before this
        // constructor body, so they are ready here; dotPaint is created below.
        textPaint.setAntiAlias(true);
        textPaint.setColor(context.getResources().getColor(R.color.skin_password_text));
        setTextSizeSp(textPaint, 24);
        textPaint.setFakeBoldText(true);

        // Underline thickness is in raw pixels, not dp.
        underlineWidth = 3;

        wordSpacing = DensityUtils.dpToPx(getContext(), 20);
        underlineActiveColor = context.getResources().getColor(R.color.green);
        underlineNormalColor = context.getResources().getColor(R.color.skin_content_background_press);

        underlinePaint.setAntiAlias(true);
        underlinePaint.setStyle(Paint.Style.FILL);

        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(context.getResources().getColor(R.color.skin_content_foreground));
    }

    /**
     * Returns null for a negative or out-of-range index, a missing list or an empty entry, so
     * drawPasswords leaves that cell blank.
     */
    private String getPasswordAt(int index) {
        if (index < 0) {
            return null;
        }
        if (passwords == null || passwords.isEmpty()) {
            return null;
        }
        if (index >= passwords.size()) {
            return null;
        }
        String str = passwords.get(index);
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        return str;
    }

    private void drawPasswords(Canvas canvas) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Cell width is the content width minus the gaps, split evenly. For example, 300px wide,
        // no padding, 20px spacing and 4 cells gives (300 - 60) / 4 = 60px per cell.
        int width = (getWidth() - getPaddingLeft() - getPaddingRight() - (passwordLength - 1) * wordSpacing) / passwordLength;
        // Coordinates start at 0 because onDraw has already shifted the canvas by the left and top
        // padding.
        int left = 0;
        int right = left + width;
        for (int i = 0; i < passwordLength; i++) {
            String str = getPasswordAt(i);
            if (!TextUtils.isEmpty(str)) {
                // Only the last filled cell is drawn as text, and only while showLastDigit is set;
                // every other filled cell becomes a dot.
                if (i == filledCount - 1 && showLastDigit) {
                    CanvasTextUtils.drawCenteredText(canvas, textPaint, str, left, 0, right, height - underlineWidth);
                } else {
                    // The dot's radius is a quarter of the text size, and it is centred in the
                    // area above the underline.
                    canvas.drawCircle((left + right) / 2.0f, (height + 0 - underlineWidth) / 2.0f, textPaint.getTextSize() / 4.0f, dotPaint);
                }
            }


            // The active color marks the next cell to fill: with two entries, cell 2 is
            // highlighted. Once every cell is filled no index matches, so all underlines use the
            // normal color.
            underlinePaint.setColor((filledCount == i ? underlineActiveColor : underlineNormalColor));
            canvas.drawRect(left, height - underlineWidth, right, height, underlinePaint);

            left = left + width + wordSpacing;
            right = left + width;
        }
    }

    private void setTextSizeSp(Paint paint, float size) {
        Context context = getContext();
        Resources resources;

        if (context == null) {
            resources = Resources.getSystem();
        } else {
            resources = context.getResources();
        }

        paint.setTextSize(
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        size,
                        resources.getDisplayMetrics()));
    }

    private List<String> passwords;
    private int filledCount = 0;
    private boolean showLastDigit = true;

    public void deleteLast() {
        if (passwords == null || passwords.isEmpty()) {
            return;
        }
        // The empty-list guard above keeps filledCount from going below zero, since it drops only
        // together with a removal.
        passwords.remove(passwords.size() - 1);

        filledCount--;
        // After a delete every remaining entry is shown as a dot.
        showLastDigit = false;
        invalidate();
    }

    public void addPassword(String passwd) {
        if (TextUtils.isEmpty(passwd)) {
            return;
        }
        if (passwords == null) {
            // The list is created on first use, sized to the current length.
            passwords = new ArrayList<>(passwordLength);
        }
        // Input beyond the cell count is ignored.
        if (passwords.size() >= passwordLength) {
            return;
        }

        passwords.add(passwd);

        filledCount++;
        showLastDigit = true;

        invalidate();

        // Fires on the call that fills the last cell. The list is not cleared here, so further
        // input is ignored until clearPasswords or deleteLast is called.
        if (passwords.size() == passwordLength) {
            if (listener != null) {
                listener.onPasswordComplete(StringUtils.join(passwords, ""));
            }
        }
    }

    public void clearPasswords() {
        // Nothing happens, not even a redraw, when there is nothing to clear.
        if (passwords != null && !passwords.isEmpty()) {
            passwords.clear();

            filledCount = 0;
            showLastDigit = false;

            invalidate();
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // save, translate and restore let drawPasswords work in content coordinates without
        // changing the canvas for later drawing.
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        drawPasswords(canvas);
        canvas.restore();
    }

    /**
     * These initializers call getContext, which works because field initializers run after the
     * super constructor has stored the context.
     */
    private final int defaultHeight = DensityUtils.dpToPx(getContext(), 51);
    private final int cellWidth = DensityUtils.dpToPx(getContext(), 61);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Desired width is the cells plus the gaps between them. With 4 cells, 61dp cells and 20dp
        // spacing this gives 4 × 61 + 3 × 20 = 304dp, before padding.
        int w = (cellWidth + wordSpacing) * passwordLength - wordSpacing;
        int h = defaultHeight + getPaddingTop() + getPaddingBottom();

        w = w + getPaddingLeft() + getPaddingRight();

        // resolveSize keeps the desired size unless the parent's spec forces or caps it; this
        // replaces the size set by super.onMeasure.
        int width = resolveSize(w, widthMeasureSpec);
        int height = resolveSize(h, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }


    private int passwordLength = 4;

    public void setPasswordLength(int length) {
        // A length of zero or less is rejected; zero would make drawPasswords divide by zero.
        if (length <= 0) {
            throw new IllegalArgumentException("Password length must>0");
        }
        passwordLength = length;
        requestLayout();
        invalidate();
    }

    private PasswordListener listener;

    public void setPasswordListener(PasswordListener listener) {
        this.listener = listener;
    }

    public interface PasswordListener {
        void onPasswordComplete(String password);
    }

    private int underlineActiveColor;
    private int underlineNormalColor;

    public void setUnderlineActiveColor(int color) {
        underlineActiveColor = color;
        invalidate();
    }

    public void setUnderlineNormalColor(int color) {
        underlineNormalColor = color;
        invalidate();
    }

    private Paint underlinePaint = new Paint();

    private int underlineWidth;

    /**
     * Changes only the underline thickness inside each cell, so a redraw is enough and no new
     * layout is requested.
     */
    public void setUnderlineWidth(int width) {
        underlineWidth = width;
        invalidate();
    }

    public void setWordBoldText(boolean b) {
        textPaint.setFakeBoldText(b);
        invalidate();
    }

    private int wordSpacing;

    public void setWordSpacing(int px) {
        if (px < 0) {
            throw new IllegalArgumentException("Word spacing length must>=0");
        }
        wordSpacing = px;
        requestLayout();
        invalidate();
    }

    private TextPaint textPaint = new TextPaint();

    public void setWordTextColor(int color) {
        textPaint.setColor(color);
        // The dot color changes with the text color, so dots and the shown digit always match.
        dotPaint.setColor(color);
        invalidate();
    }

    public void setWordTextSize(int sp) {
        setTextSizeSp(textPaint, sp);
        invalidate();
    }
}
