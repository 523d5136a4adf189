/*
 * LinearLayout that selects one ToggleButton child by id and clears the rest, using the View
 * selected state rather than checked state.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ToggleButtonGroup extends LinearLayout implements View.OnClickListener {
	private OnClickListener clickListener;

	public ToggleButtonGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToggleButtonGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public View getSelected() {
		// Returns the first selected ToggleButton in child order, or null when none is selected.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (!(child instanceof ToggleButton)) {
				continue;
			}
			if (child.isSelected()) {
				return child;
			}
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		if (!(v instanceof ToggleButton)) {
			return;
		}

		// A tap on the button that is already selected changes nothing and does not reach the
		// listener.
		if (v.isSelected()) {
			return;
		}

		setSelected(v.getId());

		if (clickListener != null) {
			clickListener.onClick(v);
		}
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// The listener is stored, not registered on the group itself. Only ToggleButton children
		// present now are wired, so children added later need this call again.
		this.clickListener = l;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (!(child instanceof ToggleButton)) {
				continue;
			}
			child.setOnClickListener(this);
		}
	}

	public void setSelected(int id) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof ToggleButton && child.getId() == id) {
				child.setSelected(true);
			} else {
				// Every other child, ToggleButton or not, is deselected.
				child.setSelected(false);
			}
		}
	}

}
