// Replacement for the pattern lock view (com.andrognito.patternlockview), written from the app's
// calls: a 3x3 grid of dots through which the user draws a pattern with one finger. Dots not in the
// pattern show in the normal colour; the pattern's dots and lines show in the correct colour, or in
// the wrong colour after setViewMode(VIEW_MODE_WRONG).
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.a.a_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's view, this grid is fixed at 3 by 3 dots, and its colours come only from the
 * setters because XML attributes are not read. Also unlike the library, a stroke that jumps over a
 * dot between two chosen ones does not add that dot.
 */
public class PatternLockView extends View {
    private static final int VIEW_MODE_CORRECT = 0;
    private static final int VIEW_MODE_WRONG = 2;

    private static final int DOT_COUNT = 3;

    private final List<a_2> listeners = new ArrayList<>();
    private final ArrayList<Dot> pattern = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int normalStateColor = 0xFF9E9E9E;
    private int correctStateColor = 0xFF2196F3;
    private int wrongStateColor = 0xFFF44336;
    private int viewMode = VIEW_MODE_CORRECT;
    private boolean drawing;
    private float fingerX, fingerY;

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    /** Adds a listener for the pattern's start, progress, completion and clearing. */
    public void a(a_2 listener) {
        listeners.add(listener);
    }

    /** Clears the pattern. */
    public void a() {
        pattern.clear();
        drawing = false;
        viewMode = VIEW_MODE_CORRECT;
        invalidate();
        for (a_2 listener : listeners) {
            listener.b();
        }
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        invalidate();
    }

    public void setNormalStateColor(int color) {
        normalStateColor = color;
        invalidate();
    }

    public void setCorrectStateColor(int color) {
        correctStateColor = color;
        invalidate();
    }

    public void setWrongStateColor(int color) {
        wrongStateColor = color;
        invalidate();
    }

    private float cellSize() {
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / (float) DOT_COUNT;
    }

    private float centerX(int column) {
        float side = cellSize() * DOT_COUNT;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - side) / 2;
        return left + cellSize() * (column + 0.5f);
    }

    private float centerY(int row) {
        float side = cellSize() * DOT_COUNT;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - side) / 2;
        return top + cellSize() * (row + 0.5f);
    }

    /** The dot under the point, within a third of a cell from its centre, or null. */
    private Dot dotAt(float x, float y) {
        float radius = cellSize() / 3;
        for (int row = 0; row < DOT_COUNT; row++) {
            for (int column = 0; column < DOT_COUNT; column++) {
                if (Math.hypot(x - centerX(column), y - centerY(row)) <= radius) {
                    return new Dot(row, column);
                }
            }
        }
        return null;
    }

    private void addDotAt(float x, float y) {
        Dot dot = dotAt(x, y);
        if (dot == null || pattern.contains(dot)) {
            return;
        }
        pattern.add(dot);
        for (a_2 listener : listeners) {
            listener.a(new ArrayList<>(pattern));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                viewMode = VIEW_MODE_CORRECT;
                drawing = true;
                for (a_2 listener : listeners) {
                    listener.a();
                }
                addDotAt(fingerX, fingerY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    addDotAt(fingerX, fingerY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    drawing = false;
                    if (pattern.isEmpty()) {
                        a();
                    } else {
                        for (a_2 listener : listeners) {
                            listener.b(new ArrayList<>(pattern));
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                a();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Every mode other than 2 draws here as correct, whereas the library also animates its
        // auto-draw mode, 1.
        int stateColor = viewMode == VIEW_MODE_WRONG ? wrongStateColor : correctStateColor;
        float cell = cellSize();

        linePaint.setColor(stateColor);
        for (int i = 1; i < pattern.size(); i++) {
            Dot from = pattern.get(i - 1);
            Dot to = pattern.get(i);
            canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row), linePaint);
        }
        if (drawing && !pattern.isEmpty()) {
            Dot last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), fingerX, fingerY, linePaint);
        }

        for (int row = 0; row < DOT_COUNT; row++) {
            for (int column = 0; column < DOT_COUNT; column++) {
                boolean selected = pattern.contains(new Dot(row, column));
                dotPaint.setColor(selected ? stateColor : normalStateColor);
                canvas.drawCircle(centerX(column), centerY(row), cell * (selected ? 0.12f : 0.08f), dotPaint);
            }
        }
    }

    /** One dot of the grid. */
    public static class Dot {
        private final int row;
        private final int column;

        Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /** Row by row from 0 (top left) to 8 (bottom right). */
        public int getId() {
            return row * DOT_COUNT + column;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Dot && ((Dot) o).getId() == getId();
        }

        @Override
        public int hashCode() {
            return getId();
        }
    }
}
