// Replacement for the simonvt time picker, written from the app's calls: the framework's time
// picker, with the time change listener type the app implements.
package net.simonvt.timepicker;

import android.content.Context;
import android.util.AttributeSet;

public class TimePicker extends android.widget.TimePicker {

    public interface OnTimeChangedListener {
        void onTimeChanged(TimePicker view, int hourOfDay, int minute);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTimeChangedListener(final OnTimeChangedListener listener) {
        super.setOnTimeChangedListener(listener == null ? null
                : new android.widget.TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(android.widget.TimePicker view, int hourOfDay, int minute) {
                listener.onTimeChanged(TimePicker.this, hourOfDay, minute);
            }
        });
    }
}
