/*
 * Wrapping group of tappable text labels with single or multiple selection, a minimum selected
 * count and disabled entries. Labels are arbitrary objects shown by toString, while selection and
 * disabled state are kept as lists of positions. Data methods change only these lists, so
 * layoutChildren must be called afterwards to rebuild one TextView per label. Taps then restyle
 * the views in place and report to the listeners.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.util2.DensityUtils;

public class LabelSelectView extends AutoLinefeedLayout {
    private int labelTextSize;
    private int labelNormalTextColor;
    private int labelSelectedTextColor;
    private int labelNormalBackgroundId;
    private int labelSelectedBackgroundId;
    private List<Object> labels = new ArrayList<>();
    /**
     * Positions in the order they were selected; getSelectedPosition and getSelectedLabel read the
     * first entry.
     */
    private List<Integer> selectedPositions = new ArrayList<>();
    private List<Integer> disabledPositions = new ArrayList<>();
    private int labelPaddingTop = 0;
    private int labelPaddingLeft = 0;
    private int labelPaddingRight = 0;
    private int labelPaddingBottom = 0;

    private boolean singleSelect = true;
    /**
     * -1 or 0 means no minimum; a positive value blocks any deselect that would drop the count
     * below it.
     */
    private int minSelectCount = -1;

    private OnLabelSelectedListener onLabelSelectedListener;
    private OnLabelCreateListener onLabelCreateListener;
    private OnLabelClickListener onLabelClickListener;

    public LabelSelectView(Context context) {
        this(context, null);
    }

    public LabelSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabelSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setDividerHorizontal(DensityUtils.dpToPx(getContext(), 12));
        setDividerVertical(DensityUtils.dpToPx(getContext(), 12));

        labelPaddingTop = DensityUtils.dpToPx(getContext(), 4);
        labelPaddingBottom = DensityUtils.dpToPx(getContext(), 4);
        labelPaddingLeft = DensityUtils.dpToPx(getContext(), 8);
        labelPaddingRight = DensityUtils.dpToPx(getContext(), 8);
        // Interpreted as sp, because the one-argument TextView.setTextSize uses scaled pixels.
        labelTextSize = 13;
        labelNormalTextColor = getContext().getResources().getColor(R.color.skin_hint_foreground);
        labelSelectedTextColor = Color.WHITE;
        labelNormalBackgroundId = R.drawable.skin_content_foreground_secondary_background_round;
        labelSelectedBackgroundId = R.drawable.app_shape_green_round_card_radius;
    }

    /**
     * Adds one child per label in label order, so child index equals label position; the click
     * handler relies on this when it calls getChildAt. Style and padding setters show only after
     * this runs again.
     */
    public void layoutChildren() {
        removeAllViews();
        if (labels == null || labels.size() <= 0) {
            return;
        }
        for (int i = 0; i < labels.size(); i++) {
            final int position = i;
            final Object label = labels.get(i);
            String text = label.toString();

            final TextView textView = new TextView(getContext());
            textView.setPadding(labelPaddingLeft, labelPaddingTop, labelPaddingRight, labelPaddingBottom);
            textView.setText(text);
            textView.setTextSize(labelTextSize);
            textView.setTextColor(labelNormalTextColor);
            boolean selected = isSelected(i);
            int backgroundId;
            if (selected) {
                textView.setTextColor(labelSelectedTextColor);
                backgroundId = labelSelectedBackgroundId;
            } else {
                textView.setTextColor(labelNormalTextColor);
                backgroundId = labelNormalBackgroundId;
            }
            textView.setBackgroundResource(backgroundId);
            // Runs after the default styling, so the callback can override the text color or
            // background.
            if (onLabelCreateListener != null) {
                onLabelCreateListener.onLabelCreate(textView, label, i, selected);
            }
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onLabelClickListener != null) {
                        // Returning true consumes the tap before any selection change.
                        boolean handled = onLabelClickListener.onLabelClick(LabelSelectView.this, textView, label, position);
                        if (handled) {
                            return;
                        }
                    }
                    // A disabled label never changes state, but the listener still hears the tap
                    // along with the current state.
                    if (isDisabled(position)) {
                        if (onLabelSelectedListener != null) {
                            onLabelSelectedListener.onLabelSelected(LabelSelectView.this, position, label, textView, isSelected(position));
                        }
                        return;
                    }
                    if (singleSelect) {
                        // Example: labels 0 to 3 with 1 selected; tapping 3 restyles child 1 as
                        // normal, reports 1 as deselected, then selects 3 and reports it as
                        // selected.
                        int selectedPosition = getSelectedPosition();
                        if (selectedPosition == position) {
                            // With a minimum count the only selected label can't be deselected.
                            if (minSelectCount <= 0) {
                                clearSelection();

                                textView.setTextColor(labelNormalTextColor);
                                textView.setBackgroundResource(labelNormalBackgroundId);
                            }
                        } else {
                            if (selectedPosition != -1) {
                                TextView preTextView = (TextView) getChildAt(selectedPosition);
                                if (preTextView != null) {
                                    preTextView.setTextColor(labelNormalTextColor);
                                    preTextView.setBackgroundResource(labelNormalBackgroundId);
                                    if (onLabelSelectedListener != null) {
                                        onLabelSelectedListener.onLabelSelected(LabelSelectView.this, selectedPosition, labels.get(selectedPosition), preTextView, false);
                                    }
                                }
                            }

                            computeMeasuredHeight(position);
                            textView.setTextColor(labelSelectedTextColor);
                            textView.setBackgroundResource(labelSelectedBackgroundId);
                        }
                    } else if (isSelected(position)) {
                        // Deselect only while more than the minimum count stays selected.
                        if (minSelectCount <= 0 || minSelectCount < selectedPositions.size()) {
                            // Example: with a minimum of 2, three selected allows deselecting down
                            // to two, but two selected blocks it.
                            deselectPosition(position);

                            textView.setTextColor(labelNormalTextColor);
                            textView.setBackgroundResource(labelNormalBackgroundId);
                        }
                    } else {
                        // In multi mode a tap on an unselected label always adds it; no maximum is
                        // enforced.
                        computeMeasuredHeight(position);
                        textView.setTextColor(labelSelectedTextColor);
                        textView.setBackgroundResource(labelSelectedBackgroundId);
                    }

                    // Fired after every tap on an enabled label, even when the minimum blocked the
                    // change, with the state as it stands now.
                    if (onLabelSelectedListener != null) {
                        onLabelSelectedListener.onLabelSelected(LabelSelectView.this, position, label, textView, isSelected(position));
                    }
                }
            });
            addView(textView);
        }
    }

    /**
     * Marks a position as selected in the list only and restyles no views. Disabled positions are
     * ignored without clearing anything. In single mode the list is cleared first, so a negative
     * position clears the selection; in multi mode the position is appended without checking for
     * an existing entry.
     */
    public void computeMeasuredHeight(int position) {
        if (isDisabled(position)) {
            return;
        }

        if (singleSelect) {
            selectedPositions.clear();
        }

        if (position >= 0) {
            selectedPositions.add(position);
        }
    }

    public void selectLabel(Object label) {
        // Looks the label up with equals; a null or absent label gives -1, which clears the
        // selection in single mode and does nothing in multi mode.
        computeMeasuredHeight(label == null ? -1 : labels.indexOf(label));
    }

    public void addLabel(String label) {
        labels.add(label);
    }

    public void addLabels(List<Object> labels) {
        if (labels == null || labels.isEmpty()) {
            return;
        }
        this.labels.addAll(labels);
    }

    public void clearSelection() {
        selectedPositions.clear();
    }

    public void deselectPosition(int position) {
        selectedPositions.remove(Integer.valueOf(position));
    }

    /**
     * Removes the first equal label and shifts the selected indices after it. Example: with [1, 4]
     * selected, removing the label at 2 leaves [1, 3]. An absent label gives -1, so the shifting
     * loop is skipped.
     */
    public void removeLabel(Object label) {
        int position = labels.indexOf(label);
        labels.remove(label);
        deselectPosition(position);
        for (int i = 0; position >= 0 && i < selectedPositions.size(); i++) {
            if (selectedPositions.get(i) > position) {
                selectedPositions.set(i, selectedPositions.get(i) - 1);
            }
        }
    }

    public void clearLabels() {
        labels.clear();
    }

    public boolean isSelected(int position) {
        if (selectedPositions == null || selectedPositions.isEmpty()) {
            return false;
        }
        for (int i = 0; i < selectedPositions.size(); i++) {
            // The Integer is unboxed here, so entries compare by number, not by reference.
            if (selectedPositions.get(i) == position) {
                return true;
            }
        }
        return false;
    }

    public void clearDisabled() {
        disabledPositions.clear();
    }

    public void disablePosition(int position) {
        // Negative positions are ignored; the same position may be added more than once.
        if (position < 0) {
            return;
        }
        disabledPositions.add(position);
    }

    public boolean isDisabled(int position) {
        if (disabledPositions == null || disabledPositions.isEmpty()) {
            return false;
        }
        for (int i = 0; i < disabledPositions.size(); i++) {
            if (disabledPositions.get(i) == position) {
                return true;
            }
        }
        return false;
    }

    public List<Integer> getAllSelectedPositions() {
        // Returns the internal list itself, so changes made by the caller alter the selection.
        return selectedPositions;
    }

    public Object getSelectedLabel() {
        if (labels == null || labels.isEmpty() || selectedPositions == null || selectedPositions.isEmpty()) {
            return null;
        }
        // Returns the first label selected, in selection order, not the one at the lowest
        // position.
        return labels.get(selectedPositions.get(0));
    }

    public List<Object> getSelectedLabels() {
        if (labels == null || labels.isEmpty() || selectedPositions == null || selectedPositions.isEmpty()) {
            // Returns null rather than an empty list when nothing is selected.
            return null;
        }
        List<Object> result = new ArrayList<>();
        for (int i = 0; i < selectedPositions.size(); i++) {
            result.add(labels.get(selectedPositions.get(i)));
        }
        return result;
    }

    public int getSelectedPosition() {
        if (selectedPositions.isEmpty()) {
            return -1;
        }
        return selectedPositions.get(0);
    }

    public void setLabelNormalBackgroundId(int labelNormalBackgroundId) {
        this.labelNormalBackgroundId = labelNormalBackgroundId;
    }

    public void setLabelNormalTextColor(int labelNormalTextColor) {
        this.labelNormalTextColor = labelNormalTextColor;
    }

    public void setLabelPaddingBottom(int labelPaddingBottom) {
        this.labelPaddingBottom = labelPaddingBottom;
    }

    public void setLabelPaddingLeft(int labelPaddingLeft) {
        this.labelPaddingLeft = labelPaddingLeft;
    }

    public void setLabelPaddingRight(int labelPaddingRight) {
        this.labelPaddingRight = labelPaddingRight;
    }

    public void setLabelPaddingTop(int labelPaddingTop) {
        this.labelPaddingTop = labelPaddingTop;
    }

    public void setLabelSelectedBackgroundId(int labelSelectedBackgroundId) {
        this.labelSelectedBackgroundId = labelSelectedBackgroundId;
    }

    public void setLabelSelectedTextColor(int labelSelectedTextColor) {
        this.labelSelectedTextColor = labelSelectedTextColor;
    }

    public void setLabelTextSize(int labelTextSize) {
        this.labelTextSize = labelTextSize;
    }

    public void setLabels(List<Object> labels) {
        // Replacing the labels resets disabled and selected positions, since old indices would
        // point at other labels; the given entries are copied into the internal list.
        disabledPositions.clear();

        clearSelection();

        this.labels.clear();
        if (labels == null || labels.isEmpty()) {
            return;
        }
        this.labels.addAll(labels);
    }

    public void setLabels(String[] labels) {
        // A null or empty array clears the labels, selection and disabled positions.
        List<Object> l = new ArrayList<>();
        if (labels != null && labels.length > 0) {
            for (int i = 0; i < labels.length; i++) {
                l.add(labels[i]);
            }
        }
        setLabels(l);
    }

    public void setMinSelectCount(int minSelectCount) {
        this.minSelectCount = minSelectCount;
    }

    public void setOnLabelClickListener(OnLabelClickListener onLabelClickListener) {
        this.onLabelClickListener = onLabelClickListener;
    }

    public void setOnLabelCreateListener(OnLabelCreateListener onLabelCreateListener) {
        this.onLabelCreateListener = onLabelCreateListener;
    }

    public void setOnLabelSelectedListener(OnLabelSelectedListener onLabelSelectedListener) {
        this.onLabelSelectedListener = onLabelSelectedListener;
    }

    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    public interface OnLabelClickListener {
        boolean onLabelClick(LabelSelectView view, TextView label, Object obj, int position);
    }

    public interface OnLabelCreateListener {
        void onLabelCreate(TextView label, Object obj, int position, boolean selected);
    }

    public interface OnLabelSelectedListener {
        void onLabelSelected(LabelSelectView view, int position, Object obj, View label, boolean selected);
    }
}
