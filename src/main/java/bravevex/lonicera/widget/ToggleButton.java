/*
 * CompoundButton with no added behaviour; ToggleButtonGroup recognises its selectable children by
 * this type.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class ToggleButton extends CompoundButton {

    public ToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
